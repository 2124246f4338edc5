/*
 * Extends PrintRecord with four string values: finger/palm position, search position descriptors,
 * print position coordinates and a latent quality metric. Each has a plain getter and setter that
 * store and return the value unchanged, with no parsing, validation or links between them. Each is
 * null until set. No JSON annotations appear here, so a mapper such as Jackson names each value
 * after its accessors.
 */
package org.lanmelix.model;

import org.lanmelix.core.base.PrintRecord;

public class LatentPrintRecord extends PrintRecord {

    public String getFingerPalmPosition() {
        return fingerPalmPosition;
    }

    public void setFingerPalmPosition(String fingerPalmPosition) {
        this.fingerPalmPosition = fingerPalmPosition;
    }

    public String getSearchPositionDescriptors() {
        return searchPositionDescriptors;
    }

    public void setSearchPositionDescriptors(String searchPositionDescriptors) {
        this.searchPositionDescriptors = searchPositionDescriptors;
    }

    public String getPrintPositionCoordinates() {
        return printPositionCoordinates;
    }

    public void setPrintPositionCoordinates(String printPositionCoordinates) {
        this.printPositionCoordinates = printPositionCoordinates;
    }

    public String getLatentQualityMetric() {
        return latentQualityMetric;
    }

    public void setLatentQualityMetric(String latentQualityMetric) {
        this.latentQualityMetric = latentQualityMetric;
    }

    private String fingerPalmPosition;

    private String searchPositionDescriptors;
    private String printPositionCoordinates;
    private String latentQualityMetric;


}
