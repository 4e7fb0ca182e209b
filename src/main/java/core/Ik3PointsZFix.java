/*
 * An Ik3PointsXFix variant whose constructor sets fixedZ and clears fixedX after the superclass
 * setup with the same two points.
 */
package core;

public class Ik3PointsZFix extends Ik3PointsXFix {

        public Ik3PointsZFix( SegmentJoint segment,
                              SegmentPoint p1,
                              SegmentPoint p2) {
                super( segment, p1, p2);
                fixedZ = true;
                fixedX = false;
        }
}
