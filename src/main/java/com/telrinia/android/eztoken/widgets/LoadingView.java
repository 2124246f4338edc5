/*
 * Looping loading indicator: a coloured pie sweeps to a full circle, then a white wedge sweeps
 * over it and clears it, while a white inner disc turns the pie into a ring. One animator drives
 * the angle linearly from 0 to 720 over the duration, 20 seconds by default. Whenever onDraw finds
 * that animator stopped, it starts both animators again, so the cycle repeats for as long as the
 * view is drawn. The colour animator holds one colour throughout.
 */
package com.telrinia.android.eztoken.widgets;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LoadingView extends View {

    /**
     * Set by every constructor except the single-argument one; init does not read it.
     */
    private Context ctx;
    private Paint paint, whitePaint;
    private ValueAnimator colorAnimation;
    private ValueAnimator arcAnimation;
    private RectF rect;
    private float startAngle = 0;
    private int currentColor = Color.RED;
    private long duration = 20000; //20 seconds.

    public LoadingView(Context context) {
        super(context);
        init();
    }

    /**
     * The duration and colour are applied before init so that the paint and both animators are
     * built with them; the animators are still null while setDuration runs.
     */
    public LoadingView(Context ctx, long milliseconds, int color) {
        super(ctx);
        setDuration(milliseconds);
        this.ctx = ctx;
        this.currentColor = color;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        init();
    }

    @TargetApi(21)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.ctx = context;
        init();
    }

    private void init() {
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        paint = new Paint();
        paint.setColor(currentColor);

        //Animation for color. From currentColor to currentColor. i.e. same.
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, currentColor);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                currentColor = (int) animator.getAnimatedValue();
            }
        });

        //Animation for increasing the angle. From 0 to 720, i.e. two full turns.
        arcAnimation = ValueAnimator.ofObject(new IntEvaluator(), 0, 720);
        // A linear interpolator keeps the angle changing at a steady rate: 720 degrees over 20000
        // ms is 36 degrees per second.
        TimeInterpolator ti = new LinearInterpolator();
        arcAnimation.setInterpolator(ti);
        arcAnimation.setDuration(duration);
        arcAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                startAngle = (int) animator.getAnimatedValue();
                invalidate();
            }
        });

        //initialize the rectangle for arc.
        rect = new RectF();
    }

    public void setDuration(long duration){
        this.duration = duration;
        if(colorAnimation != null) colorAnimation.setDuration(duration);
        if(arcAnimation != null) arcAnimation.setDuration(duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Changing the rectangle with which we'll crop to add arc. Same size as of View size.
        rect.set(0,0, canvas.getWidth() ,canvas.getHeight());
        // Nothing is drawn while the animator is stopped, and that includes the very first draw,
        // which comes before the start below.
        if(arcAnimation.isRunning() == true) {
            if(startAngle <= 360){
                // Phase one covers angles 0 to 360: a coloured slice grows clockwise from 3
                // o'clock.
                canvas.drawArc(rect, 0, startAngle, true, paint);
            }else{
                //second turn: full colored circle, cleared again by a growing white arc
                canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, paint);
                // In phase two, at angle 540 (reached after 15 seconds at the default duration),
                // the white wedge covers 180 degrees and leaves the upper half coloured.
                canvas.drawArc(rect, 0, startAngle - 360, true, whitePaint);
            }
            // The inner white disc has a radius 30 pixels smaller, leaving a 30-pixel ring. All
            // circles use width/2 as the radius, so they match the view only when it is square.
            canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2 - 30, whitePaint);
        }

        if(arcAnimation.isRunning() == false) {
            // Starting from onDraw lets the view start itself and repeat: a draw that finds the
            // angle animator stopped starts both animators again.
            arcAnimation.start();
            colorAnimation.start();
        }
    }

    //Starts the color and arc animations.
    public void startAnimation() {
        // Optional, since onDraw already starts the animators on its own.
        if(colorAnimation != null) colorAnimation.start();
        if(arcAnimation != null) arcAnimation.start();
    }
}
