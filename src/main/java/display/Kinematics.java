/*
 * Moves Java 3D TransformGroup joints by differential inverse kinematics and converts between
 * rotation matrices and Euler-angle triples. A step starts in inverseKinematics.
 * getTransformGroupList collects the joint groups along each picked SceneGraphPath, plus a
 * parallel list of joint transforms. Jacobian turns those transforms into position derivatives,
 * taking rotation columns by finite differences through forwardKinematics; calc_dq solves a
 * weighted, damped least-squares system for joint increments; and add_dq writes the increments
 * back into the live groups. The group list, the transform list and the increment vector share one
 * layout: group g owns entries 3g to 3g+2, ordered x, y, z for translation joints and X, Z, Y
 * angles for rotation joints. The calc* routines split the rotation between two frames into angles
 * for several axis orders, and lu returns a determinant by pivoted LU elimination.
 */
package display;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.GMatrix;
import javax.vecmath.GVector;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3d;

public class Kinematics {
    /**
     * Tags that mark a TransformGroup as a rotation joint or a translation joint. They are
     * compared with equals against getUserData(), so any String with the same text matches and
     * groups with other user data are ignored as joints.
     */
    static String sRot = new String("Rotation");
    static String sTrans = new String("Translation");
    static String sScale = new String("Scale");

    /**
     * Runs one linearised step: every path i should move its point localposlist[i] (in the path's
     * leaf coordinates) by dvlist[i]. The three lists must be index-aligned. massmat may be null,
     * which weights all joints equally. The step rewrites the transforms of the joint groups in
     * the scene graph, so calling it repeatedly walks the points toward their goals.
     */
    static void inverseKinematics(ArrayList pathlist,
                                  ArrayList localposlist,
                                  ArrayList dvlist,
                                  Hashtable massmat,
                                  Hashtable ktable){
        ArrayList grouplist = new ArrayList();
        ArrayList translist = new ArrayList();

        // Must run first, because the Jacobian, the weights and add_dq all index joints by the
        // order this call puts into grouplist.
        getTransformGroupList(pathlist, grouplist, translist);
        GVector dq = calc_dq(pathlist, localposlist, dvlist, grouplist, translist, massmat, ktable);
        // Applies the increments directly to the live groups; the cached transforms in translist
        // are not refreshed and are discarded with this call.
        add_dq(grouplist, dq);
    }

    /**
     * Returns one increment per joint coordinate (3 per group) that best produces the stacked
     * displacements in dvlist, under the weighting of the mass matrix.
     */
    static GVector calc_dq(ArrayList pathlist,
                               ArrayList localposlist,
                               ArrayList dvlist,
                               ArrayList grouplist,
                               ArrayList translist,
                               Hashtable massmat, Hashtable ktable){
        // J has 3 rows per path and 3 columns per joint, so J times an increment vector predicts
        // how far each path's point moves.
        GMatrix mat = Jacobian(pathlist, grouplist, translist, localposlist);
        int jacob_col = mat.getNumCol();
        int jacob_row = mat.getNumRow();
        int N = pathlist.size();
        GMatrix mat3 = new GMatrix(3*N, 3*N);
        GMatrix mat5 = new GMatrix(3*N, 3*N);
        // The weight matrix is inverted in place, so from here on Minv holds M⁻¹. With a null
        // table M is the identity. GMatrix.invert throws SingularMatrixException when M is
        // singular, for example when a table entry on the diagonal is 0.
        GMatrix Minv = massMatrix(grouplist, translist, massmat);
        Minv.invert();

        // damped pseudo-inverse: M J^T (J M J^T + kI)^-1
        GMatrix MJ = new GMatrix(jacob_col, 3*N);
        // mulTransposeRight gives Minv·Jᵀ, which has 3G rows and 3N columns.
        MJ.mulTransposeRight(Minv, mat);
        GMatrix JMJ = new GMatrix(3*N, 3*N);
        JMJ.mul(mat, MJ);

        // Adds 0.01 to every diagonal entry of J·Minv·Jᵀ, so the k in the comment above is 0.01
        // and M there stands for the inverted weights. Without this term a path whose point cannot
        // move (an all-zero block of rows in J) would leave the matrix singular and invert would
        // throw. With it, that path only gets a near-zero response.
        mat5.setIdentity();
        mat5.setScale(0.01);
        JMJ.add(mat5);
        JMJ.invert();
        GMatrix JJMJ =new GMatrix(jacob_col, 3*N);
        // Jᵀ·(J Minv Jᵀ + 0.01 I)⁻¹, then multiplied on the left by Minv. A joint with a larger
        // weight in the table therefore takes a smaller share of the motion.
        JJMJ.mulTransposeLeft(mat, JMJ);
        GMatrix MJJMJ = new GMatrix(jacob_col, 3*N);
        MJJMJ.mul(Minv, JJMJ);
        GMatrix inverseJ = new GMatrix(jacob_col, 3*N);
        inverseJ.set(MJJMJ);

        GVector tmpgv;
        tmpgv = new GVector(3*N);
        // Stacks the goals so that path i fills entries 3i, 3i+1 and 3i+2, matching the row blocks
        // of J. dvlist needs at least one Vector3d per path.
        for(int i = 0; i < N; i++){
            Vector3d dvec = (Vector3d)dvlist.get(i);
            tmpgv.setElement(0+i*3, dvec.x);
            tmpgv.setElement(1+i*3, dvec.y);
            tmpgv.setElement(2+i*3, dvec.z);
        }
        GVector dq = new GVector(inverseJ.getNumRow());
        dq.mul(inverseJ, tmpgv);
        return dq;
    }



