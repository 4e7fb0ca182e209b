/*
 * Root node of a character skeleton. Beyond the rotations inherited from SegmentJoint, it owns
 * three Bézier curves for translation, plus time-keyed maps for fixed points, scales, 3D image
 * positions and cached centers of gravity. Export begins here: getStringKvh and getStringBvh print
 * the hierarchy by recursing appendKvhString through the children, and the BVH path then samples
 * every curve at a fixed frame rate. calc3d and calc2d convert between the 2D and 3D forms,
 * starting the recursion from the fixed point active at that time, or from this node when none is
 * set. setHeight, setBodyType and updateRelPosWithKvh rescale body scales so the measured height
 * is kept.
 */
package core;

import _generated.javacc_def.KvhReader;

import function.BezierCurve;
import function.BezierPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lorvovik.OptionParameters;

import util.TimeComparator;
import util.Utils;

/**
 * キャラクタの両親を持たない節を表すSegment点．
 */

public class SegmentPointTop extends SegmentJoint{
	/**
	 * The group name is the base of the polygon set name that setBodyType loads (group name plus a
	 * body-type suffix).
	 */
	private String groupName;

	/**
	 * コンストラクタ
	 * @param group キャラクタのgroup name．
	 * @param name Segment点名
	 * @param relPos 親への接続点に対する相対位置．
	 */
	public SegmentPointTop(String group, String name, Vector3d relPos){
		// A root has no parent, so null goes to the superclass, and top points back to this node.
		super(name, relPos, null);
		this.groupName = group;
		this.top = this;
	}

	/**
	 * 全ての親子の情報を消去する．
	 */
	public void destruct(){
		// After destruct, transX, transY, transZ, fixedPoints and imgpos are null, so translation,
		// fixed-point and image-position calls must not be made on this object again. cogs and
		// scales are only emptied.
		super.destruct();

		transX.deleteAllPoint();
		transX = null;
		transY.deleteAllPoint();
		transY = null;
		transZ.deleteAllPoint();
		transZ = null;
		groupName = null;

		fixedPoints.clear();
		fixedPoints = null;

		imgpos.clear();
		imgpos = null;

		polySet = null;

		cogs.clear();

		scales.clear();
	}

	/**
	 * 全ての親子のキーフレームを削除する．
	 */
	public void clearKeyframes(){
		// The maps are emptied first. Then translation keys are dropped, and the 2D and rotation
		// keyframes are cleared recursively through the whole subtree.
		scales.clear();
		cogs.clear();
		fixedPoints.clear();
		imgpos.clear();
		clearTransData();
		clear2DKeyframePoint(true);
		clearRotData(true);
	}

	/**
	 * 全ての親子の3次元上でのキーフレームを削除する．
	 */
	public void clear3dKeys(){
		// Only 3D translation and rotation keys are removed. 2D keyframes, fixed points, scales
		// and image positions stay as they are.
		this.clearTransData();
		clearRotData(true);
	}

	/**
	 * このSegmentで持つ，キャラクタのgroup nameを返す．
	 * group name は，TRJ,POLファイルで読み込む際に，キャラクタを識別するための名前である．
	 * @return このSegment点のgroup name．
	 */
	public String getGroupName(){
		return groupName;
	}

	/**
	 * Group名を変更する．
	 * @param newName 新しく設定するGroup名．
	 */
	public void setGroupName(String newName){
		groupName = newName;
	}

	/**
	 * この点のキーフレーム情報をIK形式で変換した文字列として返す．
	 * @return キーフレーム情報をIK形式で変換した文字列．
	 */
	protected String getFileContentsIK(){
		// The IK text is built entirely by the inherited appendIkString.
		StringBuffer fileContentsIK = new StringBuffer();

		//キーフレームの文字列作成
		appendIkString(fileContentsIK);

		return fileContentsIK.toString();
	}

	/**
	 * この点の下にあるSegmentの接続方法や方向などの情報をKVH形式に変換した文字列として返す．
	 * @return Node情報をKVH形式に変換した文字列．
	 */
	protected String getStringKvh(){
		StringBuffer buf = new StringBuffer();

		// KVH text is the header followed by the hierarchy from indent 0, with isKvh true so that
		// names and TYPE_DEPEND tags are kept.
		buf.append("HIERARCHY\n");	//header
		appendKvhString(0, buf, true); //Hierarcy情報の出力
		return buf.toString();
	}

