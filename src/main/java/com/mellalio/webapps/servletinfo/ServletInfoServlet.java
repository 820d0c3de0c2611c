/*
 * Hands every HTTP request, whatever its method, to ServletDebugger together with this servlet
 * instance.
 */
package com.mellalio.webapps.servletinfo;

import com.mellalio.javalib.net.http.ServletDebugger;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class ServletInfoServlet
 */
public class ServletInfoServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// Because service is overridden without calling super, HttpServlet never dispatches to
		// doGet or doPost, so this call produces each response.
		ServletDebugger.invoke(this, request, response);
	}
}
