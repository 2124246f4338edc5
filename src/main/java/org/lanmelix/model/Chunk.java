package org.lanmelix.model;

import org.lanmelix.core.base.PrintRecord;

/**
 * Type-14 record: variable-resolution fingerprint image.
 */
public class Chunk extends PrintRecord {
}
