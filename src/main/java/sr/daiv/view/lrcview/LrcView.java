package sr.daiv.view.lrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;

/**
 * Draws the current line in the middle and as many lines around it as fit. A vertical drag picks
 * another line, one line per 2 * currentSize px, and seeks to it on release. A pinch sets the text
 * size between smallSize and largeSize and stores it under "lrcTextSizeDefault".
 */
public class LrcView extends View implements LrcLineSource {

	/** 0 both languages, 1 Chinese only, -1 English only. Shared by every LrcView. */
	public static int bilingualMode = 0;

	/** Text sizes in px. */
	public int currentSize;
	public int smallSize;
	public int largeSize;

	private List<LrcLine> lines = new ArrayList<LrcLine>();
	private int currentIndex = 0;
	private OnLrcSeekListener listener;
	private TextPaint paint;
	private int touchSlop;

	private float downY;
	private int pickedIndex;
	private boolean dragging;
	private boolean pinching;
	private float pinchStartDistance;
	private int pinchStartSize;

	public LrcView(Context context, AttributeSet attrs) {

		super(context, attrs);
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		if (AppConfig.typeface != null) {
			paint.setTypeface(AppConfig.typeface);
		}
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setLrc(List<LrcLine> lines) {

		this.lines = lines;
		currentIndex = 0;
		invalidate();
	}

	@Override
	public void updateTime(long time) {

		// The finger decides the line while dragging.
		if (dragging) {
			return;
		}
		int index = indexForTime(time);
		if (index != currentIndex) {
			currentIndex = index;
			invalidate();
		}
	}

	@Override
	public void seekTo(long time) {

		currentIndex = indexForTime(time);
		if (listener != null && !lines.isEmpty()) {
			listener.onSeek(currentIndex, lines.get(currentIndex), false);
		}
		invalidate();
	}

	@Override
	public void setListener(OnLrcSeekListener listener) {

		this.listener = listener;
	}

	public int getCurrentIndex() {

		return currentIndex;
	}

	/**
	 * The text drawn for a line in the current bilingualMode: English and Chinese on two rows,
	 * Chinese only, or English only.
	 */
	public String getLineText(LrcLine line) {

		if (bilingualMode == 1) {
			return line.translation;
		}
		if (bilingualMode == -1) {
			return line.text;
		}
		return line.text + "\n" + line.translation;
	}

	/** The last line starting at or before time, or the first line. */
	private int indexForTime(long time) {

		int index = 0;
		for (int i = 0; i < lines.size() && lines.get(i).time <= time; i++) {
			index = i;
		}
		return index;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (lines.isEmpty() || width <= 0) {
			return;
		}
		paint.setTextSize(currentSize);
		int gap = currentSize / 2;
		int center = dragging ? pickedIndex : currentIndex;

		StaticLayout layout = layoutFor(center, width);
		int centerHeight = layout.getHeight();
		float top = (getHeight() - centerHeight) / 2f;
		// The current (or picked) line takes the day or night text colour, the others the same dimmed.
		int color = getResources().getColor(AppConfig.nightMode ? R.color.text_night_color : R.color.text_day_color);
		int dimmed = 0x99000000 | (color & 0xFFFFFF);
		drawLayout(canvas, layout, top, color);

		float y = top;
		for (int i = center - 1; i >= 0 && y > 0; i--) {
			layout = layoutFor(i, width);
			y -= layout.getHeight() + gap;
			drawLayout(canvas, layout, y, dimmed);
		}
		y = top + centerHeight + gap;
		for (int i = center + 1; i < lines.size() && y < getHeight(); i++) {
			layout = layoutFor(i, width);
			drawLayout(canvas, layout, y, dimmed);
			y += layout.getHeight() + gap;
		}
	}

	private StaticLayout layoutFor(int index, int width) {

		return new StaticLayout(getLineText(lines.get(index)), paint, width,
				Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
	}

	private void drawLayout(Canvas canvas, StaticLayout layout, float y,
			int color) {

		paint.setColor(color);
		canvas.save();
		canvas.translate(getPaddingLeft(), y);
		layout.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (lines.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			pickedIndex = currentIndex;
			dragging = false;
			pinching = false;
			return true;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (!pinching && event.getPointerCount() == 2) {
				pinching = true;
				dragging = false;
				pinchStartDistance = distance(event);
				pinchStartSize = currentSize;
				disallowParentIntercept();
				invalidate();
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (pinching) {
				if (event.getPointerCount() >= 2 && pinchStartDistance > 0) {
					int size = (int) (pinchStartSize * distance(event) / pinchStartDistance);
					currentSize = Math.max(smallSize, Math.min(largeSize, size));
					invalidate();
				}
			} else {
				float dy = event.getY() - downY;
				if (!dragging && Math.abs(dy) > touchSlop) {
					dragging = true;
					disallowParentIntercept();
				}
				if (dragging) {
					// Moving the finger up brings later lines to the middle.
					int index = currentIndex - (int) (dy / (currentSize * 2));
					pickedIndex = Math.max(0, Math.min(lines.size() - 1, index));
					invalidate();
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (pinching) {
				PreferenceManager.getDefaultSharedPreferences(getContext())
						.edit().putInt("lrcTextSizeDefault", currentSize)
						.apply();
			} else if (dragging) {
				currentIndex = pickedIndex;
				// Cleared first so updateTime calls made by the listener are not ignored.
				dragging = false;
				if (listener != null) {
					listener.onSeek(currentIndex, lines.get(currentIndex), true);
				}
			}
			dragging = false;
			pinching = false;
			invalidate();
			return true;

		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			pinching = false;
			invalidate();
			return true;
		}
		return true;
	}

	private float distance(MotionEvent event) {

		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void disallowParentIntercept() {

		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
}
