package com.veldenia.smma.session;

/**
 * Why a recognition session ended. The declaration order ranks the reasons: when parallel states
 * end with different reasons, the session keeps the one declared last, so None comes first.
 */
public enum ExitReason {
    None,
    Completed,
    Aborted,
    TimedOut,
    SilenceTimedOut,
    Perms,
    Error,
    NoEnrollments,
    ExternalAuth,
    ChallengeFail,
    DiskSpace
}
