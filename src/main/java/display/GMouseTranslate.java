/*
 * Turns Ctrl-drags into translation of a Java 3D TransformGroup and of a pivot group in step. Each
 * wakeup passes the newest AWT event to the MouseBehavior base class. When the switch is on and
 * the drag has Ctrl but not Shift, the current and previous mouse pixels are mapped through the
 * canvas image plate into virtual-world coordinates. Their difference is subtracted from both
 * translations, or added under INVERT_INPUT. An attached Frame3D then refreshes its 2D points and
 * the behavior re-arms on the mouse criterion.
 */
package display;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class GMouseTranslate extends MouseBehavior 
{

  Frame3D refFrame3d = null;
  /**
   * Gates all drag and press handling below; while false, events only reach the base class.
   */
  private boolean _switchOn = false;

  public void switchOn()
  {
    _switchOn = true;
  }
  public void switchOff()
  {
    _switchOn = false;
  }
  public boolean isSwitchOn()
  {
    return _switchOn;
  }

  private MouseBehaviorCallback callback = null;
  /**
   * Canvas used to map pixels into the image plate and to get the virtual-world to image-plate
   * transform.
   */
  Canvas3D c3d;
  Frame3D f3d;

  /**
   * Pivot group moved along with the target; it must be set through setTrans before the first
   * Ctrl-drag, as it is read without a null check.
   */
  TransformGroup centerOfCameraRotation;

  public GMouseTranslate( TransformGroup transformGroup ) 
  {
    super(transformGroup);
  }

  public GMouseTranslate() 
  {
    super(0);
  }

  public GMouseTranslate( int flags ) 
  {
    super( flags );
  }

  public void setFrame3D( Frame3D _f )
  {
    f3d = _f;
    // Takes the canvas from the Frame3D's _canvas field, replacing any value set earlier through
    // setCanvas3D.
    c3d = _f._canvas;
  }

  public void setCanvas3D( Canvas3D _c )
  {
    c3d = _c;
  }

  public void initialize() 
  {
    super.initialize();
    
    // Flag 2 inverts the input.
    if((flags & INVERT_INPUT) == INVERT_INPUT)
      invert = true;
  }

  public void processStimulus(Enumeration criteria) 
  {
    WakeupCriterion wakeup;
    AWTEvent[] evt;
    int id;
    int dx, dy;

    while(criteria.hasMoreElements()) 
    {
      wakeup = (WakeupCriterion) criteria.nextElement();
      if(wakeup instanceof WakeupOnAWTEvent)
      {
        evt = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
        if (evt.length > 0)
        {
          processMouseEvent( (MouseEvent)evt[evt.length - 1] );
          
          // Flag 1 selects manual wakeup.
          if( _switchOn &&
              ((buttonPress && ((flags & MANUAL_WAKEUP) == 0)) || 
               (wakeUp && ((flags & MANUAL_WAKEUP) != 0)) ) ) 
          {
            id = ((MouseEvent)evt[evt.length - 1]).getID();

            if(id  == MouseEvent.MOUSE_DRAGGED &&
               !((MouseEvent)evt[evt.length - 1]).isShiftDown() &&
               ((MouseEvent)evt[evt.length - 1]).isControlDown() )
            {
              x = ((MouseEvent)evt[evt.length - 1]).getX();
              y = ((MouseEvent)evt[evt.length - 1]).getY();

              dx = x - x_last;
              dy = y - y_last;

              // A delta of 50 pixels or more on either axis is skipped, as is the one drag after a
              // reset; for example dx = 60 only updates x_last and y_last.
              if( !reset && Math.abs( dy ) < 50 && Math.abs( dx ) < 50 ) 
              {
                transformGroup.getTransform(currXform);

                // Move the center
                centerOfCameraRotation.getTransform(trans);

                Point3d mouseInImagePlateCurr = new Point3d();
                Point3d mouseInImagePlatePrev = new Point3d();

                // Without a canvas, itov stays a copy of currXform and both points stay at the
                // origin, so their difference is zero and nothing moves.
                Transform3D itov = new Transform3D(currXform);
                if( c3d != null )
                {
                  c3d.getPixelLocationInImagePlate(x, y, mouseInImagePlateCurr);
                  c3d.getPixelLocationInImagePlate(x_last, y_last, mouseInImagePlatePrev);
                  c3d.getVworldToImagePlate( itov );
                }
                else
                  System.err.println( "GMouseTranslate : frame3d not found." );
                  
                // Transform the mouse position into the model coordinates.
                itov.invert();
                // The inverted transform maps image-plate points into virtual-world coordinates,
                // so the difference of the two points is the world displacement of the drag.
                itov.transform(mouseInImagePlateCurr);
                itov.transform(mouseInImagePlatePrev);
                
                // Calculate the amount of translation
                mouseInImagePlateCurr.sub(mouseInImagePlatePrev);

                Vector3d tv = new Vector3d();
                trans.get(tv);
                // Pivot and target get the same offset, so the pivot keeps its place relative to
                // the target.
                if( invert )
                  tv.add( mouseInImagePlateCurr );
                else
                  tv.sub( mouseInImagePlateCurr );
                trans.setTranslation( tv );

                currXform.get(tv);
                if( invert )
                  tv.add(mouseInImagePlateCurr);
                else
                  tv.sub(mouseInImagePlateCurr);
                currXform.setTranslation(tv);

                centerOfCameraRotation.setTransform(trans);

                transformGroup.setTransform(currXform);
                transformChanged( currXform );

                if(callback!=null)
                {
                  // The callback receives the TRANSLATE type code.
                  callback.transformChanged( MouseBehaviorCallback.TRANSLATE, currXform );
                }
              }
              else 
              {
                // Clears reset on any skipped drag, including one skipped only for being too
                // large.
                reset = false;
              }

              // Updated even for skipped drags, so the next delta starts from here.
              x_last = x;
              y_last = y;
            }
            else if(id == MouseEvent.MOUSE_PRESSED)
            {
              x_last = ((MouseEvent)evt[evt.length - 1]).getX();
              y_last = ((MouseEvent)evt[evt.length - 1]).getY();
            }

          }
        }

      }
    }

    if( f3d != null )
      f3d.update2DPoints();

    wakeupOn (mouseCriterion);
  }

  /** 
   * This method is called whenever the transformGroup's
   * transform is changed by this behavior.  
   */
  public void transformChanged( Transform3D transform )
  {
  }

  public void setupCallback( MouseBehaviorCallback callback ) 
  {
    this.callback = callback;
  }

  Transform3D trans = new Transform3D();
  public void setTrans( TransformGroup t )
  {
    centerOfCameraRotation = t;
  }

  public void resetTrans()
  {
    // Puts the pivot back to identity; the target's transform is left as it is.
    centerOfCameraRotation.getTransform(trans);
    trans.setIdentity();
    centerOfCameraRotation.setTransform( trans );
    
  }


}
