/*
 * Zooms the scene held by a Java 3D TransformGroup by translating it along Z in proportion to
 * vertical mouse drags, and does so only after switchOn has been called. processStimulus takes the
 * last AWT event of each wakeup batch and passes it to the inherited processMouseEvent. A press
 * records the start position, and each Shift-only drag turns the vertical distance since the last
 * position into a Z offset scaled by z_factor. That offset is multiplied into the group's
 * transform, then reported to transformChanged and to the optional callback. After every batch the
 * linked Frame3D, if set, refreshes its 2D points, and the behavior re-arms itself on
 * mouseCriterion.
 */
package display;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Vector3d;

/**
 * Shift+drag moves the view along its own Z axis (zoom).
 * Plain drag is GMouseRotate's, Ctrl+drag GMouseTranslate's.
 */
public class GMouseZoom extends MouseBehavior 
{

  /**
   * Z units per pixel of vertical drag: a drag of 25 px gives 25 * 0.04 = 1.0. initialize negates
   * it under INVERT_INPUT, so a later setFactor also sets the sign.
   */
  double z_factor = .04;
  /**
   * Reused on every drag; only z is ever written, so x and y stay 0 and the step is a pure Z
   * translation.
   */
  Vector3d translation = new Vector3d();
  /**
   * Starts false, so drags change nothing until switchOn is called.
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

  /**
   * At most one callback; setupCallback replaces it, and null turns notifications off.
   */
  private MouseBehaviorCallback callback = null;
  /**
   * Optional; when null, processStimulus skips the 2D point refresh.
   */
  Frame3D f3d;

  public GMouseZoom(TransformGroup transformGroup) 
  {
    super(transformGroup);
  }

  /**
   * No flags, so wakeup is automatic on button press and the input is not inverted.
   */
  public GMouseZoom() 
  {
    super(0);
  }

  public GMouseZoom(int flags) 
  {
    super(flags);
  }

  public void setFrame3D(Frame3D _f)
  {
    f3d = _f;
  }

  public void initialize() 
  {
    super.initialize();

    // Flag 2 inverts the input.
    if((flags & INVERT_INPUT) == INVERT_INPUT)
    {
      invert = true;
      // Inversion does two things: it flips the sign of the factor, and through invert it also
      // switches the multiplication order in processStimulus.
      z_factor *= -1;
    }
  }

  public double getFactor()
  {
    return z_factor;
  }

  public void setFactor(double factor)
  {
    z_factor = factor;
  }

  public void processStimulus(Enumeration criteria) 
  {
    WakeupCriterion wakeup;
    AWTEvent[] evt;
    int id;
    int dy;

    while(criteria.hasMoreElements()) 
    {
      wakeup = (WakeupCriterion) criteria.nextElement();
      if(wakeup instanceof WakeupOnAWTEvent)
      {
        evt = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
        // Only the newest event of a batch is used. Intermediate drag positions are dropped, but
        // dy is measured from y_last, so the total vertical distance is kept.
        if (evt.length > 0)
        {
          // Lets MouseBehavior update its buttonPress and wakeUp state before the checks below
          // read them.
          processMouseEvent((MouseEvent)evt[evt.length-1]);

          // Flag 1 selects manual wakeup.
          if( _switchOn &&
              ((buttonPress && ((flags & MANUAL_WAKEUP) == 0)) ||
               (wakeUp && ((flags & MANUAL_WAKEUP) != 0))) )
          {
            // The same last event is cast and read again for its ID and, below, for its modifiers
            // and position.
            id = ((MouseEvent)evt[evt.length-1]).getID();

            if((id == MouseEvent.MOUSE_DRAGGED) &&
               ((MouseEvent)evt[evt.length-1]).isShiftDown() &&
               !((MouseEvent)evt[evt.length-1]).isControlDown())
            {
              x = ((MouseEvent)evt[evt.length-1]).getX();
              y = ((MouseEvent)evt[evt.length-1]).getY();

              // AWT y grows downward, so dragging down gives a positive dy. For example, from
              // y_last = 100 to y = 110, dy is 10 and z becomes 0.4.
              dy = y - y_last;

              // The first drag after a reset only records its position, so a stale y_last cannot
              // cause a jump.
              if(!reset)
              {
                // Reads the current transform, so each step builds on the previous zoom rather
                // than replacing it.
                transformGroup.getTransform(currXform);

                translation.z = dy * z_factor;
                transformX.set(translation);

                // the view moves along its own Z axis
                if(invert)
                  currXform.mul(currXform, transformX);
                else
                  currXform.mul(transformX, currXform);

                // The group is written before either notification, so listeners see the transform
                // already applied.
                transformGroup.setTransform(currXform);
                transformChanged(currXform);

                if(callback != null)
                  callback.transformChanged(MouseBehaviorCallback.ZOOM, currXform);
              }
              else
              {
                reset = false;
              }

              // Updated on the reset pass too, so the next drag measures from here.
              x_last = x;
              y_last = y;
            }
            else if(id == MouseEvent.MOUSE_PRESSED)
            {
              // Seeds the start point, so the first drag's dy is measured from the press position.
              x_last = ((MouseEvent)evt[evt.length-1]).getX();
              y_last = ((MouseEvent)evt[evt.length-1]).getY();
            }
          }
        }
      }
    }

    // Runs after every wakeup, including events that were not zoom drags.
    if( f3d != null )
      f3d.update2DPoints();

    // Without re-arming, the behavior would get no further mouse events.
    wakeupOn (mouseCriterion);
  }

  /** 
   * This method is called whenever the transformGroup's
   * transform is changed by this behavior.  
   */
  public void transformChanged(Transform3D transform)
  {
  }

  /**
   * Replaces any earlier callback.
   */
  public void setupCallback(MouseBehaviorCallback callback) 
  {
    this.callback = callback;
  }

}
