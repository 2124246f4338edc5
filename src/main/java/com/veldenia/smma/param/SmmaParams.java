package com.veldenia.smma.param;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import bolts.Task;

import com.veldenia.audio.AudioUtil;
import com.veldenia.encryptor.Encryptor;
import com.veldenia.encryptor.EncryptorFactory;
import com.veldenia.smma.AudioDescriptor;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.session.dataprovider.AudioDataProvider;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.executors.HandlerThreadResourceExecutor;
import com.veldenia.smma.session.executors.ResourceExecutor;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.smma.session.time.TimerTimeoutProvider;
import com.veldenia.smma.smma;
import com.veldenia.util.AssetHelper;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class with common recognizer parameters
 */
public abstract class SmmaParams<T extends MultiRecognizer> implements Parcelable {
    /**
     * The bundle key is always the base class's simple name, even for subclasses, so only one
     * params object fits per bundle.
     */
    public static final String FIELD_NAME = SmmaParams.class.getSimpleName();

    protected String[] modelAssets;
    protected EnrollmentStore enrollmentStore;
    protected File authStatePath;
    protected File logDir;
    // bit-vector of modes: 1 = voice, 2 = face
    protected int modes = 3;
    protected int timeoutMS;
    protected int silenceTimeoutMS;
    protected boolean liveness = false;
    protected int audioQualityLevel;
    protected String passphrase;
    protected Map<String, String> metadata;
    protected String broadcastName;
    protected Encryptor encryptor;

    protected static final String PASSPHRASE_FIELD_NAME = "phrase";

    /**
     * Internal constructor should only be used by {@link Parcelable} methods
     */
    @SuppressWarnings("unused")
    protected SmmaParams() {
    }

    public SmmaParams(Context context) {
        init(context);
        initDefaults(context);
    }

