package org.lanmelix.core.base;

import java.util.TreeMap;

/**
 * The fields of a logical record by field number (1 is the logical record length), as read:
 * binary header values as decimal text, tagged values with their subfield and item separators.
 */
public class RawChunk extends org.lanvitec.impl.record.RawChunk {
    private final TreeMap<Integer, String> fields = new TreeMap<>();

    public String getField(int number) {
        return fields.get(number);
    }

    public void setField(int number, String value) {
        fields.put(number, value);
    }
}
