/*
 * An undoable cut. The first execute copies the target's pose to the clipboard, deletes the
 * keyframe and records the states before and after. Redo puts the same copy back on the clipboard
 * and reapplies the after state. cancel restores the before state.
 */
package gui2d;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

import lorvovik.command.CancelCommandException;
import lorvovik.command.Command;
import lorvovik.command.ExecuteCommandException;

/**
 * 現在時刻の姿勢をクリップボードに写し、キーフレームを削除するコマンド。
 */
public class CommandCut implements Command {
    private Selectable target;
    private Clipboard clipboard;
    private ClipboardOwner owner;
    private Transferable copied = null;  // 写した姿勢
    private Transferable oldData = null; // 操作前の状態
    private Transferable newData = null; // 操作後の状態

    public CommandCut(Selectable target, Clipboard clipboard, ClipboardOwner owner) {
        this.target = target;
        this.clipboard = clipboard;
        this.owner = owner;
    }

    public synchronized boolean execute() throws ExecuteCommandException {
        // newData is null only before the first execute, which separates the first run from redo.
        if (newData == null) {
            copied = target.copy();
            clipboard.setContents(copied, owner);
            oldData = target.delete();
            // The cast requires delete() to return a KeyframeSet. The after state is recorded for
            // the same bodies at that set's time.
            KeyframeSet old = (KeyframeSet)oldData;
            newData = new KeyframeSet(old.getTime(), old);
        } else {
            // Redo: スライダが動いていても操作した時刻の状態に戻す
            clipboard.setContents(copied, owner);
            target.cancel(newData);
        }
        return true;
    }

    public synchronized boolean cancel() throws CancelCommandException {
        target.cancel(oldData);
        return true;
    }
}
