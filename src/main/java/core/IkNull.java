/*
 * An IkMode with no segment points and a null axis array, whose setAxis and calcRotation calls do
 * nothing.
 */
package core;

public class IkNull extends IkMode{

        public IkNull( SegmentJoint segment) {
                super( segment);
                p = new SegmentPoint[0];
                axis = null;
        }

        public void setAxis( double time) {

        }

        public void calcRotation( double t) {
                // Nothing
        }
}
