package org.lanmelix.core.base;

/**
 * A record that carries image data (the binary tail of types 3 to 8, field 999 of tagged types).
 */
public class BaseRecord extends RawChunk {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
