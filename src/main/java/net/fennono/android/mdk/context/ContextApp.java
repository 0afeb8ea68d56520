/*
 * Answers questions about this app and other installed packages, and is registered with the MDK
 * under "ctx.app". The four getters for this app's own name, package, version name and version
 * code each run a fresh getAppInfo lookup and fall back to "" when it fails. Other methods build
 * launch intents and start apps, check the top task and running services, render an app icon as
 * Base64 PNG, and list installed packages. The list methods share getInstalledApp's filter: a
 * package-name prefix with system apps left out, or "*" for every package. Storage, locale and
 * meta-data calls come from ContextBase.
 */
package net.fennono.android.mdk.context;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennono.android.mdk.MDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextApp extends ContextBase {
	public static final String APP_MDK_NAMESPACE="ctx.app";
	
	public static void checkin(MDK mdk) {
		// Prefers the activity when there is one, and otherwise uses the plain context.
		ContextApp ctx = new ContextApp(mdk.activity == null ? mdk.context: mdk.activity);
		mdk.register(APP_MDK_NAMESPACE, ctx);
	}
	public ContextApp(Activity activity) {
		super(activity);
	}
	public ContextApp(Context context) {
		super(context);
	}
	/**
	 * Inner (non-static) class, so each instance is tied to a ContextApp; fields default to "" and
	 * 0.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
	}

	/**
	 * Returns null, not a partly filled object, when any step throws, so callers must check for
	 * null.
	 */
	public AppInfo getAppInfo() {
		AppInfo info=new AppInfo();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			
			info.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
			info.packageName = packageInfo.packageName;
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			info = null;
		}

		return info;
	}
	
	public String getVersionCode() {
		AppInfo info = getAppInfo();
		if(info != null) {
			// The int code becomes its decimal string, for example 12 becomes "12".
			return new Integer(info.versionCode).toString();
		}
		return "";
	}
	
	public String getVersionName() {
		AppInfo info = getAppInfo();
		if(info != null) {
			return info.versionName;
		}
		return "";
	}
	
	public String getPackageName() {
		AppInfo info = getAppInfo();
		if(info != null) {
			return info.packageName;
		}
		return "";
	}
	public String getAppName() {
		AppInfo info = getAppInfo();
		if(info != null) {
			return info.appName;
		}
		return "";
	}
	/**
	 * Returns false when no launch intent is found or when startActivity throws.
	 */
	public boolean launchApp(String packageName) {
		Intent launchIntent = getIntentByPackageName(packageName);
		if (launchIntent != null) {
			try {
				context.startActivity(launchIntent);
				return true;
			} catch (Exception e) { }
		}
		return false;
	}
	/**
	 * Tries the normal launcher intent first, then on API 21 and later the leanback (TV) launcher
	 * intent.
	 */
	public Intent getIntentByPackageName(String packageName) {
		Intent launchIntent = null;
    	PackageManager pm = context.getPackageManager();
    	try {
    		launchIntent = pm.getLaunchIntentForPackage(packageName);
	    	if (launchIntent == null && Build.VERSION.SDK_INT >= 21) {
	    		launchIntent = pm.getLeanbackLaunchIntentForPackage(packageName);
	    	}
	        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        if (launchIntent == null) {
	        	launchIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
	        	launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        }
    	} catch (Exception e) {
		}
		// Null when neither lookup yields an intent or when any step throws.
		return launchIntent;
	}
	/**
	 * Only the single most recent task from getRunningTasks(1) is compared against the package.
	 */
	public boolean isActivityTop(String appPackageName) {
        if (appPackageName != null && context != null) {        	
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for(ActivityManager.RunningTaskInfo t : taskInfo){
                if(appPackageName.equals(t.topActivity.getPackageName())){
                    return true;
                }
            }
        }
		return false;
	}
	/**
	 * Check whether a service with the given class name is running.
	 * @param serviceClsName
	 * @return yes or no
	 */
    public boolean isServiceRunning(String serviceClsName) {
    	return isServiceRunning(serviceClsName,"");
    }
    /**
     * An empty or null packageName matches on class name alone; otherwise both the class and the
     * package must match, and the first match returns.
     */
    public boolean isServiceRunning(String serviceClsName, String packageName) {
        if (serviceClsName != null && context != null) {        	
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClsName.equals(service.service.getClassName())) {
                	if(!TextUtils.isEmpty(packageName)) {
                		if(packageName.equals(service.service.getPackageName()))
                    		return true;
                	} else {
                		return true;
                	}
                }
            }
        }
        return false;
    }
    /**
     * Exact, case-insensitive name match over all installed packages, stopping at the first hit;
     * null when none match. A null name throws at equalsIgnoreCase.
     */
    public AppInfo getInstalledAppInfo(String packagename) {
    	AppInfo ai = null;
    	PackageManager pm = context.getPackageManager();
        List<PackageInfo> installedApps = pm.getInstalledPackages(0);
        for( int i=0; i < installedApps.size() ; i++) {
    		PackageInfo pi = installedApps.get(i);
    		if(packagename.equalsIgnoreCase(pi.packageName)){
    			ai= new AppInfo();
    			ai.appName = pi.applicationInfo.loadLabel(pm).toString();
    			ai.packageName = pi.packageName;
    			ai.versionName = pi.versionName;
    			ai.versionCode = pi.versionCode;
    			break;
    		}
    	}
    	return ai;
    }
    public boolean isAppInstalled(String packagename){
    	// The null check keeps a null name from reaching equalsIgnoreCase.
    	return packagename != null && getInstalledAppInfo(packagename) != null;
    }    
    /**
     * Draws the icon into a bitmap of its intrinsic size, using ARGB_8888 unless the icon is
     * opaque, then encodes it as PNG and Base64. Any failure, such as a drawable reporting no
     * intrinsic size, leaves the result "".
     */
    public String getAppIcon(String packagename) {
    	String bitmapBase64Data = "";
        try {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getPackageInfo(packagename, 0).applicationInfo.loadIcon(pm);

            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
            		icon.getIntrinsicHeight(),
            		icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(),icon.getIntrinsicHeight());
            icon.draw(canvas);
            
            // Only the stream's starting capacity at four bytes a pixel, for example 48x48 gives
            // 9216; the stream grows if needed.
            int size = bitmap.getWidth()*bitmap.getHeight()*4;
            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] bmpdata = out.toByteArray();
            bitmapBase64Data = Base64.encodeToString(bmpdata, Base64.DEFAULT);
            
        } catch (Exception e) {
            e.printStackTrace();
        }        

        return bitmapBase64Data;
    }
    /**
     * Each entry carries the keys app, pkg, ver and code; an entry whose put throws is skipped.
     */
    public JSONArray getInstalledAppJSONArray(String packagename) {
    	JSONArray jsaApps = new JSONArray();
    	ArrayList<AppInfo> aiArraylist = getInstalledApp(packagename);

    	for (AppInfo ai: aiArraylist) {
    		try {
    			JSONObject joApp = new JSONObject();
    			joApp.put("app", ai.appName);
    			joApp.put("pkg", ai.packageName);
    			joApp.put("ver", ai.versionName);
    			joApp.put("code", ai.versionCode);

    			jsaApps.put(joApp);
    		} catch (Exception e) {
    			continue;
    		}
    	}
    	return jsaApps;
    }
    public String getInstalledAppJSON(String packagename) {
    	return getInstalledAppJSONArray(packagename).toString();
    }
    
    /**
     * A null name lists all non-system apps, and "*" lists every package, system ones included.
     * Any other value is a case-sensitive prefix, so "com.ex" matches "com.example.app", with
     * system apps left out.
     */
    public ArrayList<AppInfo> getInstalledApp(String packagename) {
    	
    	ArrayList<AppInfo> aiArraylist = new ArrayList<AppInfo>();
    	PackageManager pm = context.getPackageManager();
    	List<PackageInfo> installedApps = pm.getInstalledPackages(0);
    	boolean hasSystem = false;
    	String packageFilter=packagename;
    	
    	if(packagename != null && packagename.equals("*")) {
    		packageFilter=null;
    		hasSystem = true;
    	}
    	
    	for( int i=0; i < installedApps.size() ; i++) {
    		PackageInfo pi = installedApps.get(i);

    		if(packageFilter != null && !pi.packageName.startsWith(packageFilter)){
    			continue;
    		}
    		// skip system or not
    		if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && !hasSystem){
    			continue;
    		}
    		AppInfo ai= new AppInfo();
    		ai.appName = pi.applicationInfo.loadLabel(pm).toString();
    		ai.packageName = pi.packageName;
    		ai.versionName = pi.versionName;
    		ai.versionCode = pi.versionCode;
    		
    		aiArraylist.add(ai);
    	}
    	
    	return aiArraylist;
    }
}
