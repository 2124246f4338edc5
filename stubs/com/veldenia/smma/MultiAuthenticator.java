/*
 * Stand-in for the SMMA recognition engine's MultiAuthenticator (a SWIG proxy of the native
 * library libsmma, which no registry serves). Authentication compares this session's signatures
 * (see MultiRecognizer) with each enrolled user's: the mean of the good face frames, once there
 * are FACE_FRAMES of them, by correlation; each good utterance by cosine similarity. A user
 * matches a mode when the similarity reaches the security level's threshold (or 1 - FRR when one
 * is set for the mode); with the liveness challenge on, face matches only after the challenge
 * succeeded. Combination method 0 takes either mode's user, 1 needs both modes to match the same
 * user. getAuthenticationResult().getUser() stays "" until a user is authenticated.
 */
package com.veldenia.smma;

import java.util.HashMap;
import java.util.Map;

public class MultiAuthenticator extends MultiRecognizer {
    static final int FACE_FRAMES = 5;
    static final float[] FACE_THRESHOLDS = {0.80f, 0.85f, 0.90f, 0.93f, 0.96f};
    static final float[] VOICE_THRESHOLDS = {0.85f, 0.90f, 0.93f, 0.96f, 0.98f};
    static final float[] FAR = {1e-2f, 1e-3f, 1e-4f, 1e-5f, 1e-6f};

    private int securityLevel = 2;
    private int combinationMethod;
    private final Map<Integer, Float> frr = new HashMap<>();
    private AuthenticationResult result = new AuthenticationResult(new int[0]);
    private UserModel session = new UserModel();
    private String faceUser, voiceUser;

    public MultiAuthenticator() {
    }

    /** Authentication needs an enrollment with at least one user. */
    @Override
    public void load(String[] modelAssets, byte[] enrollment) {
        super.load(modelAssets, enrollment);
        if (users.isEmpty()) {
            throw new RuntimeException("no users enrolled");
        }
        startSession();
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public void setCombinationMethod(int combinationMethod) {
        this.combinationMethod = combinationMethod;
    }

    public float getSecurityFAR(int mode) {
        return FAR[level()];
    }

    public void setSecurityFRR(int mode, float falseRejectRate) {
        frr.put(mode, falseRejectRate);
    }

    public synchronized AuthenticationResult getAuthenticationResult() {
        return result;
    }

    @Override
    protected void startSession() {
        session = new UserModel();
        faceUser = voiceUser = null;
        int[] resultModes = modes == 3 ? new int[]{VOICE, FACE, 3} : modes == 0 ? new int[0] : new int[]{modes};
        result = new AuthenticationResult(resultModes);
    }

    @Override
    protected void onFaceSignature(float[] signature) {
        accumulate(session, signature, true);
        if (session.faceCount < FACE_FRAMES) {
            return;
        }
        if (faceState.getUseLivenessChallenge() && !faceState.getFaceLivenessChallengeState().isSucceeded()) {
            return;
        }
        faceUser = bestUser(session.mean(session.face, session.faceCount), true, threshold(FACE, FACE_THRESHOLDS));
        decide();
    }

    @Override
    protected void onVoiceSignature(float[] signature) {
        voiceUser = bestUser(signature, false, threshold(VOICE, VOICE_THRESHOLDS));
        voiceState.done = true;
        decide();
    }

    private void decide() {
        result.set(FACE, faceUser != null);
        result.set(VOICE, voiceUser != null);
        String user;
        if (modes == 3 && combinationMethod != 0) {
            user = faceUser != null && faceUser.equals(voiceUser) ? faceUser : null;
        } else {
            user = faceUser != null ? faceUser : voiceUser;
        }
        result.set(3, user != null);
        result.setUser(user);
    }

    private String bestUser(float[] signature, boolean face, float threshold) {
        String best = null;
        float bestScore = threshold;
        for (Map.Entry<String, UserModel> entry : users.entrySet()) {
            UserModel model = entry.getValue();
            int count = face ? model.faceCount : model.voiceCount;
            if (count == 0) {
                continue;
            }
            float[] enrolled = model.mean(face ? model.face : model.voice, count);
            float score = face ? correlation(signature, enrolled) : cosine(signature, enrolled);
            if (score >= bestScore) {
                best = entry.getKey();
                bestScore = score;
            }
        }
        return best;
    }

    private float threshold(int mode, float[] thresholds) {
        Float rate = frr.get(mode);
        return rate != null ? Math.max(0f, Math.min(1f, 1f - rate)) : thresholds[level()];
    }

    private int level() {
        return Math.max(0, Math.min(FAR.length - 1, securityLevel));
    }

    static float cosine(float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }

    static float correlation(float[] a, float[] b) {
        return cosine(centred(a), centred(b));
    }

    private static float[] centred(float[] v) {
        float mean = 0;
        for (float x : v) {
            mean += x;
        }
        mean /= v.length;
        float[] result = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = v[i] - mean;
        }
        return result;
    }
}
