package com.renvalor.common.entity;

/**
 * UserType is an enum of user account types.
 */
public enum UserType {BASIC, PREMIUM, PREMIUM_PP; 
	
	/**
	 * Case-insensitive lookup; returns null for null or unknown values.
	 */
	public static UserType lineantValueOf(String userTypeString){
		if (userTypeString == null){
			return null;
		}else if (userTypeString.equalsIgnoreCase(BASIC.toString())) {
			return BASIC;
		}else if (userTypeString.equalsIgnoreCase(PREMIUM.toString())){
			return PREMIUM;
		}else if (userTypeString.equalsIgnoreCase(PREMIUM_PP.toString())){
			return PREMIUM_PP;
		}else{
			return null;
		}
	}
}
