/*
 * Plays one lesson's audio while scrolling its parsed lyric lines in an LrcView, and keeps the two
 * in step with a once-a-second timer. onCreate reads the application preferences. onCreateView
 * parses the lesson's lyric text and calls setupPlayer, which prepares the MediaPlayer
 * asynchronously and starts playback and the timer once it is ready. The play CheckBox, the timer
 * and the player drive one another: startProgressTimer checks the box, stopProgressTimer unchecks
 * it, and the box's listener starts or pauses the player to match. A phone-state listener pauses
 * playback during calls and resumes it when the line goes idle, and onDestroy tears all of this
 * down.
 */
package sr.daiv.bits.nce.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.MyApplication;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.listener.OnIndexListener;
import sr.daiv.bits.nce.util.AppLog;
import sr.daiv.view.lrcview.LrcLine;
import sr.daiv.view.lrcview.LrcLineSource;
import sr.daiv.view.lrcview.LrcParser;
import sr.daiv.view.lrcview.LrcView;

@SuppressLint("ValidFragment")
public class LessonFragment extends Fragment implements OnIndexListener {

	protected CheckBox playButton = null;
	/**
	 * Set only when a call paused audio that was playing; the idle branch of PhoneCallListener
	 * resumes playback and clears it.
	 */
	protected boolean interruptedByCall = false;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	TelephonyManager telephonyManager;
	PhoneCallListener phoneCallListener;
	/**
	 * The same object as lrcView, used through its LrcLineSource interface; assigned in
	 * onCreateView.
	 */
	LrcLineSource lrcAdapter;
	LrcView lrcView;

	private LrcLine currentLine;
	MyApplication app;
	private MediaPlayer mediaPlayer;

	private Timer timer;
	/**
	 * Timer period in milliseconds. Each tick computes the lyric position from elapsed wall-clock
	 * time, not by asking the player.
	 */
	private int updateIntervalMs = 1000;

	private PlaybackTimerTask progressTask;

	private int lrcSmallSize;
	private int lrcLargeSize;
	private int lrcCurrentSize;

	String audioPath;
	/**
	 * Set by the completion listener, so that the next press of play first rewinds the lyrics.
	 */
	boolean completed;
	BookDataLoader lessonData;
	private int bilingualMode;

	public LessonFragment() {

	}

	/**
	 * Takes the lesson data, the bilingual display mode and the audio file path; newInstance only
	 * wraps this constructor.
	 */
	public LessonFragment(BookDataLoader lesson, int isBilingual, String path) {

		this.audioPath = path;
		this.lessonData = lesson;
		this.bilingualMode = isBilingual;
	}

	public static LessonFragment newInstance(BookDataLoader lesson, int blMode,
			String audioPath) {

		return new LessonFragment(lesson, blMode, audioPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_study_lessones,
				container, false);
		lrcView = (LrcView) view.findViewById(R.id.lrcview);
		playButton = (CheckBox) view.findViewById(R.id.btn_play);

		lrcAdapter = lrcView;
		lrcView.setBackgroundColor(AppConfig.backgroundColor);

		// The base size is the dimension resource plus 5. The small and large sizes sit 15 below
		// and above it; for example, a 20px dimension gives 25, 10 and 40.
		int textSize = (int) (getResources().getDimension(
				R.dimen.activity_study_textsize) + 5);
		// A saved nonzero "lrcTextSizeDefault" overrides the base size. prefs is assigned in
		// onCreate, which the lifecycle runs before this method.
		lrcCurrentSize = prefs.getInt("lrcTextSizeDefault", 0) != 0 ? prefs
				.getInt("lrcTextSizeDefault", 0) : textSize;

		lrcSmallSize = textSize - 15;
		lrcLargeSize = textSize + 15;

		lrcView.currentSize = lrcCurrentSize;
		lrcView.smallSize = lrcSmallSize;
		lrcView.largeSize = lrcLargeSize;

		// This is a static field, so the mode applies to every LrcView at once.
		LrcView.bilingualMode = bilingualMode;

		String lrcText = lessonData.lrcText;

		LrcParser lrcParser = new LrcParser();
		List<LrcLine> initialItems = lrcParser.parse(lrcText);

		// Kept as the rewind target after playback completes; get(0) requires the parser to return
		// at least one line.
		currentLine = initialItems.get(0);
		lrcAdapter.setLrc(initialItems);
		setupPlayer();

		return view;
	}

	private void setupPlayer() {

		try {
			// An existing player is reused; reset returns it to the idle state, so that
			// setDataSource may be called again.
			if (mediaPlayer == null) {

				mediaPlayer = new MediaPlayer();

			} else {

				mediaPlayer.reset();
			}

			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(false);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Returns at once; playback and the timer begin in onPrepared, with the lyric position
			// starting at 0.
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				public void onPrepared(MediaPlayer player) {

					mediaPlayer.start();
					startProgressTimer(0);
				}
			});

			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {

					completed = true;
					stopProgressTimer();
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}

