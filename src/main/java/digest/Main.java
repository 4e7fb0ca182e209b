/*
 * Constructs two MessageDigestChecksum objects, each from an algorithm name and a hex string, and
 * does nothing more with them, so any effect lies in the constructors.
 */
package digest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Main{
	public static void main( String[] args )
		throws NoSuchAlgorithmException, IOException, FileNotFoundException{
			MessageDigestChecksum mdc1 = new MessageDigestChecksum(
					"MD5", "ca59f16e083561ad076eeff959787a39");

			MessageDigestChecksum mdc2 = new MessageDigestChecksum(
					"SHA", "e2ace910436ce910c62d1460325b5a4784f7d359");
		}
	}