	/**
	 * BVH形式のファイルを出力する．
	 * @return 出力されたBVH形式のファイル．
	 */
	public String getStringBvh(){
		StringBuffer buf = new StringBuffer();

		//MEMO:Header 部分
		buf.append("HIERARCHY ");
		buf.append('\n');

		appendKvhString(0, buf, false); //Hierarcy情報の出力

		//MOTION
		buf.append("MOTION ");
		buf.append('\n');

		// top is this node, so maxTime covers this root's translation curves and everything
		// super.getMaxTime reports. Frames always start at time 0. For example, maxTime 2.0 and a
		// rate of 30 give floor(60) + 1 = 61 frames, spaced 1/30 apart.
		double maxTime = top.getMaxTime();
		double bvhFrameRate = OptionParameters.getInstance().getBvhFrameRate();
		double oneFrame = 1.0 / bvhFrameRate;
		int frameCount = (int)Math.floor(maxTime * bvhFrameRate) + 1;
		buf.append("Frames: " + frameCount + "\n");
		buf.append("Frame Time: " + oneFrame + "\n");

		//全てのSegmentを取得
		Vector sgArray = this.getAllSegmentPoints();

		//Motion情報を保存する
		Vector sjArray = new Vector();	//動きのある節
		// For example, one top and two joints give 6 + 3 + 3 = 12 columns per frame.
		int noDof = 0;	//自由度，つまり6*Topの数+3*関節の数になる，
		for (int i = 0; i < sgArray.size(); i++){
			Object obj = sgArray.get(i);
			// The SegmentPointTop test has to come before the SegmentJoint test, because a top is
			// also a SegmentJoint and would otherwise get only 3 columns. End points match neither
			// branch and get no columns, which fits their missing CHANNELS line.
			if (obj instanceof SegmentPointTop){
				noDof += 6;	//移動と回転に関する自由度
				sjArray.add(obj);
			}
			else if (obj instanceof SegmentJoint){
				noDof +=3;
				sjArray.add(obj);
			}
		}

		// There is one row per frame and one column per degree of freedom. A zero frameCount is
		// impossible here, because the floor is always followed by + 1.
		double[][] keys = new double[frameCount][noDof];	//フレーム情報を保存する場所を確保する
		//フレーム毎のデータを格納する配列を確保する．
		for (int i = 0; i < frameCount; i++){
			keys[i] = new double[noDof];
		}

		int dof = 0;
		for (int i = 0; i < sjArray.size(); i++){
			Object obj = sjArray.get(i);
			if (obj instanceof SegmentPointTop){
				//Top時の処理
				SegmentPointTop spt = (SegmentPointTop)obj;
				BezierCurve tx = spt.getTransX();
				BezierCurve ty = spt.getTransY();
				BezierCurve tz = spt.getTransZ();
				BezierCurve rx = spt.getRotX();
				BezierCurve ry = spt.getRotY();
				BezierCurve rz = spt.getRotZ();

				for (int j = 0; j < frameCount; j++){
					double time = j*oneFrame;
					// The column order X, Y, Z position and then Z, X, Y rotation must match the
					// CHANNELS line written in appendKvhString.
					keys[j][dof] = tx.calcValueTime(time);
					keys[j][dof+1] = ty.calcValueTime(time);
					keys[j][dof+2] = tz.calcValueTime(time);
					keys[j][dof+3] = rz.calcValueTime(time);
					keys[j][dof+4] = rx.calcValueTime(time);
					keys[j][dof+5] = ry.calcValueTime(time);
				}
				// dof is the running column offset, so each node's values land right after those
				// of the node before it in sjArray.
				dof+=6;
			}
			else if (obj instanceof SegmentJoint){
				//Joint時の処理
				SegmentJoint sj = (SegmentJoint)obj;
				BezierCurve rx = sj.getRotX();
				BezierCurve ry = sj.getRotY();
				BezierCurve rz = sj.getRotZ();

				for (int j = 0; j < frameCount; j++){
					double time = j*oneFrame;
					// Joint rotations use the same Z, X, Y order as the CHANNELS line in
					// SegmentPointBranch.
					keys[j][dof] = rz.calcValueTime(time);
					keys[j][dof+1]= rx.calcValueTime(time);
					keys[j][dof+2]= ry.calcValueTime(time);
				}
				dof += 3;
			}
		}

		//文字列に出力
		for (int i = 0; i < frameCount; i++){
			// Values are separated by single spaces, with no trailing space before the newline.
			for (int j = 0; j < noDof; j++){
				buf.append(keys[i][j]);
				if (j != noDof -1){
					buf.append(" ");
				}
			}
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * 自分とその子のSegmentの接続方法や静的な方向などの情報をKVH形式に変換した文字列をappendする．
	 * @param indent この点のインデント（0が始めを表す）．
	 * @param buf バッファ
	 * @param isKvh KVH形式で出力する場合にはtrue．BVH形式で出力する場合にはfalse．
	 */
	protected void appendKvhString(int indent, StringBuffer buf, boolean isKvh){
		// The root prints ROOT with no TYPE_DEPEND tag, even in KVH output, and declares six
		// channels.
		StringBuffer indentStr1 = new StringBuffer();
		StringBuffer indentStr2 = new StringBuffer();
		for (int i=0; i < indent; i++){
			indentStr1.append('\t');
		}
		for (int i=0; i < indent + 1; i++){
			indentStr2.append('\t');
		}

		buf.append(indentStr1);
		buf.append("ROOT");
		buf.append(' ');
		buf.append(getName());
		buf.append('\n');

		buf.append(indentStr1);
		buf.append("{\n");

		//OFFSET
		buf.append(indentStr2);
		buf.append("OFFSET");
		buf.append('\t');
		buf.append(getRelpos().x);
		buf.append('\t');
		buf.append(getRelpos().y);
		buf.append('\t');
		buf.append(getRelpos().z);
		buf.append('\n');

		//CHANNELS
		buf.append(indentStr2);
		// The channel names and their order must stay in step with the column layout in
		// getStringBvh.
		buf.append("CHANNELS 6 ");
		buf.append("Xposition ");
		buf.append("Yposition ");
		buf.append("Zposition ");
		buf.append("Zrotation ");
		buf.append("Xrotation ");
		buf.append("Yrotation ");
		buf.append('\n');

		for (int i = 0; i < childPoints.length; i++){
			childPoints[i].appendKvhString(indent + 1, buf, isKvh);
		}
		buf.append(indentStr1);
		buf.append("}\n");
	}

	/////
	// 移動 on 3d coordinate
	/////

	// X軸方向の移動座標の補間曲線を表すBezierCurve．
	protected BezierCurve transX = new BezierCurve();
	/**
	 * 移動を補間するX軸方向の曲線を表すBezierCurveを返す．
	 * @return 移動を補間するX軸方向の曲線を表すBezierCurve．
	 */
	public BezierCurve getTransX(){
		return transX;
	}
	/**
	 * このSegment点の平行移動を計算するためのX軸方向の軌道を表す
	 * BezierCurveを変更する．
	 * @param newCurve 新しく設定するBezierCurve．
	 */
	public void changeCurveTransX(BezierCurve newCurve){
		// The reference is replaced; the previous curve's keys are not cleared here.
		transX = newCurve;
	}

	// Y軸方向の移動座標の補間曲線を表すBezierCurve．
	protected BezierCurve transY = new BezierCurve();
	/**
	 * 移動を補間するY軸方向の曲線を表すBezierCurveを返す．
	 * @return 移動を補間するY軸方向の曲線を表すBezierCurve．
	 */
	public BezierCurve getTransY(){
		return transY;
	}
	/**
	 * このSegment点の平行移動を計算するためのY軸方向の軌道を表す
	 * BezierCurveを変更する．
	 * @param newCurve 新しく設定するBezierCurve．
	 */
	public void changeCurveTransY(BezierCurve newCurve){
		transY = newCurve;
	}

	// Z軸方向の移動座標の補間曲線を表すBezierCurve．
	protected BezierCurve transZ = new BezierCurve();
	/**
	 * 移動を補間するZ軸方向の曲線を表すBezierCurveを返す．
	 * @return 移動を補間するZ軸方向の曲線を表すBezierCurve．
	 */
	public BezierCurve getTransZ(){
		return transZ;
	}
	/**
	 * このSegment点の平行移動を計算するためのZ軸方向の軌道を表す
	 * BezierCurveを変更する．
	 * @param newCurve 新しく設定するBezierCurve．
	 */
	public void changeCurveTransZ(BezierCurve newCurve){
		transZ = newCurve;
	}

	/**
	 * すべての3次元上の移動キーフレームを削除する．
	 * @see core.SegmentPointTop::putTranslation()
	 */
	public void clearTransData(){
		// Only translation keys are removed; rotation curves are not touched.
		transX.deleteAllPoint();
		transY.deleteAllPoint();
		transZ.deleteAllPoint();
	}

	/**
	 * 指定時間におけるこのSegment点の平行移動ベクトルを，
	 * 移動の補間曲線から求めて返す．
	 * @param time 取得する指定時間．
	 * @return このセグメントの平行移動ベクトル．
	 */
	public Vector3d getTranslation(double time){
		// Each axis is evaluated on its own curve, so the three components can come from keys set
		// at different times.
		Vector3d ret = new Vector3d();
		ret.x = transX.calcValueTime(time);
		ret.y = transY.calcValueTime(time);
		ret.z = transZ.calcValueTime(time);
		return ret;
	}

	/**
	 * 3次元上の移動情報を設定する．
	 * キーフレーム数が2の場合はupdateCurve(true)で，それ以外の場合は
	 * updateCurve(false)で曲線を更新する．
	 * @param time 新しく設定する移動情報のキーフレームの時間．
	 * @param trans 新しく設定する平行移動
	 */
	public void putTranslation(double time, Vector3d trans){
		// A curve is rebuilt with updateCurve(true) only when it holds exactly two keyframes. The
		// first put (1 key) and the third put (3 keys) use false, while the second put uses true.
		transX.addPoint(new BezierPoint(time, trans.x));
		if (transX.getNumKeyframe() == 2){
			transX.updateCurve(true);
		}
		else{
			transX.updateCurve(false);
		}
		transY.addPoint(new BezierPoint(time, trans.y));
		if (transY.getNumKeyframe() == 2){
			transY.updateCurve(true);
		}
		else{
			transY.updateCurve(false);
		}
		transZ.addPoint(new BezierPoint(time, trans.z));
		if (transZ.getNumKeyframe() == 2){
			transZ.updateCurve(true);
		}
		else{
			transZ.updateCurve(false);
		}
	}

	//////
	// 固定
	//////

	//固定点を表すSegmentPointを保持するTreeMap．
	//2dでの移動では，固定点からの移動･回転情報のみを使う．
	protected SortedMap fixedPoints = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	/**
	 * このSegmentPointTopの固定点を変更する．主に2dアニメーションを操作する上で
	 * この位置が変更される．
	 * @param time 変更する指定時間．
	 * @see core.SegmentPointTop::fixedPoints
	 */
	public void putFixedPoint(double time, SegmentPoint point){
		// The point is stored under the boxed time, in a map ordered by TimeComparator.
		fixedPoints.put(new Double(time), point);
	}

	/**
	 * このSegmentPointTopの固定点を返します．
	 * @param time 取得する指定時間．
	 */
	public SegmentPoint getFixedPoint(double time){
		// This is a step lookup: it returns the point stored at the largest time that is not after
		// the requested time. With keys 0 and 10, time 5 stops at index 1 and returns the point
		// for 0; time 15 runs off the end and returns the point for 10. The scan relies on the map
		// iterating in ascending time.
		Double[] times = (Double[])fixedPoints.keySet().toArray(new Double[0]);
		SegmentPoint[] points = (SegmentPoint[])fixedPoints.values().toArray(new SegmentPoint[0]);
		int i = 0;
		for (i = 0; i < times.length; i++){
			if (time == times[i].doubleValue()){
				return points[i];
			}
			else if (time < times[i]){
				break;
			}
		}
		// i stays 0 when the map is empty or the time is before the first key, and no fixed point
		// applies in that case.
		if (i == 0){
			return null;
		}
		else{
			return points[i-1];
		}
	}

	/////////
	// Scale
	/////////
	protected SortedMap scales = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));
	/**
	 * getScale returns this value when no scale key is at or before the requested time.
	 */
	static final double DEFAULT_SCALE = 0.5;
	/**
	 * getScaleForCalc returns this value for every time.
	 */
	static final double DEFAULT_CALC_SCALE = 1.0;

