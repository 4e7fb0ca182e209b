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
     * 背景を塗る前に呼ばれるので、ここでは何も描かない。
     */
    public void draw(Graphics g) {
    }
}
