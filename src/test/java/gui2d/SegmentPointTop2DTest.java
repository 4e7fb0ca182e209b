/*
 * Tests editing the 2D pose through BodyClickPanel and SegmentPointTop2D: dragging a joint,
 * cutting and pasting a key across times, and redoing after the slider has moved. It also covers
 * the right-click menu, Ctrl-click selection, fixing a joint, and pasting with nothing cut. setUp
 * runs App2D.start, so each test begins at time 0 on a new trajectory with a 0..4 slider. Every
 * action goes through App2D's event-thread helpers. Poses are compared within 1e-6 per coordinate,
 * and movement is measured as Euclidean distance.
 */
package gui2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import core.SegmentPoint;

import lorvovik.BodyClickPanel;
import lorvovik.MainPanel;
import lorvovik.command.EventStack;

import org.junit.Before;
import org.junit.Test;

import util.LorvovikPoint;
import util.Resources;

/**
 * BodyClickPanelとSegmentPointTop2Dでの姿勢の編集と、そのUndo/Redo。
 */
public class SegmentPointTop2DTest {

    @Before
    public void setUp() throws Exception {
        App2D.start();
    }

    private static void assertPose(LorvovikPoint expected, LorvovikPoint actual) {
        assertEquals(expected.x, actual.x, 1e-6);
        assertEquals(expected.y, actual.y, 1e-6);
    }

