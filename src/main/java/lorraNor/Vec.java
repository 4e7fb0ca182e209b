package lorraNor;

/*
 * @(#)Vec.java
 *
 * DXFの3DFACEの頂点を表す3次元ベクトル
 *
 */
public class Vec {

	public double	x, y, z;

	public Vec(){
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}

	// this = a - b
	public void sub( Vec a, Vec b){
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}

	// this = a x b (外積) a, b が自分自身でもよい
	public void mul( Vec a, Vec b){
		double	tx = a.y * b.z - a.z * b.y;
		double	ty = a.z * b.x - a.x * b.z;
		double	tz = a.x * b.y - a.y * b.x;
		x = tx;
		y = ty;
		z = tz;
	}

	public double length(){
		return Math.sqrt( x*x + y*y + z*z);
	}

	public boolean eq( Vec v){
		return x == v.x && y == v.y && z == v.z;
	}
}
