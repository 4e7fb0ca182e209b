/*
 * Snapshot of 2D keyframe points for each body at one time, used as clipboard content and as the
 * before and after state for undo. The constructors choose which bodies to include, and record
 * then fills in their points. undo writes the points back, and getTransferData hands out a copy
 * for pasting. Values are copied when recorded, by getKeyframes and by undo, so later edits do not
 * change a stored set and it can be applied again on redo.
 */
package gui2d;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import util.LorvovikPoint;

/**
 * KeyframeSetクラス。
 * ある時刻での、ボディ(SegmentPointTop2D)ごとの2Dキーフレームの点の組。
 * コピー・ペーストのデータと、Undoのための操作前の状態に使う。
 */
public class KeyframeSet implements Transferable {
    /** プロセス内のクリップボードで使うフレーバ */
    public static final DataFlavor keyframeSetFlavor =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
                       + ";class=gui2d.KeyframeSet", "KeyframeSet");

    private double time;
    // SegmentPointTop2D -> Map(SegmentPoint2D -> LorvovikPoint)
    // 値がnullの点はその時刻にキーフレームを持たなかった点
    private Map tops = new HashMap();

    /**
     * 選択されている点のボディ全体を記録する。
     * @param time 時刻
     * @param isPose trueなら表示されている姿勢(貼り付け用)、
     *               falseならキーフレームの有無を含めた状態(Undo用)
     */
    public KeyframeSet(double time, boolean isPose) {
        this.time = time;
        addSelectedTops();
        // record fills only bodies already present as keys, so the bodies must be added first.
        record(isPose);
    }

    /**
     * likeと同じボディの、時刻timeでの状態を記録する(Undo用)。
     */
    public KeyframeSet(double time, KeyframeSet like) {
        this.time = time;
        for (Iterator i = like.getTops().iterator(); i.hasNext();) {
            // Only the body keys come from like; record reads fresh points at this time.
            tops.put(i.next(), null);
        }
        record(false);
    }

    /**
     * topと選択されている点のボディの、時刻timeでの状態を記録する(Undo用)。
     */
    public KeyframeSet(double time, SegmentPointTop2D top) {
        this.time = time;
        tops.put(top, null);
        addSelectedTops();
        record(false);
    }

    /**
     * Used by getTransferData, which fills tops itself without recording.
     */
    private KeyframeSet(double time) {
        this.time = time;
    }

    private void addSelectedTops() {
        SegmentPoint2D[] points = SegmentPoint2D.getSelectedSegmentPoints();
        for (int i = 0; i < points.length; i++) {
            // Several selected points of one body collapse into one key, because tops is a map.
            tops.put(points[i].getTop(), null);
        }
    }

    private void record(boolean isPose) {
        for (Iterator i = getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            Map points = new HashMap();
            // getKeyframe fills points with this body's points. The values it stores are kept only
            // when isPose is true; otherwise the loop below overwrites them.
            top.getKeyframe(time, points, true);
            // 左右の表示切替で外されている点も記録する
            synchronized (top.unrelatedPoints) {
                for (Iterator j = top.unrelatedPoints.iterator(); j.hasNext();) {
                    ((SegmentPoint2D)j.next()).getKeyframe(time, points, true);
                }
            }
            if (!isPose) {
                // For the undo state, each value becomes a copy of the stored 2D keyframe point at
                // time, or null when the point has none. The null tells undo which points to
                // delete.
                for (Iterator j = points.entrySet().iterator(); j.hasNext();) {
                    Map.Entry e = (Map.Entry)j.next();
                    LorvovikPoint kp = ((SegmentPoint2D)e.getKey()).getCorePoint().get2DKeyframePoint(time);
                    e.setValue(kp == null ? null : new LorvovikPoint(kp));
                }
            }
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // the keySet iteration above stays valid.
            tops.put(top, points);
        }
    }

    public double getTime() {
        return time;
    }

    public Set getTops() {
        return tops.keySet();
    }

    /**
     * topの点とその2Dキーフレームの点の写しを返す。
     */
    public Map getKeyframes(SegmentPointTop2D top) {
        Map copy = new HashMap();
        Map points = (Map)tops.get(top);
        // A body that is not in the set, or was never recorded, gives an empty map.
        if (points == null) {
            return copy;
        }
        for (Iterator i = points.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            LorvovikPoint kp = (LorvovikPoint)e.getValue();
            copy.put(e.getKey(), kp == null ? null : new LorvovikPoint(kp));
        }
        return copy;
    }

    /**
     * 記録した状態に戻す。その時刻にキーフレームがなかったボディは
     * キーフレームを削除する。
     */
    public void undo() {
        for (Iterator i = getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            Map points = (Map)tops.get(top);
            // A null value under the body itself marks a body without a keyframe at time. All its
            // keyframes at time are then deleted rather than restored point by point.
            if (points.get(top) == null) {
                top.deleteKeyframes(time);
                continue;
            }
            for (Iterator j = points.entrySet().iterator(); j.hasNext();) {
                Map.Entry e = (Map.Entry)j.next();
                SegmentPoint2D sp = (SegmentPoint2D)e.getKey();
                LorvovikPoint kp = (LorvovikPoint)e.getValue();
                if (kp != null) {
                    // A copy is stored so that later edits of the keyframe leave this set
                    // unchanged and usable for redo.
                    sp.getCorePoint().put2DKeyframePoint(time, new LorvovikPoint(kp));
                } else {
                    sp.getCorePoint().delete2DKeyframePoint(time);
                }
                sp.setIsMoved();
            }
            top.setIsUpdated(true);
        }
    }

//--------------------------------------------------------------------------//
// Transferableの実装
//--------------------------------------------------------------------------//
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { keyframeSetFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return keyframeSetFlavor.equals(flavor);
    }

    /**
     * 現在時刻に置き直した姿勢を返す(現在時刻へのペースト用)。
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        Iterator i = getTops().iterator();
        // An empty set is returned as it is.
        if (!i.hasNext()) {
            return this;
        }
        // The copy takes its time from the first body's getTime(). getKeyframes gives each body
        // its own point copies, so repeated pastes from one clipboard share no point objects.
        KeyframeSet pose = new KeyframeSet(((SegmentPointTop2D)i.next()).getTime());
        for (i = getTops().iterator(); i.hasNext();) {
            SegmentPointTop2D top = (SegmentPointTop2D)i.next();
            pose.tops.put(top, getKeyframes(top));
        }
        return pose;
    }
}
