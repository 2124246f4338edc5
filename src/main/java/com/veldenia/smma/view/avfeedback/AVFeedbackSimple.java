/*
 * A compact variant of the session feedback view that shows only status icons and a VU meter. The
 * constructor resolves resource ids by name, inflates the layout into itself, finds its widgets
 * and builds noise and light FeedbackInfo maps keyed by integer status. Face updates set the light
 * icon and voice updates set the noise icon, each skipped when the mapped entry is unchanged.
 * Voice updates also move the meter.
 */
package com.veldenia.smma.view.avfeedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.FeedbackInfo;
import com.veldenia.smma.view.FeedbackInfoFactory;
import com.veldenia.util.ResourceUtil;

import java.util.Map;

public class AVFeedbackSimple extends LinearLayout implements RecognizerSession.RecognitionStateListener {
    /**
     * Range of the VU meter; voice energy is multiplied by this value before being shown.
     */
    protected static final int VUI_MAX = 100;

    TextView   feedbackErrorMessage;
    ImageView  feedbackErrorIcon;
    ImageView  noiseIcon, lightIcon;
    ImageView  noiseStatusIcon, lightStatusIcon;
    ProgressBar vuiMeter;
    Map<Integer,FeedbackInfo> noiseFeedbackInfoMap;
    Map<Integer,FeedbackInfo> lightFeedbackInfoMap;
    Map<Integer,FeedbackInfo> faceFeedbackInfoMap;
    FeedbackInfo lastNoiseFeedback, lastLightFeedback;

    public AVFeedbackSimple(Context context) {
        this(context, null);
    }

    public AVFeedbackSimple(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVFeedbackSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int resId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "view_feedback_simple", "layout");

        // Looking up ids by name does not depend on the view tree, so these can run before
        // inflation; only the findViewById calls must come after it.
        int feedbackErrorMessageId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "feedback_error_msg", "id");
        int feedbackErrorIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "feedback_error_icon", "id");
        int noiseIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "noise_icon", "id");
        int lightIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "light_icon", "id");
        int noiseStatusIconId  = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "noise_status_icon", "id");
        int lightStatusIconId  = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "light_status_icon", "id");
        int vuiMeterId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "vui_meter", "id");
        
        // With attachToRoot set to true, the children join this view, which is what lets the
        // lookups below find them.
        LayoutInflater.from(context).inflate(resId, this, true);
        
        feedbackErrorMessage = (TextView) this.findViewById(feedbackErrorMessageId);
        feedbackErrorIcon = (ImageView)this.findViewById(feedbackErrorIconId);
        noiseIcon = (ImageView)this.findViewById(noiseIconId);
        lightIcon = (ImageView)this.findViewById(lightIconId);
        noiseStatusIcon  = (ImageView)this.findViewById(noiseStatusIconId);
        lightStatusIcon  = (ImageView)this.findViewById(lightStatusIconId);
        
        vuiMeter = (ProgressBar)this.findViewById(vuiMeterId);
        // For example, an energy of 0.5 shows as 50 of 100.
        vuiMeter.setMax(VUI_MAX);
        FeedbackInfoFactory factory = new FeedbackInfoFactory(getResources(), context);
        noiseFeedbackInfoMap = factory.makeNoiseFeedbackInfo();
        lightFeedbackInfoMap = factory.makeLightFeedbackInfo();
        // The entries under key 0 seed the last-shown state used by the first comparisons in
        // updateStatus.
        lastNoiseFeedback = noiseFeedbackInfoMap.get(0);
        lastLightFeedback = lightFeedbackInfoMap.get(0);
    }

    /**
     * Icon-only counterpart that compares by reference, so a repeated status object leaves the
     * icon alone; the caller stores the returned info.
     */
    protected FeedbackInfo updateStatus(FeedbackInfo info, FeedbackInfo lastInfo, ImageView statusIcon)
    {
        if (info != lastInfo)
        { statusIcon.setImageResource(info.drawableId); }
        return info;
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState data) {
        lightIcon.setVisibility(View.VISIBLE);
        lightStatusIcon.setVisibility(View.VISIBLE);
        // Face status is not read here; only the light status picks the icon.
        lastLightFeedback = updateStatus(lightFeedbackInfoMap.get(data.getLightStatus()), lastLightFeedback, lightStatusIcon);
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState data) {
        noiseIcon.setVisibility(View.VISIBLE);
        noiseStatusIcon.setVisibility(View.VISIBLE);
        lastNoiseFeedback = updateStatus(noiseFeedbackInfoMap.get(data.getNoiseStatus()), lastNoiseFeedback, noiseStatusIcon);
        // The int cast truncates toward zero, so values just under 1.0 show as 99.
        vuiMeter.setProgress((int) (data.getEnergy() * VUI_MAX));
    }

	/**
	 * Both unavailable callbacks do nothing, so the icons and the meter keep their last state.
	 */
	@Override
	public void onFaceUnavailable() {
		
	}

	@Override
	public void onVoiceUnavailable() {
		
	}
}
