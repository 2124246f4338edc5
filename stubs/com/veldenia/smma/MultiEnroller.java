/*
 * Stand-in for the SMMA recognition engine's MultiEnroller (a SWIG proxy of the native library
 * libsmma, which no registry serves). Enrolment keeps the signatures of the current user's good
 * face frames and good utterances (see MultiRecognizer) and is done once every mode of the loaded
 * models has enough of them: FACE_FRAMES frames and VOICE_UTTERANCES utterances. The enrollment
 * then holds the user with those signatures, beside the users it was loaded with. The media are
 * the same per-user data, kept apart so that regenerate can rebuild an enrollment from them.
 */
package com.veldenia.smma;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiEnroller extends MultiRecognizer {
    static final int FACE_FRAMES = 10;
    static final int VOICE_UTTERANCES = 3;

    private UserModel session = new UserModel();
    private Map<String, UserModel> media = new LinkedHashMap<>();

    public void loadMedia(byte[] bytes) {
        media = readUsers(bytes);
    }

    /** The media with this session's data once it is done; an empty array when there is none. */
    public synchronized byte[] getMedia() {
        Map<String, UserModel> all = withSession(media);
        return all.isEmpty() ? new byte[0] : writeUsers(all);
    }

    /** The enrollment with this session's user once the session is done. */
    public synchronized byte[] getEnrollment() {
        return writeUsers(withSession(users));
    }

    public synchronized void unEnrollUser(String user) {
        users.remove(user);
        media.remove(user);
    }

    /** Rebuilds an enrollment from media: each user of the media replaces its data in the enrollment. */
    public byte[] regenerate(String[] modelAssets, byte[] mediaBytes, byte[] enrollment, String authStatePath) {
        load(modelAssets, enrollment);
        setAuthStatePath(authStatePath);
        for (Map.Entry<String, UserModel> entry : readUsers(mediaBytes).entrySet()) {
            UserModel model = users.get(entry.getKey());
            if (model == null) {
                users.put(entry.getKey(), entry.getValue());
            } else {
                model.add(entry.getValue());
            }
        }
        return writeUsers(users);
    }

    /** True once every mode of the loaded models has enough good data in this session. */
    public synchronized boolean isDone() {
        return modes != 0
                && (!usesMode(FACE) || session.faceCount >= FACE_FRAMES)
                && (!usesMode(VOICE) || session.voiceCount >= VOICE_UTTERANCES);
    }

    @Override
    protected void startSession() {
        session = new UserModel();
    }

    @Override
    protected void onFaceSignature(float[] signature) {
        if (session.faceCount < FACE_FRAMES) {
            accumulate(session, signature, true);
        }
    }

    @Override
    protected void onVoiceSignature(float[] signature) {
        if (session.voiceCount < VOICE_UTTERANCES) {
            accumulate(session, signature, false);
        }
        voiceState.done = session.voiceCount >= VOICE_UTTERANCES;
    }

    private Map<String, UserModel> withSession(Map<String, UserModel> base) {
        Map<String, UserModel> result = new LinkedHashMap<>(base);
        if (isDone()) {
            UserModel model = new UserModel();
            UserModel old = base.get(currUser);
            if (old != null) {
                model.add(old);
            }
            model.add(session);
            result.put(currUser, model);
        }
        return result;
    }
}
