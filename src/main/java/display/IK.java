/*
 * Vector helpers for the IK code. cross2 returns a cross product that never has zero length.
 * calcQuat4d builds the quaternion that turns one set of three axes onto another. It checks the
 * target axes with isFrame, and when they are usable it builds a rotation matrix from both frames.
 * Otherwise it falls back to the shortest rotation between the second axes, which calls cross2
 * when those axes point in opposite directions. fitHand is a static flag read through getFitHand.
 */
package display;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * IKの計算で共通に使うベクトル計算．
 */
public class IK {

    // 手先を合わせるモード(掴んだ物体をそのまま回す)
    private static boolean fitHand = false;

    /**
     * 手先を合わせるモードかどうかを返す．
     * @return 手先を合わせるモードのときtrue
     */
    public static boolean getFitHand() {
        return fitHand;
    }

    /**
     * 外積 a×b を新しいベクトルとして返す．
     * aとbが平行(または長さ0)の場合は，aに垂直な単位ベクトルを返す．
     * @param a ベクトル
     * @param b ベクトル
     * @return a×b
     */
    public static Vector3d cross2(Vector3d a, Vector3d b) {
        Vector3d ret = new Vector3d();
        ret.cross(a, b);
        // The tolerance scales with |a||b| and never drops below 1e-10, so long input vectors are
        // not wrongly treated as parallel.
        if (ret.length() > 1.0e-10 * Math.max(1.0, a.length() * b.length())) {
            return ret;
        }
        // 平行：aに垂直な方向を選ぶ(aに最も直交する座標軸との外積)
        Vector3d axis;
        // Crossing with the axis in which a has its smallest component gives a well-conditioned
        // perpendicular. Example: a=(1,0,0) and b=(2,0,0) give a zero product; ay=az=0 picks the y
        // axis, and a×y=(0,0,1).
        double ax = Math.abs(a.x), ay = Math.abs(a.y), az = Math.abs(a.z);
        if (ax <= ay && ax <= az) {
            axis = new Vector3d(1, 0, 0);
        } else if (ay <= az) {
            axis = new Vector3d(0, 1, 0);
        } else {
            axis = new Vector3d(0, 0, 1);
        }
        ret.cross(a, axis);
        if (ret.length() < 1.0e-10) {
            // aも長さ0
            ret.set(0, 0, 1);
        }
        // The fallback is normalized, so it is a unit vector, while the direct result above keeps
        // its length.
        ret.normalize();
        return ret;
    }

    /**
     * 座標系fromを座標系toへ移す回転を返す(R・from[i] = to[i])．
     * toが正しい直交座標系でない場合(NaNなど)は，from[1]をto[1]へ向ける最短の回転を返す．
     * @param from 元の座標系の3軸
     * @param to 移した後の座標系の3軸
     * @return 回転を表すクォータニオン
     */
    public static Quat4d calcQuat4d(Vector3d[] from, Vector3d[] to) {
        Quat4d quat = new Quat4d();
        if (isFrame(to)) {
            Matrix3d mfrom = new Matrix3d();
            Matrix3d mto = new Matrix3d();
            for (int i = 0; i < 3; i++) {
                Vector3d f = new Vector3d(from[i]);
                Vector3d t = new Vector3d(to[i]);
                f.normalize();
                t.normalize();
                mfrom.setColumn(i, f);
                mto.setColumn(i, t);
            }
            // The transpose of the normalized from-matrix acts as its inverse when from is
            // orthonormal. Then R = Mto·Mfromᵀ carries each from[i] column onto to[i].
            mfrom.transpose();
            mto.mul(mfrom);
            quat.set(mto);
            return quat;
        }
        // 最短の回転 from[1] -> to[1]
        Vector3d f = new Vector3d(from[1]);
        Vector3d t = new Vector3d(to[1]);
        f.normalize();
        t.normalize();
        Vector3d axis = new Vector3d();
        axis.cross(f, t);
        double sin = axis.length();
        double cos = f.dot(t);
        // A zero-length or NaN second axis makes normalize produce NaN, so the identity rotation
        // is returned.
        if (Double.isNaN(cos)) {
            quat.set(0, 0, 0, 1);
            return quat;
        }
        if (sin < 1.0e-10) {
            if (cos > 0) {
                quat.set(0, 0, 0, 1);
                return quat;
            }
            // 逆向き：垂直な軸回りに半回転
            axis = cross2(f, f);
        }
        axis.normalize();
        // atan2 of sine and cosine gives an angle in [0, π] without the precision loss of acos
        // near 0 or π. The quaternion is (axis·sin(θ/2), cos(θ/2)).
        double angle = Math.atan2(sin, cos);
        double s = Math.sin(angle / 2);
        quat.set(axis.x * s, axis.y * s, axis.z * s, Math.cos(angle / 2));
        return quat;
    }

    /**
     * A frame is accepted only if all three axes are non-null, free of NaN and longer than 1e-10;
     * orthogonality is not tested.
     */
    private static boolean isFrame(Vector3d[] v) {
        for (int i = 0; i < 3; i++) {
            if (v[i] == null || Double.isNaN(v[i].x) || Double.isNaN(v[i].y) || Double.isNaN(v[i].z)
                    || v[i].length() < 1.0e-10) {
                return false;
            }
        }
        return true;
    }
}
