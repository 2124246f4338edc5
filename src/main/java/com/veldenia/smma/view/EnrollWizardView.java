/*
 * Wizard form of the enrollment screen: adds a mode-specific instructions text and a start button
 * around EnrollView's flow. Init shows the instructions and hides the button, a pause shows the
 * button, session start removes both from the layout, and face or voice unavailability hides the
 * button again. Resource lookups go through a static ctx set by every constructor, which the
 * static getInstructions needs.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.util.ResourceUtil;

public class EnrollWizardView extends EnrollView {

    View startButton;
    View instructionsView;
    /**
     * Static and shared by all instances, so it holds the context of the most recently constructed
     * wizard view.
     */
    public static Context ctx;
    public EnrollWizardView(Context context)
    {
        this(context, null);
        ctx = context;
    }

    public EnrollWizardView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        ctx = context;
    }

    public EnrollWizardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        ctx = context;
        System.out.println(">EnrollWizardView constructor...");
        // The override below is empty, so this call registers nothing.
        registerForBroadcast(context);
    }

    @Override
    protected int getLayoutId()
    {
        System.out.println(">>EnrollWizardView getLayoutId, ctx is null? " + (ctx == null));
        int resourceId = ResourceUtil.getResourceID(getResources(), ctx.getPackageName(), "view_enroll_wizard", "layout");
        System.out.println(">>EnrollWizardView getLayoutId " + resourceId);
        return resourceId;
    }

    protected static int getInstructions(SmmaParams params)
    {
        int voice = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "enroll_voice_instructions", "string");
        int face = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "enroll_face_instructions", "string");
        int combo = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "enroll_combo_instructions", "string");

        // Modes 1 gives the voice instructions, 2 the face instructions, and any other value, such
        // as 3, the combined text.
        switch(params.getModes())
        {
            case 1:
                return voice;
            case 2:
                return face;
            default:
                return combo;
        }
    }

    @Override
    public void onRecognitionSessionInit(EnrollParams params)
    {
        System.out.println(">>EnrollWizardView onRecognitionSessionInit enters..");
        super.onRecognitionSessionInit(params);
        int instructions = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "instructions", "id");

        // Looked up again on every init, so the field always refers to this session's view.
        instructionsView = (TextView)findViewById(instructions);
        instructionsView.setVisibility(VISIBLE);

        if(instructionsView instanceof TextView)
        {
            System.out.println(">>onRecognitionSessionInit setting instructions to " + getInstructions(params));
            ((TextView)instructionsView).setText(getInstructions(params));
        }

        int start_btn = ResourceUtil.getResourceID(ctx.getResources(), ctx.getPackageName(), "start_btn", "id");
        System.out.println(">>EnrollView onRecognitionSessionInit start_btn id " + Integer.toHexString(start_btn));

        startButton = (Button)findViewById(start_btn);
        // INVISIBLE keeps the button's layout space; only a pause makes it visible.
        startButton.setVisibility(INVISIBLE);
        System.out.println(">>EnrollWizardView onRecognitionSessionInit exits..");
    }

    @Override
    public void onRecognitionSessionPaused()
    {
        super.onRecognitionSessionPaused();
        startButton.setVisibility(VISIBLE);
    }

    @Override
    public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller recognizer)
    {
        System.out.println(">>EnrollWizardview onRecognitionStarted....");
        super.onRecognitionSessionStarted(params, recognizer);

        // GONE removes both from the layout once recording starts.
        instructionsView.setVisibility(GONE);
        startButton.setVisibility(GONE);
    }

    @Override
    public void onFaceUnavailable()
    {
        super.onFaceUnavailable();

        // Hidden rather than removed, so the layout does not shift.
        startButton.setVisibility(INVISIBLE);
    }

    @Override
    public void onVoiceUnavailable()
    {
        super.onVoiceUnavailable();

        startButton.setVisibility(INVISIBLE);
    }

    @Override
    public void registerForBroadcast(Context context) {

    }
}
