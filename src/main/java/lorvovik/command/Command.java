package lorvovik.command;

public interface Command {
  /**
   * 
   * @return boolean cmdが実行できたかどうか。
   * @exception ExecuteCommandException
   */
  public abstract boolean execute() throws lorvovik.command.ExecuteCommandException;

  /**
   * 
   * @return boolean 取り消しできたかどうか。
   * @exception CancelCommandException
   */
  public abstract boolean cancel() throws lorvovik.command.CancelCommandException;
}