    /**
     * Initialize SMMA if it has not been initialized yet; subsequent calls do nothing.
     * @param context Application context
     */
    public void init(Context context) {
        // This guard makes repeated calls a no-op once the library is loaded.
        if(!smma.isInitialized) {
            try {
                smma.init(context);
            }
            catch (UnsatisfiedLinkError ex) {
                // try loading library from the standard SMMA location
                File dynamicLibPath = getDynamicLibPath(context);
                // The fallback is used only if the file already exists; otherwise the original
                // link error is rethrown unchanged.
                if(dynamicLibPath.exists()) {
                    smma.init(context, dynamicLibPath.toString());
                }
                else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Returns the standard path for the dynamic SMMA library.
     * @param context Application context
     * @return {@link File} path to be used for dynamic SMMA update operations
     */
    static public File getDynamicLibPath(Context context) {
        // getDir creates the private "libs" directory if needed, but it never creates the library
        // file itself.
        return new File(context.getDir("libs", Context.MODE_PRIVATE), "libsmma.so");
    }

    /**
     * Gets the default enrollment storage directory
     * @param context Application context
     * @return Default enrollment storage path {@link File}
     */
    static public File getDefaultEnrollPath(Context context) {
        return context.getDir("trulysecure", Context.MODE_PRIVATE);
    }

    /**
     * Gets the default logging directory
     * @param context Application context
     * @return Default logging path {@link File}
     */
    static public File getDefaultLogDir(Context context) {
        return new File(context.getCacheDir(), "smmaLogs");
    }

    /**
     * Defaults for the stored data live under the private "trulysecure" directory. Enrollments,
     * auth state and the encryptor's "enrollments" data are all rooted there.
     */
    protected void initDefaults(Context context) {
        passphrase = null;
        File enrollPath = getDefaultEnrollPath(context);
        enrollmentStore = new FileEnrollmentStore(new File(enrollPath, "enrollments"));
        authStatePath = new File(enrollPath, "auth_state");
        setLogDir(null);

        try {
            modelAssets = AssetHelper.listAssetPaths(context, "smma/model");
        } catch (IOException ignored) {
        }

        // check asset list and determine modes based on available model files
        modes = 0;
        int[] supportedModes = {2, 1};
        for(int mode : supportedModes) {
            if(getModelAssetForMode(mode) != null) {
                modes |= mode;
            }
        }
        encryptor = EncryptorFactory.makeEncryptorForPlatform("enrollments", enrollPath);
    }

    /**
     * Set SMMA model assets to instantiate the recognizer with.
     * @param modelAssets Paths to the assets to instantiate the recognizer with
     */
    public void setModelAssets(String[] modelAssets) {
        this.modelAssets = modelAssets;
    }

    /**
     * Get path to the model assets that will be used to instantiate the recognizer.
     * @return Paths to the model assets recognizer will be instantiated with
     */
    public String[] getModelAssets() {
        return modelAssets;
    }

    /**
     * Get path to the model assets that will be used to instantiate the recognizer based on modes.
     * @return Paths to the model assets recognizer will be instantiated with
     */
    protected String[] getModelAssetsForModes() {
        // Only the combined value 3 returns every listed asset. Any other value is looked up as a
        // single mode: 1 or 2 gives one matching asset, while 0 or an unknown value gives an empty
        // array.
        if(modes == 3) {
            return modelAssets;
        }
        else {
            String modeModelAsset = getModelAssetForMode(modes);
            if(modeModelAsset == null) {
                return new String[]{};
            }
            return new String[]{modeModelAsset};
        }
    }

    /**
     * Get the model asset required for a given recognition mode
     * @param mode Mode for which to fetch the model asset
     * @return Path to the model asset required for running recognizer in the given mode or
     * {@code null}
     */
    protected String getModelAssetForMode(int mode) {
        String modelPrefix = null;
        if(mode == 2) {
            modelPrefix = "face-";
        }
        else if(mode == 1) {
            modelPrefix = "voice-";
        }
        if(modelPrefix == null) {
            return null;
        }
        // Only the file name is matched, so any directory part is ignored, and the first asset
        // whose name starts with the prefix wins.
        for (String asset : modelAssets) {
            if(new File(asset).getName().startsWith(modelPrefix)) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Get {@link EnrollmentStore} where enrollments should be saved.
     */
    public EnrollmentStore getEnrollmentStore() {
        return enrollmentStore;
    }

    /**
     * Set the {@link EnrollmentStore} to which enrollments should be saved.
     */
    public void setEnrollmentStore(EnrollmentStore enrollmentStore) {
        // A null store is replaced by a file store on an empty path, so toJSON and writeToParcel
        // never see null.
        this.enrollmentStore = enrollmentStore != null ? enrollmentStore : new FileEnrollmentStore(new File(""));
    }

    /**
     * Get path to the authentication output files.
     */
    public File getAuthStatePath() {
        return authStatePath;
    }

    /**
     * Set path to output authentication results
     * @param authStatePath {@link File} output location
     */
    public void setAuthStatePath(File authStatePath) {
        // A null path is stored as an empty File, so writeToParcel and toJSON can call toString()
        // on it.
        this.authStatePath = authStatePath != null ? authStatePath : new File("");
    }

    /**
     * Get path to the logging output files.
     */
    public File getLogDir() {
        return logDir;
    }

    /**
     * Set path to output logging files. A {@code null} path is stored as an empty path.
     * @param logDir {@link File} output location
     */
    public void setLogDir(File logDir) {
        this.logDir = logDir != null ? logDir : new File("");
    }

    /**
     * Get active modes of operation.
     * @return Bit-vector of active modes of operation.
     */
    public int getModes() {
        return modes;
    }

    /**
     * Set active modes of operation.
     * @param modes Active recognition modes of operation, specified by bit-vector.
     */
    public void setModes(int modes) {
        this.modes = modes;
    }

    @SuppressWarnings("unchecked")
    protected SmmaParams(Parcel in) {
        // The read order here must match writeToParcel field for field, since Parcel values carry
        // no names; adding, dropping or reordering a field in one method without the other shifts
        // every later value. The paths come back through new File(String) and the metadata through
        // an unchecked cast from readValue.
        ClassLoader loader = getClass().getClassLoader();

        modelAssets = in.createStringArray();
        enrollmentStore = in.readParcelable(loader);
        authStatePath = new File(in.readString());
        logDir = new File(in.readString());
        modes = in.readInt();
        timeoutMS = in.readInt();
        silenceTimeoutMS = in.readInt();
        liveness = in.readInt() == 1;
        audioQualityLevel = in.readInt();
        passphrase = in.readString();
        metadata = (Map<String,String>) in.readValue(loader);
        broadcastName = in.readString();
        encryptor = in.readParcelable(loader);
    }

    /**
     * Get timeout interval in milliseconds
     * @return Timeout interval in ms
     */
    public int getTimeoutMS() {
        return timeoutMS;
    }

    /**
     * Set session timeout interval in milliseconds
     * @param timeoutMS Timeout interval in ms
     */
    public void setTimeoutMS(int timeoutMS) {
        this.timeoutMS = timeoutMS;
    }

    /**
     * Get internal silence timeout interval in milliseconds
     * @return Silence timeout interval in ms
     */
    public int getSilenceTimeoutMS() {
        return silenceTimeoutMS;
    }

    /**
     * Set internal session silence timeout interval in milliseconds
     * @param silenceTimeoutMS Silence timeout interval in ms
     */
    public void setSilenceTimeoutMS(int silenceTimeoutMS) {
        this.silenceTimeoutMS = silenceTimeoutMS;
    }

    /**
     * Returns whether session is configured for CBA liveness
     * @return {@code true} if configured for CBA liveness, {@code false} otherwise
     */
    public boolean getLiveness() {
        return liveness;
    }

    /**
     * Configure recognizer manager to perform CBA liveness detection.
     * @param liveness {@code true} to configure for CBA liveness, {@code false} otherwise
     */
    public void setLiveness(boolean liveness) {
        this.liveness = liveness;
    }

    public int getAudioQualityLevel() {
        return audioQualityLevel;
    }

    /**
     * Set audio quality threshold.
     * @param audioQualityLevel quality threshold
     */
    public void setAudioQualityLevel(int audioQualityLevel) {
        this.audioQualityLevel = audioQualityLevel;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getBroadcastName() {
        return broadcastName;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public String getInitBroadcastName() {
        // String concatenation turns a null broadcast name into "null.init".
        return getBroadcastName() + ".init";
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    protected void transferMetadata(T recognizer) {
        // With no metadata set, nothing is added to the recognizer.
        if(metadata == null) {
            return;
        }
        for(Map.Entry<String, String> entry : metadata.entrySet()) {
            recognizer.addMetadata(entry.getKey(), entry.getValue());
        }
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public boolean usesMode(int mode) {
        // Every bit in mode must be set. For example, usesMode(3) is true only when both voice and
        // face are on, and usesMode(0) is always true.
        return (modes & mode) == mode;
    }

    public String getSmmaVersion() {
        return smma.getSmmaVersion();
    }

    public String getSmmamVersion() {
        return smma.getSmmamVersion();
    }

    public long getSmmaExpiration() {
        return smma.getSmmaExpiration();
    }

    public boolean isSmmaExpired() {
        return smma.isSmmaExpired();
    }

    /**
     * Creates a new instance of a singleton recognizer.
     * @return A new recognizer
     */
    public abstract T newRecognizer();

    /**
     * Creates a new singleton recognizer instance with supplied params, or gets an existing one if
     * it matches these parameters.
     * @return new or existing recognizer
     */
    public abstract T makeRecognizer();

    /**
     * Loads the model and settings necessary to have the supplied singleton recognizer support
     * operations defined by these parameters.
     * @param t recognizer to load with these params
     * @return the loaded recognizer instance
     */
    public abstract T loadRecognizer(T t);

    /**
     * Utility to generate {@link ImageDescriptor} from {@link Camera} object and a camera
     * orientation.
     * @param camera     Camera object
     * @param rotation   Camera orientation in degrees
     * @return {@link ImageDescriptor} with corresponding values
     */
    static public ImageDescriptor makeImageDescriptor(Camera camera, int rotation) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        // Height is passed before width; keep this order in line with the ImageDescriptor
        // constructor's parameters.
        return new ImageDescriptor(previewSize.height,
                previewSize.width,
                rotation,
                false,
                imageTypeFromImageFormat(parameters.getPreviewFormat()));
    }

    /**
     * Utility to generate {@link AudioDescriptor} from {@link AudioRecord} object.
     * @param audioRecord audio record object
     * @return {@link AudioDescriptor} generated from audioRecord
     */
    static public AudioDescriptor makeAudioDescriptor(AudioRecord audioRecord) {
        int sampleSize = AudioUtil.getSampleSizeFromAudioFormat(audioRecord.getAudioFormat());
        return new AudioDescriptor(audioRecord.getSampleRate(), sampleSize,
                audioRecord.getChannelCount());
    }

    /**
     * Utility to generate image type from image format
     * @param imageFormatId image format in int value
     * @return corresponding image type
     */
    static public int imageTypeFromImageFormat(int imageFormatId) {
        // Only NV21 maps to a known type; every other preview format becomes 0.
        switch (imageFormatId) {
            case ImageFormat.NV21:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Get String representation of the recognition modes enabled by the given vector
     * @param modes Vector of enabled modes
     * @return String representing the modes enabled by the given vector
     */
    static public String modesToString(int[] modes) {
        StringBuilder sb = new StringBuilder();
        for(int mode : modes) {
            sb.append(smma.modeToString(mode));
            sb.append(", ");
        }
        // This drops the trailing separator, so two modes give "a, b" rather than "a, b, ". An
        // empty array gives an empty string.
        if(sb.length() >= ", ".length()) {
            sb.setLength(sb.length() - ", ".length());
        }
        return sb.toString();
    }

    protected TimeoutProvider makeTimeoutProvider(int timeoutMS) {
        return new TimerTimeoutProvider(timeoutMS);
    }

    protected Executor makeForegroundExecutor() {
        return new HandlerExecutor(new Handler(Looper.getMainLooper()));
    }

    /**
     * This returns the shared Bolts executor, while the make* methods create a new instance on
     * each call.
     */
    protected Executor getBackgroundExecutor() {
        return Task.BACKGROUND_EXECUTOR;
    }

    protected ResourceExecutor makeExecutor(String name) {
        return new HandlerThreadResourceExecutor(name);
    }

    protected ImageDataProvider makeImageDataProvider(Context c, CameraPreview preview) {
        // The foreground executor runs on the main looper, and a new named resource executor is
        // made for every provider.
        Executor foreground = makeForegroundExecutor();
        ResourceExecutor background = makeExecutor("ImageDataProvider");
        return new ImageDataProvider(c, preview, foreground, background);
    }

    protected AudioDataProvider makeAudioDataProvider() {
        return new AudioDataProvider();
    }

    @Override
    public String toString() {
        try {
            // A serialization failure is returned as the exception text rather than thrown, so
            // toString never fails.
            return toJSON().toString();
        }
        catch (JSONException e) {
            return e.toString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this order identical to the Parcel constructor. The paths are written with
        // toString(), so authStatePath and logDir must be non-null; the setters turn null into an
        // empty File for this reason.
        out.writeStringArray(modelAssets);
        out.writeParcelable(enrollmentStore, flags);
        out.writeString(authStatePath.toString());
        out.writeString(logDir.toString());
        out.writeInt(modes);
        out.writeInt(timeoutMS);
        out.writeInt(silenceTimeoutMS);
        // The boolean is stored as 1 or 0, and the constructor reads back only 1 as true.
        out.writeInt(liveness ? 1 : 0);
        out.writeInt(audioQualityLevel);
        out.writeString(passphrase);
        out.writeValue(metadata);
        out.writeString(broadcastName);
        out.writeParcelable(encryptor, flags);
    }

    /**
     * Deserialize SmmaParams from a bundle and initialize SMMA.
     * @param b Bundle from which to read params
     * @param context Application context used to initialize the SMMA libraries
     * @param <T> Derived param type used to cast to the correct derived class
     * @return Deserialized params. Cast of the params to the defining derived type is assumed.
     */
    static public <T extends SmmaParams> T fromBundle(Bundle b, Context context) {
        // The bundle must hold the params under FIELD_NAME. The cast to T is unchecked, so a
        // mismatched subclass fails only where the caller uses it. init is needed because
        // unparcelling does not load the library.
        T params = b.getParcelable(FIELD_NAME);
        params.init(context);
        return params;
    }

    /**
     * Generate JSON object equivalent for representing this object state
     * @return {@link JSONObject} equivalent of this object state
     * @throws JSONException If serialization/deserialization fails
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonThis = new JSONObject();
        jsonThis.put("modelAssets", toJSONArray(modelAssets));
        jsonThis.put("enrollmentStore", enrollmentStore.toString());
        jsonThis.put("authStatePath", authStatePath.toString());
        jsonThis.put("logDir", logDir.toString());
        jsonThis.put("modes", smma.modeToString(modes));
        jsonThis.put("timeoutMS", timeoutMS);
        jsonThis.put("silenceTimeoutMS", silenceTimeoutMS);
        jsonThis.put("liveness", liveness);
        jsonThis.put("audioQualityLevel", audioQualityLevel);
        // In org.json, putting a null value removes the key, so a null passphrase or broadcastName
        // is left out. When read back, that field keeps its current value.
        jsonThis.put("passphrase", passphrase);
        jsonThis.put("broadcastName", broadcastName);
        // A null map leaves the "metadata" key absent, and fromJSON then keeps whatever metadata
        // it already had.
        if(metadata != null) {
            JSONObject jsonMetadata = new JSONObject();
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                jsonMetadata.put(entry.getKey(), entry.getValue());
            }
            jsonThis.put("metadata", jsonMetadata);
        }
        return jsonThis;
    }

    /**
     * Reads the give JSON object into this object and allocates necessary objects. This will not
     * initialize the SMMA libraries. @p init(Context) should be called before creating recognizer
     * instances.
     * @param jsonThis JSON object to read
     * @throws JSONException If serialization/deserialization fails
     */
    public void fromJSON(JSONObject jsonThis) throws JSONException {
        // Only keys that are present overwrite fields, so missing keys keep their current values.
        // The encryptor is not part of the JSON and is never touched here.
        if(jsonThis.has("modelAssets")) {
            modelAssets = toStringArray(jsonThis.getJSONArray("modelAssets"));
        }
        if(jsonThis.has("enrollmentStore")) {
            // Whatever store type was written is always read back as a FileEnrollmentStore built
            // from the stored string.
            enrollmentStore = new FileEnrollmentStore(new File(jsonThis.getString("enrollmentStore")));
        }
        if(jsonThis.has("authStatePath")) {
            authStatePath = new File(jsonThis.getString("authStatePath"));
        }
        if(jsonThis.has("logDir")) {
            logDir = new File(jsonThis.getString("logDir"));
        }
        if(jsonThis.has("modes")) {
            // Modes are stored as the string from smma.modeToString, so they must be read back
            // through modeFromString to get the bit-vector again.
            modes = smma.modeFromString(jsonThis.getString("modes"));
        }
        if(jsonThis.has("timeoutMS")) {
            timeoutMS = jsonThis.getInt("timeoutMS");
        }
        if(jsonThis.has("silenceTimeoutMS")) {
            silenceTimeoutMS = jsonThis.getInt("silenceTimeoutMS");
        }
        if(jsonThis.has("liveness")) {
            liveness = jsonThis.getBoolean("liveness");
        }
        if(jsonThis.has("audioQualityLevel")) {
            audioQualityLevel = jsonThis.getInt("audioQualityLevel");
        }
        if(jsonThis.has("passphrase")) {
            passphrase = jsonThis.getString("passphrase");
        }
        if(jsonThis.has("broadcastName")) {
            broadcastName = jsonThis.getString("broadcastName");
        }
        if(jsonThis.has("metadata")) {
            JSONObject jsonMetadata = jsonThis.getJSONObject("metadata");
            // Incoming metadata replaces the existing map rather than merging into it.
            metadata = new HashMap<>();
            Iterator<String> keys = jsonMetadata.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                metadata.put(key, jsonMetadata.getString(key));
            }
        }
    }

    static protected String[] toStringArray(JSONArray a) throws JSONException {
        String strings[] = new String[a.length()];
        for(int i = 0; i < a.length(); ++i) {
            strings[i] = a.getString(i);
        }
        return strings;
    }

    static protected JSONArray toJSONArray(String[] strings) throws JSONException {
        JSONArray a = new JSONArray();
        // The array must be non-null; an empty array gives an empty JSONArray.
        for(int i = 0; i < strings.length; ++i) {
            a.put(i, strings[i]);
        }
        return a;
    }
}
