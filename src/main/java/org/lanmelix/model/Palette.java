package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-5 record: low-resolution binary fingerprint image.
 */
public class Palette extends BaseRecord {
}
