/*
 * Gives web pages and string-based callers access to app preferences, manifest metadata, device
 * identifiers, installed-package lists, running services and network state, all resolved through
 * one application Context captured at construction. Methods marked as JavaScript interfaces can be
 * called from a WebView page, and pcall maps the same operations from a method name plus string
 * arguments, returning every result as a string. The preferences-backed storage methods share the
 * settings field, which stays null until appStorage is called; before then reads return the
 * caller's default and most writes return false. Package lookups are built as AppInfo records and
 * then turned into JSON for callers.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicContext extends MagicCall {
    /**
     * Plain record copied from a PackageInfo by the lookup methods; fields start as empty strings
     * and zero until filled.
     */
    public class AppInfo { public String appName="",packageName="",versionName=""; public int versionCode=0; }

    /**
     * Application context used by every lookup; it stays null only when the Activity constructor
     * receives null.
     */
    private Context context = null;
    private Context debugContext ;
    private SharedPreferences settings;
    private SharedPreferences debugSettings ;
    /**
     * Remembered together with the mode so appStorageReload can reopen the same file.
     */
    private String sharedPreferencesName;
    private int sharedPreferencesMode;

    public MagicContext(Activity activity){
        // A null Activity leaves context null; getMeta checks for that and returns null.
        if(activity!=null) context = activity.getApplicationContext();
    }
    public MagicContext(Context context){
        // The argument must be non-null because getApplicationContext is called on it directly.
        this.context = context.getApplicationContext();
    }

    public void downloadApk(WebView web, String url){}

    @JavascriptInterface
    public boolean appStorageRemove(String key){
        // Unlike the getters and setters, this has no null check on settings, so appStorage must
        // have run first; commit writes synchronously and reports success.
        return settings.edit().remove(key).commit();
    }
    public void appStorageClear()  {
        settings.edit().clear().commit()  ;
    }

    public void appStorage(String name)  { appStorage(name,Context.MODE_PRIVATE);      }
    /**
     * Opens or reopens the named preferences file and records its name and mode; every storage
     * getter and setter acts on the file chosen by the latest call.
     */
    public void appStorage(String name, int mode){
        sharedPreferencesName = name;
        sharedPreferencesMode = mode;
        settings = context.getSharedPreferences  (name,mode);
    }
    @JavascriptInterface
    public void appStorageReload(){
        // Reopens the file last chosen by appStorage, and does nothing if appStorage was never
        // called.
        if(sharedPreferencesName!=null) appStorage(sharedPreferencesName,sharedPreferencesMode);
    }
    @JavascriptInterface
    public String appStorageGet(String key,String defValue){
        // A missing key or an unopened file yields defValue; a key stored with a different type
        // makes getString throw a ClassCastException.
        return settings != null && settings.contains(key) ? settings.getString(key,defValue):defValue;
    }

    @JavascriptInterface
    public int appStorageGetInt(String key,int defValue)   {
        return settings !=null && settings.contains(key) ? settings.getInt(key,defValue):defValue;
    }
    @JavascriptInterface
    public long appStorageGetLong(String key,long defValue)   {
        return settings !=null && settings.contains(key) ? settings.getLong(key,defValue):defValue;
    }
    @JavascriptInterface
    public boolean appStorageSet(String key,String value){
        // Returns false when no file has been opened; otherwise the result of a synchronous
        // commit.
        return settings !=null ? settings.edit().putString(key,value).commit() : false  ;
    }
    @JavascriptInterface
    public boolean appStorageSetInt(String key,int value)   {
        return settings !=null ? settings.edit().putInt(key,value).commit() : false  ;
    }
    @JavascriptInterface
    public boolean appStorageSetLong(String key,long value)   {
        return settings !=null ? settings.edit().putLong(key,value).commit() : false  ;
    }
    @JavascriptInterface
    public String getMeta(String key){
        String ret = null;
        try{
            if(context!=null){
                // A value stored in the debug preferences under "meta_" plus the key wins; for key
                // "channel" that is "meta_channel". Only when it is absent is the manifest's
                // application meta-data read.
                if(debugSettings!=null) ret = debugSettings.getString("meta_"+key,null);
                if(ret==null){
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if(appInfo!=null && appInfo.metaData!=null){
                        // Bundle.getString gives null when the entry is missing or is not a
                        // string, such as a numeric meta-data value.
                        ret = appInfo.metaData.getString(key);
                    }
                }
            }
        }catch (Exception ex){
            // 函数调用系统信息失败，但不要影响程序，但用户或开发者可以知道
            System.out.println( ex.toString() );
        }
        // Null when nothing is found or the lookup throws; the exception is only printed.
        return ret;
    }

    public boolean isActivityTop(String activityName){
        if(activityName!=null){
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the single most recent task is examined, and the package name of its top
            // activity is compared with the argument.
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
            for(ActivityManager.RunningTaskInfo info: list){
                if(info.topActivity.getPackageName().equals(activityName))
                    return true;
            }
        }
        return false;
    }
    public boolean isServiceRunning(Context context, String className){
        if(className!=null){
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the system will report; the match
            // is on the full class name, exact and case-sensitive.
            List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices( Integer.MAX_VALUE);
            for(ActivityManager.RunningServiceInfo service: serviceList){
                String sinfo = service.service.getClassName() ;
                if(className.equals(sinfo)) {
                   return true;
                }
            }
        }
        return false;
    }
    @JavascriptInterface
    public boolean isServiceRunning(String className){
        // Uses the stored application context.
        return isServiceRunning(context,className);
    }

    /**
     * Each constant is a separate bit so they can be OR-ed into the mask taken by
     * isNetworkAvailable(int).
     */
    public static int CONNECT_WIFI = 1;
    public static int CONNECT_MOBI = 2;
    public static int CONNECT_ETHERNET = 4;

    @JavascriptInterface
    public String getAndroidId(){
        String ret="";
        try {
            // Any exception is printed and "" is returned.
            ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ret;
    }
    @JavascriptInterface
    public String getDeviceId(){
        String ret="";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException, as when phone-state permission is missing, leaves ret empty so
            // the fallback below runs.
            try{  ret = tm.getDeviceId(); }catch (SecurityException ex){   }
            // An empty or all-zero telephony ID falls back to the Android ID.
            if(TextUtils.isEmpty(ret) || ret.equals("000000000000000")){
                ret = getAndroidId();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ret;
    }
    public String getPhoneNumber(){
        String ret="";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // Only a SecurityException is caught; it is printed and "" is returned.
            ret= telephonyManager.getLine1Number();
        }catch (SecurityException ex){
            ex.printStackTrace();
        }
        return ret;
    }

    public String getSimSN(){
        String ret="";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            ret = telephonyManager.getSimSerialNumber();
        }catch (SecurityException ex){
            ex.printStackTrace();
        }
        return ret;
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName){
        // The null check is required because getInstalledAppInfo calls equalsIgnoreCase on its
        // argument.
        return packageName!=null && getInstalledAppInfo(packageName)!=null;
    }

    public ArrayList<AppInfo> getInstalledApp(String packageNameStart){
        ArrayList<AppInfo> res = new ArrayList<AppInfo>();

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        boolean isSystem=false;
        // "*" is the only way to include system apps: it clears the prefix and sets isSystem. So
        // null lists every non-system app, "com.ex" lists non-system apps whose package starts
        // with "com.ex", and "*" lists all apps.
        if(packageNameStart!=null && packageNameStart.equals("*")){packageNameStart=null;isSystem=true;}
        for(int i=0;i<packages.size();i++){
            PackageInfo pi = packages.get(i);
            if(packageNameStart==null || pi.packageName.startsWith(packageNameStart)){
                // System apps are skipped unless "*" was given.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && !isSystem) {
                    //--系统应用，不列出
                }else{
                    AppInfo app = new AppInfo();
                    app.appName = pi.applicationInfo.loadLabel(packageManager).toString();
                    app.packageName = pi.packageName;
                    app.versionName = pi.versionName;
                    app.versionCode = pi.versionCode;
                    res.add(app);
                }
            }
        }

        return  res;
    }
    public AppInfo getInstalledAppInfo(String packageName){
        AppInfo res = null;

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for(int i=0;i<packages.size();i++){
            PackageInfo pi = packages.get(i);
            // Matching ignores case and stops at the first hit; null is returned when nothing
            // matches, and packageName must not be null.
            if(packageName.equalsIgnoreCase(pi.packageName)){
                AppInfo app = new AppInfo();
                app.appName = pi.applicationInfo.loadLabel(packageManager).toString();
                app.packageName = pi.packageName;
                app.versionName = pi.versionName;
                app.versionCode = pi.versionCode;
                res=app;
                break;
            }
        }
        return  res;
    }
    public JSONArray getInstalledAppJSONArray(String packageNameStart){
        JSONArray res = new JSONArray();
        ArrayList<AppInfo> apps = getInstalledApp(packageNameStart);
        for(AppInfo app:apps){
            try{
                JSONObject json = new JSONObject();
                // Each app becomes an object with keys app, pkg, ver and code; an entry whose put
                // throws is skipped instead of aborting the array.
                json.put("app",app.appName);
                json.put("pkg",app.packageName);
                json.put("ver",app.versionName);
                json.put("code",app.versionCode);
                res.put(json);
            }catch (Exception ex){}
        }
        return res;
    }
    @JavascriptInterface
    public String getInstalledAppJSON(String packageNameStart){
        // Same filter rules as getInstalledApp, including "*" for system apps.
        return getInstalledAppJSONArray(packageNameStart).toString();
    }

    /**
     * Describes this app's own package; any failure returns null, which the string getters below
     * turn into "".
     */
    public AppInfo getAppInfo(){
        AppInfo res = new AppInfo();
        try{
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            res.appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            res.packageName = packageInfo.packageName;
            res.versionName = packageInfo.versionName;
            res.versionCode = packageInfo.versionCode;
        }catch (Exception ex){
            res=null;
        }
        return res;
    }
    @JavascriptInterface
    public String getVersionName(){
        AppInfo app = getAppInfo();
        if(app!=null) return app.versionName ;
        else return "";
    }
    @JavascriptInterface
    public String getPackageName(){
        AppInfo app = getAppInfo();
        if(app!=null) return app.packageName ;
        else return "";
    }
    @JavascriptInterface
    public String getAppName(){
        AppInfo app = getAppInfo();
        if(app!=null) return app.appName ;
        else return "";
    }
    @JavascriptInterface
    public String getVersionCode(){
        AppInfo app = getAppInfo();
        // Returned as a string; for example versionCode 12 gives "12".
        if(app!=null) return (new Integer(app.versionCode)).toString() ;
        else return "";
    }
    @JavascriptInterface
    public boolean isNetworkAvailable() {

        // The mask is 7 (2|1|4), so any of the three connection kinds counts.
        return isNetworkAvailable(CONNECT_MOBI | CONNECT_WIFI | CONNECT_ETHERNET);
    }
    /**
     * Returns true on the first CONNECTED network whose type is enabled in connType; for example
     * connType 3 (wifi|mobile) returns false when only ethernet is connected, and other network
     * types never count.
     */
    public boolean isNetworkAvailable(int connType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        if((netInfo[i].getType() == ConnectivityManager.TYPE_WIFI)
                                &&((connType & CONNECT_WIFI) == CONNECT_WIFI)) {
                            return true;
                        }
                        if((netInfo[i].getType() == ConnectivityManager.TYPE_MOBILE)
                         &&((connType & CONNECT_MOBI) == CONNECT_MOBI)) {
                            return true;
                        }
                        if((netInfo[i].getType() == ConnectivityManager.TYPE_ETHERNET)
                         &&((connType & CONNECT_ETHERNET) == CONNECT_ETHERNET)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }



    //-----------------------------------
    // 已处理的方法走 pcallDebug，未知方法交给父类
    @Override
    protected String pcall(String method, String... params) {
        // supported starts true, so an empty method name, or a known name given too few params, is
        // treated as handled and reports result "" through pcallDebug instead of reaching the
        // parent.
        boolean supported=true;
        String result="";
        // Names match case-insensitively; boolean outcomes become the strings "true" or "false",
        // and getMeta leaves "" when no value is found.
        if(TextUtils.isEmpty(method)){

        }else if( method.equalsIgnoreCase("appStorageRemove")){ if(params.length>0){ result=params[0]; supported=true; if ( !appStorageRemove(params[0]))result="false";else result="true";} }
        else if( method.equalsIgnoreCase("appStorageReload"))  {                      appStorageReload();}
        else if( method.equalsIgnoreCase("appStorageGet"))     { if(params.length>1){ result=appStorageGet(params[0],params[1]); supported=true;}  }
        else if( method.equalsIgnoreCase("appStorageSet"))     { if(params.length>1){ result=""; supported=true;                                   if ( !appStorageSet(params[0],params[1]))result="false";else result="true"; } }
          else if( method.equalsIgnoreCase("getMeta"))           { if(params.length>0){ String meta=getMeta(params[0]); if(meta!=null) result=meta; }}
         else if( method.equalsIgnoreCase("isServiceRunning"))   { if(params.length>0){ result=""; supported=true;                                   if ( !isServiceRunning(params[0]))result="false";else result="true"; } }
         else if( method.equalsIgnoreCase("getAndroidId"))   {     result=getAndroidId();                                 }
         else if( method.equalsIgnoreCase("getDeviceId"))    {     result=getDeviceId () ;      }
         else if( method.equalsIgnoreCase("isAppInstalled"))  {    if(params.length>0){ result=""; supported=true;                                   if ( !isAppInstalled(params[0]))result="false";else result="true"; }   }
         else if( method.equalsIgnoreCase("getInstalledAppJSON"))  {    if(params.length>0){ result=""; supported=true; result=getInstalledAppJSON(params[0]); }   }


         else if( method.equalsIgnoreCase("getPackageName")){ result=getPackageName(); }
         else if( method.equalsIgnoreCase("getAppName"))    { result=getAppName();     }
         else if( method.equalsIgnoreCase("getVersionCode")){ result=getVersionCode(); }

        else if( method.equalsIgnoreCase("getInstalledAppJSON"))   { if(params.length>0){ result=""; supported=true; result=getInstalledAppJSON(params[0]); } }
        else if( method.equalsIgnoreCase("isNetworkAvailable"))   {                   supported=true; if ( !isNetworkAvailable())result="false";else result="true";   }
        else { supported=false; }
        // Handled calls pass their result to pcallDebug; any name not listed hits the final else,
        // sets supported false and is delegated to the parent's pcall, whose result is returned
        // instead.
        if(supported){  super.pcallDebug(method,result,params);   }
        else {
            result = super.pcall(method, params);
        };
        return result;
    }
    //--------------------
    public static void main(String[] args) {

    }
}
