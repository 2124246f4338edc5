/*
 * Draws a face-liveness challenge overlay: a dashed oval in the middle of the view and four edge
 * markers (top, bottom, right, left). Each marker is colored by whether it is the current target,
 * the previously hit target, or neutral. Callers push liveness state in through updateFlcState,
 * which copies it into the private ChallengeState and posts a redraw. onDraw then rebuilds the
 * padded frame rectangle and calls drawTargets, which picks a color for each target and calls
 * drawTarget. Side markers are rounded rectangles or half-discs, chosen by a boolean resource read
 * once in the constructor. The side drawing methods read framePadding, so they only work after
 * onDraw has set it.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veldenia.smma.FaceLivenessChallengeState;
import com.veldenia.util.ResourceUtil;

import java.util.ArrayList;

/**
 * A basic FLC feedback view used for simple challenge targeting.
 */
public class FaceChallengeFeedbackFrameView extends View {
    /**
     * Upper bound on timeDelta for painting the hit target in the hit color. At Float.MAX_VALUE
     * any finite timeDelta, including the default 3.0, passes the check in drawTargets.
     */
    protected static final float HIT_TARGET_DISPLAY_TIME = Float.MAX_VALUE;

    /**
     * Target codes compared against ChallengeState.target, hitTarget and the flcTarget copied from
     * the liveness state; 0 means no target is active.
     */
    public static final int TARGET_NONE = 0;
    public static final int TARGET_CENTER = 1;
    public static final int TARGET_UP = 2;
    public static final int TARGET_DOWN = 3;
    public static final int TARGET_RIGHT = 4;
    public static final int TARGET_LEFT = 5;

    /**
     * Order in which drawTargets visits the targets; the center oval comes first, so the side
     * markers are painted over it.
     */
    protected static final int[] allTargets = new int[] {
        TARGET_CENTER,
        TARGET_UP,
        TARGET_DOWN,
        TARGET_RIGHT,
        TARGET_LEFT,
    };
    /**
     * Fractions of the frame's smaller side: the circle diameter for half-disc markers and the
     * long edge of rectangle markers.
     */
    protected static final float TARGET_CIRCLE_SPAN = 0.25f;
    protected static final float TARGET_RECT_SPAN = 0.3f;

    public static final int DEFAULT_RADIUS = 32;
    
    /**
     * Inner drawing area, recomputed on every onDraw from the view size minus the four padding
     * values, which the constructor sets to 0.
     */
    RectF framePadding;
    protected int framePaddingLeft, framePaddingRight, framePaddingTop, framePaddingBottom;
    /**
     * Resolved ARGB colors for the active target, the last hit target and idle targets.
     */
    protected int targetColor, targetHitColor, targetNeutral;

    /**
     * When false, a side marker is drawn only if it is the current target or the hit target.
     */
    protected boolean showSideTargetLocations = true;
    protected boolean inTrainingMode = false;

    Boolean useRectangleTarget;

    // this internally maintained chalenge state never goes into calibration mode
    ChallengeState challengeState;

    public FaceChallengeFeedbackFrameView(Context context) {
        this(context,null);
    }

    public FaceChallengeFeedbackFrameView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public FaceChallengeFeedbackFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Resources are looked up by name in the app's package, so the host app has to define
        // flc_use_rect_target, flc_target, flc_target_hit and flc_target_neutral, or the get calls
        // throw Resources.NotFoundException.
        int id = ResourceUtil.getResourceID(getResources(), getContext().getPackageName(), "flc_use_rect_target", "bool");
        useRectangleTarget = getResources().getBoolean(id);  // rectangle targets if set, circle targets otherwise
        this.framePaddingLeft = 0;
        this.framePaddingRight = 0;
        this.framePaddingTop = 0;
        this.framePaddingBottom = 0;
        int targetColorId = ResourceUtil.getResourceID(getResources(), getContext().getPackageName(),
                "flc_target", "color");
        this.targetColor = context.getResources().getColor(targetColorId);
        int targetHitId = ResourceUtil.getResourceID(getResources(), getContext().getPackageName(),
                "flc_target_hit", "color");
        this.targetHitColor = context.getResources().getColor(targetHitId);
        int targetNeutralId = ResourceUtil.getResourceID(getResources(), getContext().getPackageName(),
                "flc_target_neutral", "color");
        this.targetNeutral = context.getResources().getColor(targetNeutralId);

