package com.renvalor.hserrpid.entity;

/** The frame codes of an hs_err_pid file: j interpreted, J compiled, A AOT, v VM stub, V VM, C native. */
public enum FrameType {
	j, J, A, v, V, C
}
