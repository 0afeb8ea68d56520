/*
 * Exposes activity-level helpers to the web layer under the "win" namespace: pooled sounds, system
 * ringtones, status bar colour, keyboard flags, date and time pickers, a file chooser, toasts,
 * dialogs, settings, dialing, permissions and a press-back-again guard. Window and dialog work is
 * wrapped in runOnUiThread so it runs on the main thread. Picker and file results come back
 * through onActivityResult, which checks pickingCode and isChoosingFile, both set when the request
 * starts, and then reports the value with sendWebViewEvent. The SoundPool is built lazily, and
 * every sound method calls prepareSoundPool first.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKHtml;
import net.fennono.android.mdk.R;

import org.json.JSONArray;

public class ActivityBase extends MDKHtml {

	/**
	 * namespace for mdk
	 */
	public static final String APP_MDK_NAMESPACE = "win";

	/**
	 * APP_ACTIVITY_RESULT_* 用于区分startActivityForResult的发送和返回的int值
	 */
	public static final int APP_ACTIVITY_RESULT_PICKDATETIME = 42011;
	public static final int APP_ACTIVITY_RESULT_PICKDATE = 42012;
	public static final int APP_ACTIVITY_RESULT_PICKTIME = 42013;
	public static final int APP_ACTIVITY_RESULT_CHOOSEFILE = 42014;

	/**
	 * APP_BUNDLE_* 用于封装startActivityForResult时携带的参数的key
	 */
	public static final String APP_BUNDLE_DATA = "APP_BUNDLE_DATA";// 数据的key
	public static final String APP_BUNDLE_DATA_TAG = "APP_BUNDLE_DATA_TAG";// 数据的tag
	public static final String APP_BUNDLE_DATA_DATE = "APP_BUNDLE_DATA_DATE";// 数据的date
	public static final String APP_BUNDLE_DATA_YEAR = "APP_BUNDLE_DATA_YEAR";// 数据的year
	public static final String APP_BUNDLE_DATA_MONTH = "APP_BUNDLE_DATA_MONTH";// 数据的month
	public static final String APP_BUNDLE_DATA_DAY = "APP_BUNDLE_DATA_DAY";// 数据的day
	public static final String APP_BUNDLE_DATA_HOUR = "APP_BUNDLE_DATA_HOUR";// 数据的hour
	public static final String APP_BUNDLE_DATA_MINUTE = "APP_BUNDLE_DATA_MINUTE";// 数据的minute
	public static final String APP_BUNDLE_RETURN = "APP_BUNDLE_RETURN";

	/**
	 * 初始化参数
	 */
	private ProgressDialog loadingDialog = null;// 营进度条ProgressDialog
	/**
	 * Caches one Ringtone per requested name, so a repeated playSound reuses and can restart the
	 * same instance.
	 */
	private HashMap<String, Ringtone> ringtoneHashMap = new HashMap<String, Ringtone>();// 用于存储铃声对象的hashMap
	private SoundPool soundPool = null;
	/**
	 * Sound name to the sample id returned by SoundPool.load; play needs that id, not the name.
	 */
	private HashMap<String, Integer> soundPoolHashMap = new HashMap<String, Integer>();// 用于存储sound对象的hashMap
	/**
	 * Sound name to the stream id of its latest play, used by stopSoundPool.
	 */
	private HashMap<String, Integer> soundPoolStreams = new HashMap<String, Integer>();// 用于存储sound的Stream ID
	/**
	 * Serves both as SoundPool's maximum of simultaneous streams and as the size gate in
	 * addSoundPool.
	 */
	private int soundPoolQuota = 16;
	/**
	 * Toast text for the back guard, set by setBackAgain.
	 */
	private String backAgainHint = "";
	/**
	 * True during the window after a first back press, until the delayed reset clears it.
	 */
	private boolean backAgainIng = false;
	/**
	 * Length of the back-again window in milliseconds; zero or less turns the guard off.
	 */
	private int backAgainTime = 0;

	/**
	 * 初始化标识符
	 */
	private boolean isChoosingFile = false;
	/**
	 * Request code of the picker in flight, or 0 when none is waiting.
	 */
	private int pickingCode = 0;

	public ActivityBase(Activity activity) {
		super(activity);
	}

	//useful mdk methods
	public static void checkin(MDK mdk) {
		// Binds a new instance to the mdk's activity and registers it under "win" so the web layer
		// can call it.
		ActivityBase win = new ActivityBase(mdk.activity);
		mdk.register(ActivityBase.APP_MDK_NAMESPACE, win);
	}

	public void prepareSoundPool() {
		if (soundPool == null) {
			// Sounds play on the ring stream, with at most soundPoolQuota playing at once.
			soundPool = new SoundPool(soundPoolQuota, AudioManager.STREAM_RING, 5);
			// Each load returns a sample id and runs asynchronously, so a play issued right after
			// loading may be silent. "default" and "mario_timeup" load the same resource as two
			// separate samples.
			soundPoolHashMap.put("default", soundPool.load(context, R.raw.mario_timeup, 1));
			soundPoolHashMap.put("bar_ring", soundPool.load(context, R.raw.bar_ring, 1));
			soundPoolHashMap.put("elara", soundPool.load(context, R.raw.elara, 1));
			soundPoolHashMap.put("helium", soundPool.load(context, R.raw.helium, 1));
			soundPoolHashMap.put("io", soundPool.load(context, R.raw.io, 1));
			soundPoolHashMap.put("mario_die", soundPool.load(context, R.raw.mario_die, 1));
			soundPoolHashMap.put("mario_timeup", soundPool.load(context, R.raw.mario_timeup, 1));
			soundPoolHashMap.put("rhea", soundPool.load(context, R.raw.rhea, 1));
			soundPoolHashMap.put("salacia", soundPool.load(context, R.raw.salacia, 1));
			soundPoolHashMap.put("tethys", soundPool.load(context, R.raw.tethys, 1));
			soundPoolHashMap.put("xxl_owl", soundPool.load(context, R.raw.xxl_owl, 1));
			soundPoolHashMap.put("ticktack", soundPool.load(context, R.raw.ticktack, 1));
		}
	}

	public void addSoundPool(String id,String sound) {
		prepareSoundPool();
		// A new name is added only while the map holds at most 16 entries, and an existing name
		// can always be reloaded. With the 12 built-ins, five new names fit (added at sizes 12
		// through 16, ending at 17).
		if(soundPoolHashMap.size() <= soundPoolQuota || soundPoolHashMap.containsKey(id)) {
			// This overload loads from a file path string rather than a resource.
			soundPoolHashMap.put(id, soundPool.load(sound, 1));
		}
	}

	public String getSoundPool() {
		prepareSoundPool();
		JSONArray list = new JSONArray();
		// Builds a JSON array of the names. Order follows HashMap iteration, so it is not fixed.
		for(String key : soundPoolHashMap.keySet()) {
			list.put(key);
		}
		return list.toString();
	}

	/**
	 * Unknown names fall back to "default". The stream id comes from the last playSoundPool call
	 * for that name; a name not played yet has nothing to stop.
	 */
	public void stopSoundPool(String text) {
		prepareSoundPool();
		if(!soundPoolHashMap.containsKey(text)) {
			text = "default";
		}
		if(soundPoolStreams.containsKey(text)) {
			soundPool.stop(soundPoolStreams.get(text));
		}
	}

	public void playSoundPool(String text) {
		playSoundPool(text, "0");
	}

	public void playSoundPool(String text, String loop) {
		prepareSoundPool();
		int count = 0;
		try {
			// The loop count is parsed in base 10; unparsable text leaves 0, which plays once. For
			// example, "2" plays three times in all, and SoundPool treats -1 as endless looping.
			count = Integer.parseInt(loop, 10);
		} catch (Exception e) {}
		if(!soundPoolHashMap.containsKey(text)) {
			text = "default";
		}
		// Plays at full left and right volume, priority 0 and normal rate 1.
		int streamId = soundPool.play(soundPoolHashMap.get(text), 1, 1, 0, count, 1);
		// Replaces any earlier stream id for this name, so an older overlapping play can no longer
		// be stopped by name.
		soundPoolStreams.put(text, streamId);
	}

	public void setImmersive(String text) {
		// parseColor yields 0, which is fully transparent, for text it cannot read.
		setImmersiveColor(parseColor(text));
	}

	public void setImmersive(int resource) {
		// The argument is a colour resource id, resolved against the application context.
		setImmersiveColor(ContextCompat.getColor(activity.getApplicationContext(), resource));
	}

	public void setImmersiveColor(int color) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// setStatusBarColor exists from API 21. The colour only takes effect with
					// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status cleared, hence
					// the order of these calls.
					if (Build.VERSION.SDK_INT>=21) {  
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						activity.getWindow().setStatusBarColor(color);  
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		activity.runOnUiThread(runnable);
	}

	// method to play sound.
	public void playSound(String val) {
		try {
			// A null or empty name falls back to the default notification sound.
			if (TextUtils.isEmpty(val)) {
				val="notification";
			}
			Ringtone ringtone;
			// The cache is keyed by the raw string, so "Alarm" and "alarm" get separate entries
			// even though both resolve to the alarm URI.
			if (ringtoneHashMap.containsKey(val)) {
				ringtone = ringtoneHashMap.get(val);
			}else{
				Uri notification;
				if (val.equalsIgnoreCase("notification")) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				} else if (val.equalsIgnoreCase("ringtone")) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else if (val.equalsIgnoreCase("alarm")) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				} else {
					// Any other name also gets the notification sound but is cached under its own
					// name.
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
				ringtone = RingtoneManager.getRingtone(context, notification);
				ringtoneHashMap.put(val, ringtone);
			}
			if (ringtone != null) {
				// Stopping first makes a repeat call restart the sound from the beginning instead
				// of overlapping.
				if (ringtone.isPlaying()) {
					ringtone.stop();
				}
				ringtone.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void chooseFile(String val) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(TextUtils.isEmpty(val) ? "*/*" : val);
		// Set before launching so onActivityResult only handles a chooser result while a request
		// is open.
		isChoosingFile = true;
		activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), APP_ACTIVITY_RESULT_CHOOSEFILE);
	}

	public void exit() {
		activity.finish();
	}

	public void quit() {
		// Ends the whole process, unlike exit, which only finishes this activity.
		System.exit(0);
	}

	// method to print sting
	public void println(String val) {
		System.out.println(val);
	}

	// method to parse color
	public int parseColor(String value) {
		int color = 0;
		try {
			// Accepts forms like "#RRGGBB" or "#AARRGGBB" and colour names, so "#FF0000" gives
			// 0xFFFF0000. Anything else throws and leaves 0.
			color = Color.parseColor(value);
		} catch (Exception e) {

		}
		return color;
	}

	// method to mimic activity opening
	public void openActivity(Bundle params, Class activity, int code) {
		// The activity parameter is the class to open and shadows the field, so the host is
		// reached as this.activity.
		Intent mIntent = new Intent(this.activity, activity);
		mIntent.putExtras(params);
		this.activity.startActivityForResult(mIntent, code);
		// Applied right after the start so the slide animation replaces the default transition.
		this.activity.overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	public void hideIME() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Setting this flag on a focusable window stops it from interacting with the input
				// method, so the soft keyboard stays hidden; showIME clears it again.
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void showIME() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void releaseIMM() {
		// Without a focused view that has a window token there is no keyboard to hide.
		// HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
		if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
			((InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void pickDateTime(final String tag, final String date) {
		Log.d("MDK", "ActivityBase:pickDateTime(" + tag + ", " + date + ")");
		final Intent intent = new Intent(activity, PickerDateTime.class);
		final Bundle params = new Bundle();
		params.putString(APP_BUNDLE_DATA_TAG, tag);
		params.putString(APP_BUNDLE_DATA_DATE, date);
		intent.putExtras(params);
		// Recorded before launching so onActivityResult can recognise the result. Starting another
		// picker overwrites it, so only the latest picker is answered.
		pickingCode = APP_ACTIVITY_RESULT_PICKDATETIME;
		activity.startActivityForResult(intent, APP_ACTIVITY_RESULT_PICKDATETIME);
	}

	public void pickDate(final String tag, final String date) {
		Log.d("MDK", "ActivityBase:pickDate(" + tag + ", " + date + ")");
		final Intent intent = new Intent(activity, PickerDate.class);
		final Bundle params = new Bundle();
		params.putString(APP_BUNDLE_DATA_TAG, tag);
		params.putString(APP_BUNDLE_DATA_DATE, date);
		intent.putExtras(params);
		pickingCode = APP_ACTIVITY_RESULT_PICKDATE;
		activity.startActivityForResult(intent, APP_ACTIVITY_RESULT_PICKDATE);
	}

	public void pickTime(final String tag) {
		Log.d("MDK", "ActivityBase:pickTime(" + tag + ")");
		final Intent intent = new Intent(activity, PickerTime.class);
		final Bundle params = new Bundle();
		params.putString(APP_BUNDLE_DATA_TAG, tag);
		intent.putExtras(params);
		pickingCode = APP_ACTIVITY_RESULT_PICKTIME;
		activity.startActivityForResult(intent, APP_ACTIVITY_RESULT_PICKTIME);
	}

	public void dialPhone(String number) {
		try {
			Intent phoneIntent = new Intent();
			phoneIntent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			phoneIntent.setData(Uri.parse("tel:" + number));
			activity.startActivity(phoneIntent);
		} catch (Exception e) {
			// If no activity can handle the dial intent, the user gets a short error toast
			// instead.
			toast(activity.getString(R.string.mdk_msg_err_dial_phone_failed),"false");
		}
	}

	public void toast(String msg) {
		toast(msg, "false");
	}

	public void toast(final String msg, final String lengthLong) {
		if (activity != null) {
			// Every toast is also echoed to the web view as "win.toast" with the message and
			// length flag before it is shown.
			sendWebViewEvent("win.toast", msg, lengthLong);
			Runnable runnable = new Runnable() {
				public void run() {
					// Only "true", in any case, gives LENGTH_LONG; null, empty or other text gives
					// LENGTH_SHORT.
					Toast.makeText(activity, msg,
							(!TextUtils.isEmpty(lengthLong) && lengthLong.equalsIgnoreCase("true")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	public void openOptionsMenu() {
		activity.openOptionsMenu();
	}

	public void openSetting() {
		openSetting(null);
	}

	public void openSetting(String val) {
		try{
			// val is a settings action string such as Settings.ACTION_WIFI_SETTINGS. An empty one
			// opens the main settings screen, and an unknown action throws, which leads to the
			// toast below.
			Intent mIntent = new Intent(TextUtils.isEmpty(val) ? Settings.ACTION_SETTINGS : val);
			activity.startActivityForResult(mIntent, 0);
		}catch(Exception e){
			toast(activity.getString(R.string.mdk_msg_err_open_settings_failed),"false");
			e.printStackTrace();
		}
	}

	/**
	 * Messages handler with params (under APP_PERMISSION_PARAMS) and returns true when all perms
	 * are granted; otherwise asks for the missing ones and returns false.
	 */
	public boolean handlePermission(String rationale, String[] perms, String[] params, Handler handler) {
		// Collects only the permissions not yet granted.
		ArrayList<String> missing = new ArrayList<>();
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
				missing.add(perm);
			}
		}
		if (missing.size() > 0) {
			// requestPermissions exists only from API 23, so older versions return false without
			// asking.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				activity.requestPermissions(missing.toArray(new String[missing.size()]), 42002);
			}
			// The handler gets no message on this path; the caller learns the outcome only from
			// the false return.
			return false;
		}
		Message message = new Message();
		Bundle bundle = new Bundle();
		// The handler receives only params, under APP_PERMISSION_PARAMS.
		bundle.putStringArray(ActivityPermission.APP_PERMISSION_PARAMS, params);
		message.setData(bundle);
		handler.sendMessage(message);
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		String tag = "", value = "", day = "", month = "", year = "", hour = "", minute = "";
		String val = "";
		// Only the instance that started a picker answers its result.
		if (requestCode == pickingCode) {
			// Cleared so a later result with the same code is ignored. For example, with
			// pickingCode 42012 a result of 42012 is handled and a result of 42011 returns at
			// once.
			pickingCode = 0;
		} else if (requestCode != APP_ACTIVITY_RESULT_CHOOSEFILE) {
			return;
		}
		switch (requestCode) {
			case APP_ACTIVITY_RESULT_PICKDATETIME:
				if (data != null && data.hasExtra(APP_BUNDLE_RETURN)) {
					final Bundle bundle = data.getBundleExtra(APP_BUNDLE_RETURN);
					tag = bundle.getString(APP_BUNDLE_DATA_TAG);
					day = bundle.getString(APP_BUNDLE_DATA_DAY);
					month = bundle.getString(APP_BUNDLE_DATA_MONTH);
					year = bundle.getString(APP_BUNDLE_DATA_YEAR);
					hour = bundle.getString(APP_BUNDLE_DATA_HOUR);
					minute = bundle.getString(APP_BUNDLE_DATA_MINUTE);
					// The parts are joined as received, with no padding added here; hour and
					// minute follow a space after the date.
					value = year + "/" + month + "/" + day + " " + hour + ":"
							+ minute;
					sendWebViewEvent("win.pickDateTime", tag, value);
				}
				break;
			case APP_ACTIVITY_RESULT_PICKDATE:
				if (data != null && data.hasExtra(APP_BUNDLE_RETURN)) {
					final Bundle bundle = data.getBundleExtra(APP_BUNDLE_RETURN);
					tag = bundle.getString(APP_BUNDLE_DATA_TAG);
					day = bundle.getString(APP_BUNDLE_DATA_DAY);
					month = bundle.getString(APP_BUNDLE_DATA_MONTH);
					year = bundle.getString(APP_BUNDLE_DATA_YEAR);
					value = year + "/" + month + "/" + day;
					sendWebViewEvent("win.pickDate", tag, value);
				}
				break;
			case APP_ACTIVITY_RESULT_PICKTIME:
				if (data != null && data.hasExtra(APP_BUNDLE_RETURN)) {
					final Bundle bundle = data.getBundleExtra(APP_BUNDLE_RETURN);
					tag = bundle.getString(APP_BUNDLE_DATA_TAG);
					hour = bundle.getString(APP_BUNDLE_DATA_HOUR);
					minute = bundle.getString(APP_BUNDLE_DATA_MINUTE);
					value = hour + ":" + minute;
					sendWebViewEvent("win.pickTime", tag, value);
				}
				break;
			case APP_ACTIVITY_RESULT_CHOOSEFILE:
				// A cancelled or empty result leaves isChoosingFile set and sends no event.
				if (!isChoosingFile || data == null || resultCode != Activity.RESULT_OK) {
					break;
				}
				isChoosingFile = false;
				try {
					Uri uri = data.getData();
					String scheme = uri.getScheme();
					// Content URIs are resolved through the "_data" column to a file path. If a
					// provider lacks it, getColumnIndexOrThrow throws and val stays empty.
					if ("content".equalsIgnoreCase(scheme)) {
						String[] projection = { "_data" };
						Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
						if (cursor.moveToFirst()) {
							val = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
						}
						try {
							cursor.close();
						} catch (Exception e) {}
					} else if ("file".equalsIgnoreCase(scheme)) {
						// File URIs already carry the path.
						val = uri.getPath();
					}
				} catch (Exception e) {}
				// Any other scheme or failure still sends the event, with an empty string.
				sendWebViewEvent("win.chooseFile", TextUtils.isEmpty(val) ? "" : val);
				break;
		}
	}

	public void setBackAgain(String msg, String lengthInt) {
		int lengthIntParsed = 0;
		try{
			// Unparsable text gives 0, which turns the guard off.
			lengthIntParsed = Integer.parseInt(lengthInt);
		}catch (Exception e){
			e.printStackTrace();
			lengthIntParsed = 0;
		}
		setBackAgain(msg, lengthIntParsed);
	}

	public void setBackAgain(String msg, int lengthInt) {
		if (TextUtils.isEmpty(msg)) {
			backAgainHint = activity.getString(R.string.mdk_back_again_hint);
		} else {
			backAgainHint = msg;
		}
		// Stored in milliseconds and read by getBackAgain.
		backAgainTime = lengthInt;
	}

	public boolean getBackAgain() {
		boolean ret;
		// A true return lets the back press proceed. For example, with 2000 ms, a press at 0 shows
		// the hint and returns false, a press at 1500 returns true, and a press at 2500 starts
		// over with false.
		if (backAgainIng || backAgainTime <= 0) {
			ret = true;
		} else {
			backAgainIng = true;
			toast(backAgainHint);
			// new Handler() uses the calling thread's Looper, so getBackAgain must run on a thread
			// that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					backAgainIng = false;
				}
			}, backAgainTime);
			ret = false;
		}
		return ret;
	}

	public void loading() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Nothing to close when no dialog is held. A dialog that exists but is not showing
				// keeps its reference.
				if (loadingDialog == null) {
					// Already done
				} else if (loadingDialog.isShowing()) {
					try {
						loadingDialog.dismiss();
					} catch(Exception e) {
					} finally {
						// The reference is dropped even if dismiss throws, so the next loading
						// call starts fresh.
						loadingDialog = null;
					}
				}
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void loading(final String title, final String message) {
		loading(title, message, "false");
	}

	public void loading(final String title, final String message,
						final String cancelable) {
		final boolean loadingCancelable = (!TextUtils.isEmpty(cancelable) && cancelable.equalsIgnoreCase("true"));
		// Closes any current dialog first. Both runnables go through runOnUiThread in call order,
		// so the old dialog is gone before the new one appears.
		loading();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The fourth argument makes the progress indeterminate false; the fifth lets back
				// cancel only when "true" was passed.
				loadingDialog = ProgressDialog.show(activity, title, message, false, loadingCancelable);
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void alert(final String title, final String message, final String event,
					  final String continueTxt) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setPositiveButton(continueTxt, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog cannot be cancelled, so this button is the only way
								// to close it and "win.alert" carries just the event name.
								sendWebViewEvent("win.alert", event);
							}
						}).show();
			}
		};
		activity.runOnUiThread(runnable);
	}

	public void confirm(final String title, final String message,
						final String event, final String YesTxt, final String NoTxt) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setIcon(
								android.R.drawable.ic_popup_reminder)
						.setPositiveButton(YesTxt, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both buttons send the same event name with their own label, so
								// the web side tells them apart only by label text.
								sendWebViewEvent("win.confirm",event,YesTxt);
							}
						})
						.setNegativeButton(NoTxt, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendWebViewEvent("win.confirm",event,NoTxt);
							}
						})
						.create().show();
			}
		};
		activity.runOnUiThread(runnable);
	}

}
