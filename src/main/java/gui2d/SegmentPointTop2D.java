/*
 * Wraps each top-level segment point of the model in a 2D editor object and links them into a
 * doubly linked chain. The head of the chain, the member with no predecessor, receives mouse
 * events, owns the clipboard and draws the selection rectangle. Drawing, hit testing, rectangle
 * selection, updating and unrelating start at the head and recurse along next, so tops are visited
 * in chain order. A press records the press point and picks a drag state; drags move the selected
 * points by scaled screen offsets; and a release after movement pushes one undoable command
 * holding keyframe snapshots from before and after. Keyframe edits snapshot the old keys, change
 * each affected top, call update once and return the snapshot for cancel.
 */
package gui2d;

import core.SegmentPoint;
import core.SegmentPointTop;

import function.AnimationEditorFrame;
import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import lorvovik.BodyClickPanel;
import lorvovik.MainPanel;
import lorvovik.OptionParameters;
import lorvovik.command.Command;
import lorvovik.command.EventStack;
import lorvovik.command.EventStackException;

import util.LorvovikPoint;
import util.Utils;

/**
 * SegmentPointTop2Dクラス。
 * 木構造の上位3D情報を持つ点。
 * 2Dの操作を担うクラス。
 *
 */
public class SegmentPointTop2D extends SegmentPoint2D
implements Selectable, ClipboardOwner {
    /**
     * Core model top that this wrapper edits; scale, height, keyframes and the 3D recomputation
     * are delegated to it.
     */
    private SegmentPointTop coreTop;

    /**
     * The first element of SegmentPoint.getTopSegments() becomes the head, and each later one is
     * built with the previous wrapper so it links itself as that wrapper's next. Returns null when
     * there are no top segments, so callers must handle a missing chain.
     */
    public static SegmentPointTop2D createTopSegments(BodyClickPanel bcp) {
        SegmentPointTop[] topSegs = SegmentPoint.getTopSegments();
        if (0 < topSegs.length) {
            SegmentPointTop2D head = new SegmentPointTop2D(topSegs[0], bcp, null);
            SegmentPointTop2D p = head;
            for (int i = 1; i < topSegs.length; i++) {
                SegmentPointTop2D n = new SegmentPointTop2D(topSegs[i], bcp, p);
                p = n;
            }
            return head;
        } else {
            return null;
        }
    }

    /**
     * Only the head, built with prev null, gets a clipboard; the other members keep it null, which
     * is why the clipboard methods assert it and must be called on the head.
     */
    private SegmentPointTop2D(
            SegmentPointTop segmentPoint,
            BodyClickPanel bcp,
            SegmentPointTop2D prev) {
        this.coreTop = segmentPoint;
        this.panel = bcp;
        this.option = OptionParameters.getInstance();
        if (prev == null) {
            clipboard = new Clipboard("Lorvovik-SegmentPointTop");
        } else {
            this.prev = prev;
            this.prev.relateNext(this);
        }
        init(segmentPoint, null, this);
    }

    public SegmentPointTop getCoreTop() {
        return coreTop;
    }

    private BodyClickPanel panel = null;
    private OptionParameters option = null;
    /**
     * Chain links: prev is null only on the head and next only on the last member; recursive walks
     * and the head-only checks depend on this.
     */
    private SegmentPointTop2D prev = null;
    private SegmentPointTop2D next = null;
    private void relateNext(SegmentPointTop2D next) {
        this.next = next;
    }

    /**
     * Points detached from their parents by the last unrelateByName pass, kept so the next pass
     * can reattach them first.
     */
    Set unrelatedPoints = Collections.synchronizedSet(new HashSet());
    protected void putUnrelatedPoint(SegmentPoint2D child) {
        unrelatedPoints.add(child);
    }

//--------------------------------------------------------------------------//
// 描画
//--------------------------------------------------------------------------//
    public void draw(Graphics g, double time) {
        // The scale is read once for this time and reused for the current pose and every onion
        // frame of this top.
        double scale = coreTop.getScale(time);

        // Onion frames are drawn first so the current pose is painted over them.
        drawOnions(g, time, scale);

        super.draw(g, time, scale, 0);

        drawPoint(g, time, scale, 0);

        if (next != null) {
            next.draw(g, time);
        }

        // Only the head draws the rubber band, after all tops, so it stays above them.
        if (prev == null) {
            drawSelRec(g);
        }
    }

    /**
     * オニオンスキンを描画する。
     * @param g
     * @param time
     * @param scale
     */
    public void drawOnions(Graphics g, double time, double scale) {
        if (!option.isDrawOnion()) {
            return;
        }
        // Onion frames follow the keyframes of the first selected point; with nothing selected
        // none are drawn.
        SegmentPoint sp = getSelectedSegmentPoint(0);
        if (sp == null) {
            return;
        }
        int beforeIndex, afterIndex, selectedKeyIndex;
        // With a non-negative index the keyframe at that index is skipped and its neighbours are
        // used; otherwise the nearest earlier keyframe is the first before-frame. Example: index 3
        // gives before-frames from 2 and after-frames from 4.
        selectedKeyIndex = sp.get2DKeyframeIndex(time);
        if (selectedKeyIndex >= 0) {
            beforeIndex = selectedKeyIndex - 1;
            afterIndex = selectedKeyIndex + 1;
        } else {
            beforeIndex = sp.get2DKeyframeIndexNear(time, SegmentPoint.INDEX_PREV);
            afterIndex = beforeIndex + 1;
        }
        double beforeTime = 0.0;
        // Walks back up to the configured range with offsets -1, -2, ..., stopping at the first
        // negative time; beforeTime ends as the earliest frame drawn, or 0.0 if none.
        for (int i = 0; i < getOnionSkinRangeBefore(); i++) {
            double t = sp.get2DKeyframeTimeByIndex(beforeIndex - i);
            if (0.0 <= t) {
                super.draw(g, t, scale, -(i+1));
            } else {
                break;
            }
            beforeTime = t;
        }
        double afterTime = 0.0;
        // Same walk forwards with offsets +1, +2, ...; afterTime ends as the latest frame drawn.
        for (int i = 0; i < getOnionSkinRangeAfter(); i++) {
            double t = sp.get2DKeyframeTimeByIndex(afterIndex + i);
            if (0.0 <= t) {
                super.draw(g, t, scale, i + 1);
            } else {
                break;
            }
            afterTime = t;
        }
        // With no later onion frame the trail ends at the current time.
        if (afterTime == 0.0) {
            afterTime = time;
        }
        super.drawTrail(g, beforeTime, afterTime, scale);
    }

    /**
     * Rubber-band rectangle in panel coordinates, non-null only between the press and release of a
     * rectangle drag.
     */
    Rectangle selRec = null;
    /**
     * Outline dashes of 3 pixels drawn, 3 skipped.
     */
    float[] selRecPattern = { 3, 3 };
    BasicStroke selRecStroke =
        new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, selRecPattern, 0.0f);
    public void drawSelRec(Graphics g) {
        if (selRec != null) {
            Graphics2D g2 = (Graphics2D)g;
            // The previous stroke is restored so later drawing on the same Graphics is not dashed.
            Stroke s = g2.getStroke();
            g2.setColor(Color.gray);
            g2.setStroke(selRecStroke);
            g2.draw(selRec);
            g2.setStroke(s);
        }
    }

