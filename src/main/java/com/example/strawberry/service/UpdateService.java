/*
 * Checks the server for a newer app version, asks the user through a system-level dialog,
 * downloads the APK to FileTool.UPDATEAPK while updating a progress notification, and opens the
 * package installer only when the archive's package name and signing set match the installed app.
 * onStartCommand creates the wake lock and the download folder, then createThread builds the
 * handler before checkServerVersion runs, because the button click and the download thread report
 * their result to that handler as DOWN_OK or DOWN_ERROR messages. createNotification must run
 * before downloadUpdateFile, which writes progress into the notification fields it sets. Each
 * handled outcome ends with stopSelf.
 */
package com.example.strawberry.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.MainActivity;
import com.example.strawberry.R;
import com.example.strawberry.Vo.UpdataAppVo;
import com.example.strawberry.tools.FileTool;
import com.example.strawberry.webservice.SystemServiceApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateService extends Service {
	/**
	 * Set by checkLocalVersion to the installed versionName and sent to the server as the current
	 * version; it keeps its previous value if the lookup fails.
	 */
	public static String localVersion = "";
	/**
	 * Replaced in onStartCommand by the app_name string resource, then used as the folder name and
	 * the notification title.
	 */
	private String app_name = "xszl";
	/**
	 * Message codes read by the handler; any other what value falls to its default branch.
	 */
	private static final int DOWN_OK = 1;
	private static final int DOWN_ERROR = 0;
	private NotificationManager notificationManager;
	private Notification notification;
	private Intent updateIntent;
	private PendingIntent pendingIntent;
	RemoteViews contentView;
	/**
	 * A fixed id, so every notify call replaces the same notification instead of adding another.
	 */
	private int notification_id = 0;
	/**
	 * One wake lock is shared by the update check and the download thread, and each of them
	 * acquires and releases its own hold.
	 */
	private PowerManager.WakeLock mWakeLock;

	private Handler handler;

	/**
	 * Used for both the connect and the read timeout of the download, in milliseconds.
	 */
	private static final int TIMEOUT = 10 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager pm = (PowerManager) getApplication().getSystemService(
				Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running even if the screen turns off. A new one is
		// created on every start command.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "updateApk");
		app_name = getResources().getString(R.string.app_name);
		// 创建文件夹
		FileTool.createFile(app_name);
		createThread();
		return super.onStartCommand(intent, flags, startId);
	}

	public void createThread() {
		// The no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so results posted by the download thread are handled on the main thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_ERROR:
					notification.setLatestEventInfo(UpdateService.this, app_name,
							"下载失败", pendingIntent);
					notificationManager.notify(notification_id, notification);
					UpdateService.this.stopSelf();
					break;
				case DOWN_OK:
					// 下载完成，点击安装
					if (!isSignedLikeThisApp(FileTool.UPDATEAPK.toString())) {
						// Deleting a rejected archive stops the dialog's version shortcut from
						// offering the same file again.
						FileTool.UPDATEAPK.delete();
						UpdateService.this.stopSelf();
						break;
					}
					Uri uri = Uri.fromFile(FileTool.UPDATEAPK);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// NEW_TASK is required because the activity is started from a Service context,
					// which has no task of its own.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					UpdateService.this.stopSelf();
					break;
				default:
					stopService(updateIntent);
				}
			}
		};
		checkServerVersion();
	}

	public void createNotification() {
		// 创建通知
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.logo_icom;
		// 创建RemoteViews
		contentView = new RemoteViews(getPackageName(),
				R.layout.notification_item);
		// 指定个性化视图
		contentView
				.setImageViewResource(R.id.notificationImage, R.drawable.logo_icom);
		contentView.setTextViewText(R.id.notificationTitle, "正在下载");
		// 指定个性化视图中的进度条百分比
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		// 指定个性化视图中的进度条
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);

		notification.contentView = contentView;
		// 点击通知回到主界面
		updateIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already on top rather than stacking a second
		// copy.
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		pendingIntent = PendingIntent
				.getActivity(this, 0, updateIntent, 0);
		notification.contentIntent = pendingIntent;
		// 最后别忘了通知一下,否则不会出来效果哦
		notificationManager.notify(notification_id, notification);
	}

	public long downloadUpdateFile(String down_url, String file)
			throws Exception {
		// Progress is reported in 5 percent steps, which limits how often the notification is
		// rebuilt.
		int down_step = 5;// 提示step
		int totalSize;// 文件总大小
		int downloadCount = 0;// 已经下载好的大小
		int updateCount = 0;// 已经通知的进度百分比
		InputStream inputStream;
		OutputStream outputStream;

		URL url = new URL(down_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		totalSize = httpURLConnection.getContentLength();
		if (httpURLConnection.getResponseCode() == 404) {
			throw new Exception("fail!");
		}
		inputStream = httpURLConnection.getInputStream();
		// With append set to false, a leftover file from an earlier download is truncated and
		// overwritten.
		outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉

		byte buffer[] = new byte[1024];
		int readsize = 0;

		while ((readsize = inputStream.read(buffer)) != -1) {

			outputStream.write(buffer, 0, readsize);
			downloadCount += readsize;// 时时获取下载到的大小
			/**
			 * 每次增张5%
			 */
			if (updateCount == 0 || (downloadCount * 100 / totalSize - down_step) >= updateCount) {

				updateCount += down_step;
				// 改变通知栏
				contentView.setTextViewText(R.id.notificationPercent,
						updateCount + "%");
				contentView.setProgressBar(R.id.notificationProgress, 100,
						updateCount, false);
				// 把更新的通知栏发出去
				notificationManager.notify(notification_id, notification);
			}
		}
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
		}
		inputStream.close();
		outputStream.close();

		// The caller counts any value above zero as a finished download.
		return downloadCount;
	}

	/**
	 * Builds versionName followed by versionCode as one string, so "1.2" and 3 give "1.23". It
	 * returns "0" when the archive can't be parsed, for example when no file exists yet.
	 */
	private String apkVersion(String absPath, Context context) {
		// 获取版本号
		PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(
				absPath, PackageManager.GET_ACTIVITIES);
		String version = "0";

		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			appInfo.sourceDir = absPath;
			appInfo.publicSourceDir = absPath;
			String versionName = pkgInfo.versionName;
			int versionCode = pkgInfo.versionCode;
			version = versionName + versionCode;
		}
		return version;
	}

	private boolean isSignedLikeThisApp(String absPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(absPath,
				PackageManager.GET_SIGNATURES);
		// Rejects an archive that can't be read, carries no signatures, or declares a different
		// package name than this app.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// Comparing the signatures as sets makes order and duplicates irrelevant, so both
			// sides must carry exactly the same distinct signatures.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void checkLocalVersion() {
		try {
			PackageInfo info = getApplicationContext().getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			localVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 判断服务器版本 启动线程 发布通知 下载文件
	 * 
	 */
	private void checkServerVersion() {
		// localVersion has to be filled before checkUpdate sends it.
		checkLocalVersion();
		SystemServiceApi systemws = new SystemServiceApi(getApplication());
		// 检查结束时（onPre）释放；下载线程另外持有自己的一次
		mWakeLock.acquire();
		systemws.checkUpdate(localVersion, new YHQAjaxCallback<UpdataAppVo>() {

			@Override
			public void onSuccess(UpdataAppVo object, AjaxStatus status) {
				if (object.getNeedUpdate().equals("1")) {
					final String serverVersion = object.getVersion();
					final String url=object.getDownload();
					// The dialog is built on the application context, not an activity, so it needs
					// the TYPE_SYSTEM_ALERT window type to appear at all.
					AlertDialog.Builder alert = new AlertDialog.Builder(getApplication());
					final AlertDialog dialog = alert.create();
					dialog.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					dialog.setCancelable(false);

					// The forced layout has no negative button, and the dialog is not cancelable,
					// so the positive button is the only way to close it.
					if (object.getIsForceUpdate().equals("1")) {
						dialog.setContentView(R.layout.dialog_updateforce);
					} else {
						dialog.setContentView(R.layout.dialog_update);
						Button negativeButton = (Button) dialog
								.findViewById(R.id.NegativeButton);
						negativeButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
					TextView ver = (TextView) dialog
							.findViewById(R.id.dialog_version);
					ver.setText("发现新版本V" + serverVersion);
					Log.e("TEST", object.getRemark());
					TextView hint = (TextView) dialog
							.findViewById(R.id.dialog_hint);
					hint.setText(object.getRemark());

					Button positiveButton = (Button) dialog
							.findViewById(R.id.PositiveButton);
					positiveButton.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									dialog.dismiss();
									// 下载
									if (apkVersion(FileTool.UPDATEAPK.toString(),
											UpdateService.this.getApplication())
											.equals(serverVersion)) {
										Message message = new Message();
										message.what = DOWN_OK;
										handler.sendMessage(message);
									} else {
										createNotification();
										// 开启线程
										new Thread(new Runnable() {
											public void run() {
												Message message = new Message();
												// The thread's own acquire keeps the device awake
												// for the whole transfer, and the finally block
												// releases it on success and failure alike.
												mWakeLock.acquire();
												try {
													long downLoadSize = downloadUpdateFile(
															url,
															FileTool.UPDATEAPK
																	.toString());
													// When zero bytes are read, no message is sent and
													// the handler receives nothing.
													if (downLoadSize > 0) {
														// 取消通知
														notificationManager
																.cancelAll();
														message.what = DOWN_OK;
														stopService(updateIntent);
														handler.sendMessage(message);
													}
												} catch (Exception e) {
													e.printStackTrace();
													// Any exception, including a 404, becomes
													// DOWN_ERROR, and the handler writes the failure
													// text into the same notification.
													message.what = DOWN_ERROR;
													handler.sendMessage(message);
												} finally {
													mWakeLock.release();
												}
											}
										}).start();
									}
								}
							});
				}
			}

			@Override
			public void onPre() {
				mWakeLock.release();
			}

			// A timeout and a failure do nothing here, so the service stays started with no
			// dialog.
			@Override
			public void onTimeOut() {
			}

			@Override
			public void onFailure(AjaxStatus status, String message) {
			}
		});
	}
}
