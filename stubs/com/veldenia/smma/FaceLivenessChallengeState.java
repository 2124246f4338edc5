/*
 * Stand-in for the SMMA recognition engine's FaceLivenessChallengeState (native library libsmma,
 * which no registry serves). The challenge asks the face to the centre, then to a number of side
 * targets in turn; the face's position is the brightness centroid of the frames fed to the
 * engine. Status: 0 not started, 1 running, 2 failed, 3 succeeded. Targets: 0 none, 1 centre,
 * 2 up, 3 down, 4 right, 5 left.
 */
package com.veldenia.smma;

public class FaceLivenessChallengeState {
    static final String[] STATUS = {"CHALLENGE_NOT_STARTED", "CHALLENGE_RUNNING", "CHALLENGE_FAILED", "CHALLENGE_SUCCEEDED"};
    static final String[] TARGET = {"NONE", "CENTER", "UP", "DOWN", "RIGHT", "LEFT"};
    static final String[] FEEDBACK = {"NONE", "MOVE_TO_TARGET", "TARGET_HIT"};
    static final String[] FAILURE = {"NONE", "TIMED_OUT"};
    /** The side targets in the order they are asked for. */
    static final int[] SIDE_TARGETS = {2, 4, 3, 5};
    /** Frames allowed to reach a target before the challenge fails. */
    static final int FRAMES_PER_TARGET = 90;
    /** Centroid distance (fraction of the frame) that counts as centred, and as a side hit. */
    static final float CENTER_TOLERANCE = 0.08f, SIDE_DISTANCE = 0.1f;

    private int status, target, feedback, failureStatus;
    private int numberTargets = 3;
    private int targetsHit, framesOnTarget;
    private float originX, originY;

    public int getChallengeStatus() {
        return status;
    }

    public int getChallengeTarget() {
        return target;
    }

    public int getChallengeFeedback() {
        return feedback;
    }

    public int getChallengeFailureStatus() {
        return failureStatus;
    }

    public String getChallengeStatusString() {
        return STATUS[status];
    }

    public String getChallengeTargetString() {
        return TARGET[target];
    }

    public String getChallengeFeedbackString() {
        return FEEDBACK[feedback];
    }

    public String getChallengeFailureStatusString() {
        return FAILURE[failureStatus];
    }

    public void setNumberChallengeTargets(int numberTargets) {
        this.numberTargets = Math.max(0, numberTargets);
    }

    boolean isSucceeded() {
        return status == 3;
    }

    void reset() {
        status = target = feedback = failureStatus = 0;
        targetsHit = framesOnTarget = 0;
    }

    /** One frame with a visible face whose brightness centroid is (x, y), each in -0.5..0.5. */
    void update(float x, float y) {
        if (status == 2 || status == 3) {
            return;
        }
        if (status == 0) {
            status = 1;
            target = 1;
        }
        framesOnTarget++;
        boolean hit;
        if (target == 1) {
            hit = Math.abs(x) < CENTER_TOLERANCE && Math.abs(y) < CENTER_TOLERANCE;
            if (hit) {
                originX = x;
                originY = y;
            }
        } else {
            float dx = x - originX, dy = y - originY;
            switch (target) {
                case 2: hit = dy <= -SIDE_DISTANCE; break;
                case 3: hit = dy >= SIDE_DISTANCE; break;
                case 4: hit = dx >= SIDE_DISTANCE; break;
                default: hit = dx <= -SIDE_DISTANCE; break;
            }
            if (hit) {
                targetsHit++;
            }
        }
        if (hit) {
            feedback = 2;
            framesOnTarget = 0;
            if (target != 1 && targetsHit >= numberTargets || target == 1 && numberTargets == 0) {
                status = 3;
                target = 0;
            } else {
                target = SIDE_TARGETS[targetsHit % SIDE_TARGETS.length];
            }
        } else if (framesOnTarget > FRAMES_PER_TARGET) {
            status = 2;
            failureStatus = 1;
            feedback = 0;
        } else {
            feedback = 1;
        }
    }
}
