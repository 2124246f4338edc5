/*
 * Adds no fields or methods, so it carries only the state it inherits from BaseRecord.
 */
package org.lanmelix.model;

import org.lanmelix.core.base.BaseRecord;

public class ImageRecordSubtype extends BaseRecord {

}
