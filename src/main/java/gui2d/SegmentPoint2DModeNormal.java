/*
 * Mode for ordinary points: activation adds the segment to or removes it from the static
 * SegmentPoint2D.selectedPoints, hit-testing uses the segment's rectangle, and keyframes store the
 * current 2D position.
 */
package gui2d;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import util.LorvovikPoint;

public class SegmentPoint2DModeNormal extends SegmentPoint2DMode {
    public SegmentPoint2DModeNormal(SegmentPoint2D segment) {
	super(segment);
    }

    protected void setActive(boolean isActive) {
	segment.isActive = isActive;
	if (segment.isActive) {
	    SegmentPoint2D.selectedPoints.add(segment);
	} else {
	    SegmentPoint2D.selectedPoints.remove(segment);
	}
    }

    protected boolean isSelected(Point mouse) {
	return segment.myRect.contains(mouse);
    }

    protected Color getPointColor(boolean isNear) {
	if (isNear) {
	    return segment.getTop().getOption().getForePointColor();
	} else {
	    return segment.getTop().getOption().getBackPointColor();
	}
    }

    protected void putKeyframe(double time) {
	// This reads the core point's 2D position at this time and stores it as a keyframe at the same
	// time.
	LorvovikPoint kp = segment.getCorePoint().get2DPoint(time);
	segment.getCorePoint().put2DKeyframePoint(time, kp);
    }

    protected Shape getLineShape(double r, double w, double len) {
	// 通常の形を返す．
	GeneralPath gp = new GeneralPath();
	// A short segment shrinks r, or the tip at len-2r would fall behind the base at x=r; for
	// example, len=8 and r=3 give r=2, base 2, tip 4.
	if (len < 3*r) {
	    r = len/4;
	}
	
	// This is a triangle whose base is a vertical edge of height w at x=r, with its tip on the
	// axis.
	gp.moveTo((float)r, (float)-w/2);
	gp.lineTo((float)r, (float) w/2);
	gp.lineTo((float)(len - 2*r), 0);
	gp.closePath();

	return gp;
    }
}
