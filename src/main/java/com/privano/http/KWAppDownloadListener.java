package com.privano.http;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * 升级包下载：通知栏显示进度，完成后打开安装界面
 */
public class KWAppDownloadListener {

	private final Context mContext;
	private final NotificationManager mManager;

	public KWAppDownloadListener(Context context) {
		mContext = context.getApplicationContext();
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private void notify(KWDownloadFileParams params, String text, int progress) {
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(params.title)
				.setContentText(text);
		if (progress >= 0) {
			builder.setProgress(100, progress, false);
		}
		mManager.notify(params.notifyId, builder.getNotification());
	}

	public void onDownloadStart(KWDownloadFileParams params) {
		notify(params, "正在下载", 0);
	}

	public void onDownloadProgress(KWDownloadFileParams params, int percent) {
		notify(params, "已下载" + percent + "%", percent);
	}

	public void onDownloadFinish(KWDownloadFileParams params, File file) {
		mManager.cancel(params.notifyId);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void onDownloadFailed(KWDownloadFileParams params) {
		notify(params, "下载失败", -1);
		Toast.makeText(mContext, "下载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
	}
}
