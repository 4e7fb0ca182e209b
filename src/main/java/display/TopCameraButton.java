/*
 * Button created without a label; its tooltip is placed at its own top-right corner.
 */
package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class TopCameraButton extends JButton{
Frame3D owner;

TopCameraButton(Frame3D parent){
	this.owner = parent;
	}

public Point getToolTipLocation(MouseEvent me){
	return new Point( getWidth(), 0 );
	}

}
