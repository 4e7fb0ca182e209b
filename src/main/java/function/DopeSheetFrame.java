/*
 * Holds the single dope-sheet window, created lazily by getInstance. getInstance sizes and places
 * the window and binds the Delete key to a DeleteAction. The action forwards to the panel's
 * deleteSelectedPoint, so the graph panel passed to init must be a DopeSheetPanel.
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

/**
 * ドープシートのウィンドウ。
 */
public class DopeSheetFrame extends AnimationEditorFrame {

	private static DopeSheetFrame mainFrame = null;

    private static KeyStroke accel_del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    public static class DeleteAction extends AbstractAction {

        public static final String actionName = "del";
        final DopeSheetFrame owner;

        DeleteAction(DopeSheetFrame frame) {
            super(actionName);
            owner = frame;
        }

        /**
         * The cast holds because getInstance gives init a DopeSheetPanel.
         */
        public void actionPerformed(ActionEvent e) {
            ((DopeSheetPanel) owner.graphPanel).deleteSelectedPoint();
        }
    }

    /**
     * Built per instance with this as owner, so getInstance can register it after construction.
     */
    private AbstractAction deleteAction = new DeleteAction(this);

	public static synchronized DopeSheetFrame getInstance(){
		if(mainFrame == null){
			// init()の中でFunctionCurveFrameからここが呼ばれるので先に代入しておく
			mainFrame = new DopeSheetFrame();
			mainFrame.init(new DopeSheetPanel());

			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension ss = tk.getScreenSize();
			// 関数曲線エディタ(画面の下半分)の上に置く
			mainFrame.setSize(new Dimension(ss.width * 14 / 20, ss.height / 2 - 30));
			mainFrame.setLocation(0, 0);
			mainFrame.graphPanel.adjustSize();

            // A fresh map with no parent replaces mainPanel's map for this condition. Delete then
            // fires whenever focus is anywhere inside mainPanel.
            InputMap im = new InputMap();
            im.put(accel_del, DeleteAction.actionName);
            mainFrame.mainPanel.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, im);
            ActionMap am = mainFrame.mainPanel.getActionMap();
            am.put(DeleteAction.actionName, mainFrame.deleteAction);
            mainFrame.mainPanel.setActionMap(am);
		}
		return mainFrame;
	}

}
