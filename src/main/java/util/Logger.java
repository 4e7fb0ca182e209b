/*
 * Writes timestamped, level-filtered log lines to a daily file or to a supplied PrintWriter, all
 * through static state shared by every caller. One of the initLog overloads must run first; until
 * then logFile is null and every logging call returns without output. Each line gets a prefix of
 * time, thread name and the first calling class outside this logger. When writing to a file, log
 * switches to a new file once the day changes. Named timers store start times in a table, and
 * stopping a timer logs the elapsed milliseconds.
 */
package util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class Logger {
  /**
   * Message levels are compared against curLogLevel, so a higher number means more detail.
   */
  public static final int NOLOG   = 0; //No messages ever written.
    public static final int DEFAULT     = 10; //Normal diagnostic messages.
    public static final int DEBUG       = 20; //Debug messages.
  private static PrintWriter logFile;
  private static boolean loggingEnabled = false;
  /**
   * Maps timer name to its start time in milliseconds, as a Long.
   */
  private static Hashtable m_timers = new Hashtable();
    private static String   fileSeparator = System.getProperty("file.separator");
    private static String   filePath;
    private static String   fileName;
    private static String   progName;
    private static String   className = new Logger().getClass().getName();
    private static String   dateStr;
    private static final String cutOffClassName = "";
    private static final int    cuttOffIndex = cutOffClassName.length();
    /**
     * A message is written only when its level is at or below this value and this value is not
     * NOLOG.
     */
    private static int curLogLevel;
    private static boolean isUnixEnv = false;
    private static boolean isStdOut  = false;
    private static SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat formatter_hhmmss   = new SimpleDateFormat("HH:mm:ss");
  
    static {
        // The separator decides both the fallback directory and whether file names get a ".txt"
        // suffix.
        isUnixEnv = fileSeparator.equals("/");
    }
    
  public static void initLog(String logFilePath, String programName, int logLevel){
      // A second call keeps the first destination, so the level and program name passed here are
      // ignored as well.
      if (logFile != null)
          return;
    try {
        progName = programName;
        curLogLevel = logLevel;
        File f;
        boolean isPermissionOk = true;
        if (logFilePath != null && logFilePath.length() != 0) {
            // Logs go into a "log" subdirectory, which is created on first use.
            logFilePath = logFilePath + fileSeparator + "log";
            f = new File(logFilePath);
            if (!f.exists()) {
                if (!(f.mkdir())) {
                    isPermissionOk = false;
                }
            }
        } else {
            logFilePath = System.getProperty("user.dir");
            f = new File(logFilePath);
        }
        // If the directory cannot be created or written, a fixed temporary directory is used
        // instead.
        if (!isPermissionOk || !f.canWrite()) {
          if(isUnixEnv) {
              logFilePath = "/tmp";
          }else{
            logFilePath = "c:/temp";
          }    
        }        
	    // This is remembered so that log can tell when the day has changed.
	    dateStr = formatter_yyyyMMdd.format(new Date());
        filePath = logFilePath;
  	    fileName = generateLogFileName(logFilePath, progName, dateStr);
  	    // Opened in append mode, so a restart on the same day adds to the existing file.
  	    logFile = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
          
        loggingEnabled = true;
    	
    }catch(Exception e){
        // Any failure, such as an unopenable file, leaves logging off and raises nothing.
        loggingEnabled = false;
    }
  }
    
  public static void initLog(String logFilePath, String programName){
      initLog(logFilePath, programName, DEFAULT);
  }
    
  /**
   * Unlike the file overload, this replaces any current destination and marks it as not
   * date-rolled.
   */
  public static void initLog(PrintWriter destPrintWriter, String programName, int logLevel) {
    try {
        progName = programName;
        curLogLevel = logLevel;
        logFile = destPrintWriter;
        isStdOut = true;
        loggingEnabled = true;
    	
    }catch(Exception e){
        loggingEnabled = false;
    }
  }
    
  public static void setLoggingEnabled(boolean logStatus)
  {
    loggingEnabled = logStatus;
  }  
  
  public static synchronized void log(int msgLogLevel , String message){
   if(loggingEnabled){
    if( logFile != null ){
        // With curLogLevel DEFAULT (10), a DEBUG (20) message is dropped and a DEFAULT message is
        // written.
        if ((curLogLevel != NOLOG) && (msgLogLevel <= curLogLevel)) {
            if (!isStdOut) {
                String newDateStr = formatter_yyyyMMdd.format(new Date());
                // On a new day the old file is closed and a file named for the new date is opened
                // in the same directory.
                if (!newDateStr.equals(dateStr)) {
                    try {
                        logFile.close();
                        String newFileName = generateLogFileName(filePath, progName, newDateStr);
                        logFile = new PrintWriter( new BufferedWriter(new FileWriter(newFileName, true)) );
                        dateStr = newDateStr;
                        fileName = newFileName;
                    } catch(Exception e) {
                        // If the new file cannot be opened, logging stops until it is enabled
                        // again.
                        loggingEnabled = false;
                        return;
                    }
                }
            }
    		String outMessage = getPrefix() + ":  " + message;
    		logFile.println(outMessage);
    		// Flushing each line keeps output on disk even if the process ends without endLogging.
    		logFile.flush();
        }
    }
   }
  }
  private static String generateLogFileName(String filePath, String programName, String dateString) {
      // Builds directory, separator, a fixed prefix, the trimmed program name plus ".", the
      // yyyyMMdd date, and ".txt" only off Unix. A blank path or program name drops that part.
      return ((filePath == null || filePath.trim().length() == 0) ? "" : filePath + fileSeparator) + "LorvovikLog." + ((programName == null || programName.trim().length() == 0) ? "" : programName.trim() + ".") + dateString + (isUnixEnv ? "" : ".txt");
  }
    
  public static void log(String message) {
      log(DEFAULT, message);
  }
  
  /**
   * Writes the message line and then the full stack trace, and ignores level filtering.
   */
  public static void logException(Throwable t){
   if(t != null){
      if(loggingEnabled){
        if( logFile != null ){
            try {
                String outMessage = getPrefix() + ":  " + t.getMessage();
                logFile.println(outMessage);
                t.printStackTrace(logFile);
                logFile.flush();
            } catch (Throwable e) {}
        }
      }
    }
  }
  
  public static void logException(SQLException e){
   if(e != null){
      if(loggingEnabled){
        if( logFile != null ){
          SQLException nextExcp = e;
          // Walks the chain of SQL exceptions, writing error code, SQL state and message for each
          // one.
          while(nextExcp != null){
            String outMessage = getPrefix() + ":  " + "SQL Exception Error Code: " + nextExcp.getErrorCode() + "\tSQL State: " + nextExcp.getSQLState() + "\nError Message : " + nextExcp.getMessage();
            logFile.println(outMessage);
            logFile.flush();
                nextExcp = nextExcp.getNextException();
          }
        }
      }
    }
  }
  
  public static void endLogging()
  {
     if(logFile != null){
       logFile.close();
      } 
  }
  
  public static void logStartTime(String timerName)
  {
    try{
            long currentTime = System.currentTimeMillis();
           // Restarting a timer that already exists replaces its start time.
           m_timers.remove(timerName);
            m_timers.put(timerName, new Long(currentTime));
    }catch(NullPointerException e){
      logException(e);
    }
  }
  
  public static void logStopTime(String timerName){
            try{
        	   long currentTime = System.currentTimeMillis();
        	   // An unknown name gives null here, and unboxing it throws the NullPointerException
        	   // handled below.
        	   long startTime = ((Long)m_timers.get(timerName)).longValue();
            // Logged at DEFAULT level, so it is dropped when the level is NOLOG.
            log(timerName + " elapsed time = " + (currentTime - startTime) + " milliseconds.");
            } catch (ClassCastException e) {
            log("Cast exception trying to cast from timer table, timer name =" + timerName);
            logException(e);
          }catch (NullPointerException e) {
                  log("Trying to stop timer that was not started, timer name = " + timerName);
              logException(e);
          }
   }
  
  private static String getPrefix () {
      String timeStr = formatter_hhmmss.format(new Date());
      String callerClass = className;

      // Finds the first stack entry for this class that is followed by an entry for a different
      // class, and takes that class as the caller.
      Class [] stack = ClassContext.getClassStack();
      String n = "";
      for (int j = 0; j < stack.length; j++) {
          n = stack[j].getName();
          if (n.equals(callerClass)) {
              if ((j+1) != stack.length) {
                  // Consecutive entries for this class mean the call is still passing through the
                  // logger's own methods.
                  if (stack[j+1].getName().equals(callerClass)) {
                      // still inside the logger itself
                  } else {
                      callerClass = stack[j+1].getName();
                      if (callerClass.startsWith(cutOffClassName)) {
                          callerClass = callerClass.substring(cuttOffIndex);
                      }
                      break;
                  }
              }
          }
      } 
      // Gives "HH:mm:ss.thread.class". If no caller is found, this class's own name is used.
      return timeStr + "." + Thread.currentThread().getName() + "." + callerClass;
  }
    
    public static int getLogLevel() {
        return curLogLevel;
    }
    
    public static void setLogLevel(int logLevel) {
        curLogLevel = logLevel;
    }
    
    // Test
    public static void main(String [] args) {
        try {
            // Exercises nested timers, a stop without a start under "BAD", and a chained SQL
            // exception.
            initLog(lorvovik.Environment.LORVOVIK_HOME, "Logger");
            Logger logger = new Logger();
            Class mainClass = logger.getClass();
            mainClass.getName();
            setLoggingEnabled(true);
            logStartTime("TIMER1");
            log("Testing log 1");
            Thread.sleep(100);
            logStopTime("TIMER1");
            logStartTime("TIMER2");
            logStartTime("TIMER3");
            log("Testing log 2");
            Thread.sleep(100);
            logStopTime("TIMER3");
            Thread.sleep(100);
            logStopTime("TIMER2");
            log("Testing log 3");
            logStopTime("BAD");
            SQLException ex = new SQLException("Test Reason", "Test SQLState", 99999);
            logException(ex);
        } catch ( InterruptedException e) {}
    }
}
