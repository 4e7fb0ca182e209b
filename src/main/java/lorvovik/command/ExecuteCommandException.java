/*
 * Checked exception with an optional message, which callers must catch or declare.
 */
package lorvovik.command;

public class ExecuteCommandException extends java.lang.Exception {
  public ExecuteCommandException() {
  }

  public ExecuteCommandException(String s) {
    super(s);
  }
}
