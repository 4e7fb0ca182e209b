/*
 * Builds a three-axis frame for a joint from segment points: the horizontal direction from the
 * third point to the second becomes the first axis, world up (0, 1, 0) is the second, and the
 * result of IK.cross2 on those two is the third.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik3PointsPlane extends IkMode {

  SegmentPoint p1 = null;
  SegmentPoint p2 = null;
  SegmentPoint p3 = null;

  public Ik3PointsPlane( SegmentJoint segment,
                         SegmentPoint p1,
                         SegmentPoint p2,
                         SegmentPoint p3) {
    super( segment);
    setSegmentPoints( p1, p2, p3);
  }

  public void setSegmentPoints( SegmentPoint p1,
                                SegmentPoint p2,
                                SegmentPoint p3) {
    p = new SegmentPoint[3];
    p[0] = p1;
    p[1] = p2;
    p[2] = p3;
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
  }

  public void setAxis(double time) {
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    Vector3d v3 = new Vector3d();
    Point3d pt1 = p2.getCached3DPoint( time);
    Point3d pt2 = p3.getCached3DPoint( time);

    v1.sub( pt1, pt2);
    // Zeroing y keeps the first axis horizontal; if both points share x and z the vector is zero
    // and normalize leaves NaN components.
    v1.y = 0;
    v1.normalize();
    v2.x = 0;
    v2.y = 1;
    v2.z = 0;
    v3.set( IK.cross2( v1, v2));

    v1.normalize();
    v2.normalize();
    v3.normalize();

    axis[0] = v1;
    axis[1] = v2;
    axis[2] = v3;
  }
}
