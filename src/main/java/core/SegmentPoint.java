/*
 * Keeps a tree of skeleton points and, for each point, data keyed by time: 2D keyframes, cached 2D
 * points and cached 3D points, plus a static list of top points shared by the whole program. Each
 * point stores its offset from its parent joint, and the length of that offset. Getters look first
 * in the keyframe map, then in the caches, and otherwise ask the top to rebuild the whole tree for
 * that time before reading their cache again. calc2dto3dRecursive lifts 2D points to 3D by walking
 * up and down the tree from a start point, using each segment length. calc3dto2dRecursive projects
 * 3D points back to 2D the same way. The class also combines per-segment length and weight ratios
 * into a centre of gravity, and matches two trees by name and shape.
 */
package core;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lorvovik.OptionParameters;

import util.LorvovikPoint;
import util.TimeComparator;
import util.Utils;

/**
 * セグメント点
 *
 */
public abstract class SegmentPoint
{
	//要検討

	private static SegmentPointTop[] topSegments = new SegmentPointTop[0];

	/**
	 * 持っているトップセグメントの点を返す。
	 * @return
	 */
	public static SegmentPointTop[] getTopSegments()
	{
		// Returns the current array itself. addTopSegment and clearTopSegments put a new array in
		// its place rather than writing into it, so an array already handed out keeps its old
		// contents.
		return topSegments;
	}

	/**
	 * トップセグメントを加える。
	 * @param root
	 */
	public static void addTopSegment(SegmentPointTop root)
	{

		//TODO 手抜きの応急処置
		synchronized (SegmentPoint.class)
		{
			// Copies into a new array one slot longer under the class lock. For example, with 2
			// tops, root goes to index 2 of a new array of 3.
			SegmentPointTop[] newSegs = new SegmentPointTop[topSegments.length + 1];

			System.arraycopy(topSegments, 0, newSegs, 0, topSegments.length);
			newSegs[topSegments.length] = root;
			topSegments = newSegs;
		}
	}

	/**
	 * トップセグメントをクリアする。
	 */
	public static void clearTopSegments()
	{
		synchronized (SegmentPoint.class)
		{

			// Each top is destructed first, so its subtree drops its links and caches before the
			// list is emptied.
			for (int i = 0; i < topSegments.length; i++)
			{
				topSegments[i].destruct();
			}
			topSegments = new SegmentPointTop[0];
		}
	}

	/**
	 * トップセグメントの全てのキーフレームをクリアする。
	 */
	public static void clearTopSegmentsKeyframe()
	{
		synchronized (SegmentPoint.class)
		{
			for (int i = 0; i < topSegments.length; i++)
			{
				// Only keyframes are cleared here, and each top does its own clearing; the list of
				// tops stays as it is.
				topSegments[i].clearKeyframes();
			}
		}
	}

	/**
	 * コンストラクタ
	 * @param name　セグメントの名前
	 * @param relpos　親セグメントからの相対位置
	 * @param parent　親セグメント（なければnull）
	 */
	protected SegmentPoint(String name, Vector3d relPos, SegmentJoint parent)
	{
		// Field initializers have already run at this point, so both ratios start at 0.5 and
		// relposUnit is a zero vector before the name checks below change them.
		this.name = name;

		// setRelPos must come first: it sets length, and the parent branch below reads length.
		setRelPos(relPos);
		normalRelPosUnit();

		// The name checks are separate ifs. Hips and Abdomen match the exact name, the others
		// match a suffix. For example, "LeftUpArm" ends with "UpArm", so it gets weight 0.027 and
		// length ratio 0.46. Names with no match, and Hips, Abdomen, Hand and Foot for the length
		// ratio, keep 0.5.
		if (name.equals("Hips"))
		{
			weightRatio = 0.100;
		}

		if (name.equals("Abdomen"))
		{
			weightRatio = 0.379;
		}

		if (name.equals("Neck"))
		{
			weightRatio = 0.077;
			lengthRatio = 0.450;
		}

		if (name.endsWith("UpArm"))
		{
			weightRatio = 0.027;
			lengthRatio = 0.46;
		}

		if (name.endsWith("LowArm"))
		{
			weightRatio = 0.015;
			lengthRatio = 0.410;
		}

		if (name.endsWith("Hand"))
		{
			weightRatio = 0.009;
		}

		if (name.endsWith("UpLeg"))
		{
			weightRatio = 0.100;
			lengthRatio = 0.42;
		}

		if (name.endsWith("LowLeg"))
		{
			weightRatio = 0.054;
			lengthRatio = 0.410;
		}

		if (name.endsWith("Foot"))
		{
			weightRatio = 0.019;
		}

		// With a parent, this point is appended to the parent's children. A zero offset, such as
		// relPos (0,0,0), gives length 0 and makes the point TYPE_DEPEND. Without a parent, the
		// type stays TYPE_DEFAULT.
		if (parent != null)
		{
			this.parent = parent;
			this.parent.relateChildPoint(this);
			if (this.length == 0)
			{
				this.setType(TYPE_DEPEND);
			}
		}
	}

