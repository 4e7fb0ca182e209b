/*
 * Tests exporting the body's animation as a movie file, and stepping frames while playback is
 * paused. All tests share one MainFrame, which program() builds on the event thread. Each test
 * keys the top segment's translation at two times. It then either drives GenerateAVI directly
 * through export(), or clicks the panel's save button while a thread started by answer() fills in
 * the settings dialog. Written files are reopened with MovieFileOpenFrame to compare frame images
 * or the movie's length, or read as raw bytes to check the stream header. Each test calls newTrj()
 * at its end, so the shared frame starts the next test from a fresh trajectory.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JDialog;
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
 * 動画出力: 2つの違うキーフレームを持つボディの動画は、フレームごとに違う姿勢を写す。再生の一時停止中のコマ送り
 */
public class MovieExportTest {

    /** the program as MainFrame builds it (behind the licence check), once per JVM, on the event thread */
    static MainFrame program() throws Exception {
        // invokeAndWait blocks the test thread until the runnable has finished, so getInstance()
        // below sees the frame. The null check makes later calls reuse the first frame instead of
        // building another.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (MainFrame.getInstance() == null) {
                    // The text resources and the icon home are set before new MainFrame(), so they
                    // are in place while the frame is constructed.
                    Resources.setTextResource(Environment.lang);
                    Environment.setLorvovikIconHome(Environment.LORVOVIK_HOME);
                    new MainFrame();
                }
            }
        });
        return MainFrame.getInstance();
    }

    /** export as BodyTrajManipulatePanel.saveMovie_actionPerformed joins the parts, after a preview run; saved: what generate() answers */
    static File export(BodyTrajManipulatePanel btmp, String ext, GenerateAVI generateAvi, boolean saved) throws Exception {
        btmp.startMovie();   // playAvi sets the steps from the body's keyframes
        // The preview is stopped at once; only the step setup from startMovie is wanted, and
        // STEP_NUM read below comes from it.
        btmp.stopMovie();
        // The temporary file carries the requested extension; deleteOnExit removes it when the JVM
        // ends.
        File file = File.createTempFile("export", "." + ext);
        file.deleteOnExit();
        // The 80 x 60 output canvas keeps rendering small. BufferImageArray wraps it and gets the
        // panel through setBodyman.
        Canvas3D canvas3D = Frame3D.getInstance().getOutputCanvas(new Dimension(80, 60));
        BufferImageArray ba = new BufferImageArray(canvas3D);
        ba.setBodyman(btmp);
        generateAvi.setBufferedImageArray(ba);
        // The calls follow the panel's order: init with the file URL and format name, then rate,
        // parent, option pane and frame count. Only then does generate() run the export.
        generateAvi.init(file.toURL(), "RGB, 16-bit");
        generateAvi.setFrameRate(btmp.getAviFrameRate());
        generateAvi.setParent(btmp);
        generateAvi.setOptionPane(new JOptionPane());
        // The total frame count is the STEP_NUM that the preview run set.
        generateAvi.setTotalFrame(btmp.STEP_NUM);
        // generate()'s answer must equal saved: true for a normal export, false where a test
        // injects a data sink error.
        assertEquals(saved, generateAvi.generate());
        return file;
    }

    /**
     * Compares pixel by pixel over a's size and returns false at the first difference. b must be
     * at least as large as a, or getRGB throws.
     */
    static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    /**
     * Builds an image filled with a's top-left colour and compares a with it. The result is true
     * only when every pixel has that one colour, as in an unrendered buffer.
     */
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
        // The origin is keyed at 0 s and (40, 40, 0) at 0.5 s, so frames taken at different times
        // must show different positions.
        top.putTranslation(0.0, new Vector3d(0, 0, 0));
        top.putTranslation(0.5, new Vector3d(40, 40, 0));

        File avi = export(mainPanel.getBodyTrajManipulatePanel(), "avi", new GenerateAVI(), true);
        MovieFileOpenFrame movie = new MovieFileOpenFrame(avi);
        try {
            assertTrue(movie.isIsRealized());
            // The motion runs to 0.5 s; a movie no longer than 0.4 s would not reach the second
            // key.
            assertTrue(movie.getMovieLength() > 0.4);
            BufferedImage first = (BufferedImage) movie.getImageKeyFrame(0).getImage();
            // The frame at 0.02 s is expected to match the one at 0 s. The frame at 0.45 s, near
            // the second key, must differ from the first.
            BufferedImage again = (BufferedImage) movie.getImageKeyFrame(0.02).getImage();
            BufferedImage last = (BufferedImage) movie.getImageKeyFrame(0.45).getImage();
            assertFalse(plain(first)); // the first frame is rendered, not an empty buffer
            assertTrue(same(first, again));
            assertFalse(same(first, last));
        } finally {
            // The finally block closes the movie and resets the trajectory even when an assertion
            // fails, so the shared frame is clean for the next test.
            movie.close();
            mainPanel.newTrj();
        }
    }

    /** a body keyed at 0 s and 1.2 s */
    static BodyTrajManipulatePanel keyed(MainPanel mainPanel) {
        // newTrj first, so keys left by an earlier test do not mix with these two.
        mainPanel.newTrj();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        top.putTranslation(0.0, new Vector3d(0, 0, 0));
        top.putTranslation(1.2, new Vector3d(40, 40, 0));
        return mainPanel.getBodyTrajManipulatePanel();
    }

    /**
     * answers the export's settings dialog from another thread: 160 x 120 into file, or Cancel when file is null;
     * a format is picked in the dialog's format list when the dialog shows it
     */
    static void answer(final File file, final String format) {
        // Runs on its own thread so it can act while the test thread sits inside
        // saveMovie.doClick(). It polls up to 100 times, 200 ms apart (about 20 s), for a showing
        // OutputSettingDialog. If none appears, the thread ends without answering.
        new Thread() {
            public void run() {
                for (int n = 0; n < 100; n++) {
                    Window[] ws = Window.getWindows();
                    for (int i = 0; i < ws.length; i++) {
                        if (!(ws[i] instanceof OutputSettingDialog) || !ws[i].isShowing()) continue;
                        final OutputSettingDialog d = (OutputSettingDialog) ws[i];
                        // The dialog's controls are changed on the event thread. The poller
                        // returns right after queuing this, so each call answers one dialog once.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (file == null) {
                                    d.cancelButton.doClick();
                                    return;
                                }
                                d.sizeCombo.setSelectedIndex(3);
                                // A format is set only when one is given and the format list is on
                                // screen.
                                if (format != null && d.formatCombo.isShowing()) d.formatCombo.setSelectedItem(format);
                                // The type list takes index 1 for a name ending in .mov, and index
                                // 0 for any other name.
                                d.typeCombo.setSelectedIndex(file.getName().endsWith(".mov") ? 1 : 0);
                                d.fileField.setText(file.getPath());
                                d.okButton.doClick();
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt ends the polling without answering the dialog.
                        return;
                    }
                }
            }
        }.start();
    }

    /** the export opens its dialog every time; without a play first, AVI and MOV hold the whole 1.2 s */
    @Test(timeout = 120000)
    public void exportOpensEachTimeAndWritesTheWholeAnimation() throws Exception {
        MainPanel mainPanel = program().getMainPanel();
        BodyTrajManipulatePanel btmp = keyed(mainPanel);
        // Two real exports, then three cancels. Each loop pass clicks save once, which checks that
        // the dialog opens on every click. A null entry makes answer() press Cancel, and nothing
        // is read back.
        String[] exts = { "avi", "mov", null, null, null };
        for (int i = 0; i < exts.length; i++) {
            File file = null;
            if (exts[i] != null) {
                file = File.createTempFile("export", "." + exts[i]);
                // The file is deleted right after creation, so the name is reserved but only the
                // export can bring the file back.
                file.delete();
                file.deleteOnExit();
            }
            answer(file, null);
            // The file is opened right after this click, so the test relies on doClick returning
            // only when the export has finished.
            btmp.saveMovie.doClick();
            if (file == null) continue;
            MovieFileOpenFrame movie = new MovieFileOpenFrame(file);
            try {
                // steps 0..36 at the preview's 30 a second, one frame each at the AVI rate
                double rate = btmp.getAviFrameRate();
                // With a rate of 30, the expected length is 37 / 30 ≈ 1.233 s, with a tolerance of
                // half a frame, 1 / 60 ≈ 0.017 s. The extension is the failure message, so it
                // shows which format failed.
                assertEquals(exts[i], 37 / rate, movie.getMovieLength(), 0.5 / rate);
            } finally {
                movie.close();
            }
        }
        mainPanel.newTrj();
    }

    /** Prev / Next while paused show the 3D view one frame back / on */
    @Test
    public void prevNextWhilePausedStepThe3DView() throws Exception {
        MainPanel mainPanel = program().getMainPanel();
        final BodyTrajManipulatePanel btmp = keyed(mainPanel);
        // Playback runs for 300 ms so it is past the first step. Then tempStopMovie pauses it, and
        // 100 ms let the pause settle.
        btmp.startMovie();
        Thread.sleep(300);
        btmp.tempStopMovie(); // Play pressed while playing
        Thread.sleep(100);
        // Next is checked first, then Prev. Each expected step is read from currentStep just
        // before its own click, so Prev is expected to come back to the paused step.
        final JButton[] buttons = { btmp.nextButton, btmp.prevButton };
        for (int i = 0; i < buttons.length; i++) {
            final int b = i;
            int step = btmp.currentStep + (i == 0 ? 1 : -1);
            // The click runs on the event thread, and the test waits for it before reading the 3D
            // view.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    buttons[b].doClick();
                }
            });
            Transform3D t = new Transform3D();
            // The shown position is read from the translation group of the 3D view's first top
            // point.
            Frame3D.getInstance().getTopPoints()[0].getTranslationGroup().getTransform(t);
            Vector3d shown = new Vector3d();
            t.get(shown);
            // The expected value is the data translation at time step / animationSpeed; for
            // example, step 10 at a speed of 30 reads the data at 0.333 s. The test expects the 3D
            // view to hold that translation scaled by 0.01.
            Vector3d want = SegmentPoint.getTopSegments()[0].getTranslation((double) step / btmp.animationSpeed);
            want.scale(0.01);
            // epsilonEquals allows 1e-6 on each component. The message gives the step and the
            // shown vector.
            assertTrue(step + " " + shown, want.epsilonEquals(shown, 1e-6));
        }
        btmp.stopMovie();
        mainPanel.newTrj();
    }

    /** the format picked in the export's dialog is the one written: 24 bits a pixel in the AVI's stream format */
    @Test(timeout = 60000)
    public void exportWritesTheFormatPickedInTheDialog() throws Exception {
        BodyTrajManipulatePanel btmp = keyed(program().getMainPanel());
        File file = File.createTempFile("export", ".avi");
        file.delete();
        file.deleteOnExit();
        answer(file, "RGB, 24-bit");
        btmp.saveMovie.doClick();
        // Only the first 1024 bytes are read. readFully throws EOFException if the file is shorter
        // than that.
        byte[] b = new byte[1024];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(b);
        in.close();
        // the strf chunk's id and size, then BITMAPINFOHEADER with biBitCount at 14
        int strf = new String(b, "ISO-8859-1").indexOf("strf");
        // The offset 8 skips the 4-byte id and the 4-byte size. Inside BITMAPINFOHEADER, biSize,
        // biWidth and biHeight take 4 bytes each and biPlanes takes 2, which puts biBitCount at 4
        // + 4 + 4 + 2 = 14.
        assertEquals(24, b[strf + 8 + 14]);
        program().getMainPanel().newTrj();
    }

    /** a write error that the data sink reports (a full disk) is a failed export */
    @Test
    public void aWriteErrorOfTheDataSinkFailsTheExport() throws Exception {
        GenerateAVI generateAvi = new GenerateAVI() {
            public void dataSinkUpdate(DataSinkEvent evt) {
                // The end-of-stream event is replaced by a DataSinkErrorEvent before it reaches
                // GenerateAVI, so a finished write looks to the exporter like a failed one.
                if (evt instanceof EndOfStreamEvent) evt = new DataSinkErrorEvent(evt.getSourceDataSink(), "No space left on device");
                super.dataSinkUpdate(evt);
            }
        };
        // saved is false here: generate() must report the injected error as a failed export.
        export(keyed(program().getMainPanel()), "avi", generateAvi, false);
        program().getMainPanel().newTrj();
    }

    /** an export into a folder that cannot be written shows err_openfile with the file, not a finished export */
    @Test(timeout = 60000)
    public void anExportThatCannotBeWrittenSaysSo() throws Exception {
        BodyTrajManipulatePanel btmp = keyed(program().getMainPanel());
        final File file = new File("/proc/export.avi"); // no one, not even root, makes a file there
        // A one-element array lets the anonymous watcher thread store the message that the test
        // thread checks at the end.
        final String[] shown = new String[1];
        new Thread() {
            public void run() {
                // Polling stops once a message is recorded, or after 100 rounds 200 ms apart.
                for (int n = 0; n < 100 && shown[0] == null; n++) {
                    Window[] ws = Window.getWindows();
                    for (int i = 0; i < ws.length; i++) {
                        if (!(ws[i] instanceof JDialog) || !ws[i].isShowing() || !Resources.t.getString("error").equals(((JDialog) ws[i]).getTitle())) continue;
                        // The cast expects the JOptionPane to be the first component of the error
                        // dialog's content pane.
                        final JOptionPane pane = (JOptionPane) ((JDialog) ws[i]).getContentPane().getComponent(0);
                        shown[0] = String.valueOf(pane.getMessage());
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Setting the pane's value closes its dialog as pressing OK would,
                                // letting saveMovie.doClick() return.
                                pane.setValue(new Integer(JOptionPane.OK_OPTION));
                            }
                        });
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        // The error watcher is started before the settings answerer and before the click, so it is
        // already polling when the error dialog appears.
        answer(file, null);
        btmp.saveMovie.doClick();
        // The expected message is the err_openfile text, one space, then the path.
        assertEquals(Resources.t.getString("err_openfile") + " " + file.getPath(), shown[0]);
        program().getMainPanel().newTrj();
    }
}
