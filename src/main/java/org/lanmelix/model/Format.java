package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

/**
 * Type-10 record: facial and SMT image.
 */
public class Format extends BaseRecord {
}
