/*
 * Wraps one int code and gives one boolean test per predefined constant; a code matching no
 * constant makes all four tests return false.
 */
package lorvovik.command;

public class CommandEvent {
  /**
   * commandをdo.した時
   */
  public static final int COMMAND_DO = 101;
  /**
   * commandをundo.した時
   */
  public static final int COMMAND_UNDO = 102;
  /**
   * commandをredo.した時
   */
  public static final int COMMAND_REDO = 103;
  /**
   * コントロールの状態(undo.redoボタンなど)をリセットするのに使う。
   */
  public static final int STATE_RESET = 104;

  // 上の命令からのデータ。
  private int data;

  /**
   * Any int is accepted and kept unchanged; no range check is made.
   */
  public CommandEvent(int data) {
    this.data = data;
  }

  /**
   * Example: new CommandEvent(101) returns true here and false from the other three tests.
   */
  public boolean isCommandDo() {
    if (this.data == COMMAND_DO)
      return true;
    else
      return false;
  }

  public boolean isCommandUndo() {
    if (this.data == COMMAND_UNDO)
      return true;
    else
      return false;
  }

  public boolean isCommandRedo() {
    if (this.data == COMMAND_REDO)
      return true;
    else
      return false;
  }

  public boolean isStateReset() {
    if (this.data == STATE_RESET)
      return true;
    else
      return false;
  }
}
