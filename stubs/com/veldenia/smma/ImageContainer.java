/*
 * Stand-in for the SMMA recognition engine's ImageContainer (native library libsmma, which no
 * registry serves): an image's descriptor with its pixel data.
 */
package com.veldenia.smma;

public class ImageContainer {
    private final ImageDescriptor descriptor;
    private final byte[] data;

    ImageContainer(ImageDescriptor descriptor, byte[] data) {
        this.descriptor = descriptor;
        this.data = data;
    }

    public ImageDescriptor getImageDescriptor() {
        return descriptor;
    }

    public byte[] getData() {
        return data;
    }
}
