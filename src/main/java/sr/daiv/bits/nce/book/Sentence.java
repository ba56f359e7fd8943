/*
 * Holds one lesson line and its translation, filled in pairs by BookDataLoader.
 */
package sr.daiv.bits.nce.book;

public class Sentence {
  String text;
  String translation;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getTranslation() {
    return translation;
  }

  public void setTranslation(String translation) {
    this.translation = translation;
  }
}
