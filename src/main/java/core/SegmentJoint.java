/*
 * Models one joint in a tree of segment points. Each joint holds its child joints and end points
 * in arrays that are replaced, not edited in place, and keeps three Bezier curves of Euler angles
 * in degrees keyed by time. putEulerRad and putRotationKeyframe write keys; getEulerDeg and
 * getEulerRad read them back. calcPosition chains the parent transform with the Z, X and Y
 * rotations and hands each child point its own copy. createIk must run first, because setAxis,
 * calcRotation and appendIkString assert that the IK mode is set. createIk uses up each joint's
 * setting line from one shared buffer as it walks down the tree.
 */
package core;

import function.BezierCurve;
import function.BezierPoint;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import util.TimeComparator;
import util.Utils;

public abstract class SegmentJoint extends SegmentPoint {

    public SegmentJoint(String name, Vector3d relPos, SegmentJoint parent) {
        super(name, relPos, parent);
    }

    /**
     * Set only by relateParent; it stays null for a joint that has not been related to a parent.
     */
    protected SegmentJoint parentJoint = null;

    public SegmentJoint getParentJoint() {
        return parentJoint;
    }

    @Override
    public void relateParent(SegmentJoint parent) {
        super.relateParent(parent);
        parentJoint = parent;
        parentJoint.relateChildJoint(this);
    }

    /**
     * Copy-on-write: a change builds a new array, so an array already returned by getChildJoints
     * keeps its old contents.
     */
    protected SegmentJoint[] childJoints = {};

    public SegmentJoint[] getChildJoints() {
        return childJoints;
    }

    /**
     * Appends at the end without checking for duplicates, so relating the same child twice lists
     * it twice.
     */
    public void relateChildJoint(SegmentJoint child) {
        synchronized (this) {
            SegmentJoint[] news = new SegmentJoint[childJoints.length + 1];
            System.arraycopy(childJoints, 0, news, 0, childJoints.length);
            news[childJoints.length] = child;
            childJoints = news;
        }
    }

    /**
     * Only swaps in empty arrays; the former children keep whatever parent references they held.
     */
    public void unrelateAllChild() {
        childPoints = new SegmentPoint[0];
        childJoints = new SegmentJoint[0];
        childEnds = new SegmentPointEnd[0];
    }

    /**
     * Copies every element except the first match into an array one shorter. For example, removing
     * B from [A,B,C]: j=0 copies A, j=1 matches and moves j to 2, which copies C, giving [A,C]. A
     * match in the last slot just stops the loop.
     */
    public void unrelateChildJoint(SegmentJoint child) {
        synchronized (this) {
            boolean found = false;
            SegmentJoint[] news = new SegmentJoint[childJoints.length - 1];
            int i = 0;
            for (int j = 0; j < childJoints.length; ++j) {
                if (childJoints[j] == child) {
                    found = true;
                    ++j;
                    if (childJoints.length <= j)
                        break;
                }
                news[i] = childJoints[j];
                ++i;
            }
            Utils.kassert(found);
            childJoints = news;
            // A joint also sits in the inherited point list, so it is removed there too.
            unrelateChildPoint(child);
        }
    }

    protected SegmentPointEnd[] childEnds = {};

    public SegmentPointEnd[] getChildEnds() {
        return childEnds;
    }

    public void relateChildEnd(SegmentPointEnd child) {
        synchronized (this) {
            SegmentPointEnd[] news = new SegmentPointEnd[childEnds.length + 1];
            System.arraycopy(childEnds, 0, news, 0, childEnds.length);
            news[childEnds.length] = child;
            childEnds = news;
        }
    }

    /**
     * Depth-first, this joint before its children, and the first name match wins. It returns null
     * when no joint in the subtree has that name.
     */
    public SegmentJoint findSegmentJoint(String name) {
        if (name.equals(getName()))
            return this;
        for (int i = 0; i < childJoints.length; ++i) {
            SegmentJoint childJoint = childJoints[i].findSegmentJoint(name);
            if (childJoint != null)
                return childJoint;
        }
        return null;
    }