//--------------------------------------------------------------------------//
// 抽象メソッドの実装
//--------------------------------------------------------------------------//
    public double getHeight() {
        double height = coreTop.getHeight();
        // A core height of exactly 0.0 falls back to 100.0.
        if (height != 0.0) {
            return height;
        } else {
            return 100.0;
        }
    }

    public double getScale() {
        return coreTop.getScale(getTime());
    }

    public void setScale(double newScale) {
        // The old scale is read before putScale overwrites it, so updateScale gets both values for
        // the same time.
        double time = getTime();
        double oldScale = coreTop.getScale(getTime());
        coreTop.putScale(getTime(), newScale);
        updateScale(time, oldScale, newScale);
    }

    protected void deleteKeyframes(double time) {
        coreTop.removeKeyframe(time, true);
    }

    protected double getTime() {
        return panel.getTime();
    }

    protected int getRadius() {
        return OptionParameters.getInstance().getPointRadius();
    }

    protected OptionParameters getOption() {
        return OptionParameters.getInstance();
    }

    /**
     * Commands go through the shared EventStack rather than running directly, which is how the
     * edits below become undoable.
     */
    protected void execute(Command c) {
        try {
            EventStack.getInstance().execute(c);
        } catch (EventStackException e) {
            // 通知なし
        }
    }

    public void destruct() {
        // Only the head clears the shared selection, once, before the chain is torn down.
        if (prev == null) {
            clearSelectedSegmentPoints();
        }
        // The rest of the chain is destroyed first, then this member's own state and references
        // are cleared.
        if (next != null) {
            next.destruct();
        }
        super.destruct();

        coreTop = null;
        prev = null;
        next = null;
        clipboard = null;
        unrelatedPoints.clear();
        unrelatedPoints = null;
    }

