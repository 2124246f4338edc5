/*
 * Enrollment screen built on RecognizerView. The constructor finds the prompt container, lead
 * text, phrase icon row and three phrase icons by resource name. At session start, a modes value
 * of exactly 2 runs a self-reposting chain of face instructions; any other value sets up the
 * passphrase prompt and clears the endpoint counters. Voice state updates act only when the
 * endpoint count changes: they blank and later redraw an alternating say/repeat prompt and light
 * one phrase icon per good endpoint. Delayed runnables check that the view is still attached
 * before touching it.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.util.ResourceUtil;

public class EnrollView extends RecognizerView<MultiEnroller, EnrollParams> implements EnrollListener
{
    /**
     * Delay between hiding the prompt container and showing the next say/repeat prompt.
     */
    static final int PROMPT_DELAY_MS = 1000;

    ImageView[] phraseIcons;
    View promptContainer;
    TextView promptLead;
    ViewGroup phraseIconParent;

    /**
     * Last counts seen from the voice state; compared against new counts so prompts and icons
     * change only when a count moves. Both are reset to 0 at session start.
     */
    long lastNumEndpoints;
    long lastNumGoodEndpoints;
    /**
     * Null means no fixed passphrase; it decides whether promptView or promptLead carries the
     * say/repeat text.
     */
    String passphrase;
    /**
     * String resource id shown once voice is done, chosen at session start.
     */
    int voiceDonePromptText;

    protected LocalBroadcastManager _localBroadcastManager;
    /**
     * Holds the context passed in, not the application context; it is set only after the
     * superclass constructor returns.
     */
    private Context ctx;

    public EnrollView(Context context)
    {
        this(context, null);
    }

    public EnrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EnrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // getLayoutId resolves through getContext() rather than this field.
        ctx = context;
        System.out.println("EnrollView(Context context, AttributeSet attrs, int defStyleAttr) enters, ctx is null ?" + (ctx == null));
        int prompt_container = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "prompt_container", "id");
        System.out.println(">>EnrollView prompt_container id " + Integer.toHexString(prompt_container));
        promptContainer = findViewById(prompt_container);

        int prompt_lead = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "prompt_lead", "id");
        System.out.println(">>EnrollView promptLead id " + Integer.toHexString(prompt_lead));
        promptLead = (TextView) findViewById(prompt_lead);

        int phrase_icon_parent = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "phrase_icon_parent", "id");
        System.out.println(">>EnrollView phrase_icon_parent id " + Integer.toHexString(phrase_icon_parent));
        phraseIconParent = (ViewGroup) findViewById(phrase_icon_parent);

        int[] icon_res = new int[]
                {
                ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "phrase_icon1", "id"),
                ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "phrase_icon2", "id"),
                ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "phrase_icon3", "id")
            };

        // Sized from the three id lookups; updatePhraseIcons walks the whole array.
        phraseIcons = new ImageView[icon_res.length];
        for(int i=0; i<phraseIcons.length; i++){
            phraseIcons[i] = (ImageView)findViewById(icon_res[i]);
        }
    }

    @Override
    protected int getLayoutId()
    {
        System.out.println(">>EnrollView getLayoutId, ctx is null? " + (ctx == null));
        int layoutId = ResourceUtil.getResourceID(getResources(), getContext().getPackageName(), "view_enroll", "layout");
        System.out.println(">>EnrollView getLayoutId " + layoutId);
        return layoutId;
    }

    @Override
    void registerForBroadcast(Context context) {
    }

    protected void updatePhraseIcons(long goodCount){
        for(int i=0; i<phraseIcons.length; i++){
            // Icon i is selected when i is below goodCount: goodCount 2 selects the first two, and
            // any count of 3 or more selects all three.
            phraseIcons[i].setSelected(i < goodCount);
        }
    }

    protected void clearAndUpdatePrompt(final long persum){
        // The container stays hidden for PROMPT_DELAY_MS; if the view is detached by then,
        // updatePrompt is skipped and it stays hidden.
        promptContainer.setVisibility(INVISIBLE);
        postDelayed(new Runnable(){
            @Override
            public void run(){
                if(ViewCompat.isAttachedToWindow(EnrollView.this)){
                    updatePrompt(persum);
                }
            }
        }, PROMPT_DELAY_MS);
    }

    protected void updatePrompt(long persum){
        logger.debug("updatePrompt {}", persum);

        int prompt_say_full = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say_full", "string");
        int prompt_repeat_full = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_repeat_full", "string");
        int prompt_say = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say", "string");
        int prompt_repeat = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_repeat", "string");

        if(passphrase == null){
            // Even counts ask to say, odd ones to repeat: after the first endpoint persum is 1,
            // giving the repeat prompt. With a passphrase, promptLead gets the short text and
            // promptView keeps the quoted phrase.
            promptView.setText((persum % 2 == 0) ? prompt_say_full : prompt_repeat_full);
        }
        else {
            promptLead.setText((persum % 2 == 0) ? prompt_say : prompt_repeat);
        }

        promptContainer.setVisibility(VISIBLE);
    }

    private void startFaceInstructionsTimer(){
        post(new Runnable()
        {
            // Counter lives in this runnable, so each call starts its own sequence from 1.
            int instruction = 0;

            @Override
            public void run()
            {
                instruction++;
                if(ViewCompat.isAttachedToWindow(EnrollView.this)) {
                    boolean updated = updateFaceOnlyInstructions(instruction);
                    if (updated) {
                        // Reposts itself every 2500 ms while more instructions remain; detaching
                        // the view ends the chain.
                        postDelayed(this, 2500);
                    }
                }
            }
        });
    }

    private boolean updateFaceOnlyInstructions(int instruction)
    {
        Context ctx = getContext();
        int face_only_enroll_command_1 = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_only_enroll_command_1", "string");
        int face_only_enroll_command_2 = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_only_enroll_command_2", "string");
        int face_only_enroll_command_3 = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_only_enroll_command_3", "string");
        int face_only_enroll_command_4 = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_only_enroll_command_4", "string");
        int face_only_enroll_command_default = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_only_enroll_command_default", "string");

        if(ctx == null){
            return false;
        }

        String text = "";
        boolean more = true;

        // Trace: instruction 1 shows command_1 and returns true, 2 shows command_2 and returns
        // true, and 3 or higher shows the default text and returns false, which stops the
        // reposting.
        switch (instruction){
            case 1:
                text = ctx.getString(face_only_enroll_command_1);
                break;
            case 2:
                text = ctx.getString(face_only_enroll_command_2);
                break;
            default:
                text = ctx.getString(face_only_enroll_command_default);
                more = false;
                break;
        }

        promptView.setText(text);

        return more;
    }

    @Override
    public void onRecognitionSessionInit(EnrollParams params)
    {
        System.out.println(">>EnrollView onRecognitionSessionInit enters..");

        super.onRecognitionSessionInit(params);

        // Mode 1 hides the phrase icon row at init; session start shows it again for any modes
        // value other than 2.
        if(params.usesMode(1)){
            phraseIconParent.setVisibility(INVISIBLE);
        }

        int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
        System.out.println(">>EnrollView onRecognitionSessionInit empty_string id " + Integer.toHexString(empty_string));
        promptLead.setText(empty_string);
        promptView.setText(empty_string);

        System.out.println(">>EnrollView onRecognitionSessionInit exits..");
    }

    @Override
    public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller recognizer)
    {
        avfeedbackView.setVisibility(VISIBLE);

        // Only a modes value of exactly 2 gets the face-only instruction chain; every other value,
        // including combined ones, sets up the voice prompts.
        if(params.getModes() == 2){
            startFaceInstructionsTimer();
        }
        else {
            int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
            int prompt_say = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say", "string");
            int prompt_say_full = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "prompt_say_full", "string");
            int face_enrolling_prompt = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "face_enrolling_prompt", "string");

            phraseIconParent.setVisibility(VISIBLE);

            passphrase = params.getPassphrase();
            promptLead.setText((passphrase == null) ? empty_string : prompt_say);
            // Example: a passphrase of open door is shown as "open door" with quotes; without one
            // the full say prompt is shown.
            promptView.setText((passphrase == null) ? getResources().getString(prompt_say_full) : String.format("\"%s\"", params.getPassphrase()));

            // When face is also used, finishing voice shows the face enrolling prompt; otherwise
            // the prompt is blanked.
            voiceDonePromptText = params.usesMode(2) ? face_enrolling_prompt : empty_string;

            lastNumEndpoints = 0;
            lastNumGoodEndpoints = 0;
            // A count of 0 deselects all three icons.
            updatePhraseIcons(lastNumGoodEndpoints);
        }

        // The superclass is notified after this view's prompts and counters are set.
        super.onRecognitionSessionStarted(params, recognizer);
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState state)
    {
        super.onVoiceStateUpdated(state);

        long numEndpoints = state.getNumEndpoints();

        // Repeated updates with the same endpoint count are ignored entirely, including the
        // good-endpoint check below.
        if(numEndpoints != lastNumEndpoints) {
            lastNumEndpoints = numEndpoints;

            // On the final endpoint the done text is shown at once instead of scheduling the next
            // say/repeat prompt.
            if(state.isDone()) {
                int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
                promptLead.setText(empty_string);
                promptView.setText(voiceDonePromptText);
            }
            else {
                clearAndUpdatePrompt(numEndpoints);
            }

            long goodEndpoints = state.getNumGoodEndpoints();

            // Good count only moves upward here, so a lower reported value never deselects icons.
            if(goodEndpoints > lastNumGoodEndpoints) {
                lastNumGoodEndpoints = goodEndpoints;
                updatePhraseIcons(goodEndpoints);
            }
        }
    }

    @Override
    public void onSavingEnrollment(EnrollSession session)
    {
        int empty_string = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "empty_string", "string");
        promptView.setText(empty_string);
    }
}
