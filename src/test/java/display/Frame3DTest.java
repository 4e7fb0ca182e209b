/*
 * Tests the 3D view, Frame3D, with one shared instance. Setup runs once: it builds the main frame
 * if needed, loads a stick body from a BVH copied to a temporary folder, shows the frame at a
 * fixed size, then selects camera mode and the front view. Tests send key and mouse events
 * straight to the canvas on the event dispatch thread. They then check transform groups, the
 * behaviours' picked groups, the body's pose, or Robot screen captures. All tests share the frame
 * and the body, so those that edit a pose reset keyframe 0 and return to camera mode (Q) before
 * they end. pixel turns a world point into the nearest canvas pixel so a press lands on a chosen
 * bone.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import core.SegmentJoint;
import core.SegmentPointTop;

import lorvovik.MainFrame;
import lorvovik.MainPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import util.LorvovikPoint;
import util.Resources;

/**
 * The 3D view as MainFrame builds it, with a small stick body loaded the way MainPanel loads one:
 * what it draws, the camera mouse, and the edit modes on the joint under the mouse.
 */
public class Frame3DTest {

    static Frame3D frame;
    static Robot robot;

    @BeforeClass
    public static void program() throws Exception {
        // A MainFrame is created only when none exists yet, so the JVM keeps one main window.
        if (MainFrame.getInstance() == null) {
            Resources.setTextResource("en");
            new MainFrame();
        }
        // Temporary folder made the same way as with createTempFile elsewhere. deleteOnExit
        // removes entries in reverse order of registration, so the files, registered later, go
        // before the folder.
        File dir = File.createTempFile("legs", "");
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        String[] names = { "legs.bvh", "legs.poly" };
        for (int i = 0; i < names.length; i++) {
            InputStream in = Frame3DTest.class.getResourceAsStream(names[i]);
            File f = new File(dir, names[i]);
            f.deleteOnExit();
            FileOutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            out.close();
            in.close();
        }
        // Loads the body from the copied BVH; legs.poly sits beside it in the same folder.
        MainPanel.getInstance().initState(new File(dir, "legs.bvh").getPath());
        frame = Frame3D.getInstance();
        robot = new Robot();
        edt(new Runnable() { public void run() {
            // A fixed size keeps pixel positions and captures repeatable from run to run.
            // update3D(0) draws the pose at time 0.
            frame.setBounds(0, 0, 560, 520);
            frame.setVisible(true);
            frame.toFront();
            frame.update3D(0);
        }});
        // Camera mode and the front view are the starting state the tests assume. The sleep gives
        // the renderer time for a first frame.
        key(KeyEvent.VK_Q, frame._tbCamera);
        click(frame._frontCameraButton);
        Thread.sleep(1000);
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait blocks until run has finished on the event dispatch thread, so the
        // caller's next line sees its effects.
        SwingUtilities.invokeAndWait(r);
    }

    static void click(final AbstractButton b) throws Exception {
        edt(new Runnable() { public void run() { b.doClick(); } });
    }

