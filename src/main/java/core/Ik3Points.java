/*
 * Derives three axis vectors at a given time from three segment points, p1 as the apex and p2, p3
 * as the base, storing them in the inherited axis array before rotateAxis runs.
 */
package core;

import display.IK;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * ３点のIKを行うクラス.
 */
class Ik3Points extends IkMode {	
	//基準点(中心となる点)
	SegmentPoint p1 = null; 
	//2つの点(p1を頂点とした三角形の底辺)
	SegmentPoint p2=null, p3=null;

	public Ik3Points(SegmentJoint segment, SegmentPoint p1, SegmentPoint p2, SegmentPoint p3) {
		super(segment);
		setSegmentPoints(p1, p2, p3);
	}

	public void setSegmentPoints(SegmentPoint p1, SegmentPoint p2, SegmentPoint p3) {
		// A fresh three-element array replaces p, so the inherited p and the named fields hold the
		// same points.
		this.p = new SegmentPoint[3];
		p[0] = p1;
		p[1] = p2;
		p[2] = p3;
		
		this.p1 = p1; 
		this.p2 = p2; 
		this.p3 = p3;
	}

	//軸を設定する
	public void setAxis(double time) {
		Vector3d v1 = new Vector3d();
		Vector3d v2 = new Vector3d();
		Point3d pt1 = p1.getCached3DPoint(time);
		Point3d pt2 = p2.getCached3DPoint(time);
		Point3d pt3 = p3.getCached3DPoint(time);
		v1.sub(pt2, pt1);
		v1.normalize();
		v2.sub(pt3, pt1);
		
		// axis[0] is IK.cross2 of the unit p1→p2 direction and the unnormalized p1→p3 vector;
		// axis[2] is IK.cross2 of axis[0] and axis[1].
		v2.set(IK.cross2(v1, v2));
		v2.normalize();
		axis[0] = v2;
		axis[1] = v1;
		axis[2] = IK.cross2(v2, v1);
		axis[2].normalize();
		
		// rotateAxis is called only after all three axes are filled.
		rotateAxis();
	}

}
