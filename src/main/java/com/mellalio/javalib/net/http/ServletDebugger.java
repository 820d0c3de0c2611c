/*
 * Writes an HTML page for debugging that shows the servlet's class and context, the request's
 * method, URL, remote host and user, its parameters, its headers and the current session's
 * attributes. intercept writes the page only when the debug parameter is present and returns
 * whether it did, so the servlet can skip its normal response. invoke sets the headers before
 * getting the writer, then writes each item as one HTML-escaped name=value line.
 */
package com.mellalio.javalib.net.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*******************************************************************************
 * <p>
 * Writes an HTML page of what a servlet sees of its request, for debugging.
 * </p>
 ******************************************************************************
 */
public class ServletDebugger
{
	/**
	 * Only presence counts: a URL ending in ?debug, with no value, is enough to trigger the page.
	 */
	private static final String m_strDEBUG_PARAM_NAME = "debug";
	
	/***************************************************************************
	 * <p>
	 * Write the debugging page and return true if the request has the debug
	 * parameter; otherwise write nothing and return false.
	 * </p>
	 ***************************************************************************
	 */
	public static boolean intercept(
		HttpServlet servlet,
		HttpServletRequest request,
		HttpServletResponse response)
	throws IOException
	{
		if (!HttpUtil.getParamPresent(request, m_strDEBUG_PARAM_NAME))
		{
			// Nothing has been written, so the caller can still send its normal response.
			return false;
		}
		invoke(servlet, request, response);
		return true;
	}
	
	/***************************************************************************
	 * <p>
	 * Write an HTML page of the servlet, the request and the session.
	 * </p>
	 ***************************************************************************
	 */
	public static void invoke(
		HttpServlet servlet,
		HttpServletRequest request,
		HttpServletResponse response)
	throws IOException
	{
		// Content type and no-cache headers are set before getWriter, so they are in place before
		// any body is written.
		response.setContentType("text/html");
		HttpUtil.setResponseNoCache(response);
		PrintWriter pw = response.getWriter();
		pw.println("<html>");
		pw.println(" <head><title>Servlet Info</title></head>");
		pw.println(" <body>");
		pw.println("  <h2>Servlet</h2>");
		writeRow(pw, "Class", servlet.getClass().getName());
		writeRow(pw, "Server info", servlet.getServletContext().getServerInfo());
		writeRow(pw, "Context path", request.getContextPath());
		pw.println("  <h2>Request</h2>");
		writeRow(pw, "Method", request.getMethod());
		writeRow(pw, "URL", HttpUtil.getFullRequestURI(request));
		writeRow(pw, "Remote host", request.getRemoteHost());
		writeRow(pw, "Remote user", request.getRemoteUser());
		pw.println("  <h2>Parameters</h2>");
		for (Map.Entry<String, String[]> entry
			: request.getParameterMap().entrySet())
		{
			// Parameters with several values are joined with ", ": a=1&a=2 is shown as a=1, 2.
			writeRow(pw, entry.getKey(), String.join(", ", entry.getValue()));
		}
		pw.println("  <h2>Headers</h2>");
		for (String strName : Collections.list(request.getHeaderNames()))
		{
			writeRow(pw, strName, request.getHeader(strName));
		}
		pw.println("  <h2>Session attributes</h2>");
		// getSession(false) keeps debugging from creating a session; with none, this section stays
		// empty.
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			for (String strName : Collections.list(session.getAttributeNames()))
			{
				writeRow(pw, strName, String.valueOf(session.getAttribute(strName)));
			}
		}
		pw.println(" </body>");
		pw.println("</html>");
		pw.flush();
	}
	
	private static void writeRow(PrintWriter pw, String strName, String strValue)
	{
		pw.println("  " + htmlEncode(strName) + "=" + htmlEncode(strValue) + "<br/>");
	}
	
	private static String htmlEncode(String str)
	{
		// String.valueOf makes a null value show as "null". "&" is replaced first so the entities
		// added afterwards are not escaped again: "<a&b>" becomes "&lt;a&amp;b&gt;".
		return String.valueOf(str).replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
