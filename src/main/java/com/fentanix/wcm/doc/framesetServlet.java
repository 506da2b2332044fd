package com.fentanix.wcm.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
** Creates a frameset from the specified content file, pointing its
** main frame at the highlighting servlet.
*/

public class framesetServlet extends HttpServlet {
  final String DIRECTORY_LEVEL_UP = "../";
  //the writer of the request that this thread serves
  final ThreadLocal<PrintWriter> out = new ThreadLocal<PrintWriter>();
  
  public void doGet(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    response.setContentType("text/html; charset=utf-8");
    out.set(response.getWriter());
    System.out.println("\nframesetServlet - Requested file " + 
                                    request.getParameter("contentFile"));
    //detect if file appears to be a weblayout page
    //see if it has exactly one head tag before the body
    if (detectBadFile(request)) {
      //does not appear to be a weblayout page
      //send to browser with out highlighting
      String message
          = "framesetServlet: Appears to be more than one\n"
          + "<head></head> tag, or no head tag.\n"
          + "Sending requested file without highlighting.\n";
      System.out.println(message);
      redirectToContentFile(request, response, false);
      return;
    }
    //see if content file is tigra or not
    //search content file for path to 
    //javascript file that specifies path to 
    //frameset file 
    String sJsFile = searchContentFile(request);
    if(sJsFile.compareTo("nonTigraHighlight")==0) {
      //could be custom HTML, Dynamic Schema page
      //redirect to highlightServlet without frameset and
      //without link
      String message
          = "framesetServlet: non-Tigra file (no frameset reference).\n"
          + "Sending requested file with highlighting.\n";
      System.out.println(message);
      redirectToContentFile(request, response, true);
      return;
    }
    if(sJsFile=="error") {
      return;
    }
    if(sJsFile.compareTo("noHighlight")==0) {
      //could be PDF or word or other binaries
      //redirect to requested file without highlighting
      //or links back
      String message
          = "framesetServlet: can't determine if file is HTML.\n"
          + "Sending requested file without highlighting.\n";
      System.out.println(message);
      redirectToContentFile(request, response, false);
      return;
    }
    //get the frameset file name from the javascript file
    String sFramesetFile = searchJavascriptFile(sJsFile);
    if(sFramesetFile=="error") { 
      //no frameset file from javascript file
      String message
          = "framesetServlet - Either the javascript file " + sJsFile + "\n"
          + "is  missing from the nav directory or \n"
          + "it does not specify the frameset file. \n"
          + "Sending requested content file without highlighting.\n";
      System.out.println(message);
      redirectToContentFile(request, response, false);
      return;
    }
    //else write html frame tags to the browser
    writeFrameSet(request, sFramesetFile);
  }
  
 /*
  ** Search the content file for the src path
  ** in the script tag for the javascript file.
  ** @param HttpServletRequest 
  ** @return String 
  */
  private String searchContentFile(HttpServletRequest request) {
    try {
      String s;
      InputStream contentFileUrlStream =
                 getServletContext().getResourceAsStream(
                 (request.getParameter("contentFile")).substring(
                 2,(request.getParameter("contentFile")).length()));
      //read the inputstream 
      BufferedReader br = new BufferedReader(new InputStreamReader(
                                              contentFileUrlStream));
      while((s=br.readLine().trim()) != null) {
        if (s.toLowerCase().indexOf("/head") != -1) {
          //probably Dynamic Schema content or custom HTML content
          return ("nonTigraHighlight");
        }
        //see if the tag may the java script tag
        if (s.toLowerCase().startsWith("<script") && 
                                 s.indexOf("/nav") != -1) {
          int iIndex1 = s.indexOf("/nav");
          int iIndex2 = s.indexOf(".js") + 3;
          return(s.substring(iIndex1,iIndex2));
        }
      }
      //if we reach the last line of file,
      //then no highlighting 
      return ("noHighlight");
    }
    catch (IOException e) {
      //display the error and fall out
      sendErrorMessageToBrowser(request);
      return("error");
    }
    catch (NullPointerException e) {
      //display the error and fall out
      sendErrorMessageToBrowser(request);
      return("error");
    }
  }
  
  /*
  ** Detect if weblayout page is 'bad'. its missing a head
  ** or its got more than one head tag.
  ** @param HttpServletRequest
  ** @return boolean
  */
  private boolean detectBadFile(HttpServletRequest request) {
    int startHead = 0;
    int endHead = 0;
    String s;
    BufferedReader br;
    InputStream contentFileUrlStream =
               getServletContext().getResourceAsStream(
               (request.getParameter("contentFile")).substring(
               2,(request.getParameter("contentFile")).length()));
    if (contentFileUrlStream == null) {
      //a missing content file is reported by searchContentFile
      return false;
    }
    //read the inputstream 
    br = new BufferedReader(new InputStreamReader(
                                         contentFileUrlStream));
    do { 
      try { 
        s = br.readLine();
      } catch(IOException e) {
        System.out.println(e.getMessage());
        return true;
      }
      if (s == null) {
        //end of file reached without a body tag
        break;
      }
      if((s.toLowerCase()).indexOf("<head")!=-1) {
        startHead++;
      }
      if((s.toLowerCase()).indexOf("/head")!=-1) {
        endHead++;
      }
    }  while((s.toLowerCase()).indexOf("<body")==-1);
    if(startHead==1 && endHead==1) {
      //trust this is a weblayout page
      return false;
    } else {
      return true;
    } 
  }
  
