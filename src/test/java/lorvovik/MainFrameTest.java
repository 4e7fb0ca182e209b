package lorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.IkNull;
import core.SegmentJoint;
import core.SegmentPoint;
import core.SegmentPointTop;

import display.Frame3D;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JTextField;

import lorvovik.bodymanager.BodyManagerFrame;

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
        MainFrame frame = Program.frame();
        frame.newTrj();
        assertTrue(frame.isShowing() && Frame3D.getInstance().isShowing());
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals("Hips", top.getName());
        assertNotNull(BodyClickPanel.getInstance().getTopPoint());
        assertEquals(1, Frame3D.getInstance().getTopPoints().length);

        double t = 1.0;
        top.put2DKeyframeFrom3D(t, true);
        top.calc3d(t);
        top.calcRotation(t);
        Vector v = top.getAllSegmentPoints();
        for (int i = 0; i < v.size(); i++) {
            if (v.get(i) instanceof SegmentJoint) {
                SegmentJoint j = (SegmentJoint) v.get(i);
                assertNotNull(j.getName(), j.getIk());
                assertEquals(j.getName(), 0.0, j.getEulerDeg(t).length(), 1e-3);
            }
        }
        SegmentPoint elbow = top.findSegmentPoint("LeftLowArm");
        LorvovikPoint kp = elbow.get2DKeyframePoint(t);
        double x0 = kp.x;
        kp.x += 10;
        elbow.put2DKeyframePoint(t, kp);
        top.calc3d(t);
        top.calcRotation(t);
        assertTrue(top.findSegmentJoint("LeftUpArm").getEulerDeg(t).z > 10);
        assertTrue(elbow.get2DPoint(t).x > x0 + 5);
        assertTrue(top.findSegmentJoint("RightUpArm").getEulerDeg(t).length() < 1e-3);
        assertTrue(!(top.findSegmentJoint("LeftUpArm").getIk() instanceof IkNull));
    }

    /** the options dialog saves option.cfg and hands its frame rate and loop to the trajectory panel */
    @Test
    public void optionsSavedAndHandedOn() throws Exception {
        MainFrame frame = Program.frame();
        OptionParameters op = OptionParameters.getInstance();
        File cfg = new File(Environment.LORVOVIK_HOME + "option.cfg");
        boolean existed = cfg.exists();
        cfg.delete();
        op.setAviFrameRate(25);
        op.setAnimationLoop(false);
        Thread t = Program.answer(new Object[] {Resources.t.getString("btn_ok")});
        Program.item("name_settings").doClick();
        t.join();
        assertTrue(cfg.exists());
        OptionParameters read = new OptionParameters();
        assertEquals(25, read.getAviFrameRate());
        assertEquals(25, frame.getMainPanel().getBodyTrajManipulatePanel().getAviFrameRate());
        assertTrue(!frame.getMainPanel().getBodyTrajManipulatePanel().isAnimationLoop());
        if (!existed) cfg.delete();
    }

    /** the body manager's height and Set change the body */
    @Test
    public void bodyManagerChangesHeight() throws Exception {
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

    /** the 3ds Max link listens on 127.0.0.1 and answers GET with its SETKEY block */
    @Test
    public void maxLinkAnswersGet() throws Exception {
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
        s.setSoTimeout(10000);
        OutputStream out = s.getOutputStream();
        out.write("GET".getBytes());
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        int n = in.readInt();
        byte[] data = new byte[n];
        in.readFully(data);
        s.close();
        assertTrue(new String(data, "SJIS").startsWith("SETKEY\nENDSETKEY"));
    }

    /** help runs the opener (stubs/bin/rundll32 stands in for Windows') on home/help/LORVOVIK.chm */
    @Test
    public void helpReachesOpener() throws Exception {
        Program.frame();
        StringWriter log = new StringWriter();
        Logger.initLog(new PrintWriter(log, true), "test", Logger.DEBUG);
        Program.item("menuitem_onlinehelp").doClick();
        for (int i = 0; i < 50 && log.toString().indexOf("help/LORVOVIK.chm\n") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString(), log.toString().indexOf("rundll32") >= 0);
        assertTrue(log.toString(), log.toString().indexOf("help/LORVOVIK.chm\n") >= 0);
        assertTrue(new File(Environment.LORVOVIK_HOME + "help/LORVOVIK.chm").exists());
    }
}
