/*
 * Drives the program's main window through the single MainFrame that Program.frame() builds once
 * per JVM, so every test shares one window, one body and the same singletons. Most tests call
 * newTrj() first, then act through menu items, dialog buttons, text fields, panel methods or a
 * local socket, and check the body, the saved files, painted images or replies.
 * startWithSavedOptions saves option.cfg before it calls Program.frame(), and
 * savedOptionsHoldAtStart relies on that call being the one that first builds the frame.
 * Program.answer clicks modal dialogs from a second thread, so a test starts it before the click
 * that opens the dialog and joins it afterwards.
 */
package lorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import core.IkNull;
import core.SegmentJoint;
import core.SegmentPoint;
import core.SegmentPointTop;

import display.Frame3D;

import function.FunctionCurveFrame;

import gui2d.TimeSlider;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.bodymanager.BodyManagerFrame;

import org.junit.BeforeClass;
import org.junit.Test;

import util.Logger;
import util.LorvovikPoint;
import util.Resources;

/**
 * メインウインドウ: 基本キャラクタの表示とポーズ、設定、体型、3ds Max連携、ヘルプ
 */
public class MainFrameTest {

    /** the window shows the base character (2D and 3D); at rest IK gives no rotation, a dragged elbow raises the arm */
    @Test
    public void windowShowsAndPosesDefaultCharacter() {
        // Program.frame() creates the window only on its first call. The rest-pose checks below
        // depend on the fresh trajectory that newTrj() leaves, not on keyframes left by earlier
        // tests.
        MainFrame frame = Program.frame();
        frame.newTrj();
        assertTrue(frame.isShowing() && Frame3D.getInstance().isShowing());
        // The first top segment is the character's root: it must be named Hips, and the 3D view
        // must hold exactly one top point, so only one character is shown.
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals("Hips", top.getName());
        assertNotNull(BodyClickPanel.getInstance().getTopPoint());
        assertEquals(1, Frame3D.getInstance().getTopPoints().length);

        // Time 1.0 is taken as a keyframe time. The 2D keyframe is stored from the current 3D
        // pose, then calc3d and calcRotation rebuild the pose from it; the elbow edit below
        // repeats the same two calls in the same order.
        double t = 1.0;
        top.put2DKeyframeFrom3D(t, true);
        top.calc3d(t);
        top.calcRotation(t);
        Vector v = top.getAllSegmentPoints();
        // Each SegmentJoint in the body must carry an IK object, and its Euler angle vector must
        // have a length under 1e-3 degrees. The joint's name is the assertion message, so a
        // failure names the joint.
        for (int i = 0; i < v.size(); i++) {
            if (v.get(i) instanceof SegmentJoint) {
                SegmentJoint j = (SegmentJoint) v.get(i);
                assertNotNull(j.getName(), j.getIk());
                assertEquals(j.getName(), 0.0, j.getEulerDeg(t).length(), 1e-3);
            }
        }
        // LeftLowArm serves as the elbow. Its 2D keyframe point is moved 10 units in x and stored
        // back, and the 3D pose is then recomputed from the 2D keyframes.
        SegmentPoint elbow = top.findSegmentPoint("LeftLowArm");
        LorvovikPoint kp = elbow.get2DKeyframePoint(t);
        double x0 = kp.x;
        kp.x += 10;
        elbow.put2DKeyframePoint(t, kp);
        top.calc3d(t);
        top.calcRotation(t);
        // After the recompute, the left upper arm must turn more than 10 degrees about z, and the
        // elbow's 2D point must move by more than half of the 10-unit drag. The right upper arm
        // must stay at rest, so only the dragged side changes.
        assertTrue(top.findSegmentJoint("LeftUpArm").getEulerDeg(t).z > 10);
        assertTrue(elbow.get2DPoint(t).x > x0 + 5);
        assertTrue(top.findSegmentJoint("RightUpArm").getEulerDeg(t).length() < 1e-3);
        // The left upper arm's IK must not be of the IkNull kind.
        assertTrue(!(top.findSegmentJoint("LeftUpArm").getIk() instanceof IkNull));
    }

