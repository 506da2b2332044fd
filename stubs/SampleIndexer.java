/*
 * Stand-in for the documentation site's own indexer, which this project does
 * not have (see README). Builds the Lucene indexes that the application
 * searches: one document a page, with url, title, type and contents. Pages
 * whose <html> tag has lang ja, zh or ko go into the index "core_cjk" (analysed
 * with CJKAnalyzer), all others into "core" (StandardAnalyzer).
 *
 * Usage: java -cp <lucene jars> SampleIndexer.java <site folder> <index folder>
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

public class SampleIndexer {
  static final Pattern CJK_LANG =
    Pattern.compile("<html[^>]*\\blang\\s*=\\s*[\"']?(ja|zh|ko)", Pattern.CASE_INSENSITIVE);
  static final Pattern TITLE =
    Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public static void main(String[] args) throws IOException {
    File site = new File(args[0]);
    IndexWriter core = new IndexWriter(new File(args[1], "core"), new StandardAnalyzer(), true);
    IndexWriter cjk = new IndexWriter(new File(args[1], "core_cjk"), new CJKAnalyzer(), true);
    addPages(site, site, core, cjk);
    System.out.println("SampleIndexer: " + core.docCount() + " pages in core, "
        + cjk.docCount() + " in core_cjk, under " + args[1]);
    core.optimize();
    core.close();
    cjk.optimize();
    cjk.close();
  }

  static void addPages(File site, File dir, IndexWriter core, IndexWriter cjk) throws IOException {
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        addPages(site, file, core, cjk);
        continue;
      }
      String url = file.getPath().substring(site.getPath().length()).replace(File.separatorChar, '/');
      if (!url.endsWith(".html")) {
        continue;
      }
      Document doc = new Document();
      if (url.startsWith("/developer_help/")) {
        doc.add(new Field("type", "dev", Field.Store.YES, Field.Index.UN_TOKENIZED));
        if (url.indexOf("/javadocs/") != -1) {
          doc.add(new Field("type", "javadoc", Field.Store.YES, Field.Index.UN_TOKENIZED));
        }
      } else if (url.startsWith("/workplace/") || url.startsWith("/appint_help/")) {
        doc.add(new Field("type", "wp", Field.Store.YES, Field.Index.UN_TOKENIZED));
      } else {
        continue; // not a documentation page (navigation files)
      }
      String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      Matcher title = TITLE.matcher(html);
      doc.add(new Field("url", url, Field.Store.YES, Field.Index.UN_TOKENIZED));
      doc.add(new Field("title", title.find() ? title.group(1).trim() : url,
          Field.Store.YES, Field.Index.TOKENIZED));
      doc.add(new Field("contents", html.replaceAll("<[^>]*>", " "),
          Field.Store.NO, Field.Index.TOKENIZED));
      (CJK_LANG.matcher(html).find() ? cjk : core).addDocument(doc);
    }
  }
}
