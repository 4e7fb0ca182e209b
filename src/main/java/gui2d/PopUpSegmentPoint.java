/*
 * Builds and reuses one right-click menu for the 2D segment points, with entries for near or far
 * mode, fixing or unfixing a root, and adding points to the animation editor. getInstance keeps a
 * single instance, points it at the latest top, refreshes which entries are enabled, and returns
 * the same JPopupMenu each time. Each handler reads the current time from that top when clicked
 * and works on SegmentPoint2D.selectedPoints, then marks every changed point's top as updated and
 * redraws the given top at that time.
 */
package gui2d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import util.LorvovikPoint;
import util.Resources;
import util.Utils;

public class PopUpSegmentPoint {
	
	// rightMenuを右クリック時に表示する．	
	static PopUpSegmentPoint self;
	JPopupMenu rightMenu = new JPopupMenu();
	JMenuItem near = new JMenuItem("Near");
	JMenuItem far;
	JMenuItem fix;
	JMenuItem cancelFix;
	JMenuItem animEditor; 

	SegmentPointTop2D top;
	
	/**
	 * Synchronized, so concurrent callers never build two instances; the top passed last is the
	 * one every handler uses.
	 */
	public synchronized static JPopupMenu getInstance(SegmentPointTop2D top){
		if(self == null){
			self = new PopUpSegmentPoint();
		}
		
		self.top = top;
		self.update();
		return self.rightMenu;
	}
	
	private PopUpSegmentPoint(){

		rightMenu.add(near);
		near.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				double time = top.getTime();
				// Locks the shared selection while iterating so it cannot change mid-loop; every
				// selected point gets the mode at this time.
				synchronized(SegmentPoint2D.selectedPoints){
					Iterator iter = SegmentPoint2D.selectedPoints.iterator();
					while(iter.hasNext()){
						SegmentPoint2D point = (SegmentPoint2D)iter.next();
						point.setNearFar(time, LorvovikPoint.NEAR);
						point.getTop().setIsUpdated(true);
					}
				}
				top.update(time);
			}
		});
		far = new JMenuItem("Far");
		rightMenu.add(far);
		far.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				double time = top.getTime();
				synchronized(SegmentPoint2D.selectedPoints){
					Iterator iter = SegmentPoint2D.selectedPoints.iterator();
					while(iter.hasNext()){
						SegmentPoint2D point = (SegmentPoint2D)iter.next();
						point.setNearFar(time, LorvovikPoint.FAR);
						point.getTop().setIsUpdated(true);
					}
				}
				top.update(time);
			}
		});
		
		
		fix = new JMenuItem(Resources.t.getString("menuitem_fixroot"));
		rightMenu.add(fix);
		fix.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Fixing needs exactly one selected point; other counts trigger kassert(false) and
				// change nothing.
				if(SegmentPoint2D.selectedPoints.size() != 1){
					Utils.kassert(false);
					return;
				}
				double time = top.getTime();
				// The single selected point is taken from the set's array form, since the set has
				// no index access.
				SegmentPoint2D point = (SegmentPoint2D)SegmentPoint2D.selectedPoints.toArray()[0];
				point.setFixed(time, true);
				point.getTop().setIsUpdated(true);
				top.update(time);
			}
		});
		
		cancelFix = new JMenuItem(Resources.t.getString("menuitem_unfixroot"));
		rightMenu.add(cancelFix);
		cancelFix.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(SegmentPoint2D.selectedPoints.size() != 1){
					Utils.kassert(false);
					return;
				}
				double time = top.getTime();
				SegmentPoint2D point = (SegmentPoint2D)SegmentPoint2D.selectedPoints.toArray()[0];
				point.setFixed(time, false);
				point.getTop().setIsUpdated(true);
				top.update(time);
			}
		});
		
		animEditor = new JMenuItem(Resources.t.getString("menuitem_addAnimEditor"));
		rightMenu.add(animEditor);
		animEditor.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				top.getTime();

				synchronized(SegmentPoint2D.selectedPoints){
					Iterator iter = SegmentPoint2D.selectedPoints.iterator();
					while(iter.hasNext()){
						SegmentPoint2D point = (SegmentPoint2D)iter.next();
						// Checks first that every selected point has a second 2D keyframe, at
						// index 1; one failure shows the dialog and adds no point at all.
						if(point.getCorePoint().get2DKeyframePointByIndex(1) == null){
							Utils.showMoreThan2frameDialog();
							return;
						}
					}
					// 全部の点にキーフレームが二つ以上あるときだけ加える
					iter = SegmentPoint2D.selectedPoints.iterator();
					while(iter.hasNext()){
						((SegmentPoint2D)iter.next()).addToAnimEditor();
					}
				}
			}
			
		});
	
	}
	
	/**
	 * Sets entry states from the current selection before the menu is shown.
	 */
	private void update(){
		// near
		if(SegmentPoint2D.selectedPoints.size() != 1){
			near.setEnabled(true);
			far.setEnabled(true);
		}else{
			SegmentPoint2D point = (SegmentPoint2D)SegmentPoint2D.selectedPoints.toArray()[0];
			double time = top.getTime();
			if(point.isNear(time)){
				// IF in near mode
				near.setEnabled(false);
				far.setEnabled(true);
			}else{
				near.setEnabled(true);
				far.setEnabled(false);
			}
		}
		
		// Fix and unfix are offered only for a single point, and then only the one that changes
		// its current state.
		if(SegmentPoint2D.selectedPoints.size() != 1){
			// 複数選択の場合は固定できない．
			fix.setEnabled(false);
			cancelFix.setEnabled(false);
		}else{
			SegmentPoint2D point = (SegmentPoint2D)SegmentPoint2D.selectedPoints.toArray()[0];
			double time = top.getTime();
			if(point.isFixed(time)){
				// IF fixed
				fix.setEnabled(false);
				cancelFix.setEnabled(true);
			}else{
				fix.setEnabled(true);
				cancelFix.setEnabled(false);
			}
		}
		
		animEditor.setEnabled(true);
	}

}