	public void putScale(double time, double scale){
		scales.put(new Double(time), new Double(scale));
	}

	/**
	 * This uses the same step lookup as getFixedPoint. With scale keys 1.0 → 0.8 and 5.0 → 1.2,
	 * time 3 gives 0.8, time 7 gives 1.2, and time 0 gives DEFAULT_SCALE.
	 */
	public double getScale(double time){
		Double[] scaleTimes = (Double[])scales.keySet().toArray(new Double[0]);
		Double[] scaleVals = (Double[])scales.values().toArray(new Double[0]);

		int i = 0;
		for (i = 0; i < scaleTimes.length; i++){
			if (time == scaleTimes[i].doubleValue()){
				return scaleVals[i].doubleValue();
			}
			else if (time < scaleTimes[i]){
				break;
			}
		}

		if (i == 0){
			return DEFAULT_SCALE;
		}
		else{
			return scaleVals[i-1].doubleValue();
		}
	}

	/**
	 * The stored scales are ignored here, so calc3d and calc2d always work with 1.0.
	 */
	protected double getScaleForCalc(double time){
		return DEFAULT_CALC_SCALE;
	}

	////////////////
	// 3d imaginary position
	////////////////

	protected SortedMap imgpos = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	public void putImgPos(double time, Point3d poszoom){
		// Passing null deletes the key at that time. Any other point is stored as a new Point3d
		// built from the argument.
		if (poszoom == null){
			imgpos.remove(new Double(time));
		}
		else{
			imgpos.put(new Double(time), new Point3d(poszoom));
		}
	}

