/*
 * Stand-in for Sun's com.sun.image.codec.jpeg.JPEGEncodeParam, which the JDK no longer has.
 * Holds the quality that util.Utils.outputJPEG sets.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
