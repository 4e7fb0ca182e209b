/*
 * Toggle button whose tooltip is anchored at its own top-right corner, not under the pointer.
 */
package display;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

final class RestrictXButton extends JToggleButton{
Frame3D owner;
RestrictXButton(Frame3D owner){
	super();
	this.owner = owner;
	}

public Point getToolTipLocation(MouseEvent me) {
    return new Point( getWidth(), 0); }
    
}