	/**
	 * The scan visits all keys and keeps the last index whose time is not after the requested
	 * time. Because foundi starts at 0, a time before the first key also returns the first value.
	 * With keys 2 and 5, both time 1 and time 3 give the value stored at 2.
	 */
	public Point3d getImgPos(double time){
		Double[] imgposTimes = (Double[])imgpos.keySet().toArray(new Double[0]);
		Point3d[] imgposVals = (Point3d[])imgpos.values().toArray(new Point3d[0]);

		int i = 0;
		int foundi = 0;
		for (i = 0; i < imgposTimes.length; i++){
			if (time >= imgposTimes[i].doubleValue()){
				foundi = i;
			}
		}

		// i is 0 after the loop only when the map is empty. The default then is (0, 0, 1.0).
		if (i == 0){
			return new Point3d(0,0,1.0);
		}
		else{
			return imgposVals[foundi];
		}
	}

	/**
	 * 指定時刻ちょうどに格納されている3次元での位置を返す．
	 * @return 格納されている3次元位置．無い場合はnull．
	 */
	public Point3d getImgPosAbs(double time){
		// Unlike getImgPos, this matches only an exact key and gives null otherwise.
		return (Point3d)imgpos.get(new Double(time));
	}

	////////////
	// Center of Gravity
	////////////

