/*
 * Mode for dependent points, which hold no selection, are never picked by the mouse, record no
 * keyframes and use the depend-point color.
 */
package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class SegmentPoint2DModeDepend extends SegmentPoint2DMode {
    public SegmentPoint2DModeDepend(SegmentPoint2D segment) {
	super(segment);
    }

    /** 依存点は選択状態を持たない．*/
    protected void setActive(boolean isActive) {
	
    }
    
    /** 依存点は選択を行わない.*/
    protected boolean isSelected(Point mouse) {
	return false;
    }

    protected Color getPointColor(boolean isNear) {
	return segment.getTop().getOption().getDependPointColor();
    }

    protected void putKeyframe(double time) {
	//キーフレームを記録させない
    }

    protected Shape getLineShape(double r, double w, double len) {
	// This is a bar from x=r to x=len-r, centered on the axis with height w; for example, r=2, w=4
	// and len=10 give x 2..8 and y -2..2.
	Rectangle2D.Double lineShape = new Rectangle2D.Double(r, -w/2.0, len-2*r, w);
	return lineShape;
    }
}
