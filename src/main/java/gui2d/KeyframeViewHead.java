/*
 * Draws the time ruler above the keyframe strip and maps clicks on it back to times, acting as the
 * first node of a chain of KeyframeView nodes that points to itself as head. update chooses a
 * segment point, either the selected one or the first top segment, and hands its 2D keyframe times
 * to relateKeyframe from index 0. draw must run drawXY first, because that step stores scale and
 * center_height, which drawActiveKeyframe, the mouse handler and the getScale and getCenter
 * accessors then read. A mouse press turns its x position into seconds and passes that time to the
 * slider.
 */
package gui2d;

import core.SegmentPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class KeyframeViewHead extends KeyframeView{

	TimeSlider slider;
	TimeSlider.KeyFrameDisplay display;
	
	/**
	 * Passes nulls to the superclass because the head has no keyframe of its own, and registers
	 * one mouse listener on the display per instance.
	 */
	public KeyframeViewHead(TimeSlider slider, TimeSlider.KeyFrameDisplay display) {
		super(null, null);
		head = this;
		createCachedInstants();
		this.slider = slider;
		this.display = display;
		
		this.display.addMouseListener(new MyMouseAdapter(this));
	}
	
	/**
	 * Holds the time drawn as the translucent marker; it changes only through setActiveTime.
	 */
	protected Double activeTime = new Double(0);
	
	public double getActiveTime(){
		return activeTime.doubleValue();
	}
	
	public void update(){
		SegmentPoint sp = SegmentPoint2D.getSelectedSegmentPoint(0);
		// When nothing is selected, the first top segment is used, so the strip still shows
		// keyframes whenever any segment exists.
		if(sp == null && SegmentPoint.getTopSegments().length > 0){
			sp = SegmentPoint.getTopSegments()[0];
		}
		// With no segment at all, the tail is cleared, so getTailTime returns 0 and
		// selectPreviousFromTail does nothing.
		if(sp == null){
			setTail(null);
			unrelateKeyframe();
			return;
		}
		Double[] keyframes = sp.get2DKeyframeTimes();
		relateKeyframe(keyframes, 0);
	}
	
	public void draw(Graphics g){
		drawXY(g);
		drawEachKeyframe(g);
		drawActiveKeyframe(g);
	}
	
	/**
	 * Tick spacings are counted in seconds, and HEIGHT_UNIT is the step in half-length between one
	 * tick rank and the next.
	 */
	public final int FONT_SIZE = 10;
	public final int HEIGHT_UNIT = 1;
	public final int SECOND = 1;
	public final int SECOND5 = SECOND * 5;
	public final int SECOND10 = SECOND5 * 2;
	public final int MINUTE = SECOND * 60;
	public final int MINUTE10 = MINUTE * 10; 
	public final int HOUR = MINUTE * 60;
	
	public final int[] ranks = new int[] { SECOND, SECOND5, SECOND10,
										   MINUTE, MINUTE10, HOUR};
	int center_height;
	double scale;
	
	/**
	 * Draws the axis, an optional movie-length bar and the tick marks with labels, and stores the
	 * pixels-per-second scale and the axis height for the other drawing steps.
	 */
	private void drawXY(Graphics g) {

		Graphics2D g2 = (Graphics2D) g;
		// anti aliasing はお好みで
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

		// 表示範囲
		double from_second = slider.getStartTime();
		double to_second = slider.getEndTime();
		
		// 表示サイズ，マージン込み
		Dimension dim = display.getSize();
		Insets inset = display.getInsets();
        // 実際に使っていいサイズ
        int width_range = dim.width - inset.left - inset.right;
        // 拡大縮小率
        scale = (double)width_range / (to_second - from_second);
        
        // 真ん中の線の高さ，マージンを無視
        center_height = dim.height - inset.top - inset.bottom - FONT_SIZE - ranks.length * HEIGHT_UNIT;
        
        if (		slider.movieFrame != null 
    			&&	slider.movieFrame.getPlayer() != null
    			&&	slider.movieFrame.isIsRealized()
        ){
        	double movie_length = slider.movieFrame.getMovieLength();
    		double draw_to = 0;
        	
        	// A gray band 6 pixels high is drawn on the axis from the range start to the movie end
        	// or the range end, whichever comes first; nothing is drawn if the movie ends before
        	// the range starts.
        	if(movie_length > from_second){
        		draw_to = movie_length >= to_second ? to_second : movie_length;
        		int draw_to_int = (int) ((draw_to - from_second) * scale);
        		Color movieColor = Color.gray;
        		g.setColor(movieColor);
            	g.fillRect(inset.left, center_height - 3, draw_to_int, 3*2);
        	}
        }
        // 線書く
        Color bgLineColor = Color.black;
		g.setColor(bgLineColor);
		g.fillRect(inset.left, center_height,
					width_range, HEIGHT_UNIT);
		
		// Picks the finest rank to draw: a scale of 10 gives ticks every second, 1 gives every 10
		// s, and 0.1 gives every minute.
		int stick_type;
		if(scale >= 3.0){
			stick_type = SECOND;
		}else if(scale >= 0.3){
			stick_type = SECOND10;
		}else if(scale >= 0.05f){
			stick_type = MINUTE;
		}else if(scale >= 0.005f){
			stick_type = MINUTE10;
		}else{
			stick_type = HOUR;
		}
		
		// 横軸のラベル設定
		double max_length_in_second = slider.getEndTime();
		Font thisFont = new Font("Arial", Font.PLAIN, FONT_SIZE); 
		g.setFont(thisFont);
		FontMetrics fontMetrics = g.getFontMetrics();
		//とりあえず最大数の幅で作成
		int lengthNeeded = fontMetrics.stringWidth(" " + max_length_in_second);
		
		// draw stick
        int from_int = (int)Math.ceil(from_second);
        int to_int = (int)Math.floor(to_second);
        // Starting half-length is 7 for the coarsest rank, shrinking by one per rank, so coarser
        // ticks stand longer.
        int height = 2 + HEIGHT_UNIT * (ranks.length - 1);
        
        // Marks seconds that already carry a label from a coarser rank, so finer ranks neither
        // redraw nor relabel them.
        boolean[] drawn = new boolean[to_int - from_int + 1];
        for(int i=0; i < drawn.length; ++i){
        	drawn[i] = false;
        }
        
        // Walks from hours down to seconds; ranks finer than stick_type only shorten the height
        // and draw nothing.
        for(int i=ranks.length-1; i >= 0; --i){
        	if(stick_type <= ranks[i]){
				// from_int 以上で最初の ranks[i] の倍数
				int tmp_from = (int)Math.ceil((float)from_int/(float)ranks[i]) * ranks[i];
				int pixel_between_stick = (int)((float)ranks[i] * scale);
				
				for(int j=tmp_from; j <= to_int; j+=ranks[i]){
					int x = inset.left + (int)(((float)j - from_second) * scale); 
					if(!drawn[j - from_int]){
						g.setColor(Color.black);
						g.drawLine(x, center_height - height, x, center_height + height);
						
						// A label is drawn only when the tick spacing in pixels fits the widest
						// label.
						if(lengthNeeded <= pixel_between_stick && j%ranks[i] == 0){
							int this_length = fontMetrics.stringWidth(String.valueOf(j)); 
							int this_height = fontMetrics.getAscent();
							
							Color fontColor = new Color(128, 128, 128);
							g.setColor(fontColor);
							g.drawString(String.valueOf(j), 
									  x - this_length/2, 
									  (center_height + this_height + height)
									);
							drawn[j - from_int] = true;
						}
					}
				}
				--height;
			}else{
				--height;
			}        	
        }
	}
	
	private void drawActiveKeyframe(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// anti aliasing はお好みで
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setColor(new Color(0, 0, 255, 128));
		
		// Converts activeTime to x with the scale stored by the last drawXY, offset by the left
		// inset.
		int pixel =  (int)(((activeTime.doubleValue() - head.getStartSec()) *
				                head.getScale()) + head.getInsets().left);
		// The marker is 3 pixels wide and three times the axis height tall.
		g.fillRoundRect(pixel, getInsets().top, getLineWidth(), getCenter()*3, 
						getLineWidth()/2, getLineWidth()/2);
 	}
	
	public void setActiveTime(double time){
		activeTime = new Double(time);
	}
	
	public void updateActiveTime(double time){
		slider.setActiveTime(time, true);
	}

	// head
	public void selectNextFromHead(){
		selectNext();
	}
        
	// tail
	public void selectPreviousFromTail(){
		// Does nothing while no keyframes are related.
		if(tail == null) return;
		tail.selectPrevious();
	}
	
	KeyframeView tail = null;
	
	protected void setTail(KeyframeView last){
		tail = last;
	}
        
	public double getTailTime() {
		if(tail == null) return 0;
		return tail.getTime();
	}

	protected Insets getInsets(){
		return display.getInsets();
	}
	protected double getStartSec(){
		return slider.getStartTime();
	}
	protected double getScale(){
		return scale;
	}
	protected int getCenter(){
		return center_height;
	}
	protected int getLineWidth(){
		return 3;
	}
	
	
	/**
	 * Converts a press within the inner width to seconds: left inset 5, x 105, scale 10 and start
	 * 2 give 12 s.
	 */
	public static class MyMouseAdapter extends MouseAdapter{

		final KeyframeViewHead owner;
		public MyMouseAdapter(KeyframeViewHead head){
			owner = head;
		}
		public void mousePressed(MouseEvent e) {
			int mousex = e.getPoint().x;
			// 座標が正しければ．
			if(		(mousex >= owner.getInsets().left)
				&&	(			mousex 
							<= owner.display.getSize().width - owner.getInsets().right)){
				// 座標を計算して，setActiveTimeを実行
                owner.updateActiveTime(
                		(		(   (double)((mousex - owner.getInsets().left)) 
									/ owner.getScale()	) 
								+	owner.getStartSec()
								));
			}
		}
	}
}