	/**
	 * すべてのフレームにおける各重心点を保持するためのSortedMap．
	 * @see core.SegmentPointTop.putCoG();
	 */
	protected SortedMap cogs = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	/**
	 * 指定フレームにおける重心点を指定した値に変更する．
	 * 座標は0.01倍してから保持する．
	 * @param time 重心を変更する時間
	 * @param cog 重心の座標．
	 */
	private void putCoG(double time, Point3d cog){
		// The argument itself is scaled in place, so the cached value is one hundredth of what
		// calcCoG returned. For example, (100, 200, 50) is stored as (1, 2, 0.5).
		cog.scale(0.01);
		cogs.put(new Double(time), cog);
	}


	/**
	 * 指定フレームの重心点を返す．
	 * 本メソッドが初めて呼ばれたときには，cogsに指定フレーム時間での
	 * 重心点が含まれていないため，calcCoG(double time)により初めて
	 * 重心が計算される．重心計算が一度行われると，本メソッドはこの値を返す．
	 * @param time 返す重心点の指定時間
	 * @return 重心点
	 * @see core.SegmentPointTop.putCoG();
	 */
	public Point3d getCoG(double time){
		// The CoG is computed lazily and cached per time. calc3d, removeKeyframe, resetKeyframe,
		// updateAll2DFrom3D and clearKeyframes empty the whole cache, so a later call recomputes
		// it. The cached object itself is returned.
		Point3d pt = (Point3d)cogs.get(new Double(time));
		if (pt == null){
			pt = calcCoG(time);
			putCoG(time, pt);
		}
		return pt;
	}


	//////
	// height
	/////
	private Double height;
	/**
	 * maxY and minY are the running extremes that addHeightPoint uses during one getHeight pass.
	 */
	private double maxY;
	private double minY;
	/**
	 * 現在のキャラクタの高さを返す．
	 * @return 現在のキャラクタの高さ．
	 */
	public double getHeight(){
		// height is first set to 0 when it is missing; after that it changes only through
		// addHeightPoint. The extremes are reset before super.calcHeight(0.0), so each call
		// measures again from scratch.
		if (height == null){
			height = new Double(0);
		}
		minY = Double.MAX_VALUE;
		maxY = Double.MIN_VALUE;
		super.calcHeight(0.0);
		return height.doubleValue();
	}

	/**
	 * 本Segment以下のキャラクタの高さを変更する．
	 * 本メソッドが呼ばれた時点でのキャラクタの高さと，指定されたキャラクタの高さの比を
	 * 現在の全てのBodyScaleにかける．
	 * @args newHeight 新しく設定する高さ．
	 */
	public void setHeight(double newHeight){
		// Both heights must be nonzero, or the ratio below would be undefined. For example, a
		// current height of 150 and a new height of 180 multiply every body scale by 1.2.
		Utils.kassert(newHeight != 0.0);
		Utils.kassert(getHeight() != 0.0);
		double rate = newHeight / getHeight();
		mulBodyScale(rate);
		// The stored height and extremes are reset, so the next getHeight measures the rescaled
		// body.
		height = null;
		maxY = 0.0;
		minY = 0.0;
	}

	protected void addHeightPoint(double y){
		maxY = Math.max(maxY, y);
		minY = Math.min(minY, y);
		// The height is the spread between the highest and lowest reported y, updated after every
		// point.
		height = new Double(maxY - minY);
	}

	/////
	// update
	////

