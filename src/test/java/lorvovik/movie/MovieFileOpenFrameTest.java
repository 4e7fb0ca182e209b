/*
 * Checks that an opened reference movie is drawn behind the 2D body and follows the time slider
 * and the step buttons. program() builds MainFrame on the event thread, copyMovie copies the
 * bundled twokeys.avi to a temp file once, and each test runs its Swing steps inside onEdt.
 * Pictures are compared by rendering BodyClickPanel with paint() and comparing pixel by pixel with
 * same(). A MovieFileOpenFrame opened from a file becomes the slider's movieFrame until close();
 * one opened for the body manager does not.
 */
package lorvovik.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gui2d.TimeSlider;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import lorvovik.BodyClickPanel;
import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MainPanel;
import lorvovik.bodymanager.BodyManagerFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import util.Resources;

/**
 * 参照動画: 開いた動画のフレームがタイムスライダとMovieControlPanelに従って2Dボディの背景に出る
 */
public class MovieFileOpenFrameTest {

    /**
     * Set once by copyMovie and read by every test.
     */
    static File movieFile;

    /** the program as MainFrame builds it (behind the licence check), once per JVM, on the event thread */
    static MainPanel program() throws Exception {
        // invokeAndWait blocks until the frame exists. It throws if called on the event thread, so
        // the tests call program() before entering onEdt.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (MainFrame.getInstance() == null) {
                    Resources.setTextResource(Environment.lang);
                    Environment.setLorvovikIconHome(Environment.LORVOVIK_HOME);
                    new MainFrame();
                }
            }
        });
        return MainFrame.getInstance().getMainPanel();
    }

    /** twokeys.avi: 64x48, 30 fps, 0.43 s, exported by the program from a body with keyframes at 0 and 0.4 s */
    @BeforeClass
    public static void copyMovie() throws Exception {
        // The resource is copied in 8 KB chunks until read returns -1. deleteOnExit removes the
        // copy when the JVM exits.
        movieFile = File.createTempFile("twokeys", ".avi");
        movieFile.deleteOnExit();
        InputStream in = MovieFileOpenFrameTest.class.getResourceAsStream("twokeys.avi");
        FileOutputStream out = new FileOutputStream(movieFile);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.close();
        in.close();
    }

    /** runs on the event thread, as the program's own actions do */
    static void onEdt(Runnable r) throws Throwable {
        // The InvocationTargetException is unwrapped, so an AssertionError thrown inside the
        // Runnable reaches JUnit as itself and is reported as a failure.
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static BufferedImage paint(BodyClickPanel bcp) {
        // printAll draws the panel and its children at its current size; a panel of zero width or
        // height would make the BufferedImage constructor throw.
        BufferedImage img = new BufferedImage(bcp.getWidth(), bcp.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        bcp.printAll(g);
        g.dispose();
        return img;
    }

    /**
     * b is read at a's coordinates, so both images must have the same size; here both come from
     * paint() on the same panel.
     */
    static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    @Test
    public void framesFollowTheTimeSliderAndTheSteps() throws Throwable {
        final MainPanel mainPanel = program();
        onEdt(new Runnable() {
            public void run() {
                mainPanel.newTrj(); // a body that stays still: only the movie changes the picture
                TimeSlider slider = mainPanel.getTimeSlider();
                BodyClickPanel bcp = BodyClickPanel.getInstance();
                slider.setActiveTime(0, true);
                BufferedImage noMovie = paint(bcp);

                // The opened movie must be realized, registered as the slider's movieFrame, and
                // about 0.433 s long, which is 13 frames at 30 fps. Its frame at time 0 must
                // change the picture compared with noMovie.
                MovieFileOpenFrame movie = new MovieFileOpenFrame(movieFile);
                assertTrue(movie.isIsRealized());
                assertSame(movie, slider.movieFrame);
                assertEquals(0.433, movie.getMovieLength(), 0.01);
                BufferedImage at0 = paint(bcp);
                assertFalse(same(noMovie, at0));

                // Time 0.4 shows a different frame, and going back to 0 gives exactly at0 again,
                // so the frame shown depends only on the time.
                slider.setActiveTime(0.4, true);
                assertFalse(same(at0, paint(bcp)));
                slider.setActiveTime(0, true);
                assertTrue(same(at0, paint(bcp)));

                // steps of 0.2 s, kept within the movie
                movie.movieControlPanel.forwardb.doClick();
                assertEquals(0.2, bcp.getTime(), 1e-4);
                assertFalse(same(at0, paint(bcp)));
                // A third forward step would pass 0.433 s, so the time must stop at the movie
                // length. Three back steps from there must end at 0, not below.
                movie.movieControlPanel.forwardb.doClick();
                movie.movieControlPanel.forwardb.doClick();
                assertEquals(movie.getMovieLength(), bcp.getTime(), 1e-4);
                movie.movieControlPanel.backb.doClick();
                movie.movieControlPanel.backb.doClick();
                movie.movieControlPanel.backb.doClick();
                assertEquals(0, bcp.getTime(), 1e-4);
                assertTrue(same(at0, paint(bcp)));

                // After close(), the slider has no movieFrame, the player is released, and the
                // picture is the same as before the movie was opened.
                movie.close();
                assertNull(slider.movieFrame);
                assertNull(movie.getPlayer());
                assertTrue(same(noMovie, paint(bcp)));
            }
        });
    }

    @Test
    public void aFileThatIsNoMovieLeavesTheOpenMovie() throws Throwable {
        final MainPanel mainPanel = program();
        // The file has an .avi suffix but holds plain text. Opening it must give no player and no
        // realized state, and it must leave the good movie registered.
        final File text = File.createTempFile("nomovie", ".avi");
        text.deleteOnExit();
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a movie".getBytes());
        out.close();
        onEdt(new Runnable() {
            public void run() {
                TimeSlider slider = mainPanel.getTimeSlider();
                MovieFileOpenFrame movie = new MovieFileOpenFrame(movieFile);
                MovieFileOpenFrame bad = new MovieFileOpenFrame(text);
                assertNull(bad.getPlayer());
                assertFalse(bad.isIsRealized());
                assertSame(movie, slider.movieFrame);
                // The good movie is closed so later tests start with no movie on the slider.
                movie.close();
                assertNull(slider.movieFrame);
            }
        });
    }

    @Test
    public void aMovieFrameBecomesTheBodyManagersFrontImage() throws Throwable {
        final MainPanel mainPanel = program();
        onEdt(new Runnable() {
            public void run() {
                BodyManagerFrame bodyManager = BodyManagerFrame.getInstance();
                // Clearing the images first means a non-null front background can only come from
                // this movie. Opening the movie with the body manager must leave the slider's
                // movieFrame null.
                bodyManager.clearImages();
                MovieFileOpenFrame movie = new MovieFileOpenFrame(movieFile, bodyManager);
                assertNotNull(bodyManager.getBodyPanelFront().getBackgroundImage());
                assertNull(mainPanel.getTimeSlider().movieFrame);
                movie.close();
                assertNull(movie.getPlayer());
            }
        });
    }
}
