/*
 * Exports a joint tree rooted at a SegmentPointTop to a Maya ASCII file by copying a template line
 * by line and swapping marker lines for generated text. save reads template.ma from the MAYA
 * folder under the home directory, and each line starting with "//@lorvovik" names a command in
 * its second word. printHierarchy and printConnection walk the tree in the same depth-first order
 * and build names the same way, so every connectAttr line refers to a node that a createNode line
 * declared. printKeyframeData raises the shared field max, so printPlayback only sees the real
 * range when the createNode marker comes before the playbackOptions marker.
 */
package core;

import function.BezierCurve;
import function.BezierPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lorvovik.Environment;

import util.Utils;

public class FileMaya {
	/**
	 * Created on the first getInstance call; synchronized so that two first calls still yield one
	 * instance.
	 */
	private static FileMaya self = null;
	/**
	 * Largest knot time written during the current save, in curve units before the scaling by
	 * 1000.
	 */
	double max;

	public static synchronized FileMaya getInstance() {
		if (self==null) {
			self = new FileMaya();
		}
		return self;
	}

	public void save(String fileName, SegmentPointTop top) {
		PrintWriter w = null;
		BufferedReader r = null;
		try {
			// Reset so that a previous export's range does not carry into this one.
			max = 0;
			w = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
			String mayaPath = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + "MAYA" + "/";
			mayaPath = mayaPath.replace('\\', '/');
			r = new BufferedReader(new FileReader(mayaPath + "template.ma"));
			String data = new String();
			while ( (data = r.readLine()) != null) {
				if (!data.startsWith("//@lorvovik")) {
					w.println(data);
				}
				else {
					// A marker with no space has no second word, and the resulting exception ends
					// the copy through the catch below.
					String command = data.split(" ")[1];
					if (command.equals("createNode")) printHierarchy(w, top,0);
					else if (command.equals("connectAttr")) printConnection(w, top,0);
					else if (command.equals("playbackOptions")) printPlayback(w);
					else if (command.equals("debug")) ; // no-op
					else System.err.println("Exporting MAYAascii Error : unrecognized command " + command);
				}
				// checkError flushes the writer after each template line.
				w.checkError();
			}
		}
		catch (Exception ex) {
			// Any failure is printed, and the finally block still closes both streams, leaving
			// whatever was written so far.
			ex.printStackTrace();
		}
		finally {
			try { if (r != null) r.close(); } catch (Exception e) {}
			if (w != null) w.close();
		}

	}

