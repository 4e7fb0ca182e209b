/*
 * Computes a joint's axes from the direction between two segment points while holding one axis
 * equal to the matching axis of the parent joint's frame, then turns the parent and own axes into
 * Euler angles with every angle but the one about the fixed axis zeroed. The constructor sets
 * fixedX, so for instances it builds, the fixedX branches of setAxis, calcEular and restrictAngle
 * are the ones taken. The parent's setAxis should run before this one, and this setAxis before
 * calcRotation reads axis.
 */
package core;

import display.IK;
import display.Kinematics;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class Ik3PointsXFix extends IkMode {

        SegmentPoint p1 = null;
        SegmentPoint p2 = null;
        /**
         * If more than one flag were set, a later branch in setAxis would overwrite axis and
         * restrictAngle would zero all three angles.
         */
        protected boolean fixedX = false;
        protected boolean fixedY = false;
        protected boolean fixedZ = false;

        public Ik3PointsXFix( SegmentJoint segment,
                              SegmentPoint p1,
                              SegmentPoint p2) {
                super( segment);
                setSegmentPoints( p1, p2);
                fixedX = true;
        }

        public void setSegmentPoints( SegmentPoint p1,
                                      SegmentPoint p2) {
                p = new SegmentPoint[2];
                p[0] = p1;
                p[1] = p2;
                this.p1 = p1;
                this.p2 = p2;
        }

        public void setAxis( double time) {
                Vector3d v1 = new Vector3d();
                Vector3d pdir = null;
                Vector3d[] paxis = null;

                Point3d pt1 = p1.getCached3DPoint( time);
                Point3d pt2 = p2.getCached3DPoint( time);

                // v1 is the unit direction from p1 toward p2; lowercase directions flip it below,
                // so the stored axis then points from p2 toward p1.
                v1.sub( pt2, pt1);
                v1.normalize();

                SegmentJoint parent = segment.getParent();
                IkMode pik = null;
                if (parent != null) {
                        pik = segment.getParent().getIk();
                }
                // With no parent, or an IkNull parent, the fixed axis comes from the world basis
                // instead of a parent frame.
                if (pik == null || (pik instanceof IkNull)) {
                        paxis = new Vector3d[3];
                        paxis[0] = new Vector3d( 1, 0, 0);
                        paxis[1] = new Vector3d( 0, 1, 0);
                        paxis[2] = new Vector3d( 0, 0, 1);
                } else {
                        paxis = pik.axis;
                }
                if (fixedY) {
                        pdir = new Vector3d( paxis[1]);
                        if (initial_direction == 'x' || initial_direction == 'X') {
                                if (initial_direction == 'x') {
                                        v1.negate();
                                }
                                axis[0] = v1;
                                axis[1] = pdir;
                                axis[2] = IK.cross2( v1, pdir);
                        }
                        if (initial_direction == 'z' || initial_direction == 'Z') {
                                if (initial_direction == 'z') {
                                        v1.negate();
                                }
                                axis[0] = IK.cross2( pdir, v1);
                                axis[1] = pdir;
                                axis[2] = v1;
                        }
                }
                if (fixedX) {
                        // Copying the parent axis keeps in-place negation of this frame, such as
                        // in rotateAxis, from changing the parent's vectors.
                        pdir = new Vector3d( paxis[0]);
                        // Example with 'y': v1 is negated, giving axes (parent x, -v1,
                        // IK.cross2(parent x, -v1)); with 'Y' v1 is used as computed.
                        if (initial_direction == 'y' || initial_direction == 'Y') {
                                if (initial_direction == 'y') {
                                        v1.negate();
                                }
                                axis[0] = pdir;
                                axis[1] = v1;
                                axis[2] = IK.cross2( pdir, v1);
                        }
                        // For z the tracked direction becomes the third axis and the second comes
                        // from IK.cross2(v1, pdir).
                        if (initial_direction == 'z' || initial_direction == 'Z') {
                                if (initial_direction == 'z') {
                                        v1.negate();
                                }
                                axis[0] = pdir;
                                axis[1] = IK.cross2( v1, pdir);
                                axis[2] = v1;
                        }
                }
                if (fixedZ) {
                        pdir = new Vector3d( paxis[2]);
                        if (initial_direction == 'x' || initial_direction == 'X') {
                                if (initial_direction == 'x') {
                                        v1.negate();
                                }
                                axis[0] = v1;
                                axis[1] = IK.cross2( pdir, v1);
                                axis[2] = pdir;
                        }
                        if (initial_direction == 'y' || initial_direction == 'Y') {
                                if (initial_direction == 'y') {
                                        v1.negate();
                                }
                                axis[0] = IK.cross2( v1, pdir);
                                axis[1] = v1;
                                axis[2] = pdir;
                        }
                }
        }

        private void restrictAngle( Vector3d eulerRad) {
                // Keeps only the angle about the fixed axis; with fixedX, (0.1, 0.2, 0.3) becomes
                // (0.1, 0, 0).
                if (fixedX) {
                        eulerRad.y = 0;
                        eulerRad.z = 0;
                }
                if (fixedY) {
                        eulerRad.x = 0;
                        eulerRad.z = 0;
                }
                if (fixedZ) {
                        eulerRad.x = 0;
                        eulerRad.y = 0;
                }
        }

        protected Vector3d calcEular( Vector3d[] vec3) {
                // If no flag is set, this zero vector is returned unchanged.
                Vector3d eulerRad = new Vector3d();
                if (fixedX) {
                        // Fixed X uses Kinematics.calcXYZ, while fixed Y or Z use the same
                        // calcZXY_tmp as IkMode.
                        eulerRad = Kinematics.calcXYZ( vec3, axis);
                }
                if (fixedY) {
                        eulerRad = Kinematics.calcZXY_tmp( vec3, axis);
                }
                if (fixedZ) {
                        eulerRad = Kinematics.calcZXY_tmp( vec3, axis);
                }
                restrictAngle( eulerRad);
                return eulerRad;
        }
}
