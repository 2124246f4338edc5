package com.veldenia.smma.session.dataprovider;

import com.veldenia.smma.DataDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of recognition data (camera frames, audio). Listeners hear when it is ready, when it
 * is released, when it fails, and each block of data with the provider's mode (1 audio, 2 camera),
 * on whatever thread the provider uses.
 */
public abstract class RecognizerDataProvider {
    protected final List<RecognitionDataListener> _listeners = new CopyOnWriteArrayList<>();

    /** 1 for audio, 2 for camera frames. */
    public abstract int getMode();

    public abstract DataDescriptor getDataDescriptor();

    public abstract void start();

    /** Stops the provider; listeners then hear onDataProviderReleased, even if it never started. */
    public abstract void stop();

    /** A listener added twice is kept once. */
    public void addListener(RecognitionDataListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeListener(RecognitionDataListener listener) {
        _listeners.remove(listener);
    }

    protected void notifyReady() {
        for (RecognitionDataListener l : _listeners) {
            l.onDataProviderReady(this);
        }
    }

    protected void notifyReleased() {
        for (RecognitionDataListener l : _listeners) {
            l.onDataProviderReleased(this);
        }
    }

    protected void notifyErrored(DataProviderError error) {
        for (RecognitionDataListener l : _listeners) {
            l.onDataProviderErrored(this, error);
        }
    }

    protected void notifyListeners(byte[] data, int mode) {
        for (RecognitionDataListener l : _listeners) {
            l.onRecognitionData(data, mode);
        }
    }

    public enum DataProviderError {
        /** The device could not be opened. */
        UNAVAILABLE,
        /** The device failed while in use. */
        FAILED
    }

    public interface RecognitionDataListener {
        void onRecognitionData(byte[] data, int mode);

        void onDataProviderReady(RecognizerDataProvider dataProvider);

        void onDataProviderReleased(RecognizerDataProvider dataProvider);

        void onDataProviderErrored(RecognizerDataProvider dataProvider, DataProviderError error);
    }
}
