/*
 * Two input checks: text that is not blank, and the mainland mobile number format.
 */
package com.velverio.jcsr.util;

import java.util.regex.Pattern;

public class InfoCheckUtil {
	/** 大陆手机号: 1 开头, 第二位 3-9, 共 11 位 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isNotNull(String text) {
		// Text of only whitespace counts as empty.
		return text != null && text.trim().length() > 0;
	}

	public static boolean checkPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}
}
