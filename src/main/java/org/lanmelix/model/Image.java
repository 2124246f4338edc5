package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-4 record: high-resolution grayscale fingerprint image.
 */
public class Image extends BaseRecord {
}
