/*
 * Base detector that stores an id bit and a display name and answers every level by calling
 * detect(), left to subclasses.
 */
package com.telrinia.detect.checks.detector;

import com.telrinia.detect.checks.DetectionResult;

public abstract class AbstractCheck implements Detector{

    private int checkId;//检测器的具体实现ID
    private String checkName;//检测器的名称

    public  AbstractCheck(int checkId , String checkName){
        this.checkId = checkId;
        this.checkName = checkName;
    }

    @Override
    public DetectionResult detectWithLevel(int level) {
        return this.detect();
    }

    @Override
    public int getId() {
        return checkId;
    }

    @Override
    public String getName() {
        return checkName;
    }



}
