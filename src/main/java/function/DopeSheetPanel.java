/*
 * Draws a dope sheet, where each animation curve gets a horizontal bar spanning its knot range,
 * with a small box for each control point, all over a grid of time columns. adjustSize picks the
 * panel width from the zoom and a column unit of 1, 2 or 5 times a power of ten milliseconds so
 * the columns fit; the resulting xDotPerSec maps seconds to pixels for all drawing and hit tests.
 * Mouse presses go to every DopeLine and then to its DopeKeys, which update the shared
 * selectedKeys list. Drags zoom, scroll or shift all selected keys, and pressedPoint is advanced
 * after each step so movement is incremental.
 */
package function;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.Logger;
import util.Resources;
import util.Utils;

public class DopeSheetPanel extends GraphPanel implements MouseListener, MouseMotionListener, ActionListener {

    /**
     * Maps each curve's tree path to its DopeLine; adding a curve whose path is already present
     * replaces the old line.
     */
    Map dopeLines = Collections.synchronizedMap(new HashMap());
    /**
     * Horizontal zoom; above 1 the panel is widened beyond the viewport, at or below 1 it keeps
     * the viewport width, and setZoom never lets it drop under 0.1.
     */
    double zoomX = 1.0;
    /**
     * Pixel offset of time zero: x is the left margin, and y is added to each tree row's y to
     * place its bar.
     */
    Point origin;

    public DopeSheetPanel() {
        super();
        setName(Resources.t.getString("name_dopesheet"));
        origin = new Point(20, 18);
        dopeLines.clear();
    }

    /**
     * Besides the base setup, this follows the tree panel's vertical scroll bar so the bars stay
     * level with their tree rows.
     */
    void init(ControlPanel cp, TreePanel tp) {
        super.init(cp, tp);
        FunctionCurveFrame.getInstance().addAnimationListner(this);

        treePanel.getScrollPanel().getVerticalScrollBar().addAdjustmentListener(new ScrollBarAdjustmentAdapter());
    }

    /**
     * Grid state filled by adjustSize: columnUnit is milliseconds per column, columnWidth pixels
     * per column, and xDotPerSec pixels per second; all stay 0 until adjustSize first runs.
     */
    int columnCount = 0;
    int columnWidth = 0;
    int columnUnit = 0;
    double xDotPerSec = 0;

    public synchronized void adjustSize() {
        if (1.0 < zoomX) {
            panelSize.width = (int) (vp.getExtentSize().width * zoomX);
        } else {
            panelSize.width = vp.getExtentSize().width;
        }
        if (panelSize.height < vp.getExtentSize().height) {
            panelSize.height = vp.getExtentSize().height;
        }

        setSize(panelSize);
        setPreferredSize(panelSize);
        Logger.log("newPanelSize" + panelSize);

        // adjust graph-dots.
        final int columnMax = (panelSize.width / 100) * 2 + 2;
        // columnMax allows two columns per 100 pixels plus two, e.g. width 800 gives 18; maxTime
        // is the largest end knot over all lines.
        double maxTime = 0.;
        for (Iterator iteri = dopeLines.values().iterator(); iteri.hasNext();) {
            DopeLine line = (DopeLine) iteri.next();
            maxTime = Math.max(maxTime, line.node.data.getMaxKnot());
        }
        int maxMilliTime = (int) (maxTime * 1000.0);

        columnCount = 100;
        // Tries units 10, 20, 50, 100, 200, 500 ms and so on until the count fits; the +2 leaves
        // room past the last knot. Example: 3000 ms with columnMax 18 gives 302, 152, 62, 32, then
        // 17 at 200 ms, which is kept. The loop ends because the count falls to 2 and columnMax is
        // at least 2.
        for (int timeIter = 10;; timeIter *= 10) {
            columnUnit = 1 * timeIter;
            columnCount = maxMilliTime / columnUnit + 2;
            if (columnCount <= columnMax) {
                break;
            }
            columnUnit = 2 * timeIter;
            columnCount = maxMilliTime / columnUnit + 2;
            if (columnCount <= columnMax) {
                break;
            }
            columnUnit = 5 * timeIter;
            columnCount = maxMilliTime / columnUnit + 2;
            if (columnCount <= columnMax) {
                break;
            }
        }
        // With no knot beyond zero the loop would stop at two 10 ms columns, so the whole width is
        // filled with 100 ms columns instead.
        if (maxTime == 0.) {
            columnCount = columnMax;
            columnUnit = 100;
        }

        final int RIGHT_OFFSET = 20;
        // Integer division, so the grid may end short of the right margin. Example: width 800 and
        // 17 columns gives 760 / 17 = 44 px, and with 200 ms columns xDotPerSec = 44 * 1000 / 200
        // = 220 px per second.
        columnWidth = (panelSize.width - origin.x - RIGHT_OFFSET) / columnCount;
        xDotPerSec = columnWidth * 1000.0 / columnUnit;

        Logger.log("Adjusted unit:"
                + columnUnit + " cnt:" + columnCount + " wdth:" + columnWidth + " xSec:" + xDotPerSec + " mxTm:" + maxTime);
    }

