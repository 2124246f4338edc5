/*
 * Stand-in for the SMMA recognition engine's VoiceRecognizerState (native library libsmma, which
 * no registry serves). It splits the PCM audio fed to the engine into 20 ms windows: a window
 * louder than SPEECH_RMS is speech, an utterance ends after 300 ms of non-speech (an endpoint),
 * and an utterance of at least 200 ms of speech whose loudness stands far enough above the
 * background for the quality check level is a good endpoint. The signature of an utterance is
 * its mean spectrum over a few fixed frequencies. Noise status keeps the range 0..3 the feedback
 * views map: 0 nothing heard yet, 1 fine, 2 speak louder, 3 too noisy.
 */
package com.veldenia.smma;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognizerState {
    static final float[] FREQUENCIES = {150, 250, 350, 500, 700, 900, 1200, 1600, 2000, 2500, 3200, 4000};
    static final double SPEECH_RMS = 500, QUIET_SPEECH_RMS = 1200, NOISY_RMS = 300;
    static final int MIN_SPEECH_WINDOWS = 10, END_SILENCE_WINDOWS = 15;
    /** Speech-to-background loudness ratio each quality check level (0..3) asks for. */
    static final double[] MIN_SNR = {1, 2, 3, 4};

    private float energy;
    private long numEndpoints;
    private long numGoodEndpoints;
    boolean done;
    private int noiseStatus;
    private int qualityCheckLevel;

    private double[] window;
    private int windowFill;
    private double noiseRms;
    private boolean inUtterance;
    private int speechWindows, silenceWindows;
    private double speechRmsSum;
    private float[] spectrumSum;

    public float getEnergy() {
        return energy;
    }

    public long getNumEndpoints() {
        return numEndpoints;
    }

    public long getNumGoodEndpoints() {
        return numGoodEndpoints;
    }

    public boolean isDone() {
        return done;
    }

    public int getNoiseStatus() {
        return noiseStatus;
    }

    public void setQualityCheckLevel(int qualityCheckLevel) {
        this.qualityCheckLevel = qualityCheckLevel;
    }

    void reset() {
        energy = 0;
        numEndpoints = numGoodEndpoints = 0;
        done = false;
        noiseStatus = 0;
        window = null;
        windowFill = 0;
        noiseRms = 0;
        inUtterance = false;
    }

    /** Feeds PCM audio; returns the signatures of the good utterances that ended in it. */
    List<float[]> analyse(byte[] data, AudioDescriptor d) {
        int rate = d == null ? 16000 : d.sampleRate;
        int size = d == null ? 2 : Math.max(1, d.sampleSizeBytes);
        int channels = d == null ? 1 : Math.max(1, d.channelCount);
        if (window == null) {
            window = new double[rate / 50];
        }
        List<float[]> utterances = new ArrayList<>();
        int frameBytes = size * channels;
        for (int p = 0; p + frameBytes <= data.length; p += frameBytes) {
            window[windowFill++] = sample(data, p, size);
            if (windowFill == window.length) {
                windowFill = 0;
                float[] signature = endWindow(rate);
                if (signature != null) {
                    utterances.add(signature);
                }
            }
        }
        return utterances;
    }

    /** A little-endian signed sample, scaled to 16 bits. */
    private static double sample(byte[] data, int p, int size) {
        if (size == 1) {
            return ((data[p] & 0xff) - 128) * 256.0;
        }
        int value = (data[p + size - 1]) << 8 | (data[p + size - 2] & 0xff);
        return (short) value;
    }

    private float[] endWindow(int rate) {
        double sum = 0;
        for (double s : window) {
            sum += s * s;
        }
        double rms = Math.sqrt(sum / window.length);
        energy = (float) Math.min(1.0, rms / 8192.0);
        boolean speech = rms >= SPEECH_RMS;
        if (speech) {
            noiseStatus = rms < QUIET_SPEECH_RMS ? 2 : 1;
            if (!inUtterance) {
                inUtterance = true;
                speechWindows = 0;
                speechRmsSum = 0;
                spectrumSum = new float[FREQUENCIES.length];
            }
            speechWindows++;
            silenceWindows = 0;
            speechRmsSum += rms;
            float[] spectrum = spectrum(rate);
            for (int i = 0; i < spectrum.length; i++) {
                spectrumSum[i] += spectrum[i];
            }
            return null;
        }
        noiseRms = noiseRms == 0 ? rms : 0.9 * noiseRms + 0.1 * rms;
        noiseStatus = noiseRms > NOISY_RMS ? 3 : 1;
        if (!inUtterance || ++silenceWindows < END_SILENCE_WINDOWS) {
            return null;
        }
        inUtterance = false;
        numEndpoints++;
        double snr = (speechRmsSum / speechWindows) / Math.max(1.0, noiseRms);
        int level = Math.max(0, Math.min(MIN_SNR.length - 1, qualityCheckLevel));
        if (speechWindows < MIN_SPEECH_WINDOWS || snr < MIN_SNR[level]) {
            return null;
        }
        numGoodEndpoints++;
        for (int i = 0; i < spectrumSum.length; i++) {
            spectrumSum[i] /= speechWindows;
        }
        return spectrumSum;
    }

    /** Goertzel magnitudes of the window at FREQUENCIES, scaled to sum to 1. */
    private float[] spectrum(int rate) {
        float[] result = new float[FREQUENCIES.length];
        float total = 0;
        for (int f = 0; f < FREQUENCIES.length; f++) {
            double coefficient = 2 * Math.cos(2 * Math.PI * FREQUENCIES[f] / rate);
            double s1 = 0, s2 = 0;
            for (double x : window) {
                double s0 = x + coefficient * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            result[f] = (float) Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coefficient * s1 * s2));
            total += result[f];
        }
        for (int f = 0; total > 0 && f < result.length; f++) {
            result[f] /= total;
        }
        return result;
    }
}
