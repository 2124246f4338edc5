/*
 * Stand-in for the SMMA recognition engine's AudioDescriptor (native library libsmma, which no
 * registry serves). Describes the PCM audio fed to the engine (little-endian integer samples).
 */
package com.veldenia.smma;

public class AudioDescriptor extends DataDescriptor {
    final int sampleRate;
    final int sampleSizeBytes;
    final int channelCount;

    public AudioDescriptor(int sampleRate, int sampleSizeBytes, int channelCount) {
        this.sampleRate = sampleRate;
        this.sampleSizeBytes = sampleSizeBytes;
        this.channelCount = channelCount;
    }
}