    /**
     * Fills grouplist with the joint groups of all paths and, unless translist is null, fills
     * translist at the same indices with each joint's transform. Paths are walked from their first
     * node toward the leaf.
     */
    static void getTransformGroupList(ArrayList pathlist,
                                      ArrayList grouplist,
                                      ArrayList translist){
        // trans3d buffers the translation of the latest Translation group passed since the last
        // joint. It is reset for every path, so translations never carry from one path to the
        // next.
        Transform3D trans3d = new Transform3D();
        for(int i = 0; i < pathlist.size(); i++){
            SceneGraphPath path = (SceneGraphPath)pathlist.get(i);
            trans3d.setIdentity();
            for(int j = 0; j < path.nodeCount(); j++){
                Node pickedNode = path.getNode(j);
                if(pickedNode instanceof TransformGroup){
                    TransformGroup group = (TransformGroup)pickedNode;
                    Transform3D tmpt3d =new Transform3D();
                    group.getTransform(tmpt3d);
                    // A Rotation joint's stored transform is that buffered translation combined
                    // with this group's own rotation; the group's own translation is not kept. For
                    // the chain T0 → R1 → T2 → R3, R3 is stored as T2's translation plus R3's
                    // rotation. forwardKinematics relies on exactly this folding.
                    if(sRot.equals(group.getUserData())){
                        // A group shared by several paths is recorded once, at its first index,
                        // with the transform built while walking the first path that reaches it.
                        if(!grouplist.contains(group)){
                            grouplist.add(group);
                            if(translist != null){
                                Matrix3d rotscale = new Matrix3d();
                                tmpt3d.get(rotscale);
                                trans3d.setRotation(rotscale);
                                tmpt3d.set(trans3d);
                                translist.add(tmpt3d);
                            }
                        }
                        // Cleared even when the group was already recorded, so a buffered
                        // translation is consumed by the next rotation joint only.
                        trans3d.setIdentity();
                    }
                    else if (sTrans.equals(group.getUserData())){
                        Vector3d vtrans = new Vector3d();
                        tmpt3d.get(vtrans);
                        trans3d.setTranslation(vtrans);
                        // Only a Translation group at the first node becomes a 3-DOF joint of its
                        // own; its full transform is stored unchanged.
                        if(j == 0){
                            if(!grouplist.contains(group)){
                                grouplist.add(group);
                                if(translist != null){
                                    translist.add(tmpt3d);
                                }
                            }
                            trans3d.setIdentity();
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps pos from the leaf's local coordinates to the path's root coordinates using only the
     * cached transforms in translist, not the groups' live transforms. That is what lets Jacobian
     * swap in a perturbed entry and re-evaluate. grouplist and translist must be index-aligned.
     */
    static void forwardKinematics(SceneGraphPath path,
                                  ArrayList grouplist,
                                  ArrayList translist,
                                  Point3d pos,
                                  Point3d ret){
        ret.set(pos);
        Transform3D pathtrans = new Transform3D();
        // Leaf to root, so the innermost transform is applied to the point first.
        for(int j = path.nodeCount()-1; j >= 0; j--){
            Node pickedNode = path.getNode(j);
            if(pickedNode instanceof TransformGroup){
                TransformGroup transformGroup = (TransformGroup)pickedNode;
                // Groups that are not joints are skipped; their translations are already folded
                // into the next rotation joint's stored transform.
                if(grouplist.contains(transformGroup)){
                    int id = grouplist.indexOf(transformGroup);
                    Transform3D tmp3d = (Transform3D)translist.get(id);
                    tmp3d.transform(ret);
                    // Left-multiplying keeps pathtrans equal to the product of all joint
                    // transforms seen so far, outermost first.
                    pathtrans.mul(tmp3d, pathtrans);
                }
            }
        }
        // Side effect: overwrites the path's stored transform with the evaluated chain, so the
        // path keeps whatever pose was evaluated last.
        path.setTransform(pathtrans);
    }


    /**
     * Consumes dq three entries per group, in grouplist order, so dq needs at least
     * 3·grouplist.size() entries.
     */
    static void add_dq(ArrayList grouplist, GVector dq){
        int count = 0;
        Transform3D trans3d = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Vector3d vec = new Vector3d();
        boolean cameraNode = true;
        for(int j = 0; j < grouplist.size(); j++){
            TransformGroup transformGroup = (TransformGroup)grouplist.get(j);
            transformGroup.getTransform(trans3d);
            // Read before the branch because the rotation branch starts from this normalised
            // rotation.
            trans3d.get(mat);
            if(sTrans.equals(transformGroup.getUserData())){
                trans3d.get(vec);
                vec.x += dq.getElement(count++);
                vec.y += dq.getElement(count++);
                vec.z += dq.getElement(count++);
                trans3d.setTranslation(vec);
            }
            else {
                vec = calcXZY(mat);
                vec.x += dq.getElement(count++);
                vec.z += dq.getElement(count++);
                vec.y += dq.getElement(count++);
                calcMatXZY(vec, mat);
                // setRotation replaces only the 3x3 part, so the group's translation survives the
                // update.
                trans3d.setRotation(mat);
            }
            transformGroup.setTransform(trans3d);
        }
    }

    /**
     * Builds a 3G×3G weight matrix whose (i, j) block is a scalar times the 3x3 identity. The
     * scalar comes from massMatrixTable.get(group i).get(group j) as a Double. A missing entry
     * means 1 on diagonal blocks and 0 off them. A null table gives the identity for every block
     * covered by the group loop.
     */
    static GMatrix massMatrix(ArrayList grouplist,
                              ArrayList translist,
                              Hashtable massMatrixTable){
        int dof = translist.size()*3;
        Transform3D trans_tmp = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pos_org = new Point3d();
        Point3d pos_tmp = new Point3d();
        Point3d localpos = new Point3d();
        Vector3d vec = new Vector3d();
        double dt = 0.001;
        GMatrix M = new GMatrix(translist.size()*3, translist.size()*3);
        // Seeds up to the first six diagonal entries; the group loop below then writes every block
        // that lies inside the grouplist range.
        if(massMatrixTable == null){
            for(int i = 0; i < 6 && i < dof; i++){
                M.setElement(i, i, 10.0);
            }
        }
        else {
            // Looks up the table entry of the first group against itself; if there is none, the
            // seed is 0.
            Hashtable tmptable = (Hashtable)massMatrixTable.get(grouplist.get(0));
            double item = 0.0;
            Double value = null;
            if(tmptable == null) item = 0.0;
            else value = (Double)tmptable.get(grouplist.get(0));
            if(value == null) item = 0.0;
            else item = value.doubleValue();
            for(int i = 0; i < 6 && i < dof; i++){
                M.setElement(i, i, item);
            }
        }
        for(int igroup = 0; igroup < grouplist.size(); igroup++){
            for(int jgroup = 0; jgroup < grouplist.size(); jgroup++){
                if(massMatrixTable == null){
                    for(int i = 0; i < 3; i++){
                        if(igroup == jgroup) M.setElement(igroup*3+i, jgroup*3+i, 1.0);
                        else M.setElement(igroup*3+i, jgroup*3+i, 0.0);
                    }
                }
                else {
                    // Each row group has its own inner table keyed by the column group; a missing
                    // inner table and a missing entry are handled alike.
                    Hashtable tmptable = (Hashtable)massMatrixTable.get(grouplist.get(igroup));
                    Double value = null;
                    double item = 0.0;
                    if(tmptable == null) item = 0.0;
                    else value = (Double)tmptable.get(grouplist.get(jgroup));
                    if(value == null){
                        if(igroup == jgroup) item = 1.0;
                        else item = 0.0;
                    }
                    else item = value.doubleValue();
                    // Only the block's diagonal is written. For groups [T0, R1] and a table {R1:
                    // {R1: 2.0}}, M becomes diag(1, 1, 1, 2, 2, 2) and every off-diagonal block
                    // stays 0.
                    for(int i = 0; i < 3; i++){
                        M.setElement(igroup*3+i, jgroup*3+i, item);
                    }
                }
            }
        }
        return M;
    }

    /**
     * Collects per-group arrays from Ktable into one vector of length 3G+3. A three-element array
     * fills its group's slots, offset by three leading slots. A longer array instead fills slots 0
     * to 5. Every group needs an entry in Ktable, or reading its length throws
     * NullPointerException.
     */
    static GVector K(ArrayList grouplist, Hashtable Ktable){
        int dof = grouplist.size()*3;
        Transform3D trans_tmp = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pos_org = new Point3d();
        Point3d pos_tmp = new Point3d();
        Point3d localpos = new Point3d();
        Vector3d vec = new Vector3d();
        double dt = 0.001;
        int n = grouplist.size()*3 + 3;
        GVector retK = new GVector(n);
        for(int igroup = 0; igroup < grouplist.size(); igroup++){
            double[] eachv = (double[])Ktable.get(grouplist.get(igroup));
            // Arrays with fewer than three entries throw ArrayIndexOutOfBoundsException here. For
            // groups [A, B] with A→{1,2,3} and B→{4,5,6} the result is (0, 0, 0, 1, 2, 3, 4, 5,
            // 6).
            if(eachv.length <= 3){
                for(int i = 0; i < 3; i++){
                    retK.setElement(3+igroup*3+i, eachv[i]);
                }
            }
            else {
                // Arrays of four or five entries would throw here, since six elements are read.
                for(int i = 0; i < 6; i++){
                    retK.setElement(i, eachv[i]);
                }
            }
        }
        return retK;
    }

    /**
     * Builds the 3N×3G matrix of how each path's point moves per unit change of each joint
     * coordinate. Translation columns are exact; rotation columns come from forward differences of
     * the XZY angles.
     */
    static GMatrix Jacobian(ArrayList pathlist,
                            ArrayList grouplist,
                            ArrayList translist,
                            ArrayList localposlist){
        int dof = translist.size()*3;
        Transform3D trans_tmp = new Transform3D();
        Matrix3d mat = new Matrix3d();
        Point3d pos_org = new Point3d();
        Point3d pos_tmp = new Point3d();
        Point3d localpos = new Point3d();
        double dt = 0.001;
        GMatrix J = new GMatrix(3*pathlist.size(), translist.size()*3);
        // A root translation is the outermost transform, so moving it shifts the point one-to-one
        // in root coordinates. Its 3x3 block is the identity for every path, whether or not the
        // path passes through that group.
        for(int g = 0; g < grouplist.size(); g++){
            TransformGroup trg = (TransformGroup)grouplist.get(g);
            if(sTrans.equals(trg.getUserData())){
                for(int ipath = 0; ipath < pathlist.size(); ipath++){
                    for(int i = 0; i < 3; i++){
                        J.setElement(i+ipath*3, i+g*3, 1.0);
                    }
                }
            }
        }
        // rotation columns by finite differences of the XZY angles
        for(int ipath = 0; ipath < pathlist.size(); ipath++){
            SceneGraphPath path = (SceneGraphPath)pathlist.get(ipath);
            localpos.set((Point3d)localposlist.get(ipath));
            // The unperturbed position that every difference for this path is measured from.
            forwardKinematics(path, grouplist, translist, localpos, pos_org);
            for(int itrans = 0; itrans < translist.size(); itrans++){
                TransformGroup trg = (TransformGroup)grouplist.get(itrans);
                // The perturbation below assumes a rotation joint. A joint that is not on this
                // path leaves pos_tmp equal to pos_org, so its columns stay 0.
                if(!sTrans.equals(trg.getUserData())){
                    for(int i = 0; i < 3; i++){
                        Transform3D trans_org = (Transform3D)translist.get(itrans);
                        // trans_tmp is one shared object reused for every perturbation. It is safe
                        // to reuse only because the original entry is put back before the next
                        // one.
                        trans_tmp.set((Transform3D)translist.get(itrans));
                        trans_tmp.get(mat);
                        Vector3d vec_tmp = calcXZY(mat);
                        // Column order per joint is X, Z, Y, the same order add_dq uses to apply
                        // the increments.
                        switch(i){
                        case 0:
                            vec_tmp.x += dt;
                            break;
                        case 1:
                            vec_tmp.z += dt;
                            break;
                        case 2:
                            vec_tmp.y += dt;
                            break;
                        default:
                            break;
                        }
                        calcMatXZY(vec_tmp, mat);
                        trans_tmp.setRotation(mat);
                        // Swaps the perturbed transform in, evaluates, and restores the original
                        // at once. If the restore were skipped, every later column and path would
                        // be measured from a perturbed pose.
                        translist.set(itrans, trans_tmp);
                        forwardKinematics(path, grouplist, translist, localpos, pos_tmp);
                        translist.set(itrans, trans_org);
                        // Forward difference with dt = 0.001: if the point moves by (0.002, 0, 0),
                        // the column gets (2.0, 0, 0).
                        pos_tmp.sub(pos_org);
                        pos_tmp.scale(1.0/dt);
                        J.setElement(0+ipath*3, itrans*3+i, pos_tmp.x);
                        J.setElement(1+ipath*3, itrans*3+i, pos_tmp.y);
                        J.setElement(2+ipath*3, itrans*3+i, pos_tmp.z);
                    }
                }
            }
        }
        return J;
    }

    /**
     * Composes output = Rx(input.x)·Rz(input.z)·Ry(input.y), the inverse of calcXZY when |input.z|
     * < π/2.
     */
    static void calcMatXZY(Vector3d input, Matrix3d output){
        Matrix3d xmat = new Matrix3d();
        Matrix3d ymat = new Matrix3d();
        Matrix3d zmat = new Matrix3d();

        xmat.rotX(input.x);
        ymat.rotY(input.y);
        zmat.rotZ(input.z);

        output.set(xmat);
        output.mul(zmat);
        output.mul(ymat);
    }

    /**
     * Returns the rotation of frame 2 relative to frame 1 as angles (x, y, z) with
     * Rx(x)·Rz(z)·Ry(y) rebuilding it. Each frame is given as its x, y and z axis vectors, which
     * are normalised first. Each angle lies in [−π, π].
     */
    public static Vector3d calcXZY(Vector3d[] coord1, Vector3d[] coord2){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        Vector3d ret = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        double tmpf = 0.0;
	
        Vector3d x0 = new Vector3d(coord1[0]);
        Vector3d y0 = new Vector3d(coord1[1]);
        Vector3d z0 = new Vector3d(coord1[2]);
        Vector3d x3 = new Vector3d(coord2[0]);
        Vector3d y3 = new Vector3d(coord2[1]);
        Vector3d z3 = new Vector3d(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        // Columns are frame 1's axes. The inverse maps world vectors into frame-1 coordinates, and
        // for an orthonormal frame it equals the transpose. A degenerate frame makes invert throw
        // SingularMatrixException.
        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        invmat.invert();

        // After the mapping, frame 1 is the standard basis, so the reference axes can be written
        // as unit vectors.
        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
	
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);
        // z1 is the Z axis after the first rotation about X. For a pure Rx(0.5), y3 = (0, cos 0.5,
        // sin 0.5), so z1 = x0 × y3 = (0, −sin 0.5, cos 0.5) = Rx(0.5)·z0. That gives th1 = 0.5.
        z1.cross(x0, y3);
        // When y3 lies along X (a Z angle of ±90°) the X angle is undefined; choosing z1 = z0 sets
        // it to 0 and leaves the rest to the later angles.
        if(z1.length() < 1.0e-10) z1.set(z0);
        z1.normalize();
        tmpv.cross(z0, z1);
        sign = tmpv.dot(x0);
        // Signed angle from z0 to z1 about x0: the cross product's direction against the axis
        // gives the sign, and acos gives the size. Opposite vectors give π, and an exactly zero
        // sign gives 0.
        if(tmpv.length() < 1e-10 && z0.dot(z1) < 0.0) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = z0.dot(z1);
            // Clamped because rounding can push a dot product of unit vectors past ±1, which would
            // make acos return NaN.
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotX(th1);
        // y1 is the Y axis after the X rotation; the Z angle turns it onto y3 about z1.
        rotmat.transform(y0, y1);
	
	
        tmpv.cross(y1, y3);
        sign = tmpv.dot(z1);
        if(tmpv.length() < 1e-10 && y1.dot(y3) < 0.0) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = y1.dot(y3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        // Last angle, about y3, turning the intermediate Z axis onto frame 2's Z axis.
        tmpv.cross(z1, z3);
        sign = tmpv.dot(y3);
        if(tmpv.length() < 1e-10 && z1.dot(z3) < 0.0) th3 = Math.PI;
        else if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = z1.dot(z3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }
	
        // Each component is stored under its axis: x gets the X angle, y the Y angle (computed
        // third), z the Z angle (computed second).
        ret.set(th1, th3, th2);
        return ret;
    }

    /**
     * Uses the matrix columns as the frame axes.
     */
    static Vector3d calcXZY(Matrix3d mat1, Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcXZY(vec1, vec2);
    }

    /**
     * Angles of mat relative to the identity frame.
     */
    static Vector3d calcXZY(Matrix3d mat){
        Matrix3d ident = new Matrix3d();
        ident.setIdentity();
        return calcXZY(ident, mat);
    }

    public static Vector3d calcXZY(Quat4d rot){
        Matrix3d ident = new Matrix3d();
        ident.setIdentity();
        Matrix3d mat = new Matrix3d();
        mat.set(rot);
        return calcXZY(ident, mat);
    }



    /**
     * Same ZXY split as calcZXY, with two extra adjustments. Before the inversion, x0 and z0 are
     * nudged by 1e-10. At the end, a result with both outer angles at ±π is folded into an
     * equivalent one.
     */
    public static Vector3d calcZXY_tmp(Vector3d[] coord1, Vector3d[] coord2){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        Vector3d ret = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        double tmpf = 0.0;
	
        Vector3d x0 = new Vector3d(coord1[0]);
        Vector3d y0 = new Vector3d(coord1[1]);
        Vector3d z0 = new Vector3d(coord1[2]);
        // The nudge is applied before normalising, so it alters only the matrix that gets
        // inverted; the axes are reset to the standard basis afterwards.
        x0.z += 0.0000000001;
        z0.x -= 0.0000000001;
        Vector3d x3 = new Vector3d(coord2[0]);
        Vector3d y3 = new Vector3d(coord2[1]);
        Vector3d z3 = new Vector3d(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        // A singular frame is printed and the method carries on instead of throwing.
        try{
            invmat.invert();
        }catch(SingularMatrixException e) {
            e.printStackTrace();
            Matrix4d ep = new Matrix4d();
            ep.mul(0.0001);
            invmat.add(ep);
        }

        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
	
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);
        // x1 is the X axis after the first rotation about Z. For Rz(a)·Rx(b)·Ry(c), y3 × z0 = cos
        // b·Rz(a)·x0.
        x1.cross(y3, z0);
	
        if(x1.length() < 1.0e-10) x1.set(x0);
        x1.normalize();
	
        tmpv.cross(x0, x1);
        // If x1 comes out opposite x0, it is flipped so the Z angle resolves near 0 rather than π.
        if(tmpv.length() < 1e-10 && x0.dot(x1) < 0.0) x1.scale(-1.0);
	
        sign = tmpv.dot(z0);
	
        if(tmpv.length() < 1e-10 && Math.abs(x0.dot(x1) + 1) < 1.0e-5) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x0.dot(x1);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotZ(th1);
        rotmat.transform(y0, y1);
	
        // Middle angle: about x1, turning y1 onto y3.
        tmpv.cross(y1, y3);
	
        sign = tmpv.dot(x1);
        if(tmpv.length() < 1e-10 && Math.abs(y1.dot(y3) + 1) < 1.0e-5) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = y1.dot(y3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        // Last angle: about y3, turning x1 onto x3. Unlike the first two angles, it has no
        // separate branch for opposite vectors.
        tmpv.cross(x1, x3);
        sign = tmpv.dot(y3);
        if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x1.dot(x3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }
	
        double TH = 1.0e-5;
        // Uses the identity that (θ1+π, π−θ2, θ3+π) gives the same rotation. For example, θ1 = π,
        // θ2 = 0.3, θ3 = π becomes θ1 = 0, θ2 = π−0.3, θ3 = 0.
        if((Math.abs(th1-Math.PI)< TH
            && Math.abs(th3-Math.PI)< TH)
           ||(Math.abs(th1+Math.PI)< TH
              && Math.abs(th3+Math.PI)< TH)){
            th3 = 0.0;
            th1 = 0.0;
            th2 = Math.PI-th2;
        }
        // Stored by axis: x is the X angle, y is the Y angle, z is the Z angle that was computed
        // first.
        ret.set(th2, th3, th1);
        return ret;
    }

    /**
     * Returns frame 2's rotation relative to frame 1 as angles (x, y, z) with Rz(z)·Rx(x)·Ry(y)
     * rebuilding it when |x| < π/2. The steps are those of calcZXY_tmp, without the nudge and the
     * final folding.
     */
    public static Vector3d calcZXY(Vector3d[] coord1, Vector3d[] coord2){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d x0 = new Vector3d();
        Vector3d y0 = new Vector3d();
        Vector3d z0 = new Vector3d();
        Vector3d x3 = new Vector3d();
        Vector3d y3 = new Vector3d();
        Vector3d z3 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        Vector3d ret = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        double tmpf = 0.0;
        int axis_i = 0;
        Vector3d pi = new Vector3d(0.0, 0.0, 0.0);

        x0.set(coord1[0]);
        y0.set(coord1[1]);
        z0.set(coord1[2]);

        x3.set(coord2[0]);
        y3.set(coord2[1]);
        z3.set(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        try{
            invmat.invert();
        }catch(SingularMatrixException e) {
            e.printStackTrace();
            Matrix4d ep = new Matrix4d();
            ep.mul(0.0001);
            invmat.add(ep);
        }

        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);

        x1.cross(y3, z0);
        if(x1.length() < 1.0e-10) x1.set(x0);
        x1.normalize();
        tmpv.cross(x0, x1);
        if(tmpv.length() < 1e-10 && x0.dot(x1) < 0.0) x1.scale(-1.0);

        sign = tmpv.dot(z0);
        if(tmpv.length() < 1e-10 && Math.abs(x0.dot(x1) + 1) < 1.0e-5) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x0.dot(x1);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotZ(th1);
        rotmat.transform(y0, y1);
        tmpv.cross(y1, y3);
	
        sign = tmpv.dot(x1);
        if(tmpv.length() < 1e-10 && Math.abs(y1.dot(y3) + 1) < 1.0e-5) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = y1.dot(y3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        tmpv.cross(x1, x3);
        sign = tmpv.dot(y3);
        if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x1.dot(x3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }

        ret.set(th2, th3, th1);
        return ret;
    }

    /**
     * Uses the matrix columns as the frame axes.
     */
    public static Vector3d calcZXY(Matrix3d mat1, Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcZXY(vec1, vec2);
    }

    /**
     * Angles of mat2 relative to the identity frame.
     */
    public static Vector3d calcZXY(Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        Matrix3d mat1 = new Matrix3d();
        mat1.setIdentity();
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcZXY(vec1, vec2);
    }

    /**
     * Splits frame 2's rotation relative to frame 1 in Y, X, Z order. The first angle turns x0
     * about y0 onto x1 = z3 × y0. The second turns the rotated Z axis onto z3 about x1. The third
     * turns x1 onto x3 about z3.
     */
    public static Vector3d calcYXZ(Vector3d[] coord1, Vector3d[] coord2){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d x0 = new Vector3d();
        Vector3d y0 = new Vector3d();
        Vector3d z0 = new Vector3d();
        Vector3d x3 = new Vector3d();
        Vector3d y3 = new Vector3d();
        Vector3d z3 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        Vector3d ret = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        double tmpf = 0.0;

        x0.set(coord1[0]);
        y0.set(coord1[1]);
        z0.set(coord1[2]);

        x3.set(coord2[0]);
        y3.set(coord2[1]);
        z3.set(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        invmat.invert();

        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);
        x1.cross(z3, y0);
        if(x1.length() < 1.0e-10) x1.set(x0);
        x1.normalize();
        tmpv.cross(x0, x1);
        // When x1 comes out opposite x0, it is flipped so that the Y angle stays at 0 instead of
        // π.
        if(tmpv.length() < 1e-10 && x0.dot(x1) < 0.0) x1.scale(-1.0);
        sign = tmpv.dot(y0);
        if(tmpv.length() < 1e-10 && Math.abs(x0.dot(x1) + 1) < 1.0e-5) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x0.dot(x1);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotY(th1);
        rotmat.transform(z0, z1);
	
        tmpv.cross(z1, z3);
        sign = tmpv.dot(x1);
        if(tmpv.length() < 1e-10 && Math.abs(z1.dot(z3) + 1) < 1.0e-5) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = z1.dot(z3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        tmpv.cross(x1, x3);
        sign = tmpv.dot(z3);
        if(tmpv.length() < 1e-10 && Math.abs(x1.dot(x3) + 1) < 1.0e-5) th3 = Math.PI;
        else if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x1.dot(x3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }

        // Stored by axis: x is the angle about x1, y the angle about Y, z the angle about z3.
        ret.set(th2, th1, th3);
        return ret;
    }

    static Vector3d calcYXZ(Matrix3d mat1, Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcYXZ(vec1, vec2);
    }

    static Vector3d calcYXZ(Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        Matrix3d mat1 = new Matrix3d();
        mat1.setIdentity();
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcYXZ(vec1, vec2);
    }

    /**
     * Same as calcYXZ(Matrix3d, Matrix3d), but writes into ret instead of allocating a result.
     */
    static void calcYXZ(Matrix3d mat1, Matrix3d mat2, Vector3d ret){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        calcYXZ(vec1, vec2, ret);
    }

    /**
     * Angles of mat2 relative to the identity frame, written into ret.
     */
    static void calcYXZ(Matrix3d mat2, Vector3d ret){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        Matrix3d mat1 = new Matrix3d();
        mat1.setIdentity();
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        calcYXZ(vec1, vec2, ret);
    }

    /**
     * Same computation as calcYXZ(Vector3d[], Vector3d[]); results go into the caller's ret, which
     * must be non-null for the caller to receive them.
     */
    static void calcYXZ(Vector3d[] coord1, Vector3d[] coord2, Vector3d ret){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d x0 = new Vector3d();
        Vector3d y0 = new Vector3d();
        Vector3d z0 = new Vector3d();
        Vector3d x3 = new Vector3d();
        Vector3d y3 = new Vector3d();
        Vector3d z3 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        int axis_i = 0;
        double tmpf = 0.0;
        Vector3d pi = new Vector3d(0.0, 0.0, 0.0);

        x0.set(coord1[0]);
        y0.set(coord1[1]);
        z0.set(coord1[2]);

        x3.set(coord2[0]);
        y3.set(coord2[1]);
        z3.set(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        invmat.invert();

        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);
        x1.cross(z3, y0);
        if(x1.length() < 1.0e-10) x1.set(x0);
        x1.normalize();
        tmpv.cross(x0, x1);
        if(tmpv.length() < 1e-10 && x0.dot(x1) < 0.0) x1.scale(-1.0);
        sign = tmpv.dot(y0);
        if(tmpv.length() < 1e-10 && Math.abs(x0.dot(x1) + 1) < 1.0e-5) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x0.dot(x1);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotY(th1);
        rotmat.transform(z0, z1);
	
        tmpv.cross(z1, z3);
        sign = tmpv.dot(x1);
        if(tmpv.length() < 1e-10 && Math.abs(z1.dot(z3) + 1) < 1.0e-5) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = z1.dot(z3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        tmpv.cross(x1, x3);
        sign = tmpv.dot(z3);
        if(tmpv.length() < 1e-10 && Math.abs(x1.dot(x3) + 1) < 1.0e-5) th3 = Math.PI;
        else if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = x1.dot(x3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }

        // A vector created here stays local to this method.
        if(ret == null) ret = new Vector3d();

        ret.set(th2, th1, th3);
        return;
    }

    /**
     * Returns frame 2's rotation relative to frame 1 as angles (x, y, z) with Rx(x)·Ry(y)·Rz(z)
     * rebuilding it when |y| < π/2. It uses the same signed-angle steps as calcXZY.
     */
    public static Vector3d calcXYZ(Vector3d[] coord1, Vector3d[] coord2){
        Vector3d x1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d z1 = new Vector3d();
        Vector3d x0 = new Vector3d();
        Vector3d y0 = new Vector3d();
        Vector3d z0 = new Vector3d();
        Vector3d x3 = new Vector3d();
        Vector3d y3 = new Vector3d();
        Vector3d z3 = new Vector3d();
        Vector3d tmpv = new Vector3d();
        Vector3d ret = new Vector3d();
        double sign = 0.0;
        double th1 = 0.0;
        double th2 = 0.0;
        double th3 = 0.0;
        int axis_i = 0;
        double tmpf = 0.0;
        Vector3d pi = new Vector3d(0.0, 0.0, 0.0);

        x0.set(coord1[0]);
        y0.set(coord1[1]);
        z0.set(coord1[2]);

        x3.set(coord2[0]);
        y3.set(coord2[1]);
        z3.set(coord2[2]);
        x0.normalize();
        y0.normalize();
        z0.normalize();
        x3.normalize();
        y3.normalize();
        z3.normalize();

        Matrix4d invmat = new Matrix4d(x0.x, y0.x, z0.x, 0.0,
                                       x0.y, y0.y, z0.y, 0.0,
                                       x0.z, y0.z, z0.z, 0.0,
                                       0.0, 0.0, 0.0, 1.0);

        invmat.invert();
        x0.x = 1.0;
        x0.y = 0.0;
        x0.z = 0.0;
        y0.x = 0.0;
        y0.y = 1.0;
        y0.z = 0.0;
        z0.x = 0.0;
        z0.y = 0.0;
        z0.z = 1.0;
        invmat.transform(x3);
        invmat.transform(y3);
        invmat.transform(z3);

        // y1 is the Y axis after the X rotation. For Rx(a)·Ry(b)·Rz(c), z3 × x0 = cos b·Rx(a)·y0.
        // If z3 lies along X, y1 falls back to y0 and the X angle becomes 0.
        y1.cross(z3, x0);
        if(y1.length() < 1.0e-10) y1.set(y0);
        y1.normalize();
        tmpv.cross(y0, y1);
        sign = tmpv.dot(x0);
        if(tmpv.length() < 1e-10 && y0.dot(y1) < 0.0) th1 = Math.PI;
        else if(sign == 0.0) th1 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = y0.dot(y1);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th1 = sign*Math.acos(tmpf);
        }

        Matrix4d rotmat = new Matrix4d();
        rotmat.rotX(th1);
        rotmat.transform(z0, z1);
        // Middle angle: about y1, turning the rotated Z axis onto z3.
        tmpv.cross(z1, z3);
        sign = tmpv.dot(y1);
        if(tmpv.length() < 1e-10 && z1.dot(z3) < 0.0) th2 = Math.PI;
        else if(sign == 0.0) th2 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = z1.dot(z3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th2 = sign*Math.acos(tmpf);
        }
	
        // Last angle: about z3, turning y1 onto y3.
        tmpv.cross(y1, y3);
        sign = tmpv.dot(z3);
        if(tmpv.length() < 1e-10 && y1.dot(y3) < 0.0) th3 = Math.PI;
        else if(sign == 0.0) th3 = 0.0;
        else {
            if(sign > 0.0) sign = 1.0;
            else sign = -1.0;
            tmpf = y1.dot(y3);
            if(tmpf > 1.0) tmpf = 1.0;
            else if (tmpf < -1.0) tmpf = -1.0;
            th3 = sign*Math.acos(tmpf);
        }
	
        ret.set(th1, th2, th3);
        return ret;
    }

    /**
     * Angles of mat relative to the identity frame.
     */
    public static Vector3d calcXYZ(Matrix3d mat){
        Matrix3d ident = new Matrix3d();
        ident.setIdentity();
        return calcXYZ(ident, mat);
    }

    /**
     * Converts the quaternion to a matrix, then measures it against the identity.
     */
    public static Vector3d calcXYZ(Quat4d rot){
        Matrix3d ident = new Matrix3d();
        ident.setIdentity();
        Matrix3d mat = new Matrix3d();
        mat.set(rot);
        return calcXYZ(ident, mat);
    }

    /**
     * Uses the matrix columns as the frame axes.
     */
    public static Vector3d calcXYZ(Matrix3d mat1, Matrix3d mat2){
        Vector3d[] vec1 = new Vector3d[3];
        Vector3d[] vec2 = new Vector3d[3];
        for(int i = 0; i < 3; i++){
            vec1[i] = new Vector3d();
            vec2[i] = new Vector3d();
            mat1.getColumn(i, vec1[i]);
            mat2.getColumn(i, vec2[i]);
        }
        return calcXYZ(vec1, vec2);
    }

    /**
     * Builds Rx(c1)·Rz(c2) from the two angles of calcXZRotVec, a rotation that turns the Y axis
     * onto y2. The Y angle is always 0, so my is the identity.
     */
    static Matrix3d calcXZRotMat(Vector3d y2){
        Vector3d v = calcXZRotVec(y2);
        Matrix3d mx = new Matrix3d();
        Matrix3d mz = new Matrix3d();
        Matrix3d my = new Matrix3d();
        mx.rotX(v.x);
        mz.rotZ(v.z);
        my.rotY(v.y);

        Matrix3d ret = new Matrix3d();
        ret.set(mx);
        ret.mul(mz);
        ret.mul(my);

        return ret;
    }

    /**
     * Finds an X angle and then a Z angle that turn the Y axis onto y2. The pair is returned as
     * (c1, 0, c2). Example: y2 = (0, 0, 1) gives z1 = (0, −1, 0) and c1 = π/2; y1 is then (0, 0,
     * 1), so c2 = 0.
     */
    static Vector3d calcXZRotVec(Vector3d y2){
        Vector3d x0 = new Vector3d(1.0, 0.0, 0.0);
        Vector3d y0 = new Vector3d(0.0, 1.0, 0.0);
        Vector3d z0 = new Vector3d(0.0, 0.0, 1.0);
        Vector3d z1 = new Vector3d();
        Vector3d y1 = new Vector3d();
        Vector3d x1 = new Vector3d();

        z1.cross(x0, y2);
        z1.normalize();

        Vector3d tmpv = new Vector3d();
        tmpv.cross(z0, z1);
        double sign = tmpv.dot(x0);
        // Unlike the calc* routines, these acos arguments are not clamped. c2 is the true angle
        // only when y2 has unit length.
        double c1 = Math.acos(z0.dot(z1));
        if(sign < 0.0) c1 *= -1;

        Matrix3d tmpmat = new Matrix3d();
        tmpmat.rotX(c1);
        x1 = x0;
        tmpmat.transform(y0, y1);

        tmpv.cross(y1, y2);
        sign = tmpv.dot(z1);
        double c2 = Math.acos(y1.dot(y2));
        if(sign < 0.0) c2 *= -1;

        return new Vector3d(c1, 0.0, c2);
    }


    /**
     * Returns the rotation about the axis Y × vec that turns the Y axis onto vec's direction.
     * Example: vec = (1, 0, 0) gives the axis (0, 0, −1) and the angle acos(0) = π/2, which takes
     * (0, 1, 0) to (1, 0, 0).
     */
    static Matrix3d calcAxisRotY(Vector3d vec){
        Matrix3d ret = new Matrix3d();
        Vector3d newaxis = new Vector3d();
        Vector3d yaxis = new Vector3d(0.0, 1.0, 0.0);
        Vector3d axis = new Vector3d();
        // A near-zero vec returns a freshly constructed Matrix3d, whose elements are all zero.
        if(vec.length() < 1e-9){
            return ret;
        }
        axis.cross(yaxis, vec);
        // When vec lies along the Y axis the cross product vanishes and the identity is returned.
        if(axis.length() < 1e-6){
            ret.set(1.0);
            return ret;
        }
        newaxis.normalize(axis);

        Vector3d vecunit = new Vector3d();
        vecunit.normalize(vec);
        double b = yaxis.dot(vecunit);
        double a = Math.acos(b);
        if(axis.length() < 0.0) a *= -1;

        AxisAngle4d axis4d = new AxisAngle4d(newaxis.x, newaxis.y, newaxis.z, a);
        ret.set(axis4d);
        return ret;
    }

    /**
     * Returns the determinant of a square matrix by LU elimination with scaled partial pivoting,
     * working on a copy so the argument is left unchanged.
     */
    private static double lu(GMatrix aorg){
        GMatrix a = new GMatrix(aorg);

        // A non-square matrix returns 0.
        if(a.getNumRow() != a.getNumCol()){
            return 0;
        }
        int n = a.getNumRow();
        int[] ip = new int[n];;
        int j = 0;

        double[] weight = new double[n];
        double det = 0.0;
        int k;
        for (k = 0; k < n; k++) {
            ip[k] = k;
            double u = 0;
            for (j = 0; j < n; j++) {
                double t = Math.abs(a.getElement(k, j));
                if (t > u) u = t;
            }
            // A row with no nonzero element makes the determinant 0.
            if (u == 0) { // vector norm is zero
                return det; // zero
            }
            // Each row is scaled by its largest absolute element, so pivot choice compares
            // relative sizes.
            weight[k] = 1.0/u;
        }

        det = 1;
        for (k = 0; k < n; k++) {
            // Starting at −1 guarantees that some row is chosen, because every scaled value is at
            // least 0.
            double u = -1;
            int i;
            for (i = k; i < n; i++) {
                int ii = ip[i];
                double t = Math.abs(a.getElement(ii, k));
                t *= weight[ii];

                if (t > u) {
                    u = t;
                    j = i;
                }
            }
            int ik = ip[j];
            // Rows are swapped only through the permutation ip, and each swap flips the
            // determinant's sign.
            if (j != k) {
                ip[j] = ip[k];
                ip[k] = ik;
                det = -det;
            }

            u = a.getElement(ik, k);
            det *= u;
            // A zero pivot leaves det at 0, so the method can stop early.
            if (u == 0.0) {
                return det;
            }
            for (i = k + 1; i < n; i++) {
                int ii = ip[i];
                double tmpf = a.getElement(ii, k);
                tmpf /= u;
                double t = tmpf;
                // The multiplier is stored in the eliminated position, and the rest of the row is
                // reduced by it.
                a.setElement(ii, k, t);
                for (j = k + 1; j < n; j++) {
                    tmpf = a.getElement(ii, j);
                    tmpf -= t*a.getElement(ik, j);
                    a.setElement(ii, j, tmpf);
                }
            }
        }
        // The product of the pivots with the swap sign. For [[0, 2], [3, 1]]: rows swap (det =
        // −1), the first pivot is 3 (det = −3), the second is 2, giving −6 = 0·1 − 2·3.
        return det;
    }

}
