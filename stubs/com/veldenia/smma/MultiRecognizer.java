/*
 * Stand-in for the SMMA recognition engine's MultiRecognizer (a SWIG proxy of the native library
 * libsmma, which no registry serves). It loads no native code and works on what it is fed:
 * frames (mode 2) and PCM audio (mode 1) go through FaceRecognizerState and VoiceRecognizerState,
 * which give each good face frame and each good utterance a signature. An enrollment holds, per
 * user, the mean face signature and the mean voice signature with the number of samples behind
 * each. The modes come from the model assets' names ("face-..." and "voice-...").
 * With a log path, start() makes <logPath>/<session>/images and the good face frames of the
 * session are written there as 24-bit BMP files, frame_0000.bmp onwards (at most LOGGED_FRAMES).
 */
package com.veldenia.smma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiRecognizer {
    static final int FACE = 2, VOICE = 1;
    static final int LOGGED_FRAMES = 10;
    private static final String MAGIC = "SMMA-STANDIN-1";
    private static int sessionCounter;

    /** Enrolled users by name, in enrolment order. */
    protected Map<String, UserModel> users = new LinkedHashMap<>();
    protected int modes;
    protected String currUser = "user";
    protected final Map<String, String> metadata = new HashMap<>();
    protected String authStatePath = "";
    protected String logPath = "";
    protected final Map<Integer, DataDescriptor> descriptors = new HashMap<>();
    protected final FaceRecognizerState faceState = new FaceRecognizerState();
    protected final VoiceRecognizerState voiceState = new VoiceRecognizerState();
    protected File sessionImages;
    protected int loggedFrames;

    public void load(String[] modelAssets, byte[] enrollment) {
        modes = 0;
        for (String asset : modelAssets) {
            String name = new File(asset).getName();
            if (name.startsWith("face-")) {
                modes |= FACE;
            } else if (name.startsWith("voice-")) {
                modes |= VOICE;
            }
        }
        users = readUsers(enrollment);
    }

    /** A missing file throws a RuntimeException wrapping the FileNotFoundException. */
    public void load(String[] modelAssets, String enrollmentPath) {
        File file = new File(enrollmentPath);
        try {
            if (!file.isFile()) {
                throw new FileNotFoundException(enrollmentPath);
            }
            load(modelAssets, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getUsers() {
        return users.keySet().toArray(new String[0]);
    }

    public void setCurrUser(String user) {
        currUser = user;
    }

    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public void setAuthStatePath(String path) {
        authStatePath = path;
    }

    public void setLogPath(String path) {
        logPath = path == null ? "" : path;
    }

    public void setModeDescriptor(int mode, DataDescriptor descriptor) {
        descriptors.put(mode, descriptor);
    }

    public FaceRecognizerState getFaceRecognizerState() {
        return faceState;
    }

    public VoiceRecognizerState getVoiceRecognizerState() {
        return voiceState;
    }

    /** Starts a session: clears what the last one saw and opens its log folder. */
    public synchronized void start() {
        faceState.reset();
        voiceState.reset();
        startSession();
        sessionImages = null;
        loggedFrames = 0;
        if (logPath.length() > 0) {
            String name;
            synchronized (MultiRecognizer.class) {
                name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                        + String.format(Locale.US, "_%04d", sessionCounter++ % 10000);
            }
            sessionImages = new File(new File(logPath, name), "images");
            if (!sessionImages.mkdirs()) {
                throw new RuntimeException("Cannot create the session log " + sessionImages);
            }
        }
    }

    public synchronized void stop() {
        sessionImages = null;
    }

    /** Mode 2: one frame as the mode's ImageDescriptor says. Mode 1: PCM audio. */
    public synchronized void processData(int mode, long timestampMS, byte[] data) {
        if (mode == FACE) {
            DataDescriptor d = descriptors.get(FACE);
            if (!(d instanceof ImageDescriptor)) {
                throw new IllegalStateException("no image descriptor for mode 2");
            }
            float[] signature = faceState.analyse(data, (ImageDescriptor) d);
            if (signature != null) {
                logFrame(data, (ImageDescriptor) d);
                onFaceSignature(signature);
            }
        } else if (mode == VOICE) {
            DataDescriptor d = descriptors.get(VOICE);
            List<float[]> utterances = voiceState.analyse(data, d instanceof AudioDescriptor ? (AudioDescriptor) d : null);
            for (float[] signature : utterances) {
                onVoiceSignature(signature);
            }
        }
    }

    /** Frees the engine's data. */
    public synchronized void delete() {
        users.clear();
        startSession();
    }

    protected void startSession() {
    }

    protected void onFaceSignature(float[] signature) {
    }

    protected void onVoiceSignature(float[] signature) {
    }

    protected boolean usesMode(int mode) {
        return (modes & mode) == mode;
    }

    private void logFrame(byte[] data, ImageDescriptor d) {
        if (sessionImages == null || loggedFrames >= LOGGED_FRAMES) {
            return;
        }
        File file = new File(sessionImages, String.format(Locale.US, "frame_%04d.bmp", loggedFrames++));
        try {
            Files.write(file.toPath(), smma.toBmp(data, d));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The per-user data of an enrollment: summed signatures and how many went into each. */
    protected static class UserModel {
        float[] face, voice;
        int faceCount, voiceCount;

        float[] mean(float[] sum, int count) {
            float[] mean = new float[sum.length];
            for (int i = 0; i < sum.length; i++) {
                mean[i] = sum[i] / count;
            }
            return mean;
        }

        void add(UserModel other) {
            if (other.faceCount > 0) {
                face = other.face.clone();
                faceCount = other.faceCount;
            }
            if (other.voiceCount > 0) {
                voice = other.voice.clone();
                voiceCount = other.voiceCount;
            }
        }
    }

    protected static void accumulate(UserModel model, float[] signature, boolean face) {
        float[] sum = face ? model.face : model.voice;
        if (sum == null) {
            sum = new float[signature.length];
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] += signature[i];
        }
        if (face) {
            model.face = sum;
            model.faceCount++;
        } else {
            model.voice = sum;
            model.voiceCount++;
        }
    }

    protected static Map<String, UserModel> readUsers(byte[] bytes) {
        Map<String, UserModel> result = new LinkedHashMap<>();
        if (bytes == null || bytes.length == 0) {
            return result;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("not an enrollment");
            }
            for (int n = in.readInt(); n > 0; n--) {
                UserModel model = new UserModel();
                String name = in.readUTF();
                model.faceCount = in.readInt();
                model.face = readFloats(in);
                model.voiceCount = in.readInt();
                model.voice = readFloats(in);
                result.put(name, model);
            }
        } catch (IOException e) {
            throw new RuntimeException("Invalid enrollment data", e);
        }
        return result;
    }

    protected static byte[] writeUsers(Map<String, UserModel> users) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(MAGIC);
            out.writeInt(users.size());
            for (Map.Entry<String, UserModel> entry : users.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().faceCount);
                writeFloats(out, entry.getValue().face);
                out.writeInt(entry.getValue().voiceCount);
                writeFloats(out, entry.getValue().voice);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static float[] readFloats(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }

    private static void writeFloats(DataOutputStream out, float[] values) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeFloat(values[i]);
        }
    }
}