//--------------------------------------------------------------------------//
// 特殊なオーバーライド
//--------------------------------------------------------------------------//
    protected void updateScale(double time, double oldScale, double newScale) {
        // After the superclass adjusts for the new scale, update recomputes flagged tops along the
        // chain and refreshes the panel time.
        super.updateScale(time, oldScale, newScale);
        update(time);
    }

    public synchronized void unrelateByName(String firstStr) {
        // Points detached by the previous pass go back to their parents so the new pass starts
        // from the full tree.
        Iterator iter = unrelatedPoints.iterator();
        while (iter.hasNext()) {
            SegmentPoint2D point = (SegmentPoint2D) iter.next();
            point.getParent().relateChild(point);
        }
        // The set is emptied before the superclass call, so afterwards it holds only points added
        // during that call, for example via putUnrelatedPoint; those are then detached.
        unrelatedPoints.clear();
        super.unrelateByName(firstStr);
        iter = unrelatedPoints.iterator();
        while (iter.hasNext()) {
            SegmentPoint2D point = (SegmentPoint2D) iter.next();
            point.getParent().unrelateChild(point);
        }
        // Only the last member repaints, so the panel repaints once per pass.
        if (next != null) {
            next.unrelateByName(firstStr);
        } else {
            panel.repaint();
        }
    }

    protected void addToAnimEditor() {
        super.addToAnimEditor();
        // Adds the three translation channels, X red, Y green, Z blue, to both the function curve
        // editor and the dope sheet and shows both.
        AnimationEditorFrame editor = FunctionCurveFrame.getInstance();
        editor.addCurve(coreTop, coreTop.getName(), "位置X", coreTop.getTransX(), Color.red);
        editor.addCurve(coreTop, coreTop.getName(), "位置Y", coreTop.getTransY(), Color.green);
        editor.addCurve(coreTop, coreTop.getName(), "位置Z", coreTop.getTransZ(), Color.blue);
        editor.setVisible(true);
        editor = DopeSheetFrame.getInstance();
        editor.addCurve(coreTop, coreTop.getName(), "位置X", coreTop.getTransX(), Color.red);
        editor.addCurve(coreTop, coreTop.getName(), "位置Y", coreTop.getTransY(), Color.green);
        editor.addCurve(coreTop, coreTop.getName(), "位置Z", coreTop.getTransZ(), Color.blue);
        editor.setVisible(true);
    }
    

