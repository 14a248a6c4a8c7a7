/*
 * Converts strings to URL-safe Base64 and back through Guava, and to an MD5 hex digest through
 * Commons Codec. Encoding and hashing return null when StringUtil.isValid rejects the input, while
 * decoding has no such check and lets decode errors propagate to the caller. main only prints
 * sample results to the console.
 */
package com.renvalor.util;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {

	public static String base64Encode(String input){
		if (!StringUtil.isValid(input))	return null;
		// The UTF-8 bytes are encoded with the URL alphabet, which uses '-' and '_' in place of
		// '+' and '/'. This matches the UTF-8 decoding in base64Decode.
		return BaseEncoding.base64Url().encode(input.getBytes(Charsets.UTF_8));
	}
	
	//Decoding
	public static String base64Decode(String input) throws Exception{
		return new String(BaseEncoding.base64Url().decode(input), "utf-8");
	}
	
	public static String md5Hex(String input) {
		if(!StringUtil.isValid(input))	return null;
		return DigestUtils.md5Hex(input);
	}
	
	public static void main(String[] args) throws Exception{
		List<String> str = new ArrayList<String>(3);
		String str1 = new String("Hello World"); 
	    String str2 = new String("Hello World"); 
	    System.out.println(str1.equals(str2)); 
	    // Prints false, whereas the line above prints true: the two new String objects have equal
	    // content but are distinct references.
	    System.out.println(str1 == str2);
	    System.out.println("Decoded:" + base64Decode("L3RtcC91cGxvYWQvL3NoYXJlZC8yMDIwLTMtMzAvd29uZGVyZnVsLmdjLS0wLTE5LTIy"));
	    
	    //Get the TimeZone of a Calendar instance
	    Calendar calendar = Calendar.getInstance();
	    TimeZone tz = calendar.getTimeZone();
	    System.out.println("Calendar Timezone: " + tz);
	    
	    Date date = new Date();
	    System.out.println("Calendar Timezone: " + date.getHours());
	}
}