    /**
     * Euclidean distance; for example, points (0, 0) and (3, 4) are 5 apart.
     */
    private static double dist(LorvovikPoint a, LorvovikPoint b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    @Test
    public void dragMovesJointWithItsChainAndUndoRedoGiveBackEachPose() throws Exception {
        App2D.setTime(0.5);
        // Poses are recorded before the drag so that undo and redo can be checked against them.
        LorvovikPoint elbow0 = App2D.pose("LeftLowArm", 0.5);
        LorvovikPoint hand0 = App2D.pose("LeftHand", 0.5);

        App2D.drag(App2D.point("LeftLowArm"), 24, -8);
        LorvovikPoint elbow1 = App2D.pose("LeftLowArm", 0.5);
        LorvovikPoint hand1 = App2D.pose("LeftHand", 0.5);
        // Both distances must exceed 3 in the point's own units, so a rounding-sized shift does
        // not pass.
        assertTrue("the dragged joint moves", dist(elbow0, elbow1) > 3);
        assertTrue("the joint below it follows", dist(hand0, hand1) > 3);
        assertTrue(App2D.isKeyframe("LeftLowArm", 0.5));

        // One undo takes back the whole drag, including the keyframe it created.
        App2D.undo();
        assertPose(elbow0, App2D.pose("LeftLowArm", 0.5));
        assertPose(hand0, App2D.pose("LeftHand", 0.5));
        assertFalse("the drag made the keyframe, so undo removes it", App2D.isKeyframe("LeftLowArm", 0.5));

        App2D.redo();
        assertPose(elbow1, App2D.pose("LeftLowArm", 0.5));
        assertPose(hand1, App2D.pose("LeftHand", 0.5));
    }

    @Test
    public void cutAtOneTimeAndPasteAtAnotherMovesThePose() throws Exception {
        App2D.setTime(1.0);
        App2D.drag(App2D.point("LeftLowArm"), 24, -8);
        final LorvovikPoint moved = App2D.pose("LeftLowArm", 1.0);

        App2D.onEdt(new Runnable() {
            public void run() {
                // cutSelectedPoints acts on the selection, which the test expects the drag to have
                // left on the elbow.
                BodyClickPanel.getInstance().getTopPoint().cutSelectedPoints();
            }
        });
        assertFalse(App2D.isKeyframe("LeftLowArm", 1.0));
        // After the cut, the elbow at 1.0 no longer holds the dragged pose.
        assertTrue(dist(moved, App2D.pose("LeftLowArm", 1.0)) > 3);

        App2D.setTime(2.0);
        App2D.onEdt(new Runnable() {
            public void run() {
                BodyClickPanel.getInstance().getTopPoint().pasteClipBoadPoints();
            }
        });
        assertTrue(App2D.isKeyframe("LeftLowArm", 2.0));
        assertPose(moved, App2D.pose("LeftLowArm", 2.0));

        // Undo runs in reverse order: the first undo removes the paste at 2.0, the second restores
        // the cut key at 1.0.
        App2D.undo();
        assertFalse(App2D.isKeyframe("LeftLowArm", 2.0));
        App2D.undo();
        assertTrue(App2D.isKeyframe("LeftLowArm", 1.0));
        assertPose(moved, App2D.pose("LeftLowArm", 1.0));

        // Redo replays the cut, then the paste, leaving the key only at 2.0.
        App2D.redo();
        App2D.redo();
        assertFalse(App2D.isKeyframe("LeftLowArm", 1.0));
        assertPose(moved, App2D.pose("LeftLowArm", 2.0));
    }

    @Test
    public void redoActsAtTheTimeOfTheCommandEvenAfterTheSliderMoved() throws Exception {
        App2D.setTime(1.0);
        App2D.onEdt(new Runnable() {
            public void run() {
                // addKeyframe is recorded at time 1.0, the active time when it runs.
                MainPanel.getInstance().addKeyframe();
            }
        });
        App2D.undo();
        assertFalse(App2D.isKeyframe("Hips", 1.0));

        App2D.setTime(3.0);
        // Redo runs with the slider at 3.0; the keyframe must come back at 1.0 and nowhere at 3.0.
        App2D.redo();
        assertTrue(App2D.isKeyframe("Hips", 1.0));
        assertFalse(App2D.isKeyframe("Hips", 3.0));
    }

    @Test
    public void rightClickMenuOffersFixAndUnfixRoot() throws Exception {
        final List texts = new ArrayList();
        App2D.onEdt(new Runnable() {
            public void run() {
                // The cast expects every component of the popup to be a JMenuItem.
                Component[] items = PopUpSegmentPoint.getInstance(BodyClickPanel.getInstance().getTopPoint()).getComponents();
                for (int i = 0; i < items.length; i++) {
                    texts.add(((JMenuItem)items[i]).getText());
                }
            }
        });
        assertTrue(texts.contains(Resources.t.getString("menuitem_fixroot")));
        assertTrue(texts.contains(Resources.t.getString("menuitem_unfixroot")));
    }

    @Test
    public void ctrlClickAddsAJointToTheSelection() throws Exception {
        App2D.click(App2D.point("LeftLowArm"), InputEvent.BUTTON1_MASK);
        // A plain click selects the elbow; the Ctrl-click then adds the hand instead of replacing
        // the selection.
        App2D.click(App2D.point("LeftHand"), InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
        assertEquals(2, SegmentPoint2D.selectedPoints.size());
    }

    @Test
    public void fixThisPointOnAnInnerJointFixesIt() throws Exception {
        // The right click on the elbow is expected to make it the popup's target before fix is
        // pressed.
        App2D.click(App2D.point("LeftLowArm"), InputEvent.BUTTON3_MASK);
        App2D.onEdt(new Runnable() {
            public void run() {
                PopUpSegmentPoint.self.fix.doClick();
            }
        });
        assertEquals(App2D.point("LeftLowArm"), SegmentPoint.getTopSegments()[0].getFixedPoint(0));
    }

    @Test
    public void pasteWithAnEmptyClipboardLeavesNothingToUndo() throws Exception {
        App2D.onEdt(new Runnable() {
            public void run() {
                // No cut or copy comes before this paste in the test, so the paste has nothing to
                // add to the undo stack.
                BodyClickPanel.getInstance().getTopPoint().pasteClipBoadPoints();
            }
        });
        assertFalse(EventStack.getInstance().canUndoNext());
    }
}
