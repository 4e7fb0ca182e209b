package _generated.javacc_def;

/**
 * Token literal values and constants.
 */
public interface BvhReaderConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SPACE = 1;
  /** RegularExpression Id. */
  int HIERARCHY = 2;
  /** RegularExpression Id. */
  int MOTION = 3;
  /** RegularExpression Id. */
  int ROOT = 4;
  /** RegularExpression Id. */
  int OFFSET = 5;
  /** RegularExpression Id. */
  int CHANNELS = 6;
  /** RegularExpression Id. */
  int JOINT = 7;
  /** RegularExpression Id. */
  int XPOS = 8;
  /** RegularExpression Id. */
  int YPOS = 9;
  /** RegularExpression Id. */
  int ZPOS = 10;
  /** RegularExpression Id. */
  int ZROT = 11;
  /** RegularExpression Id. */
  int XROT = 12;
  /** RegularExpression Id. */
  int YROT = 13;
  /** RegularExpression Id. */
  int ENDSITE = 14;
  /** RegularExpression Id. */
  int LPAREN = 15;
  /** RegularExpression Id. */
  int RPAREN = 16;
  /** RegularExpression Id. */
  int DIGIT = 17;
  /** RegularExpression Id. */
  int EXPONENT = 18;
  /** RegularExpression Id. */
  int LETTER = 19;
  /** RegularExpression Id. */
  int FRAMES = 20;
  /** RegularExpression Id. */
  int FRAMETIME = 21;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<SPACE>",
    "\"HIERARCHY\"",
    "\"MOTION\"",
    "\"ROOT\"",
    "\"OFFSET\"",
    "\"CHANNELS\"",
    "\"JOINT\"",
    "\"Xposition\"",
    "\"Yposition\"",
    "\"Zposition\"",
    "\"Zrotation\"",
    "\"Xrotation\"",
    "\"Yrotation\"",
    "\"End Site\"",
    "\"{\"",
    "\"}\"",
    "<DIGIT>",
    "<EXPONENT>",
    "<LETTER>",
    "\"Frames:\"",
    "\"Frame Time:\"",
  };

}