    /**
     * rotX, rotY and rotZ hold angles in degrees against time; each changeCurveRot method swaps in
     * the given curve object as is.
     */
    protected BezierCurve rotX = new BezierCurve();

    public BezierCurve getRotX() {
        return rotX;
    }

    public void changeCurveRotX(BezierCurve newCurve) {
        rotX = newCurve;
    }

    protected BezierCurve rotY = new BezierCurve();

    public BezierCurve getRotY() {
        return rotY;
    }

    public void changeCurveRotY(BezierCurve newCurve) {
        rotY = newCurve;
    }

    protected BezierCurve rotZ = new BezierCurve();

    public BezierCurve getRotZ() {
        return rotZ;
    }

    public void changeCurveRotZ(BezierCurve newCurve) {
        rotZ = newCurve;
    }

    /**
     * Each component is converted to degrees and narrowed to float before it is keyed on its own
     * curve.
     */
    public void putEulerRad(double time, Vector3d eulRad) {
        putEulerDegEach(rotX, time, (float) Math.toDegrees(eulRad.x));
        putEulerDegEach(rotY, time, (float) Math.toDegrees(eulRad.y));
        putEulerDegEach(rotZ, time, (float) Math.toDegrees(eulRad.z));
    }

    TimeComparator timeComp = new TimeComparator();

    /**
     * Adds one key. The angle is first shifted by whole turns so it lies within 180 degrees of a
     * nearby existing key, which keeps interpolation from spinning the long way round.
     */
    private void putEulerDegEach(BezierCurve curve, double time, float deg) {
        BezierPoint[] points = curve.getCtrlPoints();

        // With no keys, or a key at exactly the first knot's time, there is no neighbour to
        // compare against, so the value is stored as given.
        if ((points.length == 0) || (points[0].knot == time)) {   // 一個も無いか先頭と同時刻
            curve.addPoint(new BezierPoint((float) time, deg));
            curve.updateCurve(false);
            return;
        }

        int i;
        // Stops at the first point whose knot is at or after time, then steps back one, so i ends
        // up on the last key before time.
        for (i = 0; i < points.length; ++i) {
            int compResult = timeComp.compare(points[i].knot, time);
            if (compResult == 0 || compResult == 1) {    // コントロールポイントと同時刻か手前
                --i;
                break;
            }
            // コントロールポイントより先
        }
        // i is -1 when the first key is already at or after time, and points.length when every key
        // is earlier; both are clamped to the nearest end key.
        if (i < 0)    // 一番手前にもって来た
            i = 0;
        else if (points.length <= i)
            i = points.length - 1;

        // Example: neighbour 170 and deg -170 differ by 340, and because 170 > -170, deg becomes
        // 190, only 20 away, so the loop ends.
        while (true) {    // roll over
            if (Math.abs(points[i].value - deg) <= 180)
                break;
            if (points[i].value < deg)
                deg -= 360;
            else
                deg += 360;
        }

        curve.addPoint(new BezierPoint(time, deg));
        // Reaching exactly two keyframes calls updateCurve with true; any other count passes
        // false.
        if (curve.getNumKeyframe() == 2) {
            curve.updateCurve(true);
        } else {
            curve.updateCurve(false);
        }
    }

    /**
     * Returns each curve's value at time, in degrees, as a new vector that the caller may change.
     */
    public Vector3d getEulerDeg(double time) {
        Vector3d eul = new Vector3d();
        eul.x = rotX.calcValueTime(time);
        eul.y = rotY.calcValueTime(time);
        eul.z = rotZ.calcValueTime(time);
        return eul;
    }

    public Vector3d getEulerRad(double time) {
        Vector3d eul = getEulerDeg(time);
        eul.x = Math.toRadians(eul.x);
        eul.y = Math.toRadians(eul.y);
        eul.z = Math.toRadians(eul.z);
        return eul;
    }

