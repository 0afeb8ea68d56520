/*
 * Wraps an Activity so a WebView page can reach native features, mostly through string dispatch in
 * pcall, which JavaScript reaches through the call overloads inherited from MagicCall. Results
 * come back in two ways: some methods return a string directly, while asynchronous ones (scan
 * results, location fixes, toasts) are pushed back by sendWebviewEvent. That method sends a
 * broadcast carrying a javascript: URL, which the receiver must run in the WebView.
 * configWebviewEvent must be called before any event can be delivered, and configScanCode before
 * scanCode does anything. The host Activity must forward onActivityResult, onActivityPause and
 * onActivityResume, so that scan results arrive and location updates stop and restart with the
 * screen.
 */
package net.fennono.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 提供Activity级别功能的基类，无需复杂的接口继承。 特性：
 * 1. 扫码回调(通过JS)
 * 2. 对话框(通过JS)
 * 3. 应用级设置(通过JS)
 * 4. 下载(通过JS)
 * 5. 定位(通过JS)
 * 6. Toast(通过JS)
 */
public class MagicActivity extends MagicCall {

    public static void main(String args[]) {}

    //活动
    private Activity activity;

    /**
     * Dialogs, intents, window flags and system services below all go through this Activity.
     */
    public MagicActivity(Activity activity) {
        this.activity = activity;
    }

    public void checkPermission() {
    }

    /**
     * 配置向WebView发送消息的广播：
     *     receiver 为广播的action，接收方监听同样的名字；
     *     receiverBundle 为Intent中存放"javascript:"字符串的key；
     *     第三个参数为网页window上接收消息的JS方法名。
     *
     * 接收方取出字符串后交给WebView执行即可，网页中的方法收到的第一个参数为事件类型，其后为数据。
     *
     * @param receiver
     * @param receiverBundle
     * @param eventFunction
     */
    public void configWebviewEvent(String receiver, String receiverBundle, String eventFunction) {
        // These three stay empty until this runs, and sendWebviewEvent drops every event while any
        // of them is empty.
        WEBVIEW_EVENT_RECEIVER = receiver;
        WEBVIEW_EVENT_BUNDLE = receiverBundle;
        WEBVIEW_EVENT_FUNCTION = eventFunction;
    }

    //从网页发布到JAVA活动消息的名字
    private String WEBVIEW_EVENT_RECEIVER = "";
    private String WEBVIEW_EVENT_BUNDLE = "";
    private String WEBVIEW_EVENT_FUNCTION = "";
    /**
     * Event type names passed as the first JS argument; only the scan type can be changed, through
     * configScanCode.
     */
    private String WEBVIEW_EVENT_TYPE_SCANCODE = "scanCode";
    private String WEBVIEW_EVENT_TYPE_ACTIVITY = "activity";
    private String WEBVIEW_EVENT_TYPE_LOCATION = "location";
    public void sendWebviewEvent(String event_type, String...datas) {

        // All three settings are needed to address the receiver and build the call, so an
        // unconfigured bridge silently drops the event.
        if(TextUtils.isEmpty(WEBVIEW_EVENT_RECEIVER) ||
                TextUtils.isEmpty(WEBVIEW_EVENT_BUNDLE) ||
                TextUtils.isEmpty(WEBVIEW_EVENT_FUNCTION)
                ) {
            return;
        }

        // Builds fn("type" and then appends each datum as a quoted JS string argument; e.g.
        // function onEvent, type location and data 120.1 and 30.2 give
        // javascript:window.onEvent("location", "120.1", "30.2").
        String bundle_value = WEBVIEW_EVENT_FUNCTION + "(\"" + event_type +"\"";
        for(String data: datas) {
            // A null datum becomes an empty string. Backslashes are doubled first, so the escapes
            // added later for quotes and newlines are not doubled again, and carriage returns are
            // removed; e.g. a"b followed by a newline becomes a\"b\n inside the quotes.
            if(data == null) {data = ""; }
            //转义为JS字符串
            bundle_value += ", \"" + data.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").
                    replaceAll("\n", "\\\\n").replaceAll("\r", "") + "\"";
        }

        // The window. prefix means the function must be a global on the page; the closing
        // parenthesis ends the argument list opened above.
        String url = "javascript:window." + bundle_value + ")";
        Log.d(MagicConfig.APP_LOG_TAG, "[sendWebviewEvent] url: " + url);
        try {
            Intent viewIntent = new Intent(WEBVIEW_EVENT_RECEIVER);
            // setPackage limits delivery to receivers in this app's own package.
            viewIntent.setPackage(activity.getPackageName());
            Bundle eventBundle = new Bundle();
            eventBundle.putString(WEBVIEW_EVENT_BUNDLE, url);
            viewIntent.putExtras(eventBundle);
            // Exceptions while building or sending the broadcast are ignored, so the caller never
            // learns whether delivery happened.
            activity.getApplicationContext().sendBroadcast(viewIntent);
        } catch(Exception ex) {}
    }

