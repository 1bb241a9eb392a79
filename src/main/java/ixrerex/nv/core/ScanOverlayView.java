/*
 * Draws four open arcs spaced a quarter turn apart inside a box with a fixed width-to-height
 * ratio, as a scan overlay with an unlocked and a locked look. setLocked starts one of two
 * prebuilt animator sets. Each set tweens the shared startAngle, sweepAngle and paint colour, and
 * redraws the view on every step. onMeasure recomputes the arc bounds from the measured size and
 * padding, and onDraw only reads the current fields.
 */
package ixrerex.nv.core;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.ixrerex.commons.utils.ScreenUtil;
import com.ixrerex.nv.R;

public class ScanOverlayView extends View {
	
	private Paint livenessPaint;
	private Paint lockedPaint;
	private Paint activePaint;
	
	private AnimatorSet forwardAnimator;
	private AnimatorSet reverseAnimator;
	
	private RectF arcBounds;
	
	private int startAngle;
	private int sweepAngle;
	
	/**
	 * This starts true so that the constructor's setLocked(false) is not a no-op and runs the
	 * reverse animation into the unlocked look.
	 */
	private boolean locked = true;
	

	public ScanOverlayView(Context context) {
		super(context);
		
    	int strokeWidth = ScreenUtil.dpToPx(context, 3);
    	
    	// outValue is reused, so each colour is read out of it before the next resolveAttribute
    	// call overwrites it.
    	TypedValue outValue = new TypedValue();
    	Resources.Theme theme = context.getTheme();
    	theme.resolveAttribute(R.attr.netverify_scanOverlayLiveness, outValue, true);
    	int livenessColor = outValue.data;
    	theme.resolveAttribute(R.attr.netverify_scanOverlayLivenessLocked, outValue, true);
    	int livenessLockedColor = outValue.data;

    	livenessPaint = new Paint();
    	livenessPaint.setStyle(Paint.Style.STROKE);
    	livenessPaint.setStrokeWidth(strokeWidth);
    	livenessPaint.setColor(livenessColor);
    	livenessPaint.setStrokeCap(Paint.Cap.ROUND);
    	livenessPaint.setAntiAlias(true);
    	
    	lockedPaint = new Paint();
    	lockedPaint.setStyle(Paint.Style.STROKE);
    	lockedPaint.setStrokeWidth(strokeWidth);
    	lockedPaint.setColor(livenessLockedColor);
    	lockedPaint.setStrokeCap(Paint.Cap.ROUND);
    	lockedPaint.setAntiAlias(true);
    	
    	// The unlocked look uses start 30° and sweep 30°, giving arcs at 30–60° and 120–150° with
    	// 60° gaps. The locked look uses start 15° and sweep 60°, widening them to 15–75° with 30°
    	// gaps. Locking takes 300 ms and unlocking 200 ms.
    	forwardAnimator = createAnimatorSet(30, 15, 30, 60, livenessColor, livenessLockedColor, 300);
    	reverseAnimator = createAnimatorSet(15, 30, 60, 30, livenessLockedColor, livenessColor, 200);

		// The colour animators change activePaint, which is livenessPaint itself, so that paint's
		// colour changes in place.
		activePaint = livenessPaint;

    	startAngle = 0;
    	sweepAngle = 0;
    	
    	arcBounds = new RectF();
		
		setLocked(false);
	}
	
