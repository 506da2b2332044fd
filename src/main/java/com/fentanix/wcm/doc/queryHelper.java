package com.fentanix.wcm.doc;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;

public class queryHelper {

	String javaDocFlag = null;
	String paramName = null;
	String[] paramValues = null;
	boolean modifyQueryString = false;
	int totalParamValues = 0;
	int counter = 0;
	static char dirSep = System.getProperty("file.separator").charAt(0);
	static final Properties docTypeProperties = new Properties();
	static final Properties searchProperties = new Properties();
	static String propertiesFile;
  public static String languageType;
	
	public ArrayList indexListNonEn = new ArrayList(1);
  
  public static String doHilite;
	
	public static String hiliteColor;
	
	public static String doSort;
	
	public static String sortDefault;
		
	public queryHelper() {
	}
	
	public String checkDocType(HttpServletRequest request, String queryString) {
	    // get the "FLAGJD" parameter
	    this.javaDocFlag = request.getParameter("FLAGJD");
	    
	    Enumeration paramNames = request.getParameterNames();
	    
	    // count the values of the "CHOICE" and "DEV" parameters
	    while (paramNames.hasMoreElements()) {
	      this.paramName = (String)paramNames.nextElement();
	      
	      if (this.paramName.equals("CHOICE")) {
	            this.paramValues = request.getParameterValues(paramName);
	            totalParamValues += paramValues.length;
	        }
	      if (this.paramName.equals("DEV")) {
	      	
	              this.paramValues = request.getParameterValues(paramName); 
	              // only the first DEV value is queried
	              totalParamValues++;
	      }      
	         
	    }
	    
	    paramNames = request.getParameterNames();
	    
	    String[] queryExpression = new String[totalParamValues];
	    
	    // modify the queryString if "CHOICE" or "DEV" parameters are passed
	    while (paramNames.hasMoreElements()) {
	      this.paramName = (String)paramNames.nextElement();
	      
	      if (this.paramName.equals("CHOICE")) {
	        this.modifyQueryString = true;
	        this.paramValues = request.getParameterValues(this.paramName);
	        for(int i=0;i<paramValues.length;i++){
	        
	          queryExpression[this.counter] = "(" + queryString + " AND type:" + this.paramValues[i] + ")";
	          this.counter++;
		}

	      }
	      else if (this.paramName.equals("DEV")) {
	      	
	          this.modifyQueryString = true;
	          this.paramValues = request.getParameterValues(this.paramName);
                  if (this.javaDocFlag != null ) 
	          queryExpression[this.counter] = "(" + queryString + " AND type:" + this.paramValues[0] + " -type:" + this.javaDocFlag + ")";
	          else
	        	  queryExpression[this.counter] = "(" + queryString + " AND type:" + this.paramValues[0] + ")";
	          this.counter++;
      	 } 
    }
    if (this.modifyQueryString == true) {
      queryString = "";
      for(int i=0;i<queryExpression.length;i++){
        queryString = queryString + queryExpression[i] + " ";
      }
    }
	    
	    return queryString;
	}
	
  public String checkWildcard(String queryString) {
  	
  	if (queryString.indexOf("*") != -1 || queryString.indexOf("?") != -1) {
	          
  		System.out.println("Wildcard found");
	        queryString = queryString.toLowerCase();
	        if (queryString.indexOf(" and ") != -1 || queryString.indexOf(" or ") != -1 || queryString.indexOf(" not ") != -1) {
		          System.out.println("Logical operator found with wildcard");
		          int queryStringSize = queryString.length();
		          int iOperatorMarker = 0;
		          // upper-case the logical operators so the query parser recognizes them
		          do {
			            if (queryString.indexOf(" and ") != -1) {
				              iOperatorMarker = queryString.indexOf(" and ");
				              queryString = new StringBuffer().append(queryString.substring(0, iOperatorMarker)).append(" AND ").append(queryString.substring(iOperatorMarker + 5, queryStringSize)).toString();
			            }
			            if (queryString.indexOf(" or ") != -1) {
				              iOperatorMarker = queryString.indexOf(" or ");
				              queryString = new StringBuffer().append(queryString.substring(0, iOperatorMarker)).append(" OR ").append(queryString.substring(iOperatorMarker + 4, queryStringSize)).toString();
			            }
			            if (queryString.indexOf(" not ") != -1) {
				              iOperatorMarker = queryString.indexOf(" not ");
				              queryString = new StringBuffer().append(queryString.substring(0, iOperatorMarker)).append(" NOT ").append(queryString.substring(iOperatorMarker + 5, queryStringSize)).toString();
			            }
		          } while (queryString.indexOf(" and ") != -1 || queryString.indexOf(" or ") != -1 || queryString.indexOf(" not ") != -1);
	        }
  	}
  	else {
  		System.out.println("No wildcard found");
  	}
  	return queryString;
  }  
    