    /**
     * Returns the points behind the selected DopeKeys in selection order; moveTime swaps a key's
     * point, so this reads the current one.
     */
    public BezierPoint[] getSelectedKeys() {
        BezierPoint[] sp = new BezierPoint[selectedKeys.size()];
        int i = 0;

        for (Iterator iter = selectedKeys.iterator(); iter.hasNext(); ++i) {
            DopeKey key = (DopeKey) iter.next();
            sp[i] = key.point;
        }
        return sp;
    }

    // selectedKeysにはBezierPointではなくDopeKeyを入れる
    public void setSelectedCurve(TreeNodeAnimCurve curve) {
        // Selects exactly the keys of the given curve, matched by node identity, and clears
        // selection on every other line.
        selectedKeys.clear();
        for (Iterator iteri = dopeLines.values().iterator(); iteri.hasNext();) {
            final DopeLine line = (DopeLine) iteri.next();
            for (Iterator iterj = line.dopeKeys.iterator(); iterj.hasNext();) {
                final DopeKey key = (DopeKey) iterj.next();
                key.isSelected = (line.node == curve);
                if (key.isSelected) {
                    selectedKeys.add(key);
                }
            }
        }
        repaint();
    }

    public void addCurve(TreeNodeAnimCurve curve) {
        super.addCurve(curve);
        DopeLine dl = new DopeLine(this, this, curve);
        // The size is recomputed because the new curve may extend the longest knot range and so
        // change the column unit.
        dopeLines.put(curve.getTreePath(), dl);
        adjustSize();
    }

    public void removeCurve(TreeNodeAnimCurve curve) {
        super.removeCurve(curve);
        // No resize here, so the grid keeps its scale until the next adjustSize.
        dopeLines.remove(curve.getTreePath());
    }

    public void resetAllCurve() {
        // Rebuilding the keys from the curve data drops every DopeKey, so the selection list is
        // emptied first.
        selectedKeys.clear();
        for (Iterator iter = dopeLines.values().iterator(); iter.hasNext();) {
            final DopeLine dl = (DopeLine) iter.next();
            dl.init();
        }
        adjustSize();
        repaint();
    }

    public void updateControlPoints() {
    }

    public void updateControlPoint(int index, BezierPoint sp) {
    }

	// group that draws input TreeNodes.
    public synchronized void paintComponent(Graphics g) {
        // Order matters: drawDopeTimeLines fills the background, then the play-time marker is
        // drawn, and the bars and keys are painted over both.
        super.paintComponent(g);
        drawDopeTimeLines(g);
        drawPlayTime(g);

        // Works on an array copy of the lines, not on the live map view.
        final DopeLine[] dl = (DopeLine[]) dopeLines.values().toArray(new DopeLine[0]);
        for (int i = 0; i < dl.length; ++i) {
            dl[i].paintComponent(g);
        }
    } // paintComponent