        // initialize state
        this.challengeState = new ChallengeState();
    }

    /**
     * Mutable snapshot of the challenge: updateFlcState writes it and drawTargets reads it. target
     * and hitTarget hold TARGET_* codes, while the flc* fields mirror raw values from
     * FaceLivenessChallengeState.
     */
    public class ChallengeState {
        public boolean isRunning = false;
        public boolean isCalibrating = false;
        public boolean isTraining;
        public int target = TARGET_NONE;
        public int hitTarget = TARGET_NONE;
        public ArrayList<Integer> delayedFeedback = new ArrayList<>();
        public int authStatus =  -1;
        public PointF location = null;
        public float timeDelta = 3.0f;
        public int flcStatus = 0;
        public int flcTarget = 0;
        public int flcFeedback = 8;
        public int flcFailStatus = 0;
    }

    // copies the challenge state and redraws the targets
    public void updateFlcState(FaceLivenessChallengeState flcState) {
        // Once status 3 has been copied in, later updates leave the state untouched, yet the
        // redraw below still runs.
        if(challengeState.flcStatus != 3) {  // make sure the views stay in failure state
            challengeState.flcStatus = flcState.getChallengeStatus();
            challengeState.flcTarget = flcState.getChallengeTarget();
            challengeState.flcFeedback = flcState.getChallengeFeedback();
            challengeState.flcFailStatus = flcState.getChallengeFailureStatus();
            challengeState.isRunning = (challengeState.flcStatus == 1);
            // Status 3 forces the center oval to be the active target regardless of the incoming
            // target.
            if (challengeState.flcStatus == 3) {
                challengeState.target = TARGET_CENTER;
            } else if (challengeState.target != challengeState.flcTarget) {  // code to make hittarget
                if (challengeState.isRunning == true) { // only set the hitTarget if not cancelled
                    challengeState.hitTarget = challengeState.target;
                }
                challengeState.target = challengeState.flcTarget;
            }
        }
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A zero-size canvas skips drawing, so framePadding is not refreshed on that pass.
        if (width != 0 && height != 0) {
            framePadding = new RectF(framePaddingLeft, framePaddingTop, width - framePaddingRight, height - framePaddingBottom);
            this.drawTargets(canvas);
        }
    }

    // No fancy hit accumulation stuff is done here ... just draw current state directly
    protected void drawTargets(Canvas canvas) {
        // Fallback when no state exists: the center marker and, if enabled, the side markers are
        // all drawn neutral.
        if (this.challengeState == null){
            for (int i= 0; i < allTargets.length; i++) {
                if (allTargets[i] == TARGET_CENTER) {
                    drawTarget(canvas, allTargets[i], targetNeutral);
                } else if (showSideTargetLocations == true) {
                    drawTarget(canvas,allTargets[i],targetNeutral);
                }
            }
            return;
        }

        int t = this.challengeState.target;
        // Each target gets one color by precedence: current target first, then last hit target,
        // then neutral center, then side markers (only if showSideTargetLocations).
        for (int i= 0; i < allTargets.length; i++) {
            // for hit targets, we draw in colors depending on time delta info
            if (allTargets[i] == t) {
                drawTarget(canvas, allTargets[i], targetColor);;
            } else if(allTargets[i] == this.challengeState.hitTarget) {
                if (this.challengeState.timeDelta < HIT_TARGET_DISPLAY_TIME) {
                    drawTarget(canvas, allTargets[i], targetHitColor); // timing metric
                } else {
                    drawTarget(canvas, allTargets[i], targetNeutral);  // timing done
                }
            } else if (allTargets[i] == TARGET_CENTER) {
                drawTarget(canvas, allTargets[i], targetNeutral);
            } else if (showSideTargetLocations){
                int color = targetNeutral;
                // In training mode with no active target (t is 0) and no calibration running,
                // every side marker lights up in the target color.
                if (this.inTrainingMode && t <= 0 && !this.challengeState.isCalibrating) {
                    color = targetColor;
                }
                drawTarget(canvas,allTargets[i],color);
            }
        }
    }

    /**
     * Sends the center code to the oval and every other code to the side-marker painter; unknown
     * codes reach drawSideTarget and draw nothing there.
     */
    protected void drawTarget(Canvas canvas, int target, int color) {
        if (target == TARGET_CENTER) {
            drawCenterTarget(canvas, color);
            return;
        }
        drawSideTarget(canvas, target, color);
    }

    /**
     * Dashed oval centred on the canvas, with radii of half cx and half cy, so it spans half the
     * canvas width and height. For a 1080x1920 canvas it covers x 270–810 and y 480–1440. It uses
     * the canvas size, not framePadding.
     */
    protected void drawCenterTarget(Canvas canvas, int color) {
        float h = canvas.getHeight();
        float w = canvas.getWidth();
        float cx = w / 2;
        float cy = h / 2;
        float minDim = Math.min(h,w);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(color);
        paint.setPathEffect(new DashPathEffect(new float[]{30,10},0));
        float pad = 2f;
        float xRad = cx/pad;
        float yRad = cy/pad;
        RectF rect = new RectF(cx - xRad, cy - yRad, cx + xRad, cy + yRad);
        canvas.drawOval(rect,paint);
    }

    protected void drawSideTarget(Canvas canvas, int target, int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(color);
        // useRectangleTarget is a Boolean unboxed here; it is set from the resource in the
        // constructor.
        if (useRectangleTarget) {
            drawRectangleTarget(canvas, target, paint);
        } else {
            drawCircleTarget(canvas, target, paint);
        }
    }

    /**
     * Builds a thin bar against the frame edge for the target, mid long and len thick. With a
     * 1080x1920 frame and no padding, minDim is 1080, len is 86.4 and mid is 324, so TARGET_UP
     * spans x 378–702 and y 0–86.4. Bars are centred on the canvas centre but sit against the
     * framePadding edges.
     */
    protected void drawRectangleTarget(Canvas canvas, int target, Paint paint) {
        float h = canvas.getHeight();
        float w = canvas.getWidth();
        float cx = w / 2;
        float cy = h / 2;
        float frameWidth = framePadding.width();
        float frameHeight = framePadding.height();
        float x0 = framePadding.left;
        float x1 = framePadding.right;
        float y0 = framePadding.top;
        float y1 = framePadding.bottom;
        float minDim = Math.min(frameHeight, frameWidth);
        float lenPad = 0.08f;
        float len = (minDim * lenPad);
        float mid = (TARGET_RECT_SPAN * minDim);
        if (target == TARGET_UP) {
            x0 = cx - (mid / 2);
            x1 = cx + (mid / 2);
            y1 = y0 + len;
        } else if (target == TARGET_DOWN) {
            x0 = cx - (mid / 2);
            x1 = cx + (mid / 2);
            y0 = y1 - len;
        } else if (target == TARGET_LEFT) {
            x1 = x0 + len;
            y0 = cy - (mid / 2);
            y1 = cy + (mid / 2);
        } else if (target == TARGET_RIGHT) {
            x0 = x1 - len;
            y0 = cy - (mid / 2);
            y1 = cy + (mid / 2);
        } else {  // unrecognized target
            // An unrecognized target zeroes all four coordinates, which the check below treats as
            // nothing to draw.
            x0 = x1 = y0 = y1 = 0;
        }
        if (x0 != 0 || x1 != 0 || y0 != 0 || y1 != 0) {
            RectF rect = new RectF(x0, y0, x1, y1);
            int rx = 4;
            int ry = rx;
            canvas.drawRoundRect(rect, rx, ry, paint);
        }
    }

    /**
     * Draws a filled half-disc whose bounding circle is centred on the frame edge, so only the
     * inward half is swept. With minDim 1080, len is 270 and radius is 135. TARGET_UP gives bounds
     * x 405–675 and y −135–135, and a 0° start sweeping 180° clockwise covers the lower half,
     * hanging down from the top edge.
     */
    protected void drawCircleTarget(Canvas canvas, int target, Paint paint) {
        float h = canvas.getHeight();
        float w = canvas.getWidth();
        float x0 = framePadding.left;
        float x1 = framePadding.right;
        float y0 = framePadding.top;
        float y1 = framePadding.bottom;
        float frameWidth = framePadding.width();
        float frameHeight = framePadding.height();
        float minDim = Math.min(frameHeight,frameWidth);
        float len = minDim * TARGET_CIRCLE_SPAN;
        float radius = (len)/2;
        float left = 0, top = 0;
        float startDegree = 0f;
        float sweepDegree = 180f;

        float cx = w/2;
        float cy = h/2;
        if (target == TARGET_UP) {
            left = cx - radius;
            top = y0 - radius;
            startDegree = 0;
            sweepDegree = 180;
         } else if (target == TARGET_DOWN) {
            left = cx - radius;
            top = y1 - radius;
            // Angles start at 3 o'clock and run clockwise: 180 covers the upper half above the
            // bottom edge, 90 the left half inside the right edge, and 270 the right half inside
            // the left edge.
            startDegree = 180;
            sweepDegree = 180;
        } else if (target == TARGET_RIGHT) {
            left = x1 - radius;
            top = cy - radius;
            startDegree = 90;
            sweepDegree = 180;
        } else if (target == TARGET_LEFT) {
            left = x0 - radius;
            top = cy - radius;
            startDegree = 270;
            sweepDegree = 180;
        } else {
            // Unknown targets draw nothing.
            return;
        }
        float right = left + radius*2;
        float bottom = top + radius*2;
        RectF rect = new RectF(left,top,right, bottom);
        // useCenter true closes the arc through the centre, giving a filled half-disc rather than
        // a bare curve.
        canvas.drawArc(rect, startDegree, sweepDegree,true, paint);
    }



}
