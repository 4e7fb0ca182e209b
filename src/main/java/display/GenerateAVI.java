/*
 * Encodes frames from a BufferImageArray into a movie file using the Java Media Framework. A pull
 * data source with one stream hands each frame to a Processor as packed RGB ints, timestamped from
 * the frame rate. generate steps the Processor through configure and realize, picks the container
 * from the output file's extension and the track format from the selected name, then feeds a
 * DataSink until end of stream. Two monitors coordinate with JMF event threads: waitSync for state
 * changes reported to controllerUpdate, and waitFileSync for the end or error reported to
 * dataSinkUpdate. Progress and a remaining-time estimate are written into a JOptionPane as frames
 * are read.
 */
package display;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.j3d.RestrictedAccessException;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lorvovik.ParamConf;

import util.Resources;
import util.Utils;

public class GenerateAVI implements ControllerListener, DataSinkListener
{
  URL output;
  MediaLocator mediaLocator;
  BufferImageArray bufferImageArray=null;
  /**
   * Frames per second; the stream's format captures it when the stream is built, so setFrameRate
   * must come before generate or getSupportedFormats.
   */
  int frameRate = ParamConf.DEFAULT_AVI_FRAME_RATE;
  Component parent;
  int[] data;
  JOptionPane pane;
  /**
   * totalFrame must be non-zero before frames are read, since updateProgress divides by it;
   * curFrame counts frames read so far.
   */
  int totalFrame=0;
  int curFrame=0;
  String selectedFormat="";

  public GenerateAVI( BufferImageArray bufferImageArray )
  {
          this.bufferImageArray = bufferImageArray;
  }

  public GenerateAVI()
  {
  }

  public void setBufferedImageArray( BufferImageArray ba )
  {
          bufferImageArray = ba;
  }


  /**
   * Builds a throwaway Processor over the frame source, configures it with an AVI content
   * descriptor and returns what its one video track can encode to; an empty array means creating
   * or configuring it failed.
   */
  public Format[] getSupportedFormats()
  {
          Format[] f;
          ImageDataSource ids = new ImageDataSource(this);
          Processor p;
          try
          {
            p = Manager.createProcessor(ids);
          }
          catch (Exception e)
          {
            return new Format[0];
          }
          p.addControllerListener(this);
          p.configure();
          if(!waitForState(p,p.Configured))
          {
            return new Format[0];
          }
          p.setContentDescriptor(new ContentDescriptor(FileTypeDescriptor.MSVIDEO));
          TrackControl tc[] = p.getTrackControls();
          f = tc[0].getSupportedFormats();
          p.close();
          ids = null;
          return f;
  }

  public void init( URL output, String selformat )
  {
    // Must run before generate: the URL's file part picks the container, and selformat is matched
    // as a prefix of a format's string form.
    this.output = output;
    mediaLocator = new MediaLocator( output );
    selectedFormat = selformat;
  }

