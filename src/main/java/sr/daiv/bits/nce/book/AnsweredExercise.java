package sr.daiv.bits.nce.book;

public class AnsweredExercise extends Exercise {
  String answer;
  String explanation;

  /**
   * Copies question, title, option count and answer index, and shares the source's options array.
   */
  public AnsweredExercise(Exercise exercise) {
    super(exercise.question);
    title = exercise.getTitle();
    options = exercise.options;
    setOptionCount(exercise.getOptionCount());
    answerIndex = exercise.getAnswerIndex();
  }

  public void setExplanation(String explanation) {
    this.explanation = explanation;
  }

  public void setAnswer(String answer) {
    this.answer = answer;
  }

  public String getAnswer() {
    return answer;
  }

  public String getExplanation() {
    return explanation;
  }
}
