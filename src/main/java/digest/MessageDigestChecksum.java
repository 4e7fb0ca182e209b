/*
 * Holds an expected digest for one algorithm and checks whether a byte array, a string or a file's
 * contents hashes to it. The expected value comes from a hex string or a byte array and is copied
 * into origin_hash. Each check computes a fresh digest through a private helper, which leaves the
 * MessageDigest reset, and compares it with MessageDigest.isEqual.
 */
package digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestChecksum{
	private MessageDigest md;
	private byte[] origin_hash;

    public MessageDigestChecksum(String algo, String hash) throws NoSuchAlgorithmException{
        this.md = MessageDigest.getInstance(algo);
        int length = this.md.getDigestLength();
        // A digest of n bytes needs 2n hex digits, so a 16-byte digest needs a 32-character
        // string; any other length throws NumberFormatException.
        if(length*2 == hash.length()){
						this.origin_hash = new byte[length];
            // Each pair is parsed in base 16 and narrowed to a byte, so "ff" gives 255, stored as
            // -1.
            for(int i = 0 ; i < length ; i++)
						this.origin_hash[i] = (byte)Integer.parseInt(hash.substring(i*2, i*2+2), 16);
						}
				else{
						throw new NumberFormatException();
					}
			}

	public MessageDigestChecksum(String algo, byte[] array) throws NoSuchAlgorithmException{
			this.md = MessageDigest.getInstance(algo);
			int length = this.md.getDigestLength();
			// A length mismatch throws nothing and leaves origin_hash null.
			if(length == array.length){
				this.origin_hash = new byte[length];
		        for(int i = 0 ; i < length ; i++)
		                this.origin_hash[i] = array[i];
		                         }
			}

	private byte[] digest(byte[] src){
	    this.md.update(src);
	    return this.md.digest();
	    }

	private byte[] digest(String str){
	    // getBytes() uses the platform default charset, so a string check depends on that charset.
	    this.md.update(str.getBytes());
	    return this.md.digest();
	    }

	private byte[] digest(File filename) throws FileNotFoundException, IOException{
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

	public boolean check(String str){
	   	return MessageDigest.isEqual( this.origin_hash, digest(str));
	   	}

	public boolean check(File filename) throws FileNotFoundException, IOException{
	    return MessageDigest.isEqual( this.origin_hash, digest(filename));
	    }

    public boolean check(byte[] array){
        return MessageDigest.isEqual( this.origin_hash, digest(array));
        }
    }
