/*
 * Holds one DXF face of up to four vertices and a color, and removes vertices that coincide with
 * their cyclic neighbour or, when the first three points are degenerate, the second one; n is the
 * live vertex count.
 */
package lorraNor;

public class Dxf3DFace {

	public int		n = 4;
	public Vec	v[] = new Vec[n];
	public int		color;
	
	public Dxf3DFace(){
		for( int i=0; i<n; ++i){
			v[i] = new Vec();
		}
	}
	
	public void omit( int idx){
		if( idx<0 || idx>=n ) return;
		
		int	i = idx;
		// Shifts later vertices down one slot; the array keeps length 4, and n bounds reads.
		for( int j=idx+1; j<n; ++i,++j ){
			v[i] = v[j];
		}
		--n;
	}
	
	public boolean tooNear( Vec a, Vec b){
		Vec	c = new Vec();
		c.sub( b, a);
		double	d = c.length();
		if( d<1e-10 ) return true;
		return false;
	}
	
	public void omitDuplicated(){
		boolean[]	flags = new boolean[n];
		int			i;
		
		for( i=0; i<n; ++i) flags[i] = true;
		
		// mark each vertex that coincides with its predecessor (cyclically)
		i = 0;
		int j = 1;
		// j wraps to 0, so with n=4 the pass finally compares v[3] with v[0].
		for( ; i<n; ++i, j=(i+1)%n ){
			if( tooNear( v[i], v[j])) flags[j] = false;
		}
		
		i = 0;
		j = 0;
		for( ; i<n; ++i ){
			if( flags[i] ) v[j++] = v[i];
		}
		n = j;
	}
	
	public void omitParallel(){
		if( isparallel() ) omit( 1);
	}
	
	/**
	 * Reads v[0] to v[2] regardless of n.
	 */
	public boolean isparallel(){
		Vec	a = new Vec();
		Vec	b = new Vec();
		
		a.sub( v[1], v[0]);
		b.sub( v[2], v[0]);
		a.mul( a, b);
		
		double	d = a.length();
		if( d < 1e-10 ) return true;
		return false;
	}
}
