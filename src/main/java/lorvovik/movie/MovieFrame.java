/*
 * Wraps a JMF Player so that still frames can be grabbed from it. openMovie builds a realized
 * player and requires a frame-grabbing control. It then prefetches and blocks until the player is
 * prefetched or controllerUpdate reports an error; waitSync and movieError are shared between
 * those two methods. Once isRealized is set, getImageKeyFrame seeks to the requested time, grabs
 * the buffer and copies it into a new image. closeMovie releases the player and clears the
 * controls, after which frames come back without an image.
 */
package lorvovik.movie;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.Buffer;
import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Time;
import javax.media.control.FrameGrabbingControl;
import javax.media.control.FramePositioningControl;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.swing.JFrame;

import util.Logger;

/**
 * JMFで動画を開き、指定した時刻のフレームを画像として取り出すウインドウ
 * (a window that opens a movie with JMF and gives the frame at a time as an image)
 */
public class MovieFrame extends JFrame implements ControllerListener
{
	Player player = null;
	FrameGrabbingControl frameGrabber = null;
	FramePositioningControl framePositioner = null;
	boolean isRealized = false;
	boolean movieError = false;
	Object waitSync = new Object();

	/**
	 * 動画ファイルを開いてprefetch状態にする
	 */
	boolean openMovie(File movieFile)
	{
		try
		{
			player = Manager.createRealizedPlayer(new MediaLocator(movieFile.toURL()));
		}
		catch(Exception e)
		{
			Logger.log("cannot open movie " + movieFile + " : " + e);
			player = null;
			return false;
		}
		frameGrabber = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");
		// A realized player without a grab control is treated as having no video track, and the
		// movie is refused.
		if(frameGrabber == null)
		{
			// no video track
			closeMovie();
			return false;
		}
		framePositioner = (FramePositioningControl) player.getControl("javax.media.control.FramePositioningControl");
		movieError = false;
		player.addControllerListener(this);
		player.prefetch();
		synchronized(waitSync)
		{
			try
			{
				// The wait rechecks every 100 ms, so a notify that comes before the wait starts
				// costs at most that delay. An interrupt ends the wait, and only movieError is
				// checked after it.
				while(!movieError && player.getState() < Controller.Prefetched)
					waitSync.wait(100);
			}
			catch(InterruptedException e)
			{
			}
		}
		if(movieError)
		{
			closeMovie();
			return false;
		}
		isRealized = true;
		return true;
	}

	public void controllerUpdate(ControllerEvent evt)
	{
		if(evt instanceof ControllerErrorEvent)
		{
			Logger.log("movie error " + evt);
			// The flag is set before notifyAll, so the waiting thread sees the error when it
			// wakes.
			movieError = true;
		}
		synchronized(waitSync)
		{
			waitSync.notifyAll();
		}
	}

	Component getVisualComponent()
	{
		if(player == null)
			return null;
		return player.getVisualComponent();
	}

	void closeMovie()
	{
		isRealized = false;
		if(player != null)
		{
			player.removeControllerListener(this);
			player.close();
		}
		player = null;
		frameGrabber = null;
		framePositioner = null;
	}

	public Player getPlayer()
	{
		return player;
	}

	public boolean isIsRealized()
	{
		return isRealized;
	}

	/**
	 * 動画の長さ(秒)
	 */
	public double getMovieLength()
	{
		if(player == null)
			return 0;
		Time duration = player.getDuration();
		// An unknown or missing duration reads as 0 seconds, the same as a closed movie.
		if(duration == null || duration == Player.DURATION_UNKNOWN)
			return 0;
		return duration.getSeconds();
	}

	/**
	 * 時刻timeのフレームを取り出す
	 */
	public synchronized ImageKeyFrame getImageKeyFrame(double time)
	{
		// The method is synchronized so that one caller's seek and grab are not split by another
		// caller's seek.
		Image image = null;
		if(isRealized && frameGrabber != null)
		{
			// seek by frame where the movie can (QuickTime misses a time inside its last frame)
			int frameNo = FramePositioningControl.FRAME_UNKNOWN;
			if(framePositioner != null)
				frameNo = framePositioner.mapTimeToFrame(new Time(time));
			if(frameNo != FramePositioningControl.FRAME_UNKNOWN)
				framePositioner.seek(frameNo);
			else
				player.setMediaTime(new Time(time));
			Buffer buf = frameGrabber.grabFrame();
			if(buf != null && buf.getFormat() instanceof VideoFormat)
			{
				Image frame = new BufferToImage((VideoFormat) buf.getFormat()).createImage(buf);
				if(frame != null)
				{
					// the renderer reuses its buffer: keep a copy of this frame
					image = new BufferedImage(frame.getWidth(null), frame.getHeight(null), BufferedImage.TYPE_INT_RGB);
					Graphics g = image.getGraphics();
					g.drawImage(frame, 0, 0, null);
					g.dispose();
				}
			}
		}
		// When the movie is not open or the grab gives no video image, the result carries a null
		// image with the requested time.
		return new ImageKeyFrame(image, time);
	}
}