//--------------------------------------------------------------------------//
// マウスイベント
//--------------------------------------------------------------------------//
    private int dragState = DRAG_STATE_NONE;
    /**
     * Undo command for the current point drag, created on press with the keyframes before the move
     * and completed on release; null otherwise.
     */
    CommandDragged comD;
    boolean isDragged;// 点がドラッグされているかどうか
    /**
     * NONE between gestures, POINT for free movement, SEL_REC for the rubber band, POINT_X and
     * POINT_Y for shift-constrained movement along one axis.
     */
    private static final int DRAG_STATE_NONE = 0;
    private static final int DRAG_STATE_POINT = 1;
    private static final int DRAG_STATE_SEL_REC = 2;
    private static final int DRAG_STATE_POINT_X = 3;
    private static final int DRAG_STATE_POINT_Y = 4;
    /**
     * Press position, reset to the mouse position after each move so offsets are per event; null
     * outside a gesture.
     */
    private Point lastPressedPoint;
    public void _mousePressed(MouseEvent e) {
        lastPressedPoint = new Point(e.getPoint());
        // Selection is updated first, so a press on an unselected point selects it and drags it at
        // once.
        selectCheck(e);
        if (selectedPoints.size() != 0) {
            // The command captures the keyframes at the current time before anything moves.
            comD = new CommandDragged(this, new KeyframeSet(getTime(), false));
            dragState = DRAG_STATE_POINT;
            MainPanel.getInstance().pNameField.setText(
                getSelectedSegmentPoint(0).getName());
        } else if (!e.isShiftDown() && !e.isControlDown() && isBodySelected(e.getPoint())) {
            comD = new CommandDragged(this, new KeyframeSet(getTime(), false));
            dragState = DRAG_STATE_POINT;
            MainPanel.getInstance().pNameField.setText(
                getSelectedSegmentPoint(0).getTop().getGroupName() + " All");
        } else {
            // Otherwise the press starts a rubber-band selection.
            selRec = new Rectangle();
            dragState = DRAG_STATE_SEL_REC;
            MainPanel.getInstance().pNameField.setText("");
        }
        isDragged = false;
    }

    public void _mouseDragged(MouseEvent e) {
        // Drag and release events are expected only on the head, which forwards work along the
        // chain.
        Utils.kassert(prev == null);
        switch (dragState) {
        case DRAG_STATE_NONE:
            System.err.println("SegmentPoint:" +
                    getCorePoint().getName() + "STATE_NONE but mouse dragged event caught.");
            break;
        case DRAG_STATE_POINT:
            moveSelectedPoint(e);
            break;
        case DRAG_STATE_SEL_REC:
            updateSelRec(e);
            break;
        case DRAG_STATE_POINT_X:
            moveSelectedPoint(e, 1.0d, 0.0d);
            break;
        case DRAG_STATE_POINT_Y:
            moveSelectedPoint(e, 0.0d, 1.0d);
            break;
        default:
            Utils.kassert(false);
            break;
        }
        isDragged = true;
        panel.repaint();
    }

    public void _mouseReleased(MouseEvent e) {
        Utils.kassert(prev == null);
        switch (dragState) {
        case DRAG_STATE_NONE:
            System.err.println("SegmentPoint:" +
                    getCorePoint().getName() + "STATE_NONE but mouse release event caught.");
            break;
        case DRAG_STATE_POINT:
        case DRAG_STATE_POINT_X:
        case DRAG_STATE_POINT_Y:
            // A press and release without movement records nothing; otherwise the after-snapshot
            // completes the command, and the core rebuilds its 2D data from 3D.
            if (isDragged) {
                comD.setNewData(new KeyframeSet(getTime(), true));
                execute(comD);
                coreTop.set3DUpdated();
                coreTop.updateAll2DFrom3D();
            }
            comD = null;
            break;
        case DRAG_STATE_SEL_REC:
            selRec = null;
            break;
        default:
            Utils.kassert(false);
            break;
        }
        // Every gesture ends in NONE, and the repaint clears the rectangle or shows the final
        // pose.
        lastPressedPoint = null;
        dragState = DRAG_STATE_NONE;
        panel.repaint();
    }

    protected void selectCheck(MouseEvent e) {
        SegmentPoint2D segp = getNewSelected(e.getPoint());
        // Ctrl toggles only the hit point and keeps the rest of the selection.
        if (e.isControlDown()) {
            if (segp != null) {
                segp.changeSelected();
            }
            return;
        }
        // A press inside an already-selected point keeps the selection, so several selected points
        // can be dragged together.
        if (isReselect(e.getPoint())) {
            return;
        }
        // Otherwise the selection becomes the hit point alone, or empty on a miss.
        clearSelectedPoints();
        if (segp != null) {
            segp.setActive(true, false);
        }
    }

    private boolean isReselect(Point mouse) {
        synchronized (selectedPoints) {
            Iterator iter = selectedPoints.iterator();
            while (iter.hasNext()) {
                SegmentPoint2D point = (SegmentPoint2D) iter.next();
                if (point.myRect.contains(mouse)) {
                    return true;
                }
            }
            return false;
        }
    }

    private void clearSelectedPoints() {
        synchronized (selectedPoints) {
            // Deactivates from the array given by getSelectedSegmentPoints rather than iterating
            // the set itself.
            SegmentPoint2D[] points = getSelectedSegmentPoints();
            for (int i = 0; i < points.length; i++) {
                points[i].setActive(false, false);
            }
        }
    }

    protected SegmentPoint2D getNewSelected(Point mouse) {
        // The first hit in chain order is returned, so an earlier top wins when points overlap.
        SegmentPoint2D ret = super.getNewSelected(mouse);
        if (ret == null && next != null) {
            ret = next.getNewSelected(mouse);
        }
        return ret;
    }

    protected boolean isBodySelected(Point mouse) {
        // The first top whose body contains the mouse is activated and the search stops there.
        if (super.isBodySelected(mouse)) {
            setActive(true, false);
            return true;
        }
        if (next != null) {
            return next.isBodySelected(mouse);
        }
        return false;
    }

    private void updateSelRec(MouseEvent e) {
        // The four cases keep width and height non-negative whichever way the mouse moved.
        // Example: press at (50,40), mouse at (20,60) matches the second case and gives x 20, y
        // 40, width 30, height 20.
        if (lastPressedPoint.x <= e.getPoint().x
                && lastPressedPoint.y <= e.getPoint().y) {
            selRec.setRect(lastPressedPoint.x, lastPressedPoint.y,
                    e.getPoint().x - lastPressedPoint.x,
                    e.getPoint().y - lastPressedPoint.y);
        }
        if (lastPressedPoint.x > e.getPoint().x
                && lastPressedPoint.y <= e.getPoint().y) {
            selRec.setRect(e.getPoint().x, lastPressedPoint.y,
                    lastPressedPoint.x - e.getPoint().x,
                    e.getPoint().y - lastPressedPoint.y);
        }
        if (lastPressedPoint.x <= e.getPoint().x
                && lastPressedPoint.y > e.getPoint().y) {
            selRec.setRect(lastPressedPoint.x, e.getPoint().y,
                    e.getPoint().x - lastPressedPoint.x,
                    lastPressedPoint.y - e.getPoint().y);
        }
        if (lastPressedPoint.x > e.getPoint().x
                && lastPressedPoint.y > e.getPoint().y) {
            selRec.setRect(e.getPoint().x, e.getPoint().y,
                    lastPressedPoint.x - e.getPoint().x,
                    lastPressedPoint.y - e.getPoint().y);
        }
        // Selection is recomputed across the chain on every drag event; the name field shows the
        // first selected point or is cleared.
        selectCheck(selRec);
        SegmentPoint point = getSelectedSegmentPoint(0);
        if (point != null) {
            MainPanel.getInstance().pNameField.setText(point.getName());
        } else {
            MainPanel.getInstance().pNameField.setText("");
        }
    }

    protected void selectCheck(Rectangle selRec) {
        super.selectCheck(selRec);
        if (next != null) {
            next.selectCheck(selRec);
        }
    }

    private void moveSelectedPoint(MouseEvent e) {
        // With shift held, this event only picks the axis of the larger offset component, ties
        // going to X, and moves nothing; lastPressedPoint stays, so the next offset still covers
        // this motion.
        Point2d offset = getOffset(e);
        if (e.isShiftDown()) {
            if (Math.abs(offset.x) < Math.abs(offset.y)) {
                dragState = DRAG_STATE_POINT_Y;
            } else {
                dragState = DRAG_STATE_POINT_X;
            }
        } else {
            movePoints(offset, e.getPoint());
        }
    }

    private void moveSelectedPoint(MouseEvent e, double xRate, double yRate) {
        // Releasing shift returns to free movement without moving on that event; otherwise one
        // component is zeroed, e.g. rates 1 and 0 keep only horizontal motion.
        if (!e.isShiftDown()) {
            dragState = DRAG_STATE_POINT;
        } else {
            Point2d offset = getOffset(e);
            offset.x *= xRate;
            offset.y *= yRate;
            movePoints(offset, e.getPoint());
        }
    }

    /**
     * Reused on every call, so each getOffset result is overwritten by the next and callers modify
     * it in place.
     */
    Point2d calcOffset = new Point2d();
    private Point2d getOffset(MouseEvent e) {
        double time = getTime();
        double scale = coreTop.getScale(time);
        // Screen distance since the reference point times the top's scale. Example: scale 2,
        // reference (100,100), mouse (103,98) gives (6,-4).
        calcOffset.x = scale * (e.getPoint().x - lastPressedPoint.x);
        calcOffset.y = scale * (e.getPoint().y - lastPressedPoint.y);
        return calcOffset;
    }

    private void movePoints(Point2d offset, Point pressedPoint) {
        double time = getTime();
        synchronized (selectedPoints) {
            Iterator iter = selectedPoints.iterator();
            while (iter.hasNext()) {
                SegmentPoint2D point = (SegmentPoint2D) iter.next();
                point.move(time, offset, false);
            }
        }
        update(time);
        // Moving the reference to the current mouse makes the next offset incremental.
        lastPressedPoint.setLocation(pressedPoint);
    }