	/**
	 * セグメントの種類 (求め方が一定である場合TYPE_DEPENDとする。)
	 */
	protected int type = TYPE_DEFAULT;
	/**
	 * 標準の形態
	 */
	public static final int TYPE_DEFAULT = 0;
	/**
	 * 従属物体の形態 (常に親の座標と一致).
	 */
	public static final int TYPE_DEPEND = 1;

	/**
	 * セグメントの形態を種類変更する。
	 * @param type
	 */
	public void setType(int type)
	{
		// Checks that the value is one of the two type constants before storing it.
		Utils.kassert(type == TYPE_DEFAULT || type == TYPE_DEPEND);
		this.type = type;
	}

	/**
	 * セグメントの種類を返す。
	 * @return
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * セグメントの内容を削除する
	 */
	public void destruct()
	{
		// Children are destructed first, so the whole subtree is released. Afterwards this point
		// must not be used, since its children array and all three maps are null.
		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].destruct();
		}
		parent = null;
		childPoints = null;
		top = null;
		keyframe2DPoints.clear();
		keyframe2DPoints = null;
		cached2DPoints.clear();
		cached2DPoints = null;
		cached3DPoints.clear();
		cached3DPoints = null;
	}

	/**
	 * 名前
	 */
	private String name;

	/**
	 * セグメントの名前を変更する。
	 * @param 新しい名前
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * セグメントの名前を返す。
	 * @return 変更後の名前。
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * セグメントのつながっている親を決める。
	 * @param parent
	 */
	public void relateParent(SegmentJoint parent)
	{
		// Does not remove this point from any earlier parent's children, so calling it twice lists
		// the point under both parents.
		this.parent = parent;
		this.parent.relateChildPoint(this);
	}

	/**
	 * 繋がっている親のセグメントを返す
	 */
	protected SegmentJoint parent;

	/**
	 * 繋がっている親のセグメントを返す
	 * @return
	 */
	public SegmentJoint getParent()
	{
		return parent;
	}

	/**
	 * 連なっているセグメントの配列
	 */
	protected SegmentPoint[] childPoints = new SegmentPoint[0];

	/**
	 * セグメントをつなぎ親とする。(複数可）
	 * @param child
	 */
	public void relateChildPoint(SegmentPoint child)
	{
		//TODO 手抜きの応急処置
		synchronized (this)
		{
			// Copy-on-write under this point's own lock. Children keep the order in which they
			// were added, and duplicates are not checked.
			SegmentPoint[] news = new SegmentPoint[childPoints.length + 1];

			System.arraycopy(childPoints, 0, news, 0, childPoints.length);
			news[childPoints.length] = child;
			childPoints = news;
		}
	}

	/**
	 * セグメントのつながりを削除する。
	 * @param child
	 */
	public void unrelateChildPoint(SegmentPoint child)
	{
		//TODO 手抜きの応急処置
		synchronized (this)
		{
			boolean found = false;
			// The new array is made one shorter before the search, so child must be present. For
			// example, removing b from [a,b,c] copies a, skips b, copies c, and gives [a,c].
			// Removing the last element reaches the break. Only the first occurrence is skipped.
			SegmentPoint[] news = new SegmentPoint[childPoints.length - 1];

			for (int i = 0, j = 0; j < childPoints.length; j++)
			{
				if (childPoints[j] == child)
				{
					found = true;
					if (childPoints.length > ++j)
					{
						news[i++] = childPoints[j];
					}
					else
					{
						break;
					}
				}
				else
				{
					news[i++] = childPoints[j];
				}
			}
			Utils.kassert(found);

			childPoints = news;
		}
	}

	/**
	 * 連なっているセグメントの配列を返す。複数。
	 * @return
	 */
	public SegmentPoint[] getChildPoints()
	{
		// As with the top list, relate and unrelate put in new arrays, so an array returned here
		// is not changed by them.
		return childPoints;
	}

	/**
	 * コンストラクタ。(Topのみ）
	 * @param name
	 */
	protected SegmentPoint(String name)
	{
		// Used for a top: the offset and length stay zero and there is no parent.
		this.name = name;
	}

	/**
	 * セグメントと関連する一番上のトップ。
	 */
	protected SegmentPointTop top = null;

	/**
	 * セグメントと関連する一番上のトップ。
	 */
	public SegmentPointTop getTop()
	{
		// Must be set before any method that calls through it: get2DPoint, get2DInterpolatedPoint,
		// get3DPoint, calcHeight, calcCoG on a single point, and toString.
		return top;
	}

	//////////////////////////////////////////
