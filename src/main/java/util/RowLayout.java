/*
 * Places a container's children in one left-to-right row at their preferred sizes, with a 5-pixel
 * gap before each child and after the last. The preferred width and the actual placement use the
 * same order and spacing. The alignment only sets each child's vertical position.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * <code>JComponent</code>を横方向に順に並べるレイアウト。
 * 垂直方向に関しては、ＣＥＮＴＥＲ、ＴＯＰ、ＢＯＴＴＯＭの
 * いずれかの位置に寄せられる。
 */
public class RowLayout implements LayoutManager
{

/** 垂直方向中央揃え */
	public static final int CENTER = 0;
/** 垂直方向上寄せ */
	public static final int TOP	= 1;
/** 垂直方向下寄せ */
	public static final int BOTTOM = 2;

	/**
	 * Vertical alignment, one of CENTER, TOP or BOTTOM; any other value leaves every child at y 0.
	 */
	private int	align_;

/** 
 * デフォルトコンストラクタ（垂直方向センタリング）。 
 */
	public RowLayout()
	{
		align_	= CENTER;
	}

/**
 * 垂直方向の位置を指定して<code>RowLayout</code>を生成する。
 * @param	align	位置のパラメータ（CENTER/TOP/BOTTOM）
 */
	public RowLayout( int align )
	{
		align_	= align;
	}

/**
 * @param	name	<code>Component</code>の名前
 * @param	comp	<code>Component</code>
 */
	public void addLayoutComponent( String name, Component comp ) {}

/**
 * @param	comp	<code>Component</code>
 */
	public void removeLayoutComponent( Component comp ) {}

	public Dimension preferredLayoutSize( Container target )
	{
		// Starts at the left margin, and each child adds its width plus a gap, so widths 40 and 60
		// give 5 + 45 + 65 = 115.
		int width	= 5;
		// The height is the tallest child's, with no vertical margin.
		int height	= 0;

		int count	= target.getComponentCount();
		for ( int i = 0; i < count; i++ ) {
			Component comp	= target.getComponent( i );
			Dimension size	= comp.getPreferredSize();
		
			if ( size.height > height ) {
				height	= size.height;
			}

			width	+= size.width + 5;
		}

		return new Dimension( width, height );
	}

	public Dimension minimumLayoutSize( Container target )
	{
		return new Dimension( 0, 0 );
	}

	public void layoutContainer( Container target )
	{
		int count		= target.getComponentCount();
		int width		= 5;
		int containerHeight	= target.getSize().height;

		for ( int i = 0; i < count; i++ ) {
			Component comp	= target.getComponent( i );
			Dimension dimension	= comp.getPreferredSize();
		
			comp.setSize( dimension );

			int y	= 0;
			switch ( align_ ) {
			case CENTER:
				// Integer division rounds down, and a child taller than the container gets a
				// negative y.
				y	= ( containerHeight - dimension.height ) / 2;

				break;
			case TOP:
				y	= 0;

				break;
			case BOTTOM:
				y	= containerHeight - dimension.height;

				break;
			}
		
			comp.setLocation( width, y );
			width	+= dimension.width + 5;
		}
	}
}
