/*
 * Works the main window's file menu items end to end: saving and reopening a project, opening
 * files that fail, exporting BVH and converting a DV video. Each test gets the frame from
 * Program.frame and starts a thread with Program.answer, holding the files and button labels meant
 * for the dialogs the item opens. It then clicks the menu item and joins that thread before
 * checking the files on disk, the loaded segments and Environment's current project.
 */
package lorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import _generated.javacc_def.BvhReader;

import core.SegmentPoint;
import core.SegmentPointTop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JCheckBox;

import org.junit.Test;

import util.LorvovikPoint;
import util.Resources;
import util.Utils;

/**
 * メインウインドウのファイル操作: プロジェクトの保存と読み込み、BVH出力、DV変換
 */
public class MainFrameFileTest {

    /**
     * A unique empty directory: the temp file is replaced by a directory of the same name.
     */
    static File tempDir() throws Exception {
        File dir = File.createTempFile("mainframe", "");
        dir.delete();
        dir.mkdirs();
        return dir;
    }

    /** a posed keyframe saved with Save As (.trj added) comes back with Open, with its IK */
    @Test
    public void projectSavedAndOpenedBack() throws Exception {
        MainFrame frame = Program.frame();
        frame.newTrj();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        // A keyframe at t = 1 is taken from the 3D pose, its LeftLowArm 2D point is moved 10 in x,
        // and the 3D pose and rotations are recomputed, so the LeftUpArm z angle read here is the
        // one the project must keep.
        top.put2DKeyframeFrom3D(1.0, true);
        LorvovikPoint kp = top.findSegmentPoint("LeftLowArm").get2DKeyframePoint(1.0);
        kp.x += 10;
        top.calc3d(1.0);
        top.calcRotation(1.0);
        double angle = top.findSegmentJoint("LeftUpArm").getEulerDeg(1.0).z;

        File dir = tempDir();
        // The name is given without an extension; the checks below expect pose.trj and a pose
        // folder holding body.ik.
        Thread t = Program.answer(new Object[] {new File(dir, "pose")});
        Program.item("menuitem_saveas").doClick();
        t.join();
        File trj = new File(dir, "pose.trj");
        assertTrue(trj.exists() && new File(dir, "pose/body.ik").exists());
        assertEquals(trj.getAbsolutePath(), Environment.getCurrentProj().getAbsolutePath());

        Program.item("menuitem_new").doClick();
        assertEquals(null, Environment.getCurrentProj());
        // New resets the pose, so the angle is 0 again at t = 1.
        assertEquals(0.0, SegmentPoint.getTopSegments()[0].findSegmentJoint("LeftUpArm").getEulerDeg(1.0).z, 1e-6);

        t = Program.answer(new Object[] {trj});
        Program.item("tooltip_open").doClick();
        t.join();
        top = SegmentPoint.getTopSegments()[0];
        assertEquals(1, SegmentPoint.getTopSegments().length);
        // After Open the angle matches within 1e-3, and the joint's IK is of class
        // core.Ik3PointsZFix.
        assertEquals(angle, top.findSegmentJoint("LeftUpArm").getEulerDeg(1.0).z, 1e-3);
        assertEquals("core.Ik3PointsZFix", top.findSegmentJoint("LeftUpArm").getIk().getClass().getName());
        assertTrue(frame.getTitle().endsWith("pose"));
    }

    /** a project file without an extension gives the title its whole name */
    @Test
    public void projectWithoutExtensionNamesTheTitle() throws Exception {
        MainFrame frame = Program.frame();
        File walk = new File(tempDir(), "walk");
        // The title ends with " - walk", the file's whole name; setting null afterwards clears the
        // shared current project.
        Environment.setCurrentProj(walk, frame);
        assertTrue(frame.getTitle().endsWith(" - walk"));
        Environment.setCurrentProj(null, frame);
    }

