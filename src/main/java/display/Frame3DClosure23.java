package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class Frame3DClosure23 extends JButton{
Frame3D owner;

Frame3DClosure23(Frame3D parent){
	this.owner = parent;
	}

public Point getToolTipLocation(MouseEvent me){
	return new Point( getWidth(), 0 );
	}

}
