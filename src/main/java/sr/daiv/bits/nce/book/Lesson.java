/*
 * Holds one book's series, status, index, length and download url.
 */
package sr.daiv.bits.nce.book;

public class Lesson {
  private Series series;
  private int status;
  private int index;
  private int length;
  private int[] divisors = new int[]{24, 16, 10, 8};
  public String url;

  public Lesson(Series series, int status, int index, int length,String url) {
    this.series = series;
    this.status = status;
    this.index = index;
    this.length = length;
    this.url = url;
  }

  public Series getSeries() {
    return series;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getCode() {
    int series_idx = 1 + series.ordinal();
    // Series number times ten, plus length divided by a per-series divisor; NCE2 with length 32
    // gives 2*10 + 32/16 = 22.
    return series_idx * 10 + length / divisors[series_idx - 1];
  }

  public int getIndex() {
    return index;
  }

  public int getLength() {
    return length;
  }

  public int getStatus() {
    return status;
  }

  public void toggleStatus() {
    // Switches a status of 0 to 1 and 1 to 0.
    status = 1 - status;
  }

}
