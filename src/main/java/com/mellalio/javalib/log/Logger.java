package com.mellalio.javalib.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*******************************************************************************
 * <p>
 * A logger that writes each message at or below its log level to all of its
 * targets, as one line with the time, application, user and level.
 * </p>
 ******************************************************************************
 */
public class Logger
{
	private final List<LoggerTarget> m_listTargets = new ArrayList<LoggerTarget>();
	/**
	 * A higher number means more detail. At the default 0, only messages of level 0 or below are
	 * written.
	 */
	private int m_intLogLevel = 0;
	private String m_strAppName = "";
	private String m_strAppVersion = "";
	private String m_strUsername = "";
	
	/***************************************************************************
	 * <p>
	 * A logger target that writes each line to a PrintWriter and flushes it.
	 * </p>
	 ***************************************************************************
	 */
	public static class WriterLoggerTarget implements LoggerTarget
	{
		private final PrintWriter m_pw;
		
		/***********************************************************************
		 * <p>
		 * Create a target that writes to pw.
		 * </p>
		 ***********************************************************************
		 */
		public WriterLoggerTarget(PrintWriter pw)
		{
			m_pw = pw;
		}
		
		/***********************************************************************
		 * <p>
		 * Write one line and flush it.
		 * </p>
		 ***********************************************************************
		 */
		public void writeLine(String strLine)
		{
			m_pw.println(strLine);
			m_pw.flush();
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Add a target to which the lines are written.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized void addTarget(LoggerTarget target)
	{
		m_listTargets.add(target);
	}
	
	/***************************************************************************
	 * <p>
	 * Set the highest level of the messages that are written.
	 * </p>
	 ***************************************************************************
	 */
	public void setLogLevel(int intLogLevel)
	{
		m_intLogLevel = intLogLevel;
	}
	
	/***************************************************************************
	 * <p>
	 * Set the application name written in each line.
	 * </p>
	 ***************************************************************************
	 */
	public void setAppName(String strAppName)
	{
		m_strAppName = strAppName;
	}
	
	/***************************************************************************
	 * <p>
	 * Set the application version written in each line.
	 * </p>
	 ***************************************************************************
	 */
	public void setAppVersion(String strAppVersion)
	{
		m_strAppVersion = strAppVersion;
	}
	
	/***************************************************************************
	 * <p>
	 * Set the username written in each line.
	 * </p>
	 ***************************************************************************
	 */
	public void setUsername(String strUsername)
	{
		m_strUsername = strUsername;
	}
	
	/***************************************************************************
	 * <p>
	 * Write a message to every target if its level is at or below the log
	 * level.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized void log(int intLevel, String strMessage)
	{
		// Filtering happens before the line is built, so suppressed messages cost no formatting.
		if (intLevel > m_intLogLevel)
		{
			return;
		}
		// SimpleDateFormat is not thread-safe, so a new one is made for each call. The fields are
		// separated by single spaces, and empty fields still leave their spaces, so column
		// positions hold.
		String strLine =
			  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
			+ " " + m_strAppName + " " + m_strAppVersion
			+ " " + m_strUsername + " " + intLevel + " " + strMessage;
		// The method is synchronized, so lines from different threads never interleave and
		// addTarget can't change the list during this loop. A target that throws stops the later
		// targets for this line.
		for (LoggerTarget target : m_listTargets)
		{
			target.writeLine(strLine);
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Log a message, doing nothing for a null logger and never throwing.
	 * </p>
	 ***************************************************************************
	 */
	public static void logSafely(Logger logger, int intLevel, String strMessage)
	{
		try
		{
			if (logger != null)
			{
				logger.log(intLevel, strMessage);
			}
		}
		catch (Throwable t)
		{
			// Logging must never break the caller.
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Log a message followed by the stack trace of an error, doing nothing for
	 * a null logger and never throwing.
	 * </p>
	 ***************************************************************************
	 */
	public static void logErrorSafely(
		Logger logger,
		int intLevel,
		String strMessage,
		Throwable throwable)
	{
		StringWriter sw = new StringWriter();
		// A null throwable leaves the message followed only by a newline.
		if (throwable != null)
		{
			throwable.printStackTrace(new PrintWriter(sw));
		}
		// The stack trace goes into the same line, so every target receives it as one message.
		logSafely(logger, intLevel, strMessage + "\n" + sw);
	}
}
