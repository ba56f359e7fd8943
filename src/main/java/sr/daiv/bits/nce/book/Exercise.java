/*
 * Holds one multiple-choice question with its options, an optional title and the index of the
 * correct option.
 */
package sr.daiv.bits.nce.book;

public class Exercise {
  String question;
  String[] options;
  String title;
  private int optionCount = 4;
  /**
   * -1 means no answer has been set, so isAnswer is false for every option index until
   * setAnswerIndex runs.
   */
  int answerIndex = -1;

  public Exercise(String question) {
    this.question = question;
    // Sized from the default count of four; setOptionCount later changes only the reported count,
    // not this array.
    options = new String[this.optionCount];
  }

  public int getOptionCount() {
    return optionCount;
  }

  public void setOptionCount(int optionCount) {
    this.optionCount = optionCount;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setOption(String option, int index) {
    options[index] = option;
  }

  public String getQuestion() {
    return question;
  }

  public String getOption(int index) {
    return options[index];
  }

  public String getTitle() {
    return title;
  }

  public boolean isAnswer(int option_index) {
    return answerIndex == option_index;
  }

  /**
   * Joins the options with |, for example a, b, c gives a|b|c, the same separator the loader
   * splits on.
   */
  public String joinOptions() {
    String joined = "";
    for (int i = 0; i < options.length; i++) {
      joined += i == options.length - 1 ? options[i] : (options[i] + "|");
    }
    return joined;
  }

  public void setAnswerIndex(int index) {
    answerIndex = index;
  }

  public int getAnswerIndex() {
    return answerIndex;
  }
}
