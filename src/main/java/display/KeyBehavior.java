/*
 * Java 3D behavior that wakes on AWT key presses, sends each key event to the Ctrl+Z undo and
 * Ctrl+R redo checks on the shared EventStack instance, and for keys pressed without Ctrl selects
 * the refFrame3D button mapped to that key. initialize arms the wakeup, and processStimulus
 * re-arms it when it finishes so that later presses keep arriving.
 */
package display;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Node;
import javax.media.j3d.NodeReferenceTable;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnAWTEvent;

import lorvovik.command.EventStack;

public class KeyBehavior extends Behavior {

	/**
	 * Wakeup condition created once in initialize and reused by processStimulus for re-arming.
	 */
	private WakeupOnAWTEvent kpress = null;
	private TransformGroup trans = null;
	/**
	 * Frame whose buttons the plain keys select; only the two-argument constructor sets it.
	 */
	private Frame3D refFrame3D = null;

	public KeyBehavior(TransformGroup t) {
		this.trans = t;
	}

	public KeyBehavior(TransformGroup t, Frame3D f3d) {
		this.trans = t;
		refFrame3D = f3d;
	}

	public void initialize() {
		kpress = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);
		wakeupOn(kpress);
	}

	/**
	 * Each triggered criterion is cast to WakeupOnAWTEvent because that is the only condition this
	 * behavior registers; every KeyEvent in it passes the undo and redo checks before the tool
	 * switch.
	 */
	public void processStimulus(Enumeration criteria) {
		WakeupOnAWTEvent wevent = null;
		AWTEvent[] events = null;
		while (criteria.hasMoreElements()) {
			wevent = (WakeupOnAWTEvent) criteria.nextElement();
			events = wevent.getAWTEvent();
			for (int i = 0; i < events.length; i++) {
				if (events[i] instanceof KeyEvent) {
					KeyEvent e = (KeyEvent) events[i];
					// Ctrl+R redoes here, and because the switch below needs Ctrl to be released,
					// the same press never also selects the button mapped to plain R.
					processUndo(e);
					processRedo(e);
					int code = e.getKeyCode();
					// plain keys (without Ctrl) switch the active tool
					if ((e.getModifiers() & KeyEvent.CTRL_MASK) == 0) {
						switch (code) {
						case KeyEvent.VK_A:
							refFrame3D._restrictXButton.setSelected(true);
							break;
						case KeyEvent.VK_S:
							refFrame3D._restrictYButton.setSelected(true);
							break;
						case KeyEvent.VK_D:
							refFrame3D._restrictZButton.setSelected(true);
							break;
						case KeyEvent.VK_E:
							refFrame3D._tbIK.setSelected(true);
							break;
						case KeyEvent.VK_F:
							refFrame3D._tbFJoint.setSelected(true);
							break;
						case KeyEvent.VK_T:
							refFrame3D._tbGTrans.setSelected(true);
							break;
						case KeyEvent.VK_Q:
							refFrame3D._tbCamera.setSelected(true);
							break;
						case KeyEvent.VK_R:
							refFrame3D._tbTrans.setSelected(true);
							break;
						case KeyEvent.VK_W:
							refFrame3D._tbJoint.setSelected(true);
							break;
						}
					}
				}
			}
		}
		// Java 3D fires a behavior once per wakeupOn call, so without this line presses after the
		// first batch would be ignored.
		wakeupOn(kpress);
	}

	/**
	 * The copy is bound to the same trans but has no refFrame3D.
	 */
	public Node cloneNodeComponent(boolean forceDuplication) {
		KeyBehavior keyBehavior = new KeyBehavior(trans);
		keyBehavior.duplicateNode(this, forceDuplication);
		return keyBehavior;
	}

	@Override
	public void duplicateNode(Node node, boolean forceDuplication) {
		super.duplicateNode(node, forceDuplication);
	}

	public void updateNodeReference(NodeReferenceTable table) {
		super.updateNodeReferences(table);
		// After the base remapping, trans is pointed at its counterpart in the cloned scene graph.
		trans = (TransformGroup) table.getNewObjectReference(trans);
	}

	private void processUndo(KeyEvent e) {
		int modifiers = e.getModifiers();
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_Z) {
			// Only the CTRL_MASK bit is tested, so Ctrl+Shift+Z also undoes.
			if (((modifiers & KeyEvent.CTRL_MASK) != 0)) {
				EventStack.getInstance().undo();
			}
		}
	}

	private void processRedo(KeyEvent e) {
		int modifiers = e.getModifiers();
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_R) {
			if (((modifiers & KeyEvent.CTRL_MASK) != 0)) {
				EventStack.getInstance().redo();
			}
		}
	}
}
