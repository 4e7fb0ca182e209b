/*
 * A side panel that lists joints and, under each joint, its animation curves, while keeping
 * GraphPanel's curve list in step with the tree. init(gp) must run before any data is added,
 * because it creates the tree and addChild uses both the tree and gp. addDataSeries replaces a
 * curve of the same name under a joint or creates the joint. Mouse presses select curves, toggle
 * their visibility or open a Remove popup for a joint. The show-all checkbox sets every curve's
 * visibility, and MyRenderer draws each row with its checkbox and a gray selection highlight.
 */
package function;

import core.SegmentJoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import util.Resources;

public class TreePanel extends JPanel 
    implements MouseListener,ActionListener,TreeExpansionListener,
               ComponentListener {
    /**
     * Hidden root, because setRootVisible is false. Its children are TreeNodeJoint nodes, and
     * theirs are TreeNodeAnimCurve nodes.
     */
    DefaultMutableTreeNode top = new DefaultMutableTreeNode("Joint");
    DefaultTreeModel treemodel = new DefaultTreeModel(top);
    JTree tree;

    JCheckBox allBox = new JCheckBox();

    /**
     * Preferred size of the scroll pane. subsize is used for the show-all row above it.
     */
    Dimension size = new Dimension(120,380);
    Dimension subsize = new Dimension(120,20);

    /**
     * Joint last pressed in the tree, which the popup's Remove item acts on.
     */
    TreeNodeJoint selNode = null;
    /**
     * Curves that MyRenderer draws with a light gray background.
     */
    ArrayList selCurve=new ArrayList();

    GraphPanel gp;
    
    JScrollPane sp = null;
    
    JScrollPane getScrollPanel() {
    	return sp;
    }

    /**
     * Builds the show-all row above the scrolled tree and installs the custom renderer. The panel
     * listens to the tree for presses and expansion changes.
     */
    void init(GraphPanel gp) {
        this.gp=gp;

        setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

        tree = new JTree(treemodel);
        sp = new JScrollPane(tree);
        sp.setPreferredSize(new Dimension(size));            

        JPanel allPanel = new JPanel();
        allPanel.setPreferredSize(subsize);
        allPanel.setLayout(new BoxLayout(allPanel,BoxLayout.LINE_AXIS));
        allPanel.add(new JLabel(Resources.t.getString("label_show_all")));
        allPanel.add(Box.createHorizontalGlue());
        allPanel.add(allBox);
        allBox.addActionListener(this);
        add(allPanel);

        add(sp);

        treemodel.addTreeModelListener(new MyTreeModelListener());
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(false);
        tree.setRootVisible(false);
        tree.setCellRenderer(new MyRenderer(this));
        tree.addMouseListener(this);
        tree.addTreeExpansionListener(this);
        tree.addComponentListener(this);
    }

    /**
     * Example: when joint "arm" already has a curve "x", adding "arm"/"x" removes the old node and
     * appends the new one at the end. When no joint is named "arm", a new joint and its curve are
     * created.
     */
    public synchronized void addDataSeries(SegmentJoint sj,String main,String sub,
                               BezierCurve csc,Color c) {
        TreeNodeJoint node=null;
        TreeNodeAnimCurve child=null;

        for(int i=0;i<top.getChildCount();i++) {
            node=(TreeNodeJoint)top.getChildAt(i);
            if(node.name.equals(main)) {
                for(int j=0;j<node.getChildCount();j++) {
                    child=(TreeNodeAnimCurve)node.getChildAt(j);
                    if(child.name.equals(sub)) {
                    	// The loop stops right after the removal because the remaining children
                    	// have shifted index.
                    	removeChild(child);
                        break;
                    }
                }

                child=addChild(sj,sub,csc,c,node);
                break;
            }
            // Clearing node after each non-matching joint is what lets the null check below detect
            // that nothing matched. A match breaks out before reaching this line.
            node=null;
        }

        if(node==null) {
            node=new TreeNodeJoint(main);
            treemodel.insertNodeInto(node,top,top.getChildCount());
            child=addChild(sj,sub,csc,c,node);
        }

        if(gp!=null) {
            gp.repaint();
        }
    }

    /**
     * Inserts through the model so the JTree updates, expands the joint and the new row, and
     * registers the curve with the graph panel.
     */
    private TreeNodeAnimCurve addChild(SegmentJoint sj,String sub,
                                       BezierCurve csc,Color c,TreeNodeJoint node)
    {
        TreeNodeAnimCurve child = 
        		new TreeNodeAnimCurve(sj,sub,csc,c,tree);
        treemodel.insertNodeInto(child,node,node.getChildCount());

        tree.expandPath(new TreePath(node.getPath()));
        tree.expandPath(new TreePath(child.getPath()));
        gp.addCurve(child);
        return child;
    }
    
    /**
     * Removes the node from the model and unregisters its curve from the graph panel, so the tree
     * and the graph list stay in step.
     */
    private void removeChild(TreeNodeAnimCurve child) {
    	treemodel.removeNodeFromParent(child);
        tree.collapsePath(new TreePath(child.getPath()));
        gp.removeCurve(child);
    }

    /**
     * Restores each curve's control points from its backup. The graph panel then rebuilds its
     * drawing state and repaints.
     */
    public void resetAll() {
        TreeNodeJoint node=null;
        TreeNodeAnimCurve child=null;

        for(int i=0;i<top.getChildCount();i++) {
            node=(TreeNodeJoint)top.getChildAt(i);
            for(int j=0;j<node.getChildCount();j++) {
                child=(TreeNodeAnimCurve)node.getChildAt(j);
                child.data.resetPoints(
                    child.backupData.getCtrlPoints());
            }
        }

        if(gp!=null) {
            gp.resetAllCurve();
            gp.repaint();
        }
    }
    
    /**
     * Removes children from the last index backward, so each getChildAt index stays valid. Each
     * curve goes through removeChild before its joint is removed.
     */
    public synchronized void removeAll() {    	
	    DefaultMutableTreeNode node = null;
		while(top.getChildCount() > 0) {
			node = (DefaultMutableTreeNode)top.getChildAt(top.getChildCount()-1);
			while(node.getChildCount() > 0) {
				TreeNodeAnimCurve child = 
					(TreeNodeAnimCurve)node.getChildAt(node.getChildCount()-1);
				removeChild(child);
			}
			treemodel.removeNodeFromParent(node);
		}
    }

	/**
	 * Single-item popup. actionPerformed treats any JMenuItem source as this Remove item.
	 */
	private JPopupMenu createPopupMenu() {
	    JPopupMenu pop=new JPopupMenu();
	    JMenuItem deleteItem = new JMenuItem("Remove");
	    pop.add(deleteItem);
	    deleteItem.addActionListener(this);
	    return pop;
	}

	
	class MyTreeModelListener implements TreeModelListener {
	    public void treeNodesChanged(TreeModelEvent e) {}
	    public void treeNodesInserted(TreeModelEvent e) {}
	    public void treeNodesRemoved(TreeModelEvent e) {}
	    public void treeStructureChanged(TreeModelEvent e) {}
	}
	
	/**
	 * A left press on a curve row makes it the only selected curve, in both this tree and the
	 * graph. A press on a joint records it in selNode, and a right press also opens the popup.
	 * Presses on other nodes clear the selection.
	 */
	public void mousePressed(MouseEvent me) {
        gp.grabFocus();

        if(me.getSource()==tree) {
            TreePath sel=tree.getPathForLocation(me.getX(),me.getY());
            if(sel==null) {
                return;
            }

            Object o=sel.getLastPathComponent();

            if(o instanceof TreeNodeAnimCurve) {
                TreeNodeAnimCurve node=(TreeNodeAnimCurve)o;

                if((me.getModifiers()&InputEvent.BUTTON1_MASK)==
                    InputEvent.BUTTON1_MASK) {

                    // 79 is the preferred cell width that MyRenderer gives curve rows. A left
                    // press to the right of x 79 flips both the checkbox and the visible flag,
                    // while a press further left only selects.
                    if(me.getX()>79) {
                        node.check.setSelected(!node.check.isSelected());
                        node.visible=node.check.isSelected();
                    }
                    gp.setSelectedCurve(node);
                    selCurve.clear();
                    selCurve.add(node);
                    repaint();
                    gp.repaint();
                }

                return;
            }

            if(o instanceof TreeNodeJoint) {
                selNode=(TreeNodeJoint)o;

                if((me.getModifiers()&InputEvent.BUTTON3_MASK)==
                    InputEvent.BUTTON3_MASK) {

                    JPopupMenu pop=createPopupMenu();
                    pop.show(tree,me.getX(),me.getY());
                }
                return;
            } else {
                selCurve.clear();
            }
        }
	}
	public void mouseReleased(MouseEvent me) {
	}

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

	/**
	 * The show-all box sets every curve's checkbox and visible flag to its own state.
	 */
	public void actionPerformed(ActionEvent ae) {
        if(ae.getSource()==allBox) {
            boolean selected=allBox.isSelected();

            for(int i=0;i<top.getChildCount();i++) {
                TreeNodeJoint node = (TreeNodeJoint)top.getChildAt(i);

                for(int j=0;j<node.getChildCount();j++) {
                    TreeNodeAnimCurve child=
                        (TreeNodeAnimCurve)node.getChildAt(j);

                    child.check.setSelected(selected);
                    child.visible=selected;
                }
            }

            gp.repaint();
            repaint();
            return;
        }

        // Unregisters the joint's curves from the graph panel before removing the joint from the
        // model. It then clears the graph selection, because the selected curve may have been one
        // of them.
        if(ae.getSource() instanceof JMenuItem) {
            if(selNode==null) {
                return;
            }
            System.out.println("remove item:"+selNode.name);
            for(int j=0;j<selNode.getChildCount();j++) {
                gp.removeCurve((TreeNodeAnimCurve)selNode.getChildAt(j));
            }
            treemodel.removeNodeFromParent(selNode);
            tree.collapsePath(new TreePath(selNode.getPath()));
            selNode=null;
            
            gp.setSelectedCurve(null);
            
            gp.repaint();
        }
	}
	
	/**
	 * Expanding or collapsing moves rows, so the graph panel is redrawn to match.
	 */
	public void treeCollapsed(TreeExpansionEvent e) {
		gp.repaint();
	}
	
	public void treeExpanded(TreeExpansionEvent e) {
		gp.repaint();
	}

    boolean prevShown=false;

    public void componentMoved(ComponentEvent ce) {}

    public void componentHidden(ComponentEvent ce) {
    }
    public void componentShown(ComponentEvent ce) {
    }
    public void componentResized(ComponentEvent ce) {
    }

	/**
	 * Builds a fresh panel for every curve row, holding a colored name label, glue and the node's
	 * own checkbox. The checkbox therefore shows that node's current state. Joint rows get an
	 * indented label, and other values fall back to the default rendering.
	 */
	static class MyRenderer extends DefaultTreeCellRenderer {
		final TreePanel treePanel;

		MyRenderer(TreePanel panel) {
		    super();
		    treePanel=panel;
		}

		public Component getTreeCellRendererComponent(
		                    JTree tree,
		                    Object value,
		                    boolean sel,
		                    boolean expanded,
		                    boolean leaf,
		                    int row,
		                    boolean hasFocus) {
		    // Values that are not tree nodes get the renderer itself back, without being
		    // configured.
		    Component result=this;
		    if(value instanceof DefaultMutableTreeNode) {
		        if(value instanceof TreeNodeAnimCurve) {
		            TreeNodeAnimCurve node = (TreeNodeAnimCurve)value;
		            JLabel lab = new JLabel(node.check.getName());
		            lab.setForeground(node.color);
		            JPanel p=new JPanel();
		            p.setPreferredSize(new Dimension(79,10));
		            p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		            p.setBackground(Color.WHITE);
		            node.check.setBackground(Color.WHITE);
                    // Comparison is by identity, so only the exact node objects held in selCurve
                    // are highlighted.
                    for (int i=0;i<treePanel.selCurve.size();i++) {
                        if (treePanel.selCurve.get(i)==node) {
                            p.setBackground(Color.LIGHT_GRAY);
                            node.check.setBackground(Color.LIGHT_GRAY);
                            break;
                        }
                    }
		            p.add(lab);
		            p.add(Box.createHorizontalGlue());
		            p.add(node.check);
		            p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		            result=p;
		        } else if(value instanceof TreeNodeJoint) {
		            TreeNodeJoint node = (TreeNodeJoint)value;
		            JLabel lab = new JLabel("  "+node.name);
		            JPanel p=new JPanel();
		            p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		            p.setBackground(Color.WHITE);
		            p.add(lab);
		            p.add(Box.createHorizontalGlue());
		            p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		            result=p;
		        } else {
		            super.getTreeCellRendererComponent(
		                tree,value,sel,expanded,leaf,row,hasFocus);
		        }
		    }
		    return result;
		}
	}

    /**
     * Replaces the selection with one curve. addSelectedCurve ignores duplicates, and
     * clearSelectedCurve empties the selection. Each of the three repaints the tree so the
     * renderer updates the highlight.
     */
    public void setSelectedCurve(TreeNodeAnimCurve c) {
        selCurve.clear();
        selCurve.add(c);
        tree.repaint();
    }

    public void addSelectedCurve(TreeNodeAnimCurve c) {
        if (!selCurve.contains(c)) {
            selCurve.add(c);
        }
        tree.repaint();
    }

    public void clearSelectedCurve() {
        selCurve.clear();
        tree.repaint();
    }
}