//	Update Part
	//////////////////////////////////////////
	/**
	 * 関連するジョイントのマップ
	 */
	protected HashSet notifiedJoints = new HashSet();

	/**
	 * 関連するジョイントを登録する。
	 * @param joint
	 */
	public void registNotifiedJoints(SegmentJoint joint)
	{
		// A HashSet, so registering the same joint twice has no extra effect.
		notifiedJoints.add(joint);
	}

	/**
	 * 時刻指定で、関連するジョイントの更新処理をする。
	 * @param time
	 */
	public void updateRelatedJointsRotation(final double time)
	{
		// HashSet order is not defined, so the joints are recalculated in no fixed order.
		Iterator iter = notifiedJoints.iterator();

		while (iter.hasNext())
		{
			SegmentJoint joint = (SegmentJoint)iter.next();
			joint.calcRotation(time,false);
		}
	}

	/**
	 * セグメントの名前から再帰的にセグメントを見つける。
	 * 見つからなければnullを返す。
	 * @param name
	 * @return
	 */
	public SegmentPoint findSegmentPoint(String name)
	{
		//名前一致のみで探す
		if (name.equals(getName()))
		{
			return this;
		}
		else
		{
			// Depth-first search in child order with this point checked first. If two points share
			// a name, the first one reached is returned.
			SegmentPoint childPoint = null;

			for (int i = 0; i < childPoints.length; i++)
			{
				childPoint = childPoints[i].findSegmentPoint(name);
				if (childPoint != null)
				{
					return childPoint;
				}
			}
		}
		return null;
	}

	//////////////////////////////////////////
//	Length Part
	//////////////////////////////////////////
	/**
	 * 親ジョイントから見た相対座標
	 */
	private Vector3d relpos = new Vector3d(0, 0, 0);

	/**
	 * 前の位置からの相対座標
	 */
	private Vector3d relposUnit = new Vector3d(0, 0, 0);

	/**
	 * 親との距離。
	 */
	private double length = 0;

	/**
	 * 親ジョイントから見た相対座標を変更する。同時に親との距離も更新する。
	 * @param relpos
	 */
	public void setRelPos(Vector3d relpos)
	{
		// Copies the argument, so the caller's vector is not shared. The length is Euclidean:
		// (3,4,0) gives 5.
		this.relpos = new Vector3d(relpos);
		length = this.relpos.length();
	}

	/**
	 * 現在の相対座標を前の位置からの相対座標として写す。
	 */
	public void normalRelPosUnit()
	{
		// Copies the values, not the reference, so later changes to relpos do not move relposUnit.
		relposUnit.set(relpos);
	}

	/**
	 * 親ジョイントから見た相対座標を返す。
	 * @return
	 */
	public Vector3d getRelpos()
	{
		// Returns the internal vector. Changing it directly does not update length; go through
		// setRelPos for that.
		return relpos;
	}

	/**
	 * 前の位置からの相対座標を返す。
	 * @return
	 */
	public Vector3d getRelposUnit()
	{
		return relposUnit;
	}

	/**
	 * 長さを返す。
	 * @return
	 */
	public double getLength()
	{
		return length;
	}

	/**
	 * 親の高さから自分と子の高さを求め、トップに登録する。
	 * @param parentY
	 */
	protected void calcHeight(final double parentY)
	{
		// Adds y offsets down the tree. For example, a parent at 1.0 with relpos.y -0.4 registers
		// 0.6, and its children then start from 0.6.
		double myY = parentY + relpos.y;

		top.addHeightPoint(myY);

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].calcHeight(myY);
		}
	}

	/**
	 * ワールド座標系の最低点を計算する。
	 * @param time
	 * @return
	 */
	protected double calcLowestY(final double time)
	{
		// Reads only the 3D cache, so positions for this time must already be computed, for
		// example by get3DPoint. Returns the minimum y over the whole subtree.
		Point3d point = getCached3DPoint(time);

		Utils.kassert(point != null);
		double y = point.y;

		for (int i = 0; i < childPoints.length; i++)
		{
			y = Math.min(y, childPoints[i].calcLowestY(time));
		}

		return y;
	}

	/**
	 * すべての点に対して倍率をかける。
	 * @param scale 倍率
	 * @param update3d 3次元データの更新をするか
	 */
	public void mulBodyScale(final double scale, boolean update3d)
	{
		// Scales in place, then setRelPos makes a fresh copy and updates length. For example,
		// (0,2,0) at scale 1.5 becomes (0,3,0) with length 3. When update3d is true, relposUnit
		// keeps its value from before the scaling.
		relpos.scale(scale);
		setRelPos(relpos);
		if(!update3d)
		{
			normalRelPosUnit();
		}

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].mulBodyScale(scale, update3d);
		}
	}

	/**
	 * すべての点に対して倍率をかける。
	 * @param scale 倍率
	 */
	public void mulBodyScale(final double scale)
	{
		// Defaults to update3d true, so relposUnit is left unscaled.
		mulBodyScale( scale, true);
	}

	///////////////////////////////////////////
