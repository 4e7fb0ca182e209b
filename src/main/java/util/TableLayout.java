/*
 * Places children in a grid in index order, filling each row left to right before moving down.
 * Each column is as wide as its widest child and each row as tall as its tallest. setArray
 * recomputes the shared edge arrays from the current children before preferredLayoutSize or
 * layoutContainer reads them.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * コンポーネントを表形式に左上から配置するレイアウト
 */
public class TableLayout implements LayoutManager
{

	private int	col_, row_;

	/**
	 * Left and top edges of each column and row, with one extra entry holding the far edge plus a
	 * 5-pixel margin.
	 */
	private int	baseX_[], baseY_[];

/**
 * <code>TableLayout</code>のコンストラクタ。
 * @param	row	配置する行数
 * @param	col	配置する列数
 */
	public TableLayout( int row, int col )
	{
		col_	= col;
		row_	= row;

		baseX_	= new int[ col + 1 ];
		baseY_	= new int[ row + 1 ];
	}

	public void removeLayoutComponent( Component comp ) {}

	public void addLayoutComponent( String name, Component comp ) {}

	public Dimension minimumLayoutSize( Container parent )
	{
		return new Dimension( 0, 0 );
	}

	public Dimension preferredLayoutSize( Container parent )
	{
		setArray( parent );

		return new Dimension( baseX_[ col_ ], baseY_[ row_ ] );
	}

	public void layoutContainer( Container parent )
	{
		setArray( parent );

		int count	= parent.getComponentCount();
		for ( int i = 0; i < count; i++ ) {
			Component comp	= parent.getComponent( i );

			// Index i goes to column i % col_ and row i / col_, so with 3 columns child 4 sits in
			// row 1, column 1.
			int col	= i % col_;
			int row	= i / col_;

			Dimension size	= comp.getPreferredSize();
			// Centers the child vertically in its row cell, while horizontally it stays flush left
			// in its column.
			int dy			= ( ( baseY_[ row + 1 ] - baseY_[ row ] ) - size.height ) / 2;

			comp.setLocation( baseX_[ col ], baseY_[ row ] + dy );
			comp.setSize( size );
		}
	}

	private void setArray( Container parent )
	{
		int	width[]		= new int[ col_ ];
		int	height[]	= new int[ row_ ];

		for ( int i = 0; i < col_; i++ ) {
			width[ i ]	= 0;
		}

		for ( int i = 0; i < row_; i++ ) {
			height[ i ]	= 0;
		}

		int		count	= parent.getComponentCount();
		for ( int i = 0; i < count; i++ ) {
			Component comp	= parent.getComponent( i );
			Dimension size	= comp.getPreferredSize();

			int col	= i % col_;
			int row	= i / col_;

			if ( width[ col ] < size.width ) {
				width[ col ]	= size.width;
			}

			if ( height[ row ] < size.height ) {
				height[ row ]	= size.height;
			}

		}

		baseX_[ 0 ]	= 5;
		for ( int i = 0; i < col_; i++ ) {
			// Each edge adds the previous column's width plus a 5-pixel gap, so widths 30 and 50
			// give edges 5, 40 and 95.
			baseX_[ i + 1 ]	= baseX_[ i ] + width[ i ] + 5;
		}

		baseY_[ 0 ]	= 5;
		for ( int i = 0; i < row_; i++ ) {
			baseY_[ i + 1 ]	= baseY_[ i ] + height[ i ] + 5;
		}
	}
}
