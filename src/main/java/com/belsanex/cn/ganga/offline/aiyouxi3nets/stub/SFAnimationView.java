/*
 * Shows a logo drawable centred on a white full-screen view, fades it in, then notifies a
 * completion callback. The two-argument constructor stores the activity and callback, sets the
 * window to full screen and loads the bitmap. onDraw then redraws itself each frame through
 * invalidate. Each draw raises a timer by 3 that drives the alpha, until the timer passes 350 and
 * the callback fires once. The one-argument constructor loads no bitmap, so onDraw returns at once
 * and the callback is never called.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;

import com.belsanex.cn.ganga.offline.basic.SFAnimationCompleteCallback;

public class SFAnimationView extends View {
	private Activity activity = null;
	private SFAnimationCompleteCallback callback;
	private Paint paint = new Paint();
	private Bitmap bitmap;
	/**
	 * Frame counter in steps of 3; it serves both as the alpha (clamped to 255) and as the end
	 * condition.
	 */
	private int timer;

	public SFAnimationView(Activity context) {
		super(context);
		this.activity = context;
	}

	public SFAnimationView(Activity context,
			SFAnimationCompleteCallback callback) {
		super(context);
		// initView must run before initImage, because initImage reads the activity field to find
		// the package.
		this.initView(context, callback);
		this.initImage();
	}

	public void initImage() {
		// Looks the logo up by name among the drawables of the activity's own package.
		int logoId = getResources().getIdentifier("aiyouxilogo",
				"drawable", activity.getPackageName());
		bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(
				getResources(), logoId));
	}

	private void initView(Activity context,
			SFAnimationCompleteCallback callback) {
		this.activity = context;
		this.callback = callback;
		timer = 0;

		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setBackgroundColor(Color.parseColor("#FFFFFF"));
	}

	private void onAnimationFinished() {
		if (callback != null) {
			callback.onAnimationCompleted(false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null)
			return;

		// Alpha goes 0, 3, 6, ... and reaches 255 on the 86th draw (3 × 85), staying fully opaque
		// from then on.
		int alpha = timer > 255 ? 255 : timer;
		// When the bitmap fits in both dimensions it is drawn at its own size. Otherwise a
		// half-size copy is drawn, for example a 400x300 logo in a 320x480 view becomes 200x150 at
		// (60, 165).
		if (getWidth() >= bitmap.getWidth()
				&& getHeight() >= bitmap.getHeight()) {
			int currentX = getWidth() / 2 - bitmap.getWidth() / 2;
			int currentY = getHeight() / 2 - bitmap.getHeight() / 2;
			paint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, currentX, currentY, paint);
		} else {
			// A new half-size copy is made on every frame. It can still be larger than the view if
			// the logo is more than twice the view's size.
			Bitmap zoom = this.imageScale(bitmap, bitmap.getWidth() / 2,
					bitmap.getHeight() / 2);
			int currentX = getWidth() / 2 - zoom.getWidth() / 2;
			int currentY = getHeight() / 2 - zoom.getHeight() / 2;
			paint.setAlpha(alpha);
			canvas.drawBitmap(zoom, currentX, currentY, paint);
		}

		timer = timer + 3;
		// After the 117th draw the timer is 351, so the logo holds fully opaque for the last 32
		// frames. No further invalidate is issued once the callback fires.
		if (timer > 350) {
			onAnimationFinished();
		} else {
			invalidate();
		}
	}

	/**
	 * Scales each axis independently to the exact target size. The caller halves both axes, so the
	 * aspect ratio is kept.
	 */
	protected Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		float scale_w = ((float) dst_w) / src_w;
		float scale_h = ((float) dst_h) / src_h;
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, scale_h);
		return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix,
				true);
	}
};
