/*
 * Paints a rounded camera-style frame over whatever lies behind the view. Each draw renders into
 * an offscreen bitmap: it fills it with the background color, cuts a transparent rounded hole,
 * outlines the hole and merges the bitmap onto the view canvas. onDraw caches the frame, stroke
 * and mask rectangles for the current canvas size and then hands off to drawPhotoFrameWithCross.
 * What that method draws depends on the FrameTransparency mode set through setFrameTransparency.
 * Both paint helpers change the one shared frameBackgroundPaint, so each drawing step must put
 * that paint into the state it needs before using it.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veldenia.util.ResourceUtil;

public class TransparentFrameView extends View {
    /**
     * CLEAR leaves the hole open with a center cross. OBSCURED also fills an inset mask over the
     * hole. HIDDEN keeps the frame closed, paints it grey and draws a placeholder image.
     */
    public enum FrameTransparency {
        CLEAR, OBSCURED, HIDDEN;
    }

    protected static final int DEFAULT_MASK_GAP = 60;
    protected static final int DEFAULT_STROKE   = 8;
    /**
     * Sentinel for framePaddingBottomFactor meaning the fixed framePaddingBottom is kept; onDraw
     * compares it with exact float equality.
     */
    protected static final float EMPTY_FACTOR_VALUE = -1.0f;
    /**
     * If either canvas dimension equals this value, onDraw skips drawing entirely.
     */
    public static final int EMPTY_INT_VALUE = 0;
    public static final int DEFAULT_RADIUS  = 32;

    protected static final float HORIZONTAL_FACE_LINE_FACTORY = 0.42f;

    protected int frameBackgroundColor;
    protected int frameRadius = DEFAULT_RADIUS;
    protected int framePaddingRight, framePaddingLeft, framePaddingTop, framePaddingBottom;
    /**
     * When it is not the sentinel, onDraw recomputes framePaddingBottom as this fraction of the
     * canvas height; for example, 0.2 on a 1920 px canvas gives 384 px, so the frame bottom lands
     * at 1536.
     */
    protected float framePaddingBottomFactor;
    /**
     * Inset in pixels of the OBSCURED mask from each edge of the frame.
     */
    protected int photoMaskGapSize;
    protected int photoMaskColor;
    protected Paint frameBackgroundPaint;
    protected Paint photoStrokePaint;
    protected PorterDuffXfermode porterDuffClear;
    protected RectF  photoFrameRect, photoMaskRect;
    protected RectF  photoStrokeRect;
    /**
     * Canvas size the cached rectangles were built for; a mismatch with the current canvas
     * triggers a rebuild in onDraw.
     */
    protected int currentHeight, currentWidth;

    protected FrameTransparency frameTransparency = FrameTransparency.CLEAR;

    /**
     * Placeholder for HIDDEN mode, decoded on first use and recycled when the view is detached.
     */
    protected Bitmap hiddenImage;

    public TransparentFrameView(Context context) {
        this(context, null);
    }

    public TransparentFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransparentFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Called from every constructor; attrs and defStyleAttr are accepted but not read, so every
     * size and color comes from the constants and literals below.
     */
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        System.out.println(">>TransparentFrameView init enters...");

        final int backgroundColor = Color.TRANSPARENT;
        frameBackgroundColor = backgroundColor;

        //sizes
        frameRadius = DEFAULT_RADIUS;

        framePaddingLeft   = 10;
        framePaddingRight  = 10;
        framePaddingTop    = 10;
        framePaddingBottom = 10;
        // With the sentinel in place, the fixed 10 px bottom padding applies until a factor is
        // assigned.
        framePaddingBottomFactor = EMPTY_FACTOR_VALUE;

        photoMaskGapSize = DEFAULT_MASK_GAP;

        photoMaskColor = Color.WHITE;

        // Paints and props
        porterDuffClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // Paints and props
        frameBackgroundPaint = new Paint();
        // enable Antialiasing
        frameBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // fill frame with transparent color (0% opacity means, this area will be transparent)
        frameBackgroundPaint.setColor(frameBackgroundColor);
        frameBackgroundPaint.setStyle(Paint.Style.FILL);
        // make copy of created paint
        photoStrokePaint = new Paint(frameBackgroundPaint);
        // set paint params for stroke
        photoStrokePaint.setColor(Color.WHITE);
        // photoStrokePaint began as a copy of the anti-aliased fill paint. Its 8 px stroke is
        // centered on photoStrokeRect, so it reaches about 4 px past each side of that rect.
        photoStrokePaint.setStrokeWidth(DEFAULT_STROKE);
        photoStrokePaint.setStyle(Paint.Style.STROKE);

        System.out.println(">>TransparentFrameView init completed...");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycling frees the pixel memory. Nulling the field makes the next HIDDEN draw after
        // reattachment decode the image again instead of drawing a recycled bitmap.
        if(hiddenImage != null && !hiddenImage.isRecycled()) {
            hiddenImage.recycle();
            hiddenImage = null;
        }
    }

    /**
     * Change stroke color only.
     * This method exists to support alternative stroke colors.
     * @param color stroke color
     */
    public void setStrokeColor(int color) {
        // Only the outer ring uses this paint. The inner outline and the cross use
        // frameBackgroundPaint, which setUpPaintForStroke sets back to white on every draw, so
        // they keep that color.
        photoStrokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int canvasWidth  = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // A zero-sized canvas, such as one before layout, draws nothing and leaves the cached
        // rectangles as they were.
        if (canvasWidth != EMPTY_INT_VALUE && canvasHeight != EMPTY_INT_VALUE) {
            // initialize frame rectangle, if it is not initialized yet
            if (photoFrameRect == null
                || currentHeight != canvasHeight || currentWidth != canvasWidth) {

                currentWidth  = canvasWidth;
                currentHeight = canvasHeight;

                // The bottom padding is derived here, before the rectangles are built, so a factor
                // follows canvas height changes.
                if (framePaddingBottomFactor != EMPTY_FACTOR_VALUE) {
                    this.framePaddingBottom = (int) (framePaddingBottomFactor * canvasHeight);
                }

                // With 10 px padding on each side, on a 1080x1920 canvas the frame
                // is (10, 10, 1070, 1910), the stroke rect is one pixel larger on each side, and
                // the mask inset by 60 is (70, 70, 1010, 1850).
                photoFrameRect = new RectF(framePaddingLeft, framePaddingTop,
                                        canvasWidth - framePaddingRight, canvasHeight - framePaddingBottom);
                // One pixel larger than the frame on every side, so the thick ring sits just
                // outside the hole edge.
                photoStrokeRect = new RectF(photoFrameRect.left - 1, photoFrameRect.top - 1,
                                        photoFrameRect.right + 1, photoFrameRect.bottom +1);
                // Inset by photoMaskGapSize on all four sides; only OBSCURED mode draws it.
                photoMaskRect = new RectF(photoFrameRect.left + photoMaskGapSize,
                                        photoFrameRect.top + photoMaskGapSize,
                                        photoFrameRect.right - photoMaskGapSize,
                                        photoFrameRect.bottom - photoMaskGapSize);
            }

            // Runs on every onDraw, including when the cached rectangles are reused.
            drawPhotoFrameWithCross(canvas, canvasWidth, canvasHeight);
        }
    }

    /**
     * Allocates a full-canvas ARGB_8888 bitmap on every call, so the CLEAR cut below changes only
     * this layer's pixels before the layer is composited onto the view canvas.
     */
    protected void drawPhotoFrameWithCross(Canvas canvas, int canvasWidth, int canvasHeight) {
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);

        // fill all pixels with background color
        frameBackgroundPaint.setColor(frameBackgroundColor);
        // drawPaint covers the whole bitmap whatever the paint style is. The color is set first
        // because earlier draws leave it white, grey or the mask color.
        tempCanvas.drawPaint(frameBackgroundPaint);

        if (frameTransparency != FrameTransparency.HIDDEN) {
            // draw the same rectangle but with clear color
            setUpPaintForCuttingHole();
            // Under the CLEAR xfermode, the rounded rect's pixels become fully transparent, which
            // opens the window.
            tempCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);
        }

        // draw rectangle with round corners but just border with white color
        setUpPaintForStroke();
        // White outline along the hole edge. The stroke width of frameBackgroundPaint is never
        // set, so it stays at Android's default of 0 and draws as a one-pixel hairline.
        tempCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);
        // Thick ring on the rect one pixel outside the frame, in whatever color setStrokeColor
        // last chose.
        tempCanvas.drawRoundRect(photoStrokeRect, frameRadius, frameRadius, photoStrokePaint);

        if (frameTransparency != FrameTransparency.HIDDEN) {
            //draw the cross
            tempCanvas.drawLine(photoStrokeRect.centerX(), photoStrokeRect.top, photoStrokeRect.centerX(), photoStrokeRect.bottom, frameBackgroundPaint);
            tempCanvas.drawLine(photoStrokeRect.left, photoStrokeRect.centerY(), photoStrokeRect.right, photoStrokeRect.centerY(), frameBackgroundPaint);
        }

        if (frameTransparency == FrameTransparency.OBSCURED) {
            //draw mask
            frameBackgroundPaint.setColor(photoMaskColor);
            frameBackgroundPaint.setStyle(Paint.Style.FILL);
            // The mask uses the frame's corner radius. With the defaults on a 1080x1920 canvas, it
            // covers (70, 70, 1010, 1850) and leaves a 60 px transparent band inside the outline.
            tempCanvas.drawRoundRect(photoMaskRect, frameRadius, frameRadius, frameBackgroundPaint);
        }
        else if (frameTransparency == FrameTransparency.HIDDEN) {
            // The frame area is filled opaque grey. No hole was cut in this mode, so the grey
            // covers the background fill.
            frameBackgroundPaint.setColor(Color.parseColor("#ff7b7b7b"));
            frameBackgroundPaint.setStyle(Paint.Style.FILL);
            tempCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);

            // Looked up by resource name through ResourceUtil and decoded once; later HIDDEN draws
            // reuse the cached bitmap.
            if (hiddenImage == null) {
                int resId = ResourceUtil.getResourceID(
                        getResources(), getContext().getPackageName(), "empty_preview_face", "drawable");
                hiddenImage = BitmapFactory.decodeResource(getResources(), resId);
            }
            // x centers the image: (1080 - 200) >> 1 = 440. Because + binds tighter than >>, y is
            // (framePaddingTop + canvasHeight - height) >> 1; for example, (10 + 1920 - 200) >> 1
            // = 865.
            tempCanvas.drawBitmap(hiddenImage,
                          (canvasWidth  - hiddenImage.getWidth()) >> 1,
                    framePaddingTop + (canvasHeight - hiddenImage.getHeight()) >> 1,
                    null);
        }

        // merge tempBitmap layer with background
        canvas.drawBitmap(bitmap, 0, 0, frameBackgroundPaint);
        // The merge above uses frameBackgroundPaint, whose xfermode setUpPaintForStroke already
        // set to null, so the layer composites normally. The bitmap is then recycled because the
        // next draw allocates a new one.
        bitmap.recycle();
    }

    /**
     * Removes the CLEAR mode that setUpPaintForCuttingHole set; otherwise every later shape drawn
     * with this paint would erase pixels instead of painting them.
     */
    protected void setUpPaintForStroke() {
        frameBackgroundPaint.setXfermode(null);
        frameBackgroundPaint.setColor(Color.WHITE);
        frameBackgroundPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Must run before the hole is drawn. Under CLEAR the color has no effect on the result, so
     * only the xfermode and fill style matter.
     */
    protected void setUpPaintForCuttingHole() {
        frameBackgroundPaint.setXfermode(porterDuffClear);
        frameBackgroundPaint.setColor(frameBackgroundColor);
        frameBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only invalidates; the cached rectangles stay as they are because none of them depends on the
     * mode.
     */
    public void setFrameTransparency(FrameTransparency frameTransparency) {
        this.frameTransparency = frameTransparency;
        invalidate();
    }
}
