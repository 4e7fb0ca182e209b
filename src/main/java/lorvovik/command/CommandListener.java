/*
 * Callback interface of four methods, each receiving a CommandEvent; extending the EventListener
 * marker interface identifies implementations as event listeners.
 */
package lorvovik.command;

import java.util.EventListener;

public interface CommandListener extends EventListener {
  /**
   * コマンドをこなした時に呼び出される。
   * 
   * @param com
   *          CommandEvent
   */
  public void commandDone(CommandEvent com);

  public void commandUndone(CommandEvent com);

  public void commandRedone(CommandEvent com);

  /**
   * コントロールのundo,redoなどの状態ボタンの状態をリセットしたい時に呼び出される。
   * 
   * @param com
   *          CommandEvent
   */
  public void commandStateReset(CommandEvent com);
}
