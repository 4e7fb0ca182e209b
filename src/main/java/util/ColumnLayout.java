/*
 * Layout manager that stacks a container's children top to bottom at their preferred sizes. It
 * leaves a 5-pixel gap above the first child and after each child, and places each one
 * horizontally by the alignment chosen at construction. It keeps no per-component state, so the
 * add and remove hooks are empty and every pass reads the container's current children.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class ColumnLayout implements LayoutManager {

    // 中央配置,左詰め,右詰めのいずれを指定.
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    // 中央配置,左詰め,右詰めをクラス内に記憶.
    private int align_;

    public ColumnLayout () {
        align_ = CENTER;
    }

    public ColumnLayout (int align) {
        align_ = align;
    }

    // 本来は管理するコンポーネントを表す名前を追加する. 実装せず
    public void addLayoutComponent (String s, Component c) {
    }

    // 本来は指定したコンポーネントをマネージャー管理下から除く. 実装せず
    public void removeLayoutComponent (Component c) {
    }

    // 設定されたコンポーネントを含むコンテナが指定したサイズを
    // 保持するのに必要な大きさの最有力候補を返す.
    public Dimension preferredLayoutSize (Container target) {
        int width = 0;
        // The starting 5 and the 5 added per child match the gaps in layoutContainer; for children
        // 20 and 30 high the preferred height is 5+25+35=65.
        int height = 5;

        int count = target.getComponentCount();
        for(int i=0; i<count; i++)
        {
            Component comp = target.getComponent(i);
            Dimension size = comp.getPreferredSize();
            if(size.width > width)
                width = size.width;
            height += size.height + 5;
        }

        return new Dimension(width, height);
    }

    // preferredLayoutSize を参照.
    public Dimension minimumLayoutSize (Container target) {
        return new Dimension(0, 0);
    }

    // コンポーネントマネージャーは指定されたコンテナを配置する.
    public void layoutContainer (Container target) {
        int count = target.getComponentCount();
        int height = 5;
        int containerWidth = target.getSize().width;
        for(int i=0; i<count; i++)
        {
            Component comp = target.getComponent(i);
            Dimension dimension = comp.getPreferredSize();
            // Children are never stretched to the container width; each gets exactly its preferred
            // size.
            comp.setSize(dimension);

            int x = 0;
            // An align_ value other than the three constants leaves x at 0, the same as LEFT.
            switch (align_) {
            case CENTER:
                // Integer division puts an odd spare pixel on the right; a child wider than the
                // container gets a negative x.
                x = (containerWidth - dimension.width) / 2;
                break;
            case LEFT:
                x = 0;
                break;
            case RIGHT:
                x = containerWidth - dimension.width;
                break;
            }
            comp.setLocation(x, height);

            height += dimension.height + 5;
        }
    }

}
