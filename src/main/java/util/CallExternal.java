/*
 * Runs an external command on its own thread and copies each line of the command's standard output
 * to the Logger. When no directory was given, the working directory is read from Environment's
 * last accessed directory at the moment run() starts, not at construction. IOException and any
 * other exception are printed, not rethrown.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import lorvovik.Environment;

public class CallExternal extends Thread{
	private String cmd = "";
	private String directory = "";	
	private File dir;
	private String argument = "";

	public  CallExternal(String command){
		cmd = command;
	}
	public  CallExternal(String command, String arg, String directory){
		cmd = command;
		this.directory = directory;
		argument = arg;
	}
	/**
	 * A path that does not exist leaves cmd empty.
	 */
	public CallExternal(File path){
		if(path.exists()){
			cmd = path.getAbsolutePath();
		}
	}	
	public void run(){
		Runtime rt = Runtime.getRuntime();
		
		if(directory.equals("")) directory = Environment.getLastAccessDir();
		dir = new File(directory);
		try{
			// Runtime.exec splits the joined string on whitespace, so an argument containing
			// spaces reaches the command as several tokens.
			Process process=rt.exec(cmd +" " + argument, null, dir);
			Logger.log("Running external process. "+cmd+", arg = "+ argument+", dir = "+dir.getAbsolutePath());
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			try {
				// Blocks until the process closes its standard output.
				while((line = br.readLine())!=null){
					Logger.log(line);
				}
			} finally {
				br.close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
		
}
