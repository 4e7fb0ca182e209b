/*
 * A tree node for one animation curve under a joint. data is the curve being edited, and
 * backupData is a snapshot that TreePanel.resetAll restores from and applyData refreshes. The node
 * also carries its visibility, color and the checkbox that TreePanel's renderer draws.
 */
package function;

import core.SegmentJoint;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeNodeAnimCurve extends DefaultMutableTreeNode {
	SegmentJoint segment;
	String name;
    boolean visible;
    Color color;
    BezierCurve data;
    /**
     * Copy taken at construction, so a reset before any apply returns to the initial curve.
     */
    BezierCurve backupData;


    JCheckBox check=new JCheckBox();
    JTree tree=null;
    TreePath treePath=null;

    //some drawing vars
    GeneralPath path=null;
    double pathScaleX=1.0;
    double pathScaleY=1.0;

    TreeNodeAnimCurve(SegmentJoint sj,String name,
                       BezierCurve csc,Color c,JTree tree) {
        this.segment=sj;
        this.name=name;
        visible=true;
        color=c;
        data=csc;
        backupData=csc.getCopy();

        check.setName(name);
        check.setSelected(true);
        check.setBackground(Color.WHITE);

        this.tree=tree;
        path=null;
    }

    /**
     * Flags the segment's top for a 3D update, if there is a segment, before replacing the backup.
     */
    void applyData() {
        if(segment!=null) segment.getTop().set3DUpdated();

        // copy to backup
        backupData = data.getCopy();
    }

    /**
     * Built once from the node's position at the first call and reused afterwards.
     */
    TreePath getTreePath() {
        if(treePath==null) {
            treePath=new TreePath(getPath());
        }
        return treePath;
    }

    /**
     * Returns null when the node has no visible row, for example under a collapsed joint.
     * Otherwise it returns only the row's vertical extent, with x and width zero.
     */
    Rectangle getBounds() {
        if (tree.getRowForPath(getTreePath()) < 0) {
            return null;
        }
        // 行の高さが一定でない(getRowHeight()が0の)Look&Feelでも行に合わせる
        Rectangle row=tree.getRowBounds(tree.getRowForPath(getTreePath()));
        return new Rectangle(0,row.y,0,row.height);
    }
}
