/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package lorvovik.command;

public class CancelCommandException extends java.lang.Exception {
  public CancelCommandException() {
  }

  public CancelCommandException(String s) {
    super(s);
  }
}
