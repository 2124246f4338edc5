/*
 * Button that draws its left compound drawable itself, just left of the centred text, instead of
 * letting TextView place it at the view's edge. setCompoundDrawablesWithIntrinsicBounds only
 * records and sizes the left drawable. onDraw paints it after the normal button drawing, and
 * onMeasure makes the view tall enough to hold it.
 */
package com.telrinia.android.eztoken.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class DrawableAlignedButton extends Button{

    private Drawable mLeftDrawable;

    public DrawableAlignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableAlignedButton(Context context) {
        super(context);
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top,
                                                        Drawable right, Drawable bottom) {
        // Does not call super, so TextView never receives any of the four drawables and top, right
        // and bottom are dropped. A null left returns early and leaves any earlier mLeftDrawable
        // in place.
        if (left == null){
            return;
        }
        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        mLeftDrawable = left;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        super.onDraw(canvas);
        canvas.restore();

        if (mLeftDrawable == null) {
            return;
        }
        canvas.save();
        int textWidth = (int) getPaint().measureText(getText().toString());
        // The x offset puts the icon's right edge 12 pixels left of the centred text: width 300,
        // text 100 and icon 24 give (300-100)/2-24-2-10=64. The y offset centres the icon
        // vertically.
        canvas.translate((getWidth() - textWidth)/2 - mLeftDrawable.getIntrinsicWidth() - 2 - 10, (getHeight() - mLeftDrawable.getIntrinsicHeight()) / 2);
        mLeftDrawable.draw(canvas);
        canvas.restore(); // to avoid messing up other draws
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mLeftDrawable == null) {
            return;
        }
        // The height grows to at least the icon height plus the vertical padding; the width stays
        // as measured.
        int height = Math.max(getMeasuredHeight(),
                mLeftDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
