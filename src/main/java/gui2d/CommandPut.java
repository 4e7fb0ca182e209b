/*
 * Template for undoable keyframe edits at the current time. operate() changes the target and
 * returns the before state, execute derives the after state from it, and cancel restores the
 * before state. Subclasses override only operate.
 */
package gui2d;

import java.awt.datatransfer.Transferable;

import lorvovik.command.CancelCommandException;
import lorvovik.command.Command;
import lorvovik.command.ExecuteCommandException;

/**
 * 現在時刻にキーフレームを打つコマンド。
 */
public class CommandPut implements Command {
    protected Selectable target;
    private Transferable oldData = null; // 操作前の状態
    private Transferable newData = null; // 操作後の状態

    public CommandPut(Selectable target) {
        this.target = target;
    }

    public synchronized boolean execute() throws ExecuteCommandException {
        if (newData == null) {
            oldData = operate();
            KeyframeSet old = (KeyframeSet)oldData;
            // A snapshot of the same bodies at the before state's time. It is taken after operate,
            // so it holds the result of the operation.
            newData = new KeyframeSet(old.getTime(), old);
        } else {
            // Redo: スライダが動いていても操作した時刻の状態に戻す
            target.cancel(newData);
        }
        return true;
    }

    /** 現在時刻への操作。操作前の状態を返す */
    protected Transferable operate() {
        return target.put();
    }

    public synchronized boolean cancel() throws CancelCommandException {
        target.cancel(oldData);
        return true;
    }
}
