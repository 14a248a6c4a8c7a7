package com.renvalor.ycrash.entity.top;

/**
 * The CPU time categories of top's %Cpu(s) line, named as top prints them.
 */
public enum CPUType {
	us, sy, ni, id, wa, hi, si, st
}
