/*
 * Serves a slide show of images kept under a directory named by the <ImageRoot> element of an XML
 * config file. Each call to service picks one file and answers with that file's name, the comments
 * from its matching .txt file, a scaled JPEG of it, or an HTML slide page. The file is either the
 * next .jpg or .gif from a FileTreeIterator kept in the HTTP session, or the one named by the file
 * parameter once it is checked to stay under the image root. The iterator and the last filename
 * are saved back to the session in the finally block, under attribute names built from the class
 * name. The two HTML pages link to relative "slideshow?" URLs with the same parameters, so one
 * page view leads to further requests for the image and, in the JavaScript page, for the next name
 * and comments by synchronous AJAX.
 */
package com.mellalio.webapps.slideshow;

import com.mellalio.javalib.awt.ImgUtil;
import com.mellalio.javalib.io.FileTreeIterator;
import com.mellalio.javalib.io.FileUtil;
import com.mellalio.javalib.log.Logger;
import com.mellalio.javalib.log.LoggerFinder;
import com.mellalio.javalib.log.ServletContextLoggerTarget;
import com.mellalio.javalib.net.http.HttpUtil;
import com.mellalio.javalib.net.http.ServletDebugger;
import com.mellalio.javalib.util.ObjUtil;
import com.mellalio.javalib.util.StrUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for navigating through a directory of images and showing them to a
 * user viewing a web page.
 *
 * This servlet is designed to be called multiple times for any single action. 
 * Calls can be made for an overall page of layout with buttons and other UI
 * stuff, calls to display the actual images, and possibly calls to do
 * Javascript AJAX requests. The parameters in a call determine which
 * action is performed.
 *
 */
public class SlideShowServlet extends HttpServlet
{
    //========================================================================================
    private final String strITERATOR_ATTRIBUTE_NAME
        = ObjUtil.getClassName(this) + ".iterator"
        ;

    //----------------------------------------------------------------------------------------
    private final String strFILENAME_ATTRIBUTE_NAME
        = ObjUtil.getClassName(this) + ".filename"
        ;

    //========================================================================================
    private static final long serialVersionUID = 1L;

    //========================================================================================
    private String getConfigFileName (HttpServletRequest  request)
    {
        // Passes the request to HttpUtil.getConfigFileName with "" and ".xml"; getImageRoot reads
        // the image root from the file it names, on every call.
        return (HttpUtil.getConfigFileName
            (request,
             "",
             ".xml"
            ));
    }

    //----------------------------------------------------------------------------------------
    private String getImageRoot (String strConfigFilename)
        throws FileNotFoundException,
               IOException
    {
        // Reads the whole config file as text and takes the path between the first "<ImageRoot>"
        // and the first "</ImageRoot>" by plain string search, not XML parsing, so whitespace
        // inside the tags stays part of the path.
        String strImageRoot = FileUtil.getTextFileContents(strConfigFilename);
        // The start index skips the 11-character opening tag: for
        // "<Config><ImageRoot>/data/pics</ImageRoot></Config>" the tag is at 8, so the path starts
        // at 19, and the closing tag at 29 gives "/data/pics".
        int    intStart
            = strImageRoot.indexOf ("<ImageRoot>")
              + "<ImageRoot>".length()
              ;
        int    intEnd
            = strImageRoot.indexOf ("</ImageRoot>");

        strImageRoot
            = strImageRoot.substring
                (intStart,
                 intEnd
                );

        // Canonicalising makes the root comparable with the canonical file paths that service
        // builds, strips the root from and checks with startsWith.
        strImageRoot
            = (new File(strImageRoot)).getCanonicalPath()
              ;
        // The trailing separator lets root plus a relative name form a valid path. It also keeps
        // the prefix check from accepting a sibling directory such as "/data/pics2/x" for the root
        // "/data/pics/".
        strImageRoot
            = strImageRoot + File.separator
              ;
        return strImageRoot;
    }

