/*
 * Rewrites one line of text so that words matching a Lucene query are wrapped in highlight spans,
 * keeping everything else, including the source casing and the text between tokens, as it was.
 * highlightTerms dispatches on the query type, and boolean queries are walked clause by clause by
 * getTermsFromBooleanQuery, each term or phrase clause being applied to the output of the previous
 * one. Single terms are collected as lowercased text into a set that highlightSingleTerm checks
 * token by token, while highlightPhrase matches consecutive tokens against a phrase's terms.
 * Prefix, range and multi-term queries are first expanded with the index reader stored statically
 * in highlightServlet, so that reader must be open before such queries reach this class.
 */
package com.fentanix.wcm.doc;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeQuery;
import org.apache.lucene.search.TermQuery;

public final class highlightHelper {
  /**
   * Static flag shared by every caller and thread: highlightSingleTerm sets it to true and
   * highlightPhrase sets it to false, so it holds the kind of the last highlighting pass started.
   */
  public static boolean termQuery;
  
  /**
   * Highlight all query terms in the text.
   * @param String
   * @param Query
   * @return String
   * @throws IOException
   */
  public static final String highlightTerms(
      String text, Query query, Analyzer analyzer) throws IOException{
    // Filled here only for a plain term query; the boolean path reuses the set as scratch and
    // clears it after each term.
    HashSet terms = new HashSet();
    //dispatch on the type of the query
    if (query instanceof BooleanQuery) {
      return getTermsFromBooleanQuery(
          (BooleanQuery)query, terms, text, analyzer, false);
    } else if (query instanceof PhraseQuery) {
      return highlightPhrase(text,(PhraseQuery)query, analyzer);
    } else if (query instanceof TermQuery) {
      getTermsFromTermQuery((TermQuery) query, terms);
      return highlightSingleTerm(text, terms, analyzer);
    } else if (query instanceof PrefixQuery || 
        query instanceof RangeQuery || 
        query instanceof MultiTermQuery) {
      // Rewriting expands the pattern into the index terms it matches, typically as a boolean
      // query of term clauses; this needs highlightServlet.reader to be set.
      query = query.rewrite(highlightServlet.reader);
      //only an expanded boolean query is highlighted,
      //anything else leaves the text unchanged.
      if (query instanceof BooleanQuery) {
        return getTermsFromBooleanQuery((BooleanQuery)query, 
            terms, text, analyzer, false);
      }
    }
    // Reached for query types not handled above and for an expansion that is not a boolean query,
    // so the text is returned as is.
    return text;
  }

  /**
   * Extract Terms From a BooleanQuery.
   * @param BooleanQuery
   * @param HashSet 
   * @param String
   * @param Analyzer 
   * @param boolean
   * @return String
   * @throws IOException
   */
  private static final String getTermsFromBooleanQuery( 
      BooleanQuery query, 
      HashSet terms, 
      String text, 
      Analyzer analyzer, 
      boolean prohibited) 
  throws IOException {
    BooleanClause[] queryClauses = query.getClauses();
    String outPutFinalText = text;
    // At most the first 400 clauses are highlighted; any further clause is ignored.
    for (int i = 
      0; i < (queryClauses.length < 400 ? 
        queryClauses.length : 400); i++) {
      if (queryClauses[i].query instanceof PhraseQuery) {
        // With prohibited false, as highlightTerms always passes, NOT clauses are skipped so
        // excluded words are not highlighted.
        if (prohibited || !queryClauses[i].prohibited) {
          outPutFinalText = highlightPhrase(outPutFinalText, 
              (PhraseQuery)queryClauses[i].query, 
              analyzer);
        }
      } else if (queryClauses[i].query instanceof TermQuery) {
        if (prohibited || !queryClauses[i].prohibited) {
          getTermsFromTermQuery((TermQuery) queryClauses[i].query, 
              terms);
          outPutFinalText = 
            highlightSingleTerm(outPutFinalText, terms, analyzer);
          // Clearing after each pass keeps one term in the set, so each highlightSingleTerm call
          // tests only the current clause's term.
          terms.clear();
        }
      } else if 
      (queryClauses[i].query instanceof PrefixQuery || 
          queryClauses[i].query instanceof RangeQuery || 
          queryClauses[i].query instanceof MultiTermQuery || 
          queryClauses[i].query instanceof BooleanQuery) {
        // Nested clauses are rewritten too and then handled by the loop below, which looks only at
        // their term and phrase sub-clauses, again capped at 400.
        Query expandedQuery = 
          queryClauses[i].query.rewrite(highlightServlet.reader);
        // this will throw an exception if it isn't a booleanquery        
        try {
          BooleanClause[] queryClauses2 = 
            ((BooleanQuery)expandedQuery).getClauses();
          for (int j = 
            0; j < (queryClauses2.length < 400 ? 
              queryClauses2.length : 400); j++) {
            if (queryClauses2[j].query instanceof TermQuery && 
                (prohibited || !queryClauses2[j].prohibited)) {
              getTermsFromTermQuery(
                  (TermQuery)queryClauses2[j].query, terms);
              outPutFinalText = 
                highlightSingleTerm(outPutFinalText, terms, analyzer);
              terms.clear();
            }
            if (queryClauses2[j].query instanceof PhraseQuery && 
                (prohibited || !queryClauses2[j].prohibited)) {
              outPutFinalText = highlightPhrase(outPutFinalText, 
                  (PhraseQuery)queryClauses2[j].query, 
                  analyzer);
            }
          }
        } catch (ClassCastException e) {
          //anything but a term query leaves the text unchanged
          if (!(expandedQuery instanceof TermQuery)) {
            continue;
          }
          // A rewrite that yields a single term query instead of a boolean query is highlighted
          // like a plain term clause; any other type was skipped just above.
          getTermsFromTermQuery((TermQuery)expandedQuery, terms);
          outPutFinalText = 
            highlightSingleTerm(outPutFinalText, terms, analyzer);
          terms.clear();
        }
      }
    }
    return outPutFinalText;
  }

