package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

/**
 * 3D View창에 있는 토글버튼에 대한 툴팁을 위한 클래스 정의
 */
final class PerspectiveProjectionButton extends JToggleButton{
Frame3D owner;
PerspectiveProjectionButton(Frame3D owner, String label){
	super(label);
	this.owner = owner;
}
public Point getToolTipLocation(MouseEvent me){
	// Returning a point puts the tooltip at the button's top-right corner, not under the cursor.
	return new Point( getWidth(), 0 );
	}
}
