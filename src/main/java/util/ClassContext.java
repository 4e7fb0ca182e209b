package util;

/**
 * The classes on the calling thread's stack, innermost first (Logger uses it
 * to name the class that logged).
 */
public class ClassContext extends SecurityManager {

    public static Class[] getClassStack() {
        return new ClassContext().getClassContext();
    }
}
