/*
 * Abstract container that inflates a layout chosen by the subclass and routes recognizer session
 * and state callbacks to the views inside it. Construction inflates the layout and caches three
 * children found by resource name: a feedback container that also acts as a state listener, a
 * FaceFeedbackFrameView and a prompt TextView. Each state callback goes first to the container and
 * then to the face frame. Session init sets the face frame's visibility from the params and resets
 * its color. Subclasses supply the layout id and their broadcast registration.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.util.ResourceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecognizerView<T extends MultiRecognizer, P extends SmmaParams<T>> extends FrameLayout
        implements RecognizerSession.RecognitionSessionListener<T, P>, RecognizerSession.RecognitionStateListener {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    protected FaceFeedbackFrameView faceFrameView;
    protected TextView promptView;
    private LocalBroadcastManager _localBroadcastManager;
    protected ViewGroup avfeedbackView; // this is the container that will have different child views
    protected RecognizerSession.RecognitionStateListener avfeedbackListener; // this will listen on the child views

    public RecognizerView(Context context) {
        this(context, null);
    }

    public RecognizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecognizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RecognizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // inflate runs inside the constructor, so the subclass's getLayoutId is called before the
        // subclass's field initializers and constructor body run. It has to return a value that
        // doesn't depend on them.
        inflate(context);
    }

    /**
     * Handles the creation of the view by inflating the xml and keeping references to important views therein.
     * @param context
     */
    protected void inflate(Context context) {
        System.out.println(">>RecognizerView inflate enters...");
        int layoutId = getLayoutId();
        System.out.println(">>RecognizerView inflating layout with id "+layoutId);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the layout's contents as children of this FrameLayout, which lets
        // the findViewById calls below find them.
        inflater.inflate(layoutId, this, true);

        System.out.println(">>RecognizerView inflated ok...");
        // general choice of the face and voice info modifiable ux elements
        int avId = ResourceUtil.getResourceID(context.getResources(),
                context.getPackageName(), "avfeedback", "id");
        this.avfeedbackView = (ViewGroup)this.findViewById(avId);
        // The avfeedback element has to be a ViewGroup that also implements
        // RecognitionStateListener; otherwise this cast throws ClassCastException during
        // construction.
        this.avfeedbackListener = (RecognizerSession.RecognitionStateListener)this.avfeedbackView;
        System.out.println(">>RecognizerView inflated avfeedbackView");

        // face frame view
        int faceFrameId = ResourceUtil.getResourceID(context.getResources(),
                context.getPackageName(), "face_frame", "id");
        // The layout's face_frame element has to be a FaceFeedbackFrameView for this cast to
        // succeed; the state callbacks and onRecognitionSessionInit then call it directly.
        this.faceFrameView = (FaceFeedbackFrameView)this.findViewById(faceFrameId);
        System.out.println(">>RecognizerView inflated faceFrameView");

        // text prompt
        int promptViewId = ResourceUtil.getResourceID(context.getResources(),
                context.getPackageName(), "prompt_text", "id");
        this.promptView = (TextView)this.findViewById(promptViewId);
        System.out.println(">>RecognizerView inflated promptView");
        System.out.println(">>RecognizerView inflate completed...");
    }


    /**
     * Method to override in derived classes so the inflate method inflates the correct layout file.
     * @return layout resource id to inflate
     */
    abstract int getLayoutId();

    /**
     * Method to override in derived classes to register the view for appropriate broadcast events.
     * @param context
     */
    abstract void registerForBroadcast(Context context);

    @Override
    public void onRecognitionSessionInit(P params) {

        System.out.println("RecognizerView onRecognitionSessionInit params null?"+(params == null));

        // The face frame is shown only when mode 2 is in use and is removed from layout (GONE)
        // otherwise; it is reset to its default stroke color either way.
        int faceVisiblity = params.usesMode(2) ? View.VISIBLE : View.GONE;

        System.out.println("RecognizerView onRecognitionSessionInit faceVisiblity is "+faceVisiblity);
        this.faceFrameView.setVisibility(faceVisiblity);
        System.out.println("RecognizerView faceFrameView has setVisibility to "+faceVisiblity);
        this.faceFrameView.reset();
        System.out.println("RecognizerView onRecognitionSessionInit exits");
    }

    /**
     * These session callbacks only log here; subclasses can override them to react.
     */
    @Override
    public void onRecognitionSessionPaused() {
        System.out.println("RecognizerView onRecognitionSessionPaused ");
    }

    @Override
    public void onRecognitionSessionLoaded(P params, T recognizer) {
        System.out.println("RecognizerView onRecognitionSessionLoaded ");
    }

    @Override
    public void onRecognitionSessionStarted(P params, T recognizer) {
        System.out.println("RecognizerView onRecognitionSessionStarted ");
    }

    @Override
    public void onRecognitionSessionFinished(ExitReason exitReason, T recognizer) {
        System.out.println("RecognizerView onRecognitionSessionFinished ");
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState state) {
        // Both targets were captured in inflate; the container is notified before the face frame,
        // and the same order holds for the other three state callbacks.
        this.avfeedbackListener.onFaceStateUpdated(state);
        this.faceFrameView.onFaceStateUpdated(state);
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        this.avfeedbackListener.onVoiceStateUpdated(state);
        this.faceFrameView.onVoiceStateUpdated(state);
    }

    @Override
    public void onFaceUnavailable() {
        this.avfeedbackListener.onFaceUnavailable();
        this.faceFrameView.onFaceUnavailable();
    }

    @Override
    public void onVoiceUnavailable() {
        this.avfeedbackListener.onVoiceUnavailable();
        this.faceFrameView.onVoiceUnavailable();
    }

    @Override
    public void onRegeneration(){
    }

}
