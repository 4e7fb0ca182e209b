/*
 * An Ik3PointsXFix variant whose constructor sets fixedY and clears fixedX after the superclass
 * setup with the same two points.
 */
package core;

public class Ik3PointsYFix extends Ik3PointsXFix {

        public Ik3PointsYFix( SegmentJoint segment,
                              SegmentPoint p1,
                              SegmentPoint p2) {
                super( segment, p1, p2);
                fixedY = true;
                fixedX = false;
        }
}
