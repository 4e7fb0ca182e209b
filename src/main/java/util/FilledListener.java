/*
 * Callback pair that receives FilledEvent, one for becoming filled and one for becoming unfilled.
 */
package util;

public interface FilledListener {
  public void filled(FilledEvent e);
  
  public void unfilled(FilledEvent e);
}
