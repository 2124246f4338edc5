package com.veldenia.smma.session.dataprovider;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.veldenia.smma.AudioDescriptor;
import com.veldenia.smma.DataDescriptor;
import com.veldenia.smma.param.SmmaParams;

/**
 * Microphone-backed provider: records 16 kHz mono 16-bit PCM with AudioRecord on its own thread
 * and passes each block read to listeners with mode 1. A recorder that cannot be set up or
 * started is reported as UNAVAILABLE, a failing read as FAILED.
 */
public class AudioDataProvider extends RecognizerDataProvider {
    protected static final int SAMPLE_RATE = 16000;
    protected static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    protected static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** Bytes per read: 100 ms of audio. */
    protected static final int BLOCK_BYTES = SAMPLE_RATE / 10 * 2;

    protected AudioRecord _audioRecord;
    protected Thread _thread;
    protected volatile boolean _running;

    public AudioDataProvider() {
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public DataDescriptor getDataDescriptor() {
        AudioRecord audioRecord = _audioRecord;
        return audioRecord == null ? new AudioDescriptor(SAMPLE_RATE, 2, 1) : SmmaParams.makeAudioDescriptor(audioRecord);
    }

    @Override
    public void start() {
        AudioRecord audioRecord = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
            if (minBufferSize <= 0) {
                throw new IllegalStateException("no recording at " + SAMPLE_RATE + " Hz");
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    Math.max(minBufferSize, 2 * BLOCK_BYTES));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord not recording");
            }
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            notifyErrored(DataProviderError.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            _audioRecord = audioRecord;
            _running = true;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }, "AudioDataProvider");
            _thread.start();
        }
        notifyReady();
    }

    @Override
    public void stop() {
        boolean idle;
        synchronized (this) {
            _running = false;
            idle = _thread == null;
        }
        // A running recorder reports its release from its thread once the last read returns.
        if (idle) {
            notifyReleased();
        }
    }

    protected void record() {
        byte[] buffer = new byte[BLOCK_BYTES];
        boolean failed = false;
        while (_running) {
            int read = _audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                failed = true;
                break;
            }
            if (read > 0 && _running) {
                if (read < buffer.length) {
                    byte[] part = new byte[read];
                    System.arraycopy(buffer, 0, part, 0, read);
                    notifyListeners(part, 1);
                } else {
                    notifyListeners(buffer, 1);
                }
            }
        }
        _audioRecord.stop();
        _audioRecord.release();
        boolean stopped;
        synchronized (this) {
            _audioRecord = null;
            _thread = null;
            stopped = !_running && !failed;
        }
        if (failed) {
            _running = false;
            notifyErrored(DataProviderError.FAILED);
        } else if (stopped) {
            notifyReleased();
        }
    }
}
