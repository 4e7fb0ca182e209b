/*
 * Hashes the file named by the sole argument with SHA, reading 256-byte chunks, then prints the
 * digest as hex and as a Java array literal of signed bytes.
 */
package digest;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA{
	public static void main(String args[]) throws FileNotFoundException, IOException, NoSuchAlgorithmException{
			// Any other argument count exits with status -1.
			if(args.length != 1)
			System.exit(-1);


			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] buf=new byte[256];
			FileInputStream fis=new FileInputStream(args[0]);
			int len=0;
			while((len = fis.read(buf))!=-1){
			// Only len bytes count, as a read may fill part of the buffer.
			md.update(buf, 0, len);
			}
			fis.close();
			byte[] digest = md.digest();
			for(int i = 0 ; i < digest.length ; i++){
					System.out.print(  ""
						+ Integer.toHexString( (digest[i]>>4) & 0xf )
						+ Integer.toHexString( digest[i] & 0xf )
						);
				}
			System.out.println();
			System.out.print("{ ");
	    for(int i = 0 ; i < digest.length ; i++){
	    		System.out.print( "" + Integer.toString(digest[i]) + ", ");
	    }
	    System.out.println("};");
		}
	}
