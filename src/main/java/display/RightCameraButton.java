/*
 * Unlabelled button whose tooltip appears at its top-right corner, x = width in button
 * coordinates.
 */
package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

final class RightCameraButton extends JButton{
Frame3D owner;
RightCameraButton(Frame3D owner){
	super();
	this.owner = owner;
}
public Point getToolTipLocation(MouseEvent me){
	return new Point( getWidth(), 0 );
	}
}
