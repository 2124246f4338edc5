/*
 * Colors a frame's stroke from the face recognizer status. The status-to-feedback map comes from
 * FeedbackInfoFactory.makeFaceFeedbackInfo and is keyed 0 to 3. Each update looks up the status,
 * resolves the entry's color resource through ContextCompat and passes it to setStrokeColor. Voice
 * and unavailability callbacks change nothing.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.session.RecognizerSession;

import java.util.Map;

/**
 * Frame whose stroke color follows the face recognizer status.
 */
public class FaceFeedbackFrameView extends TransparentFrameView implements RecognizerSession.RecognitionStateListener {

    Map<Integer, FeedbackInfo> faceFeedbackInfoMap;

    public FaceFeedbackFrameView(Context context) {
        this(context, null);
    }

    public FaceFeedbackFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceFeedbackFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FeedbackInfoFactory fb = new FeedbackInfoFactory(this.getResources(), context);
        this.faceFeedbackInfoMap = fb.makeFaceFeedbackInfo();

    }

    public void reset() {
        System.out.println("FaceFeedbackFrameView reset enters...");
        // Entry 0 supplies the default color, the id the factory resolved from vvutils_primary.
        int defaultColor = faceFeedbackInfoMap.get(0).colorId;
        setStrokeColor(ContextCompat.getColor(this.getContext(), defaultColor));
        System.out.println("FaceFeedbackFrameView reset exits...");
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState state) {
        // The map holds entries only for statuses 0–3 as built by the factory, so this lookup
        // relies on getFaceStatus staying in that range.
        FeedbackInfo fbi = faceFeedbackInfoMap.get(state.getFaceStatus());
        int color = ContextCompat.getColor(this.getContext(), fbi.colorId);
        setStrokeColor(color);
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        // ignore the state parameter
    }


    // Nothing happens if they are unavailable
    @Override
    public void onFaceUnavailable() {
    }

    @Override
    public void onVoiceUnavailable() { }

}