//	3D Part
	///////////////////////////////////////////


	/**
	 * 指定時刻のデータを2D点で返す。キャッシュに無ければ計算して返す。
	 * @param time
	 * @return
	 */
	public LorvovikPoint get2DPoint(final double time)
	{
		LorvovikPoint kpos;

		// Looks in this order: keyframe, then 2D cache, then a full rebuild. Keys are compared
		// with TimeComparator, so that comparator decides which times count as equal.
		kpos = (LorvovikPoint)keyframe2DPoints.get(new Double(time));
		if (kpos != null)
		{
			return kpos;
		}
		else
		{
			kpos = (LorvovikPoint)cached2DPoints.get(new Double(time));
			if (kpos != null)
			{
				return kpos;
			}

			// Fills the 3D positions for this time first and then the 2D projection; the order
			// matters because the 2D step reads the 3D cache.
			top.calcPosition(time);
			top.calc2d(time);

			kpos = (LorvovikPoint)cached2DPoints.get(new Double(time));

			Utils.kassert(kpos != null);

			return kpos;
		}
	}

	/**
	 * 補間2D点を取得する。（補間3D点の2D点変換）
	 * キャッシュが無ければ計算する。
	 * @param time
	 * @return
	 */
	public LorvovikPoint get2DInterpolatedPoint(double time)
	{
		LorvovikPoint kpos;

		// Skips keyframes, so it always returns the point derived from the 3D pose. Unlike
		// get2DPoint, it does not check for a null result.
		kpos = (LorvovikPoint)cached2DPoints.get(new Double(time));
		if (kpos != null)
		{
			return kpos;
		}

		//2D点無ければ即座に計算する
		top.calcPosition(time);
		top.calc2d(time);

		kpos = (LorvovikPoint)cached2DPoints.get(new Double(time));

		return kpos;
	}

	/**
	 * 指定時刻の3Dの点を返す。
	 * @param time　時刻
	 * @return 3D点
	 */
	public Point3d get3DPoint(double time)
	{
		// Can return null if calcPosition did not store a point for this point and time.
		Point3d pt = (Point3d)cached3DPoints.get(new Double(time));
		if (pt != null)
		{
			return pt;
		}
		else
		{
			top.calcPosition(time);

			pt = (Point3d)cached3DPoints.get(new Double(time));

			return pt;
		}
	}

	//////////////////////////////////////////
