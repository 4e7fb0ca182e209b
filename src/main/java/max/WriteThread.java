/*
 * Sends data on its own thread, prefixed with a 4-byte big-endian length. The constructor builds
 * the framed buffer and starts the thread itself.
 */
package max;

import java.io.FileOutputStream;
import java.io.OutputStream;

import util.Logger;

/**
 * WriteThread Class
 */
public class WriteThread extends Thread
{
	OutputStream 		out = null;
    byte[]              buff;
    int                 nbuff;
    int                 size;

    public WriteThread( OutputStream output ,byte[] data , int ndata ) {
		buff = new byte[ndata+4];
		out = output;

        size = data.length;
        Logger.log( "data:" + size );
        // For example, a length of 300 gives the prefix bytes 0, 0, 1, 44.
        buff[0] = (byte)((size >> 24) & 0xFF);  // big-endian
		buff[1] = (byte)((size >> 16) & 0xFF);
		buff[2] = (byte)((size >>  8 ) & 0xFF);
		buff[3] = (byte) (size & 0xFF);
        Logger.log( "" + buff[0] );
        Logger.log( "" + buff[1] );
        Logger.log( "" + buff[2] );
        Logger.log( "" + buff[3] + "\n" );
		
        System.arraycopy( data, 0, buff, 4, data.length );
        
		Logger.log( "" + buff[0] );
		Logger.log( "" + buff[1] );
		Logger.log( "" + buff[2] );
		Logger.log( "" + buff[3] + "\n" );
		
		// Thread Start
		start();
	}

    public void run() {
		Logger.log( "run size" + buff.length );
		Logger.log( "run:"+ new String( buff ) );
		try {
			out.write( buff );
			// Also writes the same framed bytes to debug.debug in the working directory, replacing
			// it on each send. Any failure, including in out.write, is only printed.
			FileOutputStream f = new FileOutputStream("debug.debug");
			try {
				f.write(buff);
			} finally {
				f.close();
			}
		} catch ( Exception e ) {
				System.err.println(e);
		}
	}    
}
