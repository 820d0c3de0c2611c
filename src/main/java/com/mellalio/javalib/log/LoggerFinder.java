package com.mellalio.javalib.log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*******************************************************************************
 * <p>
 * Finds the Logger saved in the session of a request.
 * </p>
 ******************************************************************************
 */
public class LoggerFinder
{
	/**
	 * Prefixed with the class name so it can't clash with other session attributes.
	 */
	private static final String m_strLOGGER_ATTRIBUTE_NAME
		= LoggerFinder.class.getName() + ".logger";
	
	private final HttpServletRequest m_request;
	
	/***************************************************************************
	 * <p>
	 * Create a finder for the session of a request.
	 * </p>
	 ***************************************************************************
	 */
	public LoggerFinder(HttpServletRequest request)
	{
		m_request = request;
	}
	
	/***************************************************************************
	 * <p>
	 * Save a Logger in the session.
	 * </p>
	 ***************************************************************************
	 */
	public void saveInSession(Logger logger)
	{
		// getSession() creates a session if there is none, so saving always succeeds.
		m_request.getSession().setAttribute(m_strLOGGER_ATTRIBUTE_NAME, logger);
	}
	
	/***************************************************************************
	 * <p>
	 * Return the Logger saved in the session, or null.
	 * </p>
	 ***************************************************************************
	 */
	public Logger find()
	{
		// getSession(false) means that finding never creates a session.
		HttpSession session = m_request.getSession(false);
		// The cast throws ClassCastException if something other than a Logger was stored under
		// this name.
		return (session == null)
			? null
			: (Logger)session.getAttribute(m_strLOGGER_ATTRIBUTE_NAME);
	}
	
	/***************************************************************************
	 * <p>
	 * Return the Logger saved in the session, or null, never throwing.
	 * </p>
	 ***************************************************************************
	 */
	public Logger findSafely()
	{
		try
		{
			// Turns any failure, such as a cast error or an invalidated session, into null, so
			// callers can still log safely.
			return find();
		}
		catch (Throwable t)
		{
			return null;
		}
	}
}
