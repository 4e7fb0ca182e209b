package display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.j3d.Canvas3D;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MainPanel;
import lorvovik.movie.MovieFileOpenFrame;

import org.junit.Test;

import util.Resources;

import core.SegmentPoint;
import core.SegmentPointTop;

/**
 * 動画出力: 2つの違うキーフレームを持つボディの動画は、フレームごとに違う姿勢を写す
 */
public class MovieExportTest {

    /** the program as MainFrame builds it (behind the licence check), once per JVM, on the event thread */
    static MainFrame program() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (MainFrame.getInstance() == null) {
                    Resources.setTextResource(Environment.lang);
                    Environment.setLorvovikIconHome(Environment.LORVOVIK_HOME);
                    new MainFrame();
                }
            }
        });
        return MainFrame.getInstance();
    }

    /** export as BodyTrajManipulatePanel.saveMovie_actionPerformed joins the parts, after a preview run */
    static File export(BodyTrajManipulatePanel btmp, String ext) throws Exception {
        btmp.startMovie();   // playAvi sets the steps from the body's keyframes
        btmp.stopMovie();
        File file = File.createTempFile("export", "." + ext);
        file.deleteOnExit();
        Canvas3D canvas3D = Frame3D.getInstance().getOutputCanvas(new Dimension(80, 60));
        BufferImageArray ba = new BufferImageArray(canvas3D);
        ba.setBodyman(btmp);
        GenerateAVI generateAvi = new GenerateAVI();
        generateAvi.setBufferedImageArray(ba);
        generateAvi.init(file.toURL(), "RGB, 16-bit");
        generateAvi.setFrameRate(btmp.getAviFrameRate());
        generateAvi.setParent(btmp);
        generateAvi.setOptionPane(new JOptionPane());
        generateAvi.setTotalFrame(btmp.STEP_NUM);
        assertTrue(generateAvi.generate());
        return file;
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    static boolean plain(BufferedImage a) {
        BufferedImage one = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                one.setRGB(x, y, a.getRGB(0, 0));
        return same(a, one);
    }

    @Test
    public void exportedFramesShowTheMotionAtTheirTime() throws Exception {
        MainPanel mainPanel = program().getMainPanel();
        mainPanel.newTrj();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        top.putTranslation(0.0, new Vector3d(0, 0, 0));
        top.putTranslation(0.5, new Vector3d(40, 40, 0));

        File avi = export(mainPanel.getBodyTrajManipulatePanel(), "avi");
        MovieFileOpenFrame movie = new MovieFileOpenFrame(avi);
        try {
            assertTrue(movie.isIsRealized());
            assertTrue(movie.getMovieLength() > 0.4);
            BufferedImage first = (BufferedImage) movie.getImageKeyFrame(0).getImage();
            BufferedImage again = (BufferedImage) movie.getImageKeyFrame(0.02).getImage();
            BufferedImage last = (BufferedImage) movie.getImageKeyFrame(0.45).getImage();
            assertFalse(plain(first)); // the first frame is rendered, not an empty buffer
            assertTrue(same(first, again));
            assertFalse(same(first, last));
        } finally {
            movie.close();
            mainPanel.newTrj();
        }
    }
}
