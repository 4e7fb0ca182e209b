/*
 * A CommandPut whose operation deletes the current keyframe, keeping CommandPut's undo and redo
 * handling.
 */
package gui2d;

import java.awt.datatransfer.Transferable;

/**
 * 現在時刻のキーフレームを削除するコマンド。
 */
public class CommandDelete extends CommandPut {

    public CommandDelete(Selectable target) {
        super(target);
    }

    protected Transferable operate() {
        return target.delete();
    }
}
