package function;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
* A control point for representing splines and other curves.
* Includes a linear mode flag (off by default). In linear mode,
* whenever the spline is evaluated, it will be evaluated as a lerp
* from the current control point to the next control point in the spline.
*/

public class BezierPoint implements Cloneable, Serializable {

	/**
	 * Control point is in spline mode
	 */
	public static final int SPLINE = 0;

	/**
    * Control point is in linear mode
	 */
	public static final int LINEAR = 1;

    /**
     * Control point is in flat spline mode.
     */
    public static final int FLAT = 2;

	/**
	 * Control point knot
	 */
	public double knot = 0;

	/**
	 * Control point value
	 */
	public double value = 0;

	/**
	 * Flag variable for this control point's mode:
	 * either SPLINE, LINEAR, or FLAT.
	 */
	public int linear = 0;

    public double ctrl1xoff = 0;
    public double ctrl1yoff = 0;
    public double ctrl2xoff = 0;
    public double ctrl2yoff = 0;
    public boolean breakTangent = false;
    public boolean ctrlptNew = true;
    public boolean lockWeight = true;
    public double weight = 1;


	/**
	 * Constructor for a Bezier point with an initial knot and
	 * value.
	 */
	public BezierPoint(double k, double v) {
		knot = k;
		value = v;
	}

	/**
	 * Constructor for a Bezier point identical to the
	 * given Bezier point.
	 */
	public BezierPoint(BezierPoint sp) {
		// Copies every field except curve and bcurve, so the copy starts with no curve attached.
		knot = sp.knot;
		value = sp.value;
		linear = sp.linear;
		ctrl1xoff = sp.ctrl1xoff;
		ctrl1yoff = sp.ctrl1yoff;
		ctrl2xoff = sp.ctrl2xoff;
		ctrl2yoff = sp.ctrl2yoff;
		breakTangent = sp.breakTangent;
		ctrlptNew = sp.ctrlptNew;
		lockWeight = sp.lockWeight;
		weight = sp.weight;
	}

    /**
     * Reads whitespace-separated tokens after a type word. CSPLINE sets knot and value only.
     * BEZIER also sets the four offsets, then either the tangent flags and weight or the mode. Any
     * other type word leaves every field at its default. A missing token throws
     * NoSuchElementException and a bad number throws NumberFormatException.
     */
    public BezierPoint(String data) {
        StringTokenizer st = new StringTokenizer(data);

        String type = st.nextToken();
        if (type.equals("CSPLINE")) {
            // Parsed as float, so digits beyond float precision are lost.
            knot = Float.parseFloat(st.nextToken());
            value = Float.parseFloat(st.nextToken());
        }
        else if (type.equals("BEZIER")) {

            knot = Float.parseFloat(st.nextToken());
            value = Float.parseFloat(st.nextToken());
            ctrl1xoff = Float.parseFloat(st.nextToken());
            ctrl1yoff = Float.parseFloat(st.nextToken());
            ctrl2xoff = Float.parseFloat(st.nextToken());
            ctrl2yoff = Float.parseFloat(st.nextToken());
            String s = st.nextToken();

            if (s.equals("true") || s.equals("false")) {
                breakTangent = Boolean.valueOf(s).booleanValue();
                lockWeight = Boolean.valueOf(st.nextToken()).booleanValue();
                weight = Float.parseFloat(st.nextToken());
            }
            else {
                // Here the seventh token is passed over and the eighth is read as the mode.
                linear = Integer.parseInt(st.nextToken());
            }
        }
	}

    /**
     * No type word or mode is written. Prefixing "BEZIER " gives a string the String constructor
     * reads back at float precision.
     */
    public String toString() {
        return new String(knot+" "+value+" "+
                          ctrl1xoff+" "+ctrl1yoff+" "+
                          ctrl2xoff+" "+ctrl2yoff+" "+
                          breakTangent
                          +" "+lockWeight
                          +" "+weight);
    }

	/**
	 * Returns the distance between the two points.
	 */
	public double distance(BezierPoint sp2) {
		double x = sp2.knot-knot;
		double y = sp2.value-value;
		return Math.sqrt(x*x + y*y);
	}

    private CubicSplineCurve curve;

    public void setCurve(CubicSplineCurve c) {
        curve = c;
    }

    public CubicSplineCurve getCurve() {
        return curve;
    }

    private BezierCurve bcurve;

    public void setBCurve(BezierCurve c) {
        bcurve = c;
    }
    public BezierCurve getBCurve() {
        return bcurve;
    }


}
