package com.mellalio.javalib.log;

import javax.servlet.ServletContext;

/*******************************************************************************
 * <p>
 * A logger target that writes each line to the servlet context log.
 * </p>
 ******************************************************************************
 */
public class ServletContextLoggerTarget implements LoggerTarget
{
	private final ServletContext m_context;
	
	/***************************************************************************
	 * <p>
	 * Create a target that writes to the log of a servlet context.
	 * </p>
	 ***************************************************************************
	 */
	public ServletContextLoggerTarget(ServletContext context)
	{
		m_context = context;
	}
	
	/***************************************************************************
	 * <p>
	 * Write one line to the servlet context log.
	 * </p>
	 ***************************************************************************
	 */
	public void writeLine(String strLine)
	{
		// Where the servlet context log ends up is decided by the container.
		m_context.log(strLine);
	}
}
