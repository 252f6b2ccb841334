// Stand-in for the chenai util library's StringUtil: string checks the app uses.
package org.chenai.util;

public class StringUtil {

	/** An 11-digit mainland mobile number: 1, then 3-9, then nine digits. */
	public static boolean isPhoneNum(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}
