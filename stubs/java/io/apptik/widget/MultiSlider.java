// Stand-in for io.apptik.widget.MultiSlider: the only served version (1.2) lacks addThumb/clearThumbs, which the app calls.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider with any number of thumbs on the range min..max (0..100), moving in steps.
 * A thumb cannot pass its neighbours. Dragging moves the thumb nearest to the touch; every change
 * of a thumb's value is reported to the OnThumbValueChangeListener.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;

        /**
         * Rounds the value to a step and keeps it inside the range and between the neighbours.
         */
        public void setValue(int value) {
            int index = thumbs.indexOf(this);
            int lower = index > 0 ? thumbs.get(index - 1).value : min;
            int upper = index >= 0 && index < thumbs.size() - 1 ? thumbs.get(index + 1).value : max;
            int stepped = min + Math.round((value - min) / (float) step) * step;
            int clamped = Math.max(lower, Math.min(upper, stepped));
            if (clamped == this.value) {
                return;
            }
            this.value = clamped;
            invalidate();
            if (listener != null && index >= 0) {
                listener.onValueChanged(MultiSlider.this, this, index, clamped);
            }
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In this stub the range is fixed at 0 to 100, while the library's MultiSlider lets setMin and
     * setMax change it.
     */
    private final int min = 0;
    private final int max = 100;
    private int step = 1;
    private OnThumbValueChangeListener listener;
    private Thumb dragged;

    /**
     * This stub hands the attributes only to View, so the slider's own layout attributes, such as
     * its range or thumb count, have no effect here; the library's MultiSlider reads them.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStep(int step) {
        this.step = Math.max(1, step);
    }

    public void clearThumbs() {
        thumbs.clear();
        invalidate();
    }

    /**
     * Adds a thumb after the others; its value is kept inside the range and not below the last
     * thumb.
     */
    public Thumb addThumb(int value) {
        Thumb thumb = new Thumb();
        int lower = thumbs.isEmpty() ? min : thumbs.get(thumbs.size() - 1).value;
        thumb.value = Math.max(lower, Math.min(max, value));
        thumbs.add(thumb);
        invalidate();
        return thumb;
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || thumbs.isEmpty()) {
            return false;
        }
        int value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = thumbs.get(0);
                for (Thumb thumb : thumbs) {
                    if (Math.abs(thumb.value - value) < Math.abs(dragged.value - value)) {
                        dragged = thumb;
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                dragged.setValue(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setValue(value);
                }
                return true;
            default:
                dragged = null;
                return true;
        }
    }

    private int valueAt(float x) {
        float radius = thumbRadius();
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        float fraction = width <= 0 ? 0 : (x - getPaddingLeft() - radius) / width;
        return Math.round(min + Math.max(0f, Math.min(1f, fraction)) * (max - min));
    }

    private float thumbRadius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(isEnabled() ? Color.rgb(0, 121, 107) : Color.GRAY);
        if (thumbs.size() > 1) {
            canvas.drawLine(xOf(thumbs.get(0), left, right), y, xOf(thumbs.get(thumbs.size() - 1), left, right), y, paint);
        }
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(xOf(thumb, left, right), y, radius, paint);
        }
    }

    private float xOf(Thumb thumb, float left, float right) {
        return left + (thumb.value - min) / (float) (max - min) * (right - left);
    }
}
