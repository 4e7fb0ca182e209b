/*
 * Checks by JUnit how javax.media.j3d Transform3D combines a translation with a 90° rotation about
 * Z, and that a plain Matrix4d product gives the same result. The test builds the transforms step
 * by step and prints each one with disp so it can be inspected by eye. It asserts only where the
 * origin ends up after each composed transform.
 */
package core;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;

/**
 * Transform3Dの動きを確認する
 */
public class TestSegmentLine extends TestCase {

    public TestSegmentLine(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testGetTransform3D() {
        // A pure translation of (100, 200, 0) must move the origin exactly onto the translation
        // vector, so these checks use zero tolerance.
        Transform3D transform = new Transform3D();
        transform.setTranslation(new Vector3d(100, 200.0, 0));
        disp(transform);
        Point3d p = new Point3d();
        transform.transform(p);
        assertEquals (100.0, p.x, 0.0d);
        assertEquals (200.0, p.y, 0.0d);
        assertEquals (0.0, p.z, 0.0d);
            
        // Identity times a Z rotation is the rotation itself; this matrix and the rotZ transform
        // built next are only printed, so their equality is checked by eye, not asserted.
        Matrix3d rotMatrix = new Matrix3d();
        rotMatrix.setIdentity();
        Matrix3d zrot = new Matrix3d();
        zrot.rotZ(Math.toRadians(90.0));
        rotMatrix.mul(zrot);
        Transform3D transformR = new Transform3D();
        transformR.setRotation(rotMatrix);
        System.out.println("set");
        disp(transformR);
        transformR = new Transform3D();
        transformR.rotZ(Math.toRadians(90.0));
        
        System.out.println("rotZ");
        disp(transformR);
        
        System.out.println("mul");
        // transform becomes translation times rotation, so it rotates first and then translates;
        // its translation column stays (100, 200, 0).
        transform.mul(transformR);
        disp(transform);

        System.out.println("do");
        // Sets the same translation again, which leaves the product unchanged.
        transform.setTranslation(new Vector3d(100, 200, 0));
        // transformR becomes rotation times (translation times rotation); on the origin the inner
        // rotation does nothing, the translation gives (100, 200, 0), and the outer 90° turn maps
        // (x, y) to (-y, x), giving (-200, 100, 0).
        transformR.mul(transform);
        disp(transformR);
        p = new Point3d();
        transformR.transform(p);
        // Math.cos of 90° in radians is a tiny nonzero value rather than 0, so rotated coordinates
        // carry rounding, which the y check allows for.
        assertEquals(-200.0, p.x, 0.0d);
        assertEquals(100.0, p.y, 0.001d);  // ################ なぜか誤差が出る 僅かなので保留
        assertEquals (0.0, p.z, 0.0d);
        
        // as matrix
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        Matrix4d mT = new Matrix4d();
        mT.rotZ(Math.toRadians(90.0));
        // m is identity times Rz, then times the pure translation below, which is the same
        // rotation-times-translation order as the Transform3D product, so the origin must again
        // reach (-200, 100, 0).
        m.mul(mT);
        // Resetting to identity leaves only a translation in mT; otherwise the earlier rotation
        // would stay in its upper 3x3 part.
        mT.setIdentity();
        mT.setTranslation(new Vector3d(100, 200, 0));
        m.mul(mT);
        p = new Point3d();
        m.transform(p);
        
        assertEquals(-200.0, p.x, 0.0d);
        assertEquals(100.0, p.y, 0.001d);  // ################ なぜか誤差が出る 僅かなので保留
        assertEquals (0.0, p.z, 0.0d);
        
    }

    private void disp(Transform3D t3d) {
        // Copies the transform into a single-precision Matrix4f and prints it with row i outer and
        // column j inner, so the translation shows in the last column of the first three rows.
        Matrix4f matrix = new Matrix4f();
        t3d.get(matrix);
        for (int i = 0; i < 4; i++) {
            System.out.print("[ ");
            for (int j = 0; j < 4; j++) {
                System.out.print(matrix.getElement(i, j));
                System.out.print(" ");
            }
            System.out.println("]");
        }
    }
}
