/*
 * Declares native helpers from the util library, which the static initializer loads when the class
 * is first used; that load fails if the library cannot be found.
 */
package util;

public class Misc {
    
    static {
        System.loadLibrary("util");
    }
    
    public static native String setRand();
    public static native int getRand(String str);

    public static native String setDate();
    public static native int getDate(String str);
    
    public static native int getPackedDate();
}
