/*
 * Appends timestamped lines to a text file in app-private storage
 * (eztokensdklogs/EzTokenSDK_logs.txt under getFilesDir) and echoes each line to standard output.
 * It works through a lazily created singleton that keeps the first context it receives. getLogFile
 * resolves the same path so the file can be read or shared.
 */
package com.telrinia.sdk.eztoken.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EzTokenLogger
{
  public static boolean enabled = true;
	
  private static EzTokenLogger instance;
  private Context context;
  /**
   * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int, so the int arithmetic does not
   * overflow before it is widened to long.
   */
  private long retentionMillis = 7 * 24 * 3600 * 1000; // days are converted to ms

  /**
   * The first call fixes the context, and later context arguments are ignored.
   */
  public static EzTokenLogger getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new EzTokenLogger();
      instance.context = context;
    }
    return instance;
  }

  public void log(String log)
  {
      // Messages that are null or empty, or that contain the text "null" anywhere, are dropped;
      // for example, "got uid null" is never written.
      if (log == null || log.length() <= 0 || log.indexOf("null") >= 0)
    	  return; 
      Date date = new Date();
      File sdcard = context.getFilesDir();
      
	  FileWriter writer = null;
	  try
	  {
			
		  File logDirectory = new File(sdcard, "eztokensdklogs");
			
		  if(!logDirectory.exists())
		  	logDirectory.mkdir();
					
		  File ezOrderLogFile = new File(logDirectory, "EzTokenSDK_logs.txt");
		  // A newly created file first gets a line holding the current epoch milliseconds, before
		  // any entry is written.
		  if(!ezOrderLogFile.exists())
		  {
			    writer = new FileWriter(ezOrderLogFile, true);
				 long t = date.getTime();			
				  writer.write(Long.toString(t)+"\n");
		  }
		  else
		  {
			    writer = new FileWriter(ezOrderLogFile, true);
		  }
						
		  // Each entry reads [EzTokenSDK]:, then a tab, the formatted local time, ": " and the
		  // message.
		  SimpleDateFormat format = new SimpleDateFormat("EEE dd/MMM/yyyy-HH:mm:ss");
		  StringBuffer bufferData = new StringBuffer();
		  bufferData.append("[");
		  bufferData.append("EzTokenSDK");
		  bufferData.append("]");
		  bufferData.append(":\t");
		  bufferData.append(format.format(date).toString());
		  bufferData.append(": ");
		  bufferData.append(log);
						
		  writer.write(bufferData.toString()+"\n");
		  writer.flush();
		  writer.close();
		  System.out.println(bufferData.toString());
	  } catch (IOException e){}
	  finally
	  {
		  // Closes the writer again in case writing failed before the close above; closing a
		  // FileWriter that is already closed has no effect, and IOExceptions are swallowed.
		  if (writer != null)
		  {
			  try { writer.close(); } catch (IOException e) {}
		  }
	  }
  }
  
  /**
   * Returns the log file path and creates the directory if needed but not the file, so the
   * returned File may not exist yet.
   */
  public File getLogFile()
  {
	  File sdcard = context.getFilesDir();
		
	  try
	  {
		  File logDirectory = new File(sdcard, "eztokensdklogs");
		  if(!logDirectory.exists())
		  	logDirectory.mkdir();
		  return new File(logDirectory, "EzTokenSDK_logs.txt");
	  } catch (Exception e) {return null;}
  }
}
