/*
 * Exercises queryHelper directly, with no server running. It covers the category label that
 * checkDocCatType reads from a page URL and doctype.properties, and the rewriting of wildcard
 * queries. It also searches the CJK index found under the sample.index.dir system property. The
 * CJK test depends on call order: isNonEnglishIndex must run before the searcher is built from
 * helper.indexListNonEn. It also sets the static languageType, which every queryHelper shares.
 */
package com.fentanix.wcm.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.MultiSearcher;
import org.junit.Test;

public class queryHelperTest {
  private final queryHelper helper = new queryHelper();

  @Test
  public void categoryLabelComesFromTheUrl() {
    // The path is relative to the working directory, so the test must run from the project root.
    String file = "src/main/webapp/search/doctype.properties";
    // The label depends on the type and the first two URL folders: "dev" under
    // /developer_help/sdk/guide/ gives "SDK Guide", and "javadoc" under /sdk/javadocs/ gives "SDK
    // API Reference".
    assertEquals("SDK Guide",
        helper.checkDocCatType("dev", "/developer_help/sdk/guide/intro.html", file));
    assertEquals("SDK API Reference",
        helper.checkDocCatType("javadoc", "/developer_help/sdk/javadocs/index.html", file));
    // a second-level folder that is not a known doc set gives the top-level one
    assertEquals("SDK", helper.checkDocCatType("dev", "/developer_help/sdk/ja/intro.html", file));
    assertEquals("Workplace",
        helper.checkDocCatType("wp", "/workplace/admin/overview.html", file));
    assertEquals("Application Integration",
        helper.checkDocCatType("wp", "/appint_help/setup/index.html", file));
    assertEquals("Other documentation", helper.checkDocCatType("dev", "/other/page.html", file));
    // a page right below a category folder has no doc set folder
    assertEquals("Other documentation",
        helper.checkDocCatType("dev", "/developer_help/index.html", file));
    assertEquals("Other documentation", helper.checkDocCatType("wp", "/help/workplace.html", file));
    // A "pdf" type gives the default label even under /workplace/, so the type as well as the
    // folder picks the label.
    assertEquals("Other documentation", helper.checkDocCatType("pdf", "/workplace/a.pdf", file));
  }

  @Test
  public void wildcardQueryIsLowerCasedWithItsOperatorsKept() {
    // Only a query holding '*' is rewritten: its words are lower-cased and the words and, or and
    // not become AND, OR and NOT.
    assertEquals("luc* AND index OR search NOT engine",
        helper.checkWildcard("Luc* and Index or Search not Engine"));
    // Without a wildcard the text comes back unchanged, including the lower-case "and".
    assertEquals("Lucene and Index", helper.checkWildcard("Lucene and Index"));
  }

  @Test
  public void nonEnglishIndexIsSearchedWithCjkAnalyzer() throws Exception {
    String indexPath = System.getProperty("sample.index.dir") + "/search/index";
    assertFalse(helper.isNonEnglishIndex(indexPath, "core"));
    assertTrue(helper.isNonEnglishIndex(indexPath, "core_cjk"));
    // each request's helper has its own list
    assertTrue(new queryHelper().indexListNonEn.isEmpty());
    // The field is static, so this setting holds for every queryHelper in the JVM and for any test
    // that runs later.
    queryHelper.languageType = "cjk";
    MultiSearcher searcher =
      new MultiSearcher(helper.createMultiSearcher(helper.indexListNonEn));
    StringWriter messages = new StringWriter();
    ArrayList docs = helper.queryNonEnglishIndex("\u691c\u7d22", null, new ArrayList(),
        searcher, new PrintWriter(messages));
    searcher.close();
    // One page matches and no message is written; the search also leaves the helper's list of
    // non-English indexes empty.
    assertEquals(1, docs.size());
    assertEquals("/developer_help/sdk/ja/intro.html", ((Document) docs.get(0)).get("url"));
    assertEquals("", messages.toString());
    assertTrue(helper.indexListNonEn.isEmpty());
    // the part of a query that does not parse is shown as text
    helper.queryNonEnglishIndex("[a TO b <i>c</i>]", null, new ArrayList(), searcher,
        new PrintWriter(messages));
    // The unparsed part is echoed with quotes and angle brackets as entities, so its tags show as
    // text.
    assertTrue(messages.toString(), messages.toString().contains("&quot;&lt;i&gt;c&lt;/i&gt;&quot;"));
  }
}
