/*
 * Holds the editor's drawing and animation settings (colors, sizes, frame rates, key-frame timing,
 * filter degree, base character, interpolation mode) behind a lazily created shared instance. The
 * no-argument constructor reads them from a single line of space-separated tokens in option.cfg
 * through loadOptions. If that fails, it copies the same fields from the instance that
 * ParamConf.getDefaultOptionParameters returns. saveOptions writes those fields in exactly the
 * order loadOptions reads them, so the two methods must change together. Fields with initializers,
 * such as the onion colors, z-fix, BVH rate and motion speed, are never written to the file and
 * start from those initial values.
 */
package lorvovik;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import util.Logger;

/**
 * This class holds various project parameters, such as the init configuration.
 */
public class OptionParameters {
	/**
	 * These three colors are written to and read from the options file, each as three integer RGB
	 * tokens; alpha is not stored.
	 */
	private Color backPointColor, forePointColor,
	    lineColor;
	/**
	 * Fixed RGB defaults that are not part of the options file, so a fresh instance always starts
	 * with these values.
	 */
	private Color dependPointColor = new Color(64, 64, 64);
	private Color scaleViolationLineColor = new Color(192, 0, 255);
	private Color scaleSmallLineColor = new Color(255, 0, 0);
	private Color angleViolationLineColor = new Color(0, 0, 0);
	
	private Color backGroundColor = new Color(0, 0, 0);
	public Color getBackGroundColor(){
		return backGroundColor;
	}
	
	private int lineWidth;
	private int pointRadius;

	private float timeBetweenKeyFrame;

	private int aviFrameRate;
	private int animationSpeed;
	private boolean animationLoop;
	private boolean autoKeyFrameSave;
	private int motionFilter;
	private String baseCharacter;

	/**
	 * The file name is appended directly to the home path with no separator inserted between them.
	 */
	String optionFileName = Environment.LORVOVIK_HOME + "option.cfg";

	Font defaultFont;

	private int keyframeInterpolation;
	
	/**
	 * Shared instance handed out by getInstance; setSelf can replace it, and later getInstance
	 * calls then return the replacement.
	 */
	static OptionParameters s_self;

	/**
	 * Values stored in keyframeInterpolation, which is persisted as the last integer token of the
	 * options file.
	 */
	public static final int KI_POSITION = 0;
	public static final int KI_ROTATION_SLERP = 1;
	
	static public void setSelf( OptionParameters p ){
		s_self = p;	
	}
	
	/**
	 * The first call with no instance set runs the no-argument constructor, which reads the
	 * options file.
	 */
	static public OptionParameters getInstance(){
		if( s_self == null ){
			s_self = new OptionParameters();
		}
		return s_self;
	}

	/** Construct */
	public OptionParameters() {
	  // On failure, fields parsed before the error may already be set, but the copy below
	  // overwrites every one of them.
	  boolean success = loadOptions();
	  if(!success){
	    // Only the persisted fields and defaultFont are copied; the background, depend, violation
	    // and onion colors keep this object's own initializers.
	    OptionParameters tmp = ParamConf.getDefaultOptionParameters();
	    this.backPointColor = tmp.backPointColor;
	    this.forePointColor = tmp.forePointColor;
	    this.lineColor = tmp.lineColor;
	    this.lineWidth = tmp.lineWidth;
	    this.pointRadius = tmp.pointRadius;
	    this.timeBetweenKeyFrame = tmp.timeBetweenKeyFrame;
	    this.autoKeyFrameSave = tmp.autoKeyFrameSave;
	    this.animationLoop = tmp.animationLoop;
	    this.animationSpeed = tmp.animationSpeed;
	    this.aviFrameRate = tmp.aviFrameRate;
	    this.motionFilter = tmp.motionFilter;
	    this.baseCharacter = tmp.baseCharacter;
	    this.defaultFont = tmp.defaultFont;
	    this.keyframeInterpolation = tmp.keyframeInterpolation;
	  }
	}
	
	/** Construct */
	public OptionParameters(Color backPointColor,
	                        Color forePointColor,
	                        Color lineColor,int pointRadius, int lineWidth, float timeBetweenKeyFrame, int aviFrameRate,
	                        int animationSpeed, boolean animationLoop, boolean autoKeyFrameSave, int motionFilter, String baseCharacter, Font _defaultFont, int ki){
	  // The parameter list takes pointRadius before lineWidth, so callers must pass them in that
	  // order. This constructor does not touch the options file.
	  this.backPointColor = backPointColor;
	  this.forePointColor = forePointColor;
	  this.lineColor = lineColor;
	  this.lineWidth = lineWidth;
	  this.pointRadius = pointRadius;
	  this.timeBetweenKeyFrame = timeBetweenKeyFrame;
	  this.aviFrameRate = aviFrameRate;
	  this.animationSpeed = animationSpeed;
	  this.animationLoop = animationLoop;
	  this.autoKeyFrameSave = autoKeyFrameSave;
	  this.motionFilter = motionFilter;
	  this.baseCharacter = baseCharacter;
	  this.defaultFont = _defaultFont;
	  this.keyframeInterpolation = ki;
	}

