/*
 * Owns the root of the body manager tree built from a top segment point and links its relations.
 * Painting, hit tests, lookup, reset and relative-position updates are forwarded to the root,
 * optionally followed by rescaling an attached 3D model.
 */
package gui2d.bodymanager;

import core.SegmentPointTop;

import gui3d.SegmentPointTop3D;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

public class SegmentJointBodyManagerTop {
    SegmentPointTop3D segTop3d = null;
    SegmentJointBodyManager root = null;

    public SegmentJointBodyManagerTop(SegmentPointTop segTop){
        root = SegmentJointBodyManager.makeInstance("PARSE STRING",segTop,null,this);
        root.makeRelationRecur();
    }
	public SegmentJointBodyManagerTop(SegmentPointTop segTop, SegmentPointTop3D segTop3d){
		this(segTop);
		this.segTop3d = segTop3d;
		// Pushes the 2D layout into the joints but leaves the 3D body scale unchanged.
		updateRelpos(false);
		System.err.println("SegmentJointBodyManagerTop new");
	}
	public Vector getContains(Point p){
		Vector v = new Vector();
		root.getContains(p,v);
		return v;
	}
	public void destroy(){
		root.destroy();
	}
	/**
	 * 相対位置を更新し、updateがtrueなら3Dモデルの体型も更新する。
	 *
	 * @param update
	 */
	public void updateRelpos(boolean update){
		root.updateRelpos();
		if ( segTop3d != null && update) {
			segTop3d.updateBodyScale();
		}
	}
	protected SegmentPointBodyManager findSegment(String name)
	{
		if ( root != null)	return root.findSegmentJointBodyManager(name);
		return null;
	}
	public void paint(Graphics2D graphics){
		root.paint(graphics);
	}

    /**
     * Restores every node, then writes the reset positions back and rescales the 3D model if one
     * is attached.
     */
    public void resetPos(){
    	root.resetRecur();
    	updateRelpos(true);
    }
}
