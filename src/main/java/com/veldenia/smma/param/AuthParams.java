/*
 * Holds the settings for an authentication run and turns them into a configured MultiAuthenticator
 * and an AuthSession. makeRecognizer chains newRecognizer, which wraps the inherited encryptor,
 * with loadRecognizer, which loads models and stored enrollment and then pushes level, method,
 * paths, metadata and per-mode face and voice options onto it. makeRecognitionSession picks image
 * and audio data providers by active mode. The fields also round-trip through a Parcel and through
 * JSON, and both Parcel paths must handle the fields in the same order.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.encrypt.EncryptedMultiAuthenticator;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.smma;
import com.veldenia.smma.view.TransparentFrameView;
import com.veldenia.util.ContextUtils;
import com.veldenia.video.CameraPreview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParams extends SmmaParams<MultiAuthenticator> {
    /**
     * Security levels span 0 to 4 with 2 as the default; setSecurityLevel stores the value as
     * given and loadRecognizer passes it on unchanged.
     */
    public static final int MIN_SECURITY_LEVEL = 0;
    public static final int MAX_SECURITY_LEVEL = 4;
    public static final int DEFAULT_SECURITY_LEVEL = 2;
    public static final String DEFAULT_BROADCAST_NAME = "com.veldenia.smma.auth";

    protected int securityLevel = DEFAULT_SECURITY_LEVEL;
    protected int combinationMethod = 0;
    protected Object targetIcon; // Drawable resource id (Integer) or package name (String)
    protected Object altAuthIcon; // Optional icon for alt auth modes
    protected boolean livenessChallenge = false;
    protected int numLivenessChallengeTargets = 3;
    protected TransparentFrameView.FrameTransparency faceTransparency = TransparentFrameView.FrameTransparency.CLEAR;

    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * Replaces the parent's defaults for authentication: a 7000 ms session timeout, audio quality
     * check level 0 and the auth broadcast name.
     */
    public AuthParams(Context appContext) {
        super(appContext);

        this.timeoutMS = 7000;
        this.audioQualityLevel = 0;
        this.broadcastName = DEFAULT_BROADCAST_NAME;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (security level, combination
     * method, both icons, transparency ordinal, liveness flag as 0 or 1, target count); any change
     * to one side must be mirrored in the other.
     */
    protected AuthParams(Parcel in) {
        super(in);
        this.securityLevel = in.readInt();
        this.combinationMethod = in.readInt();
        this.targetIcon = in.readValue(getClass().getClassLoader());
        this.altAuthIcon = in.readValue(getClass().getClassLoader());
        // The transparency comes back as an ordinal index into values(), so reordering that enum's
        // constants would restore a different value from an existing Parcel.
        this.faceTransparency = TransparentFrameView.FrameTransparency.values()[in.readInt()];
        this.livenessChallenge = in.readInt() == 1;
        this.numLivenessChallengeTargets = in.readInt();
    }

    public int getCombinationMethod() {
        return combinationMethod;
    }

    public void setCombinationMethod(int combinationMethod) {
        this.combinationMethod = combinationMethod;
    }

    public boolean getLivenessChallenge() {
        return livenessChallenge;
    }

    public void setLivenessChallenge(boolean livenessChallenge) {
        this.livenessChallenge = livenessChallenge;

        // Enabling the liveness challenge raises the session timeout.
        if (livenessChallenge) {
            // Turning the challenge off later leaves the timeout at 30000 rather than restoring
            // the earlier value, and a later setTimeoutMS call overrides this one.
            setTimeoutMS(30000);
        }
    }

    public int getNumLivenessChallengeTargets() {
        return numLivenessChallengeTargets;
    }

    public void setNumLivenessChallengeTargets(int numLivenessChallengeTargets) {
        this.numLivenessChallengeTargets = numLivenessChallengeTargets;
    }

    public void setTargetIcon(Object target) {
        this.targetIcon = target;
    }

    public Object getTargetIcon() {
        return targetIcon;
    }

    public void setAltAuthIcon(Object icon) {
        this.altAuthIcon = icon;
    }

    public Object getAltAuthIcon() {
        return altAuthIcon;
    }

    public TransparentFrameView.FrameTransparency getFaceTransparency() {
        return faceTransparency;
    }

    public void setFaceTransparency(TransparentFrameView.FrameTransparency faceTransparency) {
        this.faceTransparency = faceTransparency;
    }

    @Override
    public MultiAuthenticator newRecognizer() {
        // Returns an authenticator with nothing loaded yet; loadRecognizer must run before it is
        // usable.
        return new EncryptedMultiAuthenticator(encryptor);
    }

    @Override
    public MultiAuthenticator loadRecognizer(MultiAuthenticator auth) {
        // Models are chosen for the active modes, and the stored enrollment bytes are loaded
        // together with them before any other setting is applied.
        auth.load(getModelAssetsForModes(), enrollmentStore.getBytes());
        auth.setAuthStatePath(authStatePath.toString());
        auth.setLogPath(logDir.toString());
        auth.setSecurityLevel(securityLevel);
        auth.setCombinationMethod(combinationMethod);

        if (passphrase != null) {
            auth.addMetadata("phrase", passphrase);
        }

        this.transferMetadata(auth);

        // Mode 2: face
        if (usesMode(2)) {
            // The face options apply only when mode 2 is active, and the target count is pushed
            // only while the challenge is on, so a count set with the challenge off is ignored
            // here.
            auth.getFaceRecognizerState().setUseLiveness(liveness);
            auth.getFaceRecognizerState().setUseLivenessChallenge(livenessChallenge);
            if (livenessChallenge) {
                auth.getFaceRecognizerState().getFaceLivenessChallengeState().setNumberChallengeTargets(numLivenessChallengeTargets);
            }
        }

        // Mode 1: voice
        if (usesMode(1)) {
            // With voice active, the quality check level comes from audioQualityLevel, which this
            // class defaults to 0.
            auth.getVoiceRecognizerState().setQualityCheckLevel(audioQualityLevel);
        }

        return auth;
    }

    @Override
    public MultiAuthenticator makeRecognizer() {
        return loadRecognizer(newRecognizer());
    }

    /**
     * Adds the face provider before the audio one; if neither mode is active the list is empty.
     * The activity is taken from the preview and the session timeout from timeoutMS.
     */
    public AuthSession makeRecognitionSession(final CameraPreview cameraPreview) {
        List<RecognizerDataProvider> dataProviders = new ArrayList<>();

        if (usesMode(2)) {
            dataProviders.add(this.makeImageDataProvider(cameraPreview.getContext(), cameraPreview));
        }

        if (usesMode(1)) {
            dataProviders.add(this.makeAudioDataProvider());
        }

        return new AuthSession(ContextUtils.getActivity(cameraPreview),
                this, dataProviders,
                makeTimeoutProvider(timeoutMS),
                makeForegroundExecutor(),
                getBackgroundExecutor());
    }

    /**
     * Resolves an icon by its runtime type: an Integer is a drawable resource id, a String is a
     * package whose icon is loaded, and anything else, null included, falls back to the icon of
     * the activity behind the given context.
     */
    public Drawable getIconDrawable(Context context, Object icon) {
        if (icon instanceof Integer) {
            return ContextCompat.getDrawable(context, (Integer) icon);
        }
        else if (icon instanceof String) {
            return ContextUtils.getPackageIcon(context, (String) icon);
        }
        else { // Falls back to the activity's icon
            return ContextUtils.getActivityIcon(ContextUtils.getActivity(context));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(securityLevel);
        dest.writeInt(combinationMethod);
        dest.writeValue(targetIcon);
        dest.writeValue(altAuthIcon);
        // faceTransparency must not be null here, since ordinal() is called on it.
        dest.writeInt(faceTransparency.ordinal());
        dest.writeInt(livenessChallenge ? 1 : 0);
        dest.writeInt(numLivenessChallengeTargets);
    }

    public static final Parcelable.Creator<AuthParams> CREATOR = new Parcelable.Creator<AuthParams>() {
        public AuthParams createFromParcel(Parcel in) {
            return new AuthParams(in);
        }

        public AuthParams[] newArray(int size) {
            return new AuthParams[size];
        }
    };

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject res = super.toJSON();
        res.put("securityLevel", smma.securityLevelToString(securityLevel));
        res.put("combinationMethod", smma.combinationMethodToString(combinationMethod));
        res.put("targetIcon", targetIcon);
        res.put("altAuthIcon", altAuthIcon);
        res.put("faceTransparency", faceTransparency.toString());
        res.put("livenessChallenge", livenessChallenge);
        res.put("numLivenessChallengeTargets", numLivenessChallengeTargets);
        return res;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        if (json.has("securityLevel"))
            securityLevel = smma.securityLevelFromString(json.getString("securityLevel"));
        if (json.has("combinationMethod"))
            combinationMethod = smma.combinationMethodFromString(json.getString("combinationMethod"));
        if (json.has("targetIcon"))
            targetIcon = json.get("targetIcon");
        if (json.has("altAuthIcon"))
            altAuthIcon = json.get("altAuthIcon");
        if (json.has("faceTransparency"))
            faceTransparency = TransparentFrameView.FrameTransparency.valueOf(json.getString("faceTransparency"));
        if (json.has("livenessChallenge"))
            livenessChallenge = json.getBoolean("livenessChallenge");
        if (json.has("numLivenessChallengeTargets"))
            numLivenessChallengeTargets = json.getInt("numLivenessChallengeTargets");
    }
}