	/**
	 * Segmentの3次元上での位置関係を計算し直す．
	 * 固定点がある場合は固定点から，無い場合はこの点から計算する．
	 * @param time 計算を行う時間．
	 */
	public void calc3d(double time){
		// The depth is taken from the fixed point's cached 3D position before clearCached3DPoint
		// runs, because clearing first would lose it. Without a fixed point, or without a cached
		// position for it, the depth is 0 from a new Point3d.
		SegmentPoint fixed = getFixedPoint(time);
		Point3d prevfix = null;
		if (fixed != null){
			prevfix = fixed.getCached3DPoint(time);
		}
		if (prevfix == null){
			prevfix = new Point3d();
		}
		double depth = prevfix.z;
		clearCached3DPoint(true);
		cogs.clear();
		double scale = getScaleForCalc(time);
		if (fixed == null){
			// Without a fixed point, the recursion starts at this root. Otherwise it starts at the
			// fixed point, so that point keeps its place and the rest of the body is solved around
			// it.
			calc2dto3dRecursive(time, scale, depth, 0.0, false, null);
		}
		else{
			fixed.calc2dto3dRecursive(time, scale, depth, 0.0, false, null);
		}
		// The 2D cache is cleared after the 3D rebuild so that later 2D reads are computed again
		// from the new 3D state.
		clearCached2DPoint(true);
	}

	/**
	 * 自SegmentPointTopの以下の位置関係を，2次元から3次元へ計算し直す．
	 * 計算後の3次元位置を移動情報として設定する．
	 * @param time 計算を行う時間．
	 * @param scale 計算時に使用する倍率．
	 * @param depth この節点の持つ3次元座標で，Z座標にあたる値．
	 * @param length 親の親Segmentからの，このSegmentまでの距離．
	 * @param isNear 親が自分に対して近い位置関係にいる場合,true.
	 * @param prev 直前に計算したSegment点．
	 */
	public void calc2dto3dRecursive(double time, double scale, double depth,
	                                double length, boolean isNear, SegmentPoint prev) {
		// After the inherited 2D-to-3D step, the root's computed 3D position is stored as its
		// translation keyframe at this time, which feeds getTranslation and the BVH position
		// channels.
		super.calc2dto3dRecursive(time, scale, depth, length, isNear, prev);
		if (getCached3DPoint(time) != null){
			putTranslation(time, new Vector3d(getCached3DPoint(time)));
		}
	}

	/**
	 * この節を根とする2次元座標での関係を指定時刻で計算し直す．
	 * @param time 計算を行う時間．
	 */
	public void calc2d(double time){
		// A cached 3D point must exist for the fixed point, or for this node when no fixed point
		// applies. The 2D origin is that point's x and y divided by the scale, which is always 1.0
		// here.
		clearCached2DPoint(true);
		SegmentPoint fixed = getFixedPoint(time);
		double scale = getScaleForCalc(time);
		Point3d prevfix = null;
		Point2d org2d = new Point2d();
		if (fixed != null){
			prevfix = fixed.getCached3DPoint(time);
			org2d.x = prevfix.x/scale;
			org2d.y = prevfix.y/scale;
		}
		else{
			//自分以下の子を動かしたい場合はこちらを使う
			prevfix = getCached3DPoint(time);
			org2d.x = prevfix.x/scale;
			org2d.y = prevfix.y/scale;
		}
		// The recursion starts at the fixed point, with this node as its previous point, only when
		// the fixed point is a branch. For any other fixed point, the recursion runs from this
		// root, while the origin still comes from the fixed point.
		if (fixed != null && fixed instanceof SegmentPointBranch){
			fixed.calc3dto2dRecursive(time, scale, prevfix, org2d, this);
		}
		else{
			calc3dto2dRecursive(time, scale, prevfix, org2d, null);
		}
	}

	/**
	 * 本メソッドでは，3次元座標系での位置関係から
	 * 回転情報を設定する．
	 * @see core.SegmentJoint::calcRotation();
	 * と異なる点は，回転情報を格納後に，3次元上の関係を2次元上の関係に
	 * 変換する．
	 */
	public void calcRotation(double time){
		/////////
		// 軸を計算したうえで，3次元で回転を計算する必要がある．
		/////////

		//軸を計算し，putされている状態を更新する
		super.setAxis(time);
		//3次元をもとに回転をputする．
		super.calcRotation(time, true);
		//2d,3dでのキャッシュを消去する．
		clearCached2DPoint(true);
		// The caches are cleared after the rotation keys change, so put2DKeyframeFrom3D works from
		// positions for the new rotations rather than stale cached points.
		clearCached3DPoint(true);
		//3次元での状態から2次元での状態を求める．
		put2DKeyframeFrom3D(time, true);
	}

