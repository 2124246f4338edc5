package org.lanmelix.core.base;

/**
 * A variable-resolution image record (types 13, 14, 15 and 17).
 */
public class PrintRecord extends BaseRecord {
}
