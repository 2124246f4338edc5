package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.DataCache;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for the SessionResult from a Sensory SMMA Recognition session.
 */
public abstract class RecognizerSessionResult<T extends MultiRecognizer, P extends SmmaParams<T>>
        implements Parcelable {
    public static final String FIELD_NAME = "RecognizerSessionResult";

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Stays None until the session ends or is aborted. The Parcel constructor overwrites it with
     * the value that was written.
     */
    ExitReason exitReason = ExitReason.None;
    P params;
    File sessionLogPath;
    T recognizer;

    /**
     * Reads the fields in exactly the order writeToParcel writes them: exit reason, params, log
     * path, recognizer. Reordering either side misreads every field after the change.
     */
    protected RecognizerSessionResult(Parcel source) {
        // Uses the runtime subclass's loader so the concrete params type can be resolved during
        // readParcelable.
        ClassLoader classLoader = getClass().getClassLoader();
        exitReason = (ExitReason) source.readSerializable();
        params = (P) source.readParcelable(classLoader);
        // A null log path is written as a null string and comes back as null here.
        sessionLogPath = fileFromString(source.readString());
        // The recognizer goes through DataCache, not through readParcelable. The getParcelField
        // here must stay paired with putParcelField at the same position in writeToParcel.
        recognizer = (T)DataCache.getParcelField(source);
    }

    public RecognizerSessionResult(P params) {
        this.params = params;
    }

    /**
     * Sets the reason why authentication was aborted.
     * @param exitReason Reason why the authentication process ended.
     */
    public void setExitReason(ExitReason exitReason) {
        this.exitReason = exitReason;
    }

    /**
     * Gets the reason (if it exists) that authentication was aborted.
     * @return Reason that the authentication process ended.
     */
    public ExitReason getExitReason() {
        return exitReason;
    }

    /**
     * Gets the parameters for the authentication process with which this result is
     * associated.
     * @return Authentication process parameters.
     */
    public P getParams() {
        return params;
    }
    /**
     * Sets the parameters for the authentication process with which this result is
     * associated.
     * @param params The parameters for the authentication process.
     */
    public void setParams(P params) {
        this.params = params;
    }


    /**
     * The file location of the session log.
     * @return location of the log
     */
    public File getSessionLogPath() {
        return sessionLogPath;
    }

    /**
     * Gets the SMMA authenticator that backs the session.
     * @return The authenticator
     */
    public T getRecognizer() {
        return recognizer;
    }

    /**
     * Sets the SMMA authenticator that backs the session.
     * @param recognizer The authenticator
     */
    public void setRecognizer(T recognizer) {
        this.recognizer = recognizer;
    }

    public void setSessionLogPath(File sessionLogPath) {
        this.sessionLogPath = sessionLogPath;
    }

    /**
     * These helpers keep null intact both ways, so writeString and readString can carry an absent
     * log path.
     */
    protected static String fileToString(File file) {
        return file == null ? null : file.toString();
    }
    protected static File fileFromString(String filePath) {
        return filePath == null ? null : new File(filePath);
    }

    /**
     * Describes the additional content in the parcelled object
     *
     * @return A bitmask describing the collection of special types in the parcelled object
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens the object to the target parcel
     *
     * @param dest  The {Parcel} to write to
     * @param flags Describes the objects contained in the parcel (@see android.os.Parcelable for values)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeSerializable(this.exitReason);
        dest.writeParcelable(params, flags);
        dest.writeString(fileToString(this.sessionLogPath));
        DataCache.putParcelField(dest, this.recognizer);
    }

}