//	2D Key Frame Part
	//////////////////////////////////////////

	/**
	 * キーフレーム2D変換点を持つマップ
	 * @uml.property  name="keyframe2DPoints"
	 */
	private SortedMap keyframe2DPoints = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	/**
	 * 2次元キーフレームの点を設定する。
	 * @param time
	 * @param kp
	 */
	public LorvovikPoint put2DKeyframePoint(double time, LorvovikPoint kp)
	{
		// Returns the point replaced at that time, or null if there was none.
		return (LorvovikPoint)keyframe2DPoints.put(new Double(time), kp);
	}

	/**
	 * 2次元キーフレームがあるか得る。
	 * @param time
	 * @return
	 */
	public LorvovikPoint get2DKeyframePoint(double time)
	{
		return (LorvovikPoint)keyframe2DPoints.get(new Double(time));
	}

	/**
	 * 2次元キーフレームを削除する。
	 * @param time
	 * @return
	 */
	public LorvovikPoint delete2DKeyframePoint(double time)
	{
		return (LorvovikPoint)keyframe2DPoints.remove(new Double(time));
	}

	/**
	 * 2次元キーフレームの全消去/2次元キャッシュの全消去/3次元キャッシュの全消去
	 * @param isRecursive
	 */
	public void clear2DKeyframePoint(boolean isRecursive)
	{
		// calc2dto3dRecursive reads keyframes through get2DPoint, so both caches built from them
		// are dropped along with the keyframes.
		keyframe2DPoints.clear();

		cached2DPoints.clear();
		cached3DPoints.clear();
		if (isRecursive)
		{
			for (int i = 0; i < childPoints.length; i++)
			{
				childPoints[i].clear2DKeyframePoint(isRecursive);
			}
		}
	}

	/**
	 * 3次元から求めた補間2次元点を2次元キーフレームの点として設定する。
	 * @param time
	 * @param isRecursive
	 */
	public synchronized void put2DKeyframeFrom3D(double time, boolean isRecursive)
	{
		// Stores the cached 2D object itself as the keyframe, so the keyframe and the cache entry
		// are one shared instance. The over flag is copied over from any earlier keyframe at that
		// time.
		LorvovikPoint pt = get2DInterpolatedPoint(time);
		LorvovikPoint kp = get2DKeyframePoint(time);
		if (kp != null) pt.over = kp.over; // 長さを超えた指定(calc2dto3dRecursive)の判定を残す
		put2DKeyframePoint(time, pt);

		if (isRecursive)
		{
			for (int i = 0; i < childPoints.length; i++)
			{
				childPoints[i].put2DKeyframeFrom3D(time, isRecursive);
			}
		}
	}

	/**
	 * 2次元キーフレームの時刻を全て取得する。
	 * @return
	 */
	public Double[] get2DKeyframeTimes()
	{
		// Times come out in TimeComparator order, which is the same order the index methods below
		// use.
		return (Double[])(keyframe2DPoints.keySet().toArray(new Double[0]));
	}

	/**
	 * 2次元キーフレームの時刻を基にそのindexを得る。
	 * @param time
	 * @return
	 */
	public int get2DKeyframeIndex(double time)
	{
		// A linear scan with its own tolerance of 1e-3. With keys 0,1,2, time 1.0004 gives 1 and
		// time 1.5 gives -1.
		Double[] d = (Double[])(keyframe2DPoints.keySet().toArray(new Double[0]));

		for (int i = 0; i < d.length; i++)
		{
			if (Math.abs(d[i].doubleValue() - time) < 1e-3)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Direction selectors for get2DKeyframeIndexNear.
	 */
	public static int INDEX_NEXT = 100;
	public static int INDEX_PREV = 101;

	/**
	 * 2次元キーフレームの時刻を基に、最も近い2次元キーフレームのインデックスを返す。
	 * prevNextインデックスは(INDEX_PREV/INDEX_NEXT)
	 * @param time
	 * @return
	 */
	public int get2DKeyframeIndexNear(double time,int prevNext)
	{
		// Keys 0,1,2: time 1.5 gives 2 with NEXT and 1 with PREV. Time 3 gives 3 (one past the
		// end) with NEXT and 2 with PREV. Time -1 gives -1 with PREV. A key within 1e-3 is
		// returned in either case.
		Double[] d = (Double[])(keyframe2DPoints.keySet().toArray(new Double[0]));

		int i = 0;

		for (i = 0; i < d.length; i++)
		{
			if (Math.abs(d[i].doubleValue() - time) < 1e-3)
			{
				return i;
			}

			if( d[i] - time > 0 )
			{
				if( prevNext == INDEX_NEXT )
				{
					return i;
				}
				else if( prevNext == INDEX_PREV )
				{
					return i - 1;
				}
			}
		}

		// Reached when no key is later than time, or when prevNext is neither constant. Any value
		// other than NEXT returns the last index.
		if( prevNext == INDEX_NEXT )
		{
			return i;
		}
		else
		{
			return i - 1;
		}

	}

	/**
	 * インデクシングした2次元キーフレームから取得する。
	 * @param index
	 * @return
	 */
	public LorvovikPoint get2DKeyframePointByIndex(int index)
	{
		LorvovikPoint[] kp = (LorvovikPoint[])(keyframe2DPoints.values().toArray(new LorvovikPoint[0]));
		// Out-of-range indexes, such as -1 or the count from get2DKeyframeIndexNear, give null.
		if (index >= 0 && index < kp.length)
		{
			return kp[index];
		}
		else
		{
			return null;
		}
	}

	/**
	 * インデクシングした2次元キーフレームから時刻を取得する。
	 * @param index
	 * @return
	 */
	public double get2DKeyframeTimeByIndex(int index)
	{
		Double[] d = (Double[])(keyframe2DPoints.keySet().toArray(new Double[0]));
		// Out-of-range indexes give -1.
		if (index >= 0 && index < d.length)
		{
			return d[index].doubleValue();
		}
		else
		{
			return -1;
		}
	}

	///////////////////////////////////////////
//	2D Cached Part
	///////////////////////////////////////////

	/**
	 * キャッシュしている2次元変換点。
	 * @uml.property  name="cached2DPoints"
	 */
	private SortedMap cached2DPoints = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	/**
	 * Reads the cache only and never triggers a rebuild.
	 */
	protected LorvovikPoint getCached2DPoint(double time)
	{
		return (LorvovikPoint)cached2DPoints.get(new Double(time));
	}

	/**
	 * Only this point's removed value is returned, even when the subtree is cleared as well.
	 */
	protected LorvovikPoint deleteCached2DPoint(double time, boolean isRecursive)
	{
		LorvovikPoint kpos;
		kpos = (LorvovikPoint)cached2DPoints.remove(new Double(time));

		if (!isRecursive)
		{
			return kpos;
		}
		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].deleteCached2DPoint(time, isRecursive);
		}

		return kpos;
	}

	/**
	 * Returns the point replaced at that time, or null.
	 */
	protected LorvovikPoint putCached2DPoint(double time, LorvovikPoint kp)
	{
		return (LorvovikPoint)cached2DPoints.put(new Double(time), kp);
	}

	/**
	 * 2次元キャッシュを全て破棄する。
	 * @param isRecursive　再帰的か
	 */
	public void clearCached2DPoint(boolean isRecursive)
	{
		// Keyframes and 3D points are kept.
		cached2DPoints.clear();

		if (!isRecursive)
		{
			return;
		}

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].clearCached2DPoint(isRecursive);
		}
	}

	//////////////////////////////////////////
