package com.veldenia.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    /**
     * Closes a stream, if there is one. A failure to close is thrown, unless an earlier error is
     * already on its way: then it is only added to that error as suppressed.
     */
    public static void closeStream(Closeable stream, Exception pending) throws IOException {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            if (pending == null) {
                throw e;
            }
            pending.addSuppressed(e);
        }
    }
}
