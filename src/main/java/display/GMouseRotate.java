/*
 * Turns mouse drags into rotation of a Java 3D TransformGroup around a separate pivot group. Each
 * wakeup passes the newest AWT event to the MouseBehavior base class. When the switch is on and
 * the drag carries neither Ctrl nor Shift, the pixel delta becomes two angles. The target
 * transform is then rebuilt so it turns about the pivot's translation, and the pivot's orientation
 * turns by the same angles. After every wakeup any attached Frame3D or View3DPanel refreshes its
 * 2D points, and the behavior re-arms itself on the mouse criterion.
 */
package display;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;

import lorraNor.View3DPanel;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

public class GMouseRotate extends MouseBehavior 
{

  double x_angle, y_angle;
  /**
   * Radians of turn per pixel; at 0.005 a 100-pixel drag turns 0.5 rad.
   */
  double x_factor = .005;
  double y_factor = .005;
  /**
   * Gates all drag handling, including recording the press position; while false, events still
   * reach the base class.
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
  Frame3D f3d;
  private View3DPanel v3d;

  /**
   * Pivot group: its translation is the point the target orbits, and its orientation is turned
   * along with it. It must be set through setTrans before the first drag, as it is read without a
   * null check.
   */
  TransformGroup centerOfCameraRotation;

  public GMouseRotate(TransformGroup transformGroup) 
  {
    super(transformGroup);
  }

  public GMouseRotate() 
  {
    super(0);
  }

  public GMouseRotate(int flags) 
  {
    super(flags);
  }

  public void setFrame3D(Frame3D _f)
  {
    f3d = _f;
  }

  public void setView3DPanel(View3DPanel f)
  {
    v3d = f;
  }

  public void initialize() 
  {
    super.initialize();
    x_angle = 0;
    y_angle = 0;

    // Xmovement affects rotation about the Y-axis.
    // Ymovement affects rotation about the X-axis.
    // Flag 2 inverts the input.
    if((flags & INVERT_INPUT) == INVERT_INPUT)
    {
      // With INVERT_INPUT both factors are negated here; a later setFactor call overwrites them
      // and so drops the inversion.
      invert = true;
      x_factor *= -1;
      y_factor *= -1;
    }
  }

  public double getXFactor()
  {
    return x_factor;
  }

  public double getYFactor()
  {
    return y_factor;
  }

  public void setFactor(double factor)
  {
    x_factor = y_factor = factor;
  }

  public void setFactor(double xFactor, double yFactor)
  {
    x_factor = xFactor;
    y_factor = yFactor;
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
          // Only the newest event of the batch is used; the base class updates its button state
          // from it.
          processMouseEvent((MouseEvent)evt[evt.length-1]);
        
          // Flag 1 selects manual wakeup.
          if((buttonPress && ((flags & MANUAL_WAKEUP) == 0)) || (wakeUp && ((flags & MANUAL_WAKEUP) != 0))) 
          {
            id = ((MouseEvent)evt[evt.length-1]).getID();

            if(_switchOn)
            {
              // Ctrl or Shift drags are ignored here; Ctrl without Shift is the gesture
              // GMouseTranslate acts on.
              if((id  == MouseEvent.MOUSE_DRAGGED) &&
                 (!((MouseEvent)evt[evt.length-1]).isControlDown()) &&
                 (!((MouseEvent)evt[evt.length-1]).isShiftDown()))
              {

                x = ((MouseEvent)evt[evt.length-1]).getX();
                y = ((MouseEvent)evt[evt.length-1]).getY();

                dx = x - x_last;
                dy = y - y_last;
      
                // When reset is set, this drag only clears it and records the position, with no
                // rotation.
                if(!reset)
                {
                  // Vertical motion turns about X and horizontal about Y; with the default 0.005,
                  // dx = 20 gives y_angle = -0.1 rad.
                  x_angle = -dy * y_factor;
                  y_angle = -dx * x_factor;
      
                  transformX.rotX(x_angle);
                  transformY.rotY(y_angle);

                  // Move the center
                  centerOfCameraRotation.getTransform(trans);

                  // t is the pivot's translation; trans_org becomes the target's offset from it in
                  // world axes.
                  Vector3d t = new Vector3d();
                  trans.get(t);
                  transformGroup.getTransform(currXform);

                  Vector3d trans_org = new Vector3d();
                  currXform.get(trans_org);
                  trans_org.sub(t);

                  // mat keeps the target's rotation before setTranslation moves the target's
                  // origin onto the pivot.
                  Matrix3d mat = new Matrix3d();
                  currXform.get(mat);
                  currXform.setTranslation(t);
                 
                  // transform trans_org into the coordinate system 
                  // currXform
                  Transform3D tmptrans = new Transform3D(currXform);
                  // Inverting, transforming and inverting back leaves tmptrans as the target's
                  // rotation placed at the pivot, and trans_org expressed in the target's local
                  // axes.
                  tmptrans.invert();
                  tmptrans.transform(trans_org);
         
                  // invert back to the original transform
                  tmptrans.invert();
         
                  Transform3D trans3d = new Transform3D();
                  // mat is reset to identity, so trans3d is a pure translation by the local offset
                  // and currXform.set(mat) below restarts currXform from identity.
                  mat.setIdentity();
                  trans3d.set(mat);
                  trans3d.setTranslation(trans_org);
         
                  Transform3D tmp = new Transform3D();
                  tmp.setTranslation(t);
         
                  // The product reduces to T(t)·RY·R·RX·T(offset), where R is the old rotation:
                  // the target orbits the pivot, turning about a world Y axis through it and about
                  // its own X axis.
                  currXform.set(mat);
                  currXform.mul(tmp);
                  currXform.mul(transformY);
                  currXform.mulInverse(tmp);

                  currXform.mul(tmptrans);
                  currXform.mul(transformX);
                  currXform.mul(currXform,trans3d);

                  // Right-multiplying by pure rotations turns the pivot's orientation by the same
                  // angles while keeping its translation.
                  trans.mul(transformY);
                  trans.mul(transformX);

                  centerOfCameraRotation.setTransform(trans);
                  transformGroup.setTransform(currXform);
                  transformChanged(currXform);

                  if(callback != null)
                    callback.transformChanged( 1, currXform );
                }
                else 
                {
                  reset = false;
                }

                // Recorded even for a drag swallowed by reset, so the next delta starts here.
                x_last = x;
                y_last = y;
              }
              else if(id == MouseEvent.MOUSE_PRESSED)
              {
                // A press records the start point so the first drag delta is measured from it.
                x_last = ((MouseEvent)evt[evt.length-1]).getX();
                y_last = ((MouseEvent)evt[evt.length-1]).getY();
              }
            }
          }
        }

      }
    }

    // Runs after every wakeup, whether or not anything rotated.
    if( f3d != null )
      f3d.update2DPoints();

    if( v3d != null )
      v3d.update2DPoints();


    // A Java 3D behavior fires once per wakeupOn call, so re-arming keeps mouse events coming.
    wakeupOn (mouseCriterion);
  }

  /** 
   * This method is called whenever the transformGroup's
   * transform is changed by this behavior.  
   */
  public void transformChanged(Transform3D transform)
  {
  }

  public void setupCallback(MouseBehaviorCallback callback) 
  {
          this.callback = callback;
  }
  /**
   * Working copy of the pivot's transform, read, rotated and written back on each drag.
   */
  Transform3D trans = new Transform3D();
  public void setTrans(TransformGroup t)
  {
          centerOfCameraRotation = t;
  }

}