	/**
	 * 現在の3次元移動ベクトルと回転を合成して，
	 * 各節点を設置する．
	 * @param time 移動･回転を取得するキーフレーム時間．
	 */
	public void calcPosition(double time){
		// The root's own 3D position is just its translation. The matrix has an identity rotation
		// plus that translation, and the superclass uses it to place the children.
		putCached3DPoint(time, new Point3d(getTranslation(time)));
		Matrix4d trans = new Matrix4d();
		trans.setIdentity();
		trans.setTranslation(getTranslation(time));
		super.calcPosition(time, trans);
	}

	////
	// keyframe
	////

	/**
	 * 指定フレームのすべてのキーフレームを消去する．
	 * @param time 削除を行う指定フレーム
	 * @param isRecursive trueの場合，子Segmentのキーフレームも削除する
	 * @see core.SegmentJoint.removeKeyframe();
	 */
	public synchronized void removeKeyframe(double time, boolean isRecursive){
		//自分のものを削除
		transX.deletePoint(time);
		// Each translation curve loses its key at this time and is rebuilt. The whole CoG cache is
		// emptied, the image position for this time is removed, and then the inherited rotation
		// keys are removed.
		transX.updateCurve(false);
		transY.deletePoint(time);
		transY.updateCurve(false);
		transZ.deletePoint(time);
		transZ.updateCurve(false);
		cogs.clear();
		imgpos.remove(new Double(time));

		super.removeKeyframe(time, isRecursive);
	}

	/**
	 * 時刻time上の位置情報を原点(0,0,0)にリセットする．
	 * これは移動情報に関してのもので，回転においてはsuperクラスのresetKeyframe
	 * により行われる．
	 * @param time リセットするキーフレームの時刻．
	 * @param isRecursive 子Segmentに再帰的にリセットする場合true．
	 * @see core.SegmentJoint.resetKeyframe();
	 */
	public synchronized void resetKeyframe(double time, boolean isRecursive){
		//自分のものをリセット
		transX.addPoint(new BezierPoint(time, 0));
		// Adding a zero key at each axis sets the root's translation at this time to (0, 0, 0).
		// The superclass then resets the rotations, and finally the 2D keyframes are rebuilt from
		// the reset 3D state.
		transX.updateCurve(false);
		transY.addPoint(new BezierPoint(time, 0));
		transY.updateCurve(false);
		transZ.addPoint(new BezierPoint(time, 0));
		transZ.updateCurve(false);
		cogs.clear();
		imgpos.remove(new Double(time));

		super.resetKeyframe(time, isRecursive);
		put2DKeyframeFrom3D(time, true);
	}

	/**
	 * 3次元の情報が更新されたかどうか．
	 * trueの場合，updateAll2DFrom3D()で2次元の情報を3次元から計算しなおす．
	 */
	boolean is3DUpdated = false;
	public void set3DUpdated(){
		// The flag tells updateAll2DFrom3D that the 3D data has changed.
		this.is3DUpdated = true;
	}

	public synchronized void updateAll2DFrom3D(){
		// Nothing happens until set3DUpdated has been called. After that, every 2D keyframe is
		// cleared and then rebuilt from 3D at each key time known to this root or its superclass.
		if (!is3DUpdated){
			return;
		}
		clear2DKeyframePoint(true);
		cogs.clear();
		Set keys = getAllKeys();
		Iterator iter = keys.iterator();
		while (iter.hasNext()){
			Double time = (Double)iter.next();
			this.put2DKeyframeFrom3D(time.doubleValue(), true);
		}
	}

	////
	// anime param
	////

	/**
	 * 再生時間の開始時刻を返す．
	 * @return すべてのキーフレームのうち，最も早い時刻．
	 */
	public double getMinTime(){
		// The start time is the earliest key across the inherited curves and all three translation
		// curves. For example, rotations starting at 1.0 and transY starting at 0.5 give 0.5.
		double min = super.getMinTime();
		if (transX.getMinKnot() < min){
			min = transX.getMinKnot();
		}
		if (transY.getMinKnot() < min){
			min = transY.getMinKnot();
		}
		if (transZ.getMinKnot() < min){
			min = transZ.getMinKnot();
		}
		return min;
	}

	/**
	 * 再生時間の終了時刻を返す．
	 * @return キーフレームの設置されている最終フレーム．
	 */
	public double getMaxTime(){
		// The end time is the latest key across the inherited curves and the three translation
		// curves. getStringBvh uses it to count frames.
		double max = super.getMaxTime();
		if (transX.getMaxKnot() > max){
			max = transX.getMaxKnot();
		}
		if (transY.getMaxKnot() > max){
			max = transY.getMaxKnot();
		}
		if (transZ.getMaxKnot() > max){
			max = transZ.getMaxKnot();
		}
		return max;
	}