  public boolean generate()
  {
    ImageDataSource ids = new ImageDataSource(this);
    Processor p;

    try
    {
      p = Manager.createProcessor(ids);
    }
    catch (Exception e)
    {
      return false;
    }
    p.addControllerListener(this);

    // Put the Processor into configured state so the content descriptor can be set.
    p.configure();

    // Blocks until the Configured state or a ResourceUnavailableEvent.
    if(!waitForState(p,p.Configured))
    {
      return false;
    }

    String contentType;
    File fi = new File( output.getFile() );
    final String ext = Utils.getExtension( fi );
    // Any extension other than avi or mov shows the no-encoder dialog and ends the run.
    if( ext.compareTo( "avi" ) == 0 )
    {
      contentType = FileTypeDescriptor.MSVIDEO;
    }
    else if( ext.compareTo( "mov" ) == 0 )
    {
      contentType = FileTypeDescriptor.QUICKTIME;
    }
    else
    {
      // Unsupported file extension.
      Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
      JOptionPane.showMessageDialog(frame,
        Resources.t.getString("error_no_encoder"),Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
      p.close();
      return false;
    }

    p.setContentDescriptor(new ContentDescriptor(contentType));

    // Query for the processor for supported formats.
    // Then set it on the processor.
    TrackControl tcs[] = p.getTrackControls();
    Format f[] = tcs[0].getSupportedFormats();

    // The first format whose string form starts with selectedFormat is used; with no match, index
    // 0 is used.
    int selIndex = 0;
    for( int i = 0 ; i < f.length ; i ++ )
    {
      if( f[i].toString().startsWith( selectedFormat ) )
      {
        selIndex = i;
        break;
      }
    }

    if (f == null || f.length <= 0)
    {
      Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
      JOptionPane.showMessageDialog(frame,
        Resources.t.getString("error_no_encoder"),Resources.t.getString("error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    tcs[0].setFormat(f[selIndex]);


    // Once realized, the Processor offers the data output that createDataSink needs.
    p.realize();
    if(!waitForState(p,p.Realized))
    {
      return false;
    }

    DataSink dsink;
    if( (dsink = createDataSink(p, mediaLocator)) == null)
    {
      p.close();
      return false;
    }

    dsink.addDataSinkListener(this);
    // Cleared before starting so waitForFileDone blocks until dataSinkUpdate sees end of stream or
    // an error.
    fileDone = false;

    try
    {
      dsink.start();
      p.start();
    }
    catch (IOException e)
    {
      p.close();
      return false;
    }

    // End of stream follows the EOM buffer that read produces when the array runs out of images or
    // stopSavingFlag is set.
    waitForFileDone();
  
    // Cleanup.
    try
    {
      dsink.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    p.removeControllerListener(this);

    // fileSuccess starts true and is only set false by a DataSinkErrorEvent, after which it stays
    // false for this instance.
    return fileSuccess;
  }

  /**
   * Returns an opened sink for the Processor's output, or null when there is no output or creating
   * or opening the sink throws.
   */
  DataSink createDataSink(Processor p, MediaLocator outML)
  {
    DataSource ds;

    if ((ds = p.getDataOutput()) == null)
    {
      return null;
    }

    try
    {
      DataSink dsink = Manager.createDataSink(ds, outML);
      dsink.open();
      return dsink;
    }
    catch (Exception e)
    {
    }

    return null;
  }

  Object waitFileSync = new Object();
  boolean fileDone = false;
  boolean fileSuccess = true;
  /**
   * Waits in a loop, so a wakeup before fileDone is set just waits again; an interrupt ends the
   * wait early after printing the trace.
   */
  boolean waitForFileDone()
  {
    synchronized (waitFileSync)
    {
      try {
      while (!fileDone)
        waitFileSync.wait();
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
    }
    return fileSuccess;
  }


  Object waitSync = new Object();
  boolean stateTransitionOK = true;

  /**
   * States are ordered ints, so reaching any later state also ends the wait. stateTransitionOK
   * returns to true only on complete events, so after a ResourceUnavailableEvent later waits
   * return false at once.
   */
  boolean waitForState(Processor p, int state)
  {
    synchronized (waitSync)
    {
      try
      {
        while (p.getState() < state && stateTransitionOK)
          waitSync.wait();
      } 
      catch (Exception e)
      {
      }
    }
    return stateTransitionOK;
  }

  /**
   * Runs on a JMF thread; sets fileDone under waitFileSync and wakes waitForFileDone, also marking
   * failure on a sink error.
   */
  public void dataSinkUpdate(DataSinkEvent evt)
  {
    if (evt instanceof EndOfStreamEvent)
    {
      synchronized (waitFileSync)
      {
        fileDone = true;
        waitFileSync.notifyAll();
      }
    }
    else if (evt instanceof DataSinkErrorEvent)
    {
      synchronized (waitFileSync)
      {
        fileDone = true;
        fileSuccess = false;
        waitFileSync.notifyAll();
      }
    }
  }
  /**
   * Wakes waitForState on completed configure, realize or prefetch and fails it on
   * ResourceUnavailableEvent; at end of media the Processor is stopped and closed.
   */
  public void controllerUpdate(ControllerEvent evt)
  {

    if ((evt instanceof ConfigureCompleteEvent) ||
        (evt instanceof RealizeCompleteEvent) ||
        (evt instanceof PrefetchCompleteEvent))
    {
       synchronized (waitSync)
       {
        stateTransitionOK = true;
        waitSync.notifyAll();
       }
    }
    else if (evt instanceof ResourceUnavailableEvent)
    {
       synchronized (waitSync) {
         stateTransitionOK = false;
         waitSync.notifyAll();
       }
    }
    else if (evt instanceof EndOfMediaEvent)
    {
       evt.getSourceController().stop();
       evt.getSourceController().close();
    }
    else if (evt instanceof ControllerClosedEvent)
    {
    }
  }

  /**
   * Raw source over a single ImageSourceStream; connect, start and the other lifecycle calls have
   * nothing to do.
   */
  static class ImageDataSource extends PullBufferDataSource
  {
    final GenerateAVI owner;
    ImageDataSource(GenerateAVI avi)
    {
      owner = avi;
      streams = new ImageSourceStream[1];
      // The stream is an inner instance of the owner, so it reads the owner's bufferImageArray,
      // frameRate, progress fields and stop flag.
      streams[0] = avi.new ImageSourceStream();
    }
    ImageSourceStream[] streams;
    public void setLocator(MediaLocator source)
    {
    }
    public MediaLocator getLocator()
    {
      return null;
    }
    public String getContentType()
    {
        return ContentDescriptor.RAW;
    }
    public void connect()
    {
    }
    public void disconnect()
    {
    }
    public void start()
    {
    }
    public void stop()
    {
    }
    public PullBufferStream[] getStreams()
    {
      return streams;
    }
    public Time getDuration()
    {
        // Fixed 10-second duration, whatever the frame count.
        return new Time(10.0);
    }
    public Object[] getControls()
    {
        return new Object[0];
    }
    public Object getControl(String type)
    {
        return null;
    }
  }

  /**
   * Setting this true makes the next read end the stream.
   */
  boolean stopSavingFlag = false;

  class ImageSourceStream implements PullBufferStream
  {
    int width, height;
    VideoFormat format;
    int[] data;
    int nextImage = 0;
    boolean ended = false;
    int num = 0;

    public ImageSourceStream()
    {
      // Size is captured once, at construction; without an array, 320x240 is used.
      if( bufferImageArray != null )
      {
              width = bufferImageArray.getWidth();
              height = bufferImageArray.getHeight();
      }
      else
      {
              width = 320;
              height = 240;
      }
      Dimension dim = new Dimension(width,height);
      // One packed int per pixel, 24 bits, with masks placing red, green and blue where
      // BufferedImage.getRGB packs them.
      format = new RGBFormat(dim, 
                               Format.NOT_SPECIFIED,
                               Format.intArray,
                               frameRate,
                               24,
                               0xFF0000, 0xFF00, 0xFF);
    }

    public boolean willReadBlock()
    {
      return false;
    }

    synchronized public void read( Buffer buf) throws IOException
    {
      BufferedImage bufferredImage = null;
      boolean ok = false;
      // Retries without pause until getCurrentBufferImage stops throwing
      // RestrictedAccessException.
      while( !ok )
      {
        try
        {
          bufferredImage = bufferImageArray.getCurrentBufferImage();
          ok = true;
        }
        catch( RestrictedAccessException e )
        {
        }
      }
      // Advances the array even when the image just read is null.
      bufferImageArray.next();

      // A null image or the stop flag ends the stream with an empty EOM buffer.
      if(bufferredImage==null || stopSavingFlag)
      {
        buf.setEOM(true);
        buf.setOffset(0);
        buf.setLength(0);
        ended = true;
        return;
      }

      if( data==null)
      {
        // Allocated once and reused, so every buffer handed to JMF carries this same array.
        data = new int[width * height];
      }
      // Scan size is the image's own width; images are expected to be at least width by height.
      bufferredImage.getRGB( 0, 0, width, height, data, 0, bufferredImage.getWidth() );

      buf.setData(data);
      buf.setOffset(0);
      buf.setLength( data.length );
      buf.setFormat( format );
      buf.setFlags(buf.getFlags()|Buffer.FLAG_KEY_FRAME|Buffer.FLAG_RELATIVE_TIME);

      // Calculate the timestamp.
      long timestamp = (long) (num++*1.0/frameRate*1e9);
      // The timestamp is num / frameRate seconds in nanoseconds; at 15 fps the frame with num 30
      // is stamped 2,000,000,000 ns.
      buf.setTimeStamp( timestamp );

      // At 15 fps each frame lasts 66,666,666 ns after truncation.
      long duration = (long) (1.0/frameRate*1e9); // In nanoseconds
      buf.setDuration(duration);
      
      updateProgress();
    }

    long startTime = 0;

    /**
     * The first call records startTime and shows the unknown text. Later calls estimate remaining
     * seconds as remaining frames times elapsed ms over curFrame*1000. For example, totalFrame
     * 100, curFrame 20 and 10,000 ms elapsed give 80*10000/20000 = 40 s, shown as 0:00:40.
     */
    public void updateProgress()
    {
      final long curTime = System.currentTimeMillis();

      int estimate;
      int hr=0, min=0, sec=0;
      String minS = "";
      String secS = "";

      String remaining = Resources.t.getString("time_remaining")+" ";

      if( curFrame == 0 )
      {
        startTime = curTime;
        remaining += Resources.t.getString("unknown");
      }
      else
      {
        estimate = (int)(((totalFrame - curFrame)*(curTime-startTime))/(curFrame*1000));
        // Splits seconds into h:mm:ss; 3725 s gives 1 h, leaving 125 s, which is 2 min 5 s, shown
        // as 1:02:05.
        hr = estimate / 3600;
        estimate -= hr*3600;

        min = estimate / 60;
        sec = estimate % 60;

        minS = Integer.toString(min);
        secS = Integer.toString(sec);

        if(minS.length()==1) minS = "0"+minS;
        if(secS.length()==1) secS = "0"+secS;
        remaining += hr+":"+minS+":"+secS;
      }

      // Integer percent; a totalFrame of 0 would throw ArithmeticException here.
      int progress = curFrame*100/totalFrame;

      // curFrame stops rising once it reaches totalFrame, so progress stays at 100 for any extra
      // frames.
      if( progress==100 )
      {
        pane.setMessage( 
                Resources.t.getString("outputting_movie")+"\u3000"+progress+" %\n"+
                remaining);
      }
      else
      {
        pane.setMessage( 
                Resources.t.getString("outputting_movie")+"\u3000"+progress+" %\n"+
                remaining);
        curFrame ++;
      
      }
    }

    public Format getFormat()
    {
      return format;
    }

    public ContentDescriptor getContentDescriptor()
    {
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

    public long getContentLength()
    {
        return 0;
    }

    public boolean endOfStream()
    {
        return ended;
    }

    public Object[] getControls()
    {
        return new Object[0];
    }

    public Object getControl(String type)
    {
        return null;
    }

  }

  public void setFrameRate( int frameRate )
  {
          this.frameRate = frameRate; 
  }

  public Component getParent()
  {
    return parent;
  }

  public void setParent( Component parent )
  {
    this.parent = parent;
  }

  public boolean isStopSavingFlag()
  {
    return stopSavingFlag;
  }

  public void setStopSavingFlag( boolean stopSavingFlag )
  {
    this.stopSavingFlag = stopSavingFlag;
  }

  public void setOptionPane( JOptionPane p )
  {
          // updateProgress writes to this pane without a null check, so it must be set before
          // generate.
          pane = p;
  }
  
  public void setTotalFrame(int t)
  {
    totalFrame = t;
  }
}