    /**
     * 配置JS调用本地的扫描二维码：扫码Activity的类、其结果在Intent中的key，
     * 以及回传网页时的事件类型。
     *
     * @param scancode
     * @param scancode_bundle
     * @param scanCodeEventType
     */
    public void configScanCode(Class scancode, String scancode_bundle, String scanCodeEventType) {
        // onActivityResult reads the scanned text from this bundle key, and the event type
        // replaces the default scanCode name used when reporting it.
        CONFIG_SCANCODE_BUNDLE = scancode_bundle;
        CONFIG_SCANCODE_CLASS  = scancode;
        WEBVIEW_EVENT_TYPE_SCANCODE = scanCodeEventType;
    }

    //扫描二维码的参数
    private final int ACTIVITY_REQEUST_CODE_SCAN = 1001;
    /**
     * Launched by scanCode; while null, scan requests are only logged.
     */
    private Class CONFIG_SCANCODE_CLASS = null;
    private String CONFIG_SCANCODE_BUNDLE = "";
    /**
     * Tag of the latest scanCode call, echoed back with its result; a second scan started before
     * the first returns overwrites it.
     */
    private String WEBVIEW_TAG_SCANCODE = "";
    public void scanCode(String tag) {

        // The tag is stored before the check, so it is updated even when no scanner class is
        // configured.
        WEBVIEW_TAG_SCANCODE = tag;
        Log.d(MagicConfig.APP_LOG_TAG, "CONFIG_SCANCODE_CLASS is" + CONFIG_SCANCODE_CLASS);
        if(CONFIG_SCANCODE_CLASS != null) {
            Intent intent = new Intent(activity.getApplicationContext(),CONFIG_SCANCODE_CLASS);
            // Request code 1001 lets onActivityResult tell the scan result apart from the settings
            // screen opened with code 0.
            activity.startActivityForResult(intent, ACTIVITY_REQEUST_CODE_SCAN);
        } else {
            Log.d(MagicConfig.APP_LOG_TAG, "CONFIG_SCANCODE_CLASS is null");
        }
    }

    public void setImmersiveMode(String color) {
        // Color.parseColor accepts forms like #RRGGBB and throws IllegalArgumentException for text
        // it cannot parse, before any UI work is posted.
        setImmersiveColor(Color.parseColor(color));
    }

    public void setImmersiveMode(int colorRes) {
        // colorRes is a color resource id, resolved to its ARGB value against the application
        // context.
        setImmersiveColor(ContextCompat.getColor(activity.getApplicationContext(), colorRes));
    }

