package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * 툴팁버튼 클래스 정의  
 */
final class BodyTrajManipulatePanelClosure3 extends JButton{
BodyTrajManipulatePanel owner;
BodyTrajManipulatePanelClosure3(BodyTrajManipulatePanel owner){
	super();
	this.owner = owner;
}
public Point getToolTipLocation(MouseEvent me){
	return new Point( getWidth(), 0 ); 
	}
}
