/*
 * Answers each request with logging only: once ServletDebugger.intercept has declined the request,
 * a BEGIN line with the full request URI is logged at level 1. The finally block then logs an END
 * line with the elapsed milliseconds, so the two lines bracket the request even when the catch
 * block logs an error and returns.
 */
package com.mellalio.webapps.slideshow;

import com.mellalio.javalib.log.Logger;
import com.mellalio.javalib.log.LoggerFinder;
import com.mellalio.javalib.net.http.HttpUtil;
import com.mellalio.javalib.net.http.ServletDebugger;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendImageServlet extends HttpServlet
{

    //========================================================================================
    private static final long serialVersionUID = 1L;

    //========================================================================================
    public void service
        (
            HttpServletRequest  request,
            HttpServletResponse response
        )
        throws IOException
    {
        // When the debugger takes the request, the method returns before any logging, so no BEGIN
        // or END line appears for it.
        if (ServletDebugger.intercept(this, request, response)) return;

        long   lngStartTime     = System.currentTimeMillis();
        String strActionNameToLog
            = HttpUtil.getFullRequestURI(request);

        Logger logger = new LoggerFinder(request).findSafely();
        try
        {
            Logger.logSafely
                (logger,
                 1,
                 "BEGIN " + strActionNameToLog
                );

        } catch (Throwable exception)
        {
            Logger.logErrorSafely
                (logger,
                 1,
                 "ERROR " + strActionNameToLog
                  + "\nThe following error occurred:",
                 exception
                );
            return;
        } finally
        {
            Logger.logSafely
                (logger,
                 1,
                 "END   " + strActionNameToLog + " : "
                  + (System.currentTimeMillis() - lngStartTime)
                );
        }
    }

} //class SendImageServlet
