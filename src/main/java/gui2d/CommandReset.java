/*
 * A CommandPut whose operation resets the current pose, reusing CommandPut's undo and redo.
 */
package gui2d;

import java.awt.datatransfer.Transferable;

/**
 * 現在時刻の姿勢を初期状態に戻すコマンド。
 */
public class CommandReset extends CommandPut {

    public CommandReset(Selectable target) {
        super(target);
    }

    protected Transferable operate() {
        return target.reset();
    }
}
