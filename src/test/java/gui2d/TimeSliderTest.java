/*
 * Drives the 2D application's time slider in JUnit tests: each test starts the application with
 * App2D.start, then sets keyframes, clicks the slider's previous and next buttons or presses on
 * its ruler. Keyframe marks are checked by painting the keyframe display into an image and looking
 * for pure red pixels at the column that the slider's time scale gives for a time. All component
 * access and painting run inside App2D.onEdt runnables, and results come out through a one-element
 * array.
 */
package gui2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import lorvovik.MainPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * タイムスライダ: キーフレームの印、前後のキーフレームへの移動、クリックでの時刻指定。
 */
public class TimeSliderTest {

    @Before
    public void setUp() throws Exception {
        App2D.start();
    }

    /**
     * addKeyframe takes no time argument, so the slider time is set first and the keyframe is
     * expected at that time.
     */
    private static void putKeyframeAt(double t) throws Exception {
        App2D.setTime(t);
        App2D.onEdt(new Runnable() {
            public void run() {
                MainPanel.getInstance().addKeyframe();
            }
        });
    }

    // 時刻tの印の位置に赤い画素があるか
    private static boolean hasMarkAt(final double t) throws Exception {
        // A one-element array carries the result out of the anonymous runnable, which can only
        // capture final locals.
        final boolean[] found = new boolean[1];
        App2D.onEdt(new Runnable() {
            public void run() {
                TimeSlider slider = App2D.slider();
                TimeSlider.KeyFrameDisplay display = slider.display;
                BufferedImage img = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
                display.paint(img.getGraphics());
                Insets in = display.getInsets();
                // This is pixels per second over the drawable width between the insets. For
                // example, a 400-pixel width with no insets over 0..4 s gives 100, so t = 1.5 maps
                // to column 150.
                double scale = (display.getWidth() - in.left - in.right) / (slider.getEndTime() - slider.getStartTime());
                int x = (int)((t - slider.getStartTime()) * scale) + in.left;
                for (int y = 0; y < img.getHeight(); y++) {
                    // Only the column just right of the mapped one is scanned, top to bottom; the
                    // mask drops the alpha byte, so only pure red counts.
                    if ((img.getRGB(x + 1, y) & 0xffffff) == 0xff0000) {
                        found[0] = true;
                    }
                }
            }
        });
        return found[0];
    }

    @Test
    public void aPutKeyframeShowsOnTheSliderUntilItIsUndone() throws Exception {
        assertFalse(hasMarkAt(1.5));
        putKeyframeAt(1.5);
        App2D.setTime(3.0);
        assertTrue(hasMarkAt(1.5));
        // The slider's head reports the same 1.5 as its tail time.
        assertEquals(1.5, App2D.slider().head.getTailTime(), 1e-9);

        // Undoing the add must take the mark away again.
        App2D.undo();
        assertFalse(hasMarkAt(1.5));
    }

    @Test
    public void previousAndNextButtonsStepThroughTheKeyframes() throws Exception {
        putKeyframeAt(1.0);
        putKeyframeAt(2.0);
        putKeyframeAt(3.0);
        App2D.setTime(2.5);
        // From 2.5 the previous button first reaches 2.0, then 1.0, and the test expects a third
        // click to stay on 1.0.
        double[] expected = { 2.0, 1.0, 1.0 };
        for (int i = 0; i < expected.length; i++) {
            App2D.onEdt(new Runnable() {
                public void run() {
                    App2D.slider().prevKeyButton.doClick();
                }
            });
            assertEquals(expected[i], App2D.slider().getActiveTime(), 1e-9);
        }
        // Going forward from 1.0 gives 2.0, then 3.0, and a further click stays on 3.0, the last
        // keyframe placed.
        expected = new double[] { 2.0, 3.0, 3.0 };
        for (int i = 0; i < expected.length; i++) {
            App2D.onEdt(new Runnable() {
                public void run() {
                    App2D.slider().nextKeyButton.doClick();
                }
            });
            assertEquals(expected[i], App2D.slider().getActiveTime(), 1e-9);
        }
    }

    @Test
    public void clickingTheRulerSetsTheTime() throws Exception {
        App2D.onEdt(new Runnable() {
            public void run() {
                TimeSlider.KeyFrameDisplay display = App2D.slider().display;
                Insets in = display.getInsets();
                // This is the middle of the drawable width between the insets; over the 0..4 s
                // span it maps to 2.0 s, which is checked within 0.05.
                int x = in.left + (display.getWidth() - in.left - in.right) / 2; // 0..4秒の真ん中
                display.paintImmediately(0, 0, display.getWidth(), display.getHeight()); // 表示どおりの目盛りで
                // A left-button press at y = 10 is dispatched straight to the display, so no real
                // mouse or focus is needed.
                display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_MASK, x, 10, 1, false, MouseEvent.BUTTON1));
            }
        });
        assertEquals(2.0, App2D.slider().getActiveTime(), 0.05);
    }
}