//	3D Cache Part
	//////////////////////////////////////////
	/**
	 * 3次元点のキャッシュ
	 * @uml.property  name="cached3DPoints"
	 */
	private SortedMap cached3DPoints = Collections.synchronizedSortedMap(new TreeMap(new TimeComparator()));

	/**
	 * 3次元点のキャッシュを取得する。
	 * @param time　時刻
	 * @return
	 */
	protected Point3d getCached3DPoint(double time)
	{
		// Reads the cache only and never triggers a rebuild.
		return (Point3d)cached3DPoints.get(new Double(time));
	}

	/**
	 * 3次元点をキャッシュする。
	 * @param time　時刻
	 * @param point　3次元点
	 * @return キャッシュする前にあった3次元点
	 */
	protected Point3d putCached3DPoint(double time, Point3d point)
	{
		return (Point3d)cached3DPoints.put(new Double(time), point);
	}

	/**
	 * Only this point's removed value is returned, even when the subtree is cleared as well.
	 */
	protected Point3d deleteCached3DPoint(double time, boolean isRecursive)
	{
		Point3d p = (Point3d)cached3DPoints.remove(new Double(time));
		if (!isRecursive)
		{
			return p;
		}

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].deleteCached3DPoint(time, isRecursive);
		}

		return p;
	}

	/**
	 * 3次元点のキャッシュをすべて削除する。
	 * @param isRecursive 再帰的かどうか
	 */
	public void clearCached3DPoint(boolean isRecursive)
	{
		cached3DPoints.clear();
		if (!isRecursive)
		{
			return;
		}

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].clearCached3DPoint(true);
		}
	}

	//////////////////////////////////////////
//	3D -> 2D calc Part
	//////////////////////////////////////////

	protected boolean zFixPoint(double x, double y, double x2, double y2, double cx, double cy, double cz, double pl,
			double scale, Point3d ret)
	{
		// Scales the 2D offset, then stretches it to the full length pl and keeps the origin's z.
		// Offset (3,4), scale 1, pl 10: the factor is 2, so the result is origin + (6,8). A length
		// below 0.001 returns the origin. Always returns true.
		double vx = (x2 - x) * scale;
		double vy = (y2 - y) * scale;

		if (pl * pl < 0.000001)
		{
			ret.set(cx, cy, cz);
			return true;
		}

		double tmpf = pl / Math.sqrt(vx * vx + vy * vy);

		vx *= tmpf;
		vy *= tmpf;

		ret.x = vx + cx;
		ret.y = vy + cy;
		ret.z = cz;

		return true;
	}

	protected boolean nearPoint(double x, double y, double x2, double y2, double cx, double cy, double cz, double pl,
			double scale, Point3d ret)
	{
		double vx = (x2 - x) * scale;
		double vy = (y2 - y) * scale;

		if (pl * pl < 0.000001)
		{
			ret.set(cx, cy, cz);
			return true;
		}

		// If the scaled 2D offset is shorter than pl, the remaining length goes into depth toward
		// the viewer. pl 5 with offset (3,0) gives z = cz + 4.
		if (0 <= pl * pl - vx * vx - vy * vy)
		{
			double ans = Math.sqrt(pl * pl - vx * vx - vy * vy);

			ret.x = vx + cx;
			ret.y = vy + cy;
			ret.z = cz + ans;
		}
		else
		{

			// If the offset is longer than pl, it is shrunk to pl in the plane and false is
			// returned. Offset (6,8) with pl 5 gives factor 0.5, so (3,4).
			double tmpf = pl / Math.sqrt(vx * vx + vy * vy);
			vx *= tmpf;
			vy *= tmpf;

			ret.x = vx + cx;
			ret.y = vy + cy;
			ret.z = cz;
			return false;
		}

		return true;
	}

	protected boolean farPoint(double x, double y, double x2, double y2, double cx, double cy, double cz, double pl,
			double scale, Point3d ret)
	{
		double vx = (x2 - x) * scale;
		double vy = (y2 - y) * scale;

		if (pl * pl < 0.000001)
		{
			ret.set(cx, cy, cz);
			return true;
		}

		// Same as nearPoint except that the depth is subtracted: pl 5 with offset (3,0) gives z =
		// cz - 4.
		if (0 <= pl * pl - vx * vx - vy * vy)
		{
			double ans = Math.sqrt(pl * pl - vx * vx - vy * vy);

			ret.x = vx + cx;
			ret.y = vy + cy;
			ret.z = cz - ans;
		}
		else
		{

			double tmpf = pl / Math.sqrt(vx * vx + vy * vy);
			vx *= tmpf;
			vy *= tmpf;

			ret.x = vx + cx;
			ret.y = vy + cy;
			ret.z = cz;

			return false;
		}

		return true;
	}

	public void calc2dto3dRecursive(double time, double scale, double depth, double length, boolean isNear, SegmentPoint prev)
	{
		LorvovikPoint pt;

		// The start point is placed at its scaled 2D position, at the given depth. Every other
		// point is solved from prev's 2D and cached 3D position, using length, the length of the
		// segment between them.
		if (prev == null)
		{
			pt = get2DPoint(time);
			putCached3DPoint(time, new Point3d(pt.x * scale, pt.y * scale, depth));
		}
		else
		{
			LorvovikPoint org2d = prev.get2DPoint(time);

			Utils.kassert(org2d != null);

			Point3d org = prev.getCached3DPoint(time);

			Utils.kassert(org != null);

			pt = get2DPoint(time);

			Point3d v = new Point3d();
			boolean isInLength = false;

			// The zFix option takes precedence over the near/far choice.
			if (OptionParameters.getInstance().isZFix())
			{
				isInLength = zFixPoint(org2d.x, org2d.y,
						pt.x, pt.y,
						org.x, org.y, org.z,
						length, scale, v);
			}
			else
			{
				if (isNear)
				{
					isInLength = nearPoint(org2d.x, org2d.y,
							pt.x, pt.y,
							org.x, org.y, org.z,
							length, scale, v);
				}
				else
				{
					isInLength = farPoint(org2d.x, org2d.y,
							pt.x, pt.y,
							org.x, org.y, org.z,
							length, scale, v);
				}
			}

			// over records that the 2D offset did not fit within the segment length.
			pt.over = !isInLength;

			pt.set3dPoint(v);
			putCached3DPoint(time, v);
		}

		// Walks up only while the parent has no 3D point yet, so the upward walk stops. The flag
		// is inverted because near describes a point relative to its parent, as set in
		// calc3dto2dRecursive, and here the direction runs from child to parent.
		if (parent != null)
		{
			if (parent.getCached3DPoint(time) == null)
			{
				parent.calc2dto3dRecursive(time, scale, depth, this.length, !pt.near, this);
			}
		}

		// The loop includes prev, so after an upward step the child it came from is solved again,
		// this time from its parent.
		for (int i = 0; i < childPoints.length; i++)
		{
			SegmentPoint sp = childPoints[i];

			sp.calc2dto3dRecursive(time, scale, depth, sp.getLength(), sp.get2DPoint(time).near, this);
		}
	}

	public void calc3dto2dRecursive(double time, double scale, Point3d org3d, Point2d org2d, SegmentPoint prev)
	{

		// This cache check ends the recursion, because each call spreads both to the children and
		// to the parent.
		if (getCached2DPoint(time) != null)
		{
			return;
		}

		Point3d org = getCached3DPoint(time);
		LorvovikPoint kp = new LorvovikPoint(0, 0);

		// near is true when this point lies at a greater z than its parent, and always true at the
		// root.
		if (parent != null)
		{
			Point3d porg = parent.getCached3DPoint(time);
			if (org.z <= porg.z)
			{
				kp.near = false;
			}
			else
			{
				kp.near = true;
			}
		}
		else
		{
			kp.near = true;
		}

		// Reverses the scaling of the 2D-to-3D step: org.x 2, org3d.x 1, scale 0.5 and org2d.x 10
		// give 12.
		kp.x = (org.x - org3d.x) / scale + org2d.x;
		kp.y = (org.y - org3d.y) / scale + org2d.y;

		putCached2DPoint(time, kp);

		for (int i = 0; i < childPoints.length; i++)
		{
			SegmentPoint sp = childPoints[i];

			if (sp == prev)
			{
				continue;
			}
			sp.calc3dto2dRecursive(time, scale, org3d, org2d, this);
		}

		if (parent != null)
		{
			SegmentPoint sp = parent;
			sp.calc3dto2dRecursive(time, scale, org3d, org2d, this);
		}
	}

	/**
	 * A work matrix reused on every call to calcPosition.
	 */
	Matrix4d myTrans = new Matrix4d();

	protected void calcPosition(double time, Matrix4d transform)
	{
		// Sets a translation by relpos and multiplies it into the caller's matrix in place. The
		// caller's matrix therefore ends up as this point's frame, and transforming the origin by
		// it gives the world position.
		myTrans.set(relpos);
		transform.mul(myTrans);

		Point3d pos = new Point3d();
		transform.transform(pos);

		putCached3DPoint(time, pos);
	}

	//////////////////////////////////////////
