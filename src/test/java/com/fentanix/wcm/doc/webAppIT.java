/*
 * Sends real HTTP requests to the running webapp and checks the pages it returns. getHighlight
 * returns a content page with a base tag, a highlight style and the terms wrapped in spans.
 * getFrameset either returns a frameset whose main frame loads getHighlight or redirects.
 * results.jsp lists, pages and filters search hits. The get helper stores the status and Location
 * of the latest response in fields, so a check on them must come straight after its own call.
 */
package com.fentanix.wcm.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The jobs over HTTP, against the webapp as `mvn jetty:run` serves it. */
public class webAppIT {
  /**
   * Taken from the jetty.port property, or 8080 when it is unset; the same SITE appears in the
   * expected base hrefs and redirect targets.
   */
  private static final String SITE = "http://localhost:" + System.getProperty("jetty.port", "8080");
  private int status;
  private String location;

  private String get(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(SITE + path).openConnection();
    // Redirects are not followed, so a 302 leaves its target in location instead of being fetched.
    connection.setInstanceFollowRedirects(false);
    status = connection.getResponseCode();
    location = connection.getHeaderField("Location");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // getInputStream throws for a status of 400 or more, so every body checked here, the
    // missing-file message included, must come with a lower status.
    InputStream in = connection.getInputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      body.write(buffer, 0, n);
    }
    in.close();
    // The body is always decoded as UTF-8, whatever charset the response names.
    return body.toString("UTF-8");
  }

  @Test
  public void highlightShowsPageWithTermsAndWildcardsHighlighted() throws Exception {
    String page = get("/search/getHighlight?contentFile=../developer_help/sdk/guide/intro.html"
        + "&HLterms=LUCENE");
    // The base href is the content file's own URL, with ../ resolved from /search/ to
    // /developer_help/..., so the page's relative links still resolve.
    assertTrue(page.contains("<head>\n<base id='base' "
        + "href='" + SITE + "/developer_help/sdk/guide/intro.html'>"));
    assertTrue(page.contains(".highlight {background-color: #ffff00}"));
    assertTrue(page.contains("that a <span class='highlight'>Lucene</span> search engine"));
    assertTrue(page.contains("title=\"Lucene indexing\""));
    page = get("/search/getHighlight?contentFile=../developer_help/sdk/guide/indexing.html"
        + "&HLterms=ind*");
    // The wildcard ind* matches "indexer", and the whole word is wrapped.
    assertTrue(page.contains("The <span class='highlight'>indexer</span> reads"));
    // the application's own setup is no content file
    assertFalse(get("/search/getHighlight?contentFile=../WEB-INF/web.xml&HLterms=servlet")
        .contains("<servlet-class>"));
  }

  @Test
  public void framesetPointsItsMainFrameAtTheHighlightedPage() throws Exception {
    String frameset = get("/search/getFrameset?contentFile=../developer_help/sdk/guide/intro.html"
        + "&HLterms=%22search+engine%22");
    // For an SDK guide page the base is its navigation page; the frame src carries contentFile
    // URL-encoded (%2F for /) and HLterms as received.
    assertTrue(frameset.contains("<base id='base' href='" + SITE + "/nav/sdk_guide.html'>"));
    assertTrue(frameset.contains("<frame name=\"mainFrame\" src=\"../search/getHighlight?contentFile="
        + "..%2Fdeveloper_help%2Fsdk%2Fguide%2Fintro.html&HLterms=%22search+engine%22\""));
  }

  @Test
  public void framesetRedirectsPagesWithoutNavigation() throws Exception {
    get("/search/getFrameset?contentFile=../workplace/admin/overview.html&HLterms=index");
    // A page without navigation redirects to getHighlight with the same parameters, legacy.html
    // redirects to the file itself, and a missing file gets a message page instead.
    assertEquals(302, status);
    assertEquals(SITE + "/search/getHighlight?contentFile=..%2Fworkplace%2Fadmin%2Foverview.html"
        + "&HLterms=index", location);
    get("/search/getFrameset?contentFile=../workplace/admin/legacy.html&HLterms=index");
    assertEquals(SITE + "/workplace/admin/legacy.html", location);
    assertTrue(get("/search/getFrameset?contentFile=../workplace/admin/gone.html&HLterms=index")
        .contains("Can't locate content file ../workplace/admin/gone.html."));
  }

  @Test
  public void requestsServedAtOnceEachGetTheirOwnPage() throws Exception {
    // 200 requests run over 16 threads, alternating two files. Each frameset must echo its own
    // terms t0 to t199, and each highlight page must show its own file's title. A response built
    // from another request's data fails the check.
    ExecutorService pool = Executors.newFixedThreadPool(16);
    List<Future<Boolean>> answers = new ArrayList<Future<Boolean>>();
    for (int i = 0; i < 200; i++) {
      final String file = "../developer_help/sdk/guide/" + (i % 2 == 0 ? "intro" : "indexing") + ".html";
      final String title = (i % 2 == 0) ? "<h1>Introduction to the SDK</h1>" : "<h1>Indexing the pages</h1>";
      final String terms = "t" + i;
      answers.add(pool.submit(() ->
          get("/search/getFrameset?contentFile=" + file + "&HLterms=" + terms)
              .contains("&HLterms=" + terms + "\"")
          && get("/search/getHighlight?contentFile=" + file + "&HLterms=" + terms).contains(title)));
    }
    for (Future<Boolean> answer : answers) {
      assertTrue(answer.get());
    }
    pool.shutdown();
  }

  @Test
  public void searchListsMatchingPagesWithLabelsAndLinks() throws Exception {
    String page = get("/search/results.jsp?query=lucene");
    // The link text is the page title, followed by the label from checkDocCatType; the & between
    // parameters is written as &amp;.
    assertTrue(page.contains("<p><a href=\"getFrameset?contentFile=..%2Fdeveloper_help%2Fsdk%2Fguide"
        + "%2Fintro.html&amp;HLterms=lucene\">Introduction to the SDK</a><br/>SDK Guide</p>"));
    assertTrue(page.contains(">Indexing the pages</a><br/>SDK Guide</p>"));
    assertTrue(page.contains("Pages 1 to 2 of 2"));
    // with language "en" the cjk index is left out and named
    assertTrue(page.contains("the following index indicates that it's an index for nonEnglish"
        + " content: \"core_cjk\""));
  }

  @Test
  public void searchPagesAndFiltersByType() throws Exception {
    // startat is zero-based, so maxresults=2 and startat=2 show hits 3 to 4 of 5; Next uses
    // startat 4, Back uses startat 0, and page 2 is shown in bold.
    String page = get("/search/results.jsp?query=search&maxresults=2&startat=2");
    assertTrue(page.contains("Pages 3 to 4 of 5"));
    assertTrue(page.contains("startat=4&HL=true&HLterms=search&sortType=score\">Next&gt;&gt;</a>"));
    assertTrue(page.contains("startat=0&HL=true&HLterms=search&sortType=score\">&lt;&lt;Back</a>"));
    assertTrue(page.contains("<b>2</b>"));
    page = get("/search/results.jsp?query=search&CHOICE=wp");
    assertTrue(page.contains("Pages 1 to 2 of 2"));
    assertFalse(page.contains("developer_help"));
    // Only developer pages other than javadocs are kept, so no javadocs or workplace URL appears.
    page = get("/search/results.jsp?query=search&DEV=dev&FLAGJD=javadoc");
    assertTrue(page.contains("Pages 1 to 2 of 2"));
    assertFalse(page.contains("javadocs") || page.contains("workplace"));
  }

  @Test
  public void searchShowsParseErrorAsMessage() throws Exception {
    // An empty query fails to parse, and the error is shown in the page body rather than as an
    // error status.
    assertTrue(get("/search/results.jsp?query=").contains("Error while parsing query"));
  }
}
