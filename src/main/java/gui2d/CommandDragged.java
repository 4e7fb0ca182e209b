/*
 * Undo record for a point drag. It is created with the state before the drag and receives the
 * final pose through setNewData once the drag ends. execute pastes that pose, and cancel restores
 * the earlier state.
 */
package gui2d;

import java.awt.datatransfer.Transferable;

import lorvovik.command.CancelCommandException;
import lorvovik.command.Command;
import lorvovik.command.ExecuteCommandException;

/**
 * 点をドラッグして変えた姿勢のコマンド。
 * ドラッグ開始時の状態とドラッグ後の姿勢を持つ。
 */
public class CommandDragged implements Command {
    private Selectable target;
    private Transferable oldData;
    private Transferable newData = null;

    public CommandDragged(Selectable target, Transferable oldData) {
        this.target = target;
        this.oldData = oldData;
    }

    public void setNewData(Transferable newData) {
        this.newData = newData;
    }

    /**
     * setNewData must be called first; execute passes newData to paste as it is, even when null.
     */
    public synchronized boolean execute() throws ExecuteCommandException {
        target.paste(newData);
        return true;
    }

    public synchronized boolean cancel() throws CancelCommandException {
        target.cancel(oldData);
        return true;
    }
}
