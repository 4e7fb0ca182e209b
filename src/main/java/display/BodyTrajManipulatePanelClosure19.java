package display;

import javax.swing.JOptionPane;

import util.Resources;

/**
 * 애니메이션을 저장하는 쓰레드용 클래스
 */
final class BodyTrajManipulatePanelClosure19 extends Thread{
BodyTrajManipulatePanel owner;

BodyTrajManipulatePanelClosure19(BodyTrajManipulatePanel owner){
	super();
	this.owner = owner;
	}

public void run(){
	Thread.yield();
	if(!owner.generateAvi.generate()){
		JOptionPane.showMessageDialog(owner, Resources.t.getString("err_openfile") + " " + owner.output.getFile(),
			Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
	owner.dialog.dispose();
	}
}
