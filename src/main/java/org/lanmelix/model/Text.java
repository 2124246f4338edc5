package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-6 record: high-resolution binary fingerprint image.
 */
public class Text extends BaseRecord {
}
