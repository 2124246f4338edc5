package com.veldenia.smma.view;

/**
 * What the feedback views show for one status: a message (string resource, 0 for none), an icon
 * (drawable resource), a colour (colour resource) and the position of the status indicator.
 */
public class FeedbackInfo {
    public final int errorId;
    public final int drawableId;
    public final int colorId;
    public final int indicatorPosition;

    public FeedbackInfo(int errorId, int drawableId, int colorId, int indicatorPosition) {
        this.errorId = errorId;
        this.drawableId = drawableId;
        this.colorId = colorId;
        this.indicatorPosition = indicatorPosition;
    }
}
