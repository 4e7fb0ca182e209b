/*
 * A toggle button that keeps its owning MainPanel and shows its tooltip beside its right edge,
 * level with its top.
 */
package lorvovik;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

final
    class STrackToggleButton extends JToggleButton {
    	final MainPanel owner;
    	STrackToggleButton(MainPanel _owner) {
    		owner = _owner;
    	}
    	public Point getToolTipLocation(MouseEvent m)
    	{
    		return new Point(this.getWidth(),0 );
    	}
    }
