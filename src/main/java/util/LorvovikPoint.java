/*
 * Holds a 2D coordinate with near and over flags and an optional linked Point3d. Constructors and
 * set copy these fields, while equality and hashing use only x, y, near and over.
 */
package util;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

public class LorvovikPoint
{
  public double x = 0;

  public double y = 0;
  public boolean near = true;
  public boolean over = false;
  public Point3d point3d;
  public static boolean NEAR = true;

  public static boolean FAR = false;

  public LorvovikPoint(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public LorvovikPoint(double x, double y, boolean near)
  {
    this.x = x;
    this.y = y;
    this.near = near;
  }

  public LorvovikPoint(Point2f p, boolean near)
  {
    x = p.x;
    y = p.y;
    this.near = near;
  }

  public LorvovikPoint(LorvovikPoint input)
  {
    x = input.x;
    y = input.y;
    near = input.near;
    over = input.over;
    // Only the reference is copied, so both points share one Point3d and see later changes made to
    // it.
    point3d = input.point3d;
  }

  public void set(LorvovikPoint input)
  {
    x = input.x;
    y = input.y;
    near = input.near;
    over = input.over;
    point3d = input.point3d;
  }

  public void set3dPoint(Point3d point)
  {
    point3d = point;
  }

  public boolean equals(Object arg)
  {
    if (this == arg) {
      return true;
    }
    if ((arg instanceof LorvovikPoint)) {
      if (arg == null) {
        return false;
      }
      LorvovikPoint obj = (LorvovikPoint)arg;
      // Doubles are compared with ==, so 0.0 equals -0.0 and a NaN coordinate never matches
      // another object; point3d plays no part.
      if ((near == obj.near) && (x == obj.x) && (y == obj.y) && (over == obj.over)) {
        return true;
      }
      return false;
    }
    return false;
  }

  public int hashCode()
  {
    // equalsと同じ値から (+ 0.0 で -0.0 を 0.0 にそろえる)
    long bits = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0);
    // Multiplying by 4 frees the two low bits for the flags, near adding 2 and over adding 1.
    return (int)(bits ^ (bits >>> 32)) * 4 + (near ? 2 : 0) + (over ? 1 : 0);
  }

  public String toString()
  {
    // over and point3d are left out, so x=1, y=2, near=true prints as (1.0, 2.0, true).
    return new StringBuffer("(").append(x).append(", ").append(y).append(", ").append(near).append(")").toString();
  }
}
