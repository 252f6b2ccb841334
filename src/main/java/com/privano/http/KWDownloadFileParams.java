package com.privano.http;

import android.content.Context;

/**
 * 一次文件下载：地址、通知栏标题、保存路径、通知 id
 */
public class KWDownloadFileParams {
	public final String url;
	public final String title;
	public final String filePath;
	public final Context context;
	public final int notifyId;

	public KWDownloadFileParams(String url, String title, String filePath, Context context, int notifyId) {
		this.url = url;
		this.title = title;
		this.filePath = filePath;
		this.context = context;
		this.notifyId = notifyId;
	}
}
