/*
 * Value object for one detection outcome: a rooted flag, a description and the name of the method
 * that decided. Static factories build the common cases, and equals and hashCode compare all three
 * fields, null-safely.
 */
package com.telrinia.detect.checks;

public class DetectionResult {
    private boolean rooted;
    private  String  description;
    private  String methodName;
    /**
     * Leaves rooted false and both strings null, which equals the result of unrooted().
     */
    public  DetectionResult(){

    }
    public DetectionResult(String methodName, boolean rooted, String description) {
        this.rooted = rooted;
        this.description = description;
        this.methodName = methodName;
    }

    public boolean isRooted() {
        return this.rooted;
    }

    /**
     * Used by detectors that found evidence; the description explains what was seen.
     */
    public static DetectionResult rooted(String methodName, String description) {
        return   new DetectionResult(methodName,true,description);
    }

    /**
     * Carries no method name, so it differs under equals from notRooted(name), which records which
     * detector ran.
     */
    public static DetectionResult unrooted() {
        return   new DetectionResult(null,false,null);
    }

    public static DetectionResult notRooted(String methodName) {
        return  new DetectionResult(methodName,false,null);
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a DetectionResult, then
     * compares rooted, description and methodName, treating two nulls as equal.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null &&  (this.getClass()) == o.getClass()) {
            DetectionResult other = (DetectionResult)o;
            if(this.rooted != other.rooted) {
                return false;
            } else {
                if(this.description != null) {
                    if(!this.description.equals(other.description)) {
                        return false;
                    }
                } else if(other.description != null) {
                    return false;
                }

                if(this.methodName != null) {
                    return this.methodName.equals(other.methodName);
                } else {
                    return other.methodName == null;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for rooted and folds in each string's hash with multiplier 31, null
        // counting as 0, so equal results give equal hashes.
        int hash = this.rooted?1:0;
        hash = 31 * hash + (this.description != null?this.description.hashCode():0);
        hash = 31 * hash + (this.methodName != null?this.methodName.hashCode():0);
        return hash;
    }

    @Override
    public String toString() {
        // Labels the fields with an m_ prefix under the name RootDetectionResult.
        return "RootDetectionResult{m_rooted=" + this.rooted + ", m_description=\'" + this.description + "\'" + ", m_methodName=\'" + this.methodName + "\'" + "}";
    }
}
