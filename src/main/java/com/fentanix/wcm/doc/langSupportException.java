/*
 * Exception that carries a language setting and, optionally, an index name; toString turns them
 * into one of three HTML messages, picked by which of the two fields are null.
 */
package com.fentanix.wcm.doc;

public class langSupportException extends Exception {

  /**
   * Both fields are set only through the constructors and stay null when the no-argument
   * constructor is used.
   */
  String sWrongLanguage = null;
  String sNonEnglishIndexName = null;


    public langSupportException() {}

    public langSupportException(String langSetting) {
        sWrongLanguage = langSetting;
    }
    
    public langSupportException(String langSetting, String indexName) {
        sWrongLanguage = langSetting;
        sNonEnglishIndexName = indexName;
    }
    

    public String toString() {
      // Both null, as the no-argument constructor leaves them: nonEnglish indexes were expected
      // but none were found.
      if (this.sNonEnglishIndexName == null && this.sWrongLanguage == null)
        return "<p><b>The language parameter in web.xml indicates the use of nonEnglish indexes,<br/>" +
          "but none were detected.<br/>" +
          "Make sure that names of the nonEnglish indexes end with the required language suffix.</b></p>";
      // A setting with no index name reports an invalid language value; when both are set, the
      // message warns instead.
      if (this.sNonEnglishIndexName == null)
        return "<p><b>Setup problem.<br/>" +
          "The value of the language param in web.xml is \"" + sWrongLanguage + "\".<br/>" +
          "It must be \"en\" or \"cjk\".</b></p>";
      else
        return "<p><b>Warning &mdash; The following results may be incomplete.<br/>" +
          "The value of the language param in web.xml is \"" + sWrongLanguage + "\". " +
          "However, the name of the following index indicates that it's an index for nonEnglish content: " +          "\"" + this.sNonEnglishIndexName + "\"" +
          "<br/>Contact your system administrator.</b></p>";
        
    }
}
