package com.fentanix.wcm.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzerHL;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;

public class highlightServlet extends HttpServlet {
  static char dirSep = 
    System.getProperty("file.separator").charAt(0);
  queryHelper filterQuery = new queryHelper();
  public static IndexReader reader;
 
  public void doGet(HttpServletRequest request,
                    HttpServletResponse response)
             throws IOException, ServletException {
    System.out.println("URL query string sent to highlightServlet: "
                              + request.getQueryString());
    
    response.setContentType("text/html; charset=utf-8");
    PrintWriter out = response.getWriter();
    //set the search options
    if(queryHelper.hiliteColor == null) {
      queryHelper.setSearchOptions(
          (getServletConfig().getServletContext())
          .getRealPath(dirSep +
              "search" +
              dirSep + "search.properties"));
    }
    //get the hilite color and write it out to the top
    // of highlighted content page
    String highlightStyle =
      "<style type='text/css'>\n" +
      ".highlight {background-color: " + queryHelper.hiliteColor + "}" +
      "\n" +
      "</style>"; 
    //create highlighting analyzer
    Analyzer analyzerStandardHL = 
      new StandardAnalyzerHL();
    //get an input stream to the content file
    Query query = null;
    //instream for content file; the application's own files
    //under WEB-INF and META-INF are no content files
    InputStream contentFileUrlStream = null;
    String contentPath = (request.getParameter("contentFile")).substring(
              2, (request.getParameter("contentFile").length()));
    if (!contentPath.toUpperCase().matches("(.*/)?(WEB|META)-INF(/.*)?")) {
      contentFileUrlStream =
        getServletContext().getResourceAsStream(contentPath);
    }
    //parse highlightable terms into a query
    String queryString = request.getParameter("HLterms");
    try {
      queryString = filterQuery.checkWildcard(queryString);
      if((queryString.indexOf("\"")==-1) && 
          (queryString.indexOf("'")==-1)) {
        query = QueryParser.parse(queryString, 
            "contents", 
            analyzerStandardHL);
      } else {
        //replace single quotes with double quotes in query string
        queryString = queryString.replace('\'', '\"');
        query = QueryParser.parse(queryString, 
            "contents", 
            analyzerStandardHL);
      }
    }  catch (ParseException e) {
        System.out.println(e.getMessage());
    } 
    IndexReader indexReader = null;
    try {
      //get path to Index
                String indexName = getServletContext().getRealPath(
                    "\\search\\" + "index" + "\\" 
                    + "core").replace('\\', '/');
                // set the parameter index directory to open the index
                indexReader = IndexReader.open(indexName);
                reader = indexReader;
                query = query.rewrite(reader);
    } catch (Exception e) {
        /*
         * ignore
         */
    }

    try {
      //read the content file
      BufferedReader br;
      br = new BufferedReader(new InputStreamReader(
                                         contentFileUrlStream));
      String s;
      String lowerCaseLine;
      boolean testNextLine = true;
      int lineCounter = 1;
      while((s=br.readLine()) != null) {
        if(s.length()< 2) {
          continue;
        }
        if(!testNextLine) {
          testNextLine = true;
          out.println(s);
          continue;
        }
	  	  // send line back tested for html elements
		  lowerCaseLine = s.toLowerCase();
		  //look for head to put <base> and highlighting style tags in there
		  if ((lowerCaseLine.indexOf("<head")!=-1) && lineCounter < 11) {
			//use relative path for base href
			int iIndex1 = request.getParameter("contentFile").indexOf("/");
			String relPath = (request.getParameter("contentFile")).substring(iIndex1);
			out.println(s + "\n" + 
				"<base id='base' href='http://" + request.getServerName() + ":" + 
				request.getServerPort() + request.getContextPath() + escapeHtml(relPath) + "'>\n");
			out.println(highlightStyle + "\n");
    } 
		// look for a title open tag whose close tag is on a later line
          else if ((lowerCaseLine.indexOf("<title")!=-1) && !(lowerCaseLine.endsWith("</title>"))) {  
            testNextLine = false;
            out.println(s);
          }
		// send html, html header lines and element lines back to browser unchanged
          else if ((lowerCaseLine.startsWith("<!doctype")) || (lowerCaseLine.startsWith("<html")) 
		  		 || (lowerCaseLine.startsWith("<!--")) || (lowerCaseLine.startsWith("<?"))) { 
            out.println(s);
          }
		// send lines with element tags back to browser unchanged
          else if((lowerCaseLine.indexOf("<title")!=-1) || (lowerCaseLine.indexOf("<meta")!=-1) 
		  		|| (lowerCaseLine.indexOf("<style")!=-1) || (lowerCaseLine.indexOf("<base")!=-1) 
				|| (lowerCaseLine.indexOf("<link")!=-1) || (lowerCaseLine.indexOf("<div")!=-1) 
				|| (lowerCaseLine.indexOf("<a class=\"index\"")!=-1) || (lowerCaseLine.indexOf("<script")!=-1)) {
            out.println(s);  
          } else {
            //highlight the line if necessary
            out.println(highlightHelper.highlightTerms(s, 
                query, analyzerStandardHL));
            lineCounter++;
          }
      }
      //count highlighted lines for debugging
      System.out.println("Total no. of lines in " +
          "highlighted file= " + lineCounter);
    }
    catch (NullPointerException e) {
        e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      //release the content file and the index opened for this request
      if (contentFileUrlStream != null) {
        contentFileUrlStream.close();
      }
      if (indexReader != null) {
        indexReader.close();
      }
    }
  }

  public static String escapeHtml(String text) {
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
}
