/*
 * Opens a movie in its own window and links it to one of two targets, chosen by the constructor.
 * With a BodyManagerFrame, the movie's first frame becomes that frame's front background image.
 * Otherwise this window registers on the main time slider, closing any earlier movie, and gives
 * the body panel the frame at the panel's current time. close undoes whichever link was made and
 * disposes the window; the window's close button goes through it.
 */
package lorvovik.movie;

import gui2d.TimeSlider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;

import lorvovik.BodyClickPanel;
import lorvovik.MainPanel;
import lorvovik.bodymanager.BodyManagerFrame;

/**
 * 参照動画のウインドウ。開いた動画のフレームを2Dボディの背景(またはBodyManagerFrameの正面画像)に渡す
 * (the reference movie window: hands the movie's frames to the 2D body's background,
 *  or to the body manager's front image)
 */
public class MovieFileOpenFrame extends MovieFrame
{
	MovieControlPanel movieControlPanel = new MovieControlPanel();
	BodyClickPanel bodyClickPanel = null;
	TimeSlider timeSlider = null;
	BodyManagerFrame bodyManagerFrame = null;

	/**
	 * 動画をメインウインドウの2Dボディの背景として開く
	 */
	public MovieFileOpenFrame(File movieFile)
	{
		bodyClickPanel = BodyClickPanel.getInstance();
		timeSlider = MainPanel.getInstance().getTimeSlider();
		open(movieFile);
	}

	/**
	 * 動画を体型操作ウインドウの正面画像として開く
	 */
	public MovieFileOpenFrame(File movieFile, BodyManagerFrame bodyManagerFrame)
	{
		this.bodyManagerFrame = bodyManagerFrame;
		open(movieFile);
	}

	private void open(File movieFile)
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// If the movie cannot be opened, the window keeps only its control panel, is neither
		// titled nor packed, and no background is set.
		if(!openMovie(movieFile))
			return;
		setTitle(movieFile.getName());
		Component visual = getVisualComponent();
		if(visual != null)
			getContentPane().add(visual, BorderLayout.CENTER);
		if(bodyManagerFrame != null)
		{
			// Only the frame at time 0 is handed over, once, when the movie opens.
			bodyManagerFrame.getBodyPanelFront().setBackgroundImage(getImageKeyFrame(0).getImage(), true);
		}
		else
		{
			// the previous movie is closed
			if(timeSlider.movieFrame != null)
				timeSlider.movieFrame.close();
			// Registering here makes this window the one that close later recognises as the
			// slider's current movie.
			timeSlider.movieFrame = this;
			bodyClickPanel.setImageKeyFrame(getImageKeyFrame(bodyClickPanel.getTime()));
			bodyClickPanel.repaint();
			timeSlider.repaint();
		}
		pack();
	}

	private void jbInit()
		throws Exception
	{
		movieControlPanel.movieFrame = this;
		// With the default close action disabled, the window listener's close does the unlinking
		// before dispose.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(movieControlPanel, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	/**
	 * 動画を閉じ、背景画像を消す
	 */
	public void close()
	{
		closeMovie();
		if(bodyManagerFrame != null)
		{
			bodyManagerFrame.movieClosed();
		}
		else if(timeSlider != null && timeSlider.movieFrame == this)
		{
			timeSlider.movieFrame = null;
			bodyClickPanel.clearBgImage();
			timeSlider.repaint();
		}
		dispose();
	}
}