	public String writeNavigation(int numHits, int startIndex, int maxPerPage, String queryString, boolean includePageNum, String hiliteFlag, String termsToHighlight, String sortType) {
    String pageString = "";
    int numPages = numHits / maxPerPage;
    int pageIndex = 0;
    
    // Get text strings for 'next' and 'back' buttons from docTypeProperties
    String nxt = docTypeProperties.getProperty("next");
    String bk = docTypeProperties.getProperty("back");

    if ((startIndex + maxPerPage) < numHits) {
      pageString += ("<a href=\"results.jsp?query=" + encodeParam(queryString.replace('"','\''))
      	+ "&maxresults=" + maxPerPage
      	+ "&startat=" + (startIndex + maxPerPage)
      	+ "&HL=" + encodeParam(hiliteFlag)         // send hilite flag parameter back to jsp
        + "&HLterms=" + encodeParam(termsToHighlight)      // send terms to hilite back to jsp
        + "&sortType=" + encodeParam(sortType)   //send results sort type back to jsp
        + "\">" + nxt + "&gt;&gt;</a>&nbsp;&nbsp;&nbsp");
    }
    if ((startIndex - maxPerPage) >= 0)
      pageString += ("<a href=\"results.jsp?query=" + encodeParam(queryString.replace('"','\''))
      	+ "&maxresults=" + (maxPerPage)
      	+ "&startat=" + (startIndex - maxPerPage)
      	+ "&HL=" + encodeParam(hiliteFlag)         // send hilite flag parameter back to jsp
        + "&HLterms=" + encodeParam(termsToHighlight)      // send terms to hilite back to jsp
        + "&sortType=" + encodeParam(sortType)   //send results sort type back to jsp
      	+ "\">" + "&lt;&lt;" + bk + "</a>");
    
    if (!includePageNum)
      return pageString;
    
    pageString += "<br/>";
    
    if (numHits % maxPerPage != 0) numPages++;
    int pageArray[] = new int[numPages];

    System.out.println("Number of Hits= " + String.valueOf(numHits));
    System.out.println("Number of Pages= " + String.valueOf(numPages));

    for (int i = 0; i < numPages; i++) {
      if (startIndex == pageIndex) {
        pageString += "<b>" + String.valueOf(i+1) + "</b>" + "&nbsp;&nbsp;&nbsp;";
      } else {
        pageString += ("<a href=\"results.jsp?query=" + encodeParam(queryString.replace('"','\''))
        	+ "&maxresults=" + maxPerPage
        	+ "&startat=" + pageIndex
        	+ "&HL=" + encodeParam(hiliteFlag)         // send hilite flag parameter back to jsp
          + "&HLterms=" + encodeParam(termsToHighlight)      // send terms to hilite back to jsp
          + "&sortType=" + encodeParam(sortType)   //send results sort type back to jsp
          + "\">" + String.valueOf(i+1)
        	+ "</a>&nbsp;&nbsp;&nbsp;");
      }
      pageIndex += maxPerPage;
    }
    
    // return pageString back to jsp
    return pageString;
  }

  private static String encodeParam(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }
  public String checkDocCatType(String key, String docTypeFile) {
    // update static global variable representing the properties file
    this.propertiesFile = docTypeFile;

    // On first call of this method, fill docTypeProperties object with
    // name-value pairs loaded from the properties file.
    if (this.docTypeProperties.isEmpty()) {
      System.out.println("docTypeProperties is empty");
      loadProperties(docTypeProperties, docTypeFile);
    }

  	if (docTypeProperties.getProperty(key) != null)
    	return docTypeProperties.getProperty(key);

    else return "unknown";
  }
    
  public String checkDocCatType(String key, String url, String docTypeFile) {
  	
  	// Derive the properties key from the URL according to the doc category key.
    if (key.equals("dev") || key.equals("javadoc"))
    	return checkDocCatType(parseUrlDevelopment(url), docTypeFile);
    else if (key.equals("wp"))
    	return checkDocCatType(parseUrlWorkplace(url), docTypeFile);
    else return checkDocCatType("unknown", docTypeFile);
  }
    
