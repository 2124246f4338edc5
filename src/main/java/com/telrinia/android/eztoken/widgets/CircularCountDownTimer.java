/*
 * Custom view that draws a filled pie slice, sweeping clockwise from the 3 o'clock position to a
 * full circle over a set duration (30 seconds by default). Two ValueAnimators built in init drive
 * it: one feeds the sweep angle and triggers redraws, the other feeds the fill colour, which stays
 * the dialog colour from start to end. Nothing moves until startCountDown is called, and
 * setDuration works before or after init.
 */
package com.telrinia.android.eztoken.widgets;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.icicibank.icicidigitaltoken.R;

public class CircularCountDownTimer extends View {

    private Context ctx;
    private Paint paint;
    private ValueAnimator colorAnimation;
    private ValueAnimator arcAnimation;
    private RectF rect;
    private float startAngle = 0;
    private int currentColor = Color.RED;
    /**
     * Milliseconds for both animations; 30000 ms over 360 degrees averages 12 degrees per second.
     */
    private long duration = 30000; //30 seconds.

    public CircularCountDownTimer(Context context) {
        super(context);
        this.ctx = context;
        init();
    }

    /**
     * setDuration runs before init, while both animators are still null, so only the field is set;
     * init then builds the animators with that duration.
     */
    public CircularCountDownTimer(Context ctx, long milliseconds){
        super(ctx);
        setDuration(milliseconds);
        this.ctx = ctx;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        init();
    }

    @TargetApi(21)
    public CircularCountDownTimer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.ctx = context;
        init();
    }

    private void init() {
        paint = new Paint();
        int color = ctx.getResources().getColor(R.color.otp_dialog_color);
        paint.setColor(color);

        //Animation for color. From the dialog color to the same color, i.e. the color stays the same.
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color, color);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                currentColor = (int) animator.getAnimatedValue();
            }
        });

        //Animation for increasing the angle. From 0 to 360.
        arcAnimation = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
        arcAnimation.setDuration(duration);
        arcAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The value is stored as the sweep angle, and invalidate schedules onDraw. No
                // interpolator is set, so ValueAnimator's default accelerate-decelerate curve
                // applies and the sweep moves slower at both ends.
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
        paint.setColor(currentColor);
        //Changing the rectangle with which we'll crop to add arc. Size of the canvas plus one pixel each way.
        rect.set(0,0, canvas.getWidth()+1,canvas.getHeight()+1);
        // Sweeps from angle 0 by startAngle with useCenter true, so the slice is filled to the
        // centre; at 180 it covers the lower half of the oval.
        canvas.drawArc(rect,0,startAngle,true,paint);
    }

    //Starts the color and arc animations.
    public void startCountDown() throws Exception {
        // Both animators share one duration, so the colour and the sweep finish together.
        if(colorAnimation != null) colorAnimation.start();
        if(arcAnimation != null) arcAnimation.start();
    }

}
