package util;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import org.apache.log4j.Category;

public class ResourceLoader extends ClassLoader {
    public static org.apache.log4j.Category log;
    static {
        Class c;
        if ((c = ResourceLoader.cachedClass) == null) {
            try {
                cachedClass = (c = Class.forName("util.ResourceLoader"));
            } catch (ClassNotFoundException ce) {
                throw new NoClassDefFoundError(ce.getMessage());
            }
        }
        log = org.apache.log4j.Category.getInstance(c.getName());
    }
    
    public Image getImage(String name) {
        Image image = null;
        URL url = null;
        url = getResource(name);
        if (url != null) {
            image = Toolkit.getDefaultToolkit().createImage(url);
        }
        return image;
    }
    
    static Class cachedClass;
}
