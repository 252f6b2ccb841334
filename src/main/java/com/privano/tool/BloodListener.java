/*
 * Turns connection results and readings into Handler messages, so the abstract callbacks run on
 * the thread of this handler's Looper. The send methods post codes 1 to 3, which handleMessage
 * maps back to the matching callback.
 */
package com.privano.tool;

import android.os.Handler;
import android.os.Message;

public abstract class BloodListener extends Handler {
	public void sendConnectSuccess() {
		this.sendEmptyMessage(2);
	}

	public void sendConnectFail() {
		this.sendEmptyMessage(3);
	}

	public void sendValue(Double value) {
		// Both int arguments are ignored by handleMessage; only what=1 and the Double payload are
		// read.
		this.sendMessage(obtainMessage(1, 1, 1, value));
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.onChangeValue((Double) msg.obj);
			break;
		case 2:
			this.onConnectSuccess();
			break;
		case 3:
			this.onConnectFail();
			break;
		}
		super.handleMessage(msg);
	}

	public abstract void onChangeValue(Double value);

	public abstract void onConnectSuccess();

	public abstract void onConnectFail();
}