    /** Open of a missing or a garbage .trj: the message, then the body and the untitled project of New */
    @Test
    public void failedOpenLeavesTheBodyOfNew() throws Exception {
        Program.frame().newTrj();
        File garbage = new File(tempDir(), "garbage.trj");
        FileWriter w = new FileWriter(garbage);
        w.write("garbage\n");
        w.close();
        File[] files = {new File(garbage.getParentFile(), "missing.trj"), garbage};
        for (int i = 0; i < files.length; i++) {
            // The file goes to the chooser, then OK to the error message.
            Thread t = Program.answer(new Object[] {files[i], "OK"});
            Program.item("tooltip_open").doClick();
            // Waits at most 15 s; a thread still alive means a dialog it expected never came.
            t.join(15000);
            assertFalse("the message came", t.isAlive());
            assertEquals(1, SegmentPoint.getTopSegments().length);
            assertEquals(null, Environment.getCurrentProj());
        }
    }

    /** Export BVH asks the frame rate and the file, then writes a BVH that reads back; the Max-format box is offered */
    @Test
    public void bvhExported() throws Exception {
        Program.frame().newTrj();
        File file = new File(tempDir(), "motion");
        // The save-path button label comes first, then the file name without extension; the export
        // writes motion.bvh.
        Thread t = Program.answer(new Object[] {Resources.t.getString("btn_save_path"), file});
        Program.item("tooltip_bvhexport").doClick();
        t.join();
        File bvh = new File(file.getPath() + ".bvh");
        assertTrue(bvh.exists());
        // The file is parsed with the BVH reader and must have as many segment points as the body.
        SegmentPointTop read = new BvhReader(new FileInputStream(bvh)).read("motion");
        assertEquals(SegmentPoint.getTopSegments()[0].getAllSegmentPoints().size(), read.getAllSegmentPoints().size());

        // The frame-rate dialog is built directly, to check that its check box is there and
        // enabled.
        SetBVHKeyframeNumDialog dialog = new SetBVHKeyframeNumDialog(Program.frame(), SegmentPoint.getTopSegments()[0]);
        JCheckBox box = (JCheckBox) Program.find(dialog.getContentPane(), JCheckBox.class, null);
        assertNotNull(box);
        assertTrue(box.isEnabled());
        dialog.dispose();
    }

    /** DV conversion turns a DV AVI (made here by ffmpeg) into an uncompressed AVI of the same frames and size */
    @Test(timeout = 30000)
    public void dvConverted() throws Exception {
        Program.frame();
        File dir = tempDir();
        File in = new File(dir, "in.avi");
        File out = new File(dir, "out.avi");
        out.deleteOnExit();
        // ffmpeg makes 1 s of test pattern at 720×480 and 30000/1001 frames per second, encoded as
        // DV with the dvsd tag; it must exit with 0.
        assertEquals(0, Runtime.getRuntime().exec(new String[] {"ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=720x480:rate=30000/1001:duration=1", "-c:v", "dvvideo", "-pix_fmt", "yuv411p",
                "-vtag", "dvsd", in.getPath()}).waitFor());
        String sel = Resources.t.getString("btn_sel_file");
        // The answers are: select file, input, select file, output, then Convert.
        Thread t = Program.answer(new Object[] {sel, in, sel, out, Resources.t.getString("btn_convert")});
        Program.item("name_dvconvert").doClick();
        t.join();
        // An AVI starts with its RIFF and hdrl list headers, so the main AVI header fields sit at
        // fixed little-endian offsets: total frames at 48, width at 64, height at 68.
        ByteBuffer avih = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        new FileInputStream(out).getChannel().read(avih);
        // About 29.97 frames per second for 1 s gives 30 frames.
        assertEquals(30, avih.getInt(48));
        assertEquals(720, avih.getInt(64));
        assertEquals(480, avih.getInt(68));
        // At least 3 bytes per pixel for 30 frames of 720×480 means more than 31,104,000 bytes.
        assertTrue(out.length() > 30 * 720 * 480 * 3);
        // The format check must no longer report the dvsd tag given to the input.
        assertTrue(!Utils.checkAviFormat(out).equals("dvsd"));
    }
}