    protected void drawPlayTime(Graphics g) {
        // The bottom of the visible area, so the labels stay at the bottom of the viewport
        // whatever the vertical scroll is.
        final int drawHeight = vp.getViewPosition().y + vp.getExtentSize().height;
        if (playTime == 0.f) {
            return;
        }

        g.setColor(Color.DARK_GRAY);

        // Example: playTime 1.5 at 220 px per second puts the marker at 20 + 330 = 350.
        final int x = (int) (origin.x + playTime * xDotPerSec);
        g.drawLine(x, 0, x, drawHeight);
        g.setColor(Color.BLACK);
        final Font f = g.getFont();
        g.setFont(new Font(f.getName(), f.getStyle(), 10));
        final FontMetrics fm = g.getFontMetrics();
        final String str = Utils.doubleToString(playTime, 1);
        // Half the label width, so the text is centred on the marker line.
        int wid = fm.stringWidth(str) / 2 - 1;
        g.drawString(str, x - wid, drawHeight - 19);
    }

    private void drawDopeTimeLines(Graphics g) {
        final int drawHeight = vp.getViewPosition().y + vp.getExtentSize().height;

        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, panelSize.width, drawHeight);

        final Font f = g.getFont();
        g.setFont(new Font(f.getName(), f.getStyle(), 10));
        final FontMetrics fm = g.getFontMetrics();

        for (int i = 0; i < columnCount; ++i) {
            final int lineX = origin.x + i * columnWidth;
            g.setColor(Color.GRAY);
            g.drawLine(lineX, 0, lineX, drawHeight);
            g.setColor(Color.BLACK);
            // Label in seconds: column 3 with a 200 ms unit reads 0.6.
            final String str = Double.toString(i * columnUnit / 1000.);
            int wid = fm.stringWidth(str) / 2 - 1;
            g.drawString(str, lineX - wid, drawHeight - 3);
        }
        final String str = "sec";
        // The unit label is pinned to the right edge of the visible part of the viewport, not of
        // the whole panel.
        g.drawString(str, vp.getViewPosition().x + vp.getWidth() - fm.stringWidth(str) - 4, drawHeight - 3);
    }

//== MouseListener ==========
    private JPopupMenu createPopupMenu() {
        // One Delete item, named "DEL" so actionPerformed can recognise it.
        JPopupMenu pop = new JPopupMenu();
        JMenuItem deleteItem = new JMenuItem("Delete");
        pop.add(deleteItem);
        deleteItem.setName("DEL");
        deleteItem.addActionListener(this);
        return pop;
    }
    /**
     * Last pointer position: set on press and after each drag step, and read by DopeLine, DopeKey,
     * setZoom and setScroll; null until the first press.
     */
    private Point pressedPoint = null;

    // used by DopeKey class
    public Point getPressedPoint() {
        return pressedPoint;
    }

    public void mousePressed(MouseEvent me) {
        // Set before forwarding, because DopeLine reads it through getPressedPoint to place a
        // point added in add mode.
        pressedPoint = me.getPoint();
        for (Iterator iter = dopeLines.values().iterator(); iter.hasNext();) {
            final DopeLine dl = (DopeLine) iter.next();
            dl.mousePressed(me);
        }
        // Keys have already handled the press, so a right-click on a key selects it before the
        // menu is shown.
        if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK
                && selectedKeys.size() > 0) {
            JPopupMenu pop = createPopupMenu();
            pop.show(me.getComponent(), me.getX(), me.getY());
        }
        // Sends the current selection's points to the control panel after every press, including
        // presses that cleared it.
        ctrlPanel.updateField(getSelectedKeys());
        repaint();
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }

    public synchronized void mouseDragged(MouseEvent me) {
        // Middle drag or shift plus right drag zooms, a plain right drag scrolls, and any other
        // drag goes to the lines to move keys.
        if ((me.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK
                || ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK && me.isShiftDown())) {
            setZoom(me);
        } else if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            setScroll(me);
        } else {
            for (Iterator iter = dopeLines.values().iterator(); iter.hasNext();) {
                final DopeLine dl = (DopeLine) iter.next();
                dl.mouseDragged(me);
            }
            ctrlPanel.updateField(getSelectedKeys());
            // Advanced after the lines moved keys, so the next drag step is measured from here.
            pressedPoint = me.getPoint();
        }
        repaint();
    }

    private void setZoom(MouseEvent me) {
        // Each 30 px of drag changes the zoom by 1.0, e.g. 15 px to the right adds 0.5; the press
        // point is then advanced so the change is incremental.
        final double zoomVal = (me.getPoint().x - pressedPoint.x) / 30.f;
        zoomX += zoomVal;
        if (zoomX <= 0.1) {
            zoomX = 0.1f;
        }
        Logger.log("zoomVal:" + zoomVal + "scalX:" + zoomX);
        adjustSize();
        pressedPoint = me.getPoint();
    }

    private void setScroll(MouseEvent me) {
        // pressedPoint is not advanced here, so the value grows with the total distance since the
        // press; dragging left gives a positive value.
        final int val = (int) ((pressedPoint.x - me.getPoint().x) / 1.f);
        scrollViewport(val, 0);
    }

