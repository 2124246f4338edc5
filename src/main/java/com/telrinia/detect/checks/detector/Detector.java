/*
 * Contract for one device check: an id and a name, plus a detect call with or without a level.
 */
package com.telrinia.detect.checks.detector;

import com.telrinia.detect.checks.DetectionResult;

public interface Detector {

    int getId();

    String getName();

    DetectionResult detect();

    DetectionResult detectWithLevel(int level);

}
