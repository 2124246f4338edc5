package org.lanmelix.model;

import org.lanmelix.core.base.PrintRecord;

/**
 * Type-17 record: iris image.
 */
public class Extra extends PrintRecord {
}
