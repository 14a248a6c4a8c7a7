package com.renvalor.hserrpid;

/** Kind of a CrashReason. The code names no kinds yet. */
public enum ReasonType {
}
