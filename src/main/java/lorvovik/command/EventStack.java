/*
 * Keeps an undo/redo history as one list of Command objects with a cursor: entries below the
 * cursor can be undone, and entries from the cursor up to the count can be redone. execute runs a
 * command, records it and notifies listeners; undo and redo move the cursor one step, calling
 * cancel or execute on the command they pass over. Recording a new command while redo entries
 * exist drops those entries. A single instance is expected: each constructor registers itself in
 * the static self, which getInstance returns.
 */
package lorvovik.command;

import java.util.Enumeration;
import java.util.Vector;

import util.Utils;

public class EventStack {
  /**
   * Listeners that get a CommandEvent after each do, undo, redo and state reset.
   */
  private Vector commandListenerBuf = new Vector();

  // エラーメッセージ。
  private static String _c_failedExecute = "操作実行に失敗しました。";
  private static String _c_failedCancel = "操作取り消しに失敗しました。";
  private static String _c_stackEmpty = "これ以上の取り消し操作はできません。";
  private static String _c_noRedoCommand = "これ以上のやり直し操作はできません。";

  // 現在のインスタンス。このクラスは唯一つしかインスタンスを作成しない。
  private static EventStack self = null;

  // インスタンスを返す。
  public static EventStack getInstance() {
    Utils.kassert(self != null);
    return self;
  }

  // コマンドが入っている配列。
  private Vector v_eventArray = null;

  // 配列にあるコマンドの数。
  private int i_noStackElement;

  // 現在のカーソルの位置。
  private int i_currentStackPos;

  public EventStack() {
    if (EventStack.this.v_eventArray != null) {
      EventStack.this.v_eventArray.clear();
    }
    // The list starts empty with count and cursor both zero, so nothing can be undone or redone
    // yet.
    EventStack.this.v_eventArray = new Vector();
    EventStack.this.i_noStackElement = 0;
    EventStack.this.i_currentStackPos = 0;
    // The constructor expects that no earlier instance exists, then becomes the one getInstance
    // hands out.
    Utils.kassert(self == null);
    self = this;
  }

  // 配列とカーソルの状態を引き継ぐ(配列は共有される)。
  public EventStack(EventStack e) {
    // Calls this() first, so the new object becomes the registered instance before it takes over
    // the given stack's list, cursor and count.
    this();
    v_eventArray = e.v_eventArray;
    i_currentStackPos = e.i_currentStackPos;
    i_noStackElement = e.i_noStackElement;
    e = null;
  }

  /**
   * 
   * @param aCommand
   *          Command コマンドをスタックに記録するだけ。
   * @return boolean
   * @exception EventStackException
   */
  public synchronized boolean pushCommand(Command aCommand)
      throws EventStackException {
    // カーソルの位置が配列数より小さい時、カーソルが指す位置からその先までのコマンドを取り消して配列を短くする。
    if (this.i_currentStackPos < this.i_noStackElement) {
      // Each pass removes at the cursor index, because later entries shift down; with 5 entries
      // and cursor 2 this removes 3 entries and leaves 2.
      for (int i = this.i_currentStackPos; i < this.i_noStackElement; i++) {
        this.v_eventArray.remove(this.i_currentStackPos);
      }

      // 配列の数を新しく置き換える。
      this.i_noStackElement = this.i_currentStackPos;
    }

    // 配列の末尾にコマンドを挿入する。
    this.v_eventArray.addElement(aCommand);

    // カウントをインクリメント。
    this.i_noStackElement++;
    // After a push the cursor always equals the count, so there is nothing to redo; pushCommand
    // only records and fires no listener event.
    this.i_currentStackPos++;

    return true;
  }

  public synchronized boolean doCommand(Command aCommand)
      throws EventStackException {
    // コマンドを実行。
    try {
      // The command runs before the list changes, so when it fails the history and cursor stay as
      // they were.
      aCommand.execute();
    }
    catch (ExecuteCommandException e) {
      throw new EventStackException(_c_failedExecute);
    }

    // カーソルの位置が配列数より小さい時、カーソルが指す位置からその先までのコマンドを取り消して配列を短くする。
    if (this.i_currentStackPos < this.i_noStackElement) {
      for (int i = this.i_currentStackPos; i < this.i_noStackElement; i++) {
        this.v_eventArray.remove(this.i_currentStackPos);
      }

      // 配列の数を新しく置き換える。
      this.i_noStackElement = this.i_currentStackPos;
    }

    // 配列の末尾にコマンドを挿入する。
    this.v_eventArray.addElement(aCommand);

    // カウントをインクリメント。
    this.i_noStackElement++;
    this.i_currentStackPos++;

    return true;
  }

