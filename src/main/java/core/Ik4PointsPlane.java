/*
 * Derives a segment's axis frame from four cached points at a given time, read as a quad in p1,
 * p2, p3, p4 order. Half the difference between opposite edge sums gives a vertical Y vector and a
 * sideways X vector. Z is the IK.cross2 result of X and Y, and all three are normalized and stored
 * in the inherited axis array.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik4PointsPlane extends IkMode {

  SegmentPoint p1 = null;
  SegmentPoint p2 = null;
  SegmentPoint p3 = null;
  SegmentPoint p4 = null;

  public Ik4PointsPlane( SegmentJoint segment,
                         SegmentPoint p1,
                         SegmentPoint p2,
                         SegmentPoint p3,
                         SegmentPoint p4) {
    super( segment);
    setSegmentPoints4( p1, p2, p3, p4);
  }

  public void setSegmentPoints4( SegmentPoint p1,
                                 SegmentPoint p2,
                                 SegmentPoint p3,
                                 SegmentPoint p4) {
    // The inherited p array is replaced with all four points, in the order setAxis reads them
    // through the p1–p4 fields.
    p = new SegmentPoint[4];
    p[0] = p1;
    p[1] = p2;
    p[2] = p3;
    p[3] = p4;
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
  }

  public void setAxis( double time) {
    Vector3d v1 = new Vector3d();
    Vector3d v2 = new Vector3d();
    Vector3d v3 = new Vector3d();

    Point3d pt1 = p1.getCached3DPoint( time);
    Point3d pt2 = p2.getCached3DPoint( time);
    Point3d pt3 = p3.getCached3DPoint( time);
    Point3d pt4 = p4.getCached3DPoint( time);

    // For the square pt1=(0,2,0), pt2=(2,2,0), pt3=(2,0,0), pt4=(0,0,0), v2 ends as (0,2,0) and v3
    // as (2,0,0).
    v1.add( pt1, pt2);
    v2.add( pt4, pt3);
    v2.sub( v1, v2);
    v2.scale( 0.5);
    // Zeroing x and z keeps only the vertical part, so after normalizing, Y is (0,1,0) or
    // (0,-1,0).
    v2.x = 0;
    v2.z = 0;

    v1.add( pt2, pt3);
    v3.add( pt4, pt1);
    v3.sub( v1, v3);
    v3.scale( 0.5);
    v1.set( IK.cross2( v3, v2));

    v1.normalize();                                                             // Z axis
    v2.normalize();                                                               // Y axis
    v3.normalize();                                                               // X axis

    // The array order is X, Y, Z, so v3 goes first even though it was computed last.
    axis[0] = v3;
    axis[1] = v2;
    axis[2] = v1;
  }
}
