/*
 * Marks a leaf of the character skeleton and prints it as an End Site block that holds only an
 * offset. The constructor registers the leaf with its parent joint through relateChildEnd. In BVH
 * output a TYPE_DEPEND leaf is left out entirely, while KVH output keeps it with its name and tag.
 */
package core;

import javax.vecmath.Vector3d;

/**
 * キャラクタの終端を表すSegment点．
 */
public class SegmentPointEnd extends SegmentPoint{
	/**
	 * This is a separate private copy of the parent reference, used only to register with that
	 * parent during construction.
	 */
	private SegmentJoint parentJoint;	// 親へのジョイントへの参照

	/**
	 * コンストラクタ
	 * @param name Segment点名
	 * @param relPos 親への接続点に対する相対位置．
	 * @param parent 親に当たるSegment点．
	 * @param top このSegment点が属するSegmentPointTop．
	 */
	public SegmentPointEnd(String name, Vector3d relPos, SegmentJoint parent, SegmentPointTop top){
		super(name, relPos, parent);
		this.parentJoint = parent;
		// relateChildEnd is a different call from relateChildJoint, which SegmentPointBranch uses.
		parentJoint.relateChildEnd(this);
		this.top = top;
	}


	protected void appendKvhString(int indent, StringBuffer buf, boolean isKvh){
		// BVH形式では type 1 の終端は出力しない
		if (type == TYPE_DEPEND && !isKvh){
			return;
		}
		StringBuffer indentStr1 = new StringBuffer();
		StringBuffer indentStr2 = new StringBuffer();
		for (int i=0; i < indent; i++){
			indentStr1.append('\t');
		}
		for (int i=0; i < indent + 1; i++){
			indentStr2.append('\t');
		}

		buf.append(indentStr1);
		buf.append("End Site");
		// End Site names are written only in KVH output, because a BVH End Site line carries no
		// name.
		if (isKvh){
			buf.append(' ');
			buf.append(getName());
		}
		if (type == TYPE_DEPEND && isKvh){
			buf.append(" TYPE_DEPEND");
		}
		buf.append('\n');

		buf.append(indentStr1);
		buf.append("{\n");

		// No CHANNELS line is written, so an end adds no columns to the BVH motion rows;
		// getStringBvh counts only SegmentJoint instances for columns.
		buf.append(indentStr2);
		buf.append("OFFSET");
		buf.append('\t');
		buf.append(getRelpos().x);
		buf.append('\t');
		buf.append(getRelpos().y);
		buf.append('\t');
		buf.append(getRelpos().z);
		buf.append('\n');

		buf.append(indentStr1);
		buf.append("}\n");
	}

}