  // Parse out the appropriate properties key from the URL
  // we extract the value after .../developer_help/
	private String parseUrlDevelopment(String url) {
		String urlCoreDir;
		
	  if ( url.indexOf("developer_help") != -1 ) {
	    // look at the section of the pathname after "developer_help"
	    int iIndex1 = url.toLowerCase().indexOf("developer_help");
	    url = url.substring(iIndex1+15);
	    // take the top-level dir of the remaining pathname
	    iIndex1 = url.indexOf("/");
	    // a file right below developer_help has no doc set directory
	    if ( iIndex1 == -1 )
	      return "unknown";
	    urlCoreDir = url.substring(0,iIndex1);
	    // find the actual directory, which is the first dir 2nd level down
	    int iIndex2 = url.indexOf("/",iIndex1+1);
	    // if there are no other slashes, show the top-level (special case)
	    if ( iIndex2 == -1 )
	      return urlCoreDir;
	   // else, check all valid possibilities and extract the 2nd level dir
	    else if ( ( url.substring(iIndex1+1,iIndex2)
	    .equalsIgnoreCase("guide") )
	    || ( url.substring(iIndex1+1,iIndex2)
	    .equalsIgnoreCase("netdocs") )
	    || ( url.substring(iIndex1+1,iIndex2)
	    .equalsIgnoreCase("jsdocs") )
	    || ( url.substring(iIndex1+1,iIndex2)
	    .equalsIgnoreCase("javadocs") ) )
	      return url.substring(0,iIndex2);
	    // in all other cases, use the top-level dir as the key
	    else
	      return urlCoreDir;
	  }
	  else // last resort
	    url = "unknown";
	    
	    return url;
	}
	
  // Parse out the appropriate properties key from the URL
  // WP uses a different style pathname
	private String parseUrlWorkplace(String url) {
		int iIndex1;
		
		if ( url.toLowerCase().indexOf("appint_help") != -1 ) {
	    // chop off prefix
	    iIndex1 = url.toLowerCase().indexOf("appint_help");
	    // find the actual directory, which is the first dir 2nd level down
	    url = url.substring(iIndex1);
	    iIndex1 = url.indexOf("/");
	    if ( iIndex1 == -1 )
	      return "unknown";
	    // ...and chop off anything beyond it
	    url = url.substring(0,iIndex1);
	  }
	  else if ( url.toLowerCase().indexOf("workplace") != -1 ) {
	    // chop off prefix
	    iIndex1 = url.toLowerCase().indexOf("workplace");
	    // find actual directory
	    url = url.substring(iIndex1);
	    iIndex1 = url.indexOf("/");
	    if ( iIndex1 == -1 )
	      return "unknown";
	    // ...and chop of anything beyond it
	    url = url.substring(0,iIndex1);
	  }
	  else // last resort
	    url = "unknown";
	    
	return url;
	}
	
	// Populate the searchProperties Object with values from the properties file,
  // and in so doing set the static global variables for 
  // hilite and sort settings.
  
  public static void setSearchOptions( String searchFile ) {
  
      // update static global variable representing the properties file
      propertiesFile = searchFile;
  
      // On first call of setSearchOptions(), fill searchProperties object with
      // name-value pairs loaded from properties file.
      if ( searchProperties.isEmpty() ) {
         System.out.println( "searchProperties is empty" );
         loadProperties( searchProperties, searchFile );
      }
      
      // update global settings from specified property file
      
      // hilite settings
      doHilite = searchProperties.getProperty ("do_hilite");
      if (doHilite.equalsIgnoreCase("yes") || doHilite.equalsIgnoreCase("on") ) doHilite = "true";
           
      hiliteColor = searchProperties.getProperty ("hilite_color");
      if ( ! hiliteColor.startsWith("#") ) hiliteColor = "#" + hiliteColor;
      
      // sort settings
      doSort = searchProperties.getProperty ("do_sort");
      if (doSort.equalsIgnoreCase("yes") || doSort.equalsIgnoreCase("on") ) doSort = "true";
      
      sortDefault = searchProperties.getProperty ("sort_default");
      if (! (sortDefault.equalsIgnoreCase("score") | sortDefault.equalsIgnoreCase("title") | sortDefault.equalsIgnoreCase("type")) ) sortDefault = "score";
      
  }

