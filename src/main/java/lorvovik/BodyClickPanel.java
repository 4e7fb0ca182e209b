/*
 * Shows a background image and the body segment points for the active time, and turns mouse drags
 * into edits of those points or of the image position. Only one panel may exist: the constructor
 * stores itself in the static self field, which getInstance returns. Painting and the right-button
 * drags both use an image position (x, y offset and z scale) stored on the top segment per time,
 * and the time comes from the main panel's time slider. Mouse input goes through one adapter whose
 * dragState is set on press, read on drag and cleared on release. reinit rebuilds the segments and
 * must call resetSegmentPoint2D before createSegmentPoint2D.
 */
package lorvovik;

import gui2d.BodyClickMode;
import gui2d.SegmentPointTop2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import lorvovik.command.CancelCommandException;
import lorvovik.command.Command;
import lorvovik.command.EventStack;
import lorvovik.command.EventStackException;
import lorvovik.command.ExecuteCommandException;
import lorvovik.movie.ImageKeyFrame;

import util.Logger;
import util.Utils;

/**
 * This class manages body click panel
 * so, if you want to edit something in the body click panel, you should look this class
 * main function of clicking panel is defines here.
 *
 */
public class BodyClickPanel extends JPanel {

    public SegmentPointTop2D getTopPoint() {
        return topPoint;
    }

    public void createSegmentPoint2D() {
        // Creation expects no top segment to be held, so a caller must run resetSegmentPoint2D
        // first, as reinit does.
        Utils.kassert(topPoint==null);
        topPoint = SegmentPointTop2D.createTopSegments(this);
        updateAll();
    }
    public void resetSegmentPoint2D() {
        // With no segments held this only clears the field, so calling it twice does no harm.
        if(topPoint!=null) topPoint.destruct();
        topPoint = null;
    }

    private SegmentPointTop2D topPoint;
    private BodyClickMode bodyClickMode;

    /**
     * Set only by the constructor; getInstance expects a panel to have been built already.
     */
    public static BodyClickPanel self = null;
    public static BodyClickPanel getInstance() {
        Utils.kassert(self!=null);
        return self;
    }


    //ImageKeyFrame
    private Image backgroundImage;
    private float currentZoom = 1f;

    /**
     * Holds the image drag offset whose moves are recorded on the event stack through
     * CommandDragImage.
     */
    private DragImage dragImageStateMachine;

    /**
     * constructor.
     */
    public BodyClickPanel() {
        // A second construction fails this check, because self is already set by the first one.
        Utils.kassert(self==null);
        self=this;
        // An exception from jbInit is printed and construction goes on.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same adapter is registered for button and motion events, so press, drag and release
        // share one dragState.
        myMouseInputAdapter = new MyMouseInputAdapter(this);

        addMouseListener(myMouseInputAdapter);
        addMouseMotionListener(myMouseInputAdapter);

        dragImageStateMachine = new DragImage();

        bodyClickMode = new BodyClickMode(this);
    }

    /**
     * paint component.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;

        Color orgCol = g2.getColor();
        // The whole panel is filled with the option colour, and the original colour is restored so
        // later drawing is not tinted.
        g2.setColor(OptionParameters.getInstance().getBackGroundColor());
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(orgCol);

        // x and y are the image's top-left corner in panel pixels and z is its scale; with no
        // segments the image is drawn at the origin at scale 1.
        Point3d imgpos = null;
        if(topPoint!=null)
            imgpos = topPoint.getCoreTop().getImgPos(getTime());
        else
            imgpos = new Point3d(0, 0, 1.);


        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (backgroundImage != null) {
            // The full source image is mapped onto a destination rectangle scaled by z; for a
            // 200x100 image at (10,20) with z 1.5 the destination runs from (10,20) to (310,170).
            g.drawImage(backgroundImage,
                        (int)imgpos.x, (int) imgpos.y,    // top left of image in panel
                        (int)(backgroundImage.getWidth(this)*imgpos.z + (int)imgpos.x),
                        (int)(backgroundImage.getHeight(this)*imgpos.z + (int)imgpos.y),   // bottom right of image in panel
                        0, 0,    
                        backgroundImage.getWidth(this),    
                        backgroundImage.getHeight(this),
                        this);
        }

        // The mode overlay is drawn after the image and the segment points last, so points stay on
        // top.
        bodyClickMode.draw(g);
        if(topPoint!=null)topPoint.draw(g, getTime());
    }

    public void clearBgImage() {
        backgroundImage = null;
        repaint();
    }

    /**
     * Unlike clearBgImage this does not repaint; the caller must trigger a repaint.
     */
    public void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * return preferred Dimension.
     */
    public Dimension getPreferredSize() {
        return new Dimension(400, 300);
    }