    //----------------------------------------------------------------------------------------
    private String getImageRoot (HttpServletRequest  request)
        throws FileNotFoundException,
               IOException
    {
        // Rereads and parses the config file on each call, so an imageonly request or a default
        // page request reaches it twice: once in service and once in the send code.
        return getImageRoot (getConfigFileName(request));
    }

    //----------------------------------------------------------------------------------------
    private String getImageComments
        (HttpServletRequest  request,
         String              strFilename
        )
    {
        // Looks for a text file beside the image, with the extension replaced by .txt; for example
        // "trips/beach.jpg" becomes the root plus "trips/beach.txt".
        try {
            return (FileUtil.getTextFileContentsOrEmpty
                     (getImageRoot(request)
                      + strFilename.substring (0, strFilename.lastIndexOf("."))
                      + ".txt"
                     ));
        } catch (Exception exception) {}

        // Any exception ends here and yields an empty comment. This includes a name with no '.',
        // where substring(0, -1) throws, and a config that can't be read.
        return "";
    }

    //----------------------------------------------------------------------------------------
    private static String htmlEncode (String str)
    {
        // Replaces the five characters that are special in HTML with entities and copies the rest,
        // so "a&b<c>" becomes "a&amp;b&lt;c&gt;". Escaping both quote kinds lets the result sit in
        // element text or in either kind of quoted attribute. A null input throws at str.length().
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray())
        {
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------
    private static String jsStringEncode (String str)
    {
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray())
        {
            if (c == '\\')
                sb.append("\\\\");
            else if (c < 0x20 || c == '\'' || c == '"' || c == '<'
                     || c == '>' || c == '&' || c == '/'
                     || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------
    private void sendImageName
        (HttpServletRequest  request,
         HttpServletResponse response,
         Logger              logger,
         String              strFilename
        )
        throws IOException
    {
        // Answers a nameonly call with the bare relative filename as plain text, without a
        // newline; the JavaScript page reads this body as the name of the next slide.
        Logger.logSafely
            (logger,
             3,
             "Sending image name: " + strFilename
            );

        response.setContentType ("text/plain");
        Writer writer = response.getWriter();

        writer.write(strFilename);
    }

    //----------------------------------------------------------------------------------------
    private void sendImageComments
        (HttpServletRequest  request,
         HttpServletResponse response,
         Logger              logger,
         String              strFilename
        )
        throws IOException
    {
        Logger.logSafely
            (logger,
             3,
             "Sending image comments for: " + strFilename
            );

        // Answers a commentsonly call with the .txt comments as plain text, or with an empty body
        // when getImageComments finds nothing.
        response.setContentType ("text/plain");
        Writer writer = response.getWriter();

        writer.write(getImageComments(request, strFilename));
    }

    //----------------------------------------------------------------------------------------
    private void sendScaledImageAsJPEG
        (HttpServletRequest  request,
         HttpServletResponse response,
         Logger              logger,
         String              strFilename
        )
        throws FileNotFoundException,
               ImgUtil.NoImageFoundException,
               IOException
    {
        // Only the presence of smooth matters: it selects the smooth algorithm, and FAST is used
        // otherwise.
        ImgUtil.ScaleAlgorithm algorithm
            = (HttpUtil.getParamPresent(request, "smooth")
               ? ImgUtil.ScaleAlgorithm.SMOOTH
               : ImgUtil.ScaleAlgorithm.FAST
              );
        // Presence alone switches to percent scaling; the value is read separately and defaults to
        // 100 when absent.
        boolean        blnPercent
            = HttpUtil.getParamPresent(request, "percent");
        int            intPercent
            = HttpUtil.getParam_int   (request, "percent", 100);
        int            intWidth
            = HttpUtil.getParam_int   (request, "width", -1);
        int            intHeight
            = HttpUtil.getParam_int   (request, "height", -1);
        boolean        blnFit
            = HttpUtil.getParamPresent(request, "fit");

        // Clamps percent to 1..100, width to -1..1600 and height to -1..1200, where -1 is the
        // default for an absent size. For example, percent=250 gives 100, percent=0 gives 1,
        // width=5000 gives 1600 and height=-9 gives -1.
        intPercent = Math.max (1   , Math.min (intPercent, 100));
        intWidth   = Math.max (-1  , Math.min (intWidth  , 1600));
        intHeight  = Math.max (-1 ,  Math.min (intHeight , 1200));

        // The name from service is relative to the image root, so the root is prefixed here; this
        // reads the config file again.
        strFilename
            = getImageRoot(request) + strFilename;

        // The content type is set before the stream is taken. Once scaled bytes are written the
        // response is committed, and service can no longer send an error status for a later
        // failure.
        response.setContentType ("image/jpeg");
        OutputStream out = response.getOutputStream();

        ImgUtil.setAwtHeadless();
        // When percent is present, width, height and fit are not used, so
        // "?imageonly&percent=50&width=200" scales to half size.
        if (blnPercent)
        {
            Logger.logSafely
                (logger,
                 3,
                 "Sending at " + intPercent + "%: " + strFilename
                );

            ImgUtil.scaleImageToOutputStreamAsJPEG
                (strFilename,
                 out,
                 intPercent,
                 algorithm
                );
        } else
        {
            Logger.logSafely
                (logger,
                 3,
                 "Sending " + (blnFit ? "fitted to" : "at") + " size "
                 + intWidth + "," + intHeight + ": " + strFilename
                );

            ImgUtil.scaleImageToOutputStreamAsJPEG
                (strFilename,
                 out,
                 intWidth,
                 intHeight,
                 blnFit,
                 100,
                 algorithm
                );
        }

        // Logged only when scaling returned normally; a thrown exception goes to the catch block
        // in service instead.
        Logger.logSafely
            (logger,
             3,
             "Done sending: " + strFilename
            );
    }

    //----------------------------------------------------------------------------------------
    private void sendJavaScriptSlidePage
        (HttpServletRequest  request,
         HttpServletResponse response,
         String              strFilename,
         String              strComments
        )
        throws IOException
    {
        // A missing or negative interval becomes 20 seconds; 0 is kept and reaches the script
        // unchanged.
        int intInterval
            = HttpUtil.getParam_int(request, "interval", -1);
        if (intInterval < 0)
            intInterval = 20;

        // The page is static apart from the filename, the interval and the comments. Everything
        // else happens in the script, which calls back with nameonly, commentsonly and imageonly.
        response.setContentType ("text/html");
        PrintWriter pw = response.getWriter();

        pw.println ("<html>");
        pw.println ("<head>");
        pw.println ("  <title>Sample Co Slide Show</title>");
        pw.println ("</head>");
        pw.println ("");
        pw.println ("<body id='bdy' onload='objBody_onLoad()' background='images/background.gif'>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Util.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Exception.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Event.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Window.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Layout.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.MsgBox.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.ListBox.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Validate.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.WorkFlow.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Table.js'></script>");
        pw.println ("  <script language='JavaScript'");
        pw.println ("          src='js/com.mellalio.jslib.Ajax.Util.js'></script>");
        pw.println ("  <script language='JavaScript'>");
        pw.println ("  <!-- Hide script from older browsers, as HTML comments.");
        pw.println ("  var timer = null;");
        // The filename is escaped for a single-quoted JS string, and the script URL-encodes it
        // wherever it joins it into a URL.
        pw.println ("  var strFilename = '"  + jsStringEncode(strFilename) + "';");
        // An int needs no escaping, so it is written as a bare number literal.
        pw.println ("  var intInterval = "   + intInterval     + ";");
        // On load the script shows the current image sized to the window, points the image's link
        // at the same file at 100%, and starts the timer.
        pw.println ("  function objBody_onLoad()");
        pw.println ("  {");
        pw.println ("      showCurrent();");
        pw.println ("      document.getElementById('img1').title");
        pw.println ("        = 'Click here for a full-sized image.'");
        pw.println ("        ;");
        pw.println ("      document.getElementById('a1').href");
        pw.println ("        = 'slideshow?imageonly'");
        pw.println ("        + '&file=' + encodeURIComponent(strFilename)");
        pw.println ("        + '&percent=100'");
        pw.println ("        ;");
        pw.println ("      scheduleResume();");
        pw.println ("  }");
        // Requests three quarters of the inner window size with fit; a 1280 by 800 window gives
        // width=960 and height=600, which the server caps at 1600 and 1200.
        pw.println ("  function getSizeParams()");
        pw.println ("  {");
        // A bare return at the end of a line would return undefined through JavaScript's automatic
        // semicolon insertion, which is why the '' sits on the return line.
        pw.println ("      return ''  // Note: Must start value on return line");
        pw.println ("        + '&width='");
        pw.println ("        + Math.floor");
        pw.println ("            (com.mellalio.jslib.Layout.getInnerWindowWidth");
        pw.println ("                (window)");
        pw.println ("             * 3 / 4)");
        pw.println ("        + '&height='");
        pw.println ("        + Math.floor");
        pw.println ("            (com.mellalio.jslib.Layout.getInnerWindowHeight");
        pw.println ("                (window)");
        pw.println ("             * 3 / 4)");
        pw.println ("        + '&fit'");
        pw.println ("        ;");
        pw.println ("  }");
        pw.println ("  function showCurrent()");
        pw.println ("  {");
        pw.println ("      document.getElementById('img1').src");
        pw.println ("        = 'slideshow?imageonly'");
        pw.println ("        + '&file=' + encodeURIComponent(strFilename)");
        pw.println ("        + getSizeParams()");
        pw.println ("        ;");
        pw.println ("  }");
        // Order matters here. Only the nameonly call carries no file parameter, so it alone
        // advances the session's walk and returns the new name; the comments and image requests
        // pass that name as file, which leaves the walk where it is.
        pw.println ("  function showNext()");
        pw.println ("  {");
        pw.println ("      strFilename");
        pw.println ("        = com.mellalio.jslib.Ajax.Util.doSynchronousAjax");
        pw.println ("            ('slideshow?nameonly').responseText;");
        pw.println ("      var strComments");
        pw.println ("        = com.mellalio.jslib.Ajax.Util.doSynchronousAjax");
        pw.println ("            ('slideshow?commentsonly'");
        pw.println ("             + '&file=' + encodeURIComponent(strFilename)");
        pw.println ("            ).responseText;");
        pw.println ("      document.getElementById('img1').src");
        pw.println ("        = 'slideshow?imageonly'");
        pw.println ("        + '&file=' + encodeURIComponent(strFilename)");
        pw.println ("        + getSizeParams()");
        pw.println ("        + com.mellalio.jslib.Ajax.Util.getForceReloadParam()");
        pw.println ("        ;");
        pw.println ("      document.getElementById('spanName').innerHTML");
        pw.println ("        = strFilename;");
        pw.println ("      document.getElementById('spanComments').innerHTML");
        pw.println ("        = strComments;");
        pw.println ("  }");
        pw.println ("  function pause()");
        pw.println ("  {");
        pw.println ("      document.getElementById('spanInterval').innerHTML");
        pw.println ("        = 'paused';");
        pw.println ("      window.clearTimeout(timer);");
        pw.println ("  }");
        // Advances at once, then waits a full interval before the next advance.
        pw.println ("  function resume()");
        pw.println ("  {");
        pw.println ("      showNext();");
        pw.println ("      scheduleResume();");
        pw.println ("  }");
        // Calling pause first clears any pending timer, so at most one timer is pending at a time.
        pw.println ("  function scheduleResume()");
        pw.println ("  {");
        pw.println ("      pause();");
        pw.println ("      document.getElementById('spanInterval').innerHTML");
        pw.println ("        = intInterval + ' seconds';");
        pw.println ("      timer = window.setTimeout");
        // The interval is in seconds and setTimeout takes milliseconds, hence the factor 1000; an
        // interval of 20 gives 20000.
        pw.println ("        (resume, intInterval * 1000, 'JavaScript');");
        pw.println ("  }");
        // Halves the interval, rounding up but never going below 10 seconds, then advances at
        // once: 40 gives 20 and 15 gives 10. The Faster link on the non-JavaScript page floors at
        // 1 instead.
        pw.println ("  function faster()");
        pw.println ("  {");
        pw.println ("      pause();");
        pw.println ("      intInterval = Math.max(10, Math.ceil(intInterval / 2));");
        pw.println ("      resume();");
        pw.println ("  }");
        // Doubles the interval, or sets it to 81920 when it is already at least 81920: 20 gives 40
        // and 90000 gives 81920. Unlike faster, it reschedules without advancing.
        pw.println ("  function slower()");
        pw.println ("  {");
        pw.println ("      pause();");
        pw.println ("      intInterval ");
        pw.println ("       = (intInterval >= 81920 ? 81920 : intInterval * 2);");
        pw.println ("      scheduleResume();");
        pw.println ("  }");
        pw.println ("  //-->");
        pw.println ("  </script>");
        pw.println ("  <table border='1'>");
        pw.println ("   <tr>");
        pw.println ("    <td><center>Slide Show</center></td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>");
        pw.println ("     <a href='javascript:showNext()'>Next</a>");
        pw.println ("     &nbsp;");
        pw.println ("     <a href='javascript:pause()'>Pause</a>");
        pw.println ("     &nbsp;");
        pw.println ("     <a href='javascript:resume()'>Resume</a>");
        pw.println ("     &nbsp;");
        pw.println ("     <a href='javascript:faster()'>Faster</a>");
        pw.println ("     &nbsp;");
        pw.println ("     <a href='javascript:slower()'>Slower</a>");
        // The span starts empty and is filled by scheduleResume and pause.
        pw.println ("     &nbsp;&nbsp;&nbsp;Delay: <span id='spanInterval' />");
        pw.println ("    </td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        // The initial name is HTML-escaped here; showNext later replaces the contents of both
        // spans with the AJAX answers.
        pw.println ("    <td>Slide: <span id='spanName'>" + htmlEncode(strFilename) + "</span></td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td><span id='spanComments'>" + strComments + "</span></td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>");
        // The link starts out pointing at the non-JavaScript page and the image at a placeholder.
        // The onload handler replaces the image source and the link target, so without script the
        // user keeps the link to the non-JavaScript page.
        pw.println ("     <a id='a1'");
        pw.println ("        href='slideshow?nojavascript'");
        pw.println ("        target='_blank'");
        pw.println ("        >");
        pw.println ("      <img id='img1' ");
        pw.println ("           src='invisible.gif'");
        pw.println ("           title='Click here for a non-Javascript version'");
        pw.println ("           />");
        pw.println ("     </a>");
        pw.println ("    </td>");
        pw.println ("   </tr>");
        pw.println ("  </table>");
        pw.println ("</body>");
        pw.println ("</html>");
        // Flushing commits the response, after which service can no longer send an error status.
        pw.flush();
    }

    //----------------------------------------------------------------------------------------
    private void sendNonJavaScriptSlidePage
        (HttpServletRequest  request,
         HttpServletResponse response,
         String              strFilename,
         String              strComments
        ) throws IOException
    {
        // As in the JavaScript page, a missing or negative interval becomes 20; here 0 means no
        // refresh tag, so the page stays until a link is used.
        int intInterval
            = HttpUtil.getParam_int(request, "interval", -1);
        if (intInterval < 0)
            intInterval = 20;

        response.setContentType ("text/html");
        PrintWriter pw = response.getWriter();

        pw.println ("<html>");
        pw.println ("<head>");
        pw.println ("  <title>Slide Show</title>");
        // A meta refresh with no URL reloads the current address after the interval, so a page
        // reached without a file parameter advances to the next image on each reload.
        if (intInterval > 0)
            pw.println
                ("  <meta http-equiv='refresh' content='" + intInterval + "'>");
        pw.println ("</head>");
        pw.println ("");
        pw.println ("<body background='images/background.gif'>");
        pw.println ("  <table border='1'>");
        pw.println ("   <tr>");
        pw.println ("    <td><center>Slide Show</center></td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>Slide: " + htmlEncode(strFilename) + "</td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>" + strComments + "</td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>");
        // The name is URL-encoded as UTF-8 for the query; the full-size link asks for 100% in a
        // new window.
        pw.println ("     <a href='slideshow?nojavascript&imageonly&file="
                     + URLEncoder.encode(strFilename, "UTF-8") + "&percent=100'");
        pw.println ("        target='_blank'");
        pw.println ("        >");
        // The inline image asks to fit within 600 by 450. The extra nojavascript parameter has no
        // effect on image requests, because service checks imageonly before nojavascript.
        pw.println ("      <img src='slideshow?nojavascript&imageonly&file="
                      + URLEncoder.encode(strFilename, "UTF-8") + "&width=600&height=450&fit'");
        pw.println ("           title='Click here for a full-sized image.'");
        pw.println ("           />");
        pw.println ("     </a>");
        pw.println ("    </td>");
        pw.println ("   </tr>");
        pw.println ("   <tr>");
        pw.println ("    <td>");
        // Next keeps the interval but passes no file, so the request advances the walk.
        pw.println ("     <a href='slideshow?nojavascript&interval=" + intInterval
                     + "'>Next</a>");
        pw.println ("     &nbsp;");
        // Pause passes the current file and interval 0, so the same image is shown without a
        // refresh tag.
        pw.println ("     <a href='slideshow?nojavascript&file="
                     + URLEncoder.encode(strFilename, "UTF-8")
                     + "&interval=0'>Pause</a>");
        pw.println ("     &nbsp;");
        // Resume passes neither file nor interval, so it advances and falls back to the 20-second
        // default.
        pw.println ("     <a href='slideshow?nojavascript'>Resume</a>");
        pw.println ("     &nbsp;");
        // Faster halves with integer division and a floor of 1, so 20 gives 10 and 3 gives 1; with
        // no file it also advances.
        pw.println ("     <a href='slideshow?nojavascript&interval="
                     + (intInterval <= 1 ? 1 : (intInterval / 2))
                     + "'>Faster</a>");
        pw.println ("     &nbsp;");
        // Slower passes the current file so the image stays the same. The interval is doubled, or
        // set to 81920 when it is already at least that.
        pw.println ("     <a href='slideshow?nojavascript&file="
                     + URLEncoder.encode(strFilename, "UTF-8")
                     + "&interval="
                     + (intInterval >= 81920 ? 81920 : intInterval * 2)
                     + "'>Slower</a>");
        pw.println ("    </td>");
        pw.println ("   </tr>");
        pw.println ("  </table>");
        pw.println ("</body>");
        pw.println ("</html>");
        pw.flush();
    }

    //----------------------------------------------------------------------------------------
    /**
     * Send next image/comment/whatever.
     *
     * Parameters:
     *   nameonly: Send the plain text name of the image.
     *   commentsonly: Send the plain text comments of the image.
     *   imageonly: Send the image itself as a JPEG.
     *   nojavascript: Send a page that does not use JavaScript.
     *   Without any of these, a page showing the image is sent.
     *
     *   smooth: If present, scale the image with the smooth algorithm.
     *   percent: If present, % of original size to send image (1..100,
     *            default 100). Width and height are then ignored.
     *   width: Width to send image at in pixels (at most 1600) [optional]
     *   height: Height to send image at in pixels (at most 1200) [optional]
     *   fit: If present, fit the image within the width and height.
     *   interval: Number of seconds (int) to allow for viewing for current
     *             slide. Defaults to 20 seconds. If this is 0, no meta tag
     *             refreshing will be used in the non-JavaScript page.
     *   file: Override default file selection to send this file instead.
     *
     */
    public void service
        (
            HttpServletRequest  request,
            HttpServletResponse response
        )
        throws IOException
    {
        // When the debugger takes the request, the method returns before logging and without
        // touching the session here, so the walk does not move.
        if (ServletDebugger.intercept(this, request, response)) return;

        long   lngStartTime     = System.currentTimeMillis();
        String strActionNameToLog
            = HttpUtil.getFullRequestURI(request);
        Logger logger = null;

        FileTreeIterator      iter     = null;
        String                strFilename = null;
        try
        {
            LoggerFinder finder = new LoggerFinder (request);

            // A logger already found for the request is reused. Otherwise a new one is stored and
            // set to level 9 with an app name, a version and a ServletContextLoggerTarget, so this
            // setup happens only when find returns null.
            logger = finder.find();
            if (null == logger)
            {
                logger = new   Logger();

                finder.saveInSession        (logger);

                logger.setLogLevel          (9);
                logger.setAppName           ("SlideShow");
                logger.setAppVersion        ("v1.0");
                logger.addTarget
                    (new ServletContextLoggerTarget (this.getServletContext()));
            }

            String strUsername = HttpUtil.getUsername(request);
            // An empty username is logged as "anonymous"; the username and remote host are set
            // again on every request, so a reused logger reports the current caller.
            if (ObjUtil.equalsOrBothNull(strUsername, ""))
                strUsername = "anonymous";

            logger.setUsername
                (strUsername + "@" + request.getRemoteHost());

            Logger.logSafely
                (logger,
                 1,
                 "BEGIN " + strActionNameToLog
                );

            // The image root is read first. If the config can't be read, the catch answers 500 and
            // the finally block stores null for both session attributes, which removes them, so
            // the next request restarts the walk from the root.
            String strImageRoot     = getImageRoot    (request);
                   strFilename      = (String)
                                      request.getSession().getAttribute
                                        (strFILENAME_ATTRIBUTE_NAME);
                   // The iterator in the session carries the position of the walk between
                   // requests; the finally block saves it back together with the filename.
                   iter             = (FileTreeIterator)
                                      request.getSession().getAttribute
                                        (strITERATOR_ATTRIBUTE_NAME);
             HttpUtil.getParam       (request, "index");
             // The presence of file selects the override branch even with an empty value, so
             // "?file=" leads to a 404 below, not to the next image.
             boolean blnOverrideFile
                 = HttpUtil.getParamPresent (request, "file");

            if (!blnOverrideFile)
            {
                // The walk restarts from the image root when the iterator is missing or exhausted,
                // so a session cycles through the tree forever. Files that are not .jpg, .JPG,
                // .gif or .GIF are skipped; a tree with no such file fails at its second restart.
                boolean blnRestarted = false;
                // With root "/srv/pics/", a walk yielding "/srv/pics/a/notes.txt" and then
                // "/srv/pics/a/cat.JPG" skips the first and stops at the second. Names ending
                // ".jpeg" or ".Jpg" are skipped too, since the suffix test is case-sensitive.
                do  //Advance to the next image file, restarting the tree walk when exhausted
                {
                    if ((null == iter) || (!iter.hasNext()))
                    {
                        if (blnRestarted)
                            throw new FileNotFoundException ("No image file in " + strImageRoot);
                        blnRestarted = true;
                        iter = new FileTreeIterator (strImageRoot);
                        iter.hasNext();
                    }
                    // Canonical paths are taken so that they begin with the canonical root, which
                    // is stripped below.
                    strFilename
                        = iter.next().getCanonicalPath();
                } while (    !strFilename.endsWith(".jpg")
                          && !strFilename.endsWith(".JPG")
                          && !strFilename.endsWith(".gif")
                          && !strFilename.endsWith(".GIF")
                        );
                // Removes the first occurrence of the root, leaving a name relative to it:
                // "/srv/pics/a/cat.JPG" becomes "a/cat.JPG", the form the send methods and the
                // pages use.
                strFilename
                    = StrUtil.replaceFirst
                        (strFilename,
                         strImageRoot,
                         ""
                        );
            } else
            {
                // The iterator is left untouched in this branch and saved back as it was, so
                // requests that name a file never move the walk.
                strFilename
                    = HttpUtil.getParam (request, "file");
                if ((null != strFilename) && !strFilename.trim().equals(""))
                {
                    //Strip '..' so an overriding file stays within the
                    //image directory tree.
                    strFilename
                        = StrUtil.replaceAll
                           (strFilename,
                            "..",
                            ""
                           );
                    // The stripped name is joined to the root and canonicalised; if the result no
                    // longer starts with the root, the name becomes null and gets a 404 below. The
                    // send methods receive the stripped name, not this canonical form.
                    String strCanonical
                        = (new File(strImageRoot + strFilename)).getCanonicalPath();
                    if (!strCanonical.startsWith(strImageRoot))
                    {
                        strFilename = null;
                    }
                }
            } 
            // Null covers a rejected override, and blank covers a file given empty or as spaces;
            // both get a 404 with only a log line.
            if ((null == strFilename) || (strFilename.trim().equals("")))
            {
                Logger.logSafely
                    (logger,
                     1,
                     "ERROR " + strActionNameToLog
                      + "\nNo file specified."
                    );
                response.sendError (HttpServletResponse.SC_NOT_FOUND);
            } else
            {
                //Filename is OK, so do stuff with it:
                if (HttpUtil.getParamPresent(request, "nameonly"))
                {
                    // Parameters are tested in a fixed order: nameonly, then commentsonly, then
                    // imageonly, then the page. So "?imageonly&nameonly" sends only the name.
                    sendImageName
                        (request,
                         response,
                         logger,
                         strFilename
                        );
                } else
                {
                    if (HttpUtil.getParamPresent(request, "commentsonly"))
                    {
                        sendImageComments
                            (request,
                             response,
                             logger,
                             strFilename
                            );
                    } else
                    {
                        if (HttpUtil.getParamPresent(request, "imageonly"))
                        {
                            sendScaledImageAsJPEG
                                (request,
                                 response,
                                 logger,
                                 strFilename
                                );
                        } else
                        {
                            //Default, send page to show images in a
                            //slide show style.
                            String strComments
                                = getImageComments (request, strFilename);
                            Logger.logSafely
                                (logger,
                                 3,
                                 "Sending page to show image: " + strFilename
                                );
                            // nojavascript only matters for the page; the image, name and comment
                            // answers ignore it.
                            if (HttpUtil.getParamPresent(request, "nojavascript"))
                            {
                                sendNonJavaScriptSlidePage
                                    (request,
                                     response,
                                     strFilename,
                                     strComments
                                    );
                            } else			
                            {
                                sendJavaScriptSlidePage
                                    (request,
                                     response,
                                     strFilename,
                                     strComments
                                    );
                            }
                        }
                    }
                }
            }
        } catch (Throwable exception)
        {
            // Any failure lands here and is logged with the exception, including the
            // FileNotFoundException for a tree with no image and a failed scale.
            Logger.logErrorSafely
                (logger,
                 1,
                 "ERROR " + strActionNameToLog
                  + "\nThe following error occurred:",
                 exception
                );
            // An error status can be sent only while no part of the answer has been sent.
            if (!response.isCommitted())
                response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // The finally block still runs after this return, so the session is saved and END is
            // logged.
            return;
        } finally
        {
            // Saving has its own try, so a failure here is logged without escaping from finally
            // over the answer already sent.
            try {
                Logger.logSafely
                    (logger,
                     3,
                     "Saving session: " + strFilename
                    );
                // Both attributes are written after every request that got past the debugger
                // check, on success or error, so a failed image send still keeps any advance the
                // walk made.
                request.getSession().setAttribute
                  (strFILENAME_ATTRIBUTE_NAME, strFilename);
                request.getSession().setAttribute
                  (strITERATOR_ATTRIBUTE_NAME, iter);
                Logger.logSafely
                    (logger,
                     3,
                     "Done saving session: " + strFilename
                    );
            } catch (Throwable t)
            {
                Logger.logErrorSafely
                    (logger,
                     1,
                        "ERROR " + strActionNameToLog
                        + "\nThe following error occurred while saving the"
                        + " the session variables:",
                     t
                    );
            }
            // The elapsed time is in milliseconds, measured from just after the debugger check.
            Logger.logSafely
                (logger,
                 1,
                 "END   " + strActionNameToLog + " : "
                  + (System.currentTimeMillis() - lngStartTime)
                );
        }
    }

} //class SlideShowServlet
