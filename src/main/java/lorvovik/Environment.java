/*
 * Holds the application-wide settings as static fields: feature and licence flags, a run mode, the
 * install directory, default file names, the last-used directory, the current project and the
 * movie file. Most path fields are built once when the class loads, from the lorvovik.home system
 * property or a default drive path. Changing the home later with setLorvovikHome does not rebuild
 * them, and setLorvovikIconHome rebuilds only the icon directory. setCurrentProj also builds the
 * main window title from localized strings and the project file name.
 */
package lorvovik;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import org.apache.log4j.Category;

import util.Logger;
import util.ResourceLoader;
import util.Resources;

/**
* This class defines Lorvovik application environment
*
**/
public class Environment
{
    /**
     * A log4j category named after this class.
     */
    public static Category log = Category.getInstance(Environment.class.getName());


    public static boolean trial = false;
    public static boolean enableChart = false; //グラフのエクスポート
    public static boolean demo = false;
    public static boolean registered = false;
    public static final boolean isDevelop = false;
        public static boolean noScale = true;
        public static String lang = "jp";

    // Connecting with Phoenics
    public static int NORMAL_MODE = 1001;
    public static int EXTRA_MODE = 1002;
    /**
     * Starts in normal mode; the two mode constants are plain ints.
     */
    public static int mode = NORMAL_MODE;
    public static boolean phoenicsON = false;
    public static boolean enableMaxConnection = true;

    public static boolean extraON = false;

    //バージョン情報
        public static String VERSION_NUMBER = "3.0";

    public static String LORVOVIK_HOME_DRIVE = "C";
    /**
     * The lorvovik.home system property wins; otherwise the path is built from the drive letter
     * above.
     */
    public static String LORVOVIK_HOME = System.getProperty("lorvovik.home", LORVOVIK_HOME_DRIVE + ":/Program Files/acme/AcmeApp/");
    public static String LORVOVIK_ICON = LORVOVIK_HOME + "/images/";

    /**
     * Starts as the install directory and changes whenever a file or directory is chosen.
     */
    public static String lastAccessDir = LORVOVIK_HOME;

        public static String defaultBodyFilename = "body.bvh";
        public static String defaultPolygonFilename = "body.poly";
        public static String defaultHeaderFilename = "header.bvh";

        public static String LORVOVIK_CHAR = "characters/";
        public static String defaultCharDir = "human(male)/";

        public static String bodyFilename = "lorvovik.bvh";
    public static String logDir = LORVOVIK_HOME+"/log/";

    /**
     * Joined with the starting directory once at class load, so a later setLastAccessDir does not
     * change these two names.
     */
    public static String bodyHeaderFilename = lastAccessDir+defaultHeaderFilename;
        public static String polygonFilename = lastAccessDir+defaultPolygonFilename;

    public static String keysFilename = "";

    /**
     * Absolute path of the open project, or null when none is open.
     */
    private static String currentProject = null;
    private static String movieFileName = "";

    public static String acctFile = "acctFile";

    public static String ROOT = "root";
    public static String defaultRoot = "Hips";

        public static int SHADING_MODE = 2;

    private static ResourceLoader loader = new ResourceLoader();

          public static String getBodyFilename() {return bodyFilename;}

            public static void setBodyFilename(String bodyFilename) {Environment.bodyFilename = bodyFilename;}

    public static String getLastAccessDir() { return lastAccessDir; }

      public static void setLastAccessDir(String accessDir) {
        lastAccessDir = accessDir;
      }


      /**
       * Keeps the text before the last separator, so a file under data named clip.avi gives the
       * data directory; a path with no separator makes substring throw.
       */
      public static void setLastAccessDir(File file) {
          String filePath = file.getAbsolutePath();
        filePath= filePath.substring(0, filePath.lastIndexOf(File.separatorChar));
        Logger.log("Directory is set to :" + filePath);
        lastAccessDir = filePath;
      }

          public static String getBodyHeaderFilename() {return bodyHeaderFilename;}

          public static void setBodyHeaderFilename(String filename) {bodyHeaderFilename=filename;}

        public static String getPolygonFilename() {return polygonFilename;}
        public static void setPolygonFilename(String filename) {polygonFilename=filename;}


  /**
   * Also moves the last-used directory to the movie's folder.
   */
  public static void setMovieFile(File movieFile) {
    setLastAccessDir(movieFile);
    movieFileName = movieFile.getAbsolutePath();
  }

  public static String getMovieFileName() {
    return movieFileName;
  }


  public static void setKeysFilename(String filename) {keysFilename=filename;}

  public static String getKeysFilename() {return keysFilename;}

  /**
   * Trial and demo builds add a localized suffix, others wrap the name with the version; a project
   * file's extension is cut at its last dot, so walk.dat shows as walk and a name with no dot
   * stays whole.
   */
  public static void setCurrentProj(File file, JFrame mainFrame) {
    String mainTitle = Resources.t.getString("name_lorvovik");
    if (Environment.trial) {
      mainTitle += Resources.t.getString("trialmode");
    }
    else if (Environment.demo) {
      mainTitle += Resources.t.getString("demo");
    }
    else {
      mainTitle = "- " + mainTitle + "LORVOVIK" + Environment.VERSION_NUMBER + " Animator's Edition RC6" + " -";
    }

    if (file == null) {
      currentProject = null;
      mainFrame.setTitle(Resources.t.getString("name_boneclick") + " " + mainTitle);
    }
    else {
      currentProject = file.getAbsolutePath();
      String fileName = file.getName();
      int dot = fileName.lastIndexOf(".");
      mainFrame.setTitle(Resources.t.getString("name_boneclick") + " " + mainTitle + " - " + (dot < 0 ? fileName : fileName.substring(0, dot)));
    }
  }

  /**
   * Returns a new File each call, or null with no project.
   */
  public static File getCurrentProj() {
    if (currentProject == null) return null;
     return new File(currentProject);
  }
          /**
           * Resolves the name under the icon directory through the resource loader and returns
           * null when it is not found.
           */
          public static Image getImage(String url) {
              Image img = null;

              URL imageURL = loader.getResource(LORVOVIK_ICON + url);
              if (imageURL != null)
                  img = Toolkit.getDefaultToolkit().createImage(imageURL);

        return img;
      }

      /**
       * Makes sure the home ends with a slash; the paths already built from it stay unchanged.
       */
      public static void setLorvovikHome(String lorvovikHome) {
          if (lorvovikHome.endsWith("/")) {
            LORVOVIK_HOME = lorvovikHome;
          } else {
            LORVOVIK_HOME = lorvovikHome + "/";
          }
      }

      /**
       * Sets the home the same way and then points the icon directory at its images folder.
       */
      public static void setLorvovikIconHome(String lorvovikHome) {
          if (lorvovikHome.endsWith("/")) {
            LORVOVIK_HOME = lorvovikHome;
          } else {
            LORVOVIK_HOME = lorvovikHome + "/";
          }
          LORVOVIK_ICON = LORVOVIK_HOME + "images/";
      }


  /**
   * Private so the class is used only through its static members.
   */
  private Environment(){}
}
