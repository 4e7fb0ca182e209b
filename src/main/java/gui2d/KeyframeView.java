/*
 * Keyframe marks on the time slider, kept as a doubly linked list behind a head node whose time is
 * null. The head owns a pool of reusable nodes. relateKeyframe relinks pooled nodes to a new array
 * of times, and unrelateKeyframe cuts the list. Drawing and previous/next selection walk the links
 * and read the scale, offsets and current time from the head.
 */
package gui2d;

import java.awt.Color;
import java.awt.Graphics;

/**
 * タイムスライダ上のキーフレームの印ひとつ。
 * 先頭(KeyframeViewHead、時刻を持たない)からの双方向リストをつくる。
 */
public class KeyframeView {
    KeyframeViewHead head;
    Double time;
    KeyframeView prev;
    KeyframeView next = null;

    // 再描画のたびにつくり直さないように使い回すインスタンス(先頭だけが持つ)
    private KeyframeView[] cachedInstants;

    public KeyframeView(Double time, KeyframeView prev) {
        this.time = time;
        this.prev = prev;
    }

    /**
     * The head builds the pool. Other nodes reach it through head.getCachedInstant, and every
     * pooled node points to the same head.
     */
    void createCachedInstants() {
        cachedInstants = new KeyframeView[64];
        for (int i = 0; i < cachedInstants.length; i++) {
            cachedInstants[i] = new KeyframeView(null, null);
            cachedInstants[i].head = head;
        }
    }

    KeyframeView getCachedInstant(int index) {
        if (cachedInstants.length <= index) {
            // Growth at least doubles the pool. Example: with 64 nodes, index 64 grows it to 128,
            // and index 200 grows it to 201.
            KeyframeView[] news = new KeyframeView[Math.max(index + 1, cachedInstants.length * 2)];
            System.arraycopy(cachedInstants, 0, news, 0, cachedInstants.length);
            for (int i = cachedInstants.length; i < news.length; i++) {
                news[i] = new KeyframeView(null, null);
                news[i].head = head;
            }
            cachedInstants = news;
        }
        return cachedInstants[index];
    }

    /** この印より後ろを切り離す． */
    void unrelateKeyframe() {
        next = null;
    }

    /** keyframes[index]以降の時刻の印をこの印の後ろにつなぐ． */
    void relateKeyframe(Double[] keyframes, int index) {
        // Pool slot i always holds keyframes[i]. A node reused here loses its old links.
        KeyframeView last = this;
        for (int i = index; i < keyframes.length; i++) {
            KeyframeView view = head.getCachedInstant(i);
            view.time = keyframes[i];
            view.prev = last;
            view.next = null;
            last.next = view;
            last = view;
        }
        last.next = null;
        // When nothing was linked after the head, the tail is cleared rather than set to the head.
        head.setTail(last == head ? null : last);
    }

    void drawEachKeyframe(Graphics g) {
        g.setColor(Color.red);
        for (KeyframeView view = next; view != null; view = view.next) {
            view.drawKeyframe(g);
        }
    }

    private void drawKeyframe(Graphics g) {
        // Example: time 2.5 s, start 0, scale 40 px/s and left inset 10 give x = 110. The mark is
        // width wide and 4·width tall, centred on the line.
        int pixel = (int)(((time.doubleValue() - head.getStartSec()) *
                           head.getScale()) + head.getInsets().left);
        int width = head.getLineWidth();
        g.fillRect(pixel, head.getCenter() - width * 2, width, width * 4);
    }

    /** 現在時刻より後ろで最初のキーフレームを選ぶ． */
    void selectNext() {
        double active = head.getActiveTime();
        for (KeyframeView view = next; view != null; view = view.next) {
            // The 1e-6 margin skips a keyframe at the current time itself, so repeated presses
            // move on to the next one.
            if (view.getTime() > active + 1e-6) {
                head.updateActiveTime(view.getTime());
                return;
            }
        }
    }

    /** 現在時刻より前で最後のキーフレームを選ぶ． */
    void selectPrevious() {
        double active = head.getActiveTime();
        // Walks backwards from this node, itself included, and stops at the head, which is
        // recognised by its null time.
        for (KeyframeView view = this; view != null && view.time != null; view = view.prev) {
            if (view.getTime() < active - 1e-6) {
                head.updateActiveTime(view.getTime());
                return;
            }
        }
    }

    double getTime() {
        return time.doubleValue();
    }
}