  /**
   * Get Terms From Term Query.
   * @param TermQuery
   * @param HashSet
   */
  static final private void getTermsFromTermQuery(
      TermQuery query, 
      HashSet terms) {
    // Term text is lowercased so it can be compared with the lowercased token text in
    // highlightSingleTerm.
    terms.add(getTermsFromTerm(query.getTerm()));
  }
  
  /**
   * Get Terms From Term.
   * @param Term
   * @return String
   */
  static final private String getTermsFromTerm(Term term) {
    return term.text().toLowerCase();
  }
  
  /**
   * Highlight a single Term.
   * @param String
   * @param HashSet
   * @param Analyzer
   * @return String
   * @throws IOException
   */
  public static final String highlightSingleTerm(
      String text, 
      HashSet terms, 
      Analyzer analyzer) 
  throws IOException { 
    StringBuffer newText = new StringBuffer();
    TokenStream stream = null;
    try {
      
      highlightHelper.termQuery = true;
      
      String truncatedTokenText="";
      int lastEndOffset = 0;
      // The analyzer yields tokens with character offsets into text; the output is rebuilt from
      // those offsets, so text between tokens is copied unchanged.
      stream = analyzer.tokenStream(text, new StringReader(text));
      
      for (Token token; (token = stream.next()) != null; ) {
        // Tokens starting with "<" are skipped without moving lastEndOffset, so their text is
        // later copied verbatim as part of the gap before the next token.
        if(token.termText().startsWith("<")) {
          continue;
        }
        int startOffset = token.startOffset();
        int endOffset = token.endOffset();
        String compareText;
        String tokenText;
        // For a token that runs into markup, only the part before "<" is compared and can be
        // highlighted, and the rest is appended after it; for example termText "cat<br" compares
        // "cat" and outputs the word followed by "<br".
        if(token.termText().indexOf("<")!=-1){
          compareText = 
            token.termText().toLowerCase().substring(0,
                token.termText().indexOf("<"));
          tokenText = 
            text.substring(startOffset,endOffset).substring(0,
                token.termText().indexOf("<"));
          truncatedTokenText = 
            token.termText().substring(token.termText().indexOf("<"));
        } else{
          tokenText = text.substring(startOffset,endOffset);
          compareText = token.termText().toLowerCase();
        }
        // Copies the gap since the previous token, such as the space in "Big Cat" between offsets
        // 3 and 4.
        if (startOffset > lastEndOffset) {
          newText.append(text.substring(lastEndOffset, startOffset));
        }
        // Example: with terms {"cat"} and text "Big Cat", the token "Cat" at offsets 4 to 7
        // compares as "cat" and becomes <span class='highlight'>Cat</span>, keeping the source
        // casing.
        if (terms.contains(compareText)) {
          newText.append(highlightTerm(tokenText)+ truncatedTokenText);
        } else {
          newText.append(tokenText + truncatedTokenText);
        }
        lastEndOffset = endOffset;
        truncatedTokenText="";
      }
      
      // Appends whatever follows the last token, such as closing punctuation or markup.
      if (lastEndOffset < text.length()) {
        newText.append(text.substring(lastEndOffset));
      }
    
      return newText.toString();
    } finally {
      if (stream != null) { 
        try {
          stream.close();
        } catch (Exception e) {
          /* ignore */
        }
      }
    }
  }

