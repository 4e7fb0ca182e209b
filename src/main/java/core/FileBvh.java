/*
 * Reads and writes BVH motion files for the body model. load parses a file with BvhReader and
 * registers the result as a new top segment. loadMotion retargets the motion of a parsed file onto
 * the single existing body: it copies rotation curves joint by joint under a fixed name mapping
 * and scales the translation curves by the ratio of the two heights. saveDefaultHuman goes the
 * other way, reshaping a template skeleton to the body's proportions and copying its motion before
 * writing it with save. The field max is reset by save, raised by printKeyframeData and read by
 * printPlayback to size the playback range.
 */
package core;

import _generated.javacc_def.BvhReader;

import function.BezierCurve;
import function.BezierPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Vector3d;

import lorvovik.Environment;
import lorvovik.OptionParameters;

import util.Utils;

public class FileBvh {
	// singleton pattern
	private static FileBvh self = null;
	/**
	 * Lazily creates the one shared instance; the method is synchronized so that concurrent first
	 * calls still create only one object.
	 */
	public static synchronized FileBvh getInstance(){
		if(self == null){
			self = new FileBvh();
		}
		return self;
	}
	
	/**
	 * Largest unscaled keyframe knot printed by printKeyframeData since the last save reset it to
	 * 0; printPlayback derives the playback range from it.
	 */
	double max;
	