    /**
     * Static nested class that reaches the panel only through its explicit outer reference.
     */
    public static class MyMouseInputAdapter extends MouseInputAdapter {
        Point2f initialMarkerPoint = new Point2f();
        Point mousePressedPoint = new Point();
        Point initialOriginalPoint = new Point();
        Point prevMousePoint = new Point();
        Point distMarkerMouse = new Point();
        Cursor initialCursor;
        /**
         * A copy made by saveMouseEvent, which updateMarkerPos replays through mouseDragged; it is
         * null until an event has been saved.
         */
        private MouseEvent prevMouseEvent = null;
        boolean isPrepareManualTracking = false;
        private boolean isMarkerOutOfWindow = false;
        private boolean isManualTrackMode = false;
        boolean isMovingAll = false;
        boolean isMovingSpecificMarker = false;
        boolean isZooming = false;
        boolean needUpdateGsport = false;
        String movedMarker=null;
        /**
         * Image position taken at a Ctrl+right press; the zoom drag works from these values, not
         * from the current ones, so the zoom stays relative to the press.
         */
        private double zoomWhenPressed;
        private double xWhenPressed;
        private double yWhenPressed;
        private float MTinterval = 0.1f;

        private boolean isEnlargingBody = false;
        private Point enlargeStartPoint;
        /**
         * Put back to 1.0 by reinit.
         */
        private double enlargeWhenPressed = 1.0;
        private static final double enlargeStep = 0.04;
        private static final double ENLARGE_MAX = 4.0;
        private static final double ENLARGE_MIN = 0.1;

        /**
         * mousePressed picks one of these states, mouseDragged acts on it and mouseReleased always
         * returns to NONE.
         */
        private final int DRAG_STATE_NONE = 0;
        private final int DRAG_STATE_SCALE_BAR = 1;
        private final int DRAG_STATE_POINT = 2;
        private final int DRAG_STATE_IMGMOVE = 3;
        private final int DRAG_STATE_IMGZOOM = 4;
        private int dragState = DRAG_STATE_NONE;
        
        public void setMTinterval(float interval){
            MTinterval = interval;
        }
        
        public float getMTinterval(){
            return MTinterval;
        }

        /**
         * In manual-track mode the previous mouse point goes back to the initial marker point and,
         * unless the marker is out of the window, the saved event is replayed as a drag.
         */
        public void updateMarkerPos() {
            distMarkerMouse = new Point();
            if (isManualTrackMode) {
                prevMousePoint = new Point((int) initialMarkerPoint.x, (int) initialMarkerPoint.y);
                if (!isMarkerOutOfWindow)
                    mouseDragged(prevMouseEvent);
            }
        }

        public void updateMarkerPos2() {
            distMarkerMouse = new Point();
        }

        public boolean getIsManualTrackMode() {
            return isManualTrackMode;
        }

        public void reinit() {
            enlargeWhenPressed = 1.0;
        }

        public MyMouseInputAdapter(BodyClickPanel panel) {
            outer = panel;
        }

