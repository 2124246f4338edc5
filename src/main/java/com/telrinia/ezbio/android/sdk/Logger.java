package com.telrinia.ezbio.android.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A singleton class responsible for all the logging and debug related tasks.
 */
public class Logger {

	/**
	 * Keeps the context from the first getInstance call; later contexts are ignored.
	 */
	private static Logger instance;
	private Context context;
	/**
	 * This the file name of the log file.
	 */
	private static final String LOG_FILE_NAME = "EzBioSDK_logs.txt";
	/**
	 * This is the directory name inside which the log file is located.
	 */
	private static final String LOG_DIR_NAME = "ezbiosdklogs";

	/**
	 * A public logging flag; it is not checked by this class.
	 */
	public static boolean doLog = true;

	/**
	 * This is the maximum age of an log file in Milliseconds.
	 * Here, it is set to 7 days.
	 */
	private long maxLogAgeMillis = 7*24*60*60*1000; //7 days


	/**
	 * Returns the singleton instance, creating it with the given context on first use.
	 */
	protected static Logger getInstance(Context ctxt){
		if(instance == null) {
			instance = new Logger();
			instance.context = ctxt;
		}
		return instance;
	}

	/**
	 * This method appends the message to the log file in the local file storage
	 * and also prints it on the console. Empty messages and messages
	 * containing "null" are skipped.
	 *
	 * @param tag the tag from which the log message is coming
	 * @param msg the message
	 */
	protected void log(String tag, String msg){

		// Any message containing the substring "null", such as "nullable", is dropped silently.
		if(msg == null || msg.length() <= 0 || msg.indexOf("null" ) >=0){
			return;
		}
		Date currentDate = new Date();
		FileWriter fw = null;
		File analyticsFolder = context.getFilesDir();

		try {
			File logFolder = new File(analyticsFolder, LOG_DIR_NAME);
			if(!logFolder.exists()){
				// mkdir creates one level only; the app's files directory above it already exists.
				logFolder.mkdir();
			}

			File logFile =  new File(logFolder,LOG_FILE_NAME);
			if(!logFile.exists())
			{
				// Append mode. A new file starts with its creation time in epoch milliseconds on
				// the first line.
				fw = new FileWriter(logFile,true);
				long time = currentDate.getTime();
				//Create a new log file and put the current time as the first line in there.
				String timeStamp =Long.toString(time);
				fw.write(timeStamp+"\n");
			}
			else{
				fw = new FileWriter(logFile,true);
			}

	        // Formatted in the device's default locale and time zone.
	        SimpleDateFormat sdf = new SimpleDateFormat ("EEE dd/MMM/yyyy-HH:mm:ss");
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append(tag);
			sb.append("]");
			sb.append(":\t");
			sb.append(sdf.format(currentDate));
			sb.append(": ");
			sb.append(msg);

			fw.write(sb.toString() + "\n");
			fw.flush();
			fw.close();

			System.out.println(sb.toString());
		} catch (IOException e) {
			//Do nothing for now.

		} finally {
			if(fw != null){
				try { fw.close(); } catch (IOException e) { }
			}
		}
	}
	
	/**
	 * This method returns a File object corresponding to the log file,
	 * creating the log directory if needed.
	 *
	 * @return A File object corresponding to the log file, or <code>null</code> if an exception occurs
	 */
	protected File getLogFile(){
		// Returns the path whether or not the file exists yet.
		File analyticsFolder = context.getFilesDir();

		try {
			File logFolder = new File(analyticsFolder, LOG_DIR_NAME);
			if(!logFolder.exists()){
				logFolder.mkdir();
			}

			File logFile =  new File(logFolder,LOG_FILE_NAME);
			return logFile;
		}catch(Exception ex){
			return null;
		}
	}
	

}