	/**
	 * Writes the parent's createNode before recursing, so each child's -p names a joint that
	 * already exists.
	 */
	public void printHierarchy(PrintWriter w, SegmentJoint segment, int depth)
	throws IOException {
		final int MAYA_ROTATION_ORDER = 4; // setting value for ZXY angle

		// Only the root gets the lorvovik_export transform parent, an absolute translation and
		// three translate curves; other joints get rotate curves only.
		if (segment instanceof SegmentPointTop) {
			SegmentPointTop top = (SegmentPointTop) segment;

			// first TOP point
			w.println("createNode transform -n \"lorvovik_export\";");
			w.println("createNode joint -n \"" + top.getName() + "\" -p \"lorvovik_export\";");
			w.println("	setAttr \".ro\" 4;"); // parameter for 'ZXY' angle

			Vector3d trans = top.getTranslation(0);
			w.println("	setAttr \".t\" -type \"double3\" " + trans.x + " " +
					trans.y + " " + trans.z + " ;");

			w.println("	setAttr -av \".tx\";");
			w.println("	setAttr -av \".ty\";");
			w.println("	setAttr -av \".tz\";");


			Vector3d rot = top.getEulerDeg(0);
			w.println("	setAttr \".r\" -type \"double3\" " + rot.x +" "+ rot.y +" "+ rot.z +" ;");
			w.println("	setAttr -av \".rz\";");
			w.println("	setAttr -av \".rx\";");
			w.println("	setAttr -av \".ry\";");

			w.println("	setAttr \".mnrl\" -type \"double3\" -360 -360 -360 ;");
			w.println("	setAttr \".mxrl\" -type \"double3\" 360 360 360 ;");

			// [1] Keyframe data
			printKeyframeData(w, top.getName(), top.getTransX(), "translate", "X");
			printKeyframeData(w, top.getName(), top.getTransY(), "translate", "Y");
			printKeyframeData(w, top.getName(), top.getTransZ(), "translate", "Z");

		}	else {
			w.println("createNode joint -n \"" + segment.getName() + "\" -p \"" +
					segment.getParent().getName() + "\";");
			w.println("	setAttr \".ro\" 4;"); // parameter for 'ZXY' angle
			// Non-root joints are placed by their offset relative to the parent joint.
			w.println("	setAttr \".t\" -type \"double3\" " + (segment.getRelpos().x) +" "+
					(segment.getRelpos().y) +" "+ (segment.getRelpos().z) +" ;");

			Vector3d rot = segment.getEulerDeg(0);
			w.println("	setAttr \".r\" -type \"double3\" " + rot.x +" "+ rot.y +" "+ rot.z +" ;");
			w.println("	setAttr -av \".rz\";");
			w.println("	setAttr -av \".rx\";");
			w.println("	setAttr -av \".ry\";");


			w.println("	setAttr \".mnrl\" -type \"double3\" -360 -360 -360 ;");
			w.println("	setAttr \".mxrl\" -type \"double3\" 360 360 360 ;");
		}
		// [2] Keyframe data
		printKeyframeData(w, segment.getName(), segment.getRotX(), "rotate", "X");
		printKeyframeData(w, segment.getName(), segment.getRotY(), "rotate", "Y");
		printKeyframeData(w, segment.getName(), segment.getRotZ(), "rotate", "Z");

		// [3] sub-hierarchy
		SegmentJoint[] childJoints = segment.getChildJoints();
		for (int i=0; i<childJoints.length; i++) {
			printHierarchy(w, childJoints[i], depth+1);
		}

		// [4] end point
		SegmentPointEnd[] childEnds = segment.getChildEnds();
		for (int i=0;i<childEnds.length;i++) {
			// '-' becomes '_' here and in printConnection, so both emit the same end-point name;
			// end points get no curves.
			String str = new String(childEnds[i].getName());
			str = str.replace('-','_');
			w.println("createNode joint -n \"" + str + "\" -p \"" + segment.getName() + "\";");
			w.println("	setAttr \".ro\" 4;"); // parameter for 'ZXY' angle
			Vector3d tmpv = childEnds[i].getRelpos();
			w.println("	setAttr \".t\" -type \"double3\" " + tmpv.x + " " + tmpv.y + " " +
					tmpv.z + " ;");
			w.println("	setAttr \".mnrl\" -type \"double3\" -360 -360 -360 ;");
			w.println("	setAttr \".mxrl\" -type \"double3\" 360 360 360 ;");
		}

	}

	/**
	 * Writes one curve node named name_typeAxis, for example "hip_rotateX", the name
	 * printConnection later connects. Every array that follows has one entry per control point, in
	 * the same order.
	 */
	private void printKeyframeData(PrintWriter w, String name, BezierCurve curve, String type, String Axis) {
		if (type.equals("translate")) {
			w.println("createNode animCurveTL -n \"" + name + "_" + type + Axis + "\";");
		}	else if (type.equals("rotate")) {
			w.println("createNode animCurveTA -n \"" + name + "_" + type + Axis + "\";");
		}	else {
			// An unknown type writes nothing, so no curve exists for printConnection to reference.
			System.err.println("cannot happen type" + type);
			return;
		}

		w.println("	setAttr \".tan\" 1;");
		w.println("	setAttr \".wgt\" no;");

		BezierPoint[] points =  curve.getCtrlPoints();
		// With 3 points the range reads ".ktv[0:2]"; an empty curve gives "[0:-1]".
		w.println("	setAttr -s " + points.length + " \".ktv[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			// Knot times are scaled by 1000, so a knot of 0.5 is written as 500.
			w.println("		" + (points[i].knot *1000) + " " + points[i].value);
			max = Math.max(max, points[i].knot);
		}
		w.println(";");

		w.println("	setAttr -s " + points.length + " \".ktl[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			// All flags go on one line: "no" where the point breaks its tangent, "yes" otherwise.
			w.print("	" + (points[i].breakTangent?"no":"yes"));
		}
		w.println(";");

		w.println("	setAttr -s " + points.length + " \".kix[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			// In-tangents use the first control offset with sign -1; out-tangents below use the
			// second offset with sign +1.
			Vector2d offset = calcOffset(points[i].ctrl1xoff, points[i].ctrl1yoff, -1, type);
			w.println("		" + offset.x);
		}
		w.println(";");

		w.println("	setAttr -s " + points.length + " \".kiy[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			Vector2d offset = calcOffset(points[i].ctrl1xoff, points[i].ctrl1yoff, -1, type);
			w.println("		" + offset.y );
		}
		w.println(";");

		w.println("	setAttr -s " + points.length + " \".kox[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			Vector2d offset = calcOffset(points[i].ctrl2xoff, points[i].ctrl2yoff, 1, type);
			w.println("		" + offset.x);
		}
		w.println(";");

		w.println("	setAttr -s " + points.length + " \".koy[0:"+(points.length-1)+"]\"");
		for (int i=0;i<points.length;i++) {
			Vector2d offset = calcOffset(points[i].ctrl2xoff, points[i].ctrl2yoff, 1, type);
			w.println("		" + offset.y);
		}
		w.println(";");

	}