//== ActionListener ==========
	/* (non Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent ae) {
        // Only the Delete item is handled; other sources are ignored.
        if (ae.getSource() instanceof JMenuItem) {
            JMenuItem mi = (JMenuItem) ae.getSource();
            if (mi.getName().equals("DEL")) {
                deleteSelectedPoint();
                return;
            }
        }
    }

    /**
     * 曲線に2点未満の点を持つ行がある場合
     * 警告を出して処理を中止
     */
    public void deleteSelectedPoint() {
        /* 全ての行についてギリギリになっていないかのチェックを行う */
        for (Iterator iteri = dopeLines.values().iterator(); iteri.hasNext();) {
            // Checking every line first means the delete is all or nothing: a line with 3 keys and
            // 2 selected would keep 1, so the dialog is shown and no key is removed.
            final DopeLine line = (DopeLine) iteri.next();

            int selectKeyCount = 0;
            for (Iterator iterj = line.dopeKeys.iterator(); iterj.hasNext();) {
                final DopeKey key = (DopeKey) iterj.next();
                if (key.isSelected) {
                    ++selectKeyCount;
                }
            }

            if (line.dopeKeys.size() - selectKeyCount < 2) {
                Utils.showMoreThan2frameDialog();
                return;
            }
        }

        // removeSelf takes the key out of selectedKeys, so a fresh iterator is taken after each
        // removal and the loop runs until the list is empty.
        for (Iterator iter = selectedKeys.iterator(); iter.hasNext();) {
            final DopeKey key = (DopeKey) iter.next();
            key.removeSelf();
            iter = selectedKeys.iterator();
        }
        updateControlPoints();
        repaint();
    }

    /**
     * Bounds of one curve's bar, recomputed on each paint and used as the row hit area for adding
     * points.
     */
    static class DopeLine extends Rectangle {

        TreeNodeAnimCurve node;
        List dopeKeys;
        DopeSheetPanel panel;
        /**
         * addCurve passes the same panel as both owner and panel.
         */
        final DopeSheetPanel owner;

        DopeLine(DopeSheetPanel owner, DopeSheetPanel panel, TreeNodeAnimCurve curve) {
            super();
            this.owner = owner;
            dopeKeys = Collections.synchronizedList(new ArrayList());
            this.panel = panel;
            this.node = curve;
            init();
        }

        /**
         * Rebuilds the keys from the curve's current control points, so earlier selection flags
         * are lost.
         */
        public void init() {
            dopeKeys.clear();
            final BezierPoint[] points = node.data.getCtrlPoints();
            for (int i = 0; i < points.length; ++i) {
                dopeKeys.add(new DopeKey(owner, this, points[i]));
            }
        }

        public void paintComponent(Graphics g) {
            final Rectangle treeRect = node.getBounds();
            // Hidden or unplaced rows get empty rectangles, so neither the bar nor its keys can be
            // hit by a click.
            if (treeRect == null || !node.visible) {
                this.setRect(0, 0, 0, 0);
                for (final Iterator iter = dopeKeys.iterator(); iter.hasNext();) {
                    final DopeKey element = (DopeKey) iter.next();
                    element.setRect(0, 0, 0, 0);
                }
                return;
            }

            final Graphics2D g2 = (Graphics2D) g;
            final Color prev = g2.getColor();
            // The bar starts at the first knot and is s_width wider than the knot span so the last
            // key box fits inside. Example: knots 0.5 to 2.0 at 220 px per second gives x = 130
            // and width 330 + 6 = 336.
            this.setRect(panel.origin.x + node.data.getMinKnot() * panel.xDotPerSec, panel.origin.y + treeRect.y,
                    (node.data.getMaxKnot() - node.data.getMinKnot()) * panel.xDotPerSec + s_width, treeRect.height);
            // Grows the panel height when a row lies below it; this code never shrinks it.
            if (panel.panelSize.height < this.y + this.height + panel.origin.y) {
                panel.panelSize.height = this.y + this.height + panel.origin.y;
                panel.setSize(panel.panelSize);
                panel.setPreferredSize(panel.panelSize);
            }
            g2.setColor(Color.BLACK);
            g2.draw(this);
            g2.setColor(prev);

            for (final Iterator iter = dopeKeys.iterator(); iter.hasNext();) {
                final DopeKey element = (DopeKey) iter.next();
                element.paintComponent(g);
            }
            return;
        }

        public void mousePressed(MouseEvent me) {
            if ((me.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                // In add mode a left press inside the row's vertical band inserts a point at the
                // clicked time, valued from the curve. Example: knots 1 to 3 and a click at time 2
                // give alpha 0.5.
                if (panel.isAddMode() && y <= panel.getPressedPoint().y && panel.getPressedPoint().y <= y + height) {
                    final double knot = (panel.getPressedPoint().x - panel.origin.x) / panel.xDotPerSec;
                    final double duration = node.data.getMaxKnot() - node.data.getMinKnot();
                    final double alpha = (knot - node.data.getMinKnot()) / duration;
                    final BezierPoint sp = new BezierPoint(knot, node.data.calcValueAlpha(alpha));
                    node.data.addPoint(sp);
                    dopeKeys.add(new DopeKey(owner, this, sp));
                    Logger.log("newPoint add:" + node.name + sp.knot + sp.value);
                }
            }

            // In add mode with the left button, keys return early, so adding a point does not
            // change the selection.
            for (final Iterator iter = dopeKeys.iterator(); iter.hasNext();) {
                final DopeKey element = (DopeKey) iter.next();
                element.mousePressed(me);
            }
        }

        public void mouseDragged(MouseEvent me) {
            for (final Iterator iter = dopeKeys.iterator(); iter.hasNext();) {
                final DopeKey element = (DopeKey) iter.next();
                element.mouseDragged(me);
            }
        }
    }

    /**
     * Width in pixels of a key box; it also widens each bar and scales the drag hit area.
     */
    static int s_width = 6;

    /**
     * Box for one control point; its rectangle is placed at paint time and used for click hit
     * tests.
     */
    static class DopeKey extends Rectangle {

        BezierPoint point;
        Color color;
        boolean isSelected;
        DopeLine dopeLine;
        final DopeSheetPanel owner;

        DopeKey(DopeSheetPanel owner, DopeLine dl, BezierPoint sp) {
            this.owner = owner;
            color = Color.GREEN;
            isSelected = false;
            this.dopeLine = dl;
            point = sp;
        }

        public void removeSelf() {
            // Deletes by knot from the point's curve; if no point is found there an error is
            // printed, but the key is still dropped from the selection and the line.
            final BezierCurve csc = point.getBCurve();
            final BezierPoint delPoint = csc.deletePoint(point.knot);
            if (delPoint == null) {
                System.err.println("dopeKey remove error:" + point.knot + ":" + point.value);
            }
            csc.updateCurve(false);
            dopeLine.panel.selectedKeys.remove(this);
            isSelected = false;
            dopeLine.dopeKeys.remove(this);
        }

        public void paintComponent(Graphics g) {
            final Graphics2D g2 = (Graphics2D) g;
            final Color prev = g2.getColor();
            // Selected keys are yellow, keys with value 0 are gray, and all others are green.
            if (isSelected) {
                g2.setColor(Color.YELLOW);
            } else if (point.value == 0.f) {
                g2.setColor(Color.GRAY);
            } else {
                g2.setColor(Color.GREEN);
            }
            // y and height come from the line, which DopeLine.paintComponent sets just before
            // painting its keys.
            this.setRect(dopeLine.panel.origin.x + point.knot * dopeLine.panel.xDotPerSec, dopeLine.y, s_width, dopeLine.height);
            g2.fill(this);
            g2.setColor(Color.BLACK);
            g2.draw(this);
            g2.setColor(prev);

        }

        public void mousePressed(MouseEvent me) {
            final List selectKeys = dopeLine.panel.selectedKeys;
            if (dopeLine.panel.isAddMode() && (me.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                return; // allready added shure
            }
            // Inside the box, a ctrl-press on a selected key deselects it; otherwise the key is
            // selected and moved to the end of the list without duplicating it. Outside, a press
            // without ctrl deselects and a ctrl-press keeps the selection.
            if (contains(me.getPoint())) { // within me's point is active
                if (isSelected && me.isControlDown()) {
                    isSelected = false;   //ctrl + click => invert
                    selectKeys.remove(this);
                } else {
                    isSelected = true;
                    selectKeys.remove(this);
                    selectKeys.add(this);
                }
            } else {
                if (isSelected && !me.isControlDown()) {
                    isSelected = false;
                    selectKeys.remove(this);
                    return;
                }
            }
        }

        public void mouseDragged(MouseEvent me) {
            final List selectKeys = dopeLine.panel.selectedKeys;
            if ((me.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                // widened hit area around the key
                final Rectangle bigRect = new Rectangle(this);
                bigRect.x -= s_width * 10;
                bigRect.width *= 20;
                if (isSelected && bigRect.contains(me.getPoint())) {
                    // Pixels moved since the last step converted to seconds, e.g. 22 px at 220 px
                    // per second is 0.1 s. Every selected key moves, including keys on other
                    // lines.
                    final double offsetTime = (me.getPoint().x - dopeLine.panel.getPressedPoint().x) / dopeLine.panel.xDotPerSec;
                    for (final Iterator iter = selectKeys.iterator(); iter.hasNext();) {
                        final DopeKey dk = (DopeKey) iter.next();
                        dk.moveTime(offsetTime);
                    }
                    // 選択キーは移動済み: 以降のキーからは同じ移動をしない
                    dopeLine.panel.pressedPoint = me.getPoint();
                }
            }
        }

        /**
         * Moves the point by removing it at its old knot, shifting it and re-adding it. If the
         * line's curve already has a point at the new knot, it is nudged by 0.001 s. The key then
         * refers to the re-added point.
         */
        private void moveTime(double offset) {
            final BezierCurve csc = this.point.getBCurve();
            final BezierPoint p = csc.deletePoint(this.point.knot);
            p.knot += offset;
            if (dopeLine.node.data.getPoint(p.knot) != null) {
                p.knot += 0.001;
            }
            csc.addPoint(p);
            csc.updateCurve(false);
            this.point = p;
        }
    } // DopeKey

    /**
     * Copies the tree panel's vertical scroll value into this viewport's view position, so bars
     * stay level with their tree rows.
     */
    class ScrollBarAdjustmentAdapter implements AdjustmentListener {

        public ScrollBarAdjustmentAdapter() {
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {
            final Point pos = vp.getViewPosition();
            pos.y = e.getValue();
            vp.setViewPosition(pos);
            repaint();
            vp.repaint();
        }
    }
}
