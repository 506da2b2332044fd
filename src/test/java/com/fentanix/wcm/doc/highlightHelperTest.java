/*
 * Checks how query terms are marked in one line of HTML, using the same analyzer for the query and
 * the line. The expected output shows four rules: a matched word is wrapped in a highlight span in
 * any case, with its case kept; text inside tags is never wrapped; a phrase is wrapped as one
 * span; and words under NOT stay plain.
 */
package com.fentanix.wcm.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzerHL;
import org.apache.lucene.queryParser.QueryParser;
import org.junit.Test;

public class highlightHelperTest {

  // the query is built as highlightServlet builds it
  private static String highlight(String terms, String line) throws Exception {
    // StandardAnalyzerHL turns a whole tag into one token starting with '<', which is why the
    // "Lucene" in the title attribute is left alone.
    Analyzer analyzer = new StandardAnalyzerHL();
    return highlightHelper.highlightTerms(line,
        QueryParser.parse(terms, "contents", analyzer), analyzer);
  }

  @Test
  public void termIsWrappedInAnyCaseButNotInsideTags() throws Exception {
    assertEquals("<p>See <a title=\"Lucene docs\"><span class='highlight'>lucene</span></a>,"
        + " <span class='highlight'>LUCENE</span>!</p>",
        highlight("Lucene", "<p>See <a title=\"Lucene docs\">lucene</a>, LUCENE!</p>"));
  }

  @Test
  public void phraseIsWrappedWholeWithItsWords() throws Exception {
    assertEquals("<p>A <span class='highlight'>Search engine</span> and a search.</p>",
        highlight("\"search engine\"", "<p>A Search engine and a search.</p>"));
    // a group of one phrase, as the query stays when the index can't be opened
    assertTrue(highlight("(+\"search engine\") lucene", "<p>A search engine with Lucene.</p>")
        .endsWith("with <span class='highlight'>Lucene</span>.</p>"));
  }

  @Test
  public void wordOfNotClauseIsNotWrapped() throws Exception {
    assertEquals("<p>A <span class='highlight'>search</span> engine with Lucene.</p>",
        highlight("search NOT lucene", "<p>A search engine with Lucene.</p>"));
  }
}
