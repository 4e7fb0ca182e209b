/*
 * Holds the shared text bundle that the UI reads through t; setTextResource must run before any
 * lookup.
 */
package util;

import java.util.Locale;
import java.util.ResourceBundle;

public class Resources {
    public static ResourceBundle t = null;             // Texts

    /**
     * Only "jp" and "en" select a bundle; any other code leaves t unchanged, which is null if it
     * was never set.
     */
    public static void setTextResource(String lang) {
        if (lang.equals("jp")) t = ResourceBundle.getBundle("kropstext", Locale.JAPANESE);
        if (lang.equals("en")) t = ResourceBundle.getBundle("kropstext", Locale.ENGLISH);
    }
}