    public void setImmersiveColor(final int color) {
        // Posted to the UI thread because window changes must happen there, while JS bridge calls
        // arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 5.0及以上才能设置状态栏颜色
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // The system-bar-backgrounds flag must be on and translucent status off,
                        // or setStatusBarColor has no visible effect.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        activity.getWindow().setStatusBarColor(color);
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    //定位服务的参数
    private LocationManager locationManager = null;
    /**
     * A non-null manager and listener together act as the running flag for locate and the
     * lifecycle hooks.
     */
    private LocationListener locationListener = null;
    /**
     * Provider chosen by the last locate call; it stays null if none was available, which keeps
     * onActivityResume from registering.
     */
    private String locationProvider = null;
    /**
     * Minimum time in milliseconds and minimum distance in metres between updates, used for every
     * registration.
     */
    private long locationTime = 100;
    private float locationDistance = 1;

	/**
     * 开始或停止定位：mode为"off"时停止，为"on"时持续上报，其他值只上报一次。
     * 位置变化通过WebView事件发送。
     *
     * @param mode
     * @return 最后已知位置"经度:纬度"，没有时为空串
     */
    @JavascriptInterface
	public String locate(final String mode) {
        // A null or empty mode, or any mode other than off (case-insensitive), starts location.
        // Only on keeps reporting, so once, the default used by pcall, reports a single fix.
        if(TextUtils.isEmpty(mode) || !mode.equalsIgnoreCase("off")) {

            if (locationManager == null) {
                //获得LocationManager
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            }

            // A listener is created only when none exists, so it keeps the mode of the call that
            // created it; calling locate with on while a one-shot listener is pending does not
            // make it continuous.
            if (locationListener == null) {
                // 设置监听器，位置变化时通知网页，非持续模式下收到一次后即注销
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // The null check skips fixes that arrive after the listener was cleared by
                        // off or by an earlier one-shot fix.
                        if (locationListener != null && location != null) {
                            String longitude = "" + location.getLongitude();
                            String latitude = "" + location.getLatitude();
                            Log.d(MagicConfig.APP_LOG_TAG, "location changed " + longitude + ":" + latitude);
                            sendWebviewEvent(WEBVIEW_EVENT_TYPE_LOCATION, longitude, latitude);
                            // Any mode but on unregisters after the first fix and clears the
                            // field, so the next locate builds a fresh listener.
                            if (!"on".equalsIgnoreCase(mode)) {
                                locationManager.removeUpdates(locationListener);
                                locationListener = null;
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Log.d(MagicConfig.APP_LOG_TAG, "provider status changed " + provider + ":" + status);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Log.d(MagicConfig.APP_LOG_TAG, "provider " + provider + " enabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Log.d(MagicConfig.APP_LOG_TAG, "provider " + provider + " disabled");
                    }
                };
            }

        } else {
            // Turning off unregisters and drops both objects, so the next start fetches the
            // manager again.
            if(locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = null;
            locationListener = null;
        }

        String result = "";
        // Only reached when starting; after off both are null and the empty string is returned.
        // The permission check below only logs its result, and a missing grant surfaces as the
        // SecurityException caught further down.
        if (locationManager != null && locationListener != null) {

            //android required: ACCESS_COARSE_LOCATION/ACCESS_FINE_LOCATION
            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(MagicConfig.APP_LOG_TAG, "ACCESS_COARSE_LOCATION permission is granted");
            } else {
                Log.d(MagicConfig.APP_LOG_TAG, "ACCESS_COARSE_LOCATION permission is not granted");
            }

            // Passing true lists only enabled providers.
            List<String> providers = locationManager.getProviders(true);
            Log.d(MagicConfig.APP_LOG_TAG, "available providers are " + providers);

            // Each matching provider is registered in turn and overwrites this field, so the final
            // choice prefers network, then GPS, then passive.
            locationProvider = null;
            try {
                //被动定位
                if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    locationProvider = LocationManager.PASSIVE_PROVIDER;
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            locationTime, locationDistance, locationListener);
                }
                //GPS定位
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            locationTime, locationDistance, locationListener);
                }
                //网络定位
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            locationTime, locationDistance, locationListener);
                }
            } catch (SecurityException sex) {
                //android上可能权限拒绝
                sex.printStackTrace();
            }

            // The chosen provider is registered again, and its last known fix, if any, becomes the
            // immediate result as longitude:latitude, e.g. 120.15:30.28; later fixes still arrive
            // as location events.
            if (!TextUtils.isEmpty(locationProvider)) {

                try {
                    locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    if (location != null) {
                        result = location.getLongitude() + ":" + location.getLatitude();
                        Log.d(MagicConfig.APP_LOG_TAG, "getLastKnownLocation = " + result);
                    } else {
                        Log.d(MagicConfig.APP_LOG_TAG, "getLastKnownLocation=null");
                    }
                } catch (SecurityException sex) {
                    //android上可能权限拒绝，需要parent check
                    sex.printStackTrace();
                } catch (Exception ex){ ex.printStackTrace();}
            } else {
                Log.d(MagicConfig.APP_LOG_TAG, "Not found valid location provider");
            }
        }

        return result;
    }

	//扫码后的回调
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the scanner's request code is handled; other results, such as the return from
        // openSetting, are ignored.
        if(requestCode == ACTIVITY_REQEUST_CODE_SCAN) {

			String result = "";
			//resultCode 为回传的标记，扫码页面通过setResult(RESULT_OK,intent)回传，这里resultCode=RESULT_OK=-1
			if(resultCode == Activity.RESULT_OK && intent != null) {
                // The scanned text is read from the key set by configScanCode; a cancelled scan or
                // a missing intent leaves the result empty.
                result = intent.getStringExtra(CONFIG_SCANCODE_BUNDLE);
			}
			
			Log.d(MagicConfig.APP_LOG_TAG, "ACTIVITY_REQEUST_CODE_SCAN " + result);

            // The event is sent even when the result is empty, so the page also learns of
            // cancellations, with the tag from scanCode as the second datum.
            sendWebviewEvent(WEBVIEW_EVENT_TYPE_SCANCODE, result, WEBVIEW_TAG_SCANCODE);
		}
	} 
	
	public void onActivityCreate() {}

	public void onActivityStart() {
	}
	
	/**
	 * Removes updates but keeps the provider, manager and listener, so onActivityResume can
	 * register again with the same settings.
	 */
	public void onActivityPause() {
		//取消注册
		if(locationProvider != null && locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	public void onActivityResume() {
		//重新注册
		if(locationProvider != null && locationManager != null && locationListener != null) {
			// A permission refused in the meantime is ignored, leaving location quiet until locate
			// is called again.
			try { locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener); }
			catch(SecurityException sex) { }
		}
	}
	
	public void onActivityStop() {}
	
	public void onActivityDestroy() {}
	
	@JavascriptInterface
	public void exit() {        
		// finish closes only this Activity, unlike quit, which ends the whole process with
		// System.exit.
		activity.finish();
	}
	
    public void quit() {
        System.exit(0);
    }

    /**
     * Set on a WebView as its DownloadListener, so that downloads are handed to another app
     * through ACTION_VIEW on the URL; the other arguments are ignored.
     */
    public class CommonDownloadListener implements DownloadListener {
		public void onDownloadStart(String url,
				String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void hideIME() {
        // Setting FLAG_ALT_FOCUSABLE_IM makes the window stop interacting with the input method,
        // which keeps the keyboard away until clearIME clears the flag.
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                activity.getWindow().setFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM, LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });
    }

	@JavascriptInterface
	public void clearIME() {
        activity.runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                activity.getWindow().clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });
    }

    /**
     * 隐藏当前焦点上的软键盘
     */
    public void releaseIMM() {
        // Each link in the chain is checked because a screen with no focused view, or a view not
        // yet attached, has no window token to hide the keyboard from.
        if(activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public DownloadListener getDownloadListener() {
		// Returns a new listener on each call; the listeners share nothing but the outer activity.
		return new CommonDownloadListener();
	}
	
    public void alert(String title, String message, int icon, String cancle) {
    	// The empty listener still lets the button close the dialog, since AlertDialog buttons
    	// dismiss it on click.
    	alert(title, message, icon, cancle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}} 
		);
    }
    
    public void alert(String title, String message, int icon, String cancle, DialogInterface.OnClickListener listener) {

        if(activity != null) {
        	// Not cancelable, so back presses and outside touches do nothing and the single
        	// button, labelled by cancle, is the only way out; nothing is shown when activity is
        	// null.
        	new AlertDialog.Builder(activity)
    		.setTitle(title)
    		.setMessage(message)
    		.setIcon(icon)
    		.setPositiveButton(cancle, listener)
    		.setCancelable(false)
    		.show();
        }
    }

    @JavascriptInterface
    public void openSetting(String type) {
    	
    	try {
            // type is used as an intent action, e.g. android.settings.WIFI_SETTINGS; a null or
            // empty type opens the main settings screen.
            Intent intent = new Intent(TextUtils.isEmpty(type) ? Settings.ACTION_SETTINGS : type);
            int requestCode = 0;
            // Request code 0 does not match the scan code, so onActivityResult ignores the return
            // from settings.
            activity.startActivityForResult(intent, requestCode);
    	} catch(Exception ex) {
    		// An action that no activity handles makes startActivityForResult throw, and the user
    		// gets this toast instead.
    		toast("Can't open Setting on this device.");
    		ex.printStackTrace();
    	}
    }
    
    @JavascriptInterface
    public void openSetting() {
    	openSetting(null);
    }

    @JavascriptInterface
    public void openOptionsMenu() {
    	activity.openOptionsMenu();
    }

    /**
     * At most one progress dialog is tracked, and it is only read and written on the UI thread.
     */
    private ProgressDialog loadingDialog;
	
    @JavascriptInterface
    public void loading() {
        activity.runOnUiThread(new Runnable() {
        	public void run() {
        		// Dismisses and forgets the current dialog; the field is cleared even if dismiss
        		// throws, so a failed dialog is not reused.
        		if(loadingDialog != null && loadingDialog.isShowing()) {
        			try { loadingDialog.dismiss(); }
                    catch(Exception ex) {
                    } finally { loadingDialog = null; }
        		}
        	}
        });
    }

    @JavascriptInterface
	public void loading(final String title, final String content) {
		// The two-argument form is never cancelable by the user.
		loading(title, content, false);
	}
    
    @JavascriptInterface
    public void loading(final String title, final String content, final boolean cancelable) {
        // Queued before the show below, so any older dialog is dismissed first and only the new
        // one is tracked.
        loading();
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	loadingDialog = ProgressDialog.show(activity, title, content, cancelable);
            }
        });
    }

	@JavascriptInterface
	public String getLocaleCountry() {
		// Country of the default locale, e.g. CN or US, or empty when the locale has no country.
		return Locale.getDefault().getCountry();
	}
    
	@JavascriptInterface
    public void println(String msg){
    	// Goes to System.out, which on Android is normally routed to logcat.
    	System.out.println(msg);
    }

    public AlertDialog confirm(String title, String message, int icon, String sure, 
    		OnClickListener sureListener , String cancle, OnClickListener cancleListener) {
		// Returns null without showing anything when activity is null; otherwise the dialog is
		// already showing, so callers can dismiss it later.
		AlertDialog dialog = null;
        if (activity != null) {
            dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
                    .setCancelable(false)
            		.setPositiveButton(sure, sureListener)
            		.setNegativeButton(cancle, cancleListener)
            		.create();
            dialog.show();
        }
        return dialog;
    }

    public AlertDialog confirm(String title, String message, int icon, String sure, 
    		OnClickListener sureListener , String cancel) {
    	// The empty negative listener only lets the second button close the dialog.
    	return confirm(title, message, icon, sure, sureListener, cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {}
		});
    }

	//消息输出一律使用Toast，而不是Alert
    @JavascriptInterface
    public void toast(String msg) {
		// Uses the short duration by default.
		toast(msg, false);
	}

    @JavascriptInterface
	public void toast(String msg, boolean long_msg) {
        if (this.activity != null) {
        	// The page is told about each toast before it is shown, as an activity event carrying
        	// toast, the message and long or short.
        	sendWebviewEvent(WEBVIEW_EVENT_TYPE_ACTIVITY, "toast", msg, (long_msg?"long":"short"));
            Toast.makeText(this.activity, msg, (long_msg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }
    } 
	//由于接到的是pcall(), 因此需要覆写方法
    protected String pcall(String method, String... parms) {

        // Lowercasing does not change the comparisons below, which ignore case anyway; the log
        // shows the lowercased name.
        String result = "";
        method = method.toLowerCase();
        // An empty name is logged and answered with an empty string without reaching the parent.
        if(TextUtils.isEmpty(method)) {
            super.pcallDebug(method, result, parms);
            return result;
        }

        // Stays true for any recognised name even when the arguments select nothing; e.g. toast
        // with no arguments does nothing but is still not passed to the parent.
        boolean supported = true;
        if(method.equalsIgnoreCase("exit")) {
            exit();
        } else if(method.equalsIgnoreCase("quit")) {
            quit();
        } else if(method.equalsIgnoreCase("releaseIMM")) {
            releaseIMM();
        } else if(method.equalsIgnoreCase("openSetting")) {
            if(parms.length > 0) {
                openSetting(parms[0]);
            } else {
                openSetting();
            }
        } else if(method.equalsIgnoreCase("openOptionsMenu")) {
            openOptionsMenu();
        } else if(method.equalsIgnoreCase("loading")) {
            // Two arguments show a non-cancelable dialog, and three take cancelable from the text
            // true in any case; any other count, including none, dismisses the current dialog.
            if(parms.length == 2) {
                loading(parms[0], parms[1]);
            } else if(parms.length == 3) {
                loading(parms[0], parms[1], (!TextUtils.isEmpty(parms[2]) && parms[2].equalsIgnoreCase("true")));
            } else {
                loading();
            }
        } else if(method.equalsIgnoreCase("getLocaleCountry")) {
            result = getLocaleCountry();
        } else if(method.equalsIgnoreCase("println") && parms.length > 0) {
            println(parms[0]);
        } else if(method.equalsIgnoreCase("toast")) {
            if(parms.length == 1) {
                toast(parms[0]);
            } else if(parms.length > 1) {
                toast(parms[0], (!TextUtils.isEmpty(parms[1]) && parms[1].equalsIgnoreCase("true")));
            }
        } else if(method.equalsIgnoreCase("scanCode")) {
            if(parms.length > 0) {
                scanCode(parms[0]);
            } else {
                scanCode("");
            }
        } else if(method.equalsIgnoreCase("locate")) {
            if(parms.length == 0) {
                // With no argument the mode is once, which reports a single fix.
                result = locate("once");
            } else {
                result = locate(parms[0]);
            }
        }  else {
            supported = false;
        }

        // Handled calls are only logged with their result; unknown ones go to MagicCall.pcall,
        // which logs them as invalid and returns an empty string.
        if(supported) {
            super.pcallDebug(method, result, parms);
        } else {
            result = super.pcall(method, parms);
        }
        return result;
    }
}
