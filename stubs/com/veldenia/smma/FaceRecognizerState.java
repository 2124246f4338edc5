/*
 * Stand-in for the SMMA recognition engine's FaceRecognizerState (native library libsmma, which no
 * registry serves). It looks at the luma of each frame fed to the engine through an 8x8 grid of
 * cell means: brightness gives the light status, contrast the face status, and the normalised
 * grid is the frame's signature. There is no face detector: a frame with enough contrast in
 * enough light counts as a good face frame. Statuses keep the range 0..3 the feedback views map:
 * 0 nothing seen yet, 1 good, 2 poor, 3 bad (too dark, nothing to see).
 */
package com.veldenia.smma;

public class FaceRecognizerState {
    static final int GRID = 8;
    /** Brightness (0..1) below which the light is too low (3) or low (2). */
    static final float DARK = 0.15f, DIM = 0.3f;
    /** Standard deviation of the grid (luma levels) below which nothing (3) or too little (2) shows. */
    static final float FLAT = 8f, POOR = 16f;
    /** With liveness on, the mean change from the previous frame a live face shows at least. */
    static final float STILL = 0.5f;

    private int faceStatus;
    private int lightStatus;
    private float brightness;
    private boolean useLiveness;
    private boolean useLivenessChallenge;
    private final FaceLivenessChallengeState challengeState = new FaceLivenessChallengeState();
    private float[] previousGrid;

    public int getFaceStatus() {
        return faceStatus;
    }

    public int getLightStatus() {
        return lightStatus;
    }

    public float getBrightness() {
        return brightness;
    }

    public boolean getUseLivenessChallenge() {
        return useLivenessChallenge;
    }

    public void setUseLiveness(boolean useLiveness) {
        this.useLiveness = useLiveness;
    }

    public void setUseLivenessChallenge(boolean useLivenessChallenge) {
        this.useLivenessChallenge = useLivenessChallenge;
    }

    public FaceLivenessChallengeState getFaceLivenessChallengeState() {
        return challengeState;
    }

    void reset() {
        faceStatus = lightStatus = 0;
        brightness = 0;
        previousGrid = null;
        challengeState.reset();
    }

    /**
     * Analyses one frame and returns its signature (64 values, mean 0, deviation 1) when it is a
     * good face frame, or null.
     */
    float[] analyse(byte[] data, ImageDescriptor descriptor) {
        float[] grid = lumaGrid(data, descriptor);
        float mean = 0;
        for (float v : grid) {
            mean += v;
        }
        mean /= grid.length;
        float variance = 0;
        float cx = 0, cy = 0, weight = 0, min = 255;
        for (float v : grid) {
            variance += (v - mean) * (v - mean);
            min = Math.min(min, v);
        }
        float deviation = (float) Math.sqrt(variance / grid.length);
        for (int i = 0; i < grid.length; i++) {
            float w = grid[i] - min;
            cx += w * ((i % GRID) + 0.5f) / GRID;
            cy += w * ((i / GRID) + 0.5f) / GRID;
            weight += w;
        }
        brightness = mean / 255f;
        lightStatus = brightness < DARK ? 3 : brightness < DIM ? 2 : 1;
        faceStatus = deviation < FLAT ? 3 : deviation < POOR ? 2 : 1;
        if (useLiveness && faceStatus == 1 && previousGrid != null && meanChange(grid, previousGrid) < STILL) {
            faceStatus = 2; // a still picture, not a live face
        }
        previousGrid = grid;
        boolean good = faceStatus == 1 && lightStatus != 3;
        if (useLivenessChallenge && good && weight > 0) {
            challengeState.update(cx / weight - 0.5f, cy / weight - 0.5f);
        }
        if (!good) {
            return null;
        }
        float[] signature = new float[grid.length];
        for (int i = 0; i < grid.length; i++) {
            signature[i] = (grid[i] - mean) / deviation;
        }
        return signature;
    }

    private static float meanChange(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /** Mean luma of each cell of an 8x8 grid over the frame. */
    static float[] lumaGrid(byte[] data, ImageDescriptor d) {
        int rows = d.getRows(), cols = d.getCols();
        if (rows <= 0 || cols <= 0 || data.length < rows * cols) {
            throw new IllegalArgumentException("frame does not match its descriptor " + cols + "x" + rows);
        }
        int bytesPerPixel = d.imageType == ImageDescriptor.IMAGE_TYPE_NV21 ? 1 : data.length / (rows * cols);
        float[] sums = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < rows; y += 2) {
            int cellRow = y * GRID / rows * GRID;
            for (int x = 0; x < cols; x += 2) {
                int p = (y * cols + x) * bytesPerPixel;
                int luma;
                if (bytesPerPixel >= 3) {
                    luma = ((data[p] & 0xff) + (data[p + 1] & 0xff) + (data[p + 2] & 0xff)) / 3;
                } else {
                    luma = data[p] & 0xff;
                }
                int cell = cellRow + x * GRID / cols;
                sums[cell] += luma;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        }
        return sums;
    }
}
