/*
 * A Swing tree node that also holds a name string.
 */
package function;

import javax.swing.tree.DefaultMutableTreeNode;

class TreeNodeJoint extends DefaultMutableTreeNode {
	String name;

	TreeNodeJoint(String name) {
        // The name goes in its own field, not the node's user object.
        this.name=name;
    }
}