 /*
  ** Search the js file for the src path to the
  ** frameset file 
  ** @param String
  ** @return String
  */
  private String searchJavascriptFile(String sJsFile) {
    try {
      String s;
      InputStream jsFileUrlStream = getServletContext(
                 ).getResourceAsStream(sJsFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(
                                             jsFileUrlStream));
      while((s=br.readLine()) != null) {
        if (s.indexOf("top.location.replace") != -1) {
          int iIndex1 = s.indexOf("nav/");
          int iIndex2 = s.indexOf("?");
          return(s.substring(iIndex1,iIndex2));
        }
      }
      return("error");
    }
    catch (IOException e) {
      return ("error");
    }
    catch (NullPointerException e) {
      return("error");
    }
  }
  
 /*
  ** Send frameset with highlighting back to browser.
  ** @param HttpServletRequest
  ** @param string
  */
  private void writeFrameSet(
               HttpServletRequest request, String sFramesetFile)
             throws IOException {
    try {
      String s;
      InputStream framesetFileUrlStream =
                 getServletContext().getResourceAsStream(
                 "/" + sFramesetFile);
      BufferedReader br = new BufferedReader(new InputStreamReader(
                                              framesetFileUrlStream));
      //read the frameset file and send it to the browser
      while((s=br.readLine()) != null) {
        //look for frame that contains the mainFrame-contentFile line.
        if (s.indexOf("<head>")!=-1) {
          out.get().println(s + "\n" + 
                  "<base id='base' href='http://" + request.getServerName() + 
                  ":" + request.getServerPort() + request.getContextPath() + 
                  "/" + sFramesetFile + "'>\n");
          } else {
            if (s.indexOf("frame") != -1 && s.indexOf("name") != -1 
                             && s.indexOf("mainFrame") != -1) {
              //fix the line to highlightServlet
              s = changeContentLine(request, s);
              out.get().println(s + "\n");
            } else {
              //send line back w/o change.
              out.get().println(s + "\n");
            }
          }
        }
      }
      catch (IOException e) {
        sendErrorMessageToBrowser(request, sFramesetFile);
      }
      catch (NullPointerException e) {
        sendErrorMessageToBrowser(request, sFramesetFile);
      }
    }

/*
** Add contentFile and HLterms to link for highlightServlet
** @param HttpServletRequest
** @param string
** @return string
*/
  private String changeContentLine(HttpServletRequest request, 
                                       String s) {
    String contentFileName = request.getParameter("contentFile");
    String queryString = request.getParameter("HLterms");
    if(queryString.indexOf("\\")!=-1) {
      queryString = removeBackSlashes(queryString);
    }
    try {
      queryString = URLEncoder.encode(queryString, 
        "utf-8");
      contentFileName = URLEncoder.encode(contentFileName, 
        "utf-8");
    } catch (UnsupportedEncodingException e) {
      System.out.println(e.getMessage());
    } catch (NoSuchMethodError e) {
      System.out.println(
          "Using deprecated version of URLEncoder.encode.\n" +
          "Must be using a JDK earlier than 1.4");
      queryString = URLEncoder.encode(queryString);
      contentFileName = URLEncoder.encode(contentFileName);
    }
    int iIndex1 = s.indexOf("src");
    String sPrefix = s.substring(0,iIndex1);
    // path relative to root
    return sPrefix + "src=" + "\"" + 
     DIRECTORY_LEVEL_UP + "search/getHighlight?contentFile=" +
     contentFileName + "&HLterms=" + queryString + "\"" +
     " scrolling=\"auto\">');";
  }
  
/*
** Display the error to the browser
** @param HttpServletRequest
** No return value
*/  
  private void sendErrorMessageToBrowser(HttpServletRequest request) {
  out.get().println("Can't locate content file " +
               escapeHtml(request.getParameter("contentFile")) + ". " +
               "It may have been moved or deleted " +
               "since indexing.");
  }
  
/*
** Display the error to the browser
** @param HttpServletRequest
** @param string
** No return value
*/
  private void sendErrorMessageToBrowser(HttpServletRequest request, 
                                             String sFramesetFile) {
    out.get().println("Can't locate frameset file " +
               escapeHtml(sFramesetFile) + " for " +
               escapeHtml(request.getParameter("contentFile")) + ".");
  }

/*
** Encode text for output in HTML
** @param string
** @return string
*/
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
 
/*
** Send request for content file back to browser
** @param HttpServletRequest
** @param HttpServletResponse
** @param boolean
** No return value
*/
  private void redirectToContentFile(HttpServletRequest request, 
                 HttpServletResponse response, 
                 boolean bHilite) 
             throws IOException {
    if (bHilite) {
      response.sendRedirect("getHighlight?contentFile=" +
               URLEncoder.encode(request.getParameter("contentFile"), "utf-8") +
               "&HLterms=" + URLEncoder.encode(request.getParameter("HLterms"), "utf-8"));
    } else {
      response.sendRedirect(request.getParameter("contentFile"));
    }
  }

/*
** Remove back slashes in query string.
** @param string
** @return string
*/
  private static String removeBackSlashes(String queryString) {
    String replacementString = "";
    char[] charArray = queryString.toCharArray();
    for (int i=0; i<charArray.length; i++) {
      if(charArray[i] != '\\') {
        replacementString = replacementString + charArray[i];
      }
    }
    return replacementString;
  }

 /*
 ** Calculates the number of directory levels.
 ** @param string
 ** @return ArrayList
 */
  private ArrayList calculateDirectoryLevels(String dirPath) {
    ArrayList counter = new ArrayList();
    char[] charArray = dirPath.toCharArray();
    for(int i=0; i<charArray.length; i++) {
      if(charArray[i] == '/') {
        counter.add(new Integer(i));
      }
    }
    System.out.println("Number of Directory Levels= " + counter.size());
    return counter;
  }  
}
