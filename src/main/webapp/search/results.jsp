<%@ page import="java.io.File,
                 java.io.PrintWriter,
                 java.net.URLEncoder,
                 java.util.ArrayList,
                 java.util.Arrays,
                 java.util.Collections,
                 java.util.Comparator,
                 org.apache.lucene.analysis.standard.StandardAnalyzer,
                 org.apache.lucene.document.Document,
                 org.apache.lucene.queryParser.ParseException,
                 org.apache.lucene.queryParser.QueryParser,
                 org.apache.lucene.search.IndexSearcher,
                 org.apache.lucene.search.MultiSearcher,
                 org.apache.lucene.search.Query,
                 org.apache.lucene.search.Searchable,
                 com.fentanix.wcm.doc.highlightServlet,
                 com.fentanix.wcm.doc.langSupportException,
                 com.fentanix.wcm.doc.queryHelper" %><%!
  // Search results page: lists the pages of the indexes under search/index/
  // that match the query; its logic is queryHelper's.
  // the searchers of createMultiSearcher leave their readers open on close
  static void close(MultiSearcher searcher) throws java.io.IOException {
    Searchable[] searchers = searcher.getSearchables();
    for (int i = 0; i < searchers.length; i++) {
      ((IndexSearcher) searchers[i]).getIndexReader().close();
    }
    searcher.close();
  }
%><%
  queryHelper helper = new queryHelper();
  String language = application.getInitParameter("language");
  try {
    response.setContentType(queryHelper.writeCharSet(application));
  } catch (langSupportException e) {
    out.println(e);
    return;
  }
  queryHelper.setSearchOptions(application.getRealPath("/search/search.properties"));
  queryHelper.languageType = language;
  String docTypeFile = application.getRealPath("/search/doctype.properties");

  String query = request.getParameter("query");
  if (query == null) {
    query = "";
  }
  // the navigation links carry quotes as single quotes
  query = helper.changeQueryEncoding(application, query).replace('\'', '"');
  String terms = request.getParameter("HLterms");
  if (terms == null) {
    terms = query;
  }
  String hl = request.getParameter("HL");
  if (hl == null) {
    hl = queryHelper.doHilite;
  }
  String sortType = request.getParameter("sortType");
  if (sortType == null) {
    sortType = queryHelper.sortDefault;
  }
  String maxParam = request.getParameter("maxresults");
  int maxResults = (maxParam == null) ? 10 : Integer.parseInt(maxParam);
  String startParam = request.getParameter("startat");
  int startAt = (startParam == null) ? 0 : Integer.parseInt(startParam);
%>
<html>
<head>
<title>Search results</title>
</head>
<body>
<h2>Search results for <%= highlightServlet.escapeHtml(terms) %></h2>
<%
  String searchString = helper.checkDocType(request, helper.checkWildcard(query));
  Query luceneQuery = null;
  try {
    luceneQuery = QueryParser.parse(searchString, "contents", new StandardAnalyzer());
  } catch (ParseException e) {
    out.println("<p><b>Error while parsing query: " + highlightServlet.escapeHtml(e.getMessage()) + "</b></p>");
  }
  if (luceneQuery != null) {
    String indexPath = application.getRealPath("/search/index");
    String[] indexNames = new File(indexPath).list();
    Arrays.sort(indexNames);
    ArrayList indexList = new ArrayList();
    for (int i = 0; i < indexNames.length; i++) {
      if (!helper.isNonEnglishIndex(indexPath, indexNames[i])) {
        indexList.add(indexPath + "/" + indexNames[i]);
      } else if (language.equalsIgnoreCase("en")) {
        out.println(new langSupportException(language, indexNames[i]));
      }
    }
    MultiSearcher searcher = new MultiSearcher(helper.createMultiSearcher(indexList));
    PrintWriter writer = new PrintWriter(out);
    ArrayList docs = helper.getDocs(searcher.search(luceneQuery), writer);
    close(searcher);
    if (language.equalsIgnoreCase("cjk")) {
      if (helper.indexListNonEn.isEmpty()) {
        out.println(new langSupportException());
      } else {
        MultiSearcher searcherNonEn =
          new MultiSearcher(helper.createMultiSearcher(helper.indexListNonEn));
        docs.addAll(helper.queryNonEnglishIndex(searchString, null, new ArrayList(),
            searcherNonEn, writer));
        close(searcherNonEn);
      }
    }
    // the hits come in order of score; title and type are sorted on
    if ("true".equalsIgnoreCase(queryHelper.doSort)
        && (sortType.equalsIgnoreCase("title") || sortType.equalsIgnoreCase("type"))) {
      final String sortField = sortType.toLowerCase();
      Collections.sort(docs, new Comparator() {
        public int compare(Object a, Object b) {
          return String.valueOf(((Document) a).get(sortField))
              .compareToIgnoreCase(String.valueOf(((Document) b).get(sortField)));
        }
      });
    }
    if (docs.isEmpty()) {
      out.println("<p>No pages match the query.</p>");
    } else {
      int endAt = Math.min(startAt + maxResults, docs.size());
      out.println("<p>Pages " + (startAt + 1) + " to " + endAt + " of " + docs.size() + "</p>");
      for (int i = startAt; i < endAt; i++) {
        Document doc = (Document) docs.get(i);
        String url = doc.get("url");
        String link = ".." + url;
        if ("true".equalsIgnoreCase(hl)) {
          link = "getFrameset?contentFile=" + URLEncoder.encode(link, "UTF-8")
            + "&HLterms=" + URLEncoder.encode(terms, "UTF-8");
        }
        out.println("<p><a href=\"" + highlightServlet.escapeHtml(link) + "\">" + highlightServlet.escapeHtml(doc.get("title")) + "</a><br/>"
            + helper.checkDocCatType(doc.get("type"), url, docTypeFile) + "</p>");
      }
      out.println("<p>" + helper.writeNavigation(docs.size(), startAt, maxResults,
          searchString, true, hl, terms, sortType) + "</p>");
    }
  }
%>
</body>
</html>
