package com.evmelin.android.edu.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evmelin.android.edu.ConfigBase;
import com.evmelin.android.edu.Helper;

import net.fennono.android.mdk.system.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Files fetched from URLs into one cache folder on external storage, each named by the token of
 * its title and URL. Downloads and removals are announced with APP_RECEIVER_FILE_OPERATED.
 */
public class Cachable {
	private final String LOG_TAG = ConfigBase.APP_LOG_TAG;
	/**
	 * Only a cachePath starting with exactly this prefix is mapped to the external storage
	 * directory. Any other path is used as given.
	 */
	private final String SDCARD = "/sdcard/";

	protected Context context;
	private String cachePath = "";

	public Cachable(Context context) {
		this.context = context;
	}

	/**
	 * dir ends in "/"; a leading /sdcard/ stands for the external storage directory.
	 */
	public void setCachePath(String dir) {
		// This is not checked. Without the trailing "/", ids are glued onto the folder name, e.g.
		// "/a/b" plus id gives "/a/bid".
		cachePath = dir;
	}

	/**
	 * The cache folder (created when missing), or "" when external storage is not mounted or the
	 * folder cannot be made.
	 */
	public String getSDCardPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		String dir = cachePath;
		if (dir.startsWith(SDCARD)) {
			// For example, "/sdcard/edu/" becomes the external storage path + "/edu/".
			dir = Environment.getExternalStorageDirectory().getPath() + "/" + dir.substring(SDCARD.length());
		}
		File folder = new File(dir);
		// isDirectory comes first because mkdirs returns false for a folder that already exists.
		// mkdirs also makes missing parents.
		return (folder.isDirectory() || folder.mkdirs()) ? dir : "";
	}

	/**
	 * The extension of the URL's last path segment with its dot, e.g. ".mp4"; "" without one.
	 */
	public String getExtName(String url) {
		String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash, so "/a.b/c" gives "" rather than ".b/c".
		return (dot > path.lastIndexOf('/')) ? path.substring(dot) : "";
	}

	/**
	 * MD5 of title and URL plus the URL's extension; "" for an empty URL.
	 */
	public String genToken(String title, String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// The "|" keeps ("ab", "c") and ("a", "bc") apart. A null title hashes like an empty one.
		// The id keeps the URL's extension.
		return Utils.md5((title == null ? "" : title) + "|" + url) + getExtName(url);
	}

	public boolean isExisted(String id) {
		String dir = getSDCardPath();
		return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(dir) && new File(dir + id).isFile();
	}

	public boolean remove(String id) {
		String dir = getSDCardPath();
		boolean removed = !TextUtils.isEmpty(id) && !TextUtils.isEmpty(dir) && new File(dir + id).delete();
		// Sent whether or not a file was deleted, so listeners refresh either way.
		broadcastOperated(id);
		return removed;
	}

	/**
	 * Blocks while fetching: the local path of the URL's file, fetched first when not cached yet;
	 * "" when it cannot be cached.
	 */
	public String cache(String name, String url) {
		String id = genToken(name, url);
		String dir = getSDCardPath();
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(dir)) {
			return "";
		}
		return (isExisted(id) || fetch(url, dir, id)) ? dir + id : "";
	}

	/**
	 * Called after a file has been newly written into the cache folder dir.
	 */
	public void cached(String dir, String name) {
	}

	/**
	 * Starts the download on a new thread; false when there is nowhere to put it.
	 */
	public boolean download(final String title, final String url) {
		// Checked on the caller's thread so a false comes back at once. The worker thread checks
		// again.
		if (TextUtils.isEmpty(genToken(title, url)) || TextUtils.isEmpty(getSDCardPath())) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				// open is false, so no viewer is started from the worker thread.
				download(title, url, false);
			}
		}.start();
		return true;
	}

	/**
	 * Blocks while fetching, then announces the result and, with open, shows the file in a viewer.
	 */
	public boolean download(String title, String url, boolean open) {
		String id = genToken(title, url);
		String dir = getSDCardPath();
		// A file already in the cache is not fetched again.
		boolean done = !TextUtils.isEmpty(id) && !TextUtils.isEmpty(dir) && (isExisted(id) || fetch(url, dir, id));
		// Sent on success and failure alike. id is "" for an empty URL.
		broadcastOperated(id);
		if (done && open) {
			try {
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtName(url).replace(".", "").toLowerCase());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The authority must match a FileProvider of this package whose paths cover dir.
				// Otherwise getUriForFile throws and the catch logs it.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(dir + id)), TextUtils.isEmpty(type) ? "*/*" : type);
				// NEW_TASK lets a non-activity context start the viewer. READ_URI lets the viewer
				// read the content URI.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} catch (Exception e) {
				Log.w(LOG_TAG, "[Cachable:download] cannot open " + dir + id + ": " + e);
			}
		}
		return done;
	}

	private boolean fetch(String url, String dir, String name) {
		// The download goes to a .part file that is renamed only when complete, so isExisted never
		// sees a partial file.
		File part = new File(dir + name + ".part");
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (part.renameTo(new File(dir + name))) {
				cached(dir, name);
				return true;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "[Cachable:fetch] " + url + ": " + e);
		}
		// Reached on any failure, including a failed rename. It removes the partial file.
		part.delete();
		return false;
	}

	private void broadcastOperated(String id) {
		Intent intent = new Intent(Helper.APP_RECEIVER_FILE_OPERATED);
		// Keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra(Helper.BUNDLE_DOWNLOAD_RES_ID, id);
		context.sendBroadcast(intent);
	}
}
