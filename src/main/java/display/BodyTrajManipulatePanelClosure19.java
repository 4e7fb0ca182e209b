package display;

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
	owner.generateAvi.generate();
	owner.dialog.dispose();
	}
}
