package com.veldenia.audio;

import android.media.AudioFormat;

public class AudioUtil {
    /**
     * Bytes per sample of an AudioFormat encoding.
     */
    public static int getSampleSizeFromAudioFormat(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_DEFAULT:
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 3;
            case AudioFormat.ENCODING_PCM_32BIT:
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                throw new IllegalArgumentException("Not a PCM encoding: " + encoding);
        }
    }
}
