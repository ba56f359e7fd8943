package sr.daiv.bits.nce.book;

public class AnsweredExercise extends Exercise {
  String lesson;
  String updateTime;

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

  public void setUpdateTime(String updateTime) {
    this.updateTime = updateTime;
  }

  public void setLesson(String lesson) {
    this.lesson = lesson;
  }

  public String getLesson() {
    return lesson;
  }

  public String getUpdateTime() {
    return updateTime;
  }
}
