package max;

import java.util.Hashtable;

public class MaxBody3D
{
    boolean del = false;
    // 関節名 -> 回転(Quat4d), "ROOTPOS" -> ルート位置(Vector3d)
    Hashtable jointAngleTable = new Hashtable();
}
