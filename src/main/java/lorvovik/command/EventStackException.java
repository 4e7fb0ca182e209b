/*
 * Checked exception, with or without a message; callers must catch or declare it.
 */
package lorvovik.command;

public class EventStackException extends java.lang.Exception {
  public EventStackException() {
  }

  public EventStackException(String s) {
    super(s);
  }
}