  /**
   * Highlight Phrases in a text.
   * @param String
   * @param PhraseQuery
   * @param Analyzer
   * @return String
   * @throws IOException
   */
  private static final String highlightPhrase(
                         String text, 
                         PhraseQuery query, 
                         Analyzer analyzer)
                     throws IOException {

    highlightHelper.termQuery = false;
    TokenStream stream = 
      analyzer.tokenStream(text, new StringReader(text));
    StringBuffer newText = new StringBuffer();
    StringBuffer newTextPhrase = new StringBuffer();
    StringBuffer safetyValveBuffer = new StringBuffer();
    boolean isPhraseMatch = true;
    Token token;
    int startOffset;
    int endOffset;
    int lastEndOffset = 0;
    Term[] queryTerms = query.getTerms();
    try {
      while ((token = stream.next()) != null) {
        startOffset = token.startOffset();
        endOffset = token.endOffset();
        
        String tokenText = text.substring(startOffset, endOffset);
        if (startOffset > lastEndOffset) {
          newText.append(text.substring(lastEndOffset, startOffset));
        }
        // Query term text is compared as stored while the token is lowercased, so a phrase starts
        // only on a token equal to the first term once the token's case is ignored.
        if (
            queryTerms[0].text().compareTo(
                token.termText().toLowerCase()) == 0) {
          //start a new candidate phrase
          isPhraseMatch = true;
          newTextPhrase.delete(0, newTextPhrase.length());
          safetyValveBuffer.delete(0, safetyValveBuffer.length());
          newTextPhrase.append(tokenText);
          safetyValveBuffer.append(tokenText);
          // Reads the following tokens straight from the stream, one per remaining query term;
          // safetyValveBuffer keeps the words consumed so far so they can be written unhighlighted
          // if the phrase fails.
          for (int i = 1; i < queryTerms.length; i++) {
            Token token2 = stream.next();
            if (token2 == null) {
              isPhraseMatch = false;
              newText.append(safetyValveBuffer.toString());
              safetyValveBuffer.delete(0, safetyValveBuffer.length());
              break;
            } else if (
                queryTerms[i].text().compareTo(
                    token2.termText().toLowerCase()) == 0) {
              startOffset = token2.startOffset();
              endOffset = token2.endOffset();
              String tokenText2 = text.substring(startOffset, endOffset);
              // Matched words are joined with a single space, so for the query "new york" the text
              // "New   York" is output as one span holding "New York".
              newTextPhrase.append(' ' + tokenText2);
              safetyValveBuffer.append(' ' + tokenText2);
            } else {
              // On a mismatch the rejected token is not tested as a new phrase start; because
              // lastEndOffset stops at the last matched word, its text is copied with the gap
              // before the next token.
              newText.append(safetyValveBuffer.toString());
              isPhraseMatch = false;
              break;
            }
          }
          if (isPhraseMatch) {
            newText.append(highlightTerm(newTextPhrase.toString()));
            newTextPhrase.delete(0, newTextPhrase.length());
            safetyValveBuffer.delete(0, safetyValveBuffer.length());
          }
        } else {
          newText.append(tokenText); 
          safetyValveBuffer.delete(0, safetyValveBuffer.length());
          }
        lastEndOffset = endOffset;
      }
      if (lastEndOffset < text.length()) {
        newText.append(text.substring(lastEndOffset));
      }
  
      return newText.toString();
    } finally {
      if (stream != null) {
        try {
           stream.close();
        } catch (Exception e) {
          /* ignore */
        }
      }
    }
  }

  /**
   * Highlight a term.
   * @param term
   * @return String
   */
  private static String highlightTerm(String term) {
    // The highlight class is styled by the style block that highlightServlet writes into the page
    // head.
    return "<span class='highlight'>" + 
      term + 
      "</span>";
  }
}
