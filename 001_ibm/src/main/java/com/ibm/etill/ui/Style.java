package com.ibm.etill.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is responsible for serving the CSS style sheet
 * that WebSphere Commerce Payments uses on all pages.
 * <p>The names of the style sheets are "style.ie.css"
 * for Internet Explorer, and "style.ns.css" for every other
 * browser.</p>
 * <p>An initial call to this servlet will read the style sheets from
 * disk and cache them, such that all future calls are very quick.</p>
 */
public class Style extends HttpServlet
{
   /**
    * COPYRIGHT is the text of the copyright notice.
    */
   private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   /**
    * The content of the current classpath, to be used in finding the
    * style sheets.
    */
   private static final String CLASSPATH = System.getProperty("java.class.path");

   /**
    * String used for separating the components of the classpath.
    */
   private static final String PATH_SEPARATOR = System.getProperty("path.separator");

   /**
    * String used for separating the components of regular file paths.
    */
   private static final String FILE_SEPARATOR = System.getProperty("file.separator");

   /**
    * Microsoft Internet Explorer browser constant; used for picking the
    * correct style sheet.
    */
   private static final int IE = 0;

   /**
    * Netscape browser constant; used for picking the correct
    * style sheet.
    */
   private static final int NETSCAPE = 1;

   /**
    * Default constant; used for picking the default style sheet.
    */
   private static final int DEFAULT = NETSCAPE;

   /**
    * Style sheet file names.
    * The indexes of the names of the style sheets coincide with the indexes
    * of the actual read-in style sheets inside an array.
    */
   private final String[] styleSheetNames = { "style.ie.css", "style.ns.css" };

   /**
    * Default style sheet contents, to be used in case any of the style sheet files
    * cannot be found.
    */
   private String defaultStyleSheet = "body { background-color:white; color:black; font-size:small; font-family:Helvetica,Helv,Arial; }";

   /**
    * Style sheet contents.
    * The indexes of the actual style sheet coincide with the indexes of the style
    * sheets names inside an array.
    */
   private String[] styleSheets;

   /**
    * Used as the Last-Modified header, so every style sheet appears changed after a restart or an
    * /init request.
    */
   private long initTime;

   /**
    * Initializes this servlet.
    *
    * @param config The ServletConfig object holds the servlet's configuration parameters
    *               provided by the servlet container.
    * @see javax.servlet.GenericServlet
    */
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
      init();
   }

   /**
    * Initializes this servlet.
    */
   public void init()
   {
      log("Initializing WebSphere Commerce Payments style...");
      initTime = System.currentTimeMillis();
      // A fresh array of nulls drops every cached sheet, so the next request rereads it from disk.
      styleSheets = new String[styleSheetNames.length];
   }

   /**
    * Retrieves the request's parameters, finds the full path of the specified style file,
    * and serves the content of the file.
    *
    * @param request  The servlet request.
    * @param response the servlet response.
    * @see javax.servlet.http.HttpServlet
    */
   public void service(HttpServletRequest request, HttpServletResponse response)
   {
      PrintWriter out = null;

      try
      {
         // The path info chooses the action, e.g. ".../Style/init" gives "init" once the leading
         // slash is removed.
         String command = request.getPathInfo();
         if (command == null)
            command = "";
         if (command != null && command.startsWith("/"))
            command = command.substring(1);
         // A request for "init" clears the cache and then still serves a style sheet.
         if (command.equalsIgnoreCase("init"))
           init();

         String styleSheet = getStyleSheet(request.getHeader("user-agent"));

         response.setContentType("text/css");
         // The length is counted in characters, which matches the byte count only for single-byte
         // content.
         response.setContentLength(styleSheet.length());
         response.setDateHeader("Last-Modified", initTime);

         out = response.getWriter();
         out.print(styleSheet);
      }
      catch (IOException ioe)
      {
         // IOExceptions are logged only once a writer was obtained; any earlier failure is
         // silently dropped.
         if (out != null)
         {
            StringWriter sw = new StringWriter();
            ioe.printStackTrace(new PrintWriter(sw));
            log("IOException: " + sw.toString());
         }
      }
      finally
      {
         if (out != null)
            out.close();
      }
   }

   /**
    * Returns the specified style sheet, based on
    * the request's "user-agent" header attribute.
    *
    * @param userAgent The "user-agent" request's header attribute.
    * @return The contents of the specified style sheet, cached in
    * an array.
    */
   private String getStyleSheet(String userAgent)
   {
      // Every user agent without "MSIE" in it gets the style.ns.css sheet.
      int browser = NETSCAPE;
      if (userAgent != null)
      {
         if (userAgent.indexOf("MSIE") != -1) // microsoft
            browser = IE;
      }

      if (styleSheets[browser] != null)
         return styleSheets[browser];

      // if we get here, the style sheet has not been initialized yet

      styleSheets[browser] = defaultStyleSheet;

      try
      {
         File styleFile = getFileFromClasspath(styleSheetNames[browser]);
         BufferedReader reader = new BufferedReader(new FileReader(styleFile));
         StringBuffer sb = new StringBuffer();
         // Reads one character at a time while ready() reports more data; the reader is never
         // closed here.
         while (reader.ready())
            sb.append((char) reader.read());
         log("File " + styleFile.getAbsolutePath() + "  (" + sb.length() +
             " characters) read OK for user-agent '" + userAgent + "'!");
         styleSheets[browser] = sb.toString();
      }
      catch (FileNotFoundException fnfe)
      {
         log(fnfe.getMessage());
      }
      catch (IOException ioe)
      {
         StringWriter sw = new StringWriter();
         ioe.printStackTrace(new PrintWriter(sw));
         log("IOException: " + sw.toString());
      }

      return styleSheets[browser];
   }

   /**
    * A helper method that scans the classpath to find the file.
    * @param fileName The name of the file to look for.
    * @return File The complete File object.
    * @throws FileNotFoundException Exception that indicates that the file specified by fileName
    *                               could not be located in any classpath entry.
    */
   private static File getFileFromClasspath(String fileName) throws FileNotFoundException
   {
      // Takes the first classpath entry that holds the file, e.g. "lib;conf" with style.ie.css in
      // conf finds "conf\style.ie.css".
      StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
      while (st.hasMoreTokens())
      {
         File file = new File(st.nextToken() + FILE_SEPARATOR + fileName);
         if (file != null && file.exists())
         {
            return file;
         }
      }
      throw new FileNotFoundException("Cannot find '" + fileName + "' in classpath: " + CLASSPATH);
   }
}
