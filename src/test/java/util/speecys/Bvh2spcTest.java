/*
 * Runs the BVH to Speecys converter against a temporary folder and checks the files it writes
 * under DATA/POSE and DATA/MOTION. Each test first copies init0000.pos from the test resources
 * into DATA/system, then starts an answerer thread that every 50 ms answers whatever dialog is
 * showing, and only then calls convertBvh on the test thread, which blocks in those dialogs. The
 * answerer records every option pane message in messages so refusals can be checked afterwards.
 * tearDown stops the answerer through the running flag, waits for it, then removes the folder
 * tree.
 */
package util.speecys;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

import org.junit.After;
import org.junit.Test;

import _generated.javacc_def.BvhReader;
import core.FileBvh;
import core.SegmentPointTop;

/**
 * bvh2spc converts a BVH written by FileBvh.save into Speecys pose files and a motion file.
 * The converter asks through dialogs: the folder that holds DATA (with DATA/system/init0000.pos),
 * the output name, and finally tells that it is done; a helper thread answers them.
 */
public class Bvh2spcTest {

    File dir;
    Thread answerer;
    /**
     * volatile so the answerer thread sees the false written by tearDown on the test thread.
     */
    volatile boolean running = true;
    /**
     * Filled on the event thread via the answerer, read by the test thread after convertBvh
     * returns.
     */
    List messages = new ArrayList();

    @After
    public void tearDown() throws InterruptedException {
        running = false;
        // Joining first means no dialog is answered into a folder that is being deleted; the
        // answerer leaves within one 50 ms sleep.
        if (answerer != null) answerer.join();
        delete(dir);
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null for a plain file, which ends the loop.
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }

    static List lines(File f) throws IOException {
        List lines = new ArrayList();
        BufferedReader r = new BufferedReader(new FileReader(f));
        String line;
        while ((line = r.readLine()) != null) lines.add(line);
        r.close();
        return lines;
    }