    /** the options dialog saves option.cfg and hands its frame rate and loop to the trajectory panel */
    @Test
    public void optionsSavedAndHandedOn() throws Exception {
        // option.cfg is deleted before the dialog opens, so the exists check after OK proves that
        // OK wrote it. The file is removed again at the end only when it was absent at the start.
        MainFrame frame = Program.frame();
        OptionParameters op = OptionParameters.getInstance();
        File cfg = new File(Environment.LORVOVIK_HOME + "option.cfg");
        boolean existed = cfg.exists();
        cfg.delete();
        op.setAviFrameRate(25);
        op.setAnimationLoop(false);
        // The settings dialog holds doClick until it closes, so the answer thread that clicks the
        // btn_ok text has to be running before the click. join() then waits until that thread has
        // clicked.
        Thread t = Program.answer(new Object[] {Resources.t.getString("btn_ok")});
        Program.item("name_settings").doClick();
        t.join();
        assertTrue(cfg.exists());
        // A new OptionParameters instance was never set to 25 here, unlike the singleton op, so
        // its rate of 25 has to come from the saved file.
        OptionParameters read = new OptionParameters();
        assertEquals(25, read.getAviFrameRate());
        // The trajectory panel must take over both values from the dialog: rate 25 and animation
        // loop off.
        assertEquals(25, frame.getMainPanel().getBodyTrajManipulatePanel().getAviFrameRate());
        assertTrue(!frame.getMainPanel().getBodyTrajManipulatePanel().isAnimationLoop());
        if (!existed) cfg.delete();
    }

    static int startAviRate;
    static boolean startLoop;

    /** a start after Options > loop off, AVI rate 12, OK: the window is built with that option.cfg */
    @BeforeClass
    public static void startWithSavedOptions() {
        // Loop off and rate 12 are saved on top of the default parameters, and Program.frame() is
        // called only afterwards. startAviRate can only be 12 if this call builds MainFrame, so no
        // earlier code in the JVM may have created it.
        File cfg = new File(Environment.LORVOVIK_HOME + "option.cfg");
        boolean existed = cfg.exists();
        OptionParameters saved = ParamConf.getDefaultOptionParameters();
        saved.setAnimationLoop(false);
        saved.setAviFrameRate(12);
        saved.saveOptions();
        startAviRate = Program.frame().getMainPanel().getBodyTrajManipulatePanel().getAviFrameRate();
        startLoop = Program.frame().getMainPanel().getBodyTrajManipulatePanel().isAnimationLoop();
        // The file is deleted only when this method created it. An option.cfg that existed before
        // stays, now holding these saved values.
        if (!existed) cfg.delete();
    }

    @Test
    public void savedOptionsHoldAtStart() {
        assertEquals(12, startAviRate);
        assertTrue(!startLoop);
    }

    /** the options' preview-speed and AVI-rate sliders stop at 1 */
    @Test
    public void optionSlidersStopAtOne() {
        // The sliders write into the op handed to the panel. Setting either slider to 0 must leave
        // 1 in op, so 1 is the lowest preview speed and the lowest AVI rate.
        OptionParameters op = ParamConf.getDefaultOptionParameters();
        VariousParamSettingPanel panel = new VariousParamSettingPanel(op);
        panel.animationPlayingSpeed.setValue(0);
        panel.aviFrameRate.setValue(0);
        assertEquals(1, op.getPreviewFramerate());
        assertEquals(1, op.getAviFrameRate());
    }