	/**
	 * すべてのキーの時間を保持する'duplicationのない'コレクションを返す．
	 * @return キーフレームの時刻の集合．
	 */
	private Set getAllKeys(){
		// The TreeSet removes duplicate times and keeps them in ascending order, so
		// updateAll2DFrom3D visits each key time once, earliest first.
		Set h = new TreeSet();
		super.getAllKeys(h);

		h.addAll(transX.getKeys());
		h.addAll(transY.getKeys());
		h.addAll(transZ.getKeys());

		return h;
	}

	////
	// Segment
	////

	/**
	 * Segment点をベクトルで返す．
	 * この点を先頭に，子のSegment点を再帰的に並べたベクトルを返す．
	 * @return Segment点のベクトル．
	 */
	public Vector getAllSegmentPoints(){
		Vector v = new Vector();

		// This root comes first and is followed by what each child adds through
		// getAllSegmentPointRecursive, in childPoints order.
		v.addElement(this);

		for (int i=0; i < childPoints.length; i++){
			childPoints[i].getAllSegmentPointRecursive(v);
		}
		return v;
	}

	// ポリゴンにかかわる属性

	private String polySet = "null";
	//ポリゴンセットをsetするときに必要なstatic定数
	public static final String CHAR_TYPE_FAT = "_fat";
	/**
	 * These suffixes are appended to the group name to form the polygon set name. For example,
	 * group "char" with CHAR_TYPE_FAT loads "char_fat", and CHAR_TYPE_NORMAL loads plain "char".
	 */
	public static final String CHAR_TYPE_NORMAL = "";
	public static final String CHAR_TYPE_THIN = "_thin";

	public String getPolySet(){
		return polySet;
	}

	public void setPolySet(String ps){
		polySet = ps;
	}

	public void setBodyType(String charType){
		// A null directory makes the overload use FileTrj's current directory path.
		setBodyType(null,charType);
	}

	public void setBodyType(String dir, String charType){
		// Only the three CHAR_TYPE constants are accepted.
		Utils.kassert(charType.equals(CHAR_TYPE_FAT) || charType.equals(CHAR_TYPE_NORMAL)
		              || charType.equals(CHAR_TYPE_THIN));

		// The height is measured before the polygons are loaded and restored afterwards, so a
		// body-type change keeps the character's overall height.
		double prevHeight = this.getHeight();

		FileTrj fileTrj = FileTrj.getInstance();
		if (dir == null){
			fileTrj.loadPoly(fileTrj.getDirPath(), getGroupName() + charType, this);
		}
		else{
			fileTrj.loadPoly(dir, getGroupName() + charType, this);
		}

		setHeight(prevHeight);
	}

	public boolean updateRelPosWithKvh(File file) {
		return this.updateRelPosWithKvh(file, false);
	}

	public boolean updateRelPosWithKvh(File file, boolean normalize){
		// The file's hierarchy is parsed into a separate tree. Offsets are copied over only when
		// that tree matches this one's structure, and the height measured beforehand is then
		// restored.
		SegmentPointTop kvhTop = null;

		//同じ骨格の部分を残し，RelPosを更新する．
		double prevHeight = this.getHeight();

		//読み込んでみる．
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
			KvhReader kvhReader = new KvhReader(in);
			// Any exception while opening or parsing is printed and gives false, and the stream is
			// closed in the finally block either way.
			kvhTop = kvhReader.read("");
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}

		//同じ構造の関節であるか，チェックし，Mapを作成する．
		Map relationMap = new HashMap();
		// compStructure fills relationMap, and each key point then takes the relPos of the point
		// it maps to. When normalize is true, that offset is also normalized to unit length
		// through normalRelPosUnit.
		if (kvhTop != null &&  compStructure(kvhTop, relationMap)){
			//構造が同じ場合，RelPosを更新
			System.out.println("This and the target are the same structure.");
			Set keys = relationMap.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				SegmentPoint sp = (SegmentPoint)i.next();
				sp.setRelPos(((SegmentPoint)(relationMap.get( sp))).getRelpos());
				if (normalize){
					sp.normalRelPosUnit();
				}
			}
			setHeight(prevHeight);
			return true;
		}
		else{
			//構造が違う場合，読み込みなし．
			System.err.println("kvh reading failed.");
			return false;
		}
	}

	/**
	 * 指定された時間におけるキャラクタの最も床へ近い点の高さを取得する．
	 * @return 最も床へ近い部分の床からの高さ．
	 */
	public double getLowestY(double time){
		// Positions are placed for this time first, so calcLowestY works on current 3D points.
		calcPosition(time);
		//床へ近い点を求めてもらう．

		double y = calcLowestY(time);

		// This is the same 0.01 factor that putCoG applies, so a raw value of 250 comes back as
		// 2.5.
		y *= 0.01;
		return y;
	}
}