  /**
   * コマンドをひとつ戻す。
   * 
   * @return boolean
   * @exception EventStackException
   *              配列の底に辿り着いた時、カーソルを下げられない時の例外.
   */
  public synchronized boolean undoCommand() throws EventStackException {
    // 配列の底にいる時、もはや戻せないのでエラー例外を投げる。
    if (this.i_currentStackPos <= 0) {
      throw new EventStackException(_c_stackEmpty);
    }

    // 現在カーソルが指しているコマンド。
    try {
      // The entry just below the cursor is the one most recently executed or redone.
      Command com = (Command) this.v_eventArray.get((this.i_currentStackPos - 1));

      // 対応する命令を取り消す。
      com.cancel();
    }
    catch (CancelCommandException e) {
      throw new EventStackException(_c_failedCancel);
    }

    // カーソルを一歩下げる。
    this.i_currentStackPos--;
    return true;
  }

  /**
   * コマンドをひとつ先に戻す。
   * 
   * @return boolean
   * @exception EventStackException
   */
  public synchronized boolean redoCommand() throws EventStackException {
    // これ以上Redoできないのでエラー例外を投げる。
    if (this.i_noStackElement <= this.i_currentStackPos) {
      throw new EventStackException(_c_noRedoCommand);
    }

    // カーソルの配列の先にあるコマンド。
    try {
      // The entry at the cursor is the one most recently undone.
      Command com = (Command) this.v_eventArray.get(this.i_currentStackPos);

      // コマンドを再実行する。
      com.execute();
    }
    catch (ExecuteCommandException e) {
      throw new EventStackException(_c_failedExecute);
    }

    // カーソルを一歩上げる。
    this.i_currentStackPos++;
    return true;
  }

  /**
   * 直前に積まれていたcommandをundoできるかを調べて帰す。
   * 
   * @return boolean
   */
  public boolean canUndoNext() {
    if (i_currentStackPos > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * 直前にundoしたcommandをredoできるかを調べる。
   * 
   * @return boolean
   */
  public boolean canRedoNext() {
    if (this.i_noStackElement > this.i_currentStackPos) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * 残り何回undoできるかを帰す。
   * 
   * @return int
   */
  public int getNumberOfRemainderUndo() {
    return this.i_currentStackPos;
  }

  /**
   * 残り何回redoできるかを帰す。
   * 
   * @return int
   */
  public int getNumberOfRemainderRedo() {
    // Entries between the cursor and the count: with 5 entries and cursor 2, three redos remain.
    return (this.i_noStackElement - this.i_currentStackPos);
  }

  /**
   * いわゆるstackを全部クリア処理する。
   * 
   * @return boolean
   */
  public synchronized boolean reset() {
    // The listener list is kept; only the history is emptied, and no event is fired.
    this.i_currentStackPos = 0;
    this.i_noStackElement = 0;
    this.v_eventArray.clear();
    return true;
  }

  /** 以下はIF ---------------------------------------------------------------- */

  /**
   * Undo an last command(エラー処理なし)
   */
  public void undo() {
    try {
      // The check prevents the empty-stack exception, and a failed cancel is silently ignored;
      // listeners are told only after a successful undo.
      if (canUndoNext()) {
        undoCommand();
        processCommandEvent(new CommandEvent(CommandEvent.COMMAND_UNDO));
      }
    }
    catch (EventStackException e) {
    }
  }

  /**
   * Redo an last command(エラー処理なし)
   */
  public void redo() {
    try {
      if (canRedoNext()) {
        redoCommand();
        processCommandEvent(new CommandEvent(CommandEvent.COMMAND_REDO));
      }
    }
    catch (EventStackException e) {
    }
  }

  /**
   * Undoやredoをする可能性を示すグラフィカルなボタンなどの状態の初期化をする。
   * 
   */
  public void stateReset() {
    processCommandEvent(new CommandEvent(CommandEvent.STATE_RESET));
  }

  /** イベント処理 */
  private void processCommandEvent(CommandEvent ce) {
    // Listeners are notified from a copy, so a listener that adds or removes listeners during
    // dispatch does not disturb this loop.
    Vector listen_ = (Vector) commandListenerBuf.clone();

    Enumeration enumeration = listen_.elements();
    while (enumeration.hasMoreElements()) {
      CommandListener com = (CommandListener) enumeration.nextElement();

      // Each listener gets exactly one callback chosen by the event's type.
      if (ce.isCommandDo()) {
        com.commandDone(ce);
      }
      else if (ce.isCommandUndo()) {
        com.commandUndone(ce);
      }
      else if (ce.isCommandRedo()) {
        com.commandRedone(ce);
      }
      else if (ce.isStateReset()) {
        com.commandStateReset(ce);
      }
    }
  }

  /**
   * コマンドを登録する。 コマンドの登録はすべてこのexecuteで行われるべきである。
   * 
   * @param com
   *          Command
   * @exception EventStackException
   */
  public void execute(Command com) throws EventStackException {
    try {
      doCommand(com);
    }
    catch (EventStackException e) {
      // When the command fails, it is rethrown before any COMMAND_DO event is sent.
      throw e;
    }
    processCommandEvent(new CommandEvent(CommandEvent.COMMAND_DO));
  }

  public void addCommandListener(CommandListener c) {
    commandListenerBuf.addElement(c);
  }

  public void removeCommandListener(CommandListener c) {
    commandListenerBuf.removeElement(c);
  }
}