    /** a key on the canvas, as KeyBehavior receives it; waits until the mode's toggle is selected */
    static void key(final int code, JToggleButton mode) throws Exception {
        edt(new Runnable() { public void run() {
            // dispatchEvent delivers the key press to the canvas's listeners directly, without the
            // real keyboard or focus.
            frame._canvas.dispatchEvent(new KeyEvent(frame._canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
        }});
        // Polls up to 50 × 50 ms, 2.5 s in all, because the toggle may not be selected right after
        // the event is dispatched.
        for (int i = 0; i < 50 && !mode.isSelected(); i++) Thread.sleep(50);
        assertTrue(mode.isSelected());
    }

    /** a time-slider click */
    static void time(final double t) throws Exception {
        // Moves the time slider to t, with the second argument set to true.
        edt(new Runnable() { public void run() { MainPanel.getInstance().getTimeSlider().setActiveTime(t, true); } });
    }

    static void mouse(final int id, final int x, final int y, final int mods) throws Exception {
        edt(new Runnable() { public void run() {
            // BUTTON1_DOWN_MASK is always added, so presses, drags and releases all look like the
            // left button is held. The sleep lets the behaviours handle each event before the next
            // one.
            frame._canvas.dispatchEvent(new MouseEvent(frame._canvas, id, System.currentTimeMillis(),
                    mods | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        }});
        Thread.sleep(150);
    }

    static void drag(Point p, int dx, int dy, int mods) throws Exception {
        // Four even steps in integer arithmetic: dx = 30 gives x offsets 7, 15, 22 and 30. The
        // release lands on the full offset.
        for (int i = 1; i <= 4; i++) mouse(MouseEvent.MOUSE_DRAGGED, p.x + dx * i / 4, p.y + dy * i / 4, mods);
        mouse(MouseEvent.MOUSE_RELEASED, p.x + dx, p.y + dy, mods);
    }

    static Transform3D transform(TransformGroup tg) {
        Transform3D t = new Transform3D();
        tg.getTransform(t);
        return t;
    }

    /** the canvas pixel whose pick ray passes nearest to a world point */
    static Point pixel(Point3d w) {
        // Image-plate-to-world transform and the eye position mapped into world coordinates, so
        // every pixel's ray is built in the same space as w.
        Transform3D t = new Transform3D();
        frame._canvas.getImagePlateToVworld(t);
        Point3d eye = new Point3d();
        frame._canvas.getCenterEyeInImagePlate(eye);
        t.transform(eye);
        Point best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans every pixel. For ray direction d and eye-to-point vector e, off = d(e·d) − e is
        // the perpendicular from w to the ray, so its length is the ray's distance from w. A point
        // exactly on a ray gives 0.
        for (int x = 0; x < frame._canvas.getWidth(); x++) {
            for (int y = 0; y < frame._canvas.getHeight(); y++) {
                Point3d m = new Point3d();
                frame._canvas.getPixelLocationInImagePlate(x, y, m);
                t.transform(m);
                Vector3d d = new Vector3d();
                d.sub(m, eye);
                d.normalize();
                Vector3d e = new Vector3d();
                e.sub(w, eye);
                Vector3d off = new Vector3d(d);
                off.scale(e.dot(d));
                off.sub(e);
                if (off.length() < bestDist) {
                    bestDist = off.length();
                    best = new Point(x, y);
                }
            }
        }
        return best;
    }

    static BufferedImage grab() throws Exception {
        // Captures only the canvas area of the screen, so the frame must be visible and not
        // covered.
        Point p = frame._canvas.getLocationOnScreen();
        return robot.createScreenCapture(new Rectangle(p.x, p.y, frame._canvas.getWidth(), frame._canvas.getHeight()));
    }

    static boolean same(BufferedImage a, BufferedImage b) {
        // Pixel-exact comparison; both images are expected to have the same size.
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    /** the drawing after a click, waiting a while for the renderer to show a change */
    static BufferedImage after(AbstractButton b, BufferedImage before) throws Exception {
        // Polls up to 15 × 100 ms for any change, then waits 300 ms and grabs once more so a
        // partly drawn frame is not returned. With no change, the last grab is returned and the
        // caller's assertion fails.
        click(b);
        BufferedImage img = grab();
        for (int i = 0; i < 15 && same(before, img); i++) {
            Thread.sleep(100);
            img = grab();
        }
        Thread.sleep(300);
        return grab();
    }

    @Test
    public void presetsProjectionAndTogglesChangeTheDrawnBody() throws Exception {
        assertEquals(1, frame.getTopPoints().length);
        BufferedImage img = grab();
        AbstractButton[] views = { frame._leftCameraButton, frame._rightCameraButton, frame._topCameraButton,
                frame._frontCameraButton, frame._tbParallel, frame._tbPerspective };
        // Each button is compared with the drawing left by the one before. Front comes after top
        // and perspective after parallel, so every click changes the view.
        for (int i = 0; i < views.length; i++) {
            BufferedImage next = after(views[i], img);
            assertFalse(views[i].getToolTipText(), same(img, next));
            img = next;
        }
        // each display toggle, on and off again: at least one of the two clicks changes the drawing
        AbstractButton[] toggles = { frame._tbXY, frame._tbXZ, frame._tbYZ, frame._tbAxis,
                frame._tbLocalAxis, frame._tbCoG, frame.floorMenuItem };
        // a stick body is all bones: they stay shown
        assertFalse(frame._tbHierarchy.isEnabled());
        for (int i = 0; i < toggles.length; i++) {
            BufferedImage once = after(toggles[i], img);
            BufferedImage twice = after(toggles[i], once);
            // Passes if either of the two clicks changed the drawing, whatever the toggle's
            // starting state.
            assertFalse(toggles[i].getText() + toggles[i].getToolTipText(), same(img, once) && same(once, twice));
            img = twice;
        }
    }

    @Test
    public void dragRotatesCtrlDragPansShiftDragZooms() throws Exception {
        // Sets camera mode and the front view again, since another test may have left a different
        // mode.
        key(KeyEvent.VK_Q, frame._tbCamera);
        click(frame._frontCameraButton);
        Point p = new Point(frame._canvas.getWidth() / 2, frame._canvas.getHeight() / 2);
        int[] mods = { 0, InputEvent.CTRL_DOWN_MASK, InputEvent.SHIFT_DOWN_MASK };
        for (int i = 0; i < mods.length; i++) {
            Transform3D before = transform(frame._viewTransformGroup);
            // The press starts the gesture that the drag and release continue.
            mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, mods[i]);
            drag(p, 40, 30, mods[i]);
            Transform3D now = transform(frame._viewTransformGroup);
            Matrix3d r0 = new Matrix3d(), r1 = new Matrix3d();
            Vector3d t0 = new Vector3d(), t1 = new Vector3d();
            // Splits each transform into its rotation and its translation.
            before.get(r0, t0);
            now.get(r1, t1);
            if (mods[i] == 0) {
                assertFalse("rotate", r0.epsilonEquals(r1, 1e-6));
            } else {
                assertTrue("pan/zoom keeps the view direction", r0.epsilonEquals(r1, 1e-6));
                assertFalse("pan/zoom moves the view", t0.epsilonEquals(t1, 1e-6));
            }
            if (mods[i] == InputEvent.SHIFT_DOWN_MASK) {
                // a dolly: the view moves along its own Z axis only
                Vector3d move = new Vector3d();
                move.sub(t1, t0);
                // The transpose of a rotation matrix is its inverse, so move is expressed in the
                // view's own axes. Zero x and y there means the view moved only along its own Z
                // axis.
                r0.transpose();
                r0.transform(move);
                assertEquals(0.0, move.x, 1e-9);
                assertEquals(0.0, move.y, 1e-9);
            }
        }
        // Restores the front view for the next test.
        click(frame._frontCameraButton);
    }

    @Test
    public void eachEditModeChangesThePoseOfTheJointUnderTheMouse() throws Exception {
        click(frame._frontCameraButton);
        Thread.sleep(300);
        // the middle of the left thigh bone (LeftHip 9,-8,0 to LeftKnee 0,-40,0; the body is drawn at 1/100)
        Point thigh = pixel(new Point3d(0.09, -0.28, 0.0));
        // Key i selects toggle i: W joint rotate, F free rotate, R translate, E IK.
        int[] keys = { KeyEvent.VK_W, KeyEvent.VK_F, KeyEvent.VK_R, KeyEvent.VK_E };
        JToggleButton[] modes = { frame._tbJoint, frame._tbFJoint, frame._tbTrans, frame._tbIK };
        PickRotateBehavior rotate = (PickRotateBehavior) frame._pickRotBehaviorList.get(0);
        PickTranslateBehavior translate = (PickTranslateBehavior) frame._pickTransBehaviorList.get(0);
        final SegmentPointTop body = frame.getTopPoints()[0].getCoreTop();
        SegmentJoint hip = body.getChildJoints()[0];
        for (int i = 0; i < keys.length; i++) {
            key(keys[i], modes[i]);
            mouse(MouseEvent.MOUSE_PRESSED, thigh.x, thigh.y, 0);
            // Index 0 reads the rotate behaviour and 1 the free-rotate behaviour. Translate and IK
            // (2 and 3) both read the translate behaviour's picked group.
            TransformGroup picked = i == 0 ? rotate.transformGroup
                    : i == 1 ? frame._pickFreeRotBehavior.transformGroup : translate.transformGroup;
            assertNotNull(modes[i].getToolTipText(), picked);
            // the whole body moves in translate mode, a joint turns in the others
            assertEquals(i == 2 ? null : "Rotation", picked.getUserData());
            Transform3D before = transform(picked);
            // The pose is captured as text, the hip's Euler angles at time 0 followed by the
            // body's translation, so a change anywhere shows up in one string comparison.
            String pose = "" + hip.getEulerRad(0) + body.getTranslation(0);
            LorvovikPoint knee = new LorvovikPoint(hip.getChildJoints()[0].get2DPoint(0));
            drag(thigh, 30, 20, 0);
            Transform3D dragged = transform(picked);
            assertFalse(modes[i].getToolTipText(), before.epsilonEquals(dragged, 1e-6));
            // on release the edit becomes the pose at the current time (3D and 2D), drawn again after a time-slider click away and back
            assertFalse(pose.equals("" + hip.getEulerRad(0) + body.getTranslation(0)));
            LorvovikPoint knee2D = hip.getChildJoints()[0].get2DPoint(0);
            assertFalse(knee.x == knee2D.x && knee.y == knee2D.y);
            // Moving the slider away and back redraws from the stored pose, which must equal the
            // dragged transform.
            time(1.0);
            time(0.0);
            assertTrue(modes[i].getToolTipText(), dragged.epsilonEquals(transform(picked), 1e-6));
            edt(new Runnable() { public void run() {
                // Restores keyframe 0 and redraws on the event dispatch thread before the next
                // mode is tried.
                body.resetKeyframe(0, true);
                frame.update3D(0);
            }});
        }
        // the edit modes are on the toolbar: a click there selects one
        Point b = frame._tbTrans.getLocationOnScreen();
        // A real mouse click at screen coordinates, 16 pixels into the button. This tests the
        // toolbar itself rather than a key event.
        robot.mouseMove(b.x + 16, b.y + 16);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 0; i < 50 && !frame._tbTrans.isSelected(); i++) Thread.sleep(50);
        assertTrue(frame._tbTrans.isSelected());
        // Leaves camera mode selected for the following tests.
        key(KeyEvent.VK_Q, frame._tbCamera);
    }

    @Test
    public void aJointBallTurnsItsJointAndAMissPicksNothing() throws Exception {
        click(frame._frontCameraButton);
        Thread.sleep(300);
        // The knee's world position (9, -48, 0) at 1/100 scale.
        Point knee = pixel(new Point3d(0.09, -0.48, 0.0));
        PickRotateBehavior rotate = (PickRotateBehavior) frame._pickRotBehaviorList.get(0);
        key(KeyEvent.VK_W, frame._tbJoint);
        // A press near the corner of the canvas hits no bone, so nothing is picked.
        mouse(MouseEvent.MOUSE_PRESSED, 2, 2, 0);
        assertEquals(null, rotate.transformGroup);
        // Each press is released before the next, so every press starts a new gesture.
        mouse(MouseEvent.MOUSE_RELEASED, 2, 2, 0);
        mouse(MouseEvent.MOUSE_PRESSED, knee.x, knee.y, 0);
        assertEquals("Rotation", rotate.transformGroup.getUserData());
        mouse(MouseEvent.MOUSE_RELEASED, knee.x, knee.y, 0);
        key(KeyEvent.VK_F, frame._tbFJoint);
        mouse(MouseEvent.MOUSE_PRESSED, knee.x, knee.y, 0);
        assertEquals("Rotation", frame._pickFreeRotBehavior.transformGroup.getUserData());
        mouse(MouseEvent.MOUSE_RELEASED, knee.x, knee.y, 0);
        key(KeyEvent.VK_Q, frame._tbCamera);
    }

    /** a second press before the release (another button) picks again: the arcball still turns the joint */
    @Test
    public void aSecondPressInFreeRotateKeepsItWorking() throws Exception {
        click(frame._frontCameraButton);
        Thread.sleep(300);
        Point thigh = pixel(new Point3d(0.09, -0.28, 0.0));
        key(KeyEvent.VK_F, frame._tbFJoint);
        mouse(MouseEvent.MOUSE_PRESSED, thigh.x, thigh.y, 0);
        // The second press comes before any release.
        mouse(MouseEvent.MOUSE_PRESSED, thigh.x, thigh.y, 0);
        TransformGroup picked = frame._pickFreeRotBehavior.transformGroup;
        Transform3D before = transform(picked);
        drag(thigh, 30, 20, 0);
        assertFalse(before.epsilonEquals(transform(picked), 1e-6));
        reset();
    }

    /** IK on the bone from the root to the chest, whose path holds the root joint alone, turns the root */
    @Test
    public void ikOnABoneOfTheRootJointTurnsIt() throws Exception {
        click(frame._frontCameraButton);
        Thread.sleep(300);
        // A point 10 units above the root at 1/100 scale, on the bone toward the chest.
        Point bone = pixel(new Point3d(0.0, 0.1, 0.0));
        key(KeyEvent.VK_E, frame._tbIK);
        mouse(MouseEvent.MOUSE_PRESSED, bone.x, bone.y, 0);
        TransformGroup picked = ((PickTranslateBehavior) frame._pickTransBehaviorList.get(0)).transformGroup;
        // An identity check: the picked group must be the body's own translation group, not a
        // copy.
        assertTrue(picked == frame.getTopPoints()[0].getTransGroup());
        Transform3D before = transform(picked);
        drag(bone, 30, 20, 0);
        assertFalse(before.epsilonEquals(transform(picked), 1e-6));
        reset();
    }

    /** the pose at time 0 as the body file has it, and the camera mode */
    static void reset() throws Exception {
        edt(new Runnable() { public void run() {
            // Runs on the event dispatch thread so the reset and the redraw happen together.
            frame.getTopPoints()[0].getCoreTop().resetKeyframe(0, true);
            frame.update3D(0);
        }});
        key(KeyEvent.VK_Q, frame._tbCamera);
    }

    /** the player's update3D while the bodies are built again (a new body) sees the old or the new list, never half of one */
    @Test
    public void update3DWhileTheBodiesAreBuiltAgain() throws Exception {
        // A one-element array lets the anonymous thread record a failure. It is read only after
        // join.
        final Throwable[] failed = new Throwable[1];
        Thread player = new Thread() {
            public void run() {
                // Calls update3D without pause until interrupted. The first Throwable is stored
                // and ends the thread.
                while (!isInterrupted()) {
                    try {
                        frame.update3D(0);
                    } catch (Throwable t) {
                        failed[0] = t;
                        return;
                    }
                }
            }
        };
        player.start();
        // Five rebuilds of the body's 3D objects on the event dispatch thread while the player
        // thread keeps drawing.
        for (int i = 0; i < 5; i++) {
            edt(new Runnable() { public void run() {
                frame.resetSegmentPoint3D();
                frame.createSegmentPoint3D();
            }});
        }
        player.interrupt();
        // join waits for the player to stop, and it also makes the player's write to failed
        // visible to this thread.
        player.join();
        assertEquals(null, failed[0]);
    }
}
