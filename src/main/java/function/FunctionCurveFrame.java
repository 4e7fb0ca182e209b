/*
 * Builds a single shared curve-editing frame on first request, sizes and places it from the screen
 * size, and binds keys to actions. Each action looks up the shared frame's graph panel, casts it
 * to FunctionCurvePanel, and calls one method on it. Keys reach the actions through a key-to-name
 * input map and a name-to-action action map on the main panel.
 */
package function;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class FunctionCurveFrame extends AnimationEditorFrame {
	
	private static FunctionCurveFrame mainFrame = null;

    /**
     * Built from chars, so these fire on the typed character rather than on a key press.
     */
    private static KeyStroke accel_showall = KeyStroke.getKeyStroke('a');
    private static KeyStroke accel_focuspart = KeyStroke.getKeyStroke('f');
    private static KeyStroke accel_del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    public static class ShowAllAction extends AbstractAction {

        public static final String actionName = "showall";
        final FunctionCurveFrame owner;

        ShowAllAction(FunctionCurveFrame frame) {
            super(actionName);
            owner = frame;
        }

        /**
         * Uses the shared frame's panel, so it relies on getInstance having run first.
         */
        public void actionPerformed(ActionEvent e) {
            ((FunctionCurvePanel) mainFrame.graphPanel).showAll();
        }
    }

    public static class FocusPartAction extends AbstractAction {

        public static final String actionName = "focuspart";
        final FunctionCurveFrame owner;

        FocusPartAction(FunctionCurveFrame frame) {
            super(actionName);
            owner = frame;
        }

        public void actionPerformed(ActionEvent e) {
            ((FunctionCurvePanel) mainFrame.graphPanel).focusSelected();
        }
    }

    public static class DeleteAction extends AbstractAction {

        public static final String actionName = "del";
        final FunctionCurveFrame owner;

        DeleteAction(FunctionCurveFrame frame) {
            super(actionName);
            owner = frame;
        }

        public void actionPerformed(ActionEvent e) {
            ((FunctionCurvePanel) mainFrame.graphPanel).deleteSelectedPoint();
        }
    }

    private AbstractAction showAllAction = new ShowAllAction(this);
    private AbstractAction focusPartAction = new FocusPartAction(this);
    private AbstractAction deleteAction = new DeleteAction(this);
    
	/**
	 * Synchronized so that concurrent first calls build and configure only one frame; later calls
	 * return the same frame.
	 */
	public static synchronized FunctionCurveFrame getInstance(){
		if(mainFrame == null){
			mainFrame = new FunctionCurveFrame();
			mainFrame.init(new FunctionCurvePanel());

			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension ss = tk.getScreenSize();
			// On a 1920x1080 screen this gives a 1344x540 frame placed at y = 510, in the lower
			// half of the screen.
			mainFrame.setSize(new Dimension(ss.width * 14 / 20, ss.height / 2));
			mainFrame.setLocation(0, ss.height / 2 - 30);
			mainFrame.graphPanel.adjustSize();

            InputMap im = new InputMap();
            im.put(accel_showall, ShowAllAction.actionName);
            im.put(accel_focuspart, FocusPartAction.actionName);
            im.put(accel_del, DeleteAction.actionName);
            // Replaces the panel's input map, so these keys fire while any child of the panel has
            // focus.
            mainFrame.mainPanel.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, im);
            ActionMap am = mainFrame.mainPanel.getActionMap();
            // Each name must match the string that the input map stores for its key.
            am.put(ShowAllAction.actionName, mainFrame.showAllAction);
            am.put(FocusPartAction.actionName, mainFrame.focusPartAction);
            am.put(DeleteAction.actionName, mainFrame.deleteAction);
            mainFrame.mainPanel.setActionMap(am);
		}
		return mainFrame;
	}
	
}