	/** Get back point*/
	public Color getBackPointColor() {
		return backPointColor;
	}

	/** Get fore point */
	public Color getForePointColor() {
		return forePointColor;
	}

	/** Get depend point */
	public Color getDependPointColor() {
		return dependPointColor;
	}

	/** Get line color */
	public Color getLineColor() {
		return lineColor;
	}
	
	/** Get color for scale-violation line */
	public Color getScaleViolationLineColor() {
		return scaleViolationLineColor;
	}

	/** Get color for scale-small line */
	public Color getScaleSmallLineColor() {
		return scaleSmallLineColor;
	}

	/** Get color for angle-violation line */
	public Color getAngleViolationLineColor() {
		return angleViolationLineColor;
	}

	/** Get point radius */
	public int getPointRadius() {
		return pointRadius;
	}

	/** Get line width */
	public int getLineWidth() {
		return lineWidth;
	}

	/** Set point radius */
	public void setPointRadius(int pointRadius) {
		this.pointRadius = pointRadius;
	}

	/** Set line width */
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	/** Set line color */
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}
	
	/** Set color for scale-violation line */
	public void setScaleViolationLineColor(Color lineColor) {
		this.scaleViolationLineColor = lineColor;
	}

	/** Set fore point color */
	public void setForePointColor(Color forePointColor) {
		this.forePointColor = forePointColor;
	}

	/** Set back point color */
	public void setBackPointColor(Color backPointColor) {
		this.backPointColor = backPointColor;
	}

	/** Get time between key frame */
	public float getTimeBetweenKeyFrame() {
		return timeBetweenKeyFrame;
	}

	/** Set time between key frame */
	public void setTimeBetweenKeyFrame(float timeBetweenKeyFrame) {
		this.timeBetweenKeyFrame = timeBetweenKeyFrame;
	}

	/** Get avi frame rate */
	public int getAviFrameRate() {
		return aviFrameRate;
	}

	/** Get preview frame rate (frames/s)*/
	public int getPreviewFramerate() {
	  // Backed by the animationSpeed field, which is the first token written to the options file.
	  return animationSpeed;
	}
	
	/** Set preview frame rate (frames/s)*/
	public void setPreviewFramerate(int ms) {
	  this.animationSpeed = ms;
	}

	/** Set avi frame rate */
	public void setAviFrameRate(int aviFrameRate) {
		this.aviFrameRate = aviFrameRate;
	}

	/** Get if and only if animation has loop. */
	public boolean isAnimationLoop() {
	  return animationLoop;
	}

	/** Set the default for animation loop; */
	public void setAnimationLoop(boolean animationLoop) {
	  this.animationLoop = animationLoop;
	}
	
	public void setAutoKeyFrameSave(boolean autoKeyFrameSave){
		this.autoKeyFrameSave = autoKeyFrameSave;
	}
	
	public boolean isAutoKeyFrameSave(){
		return autoKeyFrameSave;
	}
	
	/** Set the degree of motion filter(less than 1 if you turn off). */
	public void setMotionFilter(int _motionFilter) {
	  this.motionFilter = _motionFilter;
	}

	/** Get the degree of motion filter(less than 1 if you turn off). */
	public int getMotionFilter() {
	  return motionFilter;
	}
	
	/** Set the base character. */
	public void setBaseCharacter(String _baseCharacter) {
	  this.baseCharacter = _baseCharacter;
	}

	/** Get the base character. */
	public String getBaseCharacter() {
	  return baseCharacter;
	}

	/** Get default font. */
	public Font getDefaultFont() {
	  return defaultFont;
	}

	public void setKeyframeInterpolation( int i ){
		this.keyframeInterpolation = i;
	}

	public int getKeyframeInterpolation( ){
		return this.keyframeInterpolation;
	}

	/**
	 * Onion-skin and z-fix flags are held only in memory and reset to these defaults with each new
	 * instance.
	 */
	private boolean isDrawOnion = true;
	public void setIsDrawOnion( boolean b ){
		isDrawOnion = b;
	}
	public boolean isDrawOnion(){
		return isDrawOnion;
	}
	
	private boolean isZFix = false;
	public void setIsZFix( boolean b){
		isZFix = b;
	}
	public boolean isZFix(){
		return isZFix;
	}
	
	Color previousOnionColor = new Color( 0.7f, 0.7f, 0.0f);
	public Color getPreviousOnionColor(){
		return previousOnionColor;
	}
	
	Color nextOnionColor = new Color( 1.0f, 1.0f, 1.0f);
	public Color getNextOnionColor(){
		return nextOnionColor;
	}
	
	/**
	 * Defaults to 24 and is not saved to the options file.
	 */
	private int bvhFrameRate = 24;
	public int getBvhFrameRate(){ return bvhFrameRate; }
	public void setBvhFrameRate( int f ){ bvhFrameRate = f; }
	
	/**
	 * Writes one line of 19 tokens, for example "30 15 0 0 255 …" for animationSpeed 30,
	 * aviFrameRate 15 and a back point color of (0,0,255). baseCharacter is written raw, so a name
	 * containing whitespace splits into two tokens. On the next load the following integer parse
	 * then fails and loadOptions returns false.
	 */
	void saveOptions() {
	  PrintWriter writer = null;
	  try {
	    writer = new PrintWriter(new BufferedWriter(new FileWriter(
	        optionFileName)));
	    writer.print(animationSpeed + " " + aviFrameRate + " ");
	    Color c = backPointColor;
	    writer.print(c.getRed() + " " + c.getGreen() + " " + c.getBlue() +
	                 " ");
	    c = forePointColor;
	    writer.print(c.getRed() + " " + c.getGreen() + " " + c.getBlue() +
	                 " ");
	    c = lineColor;
	    writer.print(c.getRed() + " " + c.getGreen() + " " + c.getBlue() +
	                 " ");
	    writer.print(lineWidth + " " + pointRadius + " ");
	    writer.print(timeBetweenKeyFrame + " " + animationLoop + " " + autoKeyFrameSave + " " + motionFilter + " " + baseCharacter + " " + keyframeInterpolation);
	    writer.print("\n");
	    writer.close();
	  }
	  catch (Exception ex) {
	    // Any failure, including a null color field, is only logged, and the caller gets no signal
	    // that nothing was saved.
	    Logger.log("Unable to open option file to write");
	  }
	}

	/**
	 * Returns true only when the first line yields all 19 tokens in saveOptions' order; any tokens
	 * after them are ignored. An empty file gives a null line, and StringTokenizer then throws. A
	 * missing token, a non-numeric value or a color component outside 0–255 also throws, and each
	 * of these ends in false.
	 */
	boolean loadOptions() {
	  BufferedReader reader = null;
	  try {
	    reader = new BufferedReader(new FileReader(
	        optionFileName));
	    String data = reader.readLine();
	    StringTokenizer st = new StringTokenizer(data);
	    int r, g, b;
	    this.animationSpeed = Integer.parseInt(st.nextToken());
	    this.aviFrameRate = Integer.parseInt(st.nextToken());
	    r = Integer.parseInt(st.nextToken());
	    g = Integer.parseInt(st.nextToken());
	    b = Integer.parseInt(st.nextToken());
	    this.backPointColor = new Color(r, g, b);
	    r = Integer.parseInt(st.nextToken());
	    g = Integer.parseInt(st.nextToken());
	    b = Integer.parseInt(st.nextToken());
	    this.forePointColor = new Color(r, g, b);
	    r = Integer.parseInt(st.nextToken());
	    g = Integer.parseInt(st.nextToken());
	    b = Integer.parseInt(st.nextToken());
	    this.lineColor = new Color(r, g, b);
	    this.lineWidth = Integer.parseInt(st.nextToken());
	    this.pointRadius = Integer.parseInt(st.nextToken());
	    this.timeBetweenKeyFrame = Float.parseFloat(st.nextToken());
	    
	    String bo = st.nextToken();
	    // Boolean's string constructor yields true only for "true" in any letter case; any other
	    // token becomes false instead of raising an error.
	    Boolean tmpb = new Boolean(bo); 
	    this.animationLoop = tmpb.booleanValue();
	    
	    bo = st.nextToken();
	    tmpb = new Boolean(bo); 
	    this.autoKeyFrameSave = tmpb.booleanValue();
	    
	    this.motionFilter = Integer.parseInt(st.nextToken());
	    this.baseCharacter= st.nextToken();
	    this.keyframeInterpolation= Integer.parseInt(st.nextToken());
	    // On the success path the reader is closed here and again in the finally block; the
	    // finally block is what closes it when parsing throws.
	    reader.close();
	    return true;
	  }
	  catch (Exception ex) {
	    Logger.log("Error opening option file");
	  }
	  finally {
	    try {
	      if (reader != null) reader.close();
	    }
	    catch (IOException ex) {
	    }
	  }
	  return false;
	}

	/**
	 * Playback speed multiplier, defaulting to 1.0 and kept only in memory.
	 */
	double motionSpeed = 1.0;
	public void setAnimationMotionSpeed( double t ){
		motionSpeed = t;
	}
	public double getAnimationMotionSpeed(){
		return motionSpeed;
	}
}
