package sr.daiv.view.lrcview;

/**
 * One timed line of a lesson: the English text and its Chinese translation.
 */
public class LrcLine {

	/** Start time in milliseconds. */
	public long time;
	public String text;
	public String translation;

	public LrcLine(long time, String text, String translation) {

		this.time = time;
		this.text = text;
		this.translation = translation;
	}
}
