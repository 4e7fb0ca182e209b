/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsLookAndFeel, which the JDK has only on Windows.
 * util.LoginDialog sets it; here it is the JDK's own Metal look and feel.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal reports itself supported on every platform; the real class is supported only on Windows.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
