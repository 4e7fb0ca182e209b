/*
 * Static wrapper over a native library for a DV device. The class loads the library once and keeps
 * two flags, connected and started. The started flag picks between the playing and stopped
 * variants of rewind and fast forward. The native methods do all of the device work.
 */
package util;

public class DVControl{
	static{
		System.loadLibrary("util");
	}
	static boolean connected = false;
	static boolean started = false;
	public static int t_hr=0;
	public static int t_min=0;
	public static int t_sec=0;
	public static int t_fr=0;
	public static int t_tn=0;

	public static boolean initialiseDV() throws DVException{
		try{
			// A failed init clears connected before rethrowing, so isConnected reports false
			// afterwards.
			connected = initDV();
		}catch(DVException e){
			connected = false;
			throw e;
		}
		return connected;
	}
	
	public static void freeDV(){
		closeDV();
		connected = false;
	}

	public static void startDV(){
		start();
		started = true;
	}

	public static void stopDV(){
		stop();
		started = false;
	}

	public static void rewDV(){
		// While started, rewind uses the play variant; otherwise it uses the plain transport call,
		// and ffDV follows the same rule.
		if(started){
			playRewind();
		}
		else{
			rewind();
		}
	}

	public static void ffDV(){
		if(started){
			playFF();
		}
		else{
			fastforward();
		}
	}

	
	native static boolean initDV() throws DVException;
	native static void closeDV();
	native static void start();
	native static void stop();
	native static void stepForward();
	native static void stepBackward();
	native static void rewind();
	native static void fastforward();
	native static void playRewind();
	native static void playFF();
	native static void getTimecode();
	native static void seekATN(int position);
	native static void startRec(String fileName) throws DVException;
	native static void stopRec() throws DVException;

	public native static void convert(String input, String output) throws DVException;
	
	public native static String[] getEncoders();
 
	public static boolean isConnected(){
		return connected;
	}

	public static boolean isStarted(){
		return started;
	}


}
