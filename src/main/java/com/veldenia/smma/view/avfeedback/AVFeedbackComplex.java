/*
 * Shows live audio/visual quality feedback from a recognizer session through its
 * RecognitionStateListener callbacks. The constructor inflates a layout found by name, looks up
 * its child widgets by name, and builds FeedbackInfo maps keyed by integer status for noise, light
 * and face. Each face or voice update shows the matching indicator group, applies the mapped icon,
 * progress and color, and moves the VU meter. Both callbacks then refresh one shared error line.
 * The last-applied entries are kept per channel so repeated statuses skip redundant widget updates
 * and the error line can pick among all channels.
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
import com.veldenia.util.UIUtils;

import java.util.Map;

public class AVFeedbackComplex extends LinearLayout implements RecognizerSession.RecognitionStateListener {
    /**
     * Range of the VU meter; voice energy is multiplied by this value before being shown.
     */
    protected static final int VUI_MAX = 100;

    /**
     * The initializer runs after the LinearLayout constructor returns, so getContext() already
     * yields the constructor's context; updateErrorMessage uses it for the package name.
     */
    private Context context = getContext();
    TextView   feedbackErrorMessage;
    ImageView  feedbackErrorIcon;
    ImageView  noiseIndicatorIcon, lightIndicatorIcon;
    ImageView  noiseStatusIcon, lightStatusIcon;
    ProgressBar noiseIndicator, lightIndicator, vuiMeter;
    Map<Integer,FeedbackInfo> noiseFeedbackInfoMap;
    Map<Integer,FeedbackInfo> lightFeedbackInfoMap;
    Map<Integer,FeedbackInfo> faceFeedbackInfoMap;
    /**
     * Last entry applied per channel. updateStatus compares against it, and updateErrorMessage
     * reads all three.
     */
    FeedbackInfo lastNoiseFeedback, lastLightFeedback, lastFaceFeedback;

    public AVFeedbackComplex(Context context) {
        this(context, null);
    }

    public AVFeedbackComplex(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVFeedbackComplex(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int resId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "view_feedback_complex", "layout");
        // With attachToRoot set to true, the inflated children become children of this view, which
        // must happen before the findViewById calls below.
        LayoutInflater.from(context).inflate(resId, this, true);

        int feedbackErrorMessageId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "feedback_error_msg", "id");
        int feedbackErrorIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "feedback_error_icon", "id");
        int noiseIndicatorIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "noise_indicator_icon", "id");
        int lightIndicatorIconId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "light_indicator_icon", "id");
        int noiseStatusIconId  = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "noise_status_icon", "id");
        int lightStatusIconId  = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "light_status_icon", "id");
        int noiseIndicatorId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "noise_indicator_pb", "id");
        int lightIndicatorId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "light_indicator_pb", "id");
        int vuiMeterId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                "vui_meter", "id");
        
        // Every widget is found by a resource name resolved at run time, so renaming an id in the
        // layout requires the matching string here.
        feedbackErrorMessage = (TextView) this.findViewById(feedbackErrorMessageId);
        feedbackErrorIcon = (ImageView)this.findViewById(feedbackErrorIconId);
        noiseIndicatorIcon = (ImageView)this.findViewById(noiseIndicatorIconId);
        lightIndicatorIcon = (ImageView)this.findViewById(lightIndicatorIconId);
        noiseStatusIcon  = (ImageView)this.findViewById(noiseStatusIconId);
        lightStatusIcon  = (ImageView)this.findViewById(lightStatusIconId);
        noiseIndicator = (ProgressBar)this.findViewById(noiseIndicatorId);
        lightIndicator = (ProgressBar)this.findViewById(lightIndicatorId);
        
        vuiMeter = (ProgressBar)this.findViewById(vuiMeterId);
        // For example, an energy of 0.37 shows as 37 of 100.
        vuiMeter.setMax(VUI_MAX);
        
        FeedbackInfoFactory factory = new FeedbackInfoFactory(getResources(), context);
        noiseFeedbackInfoMap = factory.makeNoiseFeedbackInfo();
        lightFeedbackInfoMap = factory.makeLightFeedbackInfo();
        faceFeedbackInfoMap = factory.makeFaceFeedbackInfo();
        // The entries under key 0 seed the last-shown state that updateStatus and
        // updateErrorMessage read before any callback arrives.
        lastNoiseFeedback = noiseFeedbackInfoMap.get(0);
        lastLightFeedback = lightFeedbackInfoMap.get(0);
        lastFaceFeedback = faceFeedbackInfoMap.get(0);
    }

    /**
     * Compares by reference. The map returns the same FeedbackInfo object for the same status, so
     * a repeated status leaves the icon, progress and bar color untouched. The caller stores the
     * returned info as its new last value.
     */
    protected FeedbackInfo updateStatus(FeedbackInfo info, FeedbackInfo lastInfo, ImageView statusIcon, ProgressBar indicator)
    {
        if (info != lastInfo)
        {
            statusIcon.setImageResource(info.drawableId);
            indicator.setProgress(info.indicatorPosition);
            UIUtils.setProgressBarColor(indicator, info.colorId);
        }
        return info;
    }

    /**
     * Picks one message by priority: light first, then noise, then face, where an errorId of 0
     * means no error. For example, with light 0, noise 5 and face 9, the noise message is shown.
     */
    protected void updateErrorMessage() {
        int errorMessageId = 0;
        if(lastLightFeedback.errorId != 0) {
            errorMessageId = lastLightFeedback.errorId;
        }
        if(lastNoiseFeedback.errorId != 0 && errorMessageId == 0) {
            errorMessageId = lastNoiseFeedback.errorId;
        }
        if(lastFaceFeedback.errorId != 0 && errorMessageId == 0) {
            errorMessageId = lastFaceFeedback.errorId;
        }
        if(errorMessageId == 0) {
            // INVISIBLE keeps the icon's space in the layout, so the line does not shift when an
            // error appears.
            feedbackErrorIcon.setVisibility(View.INVISIBLE);
            int emptyStrId = ResourceUtil.getResourceID(getResources(), context.getPackageName(),
                    "empty_string", "string");
            feedbackErrorMessage.setText(emptyStrId);
        } else {
            feedbackErrorIcon.setVisibility(View.VISIBLE);
            feedbackErrorMessage.setText(errorMessageId);
        }
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState data) {
        // The light widgets are made visible on every face update.
        lightStatusIcon.setVisibility(View.VISIBLE);
        lightIndicator.setVisibility(View.VISIBLE);
        lightIndicatorIcon.setVisibility(View.VISIBLE);
        lastLightFeedback = updateStatus(lightFeedbackInfoMap.get(data.getLightStatus()), lastLightFeedback,
            lightStatusIcon, lightIndicator);
        // Face status has no widget of its own; it only feeds the error message, so it is stored
        // without going through updateStatus.
        lastFaceFeedback = faceFeedbackInfoMap.get(data.getFaceStatus());
        updateErrorMessage();
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState data) {
        noiseStatusIcon.setVisibility(View.VISIBLE);
        noiseIndicator.setVisibility(View.VISIBLE);
        noiseIndicatorIcon.setVisibility(View.VISIBLE);
        lastNoiseFeedback = updateStatus(noiseFeedbackInfoMap.get(data.getNoiseStatus()), lastNoiseFeedback,
            noiseStatusIcon, noiseIndicator);
        // The int cast truncates, so an energy of 0.999 shows as 99.
        vuiMeter.setProgress((int) (data.getEnergy() * VUI_MAX));
        updateErrorMessage();
    }

	/**
	 * Both unavailable callbacks do nothing, so the indicators and the message keep their last
	 * state.
	 */
	@Override
	public void onFaceUnavailable() {
		
	}

	@Override
	public void onVoiceUnavailable() {
		
	}
}