  private static void loadProperties( Properties propertiesObject, String propertiesFile ) {
     
     try {
           // load name=value pairs from specified property file
           
           InputStream in = new BufferedInputStream( new FileInputStream( propertiesFile ) );
           propertiesObject.load( in );
           in.close();
           System.out.println( "Loaded values from " + propertiesFile );
           propertiesObject.list( System.out );
        } catch (Exception e) {
           System.out.println("Can't find " + propertiesFile );
        }
  
  }
  
  public IndexSearcher[] createMultiSearcher(ArrayList indexList) {
      IndexSearcher[] searchers = new IndexSearcher[indexList.size()];
      for (int i =0; i< indexList.size(); i++) {
          try {
              IndexReader reader = IndexReader.open((String)indexList.get(i));
              searchers[i] = new IndexSearcher(reader);
          } catch (Exception e) {
              System.out.println("Error opening the Index when creating MultiSearher object");
          }
      }
      return searchers;
  }
  

  public ArrayList getDocs(Hits hits, PrintWriter out) {
    ArrayList hitsList = new ArrayList(1);
    for (int i = 0; i < hits.length(); i++) {
      try {
        hitsList.add(hits.doc(i));
      }
      catch (IOException e) {
        out.println("<p>Error while loading ArrayList with hits from the Lucene Hits object: " + e.getMessage() + "</p>");
      }
    }
    return hitsList;
  }
  
  
  // use this method to change encoding of the user-specified query in case
  // language = "cjk".
  public String changeQueryEncoding(ServletContext servletContext, String queryString) {
    String encoding;
    if ((servletContext.getInitParameter("language")).equalsIgnoreCase("cjk")) {
      // here we will do the conversion
      encoding = "utf-8";
      try {
        queryString = new String(queryString.getBytes("utf-8"), encoding);
      }
      catch (UnsupportedEncodingException e) {
        System.err.println("Couldnt convert to " + encoding + " from " + "utf-8");
        e.printStackTrace();
      }
      System.out.println("converted QueryString= " + queryString);
      return queryString;
    }
    else
      // return unchanged queryString
      return queryString;
  }

  
  public boolean isNonEnglishIndex(String path, String indexName) {
    // check the suffix of the indexName String ignoring the case sensitivity
    if ( indexName.toLowerCase().endsWith("cjk") ) {
      // then add the index full path to the indexListNonEn list
      indexListNonEn.add( path + "/" + indexName );
      System.out.println("Detected index with \"cjk\" suffix: " + path + "/" + indexName);
      return true;
    }
    else return false;
  }

  
  public ArrayList queryNonEnglishIndex(String queryString, Hits hits, ArrayList hitsList, MultiSearcher msNonEnglish, PrintWriter out) {
    // clear the indexListNonEn list of this request
    indexListNonEn.clear();
    // create CJK analyzer
    Analyzer analyzer = new CJKAnalyzer();

    try {
      if (!languageType.equalsIgnoreCase("cjk"))
      {
        // throw the exception specifying the current value of the language param in the web.xml file
        throw new langSupportException(languageType);
      }
    }
    catch (langSupportException e) {
      out.println(e); // uses toString() method to display warning to user
    }

    try {
		Query query = QueryParser.parse(queryString, "contents", analyzer);
		System.out.println("nonEnglish index: queryString converted by QueryParser.parse= " + query.toString("contents"));
	    try {
	    	hits = msNonEnglish.search(query);
		    hitsList = getDocs(hits, out);
		    System.out.println("nonEnglish index: " + hitsList.size() + " hits\n");
		    
	    } catch (IOException e) {
      		out.println("<b>Error while searching nonEnglish index: " + e.getMessage() + "</b>");
    	}
    } catch (ParseException e) {
      		out.println("<p><b>" + "nonEnglish index: Error while parsing query: " + highlightServlet.escapeHtml(e.getMessage()) + "</b></p>");
    }
    return hitsList;
  }

  
  public static String writeCharSet(ServletContext servletContext) throws langSupportException {
    String encoding = null;
    if ((servletContext.getInitParameter("language")).equalsIgnoreCase("en"))
      encoding = "text/html; charset=utf-8";
    else if (servletContext.getInitParameter("language").equalsIgnoreCase("cjk"))
      encoding = "text/html; charset=utf-8";
    else throw new langSupportException(servletContext.getInitParameter("language"));

    return encoding;
  }


}