	/**
	 * Writes whatever top.getStringBvh() returns to fileName. Any exception is printed rather than
	 * thrown, so callers get no signal that the write failed.
	 */
	public void save(String fileName, SegmentPointTop top){
		try{
			max = 0;
			
			PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
			w.print(top.getStringBvh());
			w.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/** load .bvh file and create new body */
	public void load(File file){
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
			BvhReader reader = new BvhReader(in);
			// Uses the file name up to its last dot as the group name, so "walk.bvh" gives "walk".
			// A name without a dot makes lastIndexOf return -1, substring throws, and the catch
			// below prints the error without loading anything.
			String groupName = file.getName().substring(0, file.getName().lastIndexOf("."));
			SegmentPointTop top = reader.read(groupName);

			SegmentPoint.addTopSegment(top);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	public void loadMotion(File bvhFile){
		FileInputStream in = null;
		try{
			// Requires exactly one loaded body; that body becomes the retarget target.
			Utils.kassert(SegmentPoint.getTopSegments().length == 1);
			SegmentPointTop newTop = SegmentPoint.getTopSegments()[0];
			
			in = new FileInputStream(bvhFile);
			BvhReader reader = new BvhReader(in);
			// The parsed skeleton is never registered. It only serves as the source of curves.
			SegmentPointTop  bvhTop = reader.read("bvh");
			// Existing keyframes are cleared first because convertTransCurve adds points to the
			// target curves rather than replacing them.
			newTop.clearKeyframes();
			
			// == convert motion to current character config
			convertCurve(bvhTop, newTop);
			
			// The ratio is target height over source height. For example, a body 1.8 tall and a
			// BVH skeleton 18 tall give 0.1, so a root translation value of 30 becomes 3.
			double heightRate = newTop.getHeight() / bvhTop.getHeight();
			convertTransCurve(heightRate, bvhTop.getTransX(), newTop.getTransX());
			convertTransCurve(heightRate, bvhTop.getTransY(), newTop.getTransY());
			convertTransCurve(heightRate, bvhTop.getTransZ(), newTop.getTransZ());

			// Maps BVH joint names to the body's own joint names. If a lookup returns null,
			// convertCurve fails on it and the catch skips every remaining mapping.
			convertCurve(bvhTop.findSegmentJoint("LeftHip"), newTop.findSegmentJoint("LeftUpLeg"));
			convertCurve(bvhTop.findSegmentJoint("LeftKnee"), newTop.findSegmentJoint("LeftLowLeg"));
			convertCurve(bvhTop.findSegmentJoint("LeftAnkle"), newTop.findSegmentJoint("LeftFoot"));
			convertCurve(bvhTop.findSegmentJoint("RightHip"), newTop.findSegmentJoint("RightUpLeg"));
			convertCurve(bvhTop.findSegmentJoint("RightKnee"), newTop.findSegmentJoint("RightLowLeg"));
			convertCurve(bvhTop.findSegmentJoint("RightAnkle"), newTop.findSegmentJoint("RightFoot"));
			convertCurve(bvhTop.findSegmentJoint("Chest"), newTop.findSegmentJoint("Abdomen"));
			convertCurve(bvhTop.findSegmentJoint("LeftShoulder"), newTop.findSegmentJoint("LeftUpArm"));
			convertCurve(bvhTop.findSegmentJoint("LeftElbow"), newTop.findSegmentJoint("LeftLowArm"));
			convertCurve(bvhTop.findSegmentJoint("LeftWrist"), newTop.findSegmentJoint("LeftHand"));				
			convertCurve(bvhTop.findSegmentJoint("RightShoulder"), newTop.findSegmentJoint("RightUpArm"));
			convertCurve(bvhTop.findSegmentJoint("RightElbow"), newTop.findSegmentJoint("RightLowArm"));
			convertCurve(bvhTop.findSegmentJoint("RightWrist"), newTop.findSegmentJoint("RightHand"));				
			convertCurve(bvhTop.findSegmentJoint("Neck"), newTop.findSegmentJoint("Neck"));	
			
			// Each knot of the X translation curve is treated as a frame time and turned into a 2D
			// keyframe. This loop must run after all curves above have been copied.
			BezierPoint[] frames = newTop.getTransX().getCtrlPoints();
			for(int i = 0; i < frames.length; i++){
				newTop.put2DKeyframeFrom3D(frames[i].knot, true);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	/** need following segments for constructing typical humanoid */
	public boolean canSaveDefaultHuman(SegmentPointTop orgTop){
		// These fifteen names are exactly the joints that saveDefaultHuman looks up on orgTop.
		// Calling it when this returns false leads to a failed lookup partway through.
		if(	   orgTop.findSegmentJoint("LegParent") != null 
			&& orgTop.findSegmentJoint("LeftUpArm") != null 	
			&& orgTop.findSegmentJoint("RightUpArm") != null 	
			&& orgTop.findSegmentJoint("LeftUpLeg") != null 	
			&& orgTop.findSegmentJoint("LeftLowLeg") != null 	
			&& orgTop.findSegmentJoint("LeftFoot") != null 	
			&& orgTop.findSegmentJoint("RightUpLeg") != null	 
			&& orgTop.findSegmentJoint("RightLowLeg") != null 
			&& orgTop.findSegmentJoint("RightFoot") != null 	
			&& orgTop.findSegmentJoint("Abdomen") != null 	
			&& orgTop.findSegmentJoint("LeftLowArm") != null 
			&& orgTop.findSegmentJoint("LeftHand") != null 
			&& orgTop.findSegmentJoint("RightLowArm") != null 
			&& orgTop.findSegmentJoint("RightHand") != null 	
			&& orgTop.findSegmentJoint("Neck") != null 		
		){
			return true;
		}	
		else{
			return false;
		}
	}
	
	/** convert the body and its motion to the template humanoid and save it as .bvh */
	public void saveDefaultHuman(String fileName, SegmentPointTop orgTop){
		FileInputStream in = null;
		try{
			//- create bvh data structure from template.bvh
			String path = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + "Bvh/";
			path = path.replace('\\', '/');
			in = new FileInputStream(path + "template.bvh");
			BvhReader reader = new BvhReader(in);
			SegmentPointTop  bvhTop = reader.read("bvh");
			
			//- adjust proportionally from bvh-template to input-body
			// chest and neck
			double chestLen = bvhTop.findSegmentJoint("Chest").getLength();
			double neckLen = bvhTop.findSegmentJoint("Neck").getLength();
			Vector3d relPos = new Vector3d(orgTop.findSegmentJoint("Neck").getRelpos());
			relPos.scale(chestLen / (chestLen+neckLen));
			bvhTop.findSegmentJoint("Chest").setRelPos(relPos);
			relPos = new Vector3d(orgTop.findSegmentJoint("Neck").getRelpos());
			relPos.scale(neckLen / (chestLen+neckLen));
			bvhTop.findSegmentJoint("Neck").setRelPos(relPos);
			  
			// collar/shoulder
			relPos = new Vector3d(orgTop.findSegmentJoint("LeftUpArm").getRelpos());
			relPos.scale(neckLen / (chestLen+neckLen));
			Vector3d v = new Vector3d(relPos);
			v.x = 1.06 * v.x / 5.81; // 1.06/5.81
			bvhTop.findSegmentJoint("LeftCollar").setRelPos(v);					
			v = new Vector3d(relPos);
			v.y = 0;
			v.z = 0;
			v.x = 4.75 * v.x / 5.81; // 4.75/5.81
			bvhTop.findSegmentJoint("LeftShoulder").setRelPos(v);
			
			relPos = new Vector3d(orgTop.findSegmentJoint("RightUpArm").getRelpos());
			relPos.scale(neckLen / (chestLen+neckLen));
			v = new Vector3d(relPos);
			v.x = 1.06 * v.x / 5.81; // 1.06/5.81
			bvhTop.findSegmentJoint("RightCollar").setRelPos(v);					
			v = new Vector3d(relPos);
			v.y = 0;
			v.z = 0;
			v.x = 4.75 * v.x / 5.81; // 4.75/5.81
			bvhTop.findSegmentJoint("RightShoulder").setRelPos(v);

			// Limb offsets are taken from the body unchanged; only the torso and arm joints above
			// are rescaled.
			convertRelPos(orgTop.findSegmentJoint("LeftUpLeg"), bvhTop.findSegmentJoint("LeftHip"));
			convertRelPos(orgTop.findSegmentJoint("LeftLowLeg"), bvhTop.findSegmentJoint("LeftKnee"));
			convertRelPos(orgTop.findSegmentJoint("LeftFoot"), bvhTop.findSegmentJoint("LeftAnkle"));
			convertRelPos(orgTop.findSegmentJoint("RightUpLeg"), bvhTop.findSegmentJoint("RightHip"));
			convertRelPos(orgTop.findSegmentJoint("RightLowLeg"), bvhTop.findSegmentJoint("RightKnee"));
			convertRelPos(orgTop.findSegmentJoint("RightFoot"), bvhTop.findSegmentJoint("RightAnkle"));
			convertRelPos(orgTop.findSegmentJoint("Abdomen"), bvhTop.findSegmentJoint("Chest"));
			convertRelPos(orgTop.findSegmentJoint("LeftLowArm"), bvhTop.findSegmentJoint("LeftElbow"));
			convertRelPos(orgTop.findSegmentJoint("LeftHand"), bvhTop.findSegmentJoint("LeftWrist"));				
			convertRelPos(orgTop.findSegmentJoint("RightLowArm"), bvhTop.findSegmentJoint("RightElbow"));
			convertRelPos(orgTop.findSegmentJoint("RightHand"), bvhTop.findSegmentJoint("RightWrist"));				
			
			//- convert motion to target bvh
			// root rotation
			convertCurve(orgTop.findSegmentJoint("LegParent"), bvhTop);
			// convert height in order to fit the size of bvh body
			double heightRate = bvhTop.getHeight() / orgTop.getHeight();
			convertTransCurve(heightRate, orgTop.getTransX(), bvhTop.getTransX());
			convertTransCurve(heightRate, orgTop.getTransY(), bvhTop.getTransY());
			convertTransCurve(heightRate, orgTop.getTransZ(), bvhTop.getTransZ());
			// joints
			convertCurve(orgTop.findSegmentJoint("LeftUpLeg"), bvhTop.findSegmentJoint("LeftHip"));
			convertCurve(orgTop.findSegmentJoint("LeftLowLeg"), bvhTop.findSegmentJoint("LeftKnee"));
			convertCurve(orgTop.findSegmentJoint("LeftFoot"), bvhTop.findSegmentJoint("LeftAnkle"));
			convertCurve(orgTop.findSegmentJoint("RightUpLeg"), bvhTop.findSegmentJoint("RightHip"));
			convertCurve(orgTop.findSegmentJoint("RightLowLeg"), bvhTop.findSegmentJoint("RightKnee"));
			convertCurve(orgTop.findSegmentJoint("RightFoot"), bvhTop.findSegmentJoint("RightAnkle"));
			convertCurve(orgTop.findSegmentJoint("Abdomen"), bvhTop.findSegmentJoint("Chest"));
			convertCurve(orgTop.findSegmentJoint("LeftUpArm"), bvhTop.findSegmentJoint("LeftShoulder"));
			convertCurve(orgTop.findSegmentJoint("LeftLowArm"), bvhTop.findSegmentJoint("LeftElbow"));
			convertCurve(orgTop.findSegmentJoint("LeftHand"), bvhTop.findSegmentJoint("LeftWrist"));				
			convertCurve(orgTop.findSegmentJoint("RightUpArm"), bvhTop.findSegmentJoint("RightShoulder"));
			convertCurve(orgTop.findSegmentJoint("RightLowArm"), bvhTop.findSegmentJoint("RightElbow"));
			convertCurve(orgTop.findSegmentJoint("RightHand"), bvhTop.findSegmentJoint("RightWrist"));				
			convertCurve(orgTop.findSegmentJoint("Neck"), bvhTop.findSegmentJoint("Neck"));				
			
			// The output file is written from the reshaped template, not from orgTop.
			save(fileName, bvhTop);			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Copies all three rotation curves from fromSeg onto toSeg, so the two joints must use
	 * matching rotation axes.
	 */
	private void convertCurve(SegmentJoint fromSeg, SegmentJoint toSeg){
		toSeg.changeCurveRotX(fromSeg.getRotX());
		toSeg.changeCurveRotY(fromSeg.getRotY());
		toSeg.changeCurveRotZ(fromSeg.getRotZ());
	}

	/**
	 * Each control point is copied with its value and both tangent y offsets multiplied by
	 * heightRate, so the curve's shape scales uniformly. Knot times and x offsets are unchanged.
	 * updateCurve runs once, after every point has been added.
	 */
	private void convertTransCurve(double heightRate, BezierCurve fromCurve, BezierCurve toCurve){
		BezierPoint[] frames = fromCurve.getCtrlPoints();
		for(int i = 0; i < frames.length; i++){
			BezierPoint point = new BezierPoint(frames[i]);
			point.value *= heightRate; // adjust height
			point.ctrl1yoff *= heightRate;
			point.ctrl2yoff *= heightRate;
			toCurve.addPoint(point);
		}
		toCurve.updateCurve(false);
	}
	
	private void convertRelPos(SegmentJoint fromSeg, SegmentJoint toSeg){
		toSeg.setRelPos(fromSeg.getRelpos());
	}

	/**
	 * The frame count truncates. For example, maxTime 2.5 at 30 fps gives 75 frames with a frame
	 * time of 1/30.
	 */
	protected void printFrames(PrintWriter w, SegmentPointTop top){
		try {
			w.print("MOTION \n");

			double maxTime = top.getMaxTime();
			double bvhFrameRate = OptionParameters.getInstance().getBvhFrameRate();
			double oneFrame = 1.0 / bvhFrameRate;
			int frameCount = (int)(maxTime * bvhFrameRate); 

			w.print("Frames: "+ frameCount +"\n");
			w.print("Frame Time: "+ oneFrame +"\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prints one animation-curve node whose type depends on translate or rotate. Any other type
	 * prints an error and writes nothing. Each knot is written multiplied by 1000, so 1.5 becomes
	 * 1500.0, while max keeps the unscaled knot.
	 */
	private void printKeyframeData(PrintWriter w, String name, BezierCurve curve, String type, String Axis){
		
		if (type.equals("translate")){
			w.println("createNode animCurveTL -n \"" + name + "_" + type + Axis + "\";");
		}
		else if (type.equals("rotate")){
			w.println("createNode animCurveTA -n \"" + name + "_" + type + Axis + "\";");
		}
		else{
			System.err.println("cannot happen type" + type);
			return;
		}
		w.println("\tsetAttr \".tan\" 9;");
		w.println("\tsetAttr \".wgt\" no;");
		BezierPoint[] points = curve.getCtrlPoints();
		// The header states the key count and index range. An empty curve gives a count of 0 and
		// the range [0:-1].
		w.println("\tsetAttr -s "+ points.length +" \".ktv[0:" + (points.length-1) +"]\"");
		for(int i = 0; i < points.length; i++){
			w.println("\t\t" + points[i].knot * 1000.0 + " " + points[i].value);
			max = Math.max(max, points[i].knot);
		}
		w.println(";");
	
	}
	 
	/**
	 * Walks the joint tree depth-first. The top segment connects its three translation curves, and
	 * every other joint connects its parent's scale to its own inverse scale. Every joint connects
	 * its three rotation curves, then the method recurses into child joints and links each end
	 * point to this joint's scale.
	 */
	public void printConnection(PrintWriter w, SegmentJoint segment, int depth) throws IOException {
		if(segment instanceof SegmentPointTop){
			w.println("connectAttr \"" + segment.getName() + "_translateX.o\" \"" + segment.getName() + ".tx\";");
			w.println("connectAttr \"" + segment.getName() + "_translateY.o\" \"" + segment.getName() + ".ty\";");
			w.println("connectAttr \"" + segment.getName() + "_translateZ.o\" \"" + segment.getName() + ".tz\";");
		}
		else{
			w.println("connectAttr \"" + segment.getParent().getName() + ".s\" \"" + segment.getName() + ".is\";");
		}
		
		w.println("connectAttr \"" + segment.getName() + "_rotateY.o\" \"" + segment.getName() + ".ry\";");
		w.println("connectAttr \"" + segment.getName() + "_rotateX.o\" \"" + segment.getName() + ".rx\";");
		w.println("connectAttr \"" + segment.getName() + "_rotateZ.o\" \"" + segment.getName() + ".rz\";");
		
		SegmentJoint[] childJoints = segment.getChildJoints();
		for(int i = 0; i < childJoints.length; i++){
			printConnection(w, childJoints[i], depth+1);
		}
	
		SegmentPointEnd[] childEnds = segment.getChildEnds();
		for(int i = 0; i < childEnds.length; i++){
			// a maya node name can not contain '-'
			String str = new String(childEnds[i].getName());
			str = str.replace('-','_');
			
			w.println("connectAttr \"" + segment.getName() + ".s\" \"" + str + ".is\";"); //end point
		}
	}

	public void printPlayback(PrintWriter w) throws IOException {

		
		// When no keys were printed, or every knot was 0, the range defaults to 10, giving -max
		// 10000.0 and an end time of 11000.0.
		if (max == 0.0){
			max += 10.0;
		}

		// Times are scaled by 1000 to match the printed knots. For example, max 2.5 gives -max
		// 2500.0 and -animationEndTime 3500.0.
		w.println("\t\t\"playbackOptions -min 0 -max "+ (max*1000.0) + " -animationStartTime " + 
														 (0) + " -animationEndTime " + 
														 (max*1000.0 + 1000) +
														 ";\"");

		
	}
}
