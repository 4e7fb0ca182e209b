/*
 * Helpers shared by the gui2d tests. start() builds the MainFrame once, resets it to a new
 * trajectory, and sets the time slider to a 0..4 range at time 0. Each helper here does its work
 * on the event thread through onEdt, which waits and rethrows whatever the Runnable threw. The
 * mouse helpers map a SegmentPoint's 2D position at the panel's current time into view
 * coordinates, then dispatch synthetic events to BodyClickPanel. pose and isKeyframe read state
 * back at a given time.
 */
package gui2d;

import core.SegmentPoint;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import lorvovik.BodyClickPanel;
import lorvovik.Environment;
import lorvovik.MainFrame;
import lorvovik.MainPanel;
import lorvovik.command.EventStack;

import util.LorvovikPoint;
import util.Resources;

/**
 * テスト用: MainFrameをひとつだけつくり、「新規」で基本キャラクタを読み直す。
 * 操作はすべてイベントディスパッチスレッドで行う。
 */
class App2D {
    static void start() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                if (MainFrame.getInstance() == null) {
                    Resources.setTextResource(Environment.lang);
                    Environment.setLorvovikIconHome(Environment.LORVOVIK_HOME);
                    new MainFrame();
                }
                // 「新規」: 基本キャラクタを読み直し、2D点とUndoをつくり直す
                MainFrame.getInstance().newTrj();
                // The 0..4 range covers the times the tests use, up to 3.0.
                slider().changeRange(0, 4);
                slider().setActiveTime(0, true);
            }
        });
    }

    static TimeSlider slider() {
        return MainPanel.getInstance().getTimeSlider();
    }

    static SegmentPoint point(String name) {
        return SegmentPoint.getTopSegments()[0].findSegmentPoint(name);
    }

    /**
     * invokeAndWait throws an Error if it is called on the event thread itself, so these helpers
     * must be called from the test thread. An Error cause, such as a failed assertion, is rethrown
     * unchanged.
     */
    static void onEdt(Runnable r) throws Exception {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error)e.getCause();
            }
            // run() cannot throw a checked exception, so any cause that reaches here is a
            // RuntimeException and the cast holds.
            throw (Exception)e.getCause();
        }
    }

    static void setTime(final double t) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                slider().setActiveTime(t, true);
            }
        });
    }

    static void undo() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                EventStack.getInstance().undo();
            }
        });
    }

    static void redo() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                EventStack.getInstance().redo();
            }
        });
    }

    /** 点の画面上の位置 */
    private static Point2d view(final SegmentPoint p) throws Exception {
        // The holder is filled on the event thread and read after invokeAndWait returns.
        final Point2d v = new Point2d();
        onEdt(new Runnable() {
            public void run() {
                // Uses the panel's current time, not a parameter, so the slider must be set before
                // a point is located.
                double t = BodyClickPanel.getInstance().getTime();
                LorvovikPoint kp = p.get2DPoint(t);
                v.set(SegmentPoint2D.dataToView(SegmentPoint.getTopSegments()[0].getScale(t), kp.x, kp.y));
            }
        });
        return v;
    }

    /** 点を画面上でdx, dyピクセルだけ左ドラッグする． */
    static void drag(SegmentPoint p, int dx, int dy) throws Exception {
        Point2d v = view(p);
        int x = (int)Math.round(v.x);
        int y = (int)Math.round(v.y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        // Four intermediate drags at quarter steps, using integer division. dx 24 gives 6, 12, 18,
        // 24; dy -8 gives -2, -4, -6, -8; dx 10 gives 2, 5, 7, 10. The release lands on the full
        // offset.
        for (int i = 1; i <= 4; i++) {
            mouse(MouseEvent.MOUSE_DRAGGED, x + dx * i / 4, y + dy * i / 4);
        }
        mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
    }

    /** 点を画面上でクリックする(modifiers: BUTTON1_MASK/BUTTON3_MASK, CTRL_MASK) */
    static void click(SegmentPoint p, int modifiers) throws Exception {
        Point2d v = view(p);
        int x = (int)Math.round(v.x);
        int y = (int)Math.round(v.y);
        // Press, release and click all land on one point with the same modifiers, like a real
        // click.
        mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, modifiers);
    }

    private static void mouse(int id, int x, int y) throws Exception {
        mouse(id, x, y, InputEvent.BUTTON1_MASK);
    }

    private static void mouse(final int id, final int x, final int y, final int modifiers) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                BodyClickPanel bcp = BodyClickPanel.getInstance();
                // Reports BUTTON3 when BUTTON3_MASK is set, otherwise BUTTON1.
                int button = (modifiers & InputEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
                bcp.dispatchEvent(new MouseEvent(bcp, id, System.currentTimeMillis(),
                        modifiers, x, y, 1, false, button));
            }
        });
    }

    static LorvovikPoint pose(final String name, final double t) throws Exception {
        final LorvovikPoint[] kp = new LorvovikPoint[1];
        onEdt(new Runnable() {
            public void run() {
                // The 2D point is wrapped in a new LorvovikPoint on the event thread before the
                // test compares it.
                kp[0] = new LorvovikPoint(point(name).get2DPoint(t));
            }
        });
        return kp[0];
    }

    static boolean isKeyframe(final String name, final double t) throws Exception {
        final boolean[] b = new boolean[1];
        onEdt(new Runnable() {
            public void run() {
                // A time counts as a keyframe when get2DKeyframePoint returns non-null there.
                b[0] = point(name).get2DKeyframePoint(t) != null;
            }
        });
        return b[0];
    }
}