    /**
     * Reads the current interpolated pose and stores it as keys at time for this joint and every
     * descendant joint. The values are already degrees, so no conversion is needed.
     */
    public void putRotationKeyframe(double time) {
        Vector3d eul = getEulerDeg(time);

        putEulerDegEach(rotX, time, (float) (eul.x));
        putEulerDegEach(rotY, time, (float) (eul.y));
        putEulerDegEach(rotZ, time, (float) (eul.z));

        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].putRotationKeyframe(time);
    }

    public double getMinTime() {
        // Starts at Float.MAX_VALUE. The result is the smallest of that start value, the
        // descendants' minimums and the three curves' minimum knots.
        double min = Float.MAX_VALUE;
        for (int i = 0; i < childJoints.length; ++i) {
            double tmpmin = childJoints[i].getMinTime();
            if (tmpmin < min)
                min = tmpmin;
        }

        if (rotX.getMinKnot() < min)
            min = rotX.getMinKnot();
        if (rotY.getMinKnot() < min)
            min = rotY.getMinKnot();
        if (rotZ.getMinKnot() < min)
            min = rotZ.getMinKnot();
        return min;
    }

    public double getMaxTime() {
        // -Float.MAX_VALUE, not Float.MIN_VALUE (which is positive), is the lowest float, so any
        // real knot can replace it.
        double max = -Float.MAX_VALUE;
        for (int i = 0; i < childJoints.length; ++i) {
            double tmpmax = childJoints[i].getMaxTime();
            if (tmpmax > max)
                max = tmpmax;
        }

        if (rotX.getMaxKnot() > max)
            max = rotX.getMaxKnot();
        if (rotY.getMaxKnot() > max)
            max = rotY.getMaxKnot();
        if (rotZ.getMaxKnot() > max)
            max = rotZ.getMaxKnot();
        return max;
    }

    /**
     * With isRecursive false, only this joint's three curves are emptied.
     */
    public void clearRotData(boolean isRecursive) {
        rotX.deleteAllPoint();
        rotY.deleteAllPoint();
        rotZ.deleteAllPoint();

        if (isRecursive)
            for (int i = 0; i < childJoints.length; ++i)
                childJoints[i].clearRotData(isRecursive);
    }

    /**
     * Children's keys go in first, then this joint's three curves; the Set merges times shared
     * between curves.
     */
    public void getAllKeys(Set keys) {
        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].getAllKeys(keys);
        keys.addAll(rotX.getKeys());
        keys.addAll(rotY.getKeys());
        keys.addAll(rotZ.getKeys());
    }

    // ---------------------- IK ------------------------
    private IkMode ik = null;

    public IkMode getIk() {
        return ik;
    }

    /**
     * Appends in pre-order, this joint before its children, and needs createIk to have run on the
     * whole subtree.
     */
    public void appendIkString(StringBuffer ikString) {
        Utils.kassert(ik != null);
        ikString.append(ik.getIkString());
        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].appendIkString(ikString);
    }

    /**
     * Any failure while parsing this joint's line is printed and rethrown as an Error, which stops
     * setup of the rest of the subtree.
     */
    public void createIk(StringBuffer fileContentsIK) {
        try {
            String settingStr = findIKSettings(fileContentsIK);
            ik = IkMode.createIkMode(settingStr, this, top);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error(e.getMessage() + e.getStackTrace() + e.toString());
        }
        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].createIk(fileContentsIK);
    }

    private String findIKSettings(StringBuffer fileContentsIK) throws Exception {
        String header = getName();

        String findResult = null;
        int startPos = 0;
        int endPos = 0;

        // Putting "\n" in front lets a name on the very first line match too. The match index is
        // then exactly where the line starts in the original buffer. Example: "A 1\nB 2" with
        // header B gives 4, the 'B'. The trailing space keeps "Arm" from matching "ArmL".
        startPos = ("\n" + fileContentsIK).indexOf("\n" + header + " ");    // the line that begins with the name

        if (startPos >= 0 && startPos < fileContentsIK.length()) {
            endPos = fileContentsIK.indexOf("\n", startPos);
            if (endPos < 0)
                endPos = fileContentsIK.length();
            findResult = fileContentsIK.substring(startPos, endPos);
            // Removes the line's text but not its newline, so an empty line is left behind. A
            // second joint with the same name therefore gets the next matching line.
            fileContentsIK.delete(startPos, endPos);    // remove
        } else
            throw new Exception(header + ":cannot find Ik Setting in\n" + fileContentsIK + "\n");
        return findResult;
    }

    /**
     * The order matters: setDependingPoint reads the axes that ik.setAxis just set, and this
     * joint's cached position at time, which must already be stored.
     */
    public void setAxis(double time) {
        Utils.kassert(ik != null);
        ik.setAxis(time);
        setDependingPoint(time);
        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].setAxis(time);
    }

    /**
     * For unit axes, (x × y)·z close to +1 (within 0.01) means the axes form a right-handed frame;
     * IkNull always passes.
     */
    private boolean testRightHand() {
        if (ik instanceof IkNull)
            return true;
        Vector3d x = ik.axis[0];
        Vector3d y = ik.axis[1];
        Vector3d z = ik.axis[2];
        Vector3d out = new Vector3d();
        out.cross(x, y);
        double inner = out.dot(z);
        if ((1.01 > inner) && (inner > 0.99))
            return true;
        return false;
    }

    /**
     * Each axis length must lie within 0.01 of 1; IkNull always passes.
     */
    private boolean testNormalized() {
        if (ik instanceof IkNull)
            return true;
        Vector3d x = ik.axis[0];
        Vector3d y = ik.axis[1];
        Vector3d z = ik.axis[2];
        if (1.01 < x.length() || x.length() < 0.99)
            return false;
        if (1.01 < y.length() || y.length() < 0.99)
            return false;
        if (1.01 < z.length() || z.length() < 0.99)
            return false;
        return true;
    }

    /**
     * Places every TYPE_DEPEND child at this joint's cached position plus its relpos expressed in
     * the IK axes. Example: joint at (1,1,1), rel (0,2,0) and axis[1] = (0,0,1) give (1,1,3). A
     * child of length 0 sits on the joint itself.
     */
    private void setDependingPoint(double time) {
        for (int i = 0; i < childPoints.length; ++i) {
            if (childPoints[i].getType() == TYPE_DEPEND) {
                Point3d pos = new Point3d(getCached3DPoint(time));
                if (childPoints[i].getLength() == 0.0)
                    childPoints[i].putCached3DPoint(time, pos);
                else {
                    Vector3d rel = childPoints[i].getRelpos();
                    Point3d axis = new Point3d();
                    axis.set(ik.axis[0]);
                    axis.scale(rel.x);
                    pos.add(axis);
                    axis.set(ik.axis[1]);
                    axis.scale(rel.y);
                    pos.add(axis);
                    axis.set(ik.axis[2]);
                    axis.scale(rel.z);
                    pos.add(axis);
                    childPoints[i].putCached3DPoint(time, pos);
                }
            }
        }
    }

    /**
     * With isRecursive false, only this joint's IK rotation is computed.
     */
    public void calcRotation(double time, boolean isRecursive) {
        Utils.kassert(ik != null);
        ik.calcRotation(time);

        if (!isRecursive)
            return;

        for (int i = 0; i < childJoints.length; ++i)
            childJoints[i].calcRotation(time, isRecursive);
    }

    /**
     * After this, methods that read the nulled fields, such as getEulerDeg or getMinTime, throw
     * NullPointerException.
     */
    public void destruct() {
        super.destruct();
        childJoints = null;
        childEnds = null;
        if (ik != null) {
            ik.delete();
            ik = null;
        }
        rotX.deleteAllPoint();
        rotX = null;
        rotY.deleteAllPoint();
        rotY = null;
        rotZ.deleteAllPoint();
        rotZ = null;
    }

    /**
     * super applies its part to transform first. Multiplying Rz, Rx, Ry on the right gives
     * transform·Rz·Rx·Ry, so a child-frame point is turned about Y first, then X, then Z.
     */
    protected void calcPosition(double time, Matrix4d transform) {
        super.calcPosition(time, transform);
        Vector3d eul = getEulerRad(time);

        // オイラー角を Z, X, Y の順に掛ける
        myTrans.rotZ(eul.z);
        transform.mul(myTrans);
        myTrans.rotX(eul.x);
        transform.mul(myTrans);
        myTrans.rotY(eul.y);
        transform.mul(myTrans);

        for (int i = 0; i < childPoints.length; ++i) {
            // Each child gets its own copy, so a child's changes to the matrix never reach its
            // siblings or this joint.
            Matrix4d newtrans = new Matrix4d(transform);
            childPoints[i].calcPosition(time, newtrans);
        }
    }

    /**
     * Deletes the key at time from all three curves, then hands isRecursive on to the inherited
     * removal.
     */
    public synchronized void removeKeyframe(double time, boolean isRecursive) {
        rotX.deletePoint(time);
        rotX.updateCurve(false);
        rotY.deletePoint(time);
        rotY.updateCurve(false);
        rotZ.deletePoint(time);
        rotZ.updateCurve(false);

        super.removeKeyframe(time, isRecursive);
    }

    /**
     * Writes literal zero angles with no roll-over adjustment, unlike putEulerDegEach, so
     * interpolation to a far-off neighbour may take the long way.
     */
    public synchronized void resetKeyframe(double time, boolean isRecursive) {
        rotX.addPoint(new BezierPoint(time, 0.0));
        rotX.updateCurve(false);
        rotY.addPoint(new BezierPoint(time, 0.0));
        rotY.updateCurve(false);
        rotZ.addPoint(new BezierPoint(time, 0.0));
        rotZ.updateCurve(false);

        super.resetKeyframe(time, isRecursive);
    }

    /**
     * Beyond the inherited check, the target must be a joint, and each of this joint's end points
     * must have an end with the same name (the first one found) whose structure also matches;
     * relation is handed to those nested comparisons.
     */
    protected boolean compStructure(SegmentPoint target, Map relation) {
        if (!super.compStructure(target, relation)) {
            return false;
        }
        if (!(target instanceof SegmentJoint))
            return false;
        SegmentJoint targetsj = (SegmentJoint) target;
        for (int i = 0; i < childEnds.length; ++i) {    // 末端のみ
            String name = childEnds[i].getName();
            SegmentPoint p = null;
            for (int j = 0; j < targetsj.childEnds.length; ++j)
                if (targetsj.childEnds[j].getName().equals(name)) {
                    p = targetsj.childEnds[j];
                    break;
                }
            if (p == null) {
                System.err.println("not found the segment with the same name.");
                return false;
            }
            if (!childEnds[i].compStructure(p, relation))
                return false;
        }
        return true;
    }

    // ------------------------Poly ----------------------
    protected static final String DEFAULT_POLY_NAME = "null";

    /**
     * DEFAULT_POLY_NAME is the text "null", not a null reference, so string comparisons on
     * polyName stay valid after removePoly.
     */
    protected String polyName = DEFAULT_POLY_NAME;

    /**
     * Names of reference points (read as String), looked up from top; how many there are picks the
     * scaling method in update3DScale.
     */
    protected Vector polyScaleRef = new Vector();

    protected Vector3d scale3d = new Vector3d(1.0, 1.0, 1.0);

    protected Vector3d initialScale = new Vector3d(1.0, 1.0, 1.0);

    public String getPolyName() {
        return polyName;
    }

    public Vector3d getScale() {
        update3DScale();
        return scale3d;
    }

    protected void removePoly() {
        super.removePoly();
        polyName = DEFAULT_POLY_NAME;
    }

    public void initScale(Vector3d inScale) {
        // Both fields get fresh copies, so later changes to inScale do not reach this joint.
        initialScale = new Vector3d(inScale);
        scale3d = new Vector3d(inScale);
    }

    // 参照する点からポリゴンの3次元スケールを求める
    protected void update3DScale() {

        // With no references, a lone end, joint or point child is used, in that order. Otherwise
        // the first child point that is neither TYPE_DEPEND nor named "Nose" is used. When nothing
        // qualifies, scale3d keeps its previous value.
        int size = polyScaleRef.size();
        if (size == 0) {
            if (childEnds.length == 1)
                update3DScale1Ddir(childEnds[0]);
            else if (childJoints.length == 1)
                update3DScale1Ddir(childJoints[0]);
            else if (childPoints.length == 1)
                update3DScale1Ddir(childPoints[0]);
            else {
                for (int i = 0; i < childPoints.length; ++i) {
                    if (childPoints[i].getType() == TYPE_DEPEND || childPoints[i].getName().equals("Nose"))
                        continue;
                    update3DScale1Ddir(childPoints[i]);
                    return;
                }
                System.err.println("any child segment not found:" + polyName);
            }
        } else if (size == 1) {
            // One reference is tried as a joint first, then as a point, and uses the one-axis
            // method.
            String name = (String) polyScaleRef.get(0);
            SegmentJoint sj = top.findSegmentJoint(name);
            if (sj != null)
                update3DScale1Ddir(sj);
            else {
                SegmentPoint sp = top.findSegmentPoint(name);
                if (sp != null)
                    update3DScale1Ddir(sp);
            }
        } else {
            // With several references, only the first name that resolves to a point is used, with
            // the two-axis method.
            for (int i = 0; i < polyScaleRef.size(); ++i) {
                String name = (String) polyScaleRef.get(i);
                SegmentPoint sp = top.findSegmentPoint(name);
                if (sp != null) {
                    update3DScale2Ddir(sp);
                    break;
                }
            }
        }
    }

    private final double THRESHOLD = 0.0001;

    private void update3DScale1Ddir(SegmentPoint refPoint) {
        // THRESHOLD skips reference points whose relposUnit length is too small to divide by.
        if (refPoint.getRelposUnit().length() > THRESHOLD) {
            scale3d = new Vector3d(initialScale);
            Vector3d lscale = new Vector3d(refPoint.getRelpos());
            double lLength = refPoint.getLength();
            double lULength = refPoint.getRelposUnit().length();
            // The ratio r = length / unit length stretches the dominant axis of relpos, and
            // sqrt(r) stretches the other two. Example: relpos (0,3,0.5) with r = 2 scales y by 2
            // and x and z by about 1.414. On a tie, x wins over y and y over z.
            double sqrtlen = Math.sqrt(lLength / lULength);
            lscale.absolute();
            double max = Math.max(Math.max(lscale.x, lscale.y), lscale.z);
            if (max == lscale.x) {
                scale3d.x *= lLength / lULength;
                scale3d.y *= sqrtlen;
                scale3d.z *= sqrtlen;
            } else if (max == lscale.y) {
                scale3d.y *= lLength / lULength;
                scale3d.x *= sqrtlen;
                scale3d.z *= sqrtlen;
            } else {
                scale3d.z *= lLength / lULength;
                scale3d.x *= sqrtlen;
                scale3d.y *= sqrtlen;
            }
        }
    }

    private void update3DScale2Ddir(SegmentPoint refPoint) {
        if (refPoint.getRelposUnit().length() > THRESHOLD) {
            scale3d = new Vector3d(initialScale);
            Vector3d lscale = new Vector3d(refPoint.getRelpos());
            double lLengthX = lscale.x;
            double lLengthY = lscale.y;
            double lULengthX = refPoint.getRelposUnit().x;
            double lULengthY = refPoint.getRelposUnit().y;
            // Each of x and y is scaled by its own relpos / relposUnit ratio, and z by the fourth
            // root of their product. Example: relpos (2,8,·), unit (1,2,·) gives 2, 4 and 8^0.25 ≈
            // 1.68. Skipped when that root is 0.0001 or less.
            double mulx = lLengthX / lULengthX;
            double muly = lLengthY / lULengthY;
            double sqrtlen = Math.pow(Math.abs(mulx * muly), 0.25);
            lscale.absolute();
            double min = Math.min(Math.min(lscale.x, lscale.y), lscale.z);
            scale3d.x *= mulx;
            scale3d.y *= muly;
            if (sqrtlen > 0.0001)
                scale3d.z *= sqrtlen;
        }
    }

    public void mulBodyScale(double scale) {
        // Only the y component of the current scale is multiplied here before the inherited
        // scaling runs.
        scale3d.y *= scale;
        super.mulBodyScale(scale);
    }
}
