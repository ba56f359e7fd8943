package sr.daiv.bits.nce.book;

/**
 * NCE data for the course.
 *
 */
public enum Series {
  /**
   * ordinal() + 1 is the series number used by Lesson.getCode, so order matters.
   */
  NCE1, NCE2, NCE3, NCE4;
}
