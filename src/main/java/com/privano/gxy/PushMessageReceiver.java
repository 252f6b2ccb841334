/*
 * Handles broadcasts from the push service and from its own notifications, dispatching on the
 * intent action in onReceive. A push message is parsed from JSON into a PushInfo and may clear
 * cached server responses. It is then either rebroadcast to the running main screen or shown as a
 * notification or reminder dialog. A bind response is stored in the default SharedPreferences, and
 * its channel and user ids are sent to the server. The context of the current broadcast is kept in
 * cxt, which bindPush and initPush read, so they work only after onReceive has run.
 */
package com.privano.gxy;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.model.PushInfo;
import com.privano.gxy.remind.RemindDialogActivity;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import org.json.JSONException;
import org.json.JSONObject;

// 接收服务端推送的消息
public class PushMessageReceiver extends BroadcastReceiver {
	public static final String TAG = PushMessageReceiver.class.getSimpleName();

	AlertDialog.Builder builder;
	private Context cxt;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			cxt = context;
			Log.d(TAG, ">>> Receive intent: \r\n" + intent);

			// A null action throws here and is caught by the outer catch. A click on a
			// notification built by showNotification reuses the incoming intent, keeping its push
			// extra, and turns it into a launcher intent for MainActivity. NEW_TASK is required
			// because a receiver context is not an activity.
			if (intent.getAction().equals("com.baidu.pushdemo.action.ACTION_PUSH_CLICK")) {//点击接收到的通知执行
								
				intent.setAction(Intent.ACTION_MAIN);//默认设置为主界面
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        intent.setClass(cxt, MainActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		        cxt.startActivity(intent);
			} else if (intent.getAction().equals("com.baidu.pushdemo.action.LOGIN")) {
				String accessToken = intent.getStringExtra("access_token");
				PushManager.startWork(cxt, 1, accessToken);
				
			} else if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
				// The JSON carries title and description at top level, and busi_type, id, type, pk
				// and url under custom_content. The opt getters give empty strings or 0 for
				// missing keys, but a missing custom_content makes json null, and the inner catch
				// drops the message.
				String message = intent.getExtras().getString("message_string");
				try {
					Log.i(TAG, "onMessage: " + message);
					JSONObject obj = new JSONObject(message);
					PushInfo info = new PushInfo();
					info.title = obj.optString("title");
					info.decs = obj.optString("description");
					JSONObject json = obj.optJSONObject("custom_content");
					info.busi_type = json.optInt("busi_type");
					info.id = json.optLong("id");
					info.type = json.optInt("type");
					info.pk = json.optString("pk");
					info.url = json.optString("url");
					
					// Runs whether or not the app is open: busi_type 2 and 8 clear the cached
					// index response, 7 also sets the new-answer flag and clears the cached ask
					// list, and other values change nothing.
					switch (info.busi_type) {
					case 2:
						PrivanoHttp.clearCache(context, UserMrg.getCacheKey(UrlMrg.INDEX));
						break;
					case 8:
						PrivanoHttp.clearCache(context, UserMrg.getCacheKey(UrlMrg.INDEX));
						break;
					case 7:
						ParamsConfig.setAnswerNew(context,true);
						PrivanoHttp.clearCache(context, UserMrg.getCacheKey(UrlMrg.ASK_LIST));
						break;
					}
					
					// While the main screen is running, it gets a dialog broadcast carrying the
					// PushInfo and decides what to show. Otherwise type 1 opens the reminder
					// dialog and every other type posts a notification.
					if (MainActivity.isStart) {//程序已启动，交给主界面处理
						Intent it = new Intent();
						it.setAction("dialog");
						it.putExtra("push", info);
						context.sendBroadcast(it);
					} else {
						if (info.type != 1) {//如不是弹出窗，则执行此方法
							showNotification(context, info);
						} else {//否则弹出提醒窗口
							showDialog(context, obj);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
				initPush(intent);
			} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
				Log.d(TAG, "intent=" + intent.toUri(0));
				Intent aIntent = new Intent();
				aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				aIntent.setClass(context, MainActivity.class);
				String title = intent.getStringExtra("notification_title");
				aIntent.putExtra("notification_title", title);
				String content = intent.getStringExtra("notification_content");
				aIntent.putExtra("notification_content", content);
				context.startActivity(aIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showNotification(Context cxt, PushInfo info){
		String title = info.title;
		String msg = info.decs;
		NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only holds values that are read back into the Builder below, which builds the
		// notification that is posted.
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = title;// 通知在状态栏显示的文字
		notification.defaults = Notification.DEFAULT_ALL;// 设置多种方式的组合
		notification.ledOnMS = 300;// 亮的时间
		notification.ledOffMS = 1000;// 暗的时间
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent("com.baidu.pushdemo.action.ACTION_PUSH_CLICK");
		intent.putExtra("push", info);
		// The long id is cast to int for both the request code and the notification id, keeping
		// its low 32 bits. Ids 1 and 4294967297 both give 1, so the later push replaces the
		// earlier notification, and FLAG_UPDATE_CURRENT swaps in its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(cxt, (int) info.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(cxt).setSmallIcon(notification.icon).setTicker(title).setDefaults(notification.defaults)
				.setLights(0, notification.ledOnMS, notification.ledOffMS).setAutoCancel(true)
				.setContentTitle(title).setContentText(msg).setContentIntent(pendingIntent).build();
		nm.notify((int) info.id, notification);
	}
	
	private void showDialog(Context cxt, JSONObject obj){
		String title = obj.optString("title");
		String msg = obj.optString("description");
		// The class is set explicitly, so the action string does not pick the target activity.
		Intent responseIntent = new Intent("com.baiud.pushdemo.action.MESSAGE");
		responseIntent.putExtra("title", title);
		responseIntent.putExtra("msg", msg);
		responseIntent.setClass(cxt, RemindDialogActivity.class);
		responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cxt.startActivity(responseIntent);
	}
	
	private void initPush(Intent intent){
		String method = intent.getStringExtra("method");

		if ("method_bind".equals(method)) {
			Log.d("MainActivity", "Handle bind response");

			// A missing errcode reads as 0 and is treated as success; 30607 is only logged.
			int errorCode = intent.getIntExtra("errcode", 0);
			if (errorCode == 0) {
				// The bytes are decoded with the platform default charset.
				String content = new String(intent.getByteArrayExtra("content"));

				String appid = "";
				String channelid = "";
				String userid = "";
				try {
					JSONObject jsonContent = new JSONObject(content);
					JSONObject params = jsonContent.getJSONObject("response_params");
					appid = params.getString("appid");
					channelid = params.getString("channel_id");
					userid = params.getString("user_id");
					// Called only when all three ids parse. On a parse error the empty defaults
					// are still written below, replacing the stored ids.
					bindPush(channelid,userid);
				} catch (JSONException e) {
					Log.e("MainActivity", "Parse bind json infos error: " + e);
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("appid", appid);
				editor.putString("channel_id", channelid);
				editor.putString("user_id", userid);
				editor.commit();

				System.out.println(String.format("appid:%s\nchannel_id:%s\nuser_id%s",
						appid, channelid, userid));
			} else if (errorCode == 30607) {
				Log.d("Bind Fail", "update channel token-----!");
			}
		}		
	}
	
	public void bindPush(String channelId,String userId){
		System.out.println("\u7ed1\u5b9a\u63a8\ufffd?");
		// Posts channelId, and the push user id as pushTokenKey, asynchronously; the result is not
		// read here.
		PrivanoHttp http = new PrivanoHttp(cxt, UrlMrg.BIND_PUSH);
		http.setPostValueForKey("channelId", channelId);//设置服务器上传参数
		http.setPostValueForKey("pushTokenKey", userId);		
		http.startAsynchronous();
	}
	
	public void bindPush(){
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(cxt);
		// Empty strings are sent if no bind response has been stored yet.
		String channelId = sp.getString("channel_id", "");
		String userId = sp.getString("user_id", "");
		bindPush(channelId,userId);
	}

	
}
