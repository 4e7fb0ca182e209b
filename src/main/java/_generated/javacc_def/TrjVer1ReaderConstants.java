package _generated.javacc_def;

/**
 * Token literal values and constants.
 */
public interface TrjVer1ReaderConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SPACE = 1;
  /** RegularExpression Id. */
  int BGImagePos = 2;
  /** RegularExpression Id. */
  int STARTFRAME = 3;
  /** RegularExpression Id. */
  int NEXTFRAME = 4;
  /** RegularExpression Id. */
  int TIME = 5;
  /** RegularExpression Id. */
  int SCALE = 6;
  /** RegularExpression Id. */
  int DEPTH = 7;
  /** RegularExpression Id. */
  int ROOT = 8;
  /** RegularExpression Id. */
  int LPAREN = 9;
  /** RegularExpression Id. */
  int RPAREN = 10;
  /** RegularExpression Id. */
  int AVI = 11;
  /** RegularExpression Id. */
  int LETTER = 12;
  /** RegularExpression Id. */
  int DIGIT = 13;
  /** RegularExpression Id. */
  int EXPONENT = 14;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<SPACE>",
    "\"BGImagePos\"",
    "\"STARTFRAME\"",
    "\"NEXTFRAME\"",
    "\"time\"",
    "\"scale\"",
    "\"depth\"",
    "\"root\"",
    "\"{\"",
    "\"}\"",
    "<AVI>",
    "<LETTER>",
    "<DIGIT>",
    "<EXPONENT>",
  };

}
