package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * 3D View창에 있는 버튼에 대한 툴팁을 위한 클래스 정의
 */
final class CenterCameraButton extends JButton{
Frame3D owner;
CenterCameraButton(Frame3D owner, String s){
	super(s);
	this.owner = owner;
}
public Point getToolTipLocation(MouseEvent me){
	// Returning a point puts the tooltip at the button's top-right corner, not under the cursor.
	return new Point( getWidth(), 0 );
	}
}
