package com.jallavan.gemini;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class Logger
{
	private static BufferedWriter sysWriter;
	private static StringBuffer sysBuffer;
	
	public static int MIN_ERROR;
		
	/**
	 * Runs at class load, so system logging starts before the first log call whenever the
	 * preference is on.
	 */
	static 
	{
		if (GPreferences.systemLoggingOn()) { initSysLogging(); }
		MIN_ERROR = 0;
	}
	
	public static boolean initSysLogging()
	{		
		File f = FileIO.SYS_LOG_FILE;
		try
		{
			// The old log file is deleted first, so each run starts a fresh log instead of
			// appending to it.
			f.delete();
			if ((f.createNewFile()) && (f.canWrite()))
			{
				sysWriter = 
					new BufferedWriter(new FileWriter(f), 2048);
				// The flag is set only after the writer exists, so sysLog never writes through a
				// null writer while the flag is true.
				GeminiRuntime.SYS_LOGGING_ON = true;
				sysLog(new StringBuffer("Gemini UDS System Log, started ").
						append((new Date()).toString()).toString());
			}	    
		}
		catch (Exception e)
		{ 
			if (com.jallavan.Runtime.DEBUG) { e.printStackTrace(); } 
		}
		// Stays false if the file could not be created or written; failures are swallowed and
		// printed only in debug builds.
		return GeminiRuntime.SYS_LOGGING_ON;
	}
	
	public static void stopSysLogging()
	{
		if (sysWriter != null)
		{
			try
			{
				sysWriter.flush();
				sysWriter.close();
			} 
			catch (IOException e) { if (com.jallavan.Runtime.DEBUG) { e.printStackTrace(); } }
			// Cleared even when close fails, so a later initSysLogging starts from a clean state.
			sysWriter = null;
		}
		
		GeminiRuntime.SYS_LOGGING_ON = false;
	}
	
	static void sysLog(String s)
	{
		if (GeminiRuntime.SYS_LOGGING_ON)
		{
			try{
				// Output is buffered (2048 chars) and reaches the file only on flushSysLog,
				// stopSysLogging, or when the buffer fills.
				sysWriter.write(s, 0, s.length());
				sysWriter.newLine();
			} catch (IOException e) { if (com.jallavan.Runtime.DEBUG) { e.printStackTrace(); } }
		}
	}
	
	static void flushSysLog()
	{
		if (sysWriter != null)
		{
			try{
				sysWriter.flush();
			}catch (IOException e) { if (com.jallavan.Runtime.DEBUG) { e.printStackTrace(); } }
		}
	}
	
	public static void log(int error, int msg)
	{	log(error, new Integer(msg)); }
	
	public static void log(int error, boolean msg)
	{	log(error, new Boolean(msg)); }
	
	public static void log(int error, Object message)
	{
		// Messages with a level below MIN_ERROR are dropped; MIN_ERROR is 0, so every non-negative
		// level prints.
		if (error < MIN_ERROR) { return; }
		Throwable t = new Throwable();
		StringWriter sw = new StringWriter();;
		t.printStackTrace(new PrintWriter(sw));
		String s = sw.toString();
		// Finds the first "at" after the last Logger.log frame, which is the caller's frame, so
		// the label names the class that logged.
		int first = s.indexOf("at", s.lastIndexOf("Logger.log"));
		int last;
		String className;
		
		if (-1 != first) {
		    // Skips "at" plus the following space to reach the qualified method name.
		    first = first + 3;	//2 characters for "at" and a space
		    last = s.indexOf("(", first + 1);	//find the paren
		    if (last == -1) {
		        //should never happen
		        className = s.substring(first);
		    } else {
		        className = s.substring(first, last);
		    }
		    last = className.lastIndexOf('.');	//find the dot before the method name
		    if (last != -1) {
						    /*we don't want to display the method name, so truncate the last dot
						    *we want to get rid of the package info, so truncate up to the second-to-last dot instead of the first one
						    *make the oddball assumption that we have at least one dot
						    *and if not, assume the worst. really, we should never have a problem*/
		        int penultimate = className.substring(0, last).lastIndexOf('.');
		        if (penultimate != -1) {
		            className = className.substring(penultimate, last);
		        } else {
		            className = className.substring(0, last);
		        }
		    }
		    // Drops the dot kept by substring(penultimate); if there was no penultimate dot, this
		    // drops the name's first character instead.
		    if (className.length() > 0) {
		        className = className.substring(1);	//get rid of leading dot :P
		    }
		} else {
		    className = "?";
		}
				
		// Goes to standard output, not to the system log file.
		System.out.println(
			new StringBuffer("[").append(className).append("] ").append(message).toString()
		);
	}
	
	public static void main(String args[]) {
	    Throwable t = new Throwable();
	    t.printStackTrace();
	    if (com.jallavan.Runtime.DEBUG) { log(0, "\n\n"); }
	    log(0, "hi");
	}
	
	private Logger() { }
}
