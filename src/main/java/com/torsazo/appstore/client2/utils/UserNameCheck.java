/*
 * Checks a user name as an email address or as an 11-digit mobile number starting with 1 and a
 * second digit from 3 to 9; null never matches.
 */
package com.torsazo.appstore.client2.utils;

import java.util.regex.Pattern;

/**
 * 用户名校验：邮箱或手机号
 */
public class UserNameCheck {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isEmail(String name) {
		return name != null && EMAIL.matcher(name).matches();
	}

	public static boolean isMobileNO(String name) {
		return name != null && MOBILE.matcher(name).matches();
	}

}