        /**
         * Returns true when the middle button is down, or when Alt and the right button are down
         * together; anything else returns false.
         */
        private boolean isMouseButton2(MouseEvent e) {
            int replace = MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON3_MASK;
            if (((e.getModifiers() & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK) || ((e.getModifiers() & replace) == replace)) // -- dirty coding
                ; // -- or, (Vector.contains)
            else
                return false;
            return true;
        }

        public String getMovedMarker() {
            return movedMarker;
        }

        /**
         * Builds a new MouseEvent with the same source, id, time, modifiers, position, click
         * count, popup flag and button.
         */
        private void saveMouseEvent(MouseEvent e) {
            prevMouseEvent = new MouseEvent((Component) e.getSource(), e.getID(),
                                            e.getWhen(), e.getModifiers(),
                                            e.getX(), e.getY(),
                                            e.getClickCount(), e.isPopupTrigger(),
                                            e.getButton());
        }


        public void mousePressed(MouseEvent e) {

            // A left press with segments present goes first and ignores Ctrl and Shift: it is
            // passed to the segments and the drag becomes a point drag.
            if( (e.getModifiers() & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK
                && outer.topPoint != null ) {

                outer.topPoint._mousePressed(e);
                dragState = DRAG_STATE_POINT;
                return;
            }

            // A right press records the start point; Ctrl chooses zoom, Shift chooses move, and
            // with neither key dragState keeps the value the last release set.
            if( (e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK ) {

                mousePressedPoint = e.getPoint();

                if(e.isControlDown()) { // zoom image

                    dragState = DRAG_STATE_IMGZOOM;

                    // With no segments the press values are not updated, but the zoom drag also
                    // needs segments, so stale values are never used.
                    if(outer.topPoint!=null) {
                        Point3d p = outer.topPoint.getCoreTop().getImgPos(outer.getTime());
                        zoomWhenPressed = p.z;
                        xWhenPressed = p.x;
                        yWhenPressed = p.y;
                    }
                } else if(e.isShiftDown()) {
                    dragState = DRAG_STATE_IMGMOVE;
                }

                return;
            }
            // Other buttons, and a left press with no segments, give no drag action.
            dragState = DRAG_STATE_NONE;
        }

        public void mouseReleased(MouseEvent e) {
            // Only a point drag forwards the release; whatever the state, it is reset and the
            // panel repainted.
            if(dragState == DRAG_STATE_SCALE_BAR) {
                ;
            } else if (dragState == DRAG_STATE_POINT) {

                outer.topPoint._mouseReleased(e);
            }
            dragState = DRAG_STATE_NONE;
            outer.repaint();
        }


        public void mouseClicked(MouseEvent e) {
            if (outer.topPoint != null)
                outer.topPoint._mouseClicked(e);
        }

        /**
         * Clears the moved marker and the panel's near/far and root-fit toggles so tracking starts
         * fresh.
         */
        public void prepareManualTracking() {
            isPrepareManualTracking = true;
            isManualTrackMode = false;
            isMovingSpecificMarker = false;
            movedMarker = null;
            outer.prevNearFar = null;
            outer.prevRootFit = null;
            outer.repaint();
        }

        public boolean moved = false;
        float MTbeginFrame, MTNewestFrame;

        public float getMTbeginFrame() {
            return MTbeginFrame;
        }
        public float getMTNewestFrame() {
            return MTNewestFrame;
        }
        public void setMTbeginFrame(float t) {
            MTbeginFrame = t;
        }

        public void updateMTNearFar(boolean updatept) {
        }


        public void mouseDragged(MouseEvent e) {
            if(dragState == DRAG_STATE_SCALE_BAR) {
                // do nothing!
            } else if (dragState == DRAG_STATE_POINT) {

                // do sort of markers' point dragging
                outer.topPoint._mouseDragged(e);

            } else if(dragState == DRAG_STATE_IMGMOVE) {
                if (outer.backgroundImage != null && outer.topPoint != null) {
                    Point p = e.getPoint();
                    double time = outer.getTime();
                    Point3d imgpos =  outer.topPoint.getCoreTop().getImgPos(time);
                    // Adds only the movement since the last event and then moves the reference
                    // point; a press at (100,100) and a drag to (105,98) shifts the image by
                    // (5,-2).
                    imgpos.x += p.x - mousePressedPoint.x;
                    imgpos.y += p.y - mousePressedPoint.y;
                    outer.topPoint.getCoreTop().putImgPos(time, imgpos);
                    mousePressedPoint = p;
                }
            } else if(dragState == DRAG_STATE_IMGZOOM) {
                if (outer.backgroundImage != null && outer.topPoint != null) {
                    Point p = e.getPoint();
                    double time = outer.getTime();
                    Point3d imgpos =  outer.topPoint.getCoreTop().getImgPos(time);

                    // Each pixel dragged up adds 0.01 to the scale from the press value, and x and
                    // y move back by half the size change so the image centre stays put; a 200 px
                    // wide image at x 0 and scale 1, dragged 50 px up, gets scale 1.5, width 300
                    // and x -50, keeping its centre at 100.
                    double dy = (mousePressedPoint.y - p.y) * 0.01;
                    double prevctrX = outer.backgroundImage.getWidth(outer) * zoomWhenPressed;
                    double prevctrY = outer.backgroundImage.getHeight(outer) * zoomWhenPressed;
                    imgpos.z = zoomWhenPressed + dy;

                    double newctrX = outer.backgroundImage.getWidth(outer) * imgpos.z;
                    double newctrY = outer.backgroundImage.getHeight(outer) * imgpos.z;
                    imgpos.x = xWhenPressed - (newctrX - prevctrX)/2.;
                    imgpos.y = yWhenPressed - (newctrY - prevctrY)/2.;
                    outer.topPoint.getCoreTop().putImgPos(time, imgpos);
                }
            }
            outer.repaint();
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * The panel whose fields the handlers read and write directly.
         */
        final BodyClickPanel outer;
    }

    /**
     * Initialize component.
     */
    private void jbInit() throws Exception {
        setSize(400,400);
    }

    /**
     * Undoes the stored drag offset through the event stack, then repaints.
     */
    public void resetZoom() {
        dragImageStateMachine.reset();
        repaint();
    }

    public void setImageKeyFrame(ImageKeyFrame imageKeyFrame) {
        setImageKeyFrame(imageKeyFrame.getTime(), imageKeyFrame);
    }

    /**
     * Any exception while getting the image is logged and the old background stays; no repaint
     * happens here.
     */
    public void setImageKeyFrame(double time, ImageKeyFrame imageKeyFrame) {
        try  {
            setBackgroundImage(imageKeyFrame.getImage());
        } catch (Exception e) {
            Logger.log("no image");
        }
    }


    public Boolean prevNearFar = null;
    public String prevRootFit = null;
    /**
     * Flips the flag only once it has been set; null stays null.
     */
    public void switchNearFar() {
        if (prevNearFar != null)
            prevNearFar = new Boolean(!prevNearFar.booleanValue());
        repaint();
    }

    MyMouseInputAdapter myMouseInputAdapter = null;

    /**
     * Toggles on the adapter's moved marker: null or a different marker takes the current marker,
     * and the same marker again clears it; pressing twice on marker A gives A, then null.
     */
    public void switchRootFit2() {
        if (prevRootFit == null) {
            prevRootFit = myMouseInputAdapter.movedMarker;
        } else if (prevRootFit.equals(myMouseInputAdapter.movedMarker)) {
            prevRootFit = null;
        } else {
            prevRootFit = myMouseInputAdapter.movedMarker;
        }
        repaint();
    }


    /**
     * The active slider time keys the image position used in painting and dragging.
     */
    public double getTime() {
        return MainPanel.getInstance().getTimeSlider().getActiveTime();
    }

    public void updateTime(double time) {
        MainPanel.getInstance().getTimeSlider().setActiveTime(time,false);
    }

    public float getZoom() {
        return currentZoom;
    }

    /**
     * execute moves the image by the offset and cancel moves it by the negated offset, so undo
     * brings back the earlier position.
     */
    class CommandDragImage implements Command {
        private int offset_x;
        private int offset_y;

        CommandDragImage(int x, int y) {
            offset_x = x;
            offset_y = y;
        }

        public synchronized boolean execute() throws ExecuteCommandException {
            dragImageStateMachine.moveImage(offset_x, offset_y);
            return true;
        }
        public synchronized boolean cancel() throws CancelCommandException {
            dragImageStateMachine.moveImage(-offset_x, -offset_y);
            return true;
        }
    }

    public void updateAll() {
    }

    public void initialView() {
        if(topPoint!=null)topPoint.setActive(true, true);
        repaint();
    }

    /**
     * The zoom is undone through the event stack before the stack is reset, and the segments are
     * rebuilt last.
     */
    public void reinit() {

        resetZoom();
        EventStack.getInstance().reset();
        dragImageStateMachine.reinit();
        myMouseInputAdapter.reinit();
        EventStack.getInstance().stateReset();

        resetSegmentPoint2D();
        createSegmentPoint2D();
    }

    public void deleteImageKeyFrame() {
        backgroundImage = null;
        repaint();
    }

    /**
     * Needs segments to be present; topPoint is not checked for null here.
     */
    public void resetBody2D() {
        topPoint.resetKeyframe();
    }


    /**
     * relative starts at (0,50). During a drag the steps build up in both relative and the offset;
     * on finish relative is moved back by the offset and a command re-applies it through the event
     * stack, so the drag is recorded for undo.
     */
    private class DragImage {
        private boolean isDragging = false;
        private int offset_x;
        private int offset_y;
        private java.awt.Point relative = new java.awt.Point();

        DragImage() {
            offset_x = 0;
            offset_y = 0;
            relative.setLocation(0,50);
        }

        /**
         * Zeroes the built-up offset and lets draggingImage add to it.
         */
        public void startDraggingImage(int x, int y) {
            offset_x = 0;
            offset_y = 0;
            isDragging = true;
        }

        public void draggingImage(int x, int y) {
            if (isDragging) {
                offset_x += x;
                offset_y += y;
                relative.translate(x, y);
            }
        }

        public void finishDraggingImage() {
            if (isDragging) {
                relative.translate(-offset_x, -offset_y);
                try {
                    // A command is run only when an image is shown and the drag moved at all;
                    // event-stack errors are ignored and the drag flag is always cleared.
                    if(backgroundImage != null && ((this.offset_x != 0) || (offset_y != 0)))
                        EventStack.getInstance().execute(new CommandDragImage(offset_x, offset_y));
                } catch (EventStackException e) {
                } finally {
                    isDragging = false;
                }
            }
        }

        public boolean isDraggingImage() { return isDragging; }

        public void moveImage(int x, int y) {
            relative.translate(x, y);
        }

        public Point getPos() {
            return new Point(relative);
        }

        public void reinit() {
            relative.setLocation(0,50);
            offset_x = 0;
            offset_y = 0;
            isDragging = false;
        }

        /**
         * The offset still holds the last finished drag, so this runs a command that moves back by
         * it and then zeroes it.
         */
        public void reset() {
            try {
                EventStack.getInstance().execute(new CommandDragImage(-offset_x, -offset_y));
            } catch (EventStackException e) {
            }
            offset_x = 0;
            offset_y = 0;
        }
    }



}
