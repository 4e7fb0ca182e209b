/*
 * A Swing panel that steps a movie's playback time back or forward by a fixed amount and shows the
 * new position on a slider. Each button press records its direction in what and calls update.
 * update moves the shared BodyClickPanel's time, fetches the matching key frame from movieFrame
 * and hands it to that panel. It then places the slider in proportion to the movie length.
 * movieFrame must refer to a frame before either button is pressed.
 */
package lorvovik.movie;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;

import lorvovik.BodyClickPanel;
import lorvovik.Environment;

public class MovieControlPanel
	extends JPanel
{
	Icon forward = new ImageIcon(Environment.LORVOVIK_ICON + "stepforward.png");
	Icon back = new ImageIcon(Environment.LORVOVIK_ICON + "stepback.png");
	boolean FORWARD = true;
	boolean BACK = false;
	/**
	 * Direction of the last button press, compared against FORWARD and BACK in update.
	 */
	boolean what;
	MovieFileOpenFrame movieFrame;
	float TIME_STEP = 0.2F;
	JPanel controlPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Range 0 to 10000, starting at 0; update sets its position as a fraction of the movie length.
	 */
	JSlider slider = new JSlider(0, 10000, 0);
	JButton forwardb = new JButton();
	JButton backb = new JButton();

	/**
	 * Construct the panel
	 */
	public MovieControlPanel()
	{
		// Any failure during setup is only printed, so the panel may be left partly built.
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Component initialization
	 */
	private void jbInit()
		throws Exception
	{
		this.setLayout(borderLayout1);
		backb.setPreferredSize(
			new Dimension(back.getIconWidth(), back.getIconHeight()));
		backb.setIcon(back);
		backb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				backb_actionPerformed(e);
			}
		});
		forwardb.setPreferredSize(
			new Dimension(
				forward.getIconWidth(),
				forward.getIconHeight()));
		forwardb.setIcon(forward);
		forwardb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				forwardb_actionPerformed(e);
			}
		});
		controlPanel.add(backb, null);
		controlPanel.add(forwardb, null);
		this.add(controlPanel, BorderLayout.WEST);
		this.add(slider, BorderLayout.CENTER);

	}

	void backb_actionPerformed(ActionEvent e)
	{
		what = BACK;
		update();
	}
	void forwardb_actionPerformed(ActionEvent e)
	{
		what = FORWARD;
		update();
	}

	private void update()
	{
		BodyClickPanel bcp = BodyClickPanel.getInstance();
		// The start time comes from the shared panel, so each step builds on whatever time it
		// currently shows.
		float currentTime = (float) bcp.getTime();
		float length = (float) movieFrame.getMovieLength();
		if(what == BACK)
			currentTime -= TIME_STEP;
		else
			currentTime += TIME_STEP;
		// keep the time within the movie
		if(currentTime < 0)
			currentTime = 0;
		if(currentTime > length)
			currentTime = length;
		ImageKeyFrame imageKeyFrame;
		imageKeyFrame = movieFrame.getImageKeyFrame(currentTime);
		bcp.setImageKeyFrame(imageKeyFrame);
		bcp.updateTime(currentTime);
		bcp.resetZoom();
		bcp.repaint();
		int max = slider.getMaximum();
		int min = slider.getMinimum();
		// With min 0, max 10000, length 10 and time 2.2, val is (int)(10000 * 0.22) = 2200. If
		// length is 0, the time is clamped to 0 and 0/0 gives NaN, which casts to 0, leaving val
		// at min.
		int val = min + (int) ((max - min) * (currentTime / length));
		slider.setValue(val);
		slider.repaint();
	}

}
