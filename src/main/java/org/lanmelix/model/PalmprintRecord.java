/*
 * Extends PrintRecord with a palmprint position and a palmprint quality metric. Both are kept as
 * strings that start null, and their accessors store and return them without any check or
 * conversion.
 */
package org.lanmelix.model;

import org.lanmelix.core.base.PrintRecord;

public class PalmprintRecord extends PrintRecord {


    private String palmprintPosition;
    private String palmprintQualityMetric;

    public String getPalmprintPosition() {
        return palmprintPosition;
    }

    public void setPalmprintPosition(String palmprintPosition) {
        this.palmprintPosition = palmprintPosition;
    }

    public String getPalmprintQualityMetric() {
        return palmprintQualityMetric;
    }

    public void setPalmprintQualityMetric(String palmprintQualityMetric) {
        this.palmprintQualityMetric = palmprintQualityMetric;
    }

}