// trueのときだけupdateで3D情報を再計算する。
    boolean isThisModelUpdated = false;
    public void setIsUpdated(boolean b) {
        isThisModelUpdated = b;
    }
    protected synchronized void update(double time) {
        // The flag is cleared first, so each setIsUpdated(true) triggers one recomputation: 3D
        // positions, axis, rotations, a rotation keyframe, then 2D keys from 3D, plus an image
        // position of (0,0,1) when none exists.
        if (isThisModelUpdated) {
            isThisModelUpdated = false;
            coreTop.calc3d(time);
            coreTop.setAxis(time);
            super.updateRotation(time);
            coreTop.putRotationKeyframe(time);
            coreTop.put2DKeyframeFrom3D(time, true);
            if (coreTop.getImgPosAbs(time) == null) {
                coreTop.putImgPos(time, new Point3d(0.0d, 0.0d, 1.0d));
            }
        }
        // Every chain member is updated, and each one calls panel.updateTime with the same time.
        if (next != null) {
            next.update(time);
        }
        panel.updateTime(time);
    }

    public void _mouseClicked(MouseEvent e) {
        // Only the right button acts; the popup opens only if the selection is not empty.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            selectCheck(e);
            if (selectedPoints.size() > 0) {
                PopUpSegmentPoint.getInstance(this).show(e.getComponent(), e.getPoint().x, e.getPoint().y);
            }
        }
    }

