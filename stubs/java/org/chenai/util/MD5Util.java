// Stand-in for the chenai util library's MD5Util: lower-case hex MD5 of a string's UTF-8 bytes.
package org.chenai.util;

import java.security.MessageDigest;

public class MD5Util {

	public static String getMD5String(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
