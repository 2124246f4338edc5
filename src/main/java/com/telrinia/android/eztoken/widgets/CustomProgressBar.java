/*
 * ProgressBar whose layer-list progress drawable has its layer with id progress resized by hand on
 * every draw, so the bar's width tracks progress divided by max. setProgress invalidates the view
 * to trigger that redraw. The done flag is only stored and read back through its accessors.
 */
package com.telrinia.android.eztoken.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.icicibank.icicidigitaltoken.R;

public class CustomProgressBar extends ProgressBar {

    private boolean done = false;

    public void setDone(boolean set){
        done = set;
    }

    public boolean isDone(){
        return done;
    }

    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Resizes the progress layer before the superclass draws it.
     */
    protected synchronized void onDraw(Canvas canvas) {
        updateProgressBar();
        super.onDraw(canvas);
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    /**
     * Returns progress as a fraction of max, or 0 when max is zero or negative, which avoids
     * dividing by zero.
     */
    private float getScale(int progress) {
        if (getMax() > 0)
            return ((float) progress) / getMax();
        return 0f;
    }

    private void updateProgressBar() {
        Drawable progressDrawable = getProgressDrawable();
        if (null != progressDrawable) {
            // Nothing is resized unless the drawable is a LayerDrawable that has a layer with the
            // id progress.
            if (progressDrawable instanceof LayerDrawable) {
                LayerDrawable r = (LayerDrawable) progressDrawable;
                float scale = getScale(getProgress());
                Drawable progress = r.findDrawableByLayerId(R.id.progress);
                int w = r.getBounds().right - r.getBounds().left;
                if (null != progress) {
                    Rect b = progress.getBounds();
                    // Rounds to the nearest pixel: width 200 with progress 30 of 100 gives
                    // 200*0.3+0.5=60.5, truncated to 60. Only the right edge changes; the layer's
                    // left edge is kept.
                    b.right = (int) (w * scale + 0.5f);
                    progress.setBounds(b);
                }
            }
        }
    }
}
