package sr.daiv.view.lrcview;

import java.util.List;

/**
 * Shows timed lines and follows the playback time.
 */
public interface LrcLineSource {

	void setLrc(List<LrcLine> lines);

	/** Moves the current line to the one playing at this time (ms). */
	void updateTime(long time);

	/** Like updateTime, and tells the listener with isFromUser false. */
	void seekTo(long time);

	void setListener(OnLrcSeekListener listener);

	interface OnLrcSeekListener {

		/** newPosition is the index of line in the list given to setLrc. */
		void onSeek(int newPosition, LrcLine line, boolean isFromUser);
	}
}
