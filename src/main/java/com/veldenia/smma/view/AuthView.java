/*
 * Authentication screen built on RecognizerView. It looks up every layout, drawable, string and
 * color by name in the package of the static ctx. onRecognitionSessionInit picks the type icons,
 * bar color and first prompt from the session's modes, liveness flag and combination method, and
 * clears the challenge flags. onFaceStateUpdated then moves the liveness prompt through its stages
 * with firstTargetPassed and challengeSuccess, and once success is reached the voice prompt takes
 * over.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veldenia.smma.FaceLivenessChallengeState;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.util.ResourceUtil;

public class AuthView extends RecognizerView<MultiAuthenticator, AuthParams> implements AuthListener
{
    /**
     * Assigned only in onRecognitionSessionInit when the liveness challenge is on, so the liveness
     * branch of onFaceStateUpdated relies on that init having run first.
     */
    protected FaceChallengeFeedbackFrameView faceChallengeFeedbackView;

    /**
     * Stays false until the challenge reports a target other than 0 or 1; until then status values
     * are ignored.
     */
    protected boolean firstTargetPassed;

    protected boolean usingVoice;
    /**
     * Once true, every later face update shows the voice or empty prompt instead of challenge
     * prompts.
     */
    protected boolean challengeSuccess;

    /**
     * Static and shared by all instances. Each constructor overwrites it, so it holds the application
     * context of the most recently constructed view.
     */
    public static Context ctx;

    public AuthView(Context context)
    {
        this(context, null);
        ctx =context.getApplicationContext();
    }

    public AuthView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        ctx =context.getApplicationContext();
    }

    public AuthView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        ctx =context.getApplicationContext();
    }

    @Override
    protected int getLayoutId()
    {
        // Resolved by name at runtime, so ctx must already hold a context whose package contains
        // view_enroll-style layouts, here view_auth.
        return ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "view_auth", "layout");
    }

    protected int getAuthTypeIconSmall(AuthParams params)
    {
        int icon =  ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "conv_mode_ic_small", "drawable");
        int trulyIcon = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "truly_sec_ic_small", "drawable");

        // Mode 3 is checked first, so it wins over modes 1 and 2; only a nonzero combination
        // method switches to the truly_sec icon.
        if(params.usesMode(3)){
            if(params.getCombinationMethod() != 0){
                return trulyIcon;
            }

            return icon;
        }
        else if(params.usesMode(2) || params.usesMode(1)){
            return icon;
        }
        else{
            // No recognized mode gives resource id 0.
            return 0;
        }
    }

    protected int getBackgroundColor(AuthParams params)
    {
        int normal = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "vvutils_primary", "color");
        int cm = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "vvutils_truly_secure", "color");

        // Every path returns vvutils_primary except mode 3 with a nonzero combination method,
        // which gets vvutils_truly_secure.
        if(params.usesMode(3)){
            if(params.getCombinationMethod() != 0){
                return cm;
            }

            return normal;
        }
        else if(params.usesMode(2) || params.usesMode(1)){
            return normal;
        }
        else{
            return normal;
        }
    }

    protected int getAuthTypeIcon(AuthParams params)
    {
        int face_or_voice = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "face_or_voice_ic", "drawable");
        int truly = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "face_and_voice_ic", "drawable");
        int face = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "face_ic", "drawable");
        int voice = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "voice_ic", "drawable");

        // Same precedence as the small icon: mode 3 first, then mode 2 maps to face_ic and mode 1
        // to voice_ic.
        if(params.usesMode(3)){
            if(params.getCombinationMethod() != 0){
                return truly;
            }

            return face_or_voice;
        }
        else if(params.usesMode(2)){
            return face;
        }
        else if(params.usesMode(1)){
            return voice;
        }
        else{
            return 0;
        }
    }

    @Override
    public void onRecognitionSessionInit(AuthParams params)
    {
        super.onRecognitionSessionInit(params);

        // Remembered so onFaceStateUpdated can choose between the voice prompt and an empty one
        // after the challenge succeeds.
        usingVoice = params.usesMode(1);
        faceFrameView.setFrameTransparency(params.getFaceTransparency());

        if(params.getLivenessChallenge()){
            faceChallengeFeedbackView = (FaceChallengeFeedbackFrameView)findViewById(ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "face_challenge_frame", "id"));
            // Hidden when the modes value is exactly 1, which getAuthTypeIcon maps to the
            // voice-only icon.
            faceChallengeFeedbackView.setVisibility(params.getModes() == 1 ? INVISIBLE : VISIBLE);
            int align_nose = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "flc_align_nose", "string");
            promptView.setText(align_nose);
        }
        else {
            int prompt_say_full = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say_full", "string");
            int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
            // Without voice the prompt is blanked; with voice it asks for the full phrase.
            promptView.setText(!usingVoice ? empty_string : prompt_say_full);
        }

        // Flags are cleared so a previous session's challenge progress does not carry into this
        // one.
        faceFrameView.reset();
        firstTargetPassed = false;
        challengeSuccess = false;

        int target_ico = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "target_ico", "id");
        int auth_type_icon = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "auth_type_icon", "id");
        int auth_type_mini_icon = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "auth_type_mini_icon", "id");
        int auth_type_bar = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "auth_type_bar", "id");

        ((ImageView)findViewById(target_ico)).setImageDrawable(params.getIconDrawable(getContext(), params.getTargetIcon()));
        ((ImageView)findViewById(auth_type_icon)).setImageResource(getAuthTypeIcon(params));
        ((ImageView)findViewById(auth_type_mini_icon)).setImageResource(getAuthTypeIconSmall(params));
        // Bar background comes from getBackgroundColor, so it changes only for mode 3 with a
        // nonzero combination method.
        findViewById(auth_type_bar).setBackgroundResource(getBackgroundColor(params));
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState faceState)
    {
        super.onFaceStateUpdated(faceState);

        if(faceState.getUseLivenessChallenge()) {
            FaceLivenessChallengeState flcState = faceState.getFaceLivenessChallengeState();
            faceChallengeFeedbackView.updateFlcState(flcState);
            int status = flcState.getChallengeStatus();

            // Example trace: target 2 sets firstTargetPassed on that update only; a later status 1
            // shows follow-prompts, status 2 blanks the text in the target color, status 3 shows
            // success and sets challengeSuccess, after which this branch runs on every update.
            if (challengeSuccess) {
                int prompt_say_full = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say_full", "string");
                int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
                int prompt_lead = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_lead", "color");
                promptView.setText(!usingVoice ? empty_string : prompt_say_full);
                promptView.setTextColor(getResources().getColor(prompt_lead));
            } else{

                if (!firstTargetPassed) {
                    int target = flcState.getChallengeTarget();

                    // The status is not examined on the update that sets the flag; it takes effect
                    // from the next update.
                    if (target != 1 && target != 0) {
                        firstTargetPassed = true;
                    }
                } else if(status == 1){
                    int flc_follow_prompts = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "flc_follow_prompts", "string");
                    promptView.setText(flc_follow_prompts);
                }
                else if(status == 3){
                    int flc_success = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "flc_success", "string");
                    promptView.setText(flc_success);
                    int flc_target_hit = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "flc_target_hit", "color");
                    promptView.setTextColor(getResources().getColor(flc_target_hit));
                    challengeSuccess = true;
                }
                else if(status == 2){
                    int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
                    promptView.setText(empty_string);
                    int flc_target = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "flc_target", "color");
                    promptView.setTextColor(getResources().getColor(flc_target));
                }
            }
        }
    }

    /**
     * Empty override; nothing is registered for this view.
     */
    @Override
    void registerForBroadcast(Context context) {

    }
}
