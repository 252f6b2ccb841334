package com.privano.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台下载文件到 KWDownloadFileParams.filePath，进度与结果交给 KWAppDownloadListener
 */
public class KWDownLoadFileTask extends AsyncTask<KWDownloadFileParams, Integer, File> {

	private final KWAppDownloadListener mListener;
	private KWDownloadFileParams mParams;

	public KWDownLoadFileTask(Context context, KWAppDownloadListener listener) {
		mListener = listener;
	}

	@Override
	protected File doInBackground(KWDownloadFileParams... params) {
		mParams = params[0];
		publishProgress(0);
		File file = new File(mParams.filePath);
		File tmp = new File(mParams.filePath + ".tmp");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(mParams.url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			long total = conn.getContentLength();
			long done = 0;
			int last = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != last) {
						last = percent;
						publishProgress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file) ? file : null;
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == 0) {
			mListener.onDownloadStart(mParams);
		} else {
			mListener.onDownloadProgress(mParams, values[0]);
		}
	}

	@Override
	protected void onPostExecute(File result) {
		if (result != null) {
			mListener.onDownloadFinish(mParams, result);
		} else {
			mListener.onDownloadFailed(mParams);
		}
	}
}
