/*
 * Records the times of one collection: user, sys and real as primitives, plus optional STW and
 * concurrent totals and a list of per-phase STW times. addGCTime folds another GCTime into this
 * one, so a caller can build a running total. howManyFieldsSet reports how many of the three
 * primitive times are positive. equals and hashCode compare the five scalar times and ignore
 * phaseSTWTimes.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class GCTime {
	
	private float userTime;
	private float sysTime;
	private float realTime; 
	/**
	 * STWTime and concurrentTime are boxed so that null can stand for never set, which addGCTime
	 * treats differently from a real 0.
	 */
	private Float STWTime;
	private Float concurrentTime;
	/**
	 * Created lazily by addPhaseSTWTimes and stays null until the first call.
	 */
	private List<Float> phaseSTWTimes;
	
	public GCTime() {
	}

	public GCTime(float realTime) {
		this.realTime = realTime;
	}
	
	public GCTime(float userTime, float sysTime, float realTime) {
		this.userTime = userTime;
		this.sysTime = sysTime;
		this.realTime = realTime;
	}
	
	/**
	 * Delegates the three primitive times to the three-argument constructor, then stores the two
	 * optional values, which may be null.
	 */
	public GCTime(float userTime, float sysTime, float realTime, Float STWTime, Float concurrentTime) {
		this(userTime, sysTime, realTime);
		this.STWTime = STWTime;
		this.concurrentTime = concurrentTime;
	}

	public void addGCTime(GCTime newGCTime) {
		// A null argument leaves this object unchanged.
		if(newGCTime == null) {
			return;
		}
		// The primitives are always summed; the argument's phaseSTWTimes are not merged.
		this.userTime += newGCTime.getUserTime();
		this.sysTime += newGCTime.getSysTime();
		this.realTime += newGCTime.getRealTime();
		
		//Calculate STW and Concurrent time if newGC has either of them
		if(newGCTime.getConcurrentTime() != null) {
			// A null running total counts as 0 only when the incoming value exists. For example,
			// null plus 1.5 gives 1.5, 2.0 plus null stays 2.0, and null plus null stays null.
			this.concurrentTime = (this.concurrentTime == null ? 0F : this.concurrentTime) + newGCTime.getConcurrentTime();
		}
		
		if(newGCTime.getSTWTime() != null) {
			this.STWTime = (this.STWTime == null ? 0F : this.STWTime) + newGCTime.getSTWTime();
		}
	}
	
	/**
	 * Appends in call order; a null argument is stored as a null element.
	 */
	public void addPhaseSTWTimes(Float phasePauseTime) {
		if(phaseSTWTimes == null) {
			phaseSTWTimes = new ArrayList<>();
		}
		phaseSTWTimes.add(phasePauseTime);
	}
	
	/**
	 * Counts user, sys and real values strictly above 0, so zero, negative and NaN values are
	 * skipped; user 0.12, sys 0 and real 0.05 give 2.
	 */
	public int howManyFieldsSet() {
		int counter = 0;
		try {
			if (this.userTime > 0) counter++;
			if (this.sysTime > 0) counter++;
			if (this.realTime > 0) counter++;
		}catch (Exception e) {
			//do nothing with the exception
		}
		return counter;
	}
	
	/**
	 * Omits phaseSTWTimes; unset STW or concurrent values print as null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GCTime [user=");
		builder.append(userTime);
		builder.append(", sys=");
		builder.append(sysTime);
		builder.append(", real=");
		builder.append(realTime);
		builder.append(", STW=");
		builder.append(STWTime);
		builder.append(", concurrent=");
		builder.append(concurrentTime);
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((STWTime == null) ? 0 : STWTime.hashCode());
		result = prime * result + ((concurrentTime == null) ? 0 : concurrentTime.hashCode());
		result = prime * result + Float.floatToIntBits(realTime);
		result = prime * result + Float.floatToIntBits(sysTime);
		result = prime * result + Float.floatToIntBits(userTime);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GCTime other = (GCTime) obj;
		if (STWTime == null) {
			if (other.STWTime != null)
				return false;
		} else if (!STWTime.equals(other.STWTime))
			return false;
		if (concurrentTime == null) {
			if (other.concurrentTime != null)
				return false;
		} else if (!concurrentTime.equals(other.concurrentTime))
			return false;
		// floatToIntBits makes NaN equal to NaN and 0.0 unequal to -0.0, matching how hashCode
		// mixes the same bits.
		if (Float.floatToIntBits(realTime) != Float.floatToIntBits(other.realTime))
			return false;
		if (Float.floatToIntBits(sysTime) != Float.floatToIntBits(other.sysTime))
			return false;
		if (Float.floatToIntBits(userTime) != Float.floatToIntBits(other.userTime))
			return false;
		return true;
	}


	/**
	 * @return the userTime
	 */
	public float getUserTime() {
		return userTime;
	}
	
	/**
	 * @param userTime the userTime to set
	 */
	public void setUserTime(float userTime) {
		this.userTime = userTime;
	}
	
	/**
	 * @return the sysTime
	 */
	public float getSysTime() {
		return sysTime;
	}
	
	/**
	 * @param sysTime the sysTime to set
	 */
	public void setSysTime(float sysTime) {
		this.sysTime = sysTime;
	}
	
	/**
	 * @return the realTime
	 */
	public float getRealTime() {
		return realTime;
	}
	
	/**
	 * @param realTime the realTime to set
	 */
	public void setRealTime(float realTime) {
		this.realTime = realTime;
	}
	
	/**
	 * @return the STWTime
	 */
	public Float getSTWTime() {
		return STWTime;
	}
	
	/**
	 * @param pauseTime the pauseTime(STW) to set
	 */
	public void setSTWTime(Float pauseTime) {
		this.STWTime = pauseTime;
	}
	
	/**
	 * @param pauseTime the pauseTime(STW) to set
	 * @param concurrentTime the concurrentTime to set
	 */
	public void setSTWConcurrentTime(Float pauseTime, Float concurrentTime) {
		// Overwrites both values, including with null, rather than accumulating them the way
		// addGCTime does.
		this.STWTime = pauseTime;
		this.concurrentTime = concurrentTime;
	}

	/**
	 * @return the concurrentTime
	 */
	public Float getConcurrentTime() {
		return concurrentTime;
	}
	
	/**
	 * @param concurrentTime the concurrentTime to set
	 */
	public void setConcurrentTime(Float concurrentTime) {
		this.concurrentTime = concurrentTime;
	}

	/**
	 * @return the phaseSTWTimes
	 */
	public List<Float> getPhaseSTWTimes() {
		return phaseSTWTimes;
	}

	/**
	 * @param phaseSTWTimes the phaseSTWTimes to set
	 */
	public void setPhaseSTWTimes(List<Float> phaseSTWTimes) {
		this.phaseSTWTimes = phaseSTWTimes;
	}

	
}
