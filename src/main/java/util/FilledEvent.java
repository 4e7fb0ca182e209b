/*
 * Event that only carries the component whose filled state changed, for FilledListener.
 */
package util;

import java.awt.Component;

public class FilledEvent {
  private Component comp_;
  
  public FilledEvent (Component comp) {
    comp_ = comp;
  }
  public Component getComponent(){
    return comp_;
  }
}
