package io.cyrizo.detective;

import java.util.regex.Pattern;

/** A dotted Java name such as "com.acme.OrderService" or "c.a.OrderService". */
public class ClassNameDetective {
	private static final Pattern CLASS_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)+");

	public static boolean doDetect(String text) {
		return text != null && CLASS_NAME.matcher(text.trim()).matches();
	}
}
