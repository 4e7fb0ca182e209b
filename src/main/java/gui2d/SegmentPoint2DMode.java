/*
 * Abstract strategy held by a SegmentPoint2D: each subclass decides for that segment how it is
 * selected, colored, keyframed and drawn as a line.
 */
package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;

public abstract class SegmentPoint2DMode {
    /**
     * The segment whose state and options the subclass methods read and change.
     */
    SegmentPoint2D segment;
    public SegmentPoint2DMode(SegmentPoint2D segment) {
	this.segment = segment;
    }

    protected abstract void setActive(boolean isActive);

    /** 先端点の選択に関して選択されている場合にtrue**/
    protected abstract boolean isSelected(Point mouse);

    protected abstract Color getPointColor(boolean isNear);

    protected abstract void putKeyframe(double time);

    protected abstract Shape getLineShape(double r, double w, double len);
}
