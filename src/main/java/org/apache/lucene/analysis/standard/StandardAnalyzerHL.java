package org.apache.lucene.analysis.standard;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Analyzer used for highlighting: an HTML tag <code>&lt;...&gt;</code> is one
 * token that starts with '&lt;', every other token is a lower-cased run of
 * letters and digits. No word is dropped, so the offsets of every word of a
 * line can be copied back into it.
 */
public class StandardAnalyzerHL extends Analyzer {

  public TokenStream tokenStream(String fieldName, Reader reader) {
    return new Tokenizer(reader) {
      // the character at offset, not yet part of a token; -2 before the first read
      private int ch = -2;
      private int offset = -1;

      public Token next() throws IOException {
        if (ch == -2) {
          advance();
        }
        while (ch != -1 && ch != '<' && !Character.isLetterOrDigit((char) ch)) {
          advance();
        }
        if (ch == -1) {
          return null;
        }
        int startOffset = offset;
        StringBuffer text = new StringBuffer();
        if (ch == '<') {
          // a tag runs to its closing '>' or to the end of the text
          do {
            text.append((char) ch);
            advance();
          } while (ch != -1 && text.charAt(text.length() - 1) != '>');
        } else {
          do {
            text.append(Character.toLowerCase((char) ch));
            advance();
          } while (ch != -1 && Character.isLetterOrDigit((char) ch));
        }
        return new Token(text.toString(), startOffset, offset);
      }

      private void advance() throws IOException {
        ch = input.read();
        offset++;
      }
    };
  }
}
