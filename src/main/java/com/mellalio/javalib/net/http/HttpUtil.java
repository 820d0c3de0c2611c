package com.mellalio.javalib.net.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*******************************************************************************
 * <p>
 * Utilities for servlet requests, responses and sessions.
 * </p>
 ******************************************************************************
 */
public class HttpUtil
{
	/***************************************************************************
	 * <p>
	 * Tell the browser and any proxy not to cache the response.
	 * </p>
	 ***************************************************************************
	 */
	public static void setResponseNoCache(HttpServletResponse response)
	{
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}
	
	/***************************************************************************
	 * <p>
	 * Return true if the request has the parameter, even with no value.
	 * </p>
	 ***************************************************************************
	 */
	public static boolean getParamPresent(
		HttpServletRequest request,
		String strName)
	{
		// A parameter with no value, as in ?debug, gives "", not null, so it counts as present.
		return request.getParameter(strName) != null;
	}
	
	/***************************************************************************
	 * <p>
	 * Return the value of a parameter, or null if it is absent.
	 * </p>
	 ***************************************************************************
	 */
	public static String getParam(HttpServletRequest request, String strName)
	{
		return request.getParameter(strName);
	}
	
	/***************************************************************************
	 * <p>
	 * Return the value of a parameter as an int, or intDefault if it is absent
	 * or not a number.
	 * </p>
	 ***************************************************************************
	 */
	public static int getParam_int(
		HttpServletRequest request,
		String strName,
		int intDefault)
	{
		try
		{
			// parseInt(null) throws NumberFormatException, so an absent parameter also gives
			// intDefault. So do surrounding spaces and values outside the int range.
			return Integer.parseInt(request.getParameter(strName));
		}
		catch (NumberFormatException ex)
		{
			return intDefault;
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Set an attribute of the session, creating the session if need be.
	 * </p>
	 ***************************************************************************
	 */
	public static void setSessionAttribute(
		HttpServletRequest request,
		String strName,
		Object objValue)
	{
		request.getSession().setAttribute(strName, objValue);
	}
	
	/***************************************************************************
	 * <p>
	 * Return an Integer attribute of the session, or intDefault if there is
	 * none.
	 * </p>
	 ***************************************************************************
	 */
	public static int getSessionAttribute_int(
		HttpServletRequest request,
		String strName,
		int intDefault)
	{
		// getSession(false) means that reading never creates a session.
		HttpSession session = request.getSession(false);
		Object objValue = (session == null) ? null : session.getAttribute(strName);
		// A value of any other type, such as a String "5", gives intDefault.
		return (objValue instanceof Integer) ? (Integer)objValue : intDefault;
	}
	
	/***************************************************************************
	 * <p>
	 * Return the name of the remote user, or "" if there is none.
	 * </p>
	 ***************************************************************************
	 */
	public static String getUsername(HttpServletRequest request)
	{
		String strUsername = request.getRemoteUser();
		return (strUsername == null) ? "" : strUsername;
	}
	
	/***************************************************************************
	 * <p>
	 * Return the URL of the request with its query, if it has one.
	 * </p>
	 ***************************************************************************
	 */
	public static String getFullRequestURI(HttpServletRequest request)
	{
		String strQuery = request.getQueryString();
		// getRequestURL omits the query, so it is added back here.
		return request.getRequestURL()
			+ ((strQuery == null) ? "" : "?" + strQuery);
	}
	
	/***************************************************************************
	 * <p>
	 * Return the real path of the web application file named by the prefix,
	 * the servlet path and the suffix: slideshow.xml for /slideshow.
	 * </p>
	 ***************************************************************************
	 */
	public static String getConfigFileName(
		HttpServletRequest request,
		String strPrefix,
		String strSuffix)
	{
		// For example, prefix "" with suffix ".xml" on /slideshow gives the real path of
		// /slideshow.xml. getRealPath may return null when the application is not on a file
		// system.
		return request.getServletContext().getRealPath(
			strPrefix + request.getServletPath() + strSuffix);
	}
}