	/**
	 * Scales (x, y) to unit length and applies the sign. For a translate with x=3, y=4 and
	 * inOut=-1, rate is 0.2, giving (-0.6, -0.8). Rotate values first convert y from degrees to
	 * radians; an input of (0, 0) makes rate infinite and both components NaN.
	 */
	private Vector2d calcOffset(double x, double y, int inOut, String type) { // translate from lorvovik to maya space
		Utils.kassert(inOut==1 || inOut==-1);
		Utils.kassert(type.equals("rotate") || type.equals("translate"));
		Vector2d offset = new Vector2d();

		// convert degree to radian, only in rotate case
		if (type.equals("rotate")) {
			y = Math.toRadians(y);
		}

		double rate = 1/Math.sqrt((x*x + y*y));
		offset.x = x*rate*inOut;
		offset.y = y * rate * inOut;

		return offset;
	}

	/**
	 * Follows the same traversal as printHierarchy. The root's translate curves are wired to its
	 * .tx/.ty/.tz, and every other joint links its parent's .s to its own .is.
	 */
	public void printConnection(PrintWriter w, SegmentJoint segment, int depth)
	throws IOException {
		if (segment instanceof SegmentPointTop) {
			w.println("connectAttr \"" + segment.getName() + "_translateX.o\" \"" +
					segment.getName() + ".tx\";");
			w.println("connectAttr \"" + segment.getName() + "_translateY.o\" \"" +
					segment.getName() + ".ty\";");
			w.println("connectAttr \"" + segment.getName() + "_translateZ.o\" \"" +
					segment.getName() + ".tz\";");
		}	else {

			/* not PointTop, so we may use IS flag */
			w.println("connectAttr \"" + segment.getParent().getName() + ".s\" \"" +
					segment.getName() + ".is\";");
		}

		w.println("connectAttr \"" + segment.getName() + "_rotateY.o\" \"" +
				segment.getName() + ".ry\";");
		w.println("connectAttr \"" + segment.getName() + "_rotateX.o\" \"" +
				segment.getName() + ".rx\";");
		w.println("connectAttr \"" + segment.getName() + "_rotateZ.o\" \"" +
				segment.getName() + ".rz\";");

		// sub-hierarchy
		SegmentJoint[] childJoints = segment.getChildJoints();
		for (int i=0; i<childJoints.length; i++) {
			printConnection(w, childJoints[i], depth+1);
		}

		// end point
		SegmentPointEnd[] childEnds = segment.getChildEnds();
		for (int i=0;i<childEnds.length;i++) {
			String str = new String(childEnds[i].getName());
			str = str.replace('-','_');
			// End points have no curves, so the scale link is their only connection.
			w.println("connectAttr \"" + segment.getName() + ".s\" \"" + str + ".is\";");
		}

	}

	public void printPlayback(PrintWriter w)
	throws IOException {
		// With no key past time 0, a range of 10 is used, giving -max 10000 and an end time of
		// 11000; max 2.5 would give 2500 and 3500.
		if (max==0)	max += 10;
		w.println("		\"playbackOptions -min " + 0 + " -max "+ (max*1000) +
				" -animationStartTime " + 0 + " -animationEndTime " + (max*1000 + 1000) + ";\"");
	}

}
