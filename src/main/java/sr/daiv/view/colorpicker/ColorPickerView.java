/*
 * Draws an HSV color picker and edits a single hsv array in response to touches. onSizeChanged
 * derives every radius from the view width, pre-renders the hue and saturation wheel into a bitmap
 * and builds two half-ring paths. onDraw paints the wheel, then a left half ring filled with the
 * current color and a right half ring shaded by value. It also draws a knob at the hue and
 * saturation point, plus a line and triangle marking the value. Touches inside the wheel set hue
 * and saturation, touches on the right ring set value, and hsv is saved to and restored from a
 * Bundle.
 */
package sr.daiv.view.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private RectF outerRect;
	private RectF innerRect;
	private Paint huePaint;
	private Paint valueRingPaint;
	private Paint ringPaint;
	private Path colorRingPath;
	private Path valueRingPath;
	private Paint colorRingPaint;
	private Path trianglePath;

	private Bitmap wheelBitmap;
	private Paint triangleFillPaint;

	private Paint indicatorPaint;
	private RectF knobRect;
	private Matrix rotationMatrix;

	private int margin;
	private int ringSpacing;
	private int triangleGap;
	private int innerMargin;

	private int outerRadius;
	private int innerRadius;
	private int wheelRadius;
	/**
	 * Percentages of the view width that onSizeChanged uses for the spacing between the wheel, the
	 * rings and the triangle.
	 */
	private final int sizeSmall = 2;
	private final int sizeMedium = 5;
	private final int sizeLarge = 10;
	private final int sizeTiny = 4;

	public ColorPickerView(Context context) {
		super(context);
		initPaints();
	}

	private Bitmap createWheel(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		// The hue at sweep position i is (30 * i + 180) % 360, so the color at any screen angle is
		// that angle plus 180 degrees, which matches the hue onTouchEvent computes. Index 12
		// repeats index 0 to close the sweep.
		int[] colors = new int[13];
		float[] hsv = { 0, 1, 1 };
		for (int i = 0; i < colors.length; i++) {
			hsv[0] = (30 * i + 180) % 360;
			colors[i] = Color.HSVToColor(hsv);
		}
		colors[12] = colors[0];

		Shader sweepShader = new SweepGradient(width / 2, height / 2, colors,
				null);
		// Opaque white at the center fading to transparent white at wheelRadius is drawn over the
		// hue sweep, giving saturation 0 at the center and 1 at the rim.
		Shader radialShader = new RadialGradient(width / 2, height / 2,
				wheelRadius, 0xFFFFFFFF, 0x00FFFFFF, TileMode.CLAMP);
		ComposeShader composeShader = new ComposeShader(sweepShader,
				radialShader, Mode.SRC_OVER);
		huePaint.setShader(composeShader);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(width / 2, height / 2, wheelRadius, huePaint);

		return bitmap;
	}

	private void initPaints() {
		ringPaint = new Paint();
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2);
		ringPaint.setARGB(128, 0, 0, 0);

		indicatorPaint = new Paint();
		indicatorPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setStrokeWidth(2);

		triangleFillPaint = new Paint();

		huePaint = new Paint();
		huePaint.setAntiAlias(true);
		huePaint.setDither(true);

		valueRingPaint = new Paint();
		valueRingPaint.setAntiAlias(true);
		valueRingPaint.setDither(true);

		colorRingPaint = new Paint();
		colorRingPaint.setAntiAlias(true);

		colorRingPath = new Path();
		valueRingPath = new Path();
		trianglePath = new Path();

		outerRect = new RectF();
		innerRect = new RectF();
		knobRect = new RectF();
	}

	private void drawTriangle(Canvas canvas) {
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		// Value maps to an angle from the top (0) through 3 o'clock (0.5) to the bottom (1), the
		// same mapping the indicator line in onDraw uses.
		double angle = (hsv[2] - 0.5F) * Math.PI;
		// half-width of the triangle's base as an angle
		double angle1 = angle + 0.032724923474893676;
		double angle2 = angle - 0.032724923474893676;

		double startX = outerRadius * Math.cos(angle);
		double startY = outerRadius * Math.sin(angle);

		// The tip sits on outerRadius and the base lies triangleGap further out, so the marker
		// sits just outside the value ring.
		double col1X = (outerRadius + triangleGap) * Math.cos(angle1);
		double col1Y = (outerRadius + triangleGap) * Math.sin(angle1);

		double col2X = (outerRadius + triangleGap) * Math.cos(angle2);
		double col2Y = (outerRadius + triangleGap) * Math.sin(angle2);

		trianglePath.reset();
		trianglePath.moveTo((float) startX + centerX, (float) startY + centerY);
		trianglePath.lineTo((float) col1X + centerX, (float) col1Y + centerY);
		trianglePath.lineTo((float) col2X + centerX, (float) col2Y + centerY);
		trianglePath.lineTo((float) startX + centerX, (float) startY + centerY);

		triangleFillPaint.setColor(Color.HSVToColor(hsv));
		triangleFillPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(trianglePath, triangleFillPaint);

		triangleFillPaint.setStyle(Paint.Style.STROKE);
		triangleFillPaint.setStrokeJoin(Paint.Join.ROUND);
		triangleFillPaint.setColor(Color.BLACK);
		canvas.drawPath(trianglePath, triangleFillPaint);
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	/**
	 * The single record of the color: onDraw, onTouchEvent, getColor, setColor and the saved state
	 * all read or replace this array. It starts as white.
	 */
	private float[] hsv = { 0, 0, 1 };

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		canvas.drawBitmap(wheelBitmap, centerX - wheelRadius, centerY
				- wheelRadius, null);

		// The left half ring is filled with the current color.
		colorRingPaint.setColor(Color.HSVToColor(hsv));
		canvas.drawPath(colorRingPath, colorRingPaint);

		// The right half ring's gradient is rotated to begin at the top and runs from black at the
		// top to the full-value color at the bottom. Each point therefore shows the color that
		// touching it would select.
		float[] fullValueHsv = { hsv[0], hsv[1], 1 };
		Shader s = new SweepGradient(centerX, centerY, new int[] {
				android.graphics.Color.BLACK, Color.HSVToColor(fullValueHsv),
				android.graphics.Color.WHITE }, null);
		s.setLocalMatrix(rotationMatrix);
		valueRingPaint.setShader(s);
		canvas.drawPath(valueRingPath, valueRingPaint);

		// The knob position inverts the touch mapping: hue 0 with saturation 1 puts it on the
		// wheel's left edge. r is 7.5% of wheelRadius and sizes the knob circle.
		double radians = (float) Math.toRadians(hsv[0]);
		int x = (int) (-Math.cos(radians) * hsv[1] * wheelRadius) + centerX;
		int y = (int) (-Math.sin(radians) * hsv[1] * wheelRadius) + centerY;
		float r = wheelRadius * 0.075f;
		knobRect.set((int) (x - r / 2), (int) (y - r / 2), (int) (x - r / 2) + r,
				(int) (y - r / 2) + r);
		canvas.drawOval(knobRect, ringPaint);

		// The line's gray is the inverse of the value so it contrasts with the ring: value 0.2
		// draws a gray of 0.8.
		float[] indicatorHsv = { 0, 0, 1 - hsv[2] };
		indicatorPaint.setColor(Color.HSVToColor(indicatorHsv));
		double valueRadians = (hsv[2] - 0.5F) * Math.PI;
		float px = (float) Math.cos(valueRadians);
		float py = (float) Math.sin(valueRadians);
		canvas.drawLine(px * innerRadius + centerX, py * innerRadius + centerY,
				px * outerRadius + centerX, py * outerRadius + centerY,
				indicatorPaint);

		// triangleGap is width * 4 / 100 in integer arithmetic, so views narrower than 25 pixels
		// draw no triangle.
		if (triangleGap > 0)
			drawTriangle(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The view is square, sized by the smaller of the two spec sizes.
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The saved array replaces hsv itself.
			hsv = bundle.getFloatArray("color");
			super
					.onRestoreInstanceState(bundle
							.getParcelable("super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putFloatArray("color", hsv);
		state.putParcelable("super", super
				.onSaveInstanceState());
		return state;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		int centerX = width / 2;
		int centerY = height / 2;

		// Example with width 400: innerMargin 8, triangleGap 16, margin 20 and ringSpacing 40.
		// That gives outerRadius 176, innerRadius 136 and wheelRadius 116, and a wheel bitmap of
		// 232 by 232.
		margin = width * sizeMedium / 100;
		innerMargin = width * sizeSmall / 100;
		triangleGap = width * sizeTiny / 100;
		ringSpacing = width * sizeLarge / 100;

		outerRadius = centerX - innerMargin - triangleGap;
		innerRadius = outerRadius - ringSpacing;
		wheelRadius = innerRadius - margin;

		outerRect.set(centerX - outerRadius, centerY - outerRadius, centerX
				+ outerRadius, centerY + outerRadius);
		innerRect.set(centerX - innerRadius, centerY - innerRadius, centerX
				+ innerRadius, centerY + innerRadius);

		wheelBitmap = createWheel(2 * wheelRadius, 2 * wheelRadius);

		rotationMatrix = new Matrix();
		// Rotates the value ring's sweep gradient by 270 degrees so it starts at the top instead
		// of 3 o'clock.
		rotationMatrix.preRotate(270, centerX, centerY);

		colorRingPath.reset();
		// Starting at the top, the color ring sweeps counterclockwise to the bottom along the
		// outer edge and returns along the inner edge, forming the left half. The value ring
		// mirrors this on the right.
		colorRingPath.arcTo(outerRect, 270, -180);
		colorRingPath.arcTo(innerRect, 90, 180);

		valueRingPath.reset();
		valueRingPath.arcTo(outerRect, 270, 180);
		valueRingPath.arcTo(innerRect, 90, -180);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN
				&& action != MotionEvent.ACTION_MOVE) {
			// Only down and move events change the color.
			return super.onTouchEvent(event);
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		int dx = x - getWidth() / 2;
		int dy = y - getHeight() / 2;

		double radius = Math.sqrt(dx * dx + dy * dy);
		if (radius <= wheelRadius) {
			// atan2 plus 180 gives a hue in (0, 360]; saturation is the distance from the center
			// as a fraction of wheelRadius.
			hsv[0] = (float) (Math.toDegrees(Math.atan2(dy, dx)) + 180);
			hsv[1] = Math.max(0f, Math.min(1f, (float) (radius / wheelRadius)));
		} else if (x >= getWidth() / 2 && radius >= innerRadius) {
			double angle = Math.atan2(dy, dx) / Math.PI + 0.5;
			hsv[2] = (float) Math.max(0.0, Math.min(1, angle));
		} else {
			// Touches anywhere else are consumed without changing the color.
			return true;
		}
		invalidate();
		return true;
	}

	public void setColor(int color) {
		// Writes into the existing hsv array.
		Color.colorToHSV(color, hsv);
	}
}
