package display;

import javax.media.j3d.Transform3D;

public interface MouseBehaviorCallback {
	public static final int ROTATE 	  = 0;
	public static final int TRANSLATE = 1;
	public static final int ZOOM 	  = 2;
	
	/**
	 * @function public void transformChanged(int, Transform3D)
	 * @param type an integer specifying the transformation type
	 * @param t3d the Transform3D instance representing the new position
	 * 
	 **/
    void transformChanged(int type, Transform3D t3d);
}
