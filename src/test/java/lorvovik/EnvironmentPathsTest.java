/*
 * Checks how Environment builds its home and the paths derived from it. Each test gets a temporary
 * home holding an icon file and a character file, and the static fields of a freshly loaded
 * Environment class must point at them. Loading Environment again in its own class loader runs its
 * static setup under the lorvovik.home property as the test sets or clears it, and leaves the
 * normally loaded class alone. The setter test instead changes the shared static fields and
 * restores them.
 */
package lorvovik;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import junit.framework.TestCase;

/**
 * LORVOVIK_HOME は lorvovik.home に従い、パスは "/" でつながること
 */
public class EnvironmentPathsTest extends TestCase {

    private File dir;

    /**
     * A unique temp name is deleted and remade as a directory tree holding images/lorvovik.png and
     * characters/human(male)/body.bvh.
     */
    protected void setUp() throws Exception {
        dir = File.createTempFile("lvhome", "");
        dir.delete();
        new File(dir, "images").mkdirs();
        new File(dir, "characters/human(male)").mkdirs();
        new File(dir, "images/lorvovik.png").createNewFile();
        new File(dir, "characters/human(male)/body.bvh").createNewFile();
    }

    /**
     * Files are deleted before their directories, deepest first, since File.delete removes only
     * empty directories.
     */
    protected void tearDown() {
        new File(dir, "images/lorvovik.png").delete();
        new File(dir, "characters/human(male)/body.bvh").delete();
        new File(dir, "characters/human(male)").delete();
        new File(dir, "characters").delete();
        new File(dir, "images").delete();
        dir.delete();
    }

    /** a freshly loaded Environment takes lorvovik.home; icon and character paths built from it name real files */
    public void testHomeFollowsProperty() throws Exception {
        String old = System.getProperty("lorvovik.home");
        // The trailing "/" is part of the home the test expects back.
        System.setProperty("lorvovik.home", dir.getPath() + "/");
        try {
            URL[] urls = {Environment.class.getProtectionDomain().getCodeSource().getLocation(),
                    org.apache.log4j.Category.class.getProtectionDomain().getCodeSource().getLocation()};
            // The platform loader as parent has none of the application's classes, so Environment
            // is defined anew here and its statics are set from the property as it is now; log4j's
            // location is added alongside.
            URLClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            Class env = Class.forName("lorvovik.Environment", true, cl);
            String home = (String) env.getField("LORVOVIK_HOME").get(null);
            String icon = (String) env.getField("LORVOVIK_ICON").get(null);
            String chars = (String) env.getField("LORVOVIK_CHAR").get(null);
            assertEquals(dir.getPath() + "/", home);
            assertTrue(new File(icon + "lorvovik.png").isFile());
            // A character path is home + LORVOVIK_CHAR + character name + "/" + file name, which
            // must name the body.bvh made in setUp.
            assertTrue(new File(home + chars + "human(male)" + "/" + "body.bvh").isFile());
            cl.close();
        } finally {
            // The property is restored or removed, so other tests see it as before.
            if (old == null) System.clearProperty("lorvovik.home");
            else System.setProperty("lorvovik.home", old);
        }
    }

    /** without lorvovik.home the default home ends in "/": the default header and polygon files lie inside it */
    public void testDefaultHomeHoldsDefaultFiles() throws Exception {
        String old = System.getProperty("lorvovik.home");
        System.clearProperty("lorvovik.home");
        URL[] urls = {Environment.class.getProtectionDomain().getCodeSource().getLocation(),
                org.apache.log4j.Category.class.getProtectionDomain().getCodeSource().getLocation()};
        URLClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        try {
            Class env = Class.forName("lorvovik.Environment", true, cl);
            String home = (String) env.getField("LORVOVIK_HOME").get(null);
            // Comparing File objects ignores how the separator was written, so header.bvh and
            // body.poly must lie directly in the home.
            assertEquals(new File(home, "header.bvh"), new File((String) env.getField("bodyHeaderFilename").get(null)));
            assertEquals(new File(home, "body.poly"), new File((String) env.getField("polygonFilename").get(null)));
        } finally {
            cl.close();
            if (old != null) System.setProperty("lorvovik.home", old);
        }
    }

    /** setLastAccessDir(File) cuts at the system's separator; setLorvovikIconHome joins with "/" */
    public void testSetLastAccessDirAndIconHome() {
        String oldDir = Environment.getLastAccessDir();
        String oldHome = Environment.LORVOVIK_HOME;
        String oldIcon = Environment.LORVOVIK_ICON;
        try {
            // Given a file, the last access directory becomes the absolute path of the directory
            // holding it.
            Environment.setLastAccessDir(new File(dir, "walk.trj"));
            assertEquals(dir.getAbsolutePath(), Environment.getLastAccessDir());

            // A home given without a trailing slash gets "/" appended, and the icon path then
            // leads to the images directory's lorvovik.png.
            Environment.setLorvovikIconHome(dir.getPath());
            assertEquals(dir.getPath() + "/", Environment.LORVOVIK_HOME);
            assertTrue(new File(Environment.LORVOVIK_ICON + "lorvovik.png").isFile());
        } finally {
            // These statics are shared by the whole test run, so all three are put back.
            Environment.setLastAccessDir(oldDir);
            Environment.LORVOVIK_HOME = oldHome;
            Environment.LORVOVIK_ICON = oldIcon;
        }
    }
}
