/*
 * Builds a dialog showing an image fetched from the message data URL, scaled to the screen, with
 * the title and text prepared by the base class. When the positive button is pressed, a download
 * action fetches a file on a new thread into the external Download folder. Progress shows in an
 * ongoing notification, which then becomes a tap-to-install notice. Any other action starts the
 * packet's action Intent. The worker thread shares mNotification and mNotificationManager with the
 * notification helpers.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sina.push.net.HttpManager;
import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDialogBuilder extends ADialogBuilder {

	private ImageView mImageView;
	private Bitmap mBitmap;
	/**
	 * Field initializers run after the superclass constructor, so mContext is already set here.
	 */
	protected AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
	private String mImageUrl;
	private NotificationManager mNotificationManager;
	/**
	 * Notification ID shared by the progress notification, its updates, the final install notice
	 * and the cancel on failure.
	 */
	private int mDownloadId = android.R.drawable.ic_menu_camera;
	private Notification mNotification;
	public ImageDialogBuilder(Context context, PushDataPacket packet) {
		super(context, packet);
		mImageUrl = packet.getMPS().getData();
		LogUtil.verbose("ImageDialogBuilder mImageUrl" + mImageUrl);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public AlertDialog onBuildDialog() {
		// 加载图片
		try {
			// The image is fetched synchronously. A null bitmap or any exception returns null, and
			// DialogProcess then shows nothing.
			mBitmap = SinaPushUtil.loadBitmap(mImageUrl);
			if (mBitmap == null) {
				return null;
			}
			// 设置图标和见按钮
			if (ADialogBuilder.DIALOF_TYPE_TWO_BUTTON == mBtnType) {
				// Two-button mode: the positive button runs the action and Close only dismisses.
				// setCancelable(false) stops back presses and outside touches from closing the
				// dialog.
				mBuilder.setTitle(mTitle).setMessage(mContent).setCancelable(false).setPositiveButton(mBtnName, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						excuteAct();
					}
				}).setNegativeButton(CLOSE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

			} else {
				// One-button mode: the single button only dismisses the dialog.
				mBuilder.setTitle(mTitle).setMessage(mContent).setNegativeButton(mBtnName, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
			}

			if (mIconResId != 0) {
				mBuilder.setIcon(mIconResId);
			}

			// 设置图片
			mImageView = new ImageView(mContext);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap newBm = resizeBitmap(mBitmap);
			if (newBm == null) {
				return null;
			}
			mImageView.setImageBitmap(newBm);

			mBuilder.setView(mImageView);
			return mBuilder.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void excuteAct() {
		try {
			final ACTS act = mPacket.getACTS().get(0);
			// Only the first action is checked.
			if (ACTS.ACT_TYPE_DOWLOAD.equals(act.getFunName())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A Toast needs a Looper on the calling thread, so the worker thread
							// prepares one before any toast can be shown.
							Looper.prepare();
							if (!SinaPushUtil.isSDCardExist()) {
								LogUtil.verbose("isSDCardExist false");
								Toast.makeText(mContext, "SD卡不存在，无法下载", Toast.LENGTH_LONG).show();
								return;
							}
							showDownloadNotification();
							// A missing notification layout or a download error lands in the
							// catch. The catch toasts the failure and removes the progress
							// notification.
							downloadApk(act);
						} catch (Exception e) {
							// 下载失败
							e.printStackTrace();
							LogUtil.verbose("download apk  fail");
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
							mNotificationManager.cancel(mDownloadId);
						}
						Looper.loop();
					}
				}).start();
			} else {
				Intent it = APacketProcess.getActionIntent(mPacket);
				// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
				// non-activity context.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Bitmap resizeBitmap(Bitmap bitmap) {
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 计算缩放比例
		float scale = 0;
		// Fits the image into a 350-pixel box scaled by screen size relative to a 480x800
		// reference. On a 480x800 screen, a 700x350 image gives heightScale 1.0 and widthScale
		// 0.5, so the image is halved. The scale never exceeds 1, so small images are not
		// enlarged.
		double heightScale = mContext.getResources().getDisplayMetrics().heightPixels / 800.0 * 350.0 / height;
		double widthScale = mContext.getResources().getDisplayMetrics().widthPixels / 480.0 * 350.0 / width;
		if (heightScale >= 1 && widthScale >= 1) {
			scale = 1f;
		} else if (heightScale >= 1 && widthScale < 1) {
			scale = (float) widthScale;
		} else if (heightScale < 1 && widthScale >= 1) {
			scale = (float) heightScale;
		} else if (heightScale < 1 && widthScale < 1) {
			// When both sides are too large, the smaller factor wins so that both sides fit.
			scale = (float) (heightScale > widthScale ? widthScale : heightScale);
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// 得到新的图片
		Bitmap newbmp = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, true);

		LogUtil.verbose("bmWidth bmHeight f1 d3 d6 :" + width + " " + height + " " + scale + " " + heightScale + " " + widthScale + "   " + newbmp);
		return newbmp;
	}

	private void showDownloadNotification(){
		// Layout and view IDs are looked up by name in the host app. Without the layout this
		// throws, and the worker thread's catch reports the failure.
		int layoutid = getResId("app_download_notification", "layout");
		if(layoutid == 0){
			throw new IllegalArgumentException("no res id");
		}
		
		mNotification = new Notification();
		mNotification.icon = android.R.drawable.stat_sys_download;
		// 此处不做实现，设置点击通知无任何效果
		mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		mNotification.tickerText = "正在下载";
		// The ongoing and no-clear flags keep the user from swiping the progress notification
		// away.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), layoutid);

		contentView.setImageViewResource(getResId("download_icon","id"), android.R.drawable.stat_sys_download);
		contentView.setProgressBar(getResId("update_notification_progressbar","id"), 100, 0, false);
		contentView.setTextViewText(getResId("update_notification_progresstext","id"), 0 + "%");

		mNotification.contentView = contentView;
		// 发出Notification的通知
		mNotificationManager.notify(mDownloadId, mNotification);

	}
	
	private void downloadApk(ACTS acts) throws IOException {
		String downloadUrl = acts.getArgs().get(0);
		String fileName = acts.getArgs().get(1);
		mNotification.contentView.setTextViewText(getResId("download_name", "id"), fileName);

		HttpURLConnection conn = HttpManager.getConnection(downloadUrl, false,
				null, 10 * 1000, 180 * 1000);
		int lastTmpRate = 0;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// Any status other than 200 throws an IOException, which the worker thread's catch
			// handles.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength returns -1 when the server sends no length, and the percentage
				// then stays at 0.
				long length = conn.getContentLength();
				LogUtil.debug("download filesize:" + length);
				File dir = new File(Environment.getExternalStorageDirectory().toString()+"/Download");
				
				if(!dir.exists()){
					dir.mkdirs();
				}
				File file = new File(dir,fileName);
				String dirPath = dir.getCanonicalPath();
				if (!dirPath.endsWith(File.separator)) {
					dirPath = dirPath + File.separator;
				}
				// The canonical-path check rejects file names that escape the Download folder,
				// such as "../x.apk", before anything is written.
				if (!file.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("invalid file name: " + fileName);
				}
				is = conn.getInputStream();

				fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len = -1;
				int total = 0;

				while ((len = is.read(buf, 0, 1024)) != -1) {
					// write the file
					fos.write(buf, 0, len);
					fos.flush();
					total += len;
					// total * 100L is computed as a long so large files cannot overflow an int.
					// For example, 3,500 of 10,000 bytes gives 35%.
					int tmpTotal = length > 0 ? (int) (total * 100L / length) : 0;// 完成的百分比
					// Redraws only when progress has grown by more than 5 points since the last
					// redraw, or is above 95%. From a last value of 10, it redraws at 16 but not
					// at 15.
					if (tmpTotal - lastTmpRate > 5 || tmpTotal > 95) {
						mNotification.contentView.setProgressBar(getResId("update_notification_progressbar","id"),
										100, tmpTotal, false);
						mNotification.contentView.setTextViewText(getResId("update_notification_progresstext","id"),
										tmpTotal + "%");

						mNotificationManager.notify(mDownloadId, mNotification);
						lastTmpRate = tmpTotal;
					}
				}
				
				// Reusing the same notification ID turns the progress entry into a notice that
				// opens the package installer on the saved file.
				Intent it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 执行安装程序
				it.setAction(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				PendingIntent installIntent = PendingIntent.getActivity(mContext, 0, it, 0);
				// Auto-cancel removes the notice once it is tapped.
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(mContext, fileName, "下载成功，请点击安装！", installIntent);
				mNotificationManager.notify(mDownloadId, mNotification);
			} else {
				throw new IOException("download failed: " + conn.getResponseCode());
			}
		} finally {
			// Streams and the connection are closed on success and on failure alike.
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int getResId(String resName, String resType) {
		// Returns 0 when the app has no resource of that name and type.
		return mContext.getResources().getIdentifier(resName, resType, mContext.getPackageName());
	}

}
