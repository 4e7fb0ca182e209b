/*
 * Marks a branching joint in the character skeleton and prints it as a JOINT block with three
 * rotation channels. The constructor registers the joint with its parent. appendKvhString then
 * writes this block and recurses into every child at one deeper indent, so the text nests the same
 * way as the tree.
 */
package core;

import javax.vecmath.Vector3d;

/**
 * キャラクタの分岐部分を表すSegment点．
 */
public class SegmentPointBranch extends SegmentJoint{

	/**
	 * The parent link is kept in parentJoint, and relateChildJoint adds this joint to the parent's
	 * children, so the parent's own appendKvhString visits it.
	 */
	public SegmentPointBranch(String name, Vector3d relPos, SegmentJoint parent, SegmentPointTop top){
		super(name, relPos, parent);
		this.parentJoint = parent;
		parentJoint.relateChildJoint(this);
		this.top = top;
	}

	/**
	 * 親のSegment情報，全ての子のSegment情報を出力する．
	 * @param indent 文字列の先頭に付けるタブの数．
	 * @param buf 出力を書き込むStringBuffer．最終的な出力はこのバッファの中に入っている．
	 * @param isKvh KVH形式で出力する場合にはtrue．BVH形式で出力する場合にはfalse．
	 */
	protected void appendKvhString(int indent, StringBuffer buf, boolean isKvh){
		StringBuffer indentStr1 = new StringBuffer();
		StringBuffer indentStr2 = new StringBuffer();
		for (int i=0; i < indent; i++){
			indentStr1.append('\t');
		}
		for (int i=0; i < indent + 1; i++){
			indentStr2.append('\t');
		}

		buf.append(indentStr1);
		buf.append("JOINT");
		buf.append(' ');
		buf.append(getName());
		// The TYPE_DEPEND tag is written only in KVH output; BVH output gets a plain JOINT line
		// for every branch.
		if (type == TYPE_DEPEND && isKvh){
			buf.append(" TYPE_DEPEND");
		}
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
		// The rotation channels are listed in Z, X, Y order, and SegmentPointTop.getStringBvh
		// writes this joint's motion columns in that same order.
		buf.append("CHANNELS 3 ");
		buf.append("Zrotation ");
		buf.append("Xrotation ");
		buf.append("Yrotation ");
		buf.append('\n');

		// Children are printed inside this block's braces at indent + 1. Each child picks its own
		// block type (JOINT, End Site) through its overriding appendKvhString.
		for (int i = 0; i < childPoints.length; i++){
			childPoints[i].appendKvhString(indent + 1, buf, isKvh);
		}
		buf.append(indentStr1);
		buf.append("}\n");
	}
}
