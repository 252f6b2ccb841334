/*
 * Turns failed requests into a toast. A connection error code shows the time-out string or the
 * general error string; a server packet shows its own message, or the general string when that
 * message is empty. A server result of NOT_LOGGED_IN also clears the stored session id and, when
 * the caller is MainActivity, posts a switch to the login page. With a null activity, the
 * application context is used.
 */
package com.privano.gxy.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.privano.gxy.GXYApplication;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.user.LoginFragment;
import com.privano.http.KWHttpRequest;
import com.privano.tool.UserMrg;

/**
 * 请求出错的统一处理：显示返回的错误信息或连接错误；登录已失效时回到登录页。
 * 可在任何线程调用，提示总在主线程显示。
 */
public class PrivanoHttpErrorControl {
	/** 服务器返回：未登录或登录已失效 */
	public static final int NOT_LOGGED_IN = 100001;

	/** 连接失败（onFailure / loadFailed 的错误码） */
	public static void parseError(Activity act, int errorCode) {
		Context ctx = context(act);
		if (ctx != null) {
			// Only ERROR_TIMEOUT has its own text; every other code shows the same error string.
			toast(ctx, ctx.getString(errorCode == KWHttpRequest.ERROR_TIMEOUT ? R.string.time_out : R.string.error),
					Toast.LENGTH_SHORT);
		}
	}

	/** 服务器返回的错误 */
	public static void parseError(Activity act, PrivanoPacket packet) {
		parseError(act, packet, false);
	}

	/** longShow：提示显示得久一些（调用者随后离开当前页） */
	public static void parseError(final Activity act, PrivanoPacket packet, boolean longShow) {
		Context ctx = context(act);
		if (ctx == null) {
			return;
		}
		String msg = packet.getResultMsg();
		toast(ctx, TextUtils.isEmpty(msg) ? ctx.getString(R.string.error) : msg,
				longShow ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// The session id is cleared for any caller, but only MainActivity is sent to the login
		// page.
		if (packet.getResultCode() == NOT_LOGGED_IN) {
			UserMrg.setSessionId(ctx, "");
			if (act instanceof MainActivity) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MainActivity main = (MainActivity) act;
						// Checked when the post runs: nothing happens if the activity is finishing
						// or frame_center already shows LoginFragment, so several failed requests
						// do not open the login page twice.
						if (!main.isFinishing() && !(main.getSupportFragmentManager()
								.findFragmentById(R.id.frame_center) instanceof LoginFragment)) {
							main.toLoginFragment(false);
						}
					}
				});
			}
		}
	}

	private static Context context(Activity act) {
		return act != null ? act.getApplicationContext() : GXYApplication.getInstance();
	}

	private static void toast(final Context ctx, final String msg, final int duration) {
		// On the main thread the toast shows at once; from any other thread it is posted to the
		// main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, msg, duration).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, duration).show();
			}
		});
	}
}