    /** Apply in the curve editor redraws the current time: the 3D view turns the hips at once */
    @Test
    public void curveEditorApplyRedraws() throws Exception {
        // At time 0 the hips get 1 rad about Z. Clicking the curve editor's button with the
        // btn_bm_set text must update the hips' 3D transform right away, with no change of time.
        Program.frame().newTrj();
        SegmentPoint.getTopSegments()[0].putEulerRad(0.0, new Vector3d(0, 0, 1)); // the hips' Z curve, edited
        ((AbstractButton) Program.find(FunctionCurveFrame.getInstance().getContentPane(), AbstractButton.class,
                Resources.t.getString("btn_bm_set"))).doClick();
        // A pure rotation of 1 rad about z puts cos(1), about 0.5403, in m00 of the hips'
        // transform group.
        Transform3D t = new Transform3D();
        Frame3D.getInstance().getTopPoints()[0].getTransGroup().getTransform(t);
        Matrix3d m = new Matrix3d();
        t.get(m);
        assertEquals(Math.cos(1), m.m00, 1e-6);
    }

    /** the body manager's height and Set change the body */
    @Test
    public void bodyManagerChangesHeight() throws Exception {
        // The first JTextField in the body manager is taken as the height field. Entering 120 and
        // clicking Set must give a body height within 0.5 of 120 and close the window.
        Program.frame().newTrj();
        Program.item("name_bodymanager").doClick();
        BodyManagerFrame bm = BodyManagerFrame.getInstance();
        assertTrue(bm.isShowing());
        JTextField height = (JTextField) Program.find(bm.getContentPane(), JTextField.class, null);
        height.setText("120");
        ((javax.swing.AbstractButton) Program.find(bm.getContentPane(), javax.swing.AbstractButton.class,
                Resources.t.getString("btn_bm_set"))).doClick();
        assertEquals(120.0, SegmentPoint.getTopSegments()[0].getHeight(), 0.5);
        assertTrue(!bm.isShowing());
    }

