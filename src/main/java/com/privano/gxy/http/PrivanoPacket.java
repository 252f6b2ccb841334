/*
 * Wraps one server reply as a JSON object, built from a string or from UTF-8 bytes, with readers
 * for its result code and message.
 */
package com.privano.gxy.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回的数据包：整个返回的JSON对象，
 * {"resultCode":0,"resultMsg":"...","body":...}，登录类接口另有sessionID、sessionMemberID。
 */
public class PrivanoPacket extends JSONObject {
	public static final String RESULT_CODE = "resultCode";
	public static final String RESULT_MSG = "resultMsg";

	public PrivanoPacket(String json) throws JSONException {
		super(json);
	}

	public static PrivanoPacket fromJsonString(String json) throws JSONException {
		return new PrivanoPacket(json);
	}

	public static PrivanoPacket fromJsonString(byte[] data) throws JSONException {
		try {
			return new PrivanoPacket(new String(data, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Only reachable if UTF-8 were unsupported; it keeps a single exception type for
			// callers.
			throw new JSONException(e.toString());
		}
	}

	/** 0表示成功 */
	public int getResultCode() {
		// A missing or non-numeric resultCode gives -1, so it never reads as success.
		return optInt(RESULT_CODE, -1);
	}

	public String getResultMsg() {
		return optString(RESULT_MSG);
	}
}
