/*
 * Prints byte arrays as lowercase hex, two digits per byte, or as a Java array literal of signed
 * decimals; main digests one file twice with the same checksum object and prints both results in
 * hex.
 */
package digest;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Hash{
	public static void main( String[] args )
			 throws NoSuchAlgorithmException, IOException{
		byte[] x = {8, -96, -6, 73, -78, 47, -93, -38, 5, -114, 121, -78, 12, 13, 103, -65, };
		HashMessageDigestChecksum mdc = new HashMessageDigestChecksum("MD5");
		printByteArray( mdc.digest ( new File ( "Test2.java") ) );
		printByteArray( mdc.digest ( new File ( "Test2.java") ) );
		}

	public static void printByteArray(byte[] array){
		for(int i = 0 ; i < array.length ; i++){
				// Masking each nibble with 0xf keeps sign extension out, so byte -1 gives f and f
				// and prints as ff.
				System.out.print(  ""
					+ Integer.toHexString( (array[i]>>4) & 0xf )
					+ Integer.toHexString( array[i] & 0xf )
					);
				}
		System.out.println();
	}

	public static void printArray(byte[] array){
		  System.out.print("{ ");
		  for(int i = 0 ; i < array.length ; i++){
		    System.out.print( "" + Integer.toString(array[i]) + ", ");
		  }
		  System.out.println("};");
	}
}
