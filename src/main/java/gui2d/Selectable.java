/*
 * Declares the editing operations a selectable object must offer, each passing its data as a
 * Transferable.
 */
package gui2d;

import java.awt.datatransfer.Transferable;

/**
 * Selectableインターフェース。
 * 選択されて編集可能となるクラスが実装するべきインターフェース。
 * Undo/Redoのためのインターフェースを定義する。
 *
 */
public interface Selectable {
    Transferable copy();
    Transferable paste(Transferable data);
    Transferable delete();
    Transferable put();
    Transferable reset();

    /**
     * Unlike the other operations, this one returns nothing and only receives data.
     */
    void cancel(Transferable data);

}