    static Component find(Container c, Class type, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // When text is given the match is cast to JButton, so text must only be passed with
            // JButton as the type.
            if (type.isInstance(children[i])
                    && (text == null || text.equals(((JButton)children[i]).getText()))) return children[i];
            if (children[i] instanceof Container) {
                Component found = find((Container)children[i], type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** answers each dialog: the folder chooser with dir, the name with "walk", messages with OK; closes yes/no questions */
    void answerDialogs(final File folder, final String name) {
        answerer = new Thread() {
            public void run() {
                while (running) {
                    try {
                        // Components are read and changed only on the event thread; the test
                        // thread meanwhile sits inside convertBvh's modal dialog.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                Window[] windows = Window.getWindows();
                                for (int i = 0; i < windows.length; i++) {
                                    if (!(windows[i] instanceof JDialog) || !windows[i].isShowing()) continue;
                                    JDialog d = (JDialog)windows[i];
                                    JFileChooser chooser = (JFileChooser)find(d.getContentPane(), JFileChooser.class, null);
                                    if (chooser != null) {
                                        chooser.setSelectedFile(folder);
                                        // Closes the chooser with folder as the choice, so the
                                        // converter uses the temporary DATA tree.
                                        chooser.approveSelection();
                                        continue;
                                    }
                                    JOptionPane pane = (JOptionPane)find(d.getContentPane(), JOptionPane.class, null);
                                    // Recorded before answering, so even closed questions leave
                                    // their text in messages.
                                    if (pane != null) messages.add(pane.getMessage());
                                    // a yes/no question is closed with the window's close box
                                    if (pane != null && pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
                                        // Closing the window makes the confirm call return
                                        // CLOSED_OPTION, which the converter treats as "do not
                                        // overwrite".
                                        d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                                        continue;
                                    }
                                    JTextField field = (JTextField)find(d.getContentPane(), JTextField.class, null);
                                    // Any dialog with a text field receives name, so the output
                                    // files are named after it.
                                    if (field != null) field.setText(name);
                                    JButton ok = (JButton)find(d.getContentPane(), JButton.class, "OK");
                                    if (ok != null) ok.doClick();
                                }
                            }
                        });
                        Thread.sleep(50);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        answerer.start();
    }

    /** a temporary folder holding DATA/system/init0000.pos */
    void makeDataFolder() throws IOException {
        dir = File.createTempFile("bvh2spc", "");
        // createTempFile only reserves a unique name; the file is removed so mkdirs can create a
        // directory of that name.
        dir.delete();
        new File(dir, "DATA/system").mkdirs();
        InputStream in = getClass().getResourceAsStream("init0000.pos");
        OutputStream out = new FileOutputStream(new File(dir, "DATA/system/init0000.pos"));
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.close();
    }

    @Test
    public void convertsBvhIntoPoseAndMotionFiles() throws Exception {
        makeDataFolder();
        // a BVH on the template humanoid: the left knee turns 30 degrees (Y) in half a second (13 frames at 24/s)
        SegmentPointTop top = new BvhReader(new FileInputStream(
                Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + "Bvh/template.bvh")).read("walk");
        top.findSegmentJoint("LeftKnee").putEulerRad(0.0, new Vector3d());
        // Keys at 0 s and 0.5 s; at 24 frames a second that spans frames 0 through 12, so 13
        // frames.
        top.findSegmentJoint("LeftKnee").putEulerRad(0.5, new Vector3d(0, Math.toRadians(30), 0));
        File bvh = new File(dir, "walk.bvh");
        FileBvh.getInstance().save(bvh.getPath(), top);

        answerDialogs(dir, "walk");
        assertTrue(new bvh2spc().convertBvh(2, new FileReader(bvh)));

        File pose = new File(dir, "DATA/POSE");
        // One pose file per frame: walk_0000.pos to walk_0012.pos.
        assertEquals(13, pose.list().length);
        List first = lines(new File(pose, "walk_0000.pos"));
        assertEquals("SSR1POSETX000120050000", first.get(0));
        assertEquals("28", first.get(1));
        // Header line, the servo count 28, then 28 servo lines: 2 + 28 = 30.
        assertEquals(30, first.size());
        assertEquals("SV00+000.00000000000.0", first.get(2));
        assertEquals("SV04+000.00000000000.0", first.get(6)); // 90 at rest, less the constant 90
        List last = lines(new File(pose, "walk_0012.pos"));
        assertEquals("SV00-030.00000000000.0", last.get(2)); // servo 0 follows the left knee's Y rotation

        List motion = lines(new File(dir, "DATA/MOTION/walk.mtn"));
        assertEquals("SSR1EMTNTX000120050000", motion.get(0));
        assertEquals("13", motion.get(1));
        assertEquals("00000000", motion.get(2));
        assertEquals(3 + 2 * 13, motion.size());
        assertEquals("KFRM000042", motion.get(5)); // 1/24 s rounds to 42 ms
        assertEquals("PNMEwalk_0001.pos", motion.get(6));
        assertEquals("PNMEwalk_0012.pos", motion.get(motion.size() - 1));
    }

    /** a BVH without a MOTION line: the format-error message, no conversion */
    @Test
    public void bvhWithoutMotionIsRefused() throws Exception {
        makeDataFolder();
        answerDialogs(dir, "walk");
        // Input ends before any MOTION line, so there are no frames to read.
        assertFalse(new bvh2spc().convertBvh(2, new StringReader("HIERARCHY\nROOT Hips\n")));
        // The collected messages are the failure text, showing what was seen instead.
        assertTrue(messages.toString(), messages.contains("BVHファイルにキー情報が存在しない、もしくはファイルフォーマットが間違っているため読み込みに失敗しました"));
    }

    /** a BVH whose frame i turns the 12th channel (servo 0) by i % 90 degrees */
    static String bvh(int frames) {
        // No hierarchy: each frame line holds 12 numbers, and only the 12th varies.
        StringBuffer sb = new StringBuffer("HIERARCHY\nMOTION\nFrames: " + frames + "\nFrame Time: 0.04\n");
        for (int i = 0; i < frames; i++) sb.append("0 0 0 0 0 0 0 0 0 0 0 ").append(i % 90).append('\n');
        return sb.toString();
    }

    /** a BVH of more than 1000 frames becomes one pose file per frame */
    @Test
    public void longBvhIsConverted() throws Exception {
        makeDataFolder();
        answerDialogs(dir, "long");
        assertTrue(new bvh2spc().convertBvh(2, new StringReader(bvh(1200))));
        assertEquals(1200, new File(dir, "DATA/POSE").list().length);
        // The last frame is 1199, and 1199 % 90 = 29, hence servo 0 at -029.
        assertEquals("SV00-029.00000000000.0", lines(new File(dir, "DATA/POSE/long_1199.pos")).get(2));
        // 3 header lines plus 2 × 1200 frame lines = 2403.
        assertEquals(3 + 2 * 1200, lines(new File(dir, "DATA/MOTION/long.mtn")).size());
    }

    /** closing the overwrite question keeps the motion file, then the pose file, that is there */
    @Test
    public void closedOverwriteQuestionKeepsFiles() throws Exception {
        makeDataFolder();
        new File(dir, "DATA/MOTION").mkdirs();
        File motion = new File(dir, "DATA/MOTION/walk.mtn");
        OutputStream out = new FileOutputStream(motion);
        out.write("old\n".getBytes());
        out.close();
        answerDialogs(dir, "walk");
        // The existing walk.mtn triggers a yes/no question; the answerer closes it, so convertBvh
        // gives up and returns false.
        assertFalse(new bvh2spc().convertBvh(2, new StringReader(bvh(2))));
        assertEquals("[old]", lines(motion).toString());

        File pose = new File(dir, "DATA/POSE/walk_0000.pos");
        out = new FileOutputStream(pose);
        out.write("old\n".getBytes());
        out.close();
        assertFalse(new bvh2spc().convertBvh(2, new StringReader(bvh(2))));
        assertEquals("[old]", lines(pose).toString());
    }
}
