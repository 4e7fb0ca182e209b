/*
 * Drawing mode for a BodyClickPanel that keeps a reference to its panel and draws nothing in draw.
 */
package gui2d;

import java.awt.Graphics;

import lorvovik.BodyClickPanel;

/**
 * BodyClickPanelの描画モード。
 */
public class BodyClickMode {
    private BodyClickPanel panel;

    public BodyClickMode(BodyClickPanel panel) {
        this.panel = panel;
    }

    /**
     * 背景と背景画像を描いた後に呼ばれる。このモードでは何も描かない。
     */
    public void draw(Graphics g) {
    }
}
