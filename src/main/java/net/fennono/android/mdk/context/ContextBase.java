/*
 * Provides key-value app storage on SharedPreferences, the default locale's country and manifest
 * meta-data lookup, and is registered with the MDK under "ctx". Both constructors open the private
 * "default" preferences file. appStorage switches to another file, and all later get, set, remove
 * and clear calls use that one until it is switched again. ContextApp extends this class and so
 * shares the same storage behavior.
 */
package net.fennono.android.mdk.context;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKHtml;

public class ContextBase extends MDKHtml {
	public static final String APP_MDK_NAMESPACE="ctx";
	
	/**
	 * Category and mode remember the last file opened, so appStorageReload can open it again.
	 */
	private SharedPreferences preferences;
	private String preferencesCate="default";
	private int preferencesMode=Context.MODE_PRIVATE;
    
    public ContextBase(Activity activity) {
        super(activity);
        appStorage(preferencesCate, Context.MODE_PRIVATE);
    }
    public ContextBase(Context context) {
        super(context);
        appStorage(preferencesCate, Context.MODE_PRIVATE);
    }
    public static void checkin(MDK mdk) {
    	ContextBase ctx = new ContextBase(mdk.activity == null ? mdk.context: mdk.activity);
		mdk.register(APP_MDK_NAMESPACE, ctx);
	}    

	public String getLocaleCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * For example, appStorage("user", Context.MODE_PRIVATE) points every later storage call at the
	 * "user" file.
	 */
	public void appStorage(String cate, int mode) {
		preferencesCate = cate;
		preferencesMode = mode;
		preferences = context.getSharedPreferences(preferencesCate, preferencesMode);		
	}
	public void appStorageRemove(String key) {
		// commit writes synchronously and blocks until the change is stored.
		preferences.edit().remove(key).commit();
	}
	public void appStorageClear() {
		preferences.edit().clear().commit();
	}
	public void appStorageReload() {
		if(!TextUtils.isEmpty(preferencesCate)) {
			appStorage(preferencesCate, preferencesMode);
		}
	}
	public boolean appStorageSet(String key, String value) {
		if(preferences != null){
			// Returns commit's success flag, or false when no preferences file is open.
			return preferences.edit().putString(key, value).commit();
		}
		return false;
	}
	public boolean appStorageSetHSet(String key, Set<String> value) {
		if(preferences != null){
			return preferences.edit().putStringSet(key, value).commit();
		}
		return false;
	}
	public Set<String> appStorageGetHSet(String key) {
		// Each call supplies a new empty set as the default.
		return appStorageGetHSet(key, new HashSet<String>());
	}
	public Set<String> appStorageGetHSet(String key, Set<String> defValue) {
		if(preferences != null){
			if(preferences.contains(key)) {
				return preferences.getStringSet(key, defValue);
			}
		}
		return defValue;
	}
	public String appStorageGet(String key) {
		return appStorageGet(key, "");
	}
	/**
	 * Returns defVal when the key is absent or no preferences file is open.
	 */
	public String appStorageGet(String key, String defVal) {
		String value = defVal;
		if(preferences != null){
			if(preferences.contains(key)) {
				value = preferences.getString(key, defVal);
			} else {
				value = defVal;
			}
		}
		return value;
	}

	/**
	 * Reads a manifest meta-data entry; the result is null when the key is missing or its value is
	 * not a string, such as a numeric entry.
	 */
	public String getMeta(String key) {
		ApplicationInfo app;
		String value = null;
		try {
			if(context != null) {
				app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(app != null && app.metaData != null) {
					value = app.metaData.getString(key);
				}
			}
		} catch (Exception e) {
			// Errors are printed and the method returns null.
			System.out.println(e.toString());
		}
		return value;
	}	
}
