/*
 * Tests the animation editor's function-curve window and dope-sheet window. Before every test,
 * setUp opens them through AnimationEditorFrame.main on the event thread. findCurve walks a
 * frame's tree panel from joint nodes to the named curve node, whose data field holds the
 * BezierCurve under test. Most tests change curves or send synthetic mouse events inside
 * invokeAndWait, then check key values or the selection afterwards. Tests that add curves remove
 * them again in the same event-thread run.
 */
package function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
 * 関数曲線エディタの起動(見本の曲線)と、そこから開くドープシート。
 */
public class AnimationEditorFrameTest {

    @Before
    public void setUp() throws Exception {
        // main runs on the event thread, and the test waits for it, so the frames exist before any
        // test reads them.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AnimationEditorFrame.main(new String[0]);
                FunctionCurveFrame.getInstance().isExitOnClosing = false;
            }
        });
    }

    /**
     * Scans the top node's children as joints, and looks inside a joint only when its name equals
     * joint. Returns the first curve named name, or null. The casts expect every child of top to
     * be a TreeNodeJoint and every child of a joint to be a TreeNodeAnimCurve.
     */
    private static TreeNodeAnimCurve findCurve(AnimationEditorFrame frame, String joint, String name) {
        for (int i = 0; i < frame.treePanel.top.getChildCount(); i++) {
            TreeNodeJoint j = (TreeNodeJoint)frame.treePanel.top.getChildAt(i);
            for (int k = 0; j.name.equals(joint) && k < j.getChildCount(); k++) {
                TreeNodeAnimCurve c = (TreeNodeAnimCurve)j.getChildAt(k);
                if (c.name.equals(name)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void mainOpensTheCurveEditorWithItsSampleCurvesAndTheDopeSheet() throws Exception {
        FunctionCurveFrame mf = FunctionCurveFrame.getInstance();
        DopeSheetFrame md = DopeSheetFrame.getInstance();
        assertTrue(mf.isVisible());
        assertTrue(md.isVisible());
        // Each window's title is expected to be its graph panel's name.
        assertEquals(mf.graphPanel.getName(), mf.getTitle());
        assertEquals(md.graphPanel.getName(), md.getTitle());

        TreeNodeAnimCurve curve = findCurve(mf, "Hips", "Rotation Z");
        assertNotNull(curve);
        // The sample Hips / Rotation Z curve is expected to have 3.5 as its greatest knot, and to
        // be among the graph panel's curves.
        assertEquals(3.5, curve.data.getMaxKnot(), 1e-9);
        assertTrue(mf.graphPanel.curves.contains(curve));

        // ドープシートには行ごとに1本の線
        TreeNodeAnimCurve row = findCurve(md, "HH2ips4", "Rotation Y");
        assertNotNull(row);
        // dopeLines is keyed by the node's tree path; a non-null entry means the row has its line.
        assertNotNull(((DopeSheetPanel)md.graphPanel).dopeLines.get(row.getTreePath()));
    }

    @Test
    public void clickingACurveInTheDopeSheetTreeSelectsItsKeys() throws Exception {
        final DopeSheetFrame md = DopeSheetFrame.getInstance();
        final TreeNodeAnimCurve curve = findCurve(md, "Hips", "Rotation X");
        final BezierPoint[][] selected = new BezierPoint[1][];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Rectangle r = md.treePanel.tree.getPathBounds(new TreePath(curve.getPath()));
                // A button-1 press lands 5 px into the node's row, at half its height. The
                // selected keys are read in the same event-thread run, right after the press is
                // handled.
                md.treePanel.tree.dispatchEvent(new MouseEvent(md.treePanel.tree, MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), InputEvent.BUTTON1_MASK,
                        r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                selected[0] = md.graphPanel.getSelectedKeys();
            }
        });
        BezierPoint[] keys = curve.data.getCtrlPoints();
        // The selection must hold every control point of the curve, in order, as the same objects.
        assertEquals(keys.length, selected[0].length);
        for (int i = 0; i < keys.length; i++) {
            assertSame(keys[i], selected[0][i]);
        }
    }

    /** Apply on the sample curves (no joint behind them) takes an edit: Cancel afterwards keeps it */
    @Test
    public void applyTakesAnEditOfASampleCurve() throws Exception {
        final FunctionCurveFrame mf = FunctionCurveFrame.getInstance();
        final TreeNodeAnimCurve curve = findCurve(mf, "Hips", "Rotation Z");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Control point 1 is edited in place: value, flat outgoing tangent, broken tangent
                // and weight.
                BezierPoint p = curve.data.getCtrlPoints()[1];
                p.value = 5;
                p.ctrl2yoff = 0; // 平らな接線
                p.breakTangent = true;
                p.weight = 2;
                // Apply comes before Reset. The assertions below check that all four edited fields
                // keep their new values after Reset.
                mf.ctrlPanel.applyButton.doClick();
                mf.ctrlPanel.resetButton.doClick();
            }
        });
        BezierPoint p = curve.data.getCtrlPoints()[1];
        assertEquals(5, p.value, 1e-9);
        assertEquals(0, p.ctrl2yoff, 1e-9);
        assertTrue(p.breakTangent);
        assertEquals(2, p.weight, 1e-9);
    }

    /** A curve below zero has its greatest key value as its maximum */
    @Test
    public void maxValueOfACurveBelowZero() {
        // All values are below zero, so a maximum that started from 0 would fail. Two keys at -10
        // and -3 give -3, and a single key at -3 gives -3.
        assertEquals(-3, new BezierCurve(new BezierPoint[] {new BezierPoint(0, -10), new BezierPoint(1, -3)}).getMaxValue(), 1e-9);
        assertEquals(-3, new BezierCurve(new BezierPoint[] {new BezierPoint(0, -3)}).getMaxValue(), 1e-9);
    }

    /** Spline on the only key of a curve leaves it as it is */
    @Test
    public void splineOnTheOnlyKeyOfACurve() throws Exception {
        final FunctionCurveFrame mf = FunctionCurveFrame.getInstance();
        // One key, at knot 1 with value 7, so Spline has no neighbouring key to work with.
        final BezierCurve one = new BezierCurve(new BezierPoint[] {new BezierPoint(1, 7)});
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mf.addCurve("One", "key", one, Color.BLACK);
                mf.graphPanel.setSelectedCurve(findCurve(mf, "One", "key"));
                mf.ctrlPanel.splineButton.doClick();
                // The curve is removed in the same run. The assertion still reads it through the
                // one reference that the test keeps.
                mf.removeAllCurve();
            }
        });
        assertEquals(7, one.getPoint(1).value, 1e-9);
    }

    /**
     * Every event carries BUTTON1_MASK and reports BUTTON1 with a click count of 1; modifiers only
     * adds masks such as Ctrl.
     */
    private static void mouse(Component c, int id, Point p, int modifiers) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK | modifiers,
                p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /** Press on a handle of the selected key and drag (no click on the handle first): the handle follows the mouse */
    @Test
    public void draggingAHandleOfTheSelectedKey() throws Exception {
        final FunctionCurvePanel panel = (FunctionCurvePanel)FunctionCurveFrame.getInstance().graphPanel;
        final TreeNodeAnimCurve curve = findCurve(FunctionCurveFrame.getInstance(), "Hips", "Rotation Z");
        final BezierPoint key = curve.data.getCtrlPoints()[3];
        final double[] slope = new double[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Refreshes the pixel positions in ctrlPoints and handles2, which the clicks below
                // aim at.
                panel.updateControlPoints();
                int c = panel.curves.indexOf(curve);
                // A press, release and click 3 px off key 3 select that key before its handle is
                // pressed.
                Point p = new Point(panel.ctrlPoints[c][3].x + 3, panel.ctrlPoints[c][3].y + 3);
                mouse(panel, MouseEvent.MOUSE_PRESSED, p, 0);
                mouse(panel, MouseEvent.MOUSE_RELEASED, p, 0);
                mouse(panel, MouseEvent.MOUSE_CLICKED, p, 0);
                // The press lands 2 px off key 3's handles2 position, then the drag point moves 10
                // px right and 30 px up.
                p = new Point(panel.handles2[c][3].x + 2, panel.handles2[c][3].y + 2);
                mouse(panel, MouseEvent.MOUSE_PRESSED, p, 0);
                p.translate(10, -30);
                // Turns the drag point into data units: time is (p.x - origin.x) / pixelX, and
                // value is minus (p.y - origin.y) / pixelY, because screen y grows downward. The
                // slope runs from the key to that point. With origin (0, 200), pixelX 100, pixelY
                // 10, p = (150, 150) and the key at knot 1, value 2, this gives time 1.5, value 5
                // and slope 3 / 0.5 = 6.
                slope[0] = (-(p.y - panel.origin.y) / panel.pixelY - key.value)
                        / ((p.x - panel.origin.x) / panel.pixelX - key.knot);
                mouse(panel, MouseEvent.MOUSE_DRAGGED, p, 0);
            }
        });
        // The handle drag must leave only that one key selected.
        assertEquals(1, panel.getSelectedKeys().length);
        // The handle's direction, ctrl2yoff / ctrl2xoff, must equal the slope toward the mouse.
        assertEquals(slope[0], key.ctrl2yoff / key.ctrl2xoff, 1e-9);
    }

    /** Show all on curves of one value: the panel keeps the view's height */
    @Test
    public void showAllOnCurvesOfOneValue() throws Exception {
        final FunctionCurveFrame mf = FunctionCurveFrame.getInstance();
        final FunctionCurvePanel panel = (FunctionCurvePanel)mf.graphPanel;
        final int[] heights = new int[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mf.removeAllCurve();
                // Both keys have value 10, so the curves span a value range of zero.
                mf.addCurve("Flat", "value", new BezierCurve(new BezierPoint[] {new BezierPoint(0, 10),
                        new BezierPoint(1, 10)}), Color.BLACK);
                panel.updateControlPoints();
                panel.showAll();
                heights[0] = panel.panelSize.height;
                // After showAll, the panel's height must equal the viewport's visible height.
                heights[1] = panel.vp.getExtentSize().height;
                mf.removeAllCurve();
            }
        });
        assertEquals(heights[1], heights[0]);
    }

    /** Dragging two selected keys close together in one row of the dope sheet moves each by the mouse's offset */
    @Test
    public void draggingSelectedKeysInTheDopeSheet() throws Exception {
        final DopeSheetPanel panel = (DopeSheetPanel)DopeSheetFrame.getInstance().graphPanel;
        final TreeNodeAnimCurve curve = findCurve(DopeSheetFrame.getInstance(), "Hips", "Rotation X");
        final BezierPoint[] keys = curve.data.getCtrlPoints();
        final double[] offset = new double[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.resetAllCurve();
                // The key rectangles are read only after this paint into a 10 x 10 image; the test
                // relies on that paint having laid them out at the current scale.
                panel.paintComponent(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
                List line = ((DopeSheetPanel.DopeLine)panel.dopeLines.get(curve.getTreePath())).dopeKeys;
                Rectangle a = (Rectangle)line.get(1), b = (Rectangle)line.get(2);
                // Key 1 is pressed, then key 2 is pressed with Ctrl to add it. Both presses are 3
                // px right and 1 px down inside the rectangle.
                mouse(panel, MouseEvent.MOUSE_PRESSED, new Point(a.x + 3, a.y + 1), 0);
                mouse(panel, MouseEvent.MOUSE_PRESSED, new Point(b.x + 3, b.y + 1), InputEvent.CTRL_MASK);
                // Example: a.x 100 and b.x 150 give a midpoint of 125, which is -25 px from b. At
                // 50 px per second that is an offset of -0.5 s.
                offset[0] = ((a.x + b.x) / 2 - b.x) / panel.xDotPerSec; // to the middle of the two keys
                // The drag point keeps the same 3 px inset at the midpoint, so both keys should
                // shift by exactly the offset.
                mouse(panel, MouseEvent.MOUSE_DRAGGED, new Point((a.x + b.x) / 2 + 3, b.y + 1), 0);
            }
        });
        assertEquals(2, panel.getSelectedKeys().length);
        // The keys started at 0.5 s and 1 s, and both move by the same offset; with -0.5 s they
        // end at 0 s and 0.5 s.
        assertEquals(0.5 + offset[0], keys[1].knot, 1e-9);
        assertEquals(1 + offset[0], keys[2].knot, 1e-9);
    }

    /** In the dope sheet a column of the grid spans its unit of time, also on a long curve */
    @Test
    public void dopeSheetColumnsOfALongCurve() throws Exception {
        final DopeSheetFrame md = DopeSheetFrame.getInstance();
        final DopeSheetPanel panel = (DopeSheetPanel)md.graphPanel;
        final double[] grid = new double[3];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A single curve running to 60 s.
                md.addCurve("Long", "take", new BezierCurve(new BezierPoint[] {new BezierPoint(0, 0),
                        new BezierPoint(60, 1)}), Color.BLACK);
                grid[0] = panel.columnUnit;
                grid[1] = panel.columnWidth;
                grid[2] = panel.xDotPerSec;
                md.removeAllCurve();
            }
        });
        assertTrue(grid[0] >= 2000);
        // columnUnit is treated as milliseconds per column, so column width equals xDotPerSec ×
        // columnUnit / 1000. For example, 2000 at 40 px per second gives 80 px.
        assertEquals(grid[1], grid[2] * grid[0] / 1000, 1e-9);
    }
}