	public void setLocked(boolean locked) {
		if(this.locked == locked) {
			return;
		}
		this.locked = locked;
		if(locked) {
			// Cancelling the other set stops both from writing the same fields at once. Each set
			// restarts from its own fixed start values, not from the angles currently shown.
			if(reverseAnimator.isRunning()) {
				reverseAnimator.cancel();
			}
			forwardAnimator.start();
		} else {
			if(forwardAnimator.isRunning()) {
				forwardAnimator.cancel();
			}
			reverseAnimator.start();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int glassesWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int glassesHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

		// keep the arcs at a fixed aspect ratio by adding padding on one axis
		final float RATIO = 0.7616f;
		float hAdditionalPadding = 0;
		float wAdditionalPadding = 0;
		// Example: 300×500 content has a ratio of 0.6, which is below RATIO. The height becomes
		// round(300 / 0.7616) = 394, and 53 px is added top and bottom, leaving a 300×394 box.
		if ((glassesWidth/(float)glassesHeight) < RATIO) {
			int newHeight = Math.round(glassesWidth / RATIO);
			hAdditionalPadding = (glassesHeight - newHeight)/2f;
		} else {
			int newWidth = Math.round(RATIO * glassesHeight);
			wAdditionalPadding = (glassesWidth - newWidth)/2f;
		}

		arcBounds.left = 0 + getPaddingLeft() + wAdditionalPadding;
		arcBounds.top = 0 + getPaddingTop() + hAdditionalPadding;
		arcBounds.right = getMeasuredWidth() - getPaddingRight() - wAdditionalPadding;
		arcBounds.bottom = getMeasuredHeight() - getPaddingBottom() - hAdditionalPadding;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// With useCenter false only each arc's stroke is drawn, with no lines to the centre. The
		// four calls are offset by 90° so the arcs sit evenly around the oval.
		canvas.drawArc(arcBounds, startAngle, sweepAngle, false, activePaint);
		canvas.drawArc(arcBounds, startAngle + 90, sweepAngle, false, activePaint);
		canvas.drawArc(arcBounds, startAngle + 180, sweepAngle, false, activePaint);
		canvas.drawArc(arcBounds, startAngle + 270, sweepAngle, false, activePaint);

		super.onDraw(canvas);
	}
	
	private AnimatorSet createAnimatorSet(int oldStart, int newStart, int oldSweep, int newSweep, int oldColor, int newColor, int duration) {
		// The property names serve only as keys for getAnimatedValue. No target object is bound,
		// so the listeners copy each value into the fields and call invalidate.
		PropertyValuesHolder pvhStartAngle = PropertyValuesHolder.ofInt("startAngle", oldStart, newStart);
    	ValueAnimator vaStartAngle = ValueAnimator.ofPropertyValuesHolder(pvhStartAngle);
    	vaStartAngle.setDuration(duration);
    	vaStartAngle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { // when animator updates update the angles
    		@Override
    		public void onAnimationUpdate(ValueAnimator animation) {
    			startAngle = (Integer) animation.getAnimatedValue("startAngle");
    			ScanOverlayView.this.invalidate();
    		}
    	});
    	

		PropertyValuesHolder pvhSweepAngle = PropertyValuesHolder.ofInt("sweepAngle", oldSweep, newSweep);
    	ValueAnimator vaSweepAngle = ValueAnimator.ofPropertyValuesHolder(pvhSweepAngle);
    	vaSweepAngle.setDuration(duration);
    	vaSweepAngle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { // when animator updates update the angles
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				sweepAngle = (Integer) animation.getAnimatedValue("sweepAngle");
				ScanOverlayView.this.invalidate();
			}
		});
    	
		// The colour is tweened through ArgbEvaluator channel by channel, since tweening the
		// packed ints directly would pass through unrelated colours.
		PropertyValuesHolder pvhColor = PropertyValuesHolder.ofInt("color", oldColor, newColor);
    	ValueAnimator vaColor = ValueAnimator.ofPropertyValuesHolder(pvhColor);
    	vaColor.setEvaluator(new ArgbEvaluator()); // combines ARGB values
    	vaColor.setDuration(duration);
    	vaColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				activePaint.setColor((Integer) animation.getAnimatedValue("color"));
				ScanOverlayView.this.invalidate();
			}
		});
    	
    	AnimatorSet as = new AnimatorSet();
    	// All three animators share one duration and run together, so the angles and colour finish
    	// at the same time.
    	as.playTogether(vaColor, vaStartAngle, vaSweepAngle);
    	
		return as;
	}

}
