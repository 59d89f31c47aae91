/*
 * Downloads each requested URL on its own thread into the app's external files folder, with a
 * progress notification whose id is the URL's hash code. Each thread posts its result to the main
 * thread. There finishDownload removes the URL from threadcache and cancels the notification. It
 * opens the package installer on success and stops the service once threadcache is empty.
 */
package com.talsaro.kakaview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.wukong.app.onetowqrcode.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载服务: 每个url一个下载线程, 下载完成后打开安装界面
 */
public class DownloadService extends Service {
	/**
	 * Filled in onStartCommand and emptied in finishDownload, both on the main thread. A URL stays
	 * here from its start request until its posted completion runs.
	 */
	public static Map<String, MyThread> threadcache = new HashMap<String, MyThread>();
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		// A repeated request for a URL still in the map is ignored, and so is its filename.
		if (!threadcache.containsKey(url)) {
			MyThread thread = new MyThread(url, intent.getStringExtra("filename"));
			threadcache.put(url, thread);
			thread.start();
		}
		return START_NOT_STICKY;
	}

	public class MyThread extends Thread {
		private String url;
		private File file;

		private MyThread(String url, String filename) {
			this.url = url;
			file = new File(getExternalFilesDir(null), filename);
		}

		@Override
		public void run() {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Intent show = new Intent(DownloadService.this, ShowDownloadActivity.class);
			show.putExtra("url", url);
			Notification.Builder builder = new Notification.Builder(DownloadService.this)
					.setSmallIcon(R.drawable.icon).setContentTitle(file.getName()).setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(DownloadService.this,
							url.hashCode(), show, PendingIntent.FLAG_UPDATE_CURRENT));
			manager.notify(url.hashCode(), builder.setProgress(100, 0, true).build());
			boolean complete = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				int length = connection.getContentLength();
				long total = 0;
				int percent = 0, count;
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						total += count;
						// Notifies only when the whole percent changes. With length 50000, the
						// first 8192 bytes give 819200 / 50000 = 16.
						if (length > 0 && total * 100 / length != percent) {
							percent = (int) (total * 100 / length);
							manager.notify(url.hashCode(), builder.setProgress(100, percent, false).build());
						}
					}
				}
				// With no Content-Length (-1), reaching the end of the stream counts as complete.
				// Otherwise a short stream stays incomplete. So does any IOException, such as a
				// 404 thrown when the input stream is opened.
				complete = length < 0 || total == length;
			} catch (IOException e) {
				e.printStackTrace();
			}
			final boolean done = complete;
			handler.post(new Runnable() {
				@Override
				public void run() {
					finishDownload(url, file, done);
				}
			});
		}
	}

	private void finishDownload(String url, File file, boolean complete) {
		threadcache.remove(url);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(url.hashCode());
		if (complete) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Needed because the activity is started from a Service context rather than an
			// Activity.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
		if (threadcache.isEmpty()) {
			stopSelf();
		}
	}
}
