// Stand-in for the chenai util library's Base64Coder: standard Base64 (no line breaks) as chars.
package org.chenai.util;

public class Base64Coder {

	public static char[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
