/*
 * Stores a Component as its delegate and keeps a DetectionEngine reference; nothing in this class
 * reads either field.
 */
package com.telrinia.detect.core;

import com.telrinia.detect.checks.DetectionEngine;

//操作管理
public class DetectionWrapper extends AbstractHolder {

    private DetectionEngine engine;

    public DetectionWrapper(Component component, DetectionEngine engine) {
        super(component);
        this.engine = engine;
    }
}