		// The lyric view reports seeks here. Only user-initiated seeks move the player, to the
		// chosen line's time, and then restart the timer from that time so the lyrics continue
		// from there.
		lrcView.setListener(new LrcLineSource.OnLrcSeekListener() {

			@Override
			public void onSeek(final int newPosition, final LrcLine line,
					final boolean isFromUser) {

				if (isFromUser == true) {

					stopProgressTimer();
					AppLog.logVerbose(AppConfig.logTag,
							"it is from user ,newPosition is " + newPosition);
					if (LessonFragment.this.mediaPlayer != null) {

						LessonFragment.this.mediaPlayer.seekTo((int) line.time);
					}

					if (LessonFragment.this.mediaPlayer.isPlaying() == false) {

						LessonFragment.this.mediaPlayer.start();
					}

					startProgressTimer((int) line.time);
				}
				// Redraws after every seek, including the ones not made by the user.
				lrcView.invalidate();
			}
		});

		playButton
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The box is checked either by the user or by startProgressTimer. When
						// onPrepared triggers the check, the player has already started, so only
						// the icon changes.
						if (isChecked) {

							playButton
									.setBackgroundResource(R.drawable.btn_pause);

							// After completion, the first press asks the lyric view to seek back
							// to the first parsed line.
							if (completed) {
								completed = false;
								lrcView.seekTo(currentLine.time);
							}

							if (mediaPlayer.isPlaying() == false) {

								mediaPlayer.start();
								startProgressTimer(mediaPlayer
										.getCurrentPosition());
							}
						} else {

							playButton
									.setBackgroundResource(R.drawable.btn_play);

							if (mediaPlayer.isPlaying()) {

								mediaPlayer.pause();
								stopProgressTimer();
							}
						}
					}
				});
	}

	/**
	 * Cancels any running timer and builds a new one, because a cancelled Timer cannot take new
	 * tasks. The fresh task runs at once and then every updateIntervalMs, and its first tick
	 * reports timeoffset.
	 */
	public void startProgressTimer(long timeoffset) {

		if (timer != null || progressTask != null) {

			if (timer != null) {

				timer.cancel();
			}
			timer = null;
			progressTask = null;
		}

		timer = new Timer();
		progressTask = new PlaybackTimerTask(timeoffset);
		timer.scheduleAtFixedRate(progressTask, 0, updateIntervalMs);

		// Checking the box fires its listener, which starts the player only if it is not already
		// playing.
		if (playButton.isChecked() == false) {

			playButton.setChecked(true);
		}
	}

	/**
	 * Unchecking the box makes its listener pause the player if it is playing.
	 */
	public void stopProgressTimer() {

		if (timer != null) {

			timer.cancel();
			timer = null;
		}

		if (playButton.isChecked() == true) {

			playButton.setChecked(false);
		}
	}

	@Override
	public void onIndex(int isBilingual) {

		this.bilingualMode = isBilingual;
		AppLog.logVerbose(AppConfig.logTag, "isBilingual is " + isBilingual);
		LrcView.bilingualMode = isBilingual;
		lrcView.invalidate();
	}

	/**
	 * Runs on the Timer's background thread and posts each position to the UI thread, where the
	 * lyric view must be updated. Example: with an offset of 5000 and 3000 ms since the first
	 * tick, the position is 8000.
	 */
	class PlaybackTimerTask extends TimerTask {

		public long startTime = -1;
		public long offset;

		public PlaybackTimerTask(long offset) {

			this.offset = offset;
		}

		public void run() {

			// The clock starts at the first tick, not when the task is constructed.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			}

			final long position = System.currentTimeMillis() - startTime
					+ offset;
			LessonFragment.this.getActivity().runOnUiThread(new Runnable() {
				public void run() {

					lrcAdapter.updateTime(position);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Registers for call-state changes; onDestroy unregisters the listener.
		telephonyManager = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);
		phoneCallListener = new PhoneCallListener();
		telephonyManager.listen(phoneCallListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = (MyApplication) getActivity().getApplication();
		prefs = app.prefs;
		prefsEditor = prefs.edit();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops the player before stopProgressTimer, so the unchecked box's listener finds nothing
		// playing.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {

			mediaPlayer.stop();
		}
		stopProgressTimer();
		// Released after the timer stops, because unchecking the play button still reads the
		// player.
		if (mediaPlayer != null) {

			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (telephonyManager != null) {

			telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	protected class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			super.onCallStateChanged(state, incomingNumber);

			try {
				// OFFHOOK and RINGING are handled the same way: audio that is playing is paused
				// and the timer is stopped.
				if (state != TelephonyManager.CALL_STATE_IDLE) {

					if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

						if (mediaPlayer != null && mediaPlayer.isPlaying()) {

							interruptedByCall = true;
							mediaPlayer.pause();
							stopProgressTimer();
						}

						return;
					}

					if (state == TelephonyManager.CALL_STATE_RINGING) {

						if (mediaPlayer != null && mediaPlayer.isPlaying()) {

							interruptedByCall = true;
							mediaPlayer.pause();
							stopProgressTimer();
						}

						return;
					}
				} else {

					if (interruptedByCall) {

						// Leaves interruptedByCall set when there is no usable player, so playback
						// is not resumed.
						if (mediaPlayer == null
								|| mediaPlayer.getCurrentPosition() == -1) {
							return;
						}

						interruptedByCall = false;

						if (mediaPlayer.isPlaying() == false) {

							mediaPlayer.start();
							// Restarts the lyric timer from the player's actual position.
							startProgressTimer(mediaPlayer
									.getCurrentPosition());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