//--------------------------------------------------------------------------//
// UndoRedoクラスでの実装用
//--------------------------------------------------------------------------//
    public void copySelectedPoints() {
        // Must run on the head, the only member with a clipboard; this object is registered as
        // owner.
        Utils.kassert(clipboard != null);
        double time = getTime();
        KeyframeSet keyframeSet = new KeyframeSet(time, true);
        clipboard.setContents(keyframeSet, this);
    }
    public void cutSelectedPoints() {
        Utils.kassert(clipboard != null);
        execute(new CommandCut(this, clipboard, this));
    }
    /**
     * Same snapshot as copySelectedPoints, returned instead of stored.
     */
    public Transferable copy() {
        double time = getTime();
        return new KeyframeSet(time, true);
    }
    public void pasteClipBoadPoints() {
        Utils.kassert(clipboard != null);
        execute(new CommandPaste(this, clipboard));
    }
    public Transferable paste(Transferable data) {
        // Null data changes nothing and returns nothing to undo.
        if (data == null) {
            return null;
        }
        KeyframeSet newKeys = (KeyframeSet)data;
        // Keys are written at the time stored in the data, not the panel's current time.
        double time = newKeys.getTime();
        // The current keys of the same points are captured before overwriting, so the returned set
        // can restore them.
        KeyframeSet oldKeys = new KeyframeSet(time, newKeys);
        for (Iterator i = newKeys.getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            Map keyframes = newKeys.getKeyframes(top);
            for (Iterator j = keyframes.keySet().iterator(); j.hasNext();) {
                SegmentPoint2D sp = (SegmentPoint2D)j.next();
                // Each point is marked moved and given its stored 2D position; the top then stores
                // a keyframe and is flagged so the single update after the loop recomputes its 3D
                // pose.
                sp.setIsMoved();
                sp.getCorePoint().put2DKeyframePoint(time, (LorvovikPoint)keyframes.get(sp));
            }
            top.putKeyframe(time, true);
            top.setIsUpdated(true);
        }
        update(time);
        return oldKeys;
    }
    public void deleteKeyframe() {
        execute(new CommandDelete(this));
    }
    public Transferable delete() {
        double time = getTime();
        // The snapshot decides which tops are touched and lets cancel restore them; deleted tops
        // are not flagged for recomputation.
        KeyframeSet oldKeys = new KeyframeSet(time, this);
        for (Iterator i = oldKeys.getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            top.deleteKeyframes(time);
        }
        update(time);
        return oldKeys;
    }
    public void putKeyframe() {
        execute(new CommandPut(this));
    }
    public Transferable put() {
        double time = getTime();
        // Each top in the snapshot gets a keyframe at the current time and is flagged so update
        // recomputes its 3D pose.
        KeyframeSet oldKeys = new KeyframeSet(time, this);
        for (Iterator i = oldKeys.getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            top.putKeyframe(time, true);
            top.setIsUpdated(true);
        }
        update(time);
        return oldKeys;
    }
    public void resetKeyframe() {
        execute(new CommandReset(this));
    }
    public Transferable reset() {
        double time = getTime();
        // Reset is delegated to each core top without setting the update flag.
        KeyframeSet oldKeys = new KeyframeSet(time, this);
        for (Iterator i = oldKeys.getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            top.getCoreTop().resetKeyframe(time, true);
        }
        update(time);
        return oldKeys;
    }
    public void cancel(Transferable data) {
        // Restores a snapshot returned by paste, delete, put or reset, then updates at that
        // snapshot's time rather than the current time.
        KeyframeSet oldKeys = (KeyframeSet)data;
        oldKeys.undo();
        update(oldKeys.getTime());
    }

//--------------------------------------------------------------------------//
// クリップボードオーナーの実装
//--------------------------------------------------------------------------//
    private Clipboard clipboard = null; // クリップボード
    /**
     * Losing clipboard ownership needs no action.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

}
