/*
 * A single shared instance passes readings from the meter link to one BloodListener: setListener
 * starts a session, onReading forwards each value and close ends it. All three methods share the
 * listener and the connected flag under the instance lock.
 */
package com.privano.gxy.tool.blood;

import com.privano.tool.BloodListener;

/**
 * 血糖仪连接：the app's link to the glucose meter. The meter is a device and is not rebuilt here: what stands
 * for it (a test, or a person) hands each reading to onReading, from any thread, as the meter's link would.
 * The first reading after the link opens also reports the connection. close() stops listening.
 */
public class BloodUtil {
	private static BloodUtil mInstance;

	private BloodListener mListener;
	private boolean connected;

	public static synchronized BloodUtil getInstance() {
		if (mInstance == null) {
			mInstance = new BloodUtil();
		}
		return mInstance;
	}

	/** Starts listening to the meter; readings go to this listener. */
	public synchronized void setListener(BloodListener listener) {
		mListener = listener;
		connected = false;
	}

	/** Stops listening to the meter. */
	public synchronized void close() {
		mListener = null;
		connected = false;
	}

	/** A reading (mmol/L) from the meter; it reaches the listener's onChangeValue on the listener's looper. */
	public synchronized boolean onReading(double value) {
		if (mListener == null) {
			return false;
		}
		// Example: after setListener(L), onReading(5.6) calls sendConnectSuccess and then
		// sendValue(5.6), while a later onReading(6.1) sends only the value. With no listener it
		// returns false and sends nothing.
		if (!connected) {
			connected = true;
			mListener.sendConnectSuccess();
		}
		mListener.sendValue(value);
		return true;
	}
}
