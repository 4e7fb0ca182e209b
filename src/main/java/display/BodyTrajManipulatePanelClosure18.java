package display;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * 타이틀바를 이용해 설정창을 닫을때 어떻게 설정창을 닫을지(cancel)에 대한 리스너
 */
final class BodyTrajManipulatePanelClosure18 extends WindowAdapter{
	BodyTrajManipulatePanel owner;

	BodyTrajManipulatePanelClosure18(BodyTrajManipulatePanel owner){
		super();
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e){
		owner.pane.setValue("Cancel");
		owner.dialog.setVisible(false);
	}
}
