package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-8 record: signature image.
 */
public class Entry extends BaseRecord {
}