//	Key Frame Part
	//////////////////////////////////////////

	/**
	 * 現在の時刻のキーフレームポイントを削除する。
	 * @param time
	 * @param isRecursive　再帰的か
	 */
	public synchronized void removeKeyframe(double time, boolean isRecursive)
	{

		// Clears cached points for every time, not just this one, and then drops the keyframe at
		// this time.
		cached2DPoints.clear();
		cached3DPoints.clear();

		delete2DKeyframePoint(time);

		if (!isRecursive)
		{
			return;
		}
		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].removeKeyframe(time, isRecursive);
		}
	}

	/**
	 * 指定してない時刻のキーフレームポイントから再計算をするように全キャッシュを削除する。
	 * @param time
	 * @param isRecursive　再帰的か
	 */
	public synchronized void resetKeyframe(double time, boolean isRecursive)
	{
		// Clears cached points for every time while keeping keyframes, so the next read rebuilds
		// from them.
		cached2DPoints.clear();
		cached3DPoints.clear();

		if (!isRecursive)
		{
			return;
		}

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].resetKeyframe(time, isRecursive);
		}
	}

	//////////////////////////////////////////
//	Simulation Part
	//////////////////////////////////////////

	/**
	 * 再帰的に自分の子供全てを含めたもの全体をベクタに入れて返す。
	 * @param v
	 */
	public void getAllSegmentPointRecursive(Vector v)
	{
		// Pre-order: this point first, then each subtree in child order.
		v.addElement(this);

		for (int i = 0; i < childPoints.length; i++)
		{
			childPoints[i].getAllSegmentPointRecursive(v);
		}
	}

	/**
	 * セグメントの長さの割合
	 */
	public double lengthRatio = 0.5;

	/**
	 * セグメントの重さの割合
	 */
	public double weightRatio = 0.5;

	/**
	 * セグメントの重心を計算して返す。
	 * @param time
	 * @return
	 */
	public Point3d calcCoG(double time)
	{
		Vector pts = new Vector();

		this.getAllSegmentPointRecursive(pts);

		//重心を求める
		double totalRatio = 0;
		Point3d cog = new Point3d();

		if (pts.size() != 1)
		{
			for (int i = 0; i < pts.size(); i++)
			{
				SegmentPoint sp = (SegmentPoint)(pts.elementAt(i));

				// Only points that have children define segments. A point at (0,0,0) with one
				// child at (0,10,0) of ratio 0.46 places the segment's centre at (0,4.6,0).
				if (sp.childPoints.length == 0)
				{
					continue;
				}

				Point3d totcg = new Point3d();
				Point3d p1 = sp.get3DPoint(time);

				for (int j = 0; j < sp.childPoints.length; j++)
				{
					Point3d cg = new Point3d();
					Point3d p2 = sp.childPoints[j].get3DPoint(time);

					cg.sub(p2, p1);
					cg.scale(sp.childPoints[j].lengthRatio);
					cg.add(p1);

					totcg.add(cg);
				}

				//何を子供に持っているかだけ分かれば定義が分かる...
				totcg.scale(1.0 / sp.childPoints.length);
				// The children's ratios place the centre, and this point's weightRatio weighs the
				// averaged centre. The sum is divided by the total weight at the end.
				totcg.scale(sp.weightRatio);
				cog.add(totcg);

				totalRatio += sp.weightRatio;
			}
		}
		else
		{
			//先端のみ
			Vector3d v = top.getTranslation(time);
			cog.add(v);
		}

		if (totalRatio > 0)
		{
			cog.scale(1.0 / totalRatio);
		}

		return cog;

	}

	/**
	 * 自分と子供全ての情報を文字列で返す。
	 * @return
	 */
	public String toString()
	{
		// One line per point, in pre-order, with the top's name on each line, so top must be set.
		String ret = new String(name
				+ " top:" + top.getName()
				+ " rel:" + relpos
				+ " len:" + length
				+ "lR:" + lengthRatio
				+ "wR:" + weightRatio + "\n");

		for (int i = 0; i < childPoints.length; i++)
		{
			ret += childPoints[i].toString();
		}

		return ret;
	}

	/**
	 * ポリゴンの色の定数。
	 */
	protected static final Color DEFAULT_POLY_COLOR = Color.BLUE;

	/**
	 * このポリゴンの色
	 */
	protected Color polyColor = DEFAULT_POLY_COLOR;

	/**
	 * このポリゴンの色を返す。
	 * @return
	 */
	public Color getPolyColor()
	{
		return polyColor;
	}

	protected void removePoly()
	{
		// Sets the colour back to the default blue.
		polyColor = DEFAULT_POLY_COLOR;
	}

	/**
	 * kvh形式生成部分
	 *
	 * @param level
	 * @param sb
	 */
	protected abstract void appendKvhString(int level, StringBuffer sb,boolean isFixMode);

	/**
	 * 必要なセグメント構造に合うか調べる。
	 * 合えば相関する./mapに入れる。
	 * 調べる点は
	 * 	1.名前
	 * 	2.接続構造
	 * @param target	比較する異なる同じ型とは限らない点
	 * @param relation	相関するマップ
	 * @return
	 */
	protected boolean compStructure(SegmentPoint target, Map relation)
	{
		// Fails at the first difference and reports it on stderr. Names must match, then child
		// counts.
		if (!this.name.equals(target.name))
		{
			System.err.println("has different name.:" + this.name + " " + target.name);
			return false;
		}

		if (target.childPoints.length != childPoints.length)
		{
			System.err.println("the number of children differs."
					+ target.childPoints.length + " " + childPoints.length);
			return false;
		}

		for (int i = 0; i < this.childPoints.length; i++)
		{
			String name = this.childPoints[i].getName();
			SegmentPoint p = null;

			// Each child is paired with the first target child of the same name, so child order
			// does not matter.
			for (int j = 0; j < target.childPoints.length; j++)
			{
				if (target.childPoints[j].name.equals(name))
				{
					p = target.childPoints[j];
					break;
				}
			}

			if (p == null)
			{
				System.err.println("not found the segment with the same name.");
				return false;
			}

			if (!this.childPoints[i].compStructure(p, relation))
			{
				return false;
			}
		}
		// A parent is put in the map only after all its children. Pairs stored by subtrees that
		// matched stay in the map even if a later check fails.
		relation.put(this, target);

		return true;
	}

}
