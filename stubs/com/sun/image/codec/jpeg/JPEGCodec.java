/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGCodec, which the JDK no longer has.
 * Only the member that util.Utils.outputJPEG calls; the encoding is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
