package org.lanmelix.model;

import org.lanmelix.core.base.RawChunk;

/**
 * Type-9 record: minutiae data.
 */
public class Stream extends RawChunk {
}
