package com.renvalor.hserrpid.entity;

/** Result of an hs_err_pid analysis, passed to crash-reason expressions as "hsErrResult". The code reads no values from it yet. */
public class HsErrPidAnalysisResult {
}
