/*
 * Pastes the clipboard pose into the target as an undoable command. The first execute reads the
 * clipboard in the KeyframeSet flavor and keeps the result, so redo pastes the same pose even if
 * the clipboard has changed. Each execute stores what paste returns, and cancel restores that
 * state.
 */
package gui2d;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import lorvovik.command.CancelCommandException;
import lorvovik.command.Command;
import lorvovik.command.ExecuteCommandException;

/**
 * クリップボードの姿勢を現在時刻に貼り付けるコマンド。
 */
public class CommandPaste implements Command {
    private Selectable target;
    private Clipboard clipboard;
    private Transferable newData = null; // 貼り付けた時刻の姿勢(Redoでも同じものを使う)
    private Transferable oldData = null;

    public CommandPaste(Selectable target, Clipboard clipboard) {
        this.target = target;
        this.clipboard = clipboard;
    }

    public synchronized boolean execute() throws ExecuteCommandException {
        if (newData == null) {
            Transferable contents = clipboard.getContents(this);
            if (contents == null) {
                throw new ExecuteCommandException("clipboard is empty");
            }
            try {
                // Asking for this flavor makes KeyframeSet.getTransferData return a re-timed copy.
                // Both read failures become ExecuteCommandException and leave newData null, so a
                // later execute reads the clipboard again.
                newData = (Transferable)contents.getTransferData(KeyframeSet.keyframeSetFlavor);
            } catch (UnsupportedFlavorException e) {
                throw new ExecuteCommandException(e.getMessage());
            } catch (IOException e) {
                throw new ExecuteCommandException(e.getMessage());
            }
        }
        oldData = target.paste(newData);
        return true;
    }

    public synchronized boolean cancel() throws CancelCommandException {
        // oldData stays null until a paste has run, so cancelling a command whose execute failed
        // does nothing.
        if (oldData != null) {
            target.cancel(oldData);
        }
        return true;
    }
}