    /** the body manager draws a body whose head ends in a zero-length End Site */
    @Test
    public void bodyManagerDrawsZeroLengthEnd() throws Exception {
        // BvhReader parses a minimal BVH text held in memory: a Hips root, one Head joint 10 up,
        // and an End Site at offset 0 0 0. The test has no assertion, so only an exception thrown
        // while painting that zero-length end can fail it.
        SegmentPointTop top = new _generated.javacc_def.BvhReader(new java.io.ByteArrayInputStream(("HIERARCHY ROOT Hips "
                + "{ OFFSET 0 0 0 JOINT Head { OFFSET 0 10 0 End Site { OFFSET 0 0 0 } } }").getBytes())).read("zero");
        new gui2d.bodymanager.SegmentJointBodyManagerTop(top, null).paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics());
    }

    /** an emptied height field: Enter shows the body's height back, Set keeps it and closes the body manager */
    @Test
    public void bodyManagerEmptyHeightKeepsHeight() {
        // Enter on an emptied field must write the current height back into it, within 0.1. Set on
        // an emptied field must leave the height unchanged within 1e-6 and close the window.
        Program.frame().newTrj();
        double h = SegmentPoint.getTopSegments()[0].getHeight();
        Program.item("name_bodymanager").doClick();
        BodyManagerFrame bm = BodyManagerFrame.getInstance();
        JTextField height = (JTextField) Program.find(bm.getContentPane(), JTextField.class, null);
        height.setText("");
        height.postActionEvent();
        assertEquals(h, Double.parseDouble(height.getText()), 0.1);
        height.setText("");
        ((AbstractButton) Program.find(bm.getContentPane(), AbstractButton.class, Resources.t.getString("btn_bm_set"))).doClick();
        assertEquals(h, SegmentPoint.getTopSegments()[0].getHeight(), 1e-6);
        assertTrue(!bm.isShowing());
    }

    /** the body manager's size slider zooms the background image with the body */
    @Test
    public void bodyManagerZoomScalesBackground() {
        // Program.frame() is called so that the body manager's panels exist. A 100x100 green
        // background is scaled to 200 and painted into a 200x200 image. Background and scale are
        // reset before the assert, so the panel is back in its old state even if the assert fails.
        Program.frame();
        lorvovik.bodymanager.BodyManagerPanel panel = BodyManagerFrame.getInstance().getBodyPanelFront();
        BufferedImage bg = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        BufferedImage shot = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = bg.getGraphics();
        g.setColor(java.awt.Color.green);
        g.fillRect(0, 0, 100, 100);
        panel.setBackgroundImage(bg, false);
        panel.changeScaleFromSlider(200);
        panel.paint(shot.getGraphics());
        panel.clearBackgroundImage();
        panel.changeScaleFromSlider(100);
        assertEquals(java.awt.Color.green.getRGB(), shot.getRGB(20, 150));
    }

    /** presses the body manager ox, oy cm off the point (1 cm = 2.5 pixels around the centre) and drags by dx, dy pixels */
    private static void bodyManagerDrag(lorvovik.bodymanager.BodyManagerPanel panel, SegmentPoint p, double ox, double oy, int dx, int dy) {
        // The point's absolute position in cm is the press offset plus the getRelpos of p and of
        // each of its parents. It is then turned into pixels from the panel centre, with y flipped
        // because screen y grows downwards. Example: x = 10 cm on a 400-pixel-wide panel gives 200
        // + 25 = pixel 225.
        double x = ox, y = oy;
        for (SegmentPoint q = p; q != null; q = q.getParent()) {
            x += q.getRelpos().x;
            y += q.getRelpos().y;
        }
        panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        int px = panel.getWidth() / 2 + (int) Math.round(2.5 * x), py = panel.getHeight() / 2 - (int) Math.round(2.5 * y);
        // Only the press uses the unshifted position; the drag and release events both land at the
        // offset by dx, dy. Each event uses button 1, a click count of 1 and no modifiers.
        int[] ids = {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_DRAGGED, java.awt.event.MouseEvent.MOUSE_RELEASED};
        for (int i = 0; i < ids.length; i++) {
            panel.dispatchEvent(new java.awt.event.MouseEvent(panel, ids[i], System.currentTimeMillis(), 0,
                    i == 0 ? px : px + dx, i == 0 ? py : py + dy, 1, false, java.awt.event.MouseEvent.BUTTON1));
        }
    }

    /** body manager drags: a shoulder widens both shoulders, a later press on the neck leaves them,
     *  the hips of a 30 cm body (0 cm below their joint in whole cm) dragged a little down stay below */
    @Test
    public void bodyManagerDragsShouldersAndHips() {
        // x0 is the left shoulder's x cut to a whole cm. A 10-pixel drag is 10 / 2.5 = 4 cm, and
        // the exact match with x0 + 4 means the result lands on a whole cm. The right shoulder
        // must mirror it at -x0 - 4.
        Program.frame().newTrj();
        Program.item("name_bodymanager").doClick();
        BodyManagerFrame bm = BodyManagerFrame.getInstance();
        lorvovik.bodymanager.BodyManagerPanel panel = bm.getBodyPanelFront();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        SegmentPoint left = top.findSegmentPoint("LeftUpArm");
        int x0 = (int) left.getRelpos().x;
        bodyManagerDrag(panel, left, 0, 0, 10, 0);
        assertEquals(x0 + 4, left.getRelpos().x, 1e-9);
        assertEquals(-x0 - 4, top.findSegmentPoint("RightUpArm").getRelpos().x, 1e-9);
        // A later press and drag on the neck must leave the shoulder where it is, so the earlier
        // shoulder grab does not carry over to a new press.
        bodyManagerDrag(panel, top.findSegmentPoint("Neck"), 0, 0, 10, 0);
        assertEquals(x0 + 4, left.getRelpos().x, 1e-9);

        // Height 30 shrinks the body. The hip is pressed 0.6 cm left of and 0.7 cm below its
        // point, then dragged 3 pixels down, which is 1.2 cm. Its y must end below 0, and the
        // discard button then closes the manager.
        JTextField height = (JTextField) Program.find(bm.getContentPane(), JTextField.class, null);
        height.setText("30");
        height.postActionEvent();
        SegmentPoint hip = top.findSegmentPoint("LeftUpLeg");
        bodyManagerDrag(panel, hip, -0.6, -0.7, 0, 3); // inside the hip's circle, off the hands beside it
        assertTrue(hip.getRelpos().y < 0);
        ((AbstractButton) Program.find(bm.getContentPane(), AbstractButton.class, Resources.t.getString("btn_bm_discard"))).doClick();
    }

    /** sends msg to the 3ds Max link; with answer, reads the reply behind its 4-byte length */
    private static String maxLink(Socket s, String msg, boolean answer) throws Exception {
        // The message goes out as raw bytes in the platform charset. A reply starts with a
        // big-endian 4-byte length, as readInt reads it; readFully then waits for exactly that
        // many bytes or the socket timeout, and the bytes are decoded as SJIS.
        s.getOutputStream().write(msg.getBytes());
        if (!answer) return null;
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, "SJIS");
    }

    /** Z, X, Y の順に合成した回転 (SegmentJoint3D.update) */
    private static Matrix3d zxy(Vector3d e) {
        // Because mul post-multiplies, the result is Rz(e.z)·Rx(e.x)·Ry(e.y), so a vector is
        // turned about Y first, then X, then Z. The test builds its expected matrices and
        // quaternions this way.
        Matrix3d r = new Matrix3d(), each = new Matrix3d();
        r.rotZ(e.z);
        each.rotX(e.x);
        r.mul(each);
        each.rotY(e.y);
        r.mul(each);
        return r;
    }

    /** the 3ds Max link on 127.0.0.1: GET sends the body's keyframes to the block's last byte, SETKEY puts keyframes in, a malformed block changes nothing, a busy port is refused */
    @Test
    public void maxLinkSendsAndPutsKeyframes() throws Exception {
        // Keyframes at times 1 and 2 each get their own left upper arm angles. These are the only
        // LeftUpArm times that GET is checked against below.
        Program.frame().newTrj();
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        Vector3d[] eul = { new Vector3d(0.3, -0.5, 0.7), new Vector3d(-0.2, 0.4, 1.1) };
        for (int t = 1; t <= 2; t++) {
            top.findSegmentJoint("LeftUpArm").putEulerRad(t, eul[t - 1]);
            top.put2DKeyframeFrom3D(t, true);
        }
        // The menu item starts the link. The connection is tried up to 50 times, 100 ms apart
        // (about 5 s), because the port may not be listening yet; only ConnectException is
        // retried.
        Program.item("menuitem_maxlink").doClick();
        Socket s = null;
        for (int i = 0; s == null && i < 50; i++) {
            try {
                s = new Socket("127.0.0.1", 10080);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(s);
        // A 10 s read timeout makes waiting for the GET reply fail instead of hang.
        s.setSoTimeout(10000);
        // SETKEY: 関節ひとつに二つの時刻とROOTPOS (2Dパネルは時刻3を描いたところ)
        TimeSlider slider = MainPanel.getInstance().getTimeSlider();
        slider.setActiveTime(3, true);
        BodyClickPanel.getInstance().paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
        // The quaternion is built from zxy(eul[0]), so reading RightUpArm back at time 3 as eul[0]
        // checks that the import uses the same Z, X, Y order. The block sets RightUpArm at 3.0,
        // the identity 0 0 0 1 at 4.0, and ROOTPOS at 3.0 to 10, 20, 30, followed by a 0.0.
        Quat4d q = new Quat4d();
        q.set(zxy(eul[0]));
        maxLink(s, "SETKEY\nRightUpArm 3.0 " + q.x + " " + q.y + " " + q.z + " " + q.w
                + "\nRightUpArm 4.0 0.0 0.0 0.0 1.0\nROOTPOS 3.0 10.0 20.0 30.0 0.0\nENDSETKEY\n", false);
        // SETKEY gets no reply, so the test polls for up to 5 s until the end time is 4. It then
        // expects the active time back at 0 and four keyframe times in all.
        for (int i = 0; i < 50 && slider.getEndTime() != 4; i++) Thread.sleep(100);
        assertEquals(4, slider.getEndTime(), 1e-9);
        assertEquals(0, slider.getActiveTime(), 1e-9);
        assertEquals(4, top.get2DKeyframeTimes().length);
        assertTrue(top.findSegmentJoint("RightUpArm").getEulerRad(3).epsilonEquals(eul[0], 1e-6));
        assertTrue(top.getTranslation(3).epsilonEquals(new Vector3d(10, 20, 30), 1e-6));
        SegmentPoint hand = top.findSegmentPoint("RightHand");
        // The right hand's 2D keyframe x must differ by more than 5 between times 3 and 4, so the
        // imported rotation reaches the 2D keyframes as well as the 3D ones.
        assertTrue(Math.abs(hand.get2DKeyframePoint(3).x - hand.get2DKeyframePoint(4).x) > 5);
        // 壊れたブロックは何も変えない
        maxLink(s, "SETKEY\n5.0 RightUpArm 0.0 0.0 0.0 1.0\nENDSETKEY\n", false);
        Thread.sleep(1000);
        assertEquals(4, top.get2DKeyframeTimes().length);
        // GET: キー時刻ごとに関節ひとつに一行とROOTPOSの行
        String got = maxLink(s, "GET", true);
        assertTrue(got.endsWith("\nENDSETKEY\n"));
        String[] lines = got.split("\n");
        Vector v = top.getAllSegmentPoints();
        int joints = 0, arms = 0, roots = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.get(i) instanceof SegmentJoint) joints++;
        }
        assertEquals(2 + 4 * (joints + 1), lines.length);
        // Inner lines are read as name, qx, qy, qz, qw, then the time in f[5]. LeftUpArm lines at
        // times up to 2 must match zxy of that time's angles; exactly two such lines and four
        // ROOTPOS lines are expected.
        for (int i = 1; i < lines.length - 1; i++) {
            String[] f = lines[i].split(" ");
            if (f[0].equals("ROOTPOS")) roots++;
            if (!f[0].equals("LeftUpArm") || Double.parseDouble(f[5]) > 2) continue;
            Matrix3d m = new Matrix3d();
            m.set(new Quat4d(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
            assertTrue(lines[i], m.epsilonEquals(zxy(eul[(int) Double.parseDouble(f[5]) - 1]), 1e-6));
            arms++;
        }
        assertEquals(2, arms);
        assertEquals(4, roots);
        // close() ends only this client socket. The link started from the menu still holds port
        // 10080, so a new MaxTCPConnection must fail with MaxConnectionException.
        s.close();
        // a second link on the busy port is refused to its caller
        try {
            new max.MaxTCPConnection();
            fail("port 10080 is in use");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof max.MaxConnectionException);
        }
    }

    /** help runs the opener (stubs/bin/rundll32 stands in for Windows') on home/help/LORVOVIK.chm */
    @Test
    public void helpReachesOpener() throws Exception {
        // The Logger is sent to a StringWriter at DEBUG level with auto-flush. After the click,
        // the test polls for up to 5 s for the log line that ends in help/LORVOVIK.chm, because
        // the opener does not finish within doClick.
        Program.frame();
        StringWriter log = new StringWriter();
        Logger.initLog(new PrintWriter(log, true), "test", Logger.DEBUG);
        Program.item("menuitem_onlinehelp").doClick();
        for (int i = 0; i < 50 && log.toString().indexOf("help/LORVOVIK.chm\n") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString(), log.toString().indexOf("rundll32") >= 0);
        assertTrue(log.toString(), log.toString().indexOf("help/LORVOVIK.chm\n") >= 0);
        // The help file must also exist under LORVOVIK_HOME, so the logged path points at a real
        // file.
        assertTrue(new File(Environment.LORVOVIK_HOME + "help/LORVOVIK.chm").exists());
    }
}
