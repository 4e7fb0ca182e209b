/*
 * An abstract Swing panel that draws animation curves and scrolls inside its own viewport. init
 * must run first: it puts this panel inside a bordered outer panel, which getPanel returns, and it
 * registers the mouse and viewport-resize listeners. TreePanel adds and removes curves in the
 * shared curves list and pushes the selected curve through setSelectedCurve. That call fills
 * selectedKeys before the subclass rebuilds its handles. Viewport resize and show events, and
 * animation editor events, go to the abstract adjustSize and resetAllCurve hooks, which subclasses
 * implement together with drawing and mouse handling.
 */
package function;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JViewport;

public abstract class GraphPanel extends JPanel
    implements MouseListener, MouseMotionListener, ActionListener,
               AnimationEditorListener, ComponentListener {
    /**
     * Logical size of the drawing area. init gives it to both this panel and the viewport, and
     * scrollViewport clamps the view position against it.
     */
    protected Dimension panelSize = new Dimension(600,400);

    /**
     * Outer container returned by getPanel. It holds the viewport in its center with a 5 pixel
     * empty border.
     */
    protected JPanel panel = new JPanel();
    protected JViewport vp = new JViewport();

    protected boolean addMode=false;
    protected float playTime=0;

    protected ControlPanel ctrlPanel;
    protected TreePanel treePanel;

    /**
     * Synchronized raw list of TreeNodeAnimCurve, so getCurve has to cast each element.
     */
    protected List curves=Collections.synchronizedList(new ArrayList());
    /**
     * Control points of the selected curve. setSelectedCurve clears and refills it on every call.
     */
    protected List selectedKeys=Collections.synchronizedList(new ArrayList());
    protected TreeNodeAnimCurve selectedCurve;

    void init(ControlPanel cp,TreePanel tp) {
        ctrlPanel=cp;
        treePanel=tp;

        this.addMouseListener(this);
        this.addMouseMotionListener(this);

        this.setPreferredSize(panelSize);
        this.setSize(panelSize);
        // Makes this panel the viewport's view, which is the component that scrollViewport moves.
        vp.add(this);
        vp.setAutoscrolls(true);
        vp.setIgnoreRepaint(false);
        vp.setPreferredSize(new Dimension(panelSize));
        vp.setExtentSize(new Dimension(panelSize));

        panel.setLayout(new BorderLayout());
        panel.add(vp,BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The listener is on the viewport rather than this panel, so resizing the visible area is
        // what triggers adjustSize.
        vp.addComponentListener(this);

        setAddMode(false);
    }

    public void addCurve(TreeNodeAnimCurve curve) {
        curves.add(curve);
    }

    public void removeCurve(TreeNodeAnimCurve curve) {
        curves.remove(curve);
    }

    /**
     * Each curve's applyData snapshots its current data as the new backup. The subclass then
     * rebuilds its drawing state once, after all curves are applied.
     */
    public void applyAllCurve() {
        for(int i=0;i<curves.size();i++) {
            getCurve(i).applyData();
        }
        resetAllCurve();
    }

    protected TreeNodeAnimCurve getCurve(int index) {
        return (TreeNodeAnimCurve)curves.get(index);
    }

    /**
     * Replaces the key selection with every control point of the curve. A null curve only clears
     * the keys and repaints, and updateControlPoints is then skipped.
     */
    public void setSelectedCurve(TreeNodeAnimCurve curve) {
        selectedKeys.clear();

        if (curve != null) {
            BezierPoint[] bp = curve.data.getCtrlPoints();
            for(int j=0;j<bp.length;j++) {
                selectedKeys.add(bp[j]);
            }
            updateControlPoints();
        }

        repaint();
	}

    public void setAddMode(boolean mode) {
        addMode=mode;
        if (addMode) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        } else {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    public boolean isAddMode() {
        return addMode;
    }

    public void setPlayTime(float f) {
        playTime=f;
        // Repainting is skipped while the panel is not on screen, so playback updates cost nothing
        // when it is hidden.
        if(isShowing()) {
            repaint();
        }
    }

    JPanel getPanel() {
        return panel;
    }

    // moves the view by the given offset, clamped to the panel bounds
    void scrollViewport(int x, int y) {
        Point pos =vp.getViewPosition();
        int newx = pos.x+x;
        int newy = pos.y+y;
        Dimension vpsize = vp.getSize();
        // Example: panelSize width 600, viewport width 400, view x 150, offset +100 gives 250,
        // which exceeds 600-400 and is clamped to 200.
        if (newx+vpsize.width > panelSize.width) {
            newx = panelSize.width-vpsize.width;
        }
        if (newy+vpsize.height > panelSize.height) {
            newy = panelSize.height-vpsize.height;
        }
        // The lower bounds are applied after the upper ones. If the viewport is larger than
        // panelSize, the negative value from the upper clamp therefore ends up as 0.
        if (newx < 0) {
            newx = 0;
        }
        if (newy < 0) {
            newy = 0;
        }
        vp.setViewPosition(new Point(newx, newy));
        this.repaint();
        vp.repaint();
    }

    public void resized() {
        adjustSize();
    }

    /**
     * Both animation events rebuild every curve through the subclass hook, synchronized on this
     * panel.
     */
    public synchronized void animationApplyed(float time) {
        resetAllCurve();
    }

    public synchronized void animationChanged(float time) {
        resetAllCurve();
    }

    public abstract BezierPoint[] getSelectedKeys();

    public abstract void resetAllCurve();
    public abstract void updateControlPoints();

    public abstract void mousePressed(MouseEvent e);
    public abstract void mouseReleased(MouseEvent e);
    public abstract void mouseClicked(MouseEvent e);
    public abstract void mouseExited(MouseEvent e);
    public abstract void mouseEntered(MouseEvent e);
    public abstract void mouseMoved(MouseEvent e);
    public abstract void mouseDragged(MouseEvent e);
    public abstract void actionPerformed(ActionEvent e);

    public void componentMoved(ComponentEvent ce) {}
    public void componentHidden(ComponentEvent ce) {}
    /**
     * Showing and resizing both lead to adjustSize through resized.
     */
    public void componentShown(ComponentEvent ce) {
        System.out.println("SHOWN");
        resized();
    }
    public void componentResized(ComponentEvent ce) {
        resized();
    }

    public abstract void adjustSize();

    /// type specific graph drawing routines
	protected abstract void drawPlayTime(Graphics g);

    public abstract void deleteSelectedPoint();
}
