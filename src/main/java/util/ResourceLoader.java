/*
 * Loads named resources through this class loader's resource lookup and turns them into AWT
 * images.
 */
package util;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import org.apache.log4j.Category;

public class ResourceLoader extends ClassLoader {
    public static org.apache.log4j.Category log;
    static {
        log = org.apache.log4j.Category.getInstance(ResourceLoader.class.getName());
    }
    
    public Image getImage(String name) {
        Image image = null;
        URL url = null;
        // The resource is looked up by name, and getImage returns null when none is found.
        url = getResource(name);
        if (url != null) {
            image = Toolkit.getDefaultToolkit().createImage(url);
        }
        return image;
    }
}
