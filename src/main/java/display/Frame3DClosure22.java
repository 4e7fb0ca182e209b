package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class Frame3DClosure22 extends JButton{
Frame3D owner;
Frame3DClosure22(Frame3D owner){
	super();
	this.owner = owner;
}
public Point getToolTipLocation(MouseEvent me){
	return new Point( getWidth(), 0 );
	}
}
