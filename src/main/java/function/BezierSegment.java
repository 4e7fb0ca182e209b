package function;

public class BezierSegment {
	BezierPoint ctrlPoints[] = new BezierPoint[4];
	double length;
	int linear;

	double coeffy[] = new double[4];
	double coeffx[] = new double[4];

	double a= 0;
	double b = 0;
	double det = 0;
	private int rootnum = 0;
	private double turn1 = 0;
	private double turn2 = 0;

	public BezierSegment() {
	}

	public BezierSegment(BezierPoint p1, BezierPoint p2, BezierPoint p3, BezierPoint p4) {
		ctrlPoints[0] = p1;
		ctrlPoints[1] = p2;
		ctrlPoints[2] = p3;
		ctrlPoints[3] = p4;

		// Power-basis form y(t) = c0 t^3 + c1 t^2 + c2 t + c3 of the cubic Bezier. For example,
		// values 0,1,2,3 give c2=3, c1=0, c0=0, so y = 3t.
		coeffy[3] = p1.value;
		coeffy[2] = 3*(p2.value-p1.value);
		coeffy[1] = 3*(p3.value-p2.value) - coeffy[2];
		coeffy[0] = p4.value - p1.value - coeffy[2] - coeffy[1];

		coeffx[3] = p1.knot;
		coeffx[2] = 3*(p2.knot-p1.knot);
		coeffx[1] = 3*(p3.knot-p2.knot) - coeffx[2];
		coeffx[0] = p4.knot - p1.knot - coeffx[2] - coeffx[1];

	// turning points of x(t): roots of the derivative 3*c0*t^2 + 2*c1*t + c2
	a = 3*coeffx[0];
	b = 2*coeffx[1];
	det = b*b - 4*a*coeffx[2];

	// rootnum 1 means no turning point is used, 2 a double root in [0,1], 3 turn1 in [0,1]. Only
	// turn1 is range-checked. When a is 0, calct returns before reading these.
	if (det<0) {
		rootnum = 1;
	} else {
		double roott = 0;

		if (det==0) {
			roott = -b/(2*a);
			turn1 = roott;

			if ((roott>1)||(roott<0)) {
				rootnum = 1;
			} else {
				rootnum = 2;
			}

		} else {
			roott = (-b-Math.sqrt(det))/(2*a);
			turn1 = roott;

			roott = (-b+Math.sqrt(det))/(2*a);
			turn2 = roott;

			if ((turn1>1)||(turn1<0)) {
				rootnum = 1;
			} else {
				rootnum = 3;
			}
		}
	}
}


	public double getInterpolatedValue(double t) {
		double val = 0;
		double alpha = 0;

		// t here is an x coordinate (knot), not the curve parameter. Exact endpoints skip the
		// solve.
		if (t == ctrlPoints[0].knot) {
			alpha = 0;
		} else if (t == ctrlPoints[3].knot) {
			alpha = 1;
		} else {
			alpha = calct(t);
		}

		// Clamping makes any x outside the segment return an end value.
		if (alpha>1)
			alpha = 1;
		if (alpha<0)
			alpha = 0;

		if (linear==BezierPoint.LINEAR) {
			val = ctrlPoints[0].value + (ctrlPoints[3].value-ctrlPoints[0].value)*alpha;
		} else {
			val = coeffy[0]* Math.pow(alpha, 3) + coeffy[1]* Math.pow(alpha, 2) +
				  coeffy[2]*alpha + coeffy[3];
		}

		return val;
	}

	// uses bezier coeff to determine the current x coord
	private double getx(double t) {
		return coeffx[0]*Math.pow(t, 3) + coeffx[1]*Math.pow(t, 2) +
				  coeffx[2]*t + coeffx[3];
	}

	/**
	 * Absolute tolerance on x, used both to accept a solution and to snap to a turning point.
	 */
	double error = .05;

	// calculates t for any x coordinate
	private double calct(double x) {

		double t = 0;

	if (a == 0||linear == BezierPoint.LINEAR) { // linear function
		return ((x-ctrlPoints[0].knot)/(ctrlPoints[3].knot-ctrlPoints[0].knot));
	}

	// three cases
		int depth = 10;
	if (rootnum == 1) {
			t = linearInterpolate(0,1, x, 5);
	 } else if (rootnum == 2) {
		double rootx = getx(turn1);

		if (rootx > (x - error) && rootx<(x+error)) { // horizontal slope


			return turn1;
		}
		if (x>rootx) // point above turning point
			t = linearInterpolate(turn1, 1, x, depth); // do linear interpolation to get a good guess for t
		else
			t = linearInterpolate(0 , turn1, x, depth);

	} else if (rootnum == 3) {
		double rootx = getx(turn1);
		if (rootx > (x - error) && rootx<(x+error)) // horizontal slope
			return turn1;
		if (x<rootx)
			t = linearInterpolate(0 , turn1, x, depth); // do linear interpolation to get a good guess for t
		else
			t = linearInterpolate(turn2 , 1, x, depth); // do linear interpolation to get a good guess for t
	}
	return t;
	}

	/**
	 * Regula falsi on x(t). With t 0 and 1 giving x 0 and 4, a target of 1 gives newt 0.25. It
	 * keeps the half toward x, assuming x rises over [t0,t1]. Depth bounds the recursion.
	 */
	private double linearInterpolate(double t0, double t1, double x, int depth) {
	double x1 = getx(t0);
	double x2 = getx(t1);
	double newt = 0;
	double newx = 0;

    // line through (t0, x1) and (t1, x2): x = m*t + c
	double m = (x2-x1)/(t1-t0);
	double c = x1 - m*t0;

	// compute the t at x
		newt = (x-c)/m;
	newx = getx(newt);
	if (depth<=0)
		return newt;

	if (newx <= x+error && newx >= x-error)
		return newt;

	if (newx<x) {
		return linearInterpolate(newt, t1, x, depth-1);
	}
	return linearInterpolate(t0, newt, x, depth-1);
	}

}
