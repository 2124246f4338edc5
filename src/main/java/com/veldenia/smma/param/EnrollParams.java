/*
 * Holds the settings for an enrollment run and turns them into a configured MultiEnroller and an
 * EnrollSession. Besides the inherited enrollment store it keeps a user id and an optional media
 * store, and both stores are read when the enroller is loaded and written by saveEnrollment. The
 * session gets a second, shorter timeout when voice is active. Fields round-trip through a Parcel
 * and JSON on top of the parent's state.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.encrypt.EncryptedMultiEnroller;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.ContextUtils;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollParams extends SmmaParams<MultiEnroller> {
    public static final String DEFAULT_BROADCAST_NAME = "com.veldenia.smma.enroll";
    protected String userId;
    /**
     * Separate from enrollmentStore; when null, loading, saving and JSON export skip it.
     */
    protected EnrollmentStore mediaStore;

    /**
     * Enrollment defaults: a 30000 ms overall timeout, a 10000 ms silence timeout and audio
     * quality check level 3.
     */
    public EnrollParams(Context context) {
        super(context);

        this.timeoutMS = 30000;
        this.silenceTimeoutMS = 10000;
        this.audioQualityLevel = 3;
        this.broadcastName = DEFAULT_BROADCAST_NAME;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() { return userId; }

    public EnrollmentStore getMediaStore() {
        return mediaStore;
    }

    public void setMediaStore(EnrollmentStore store) {
        mediaStore = store;
    }

    @Override
    protected void initDefaults(Context context){
        super.initDefaults(context);
        // The default media store is a file named enroll_media under the default enrollment path.
        mediaStore = new FileEnrollmentStore(new File(getDefaultEnrollPath(context), "enroll_media"));
    }

    @Override
    public MultiEnroller newRecognizer() {
        return new EncryptedMultiEnroller(encryptor);
    }

    @Override
    public MultiEnroller loadRecognizer(MultiEnroller enroller) {
        enroller.load(getModelAssetsForModes(), enrollmentStore.getBytes());
        if (mediaStore != null)
            enroller.loadMedia(mediaStore.getBytes());
        enroller.setAuthStatePath(authStatePath.toString());
        enroller.setLogPath(logDir.toString());

        if (passphrase != null) {
            enroller.addMetadata("phrase", passphrase);
        }

        this.transferMetadata(enroller);

        if (userId != null) {
            // With no user id set, the enroller's current user is left as it was.
            enroller.setCurrUser(userId);
        }

        // Mode 2: face, mode 1: voice
        if (usesMode(2)) {
            enroller.getFaceRecognizerState().setUseLiveness(liveness);
        }
        if (usesMode(1)) {
            enroller.getVoiceRecognizerState().setQualityCheckLevel(audioQualityLevel);
        }

        return enroller;
    }

    @Override
    public MultiEnroller makeRecognizer() {
        return loadRecognizer(newRecognizer());
    }

    public EnrollSession makeRecognitionSession(final CameraPreview cameraPreview) {
        List<RecognizerDataProvider> dataProviders = new ArrayList<>();

        if (usesMode(2)) {
            dataProviders.add(this.makeImageDataProvider(cameraPreview.getContext(), cameraPreview));
        }

        if (usesMode(1)) {
            dataProviders.add(this.makeAudioDataProvider());
        }

        // The silence timeout is built only for voice; for face-only enrollment null is passed to
        // the session.
        TimeoutProvider shortTimeout = null;
        if (usesMode(1)) {
            shortTimeout = makeTimeoutProvider(silenceTimeoutMS);
        }

        return new EnrollSession(ContextUtils.getActivity(cameraPreview),
                this, dataProviders,
                makeTimeoutProvider(timeoutMS),
                shortTimeout,
                makeForegroundExecutor(),
                getBackgroundExecutor());
    }

    public void saveEnrollment(Context context, MultiEnroller enroller) {
        // A key is generated first if an encryptor lacks one, so the writes below have a key; any
        // failure is rethrown unchecked.
        try {
            if (encryptor != null && !encryptor.hasKey())
                encryptor.generateKey(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Stores whatever the enroller holds now, so call this after the session has collected its
        // samples.
        enrollmentStore.setBytes(enroller.getEnrollment());
        if (mediaStore != null)
            mediaStore.setBytes(enroller.getMedia());
    }

    protected EnrollParams(Parcel in) {
        super(in);
        // Reads userId then mediaStore, matching the order writeToParcel writes them after the
        // parent's fields.
        ClassLoader cl = getClass().getClassLoader();
        userId = in.readString();
        mediaStore = in.readParcelable(cl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
        dest.writeParcelable(mediaStore, flags);
    }

    public static final Parcelable.Creator<EnrollParams> CREATOR = new Parcelable.Creator<EnrollParams>() {
        public EnrollParams createFromParcel(Parcel in) {
            return new EnrollParams(in);
        }

        public EnrollParams[] newArray(int size) {
            return new EnrollParams[size];
        }
    };

    public byte[] regenerate() {
        // Builds a fresh enroller and feeds it the model assets, stored media, stored enrollment
        // and auth state path; getMediaStore() must be non-null here or this throws.
        return newRecognizer().regenerate(getModelAssets(), getMediaStore().getBytes(), getEnrollmentStore().getBytes(), getAuthStatePath().toString());
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject res = super.toJSON();
        res.put("userId", userId);
        // Omitted when mediaStore is null. fromJSON reads this string back as
        // a file path.
        if (mediaStore != null)
            res.put("mediaStore", mediaStore.toString());
        return res;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        if (json.has("userId"))
            userId = json.getString("userId");
        if (json.has("mediaStore"))
            mediaStore = new FileEnrollmentStore(new File(json.getString("mediaStore")));
    }
}
