/*
 * Computes a digest of a byte array, a string or a file's contents with the algorithm chosen at
 * construction, and offers static helpers to compare digests and write them as lowercase hex.
 * Every digest method feeds the one shared MessageDigest and ends with digest(), which also resets
 * it, so later calls on the same instance start from empty.
 */
package digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashMessageDigestChecksum{
	private MessageDigest md;
	private byte[] hash;

    public HashMessageDigestChecksum(String algo) throws NoSuchAlgorithmException{
        this.md = MessageDigest.getInstance(algo);
        }

    public byte[] digest(byte[] src){
        this.md.update(src);
        return this.md.digest();
        }

    public byte[] digest(String str){
        // getBytes() encodes with the platform default charset, so the same text can give
        // different digests on platforms with different defaults.
        this.md.update(str.getBytes());
        return this.md.digest();
        }

	public byte[] digest(File filename) throws FileNotFoundException, IOException{
        byte[] buf = new byte[256];
        FileInputStream fis = new FileInputStream (filename);
        int len = 0;
        try {
            while ( ( len = fis.read( buf ) ) != -1 ){
                this.md.update( buf, 0, len );
                }
            return this.md.digest();
        } finally {
            // 読み損ねたときも途中までのバイトを残さない
            this.md.reset();
            fis.close();
            }
        }

	public static boolean isEqual(byte[] digesta, byte[] digestb){
		return MessageDigest.isEqual( digesta, digestb);
		}

	public static boolean isEqual(String digesta, String digestb){
		// Both sides are lowercased first, so hex text such as "AB01" and "ab01" counts as equal.
		return digesta.toLowerCase().equals( digestb.toLowerCase() );
		}

	public static String toString(byte[] array){
        String ret = "";
        for(int i = 0 ; i < array.length ; i++){
            // Masking each half with 0xf drops the sign extension of negative bytes: byte 0xAB
            // gives "a" then "b", so each byte becomes exactly two hex digits.
            ret +=( ""
                + Integer.toHexString( (array[i]>>4) & 0xf )
                + Integer.toHexString( array[i] & 0xf )
                );
            }
			return ret;
		}

    }
