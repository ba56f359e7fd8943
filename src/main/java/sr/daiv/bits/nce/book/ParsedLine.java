/*
 * Splits one lyric text into a base part and a reading part, and carries the line's time.
 */
package sr.daiv.bits.nce.book;

import sr.daiv.bits.nce.util.CharUtil;

public class ParsedLine {
  private int time = 0;
  private int kind = 0;
  private String base = "";
  private String reading = "";

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public String getBase() {
    return base;
  }

  public String getReading() {
    return reading;
  }

  /**
   * A ^ splits the text there and is dropped, so hello^你好 gives hello and 你好. With no ^, the first
   * split character starts the reading. With no split character either, base becomes the whole
   * text and reading stays as it was.
   */
  public void parse(String text) {
    //取默认切割符号^
    int cutPoint = text.indexOf("^");
    boolean done = true;
    if (cutPoint == -1) {
      for (int i = 0; ; i++) {
        if (i >= text.length()) {
          done = false;
          break;
        }
        if (CharUtil.isSplitChar(text.charAt(i))) {
          base = text.substring(0, i);
          if (base.endsWith("^"))
            base = base.substring(0, base.length() - 1);
          reading = text.substring(i, text.length());
          break;
        }
      }
    } else {
      base = text.substring(0, cutPoint);
      reading = text.substring(cutPoint + 1);
    }
    if (!done) {
      base = text;
    }
  }
}
