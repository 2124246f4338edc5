package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-3 record: low-resolution grayscale fingerprint image.
 */
public class Frame extends BaseRecord {
}
