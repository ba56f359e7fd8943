/*
 * Holds a text and its translation as two mutable fields, with no checks on either value.
 */
package sr.daiv.bits.nce.book;

public class Translation {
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
