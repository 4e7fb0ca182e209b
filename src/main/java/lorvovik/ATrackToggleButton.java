/*
 * A toggle button that keeps its owning MainPanel and shows its tooltip beside its right edge,
 * level with its top.
 */
package lorvovik;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

final
    class ATrackToggleButton extends JToggleButton {
    	final MainPanel owner;
    	ATrackToggleButton(MainPanel _owner) {
    		owner = _owner;
    	}
    	public Point getToolTipLocation(MouseEvent m)
    	{
    		return new Point(this.getWidth(),0 );
    	}
    }
