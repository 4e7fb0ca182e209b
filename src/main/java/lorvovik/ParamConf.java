/*
 * Holds the built-in default settings as public static fields and bundles them into an
 * OptionParameters object. The fields are not final, so a change made to them elsewhere shows up
 * in later calls.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * This class contains project parameters, such as the init configuration.
 * The contents of this class are used only when the saved file "option.cfg" isn't
 * found.
 */
public class ParamConf {
	public static int POINT_RADIUS = 5;
	public static int LINE_WIDTH = 4;
	public static Color BACK_POINT_COLOR = Color.red;
	public static Color FORE_POINT_COLOR = Color.blue;
	public static Color LINE_COLOR = Color.cyan;
	public static float MAX_SCALE = 4F;
	public static float MIN_SCALE = 0.01F;
	public static Dimension LOW_WINDOW_DIMENSION = new Dimension(700, 300);
	public static int DEFAULT_TIME_BETWEEN_KEY_FRAME = 100;
	public static int DEFAULT_AVI_FRAME_RATE = 30;
	public static int DEFAULT_ANIMATION_SPEED = 30;
	public static boolean ANIMATION_LOOP = true;
	public static boolean AUTO_KEYFRAME_SAVE = true;
	public static int MOTION_FILTER = 1;
	public static Font DEFAULT_FONT = new Font("dialog",Font.PLAIN, 12);
	public static String BASE_CHAR = "human(male)";
	
	/**
	 * Reads the fields at call time and returns a new object on each call. The argument order must
	 * match the OptionParameters constructor, with rotation interpolation fixed to the SLERP
	 * constant.
	 */
	public static OptionParameters getDefaultOptionParameters(){
		return new OptionParameters(BACK_POINT_COLOR, FORE_POINT_COLOR, LINE_COLOR, POINT_RADIUS, LINE_WIDTH, DEFAULT_TIME_BETWEEN_KEY_FRAME, DEFAULT_AVI_FRAME_RATE, DEFAULT_ANIMATION_SPEED, ANIMATION_LOOP, AUTO_KEYFRAME_SAVE, MOTION_FILTER, BASE_CHAR, DEFAULT_FONT, OptionParameters.KI_ROTATION_SLERP );
	}
}
