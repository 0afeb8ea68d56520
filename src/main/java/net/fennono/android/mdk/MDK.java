/*
 * Routes dotted API names to MDKCall handlers kept in a name-keyed map. A call such as
 * invoke("net.http.get", args) walks back to the longest registered prefix and hands the last
 * segment to that handler's own invoke. The checkin calls of the context, network and command kits
 * run once, when an application context is first set. Those of the activity kits run again
 * whenever a different Activity arrives. Lifecycle and result callbacks are forwarded to every
 * stored handler. An optional business class named by setBizClz is built and handed this instance
 * by initBizClz.
 */
package net.fennono.android.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.mdk.activity.ActivityBase;
import net.fennono.android.mdk.activity.ActivityPermission;
import net.fennono.android.mdk.activity.ActivityWebView;
import net.fennono.android.mdk.context.ContextApp;
import net.fennono.android.mdk.context.ContextBase;
import net.fennono.android.mdk.context.ContextDevice;
import net.fennono.android.mdk.network.HttpKit;
import net.fennono.android.mdk.network.HttpOk;
import net.fennono.android.mdk.network.NetworkBase;
import net.fennono.android.mdk.system.Command;

import org.json.JSONObject;

public class MDK extends MDKCall {

    /**
     * Shared instance set only by the getInstance factories; the public constructors build
     * separate objects and leave it untouched.
     */
    public static MDK instance = null;
    public Activity activity = null;
    public Context context = null;

    /**
     * One handler per API name; register overwrites an entry with the same name. Being a HashMap,
     * the order in which callbacks reach handlers is not defined.
     */
    private HashMap<String, MDKCall> apis = new HashMap<>();
    private boolean inited = false;
    /**
     * Fully qualified class name read by initBizClz; null or empty means no business class is
     * built.
     */
    private String bizClassName = null;

    public MDK() {
    }

    public MDK(Activity activity) {
        init(activity, activity.getApplicationContext());
    }

    public MDK(Context context) {
        init(null, context.getApplicationContext());
    }

    /**
     * Creates the shared instance on first use, then runs init on every call. A later call with
     * another Activity swaps that Activity in, while the context stays as first set.
     */
    public static MDK getInstance(Activity activity) {
        if (instance == null) {
            instance = new MDK();
        }
        instance.init(activity, activity.getApplicationContext());
        return instance;
    }

    public static MDK getInstance(Context context) {
        if (instance == null) {
            instance = new MDK();
        }
        instance.init(null, context.getApplicationContext());
        return instance;
    }

    /**
     * The context part runs only while this.context is null, so later contexts are ignored. The
     * activity part runs only for a non-null Activity that differs from the one held.
     */
    private void init(Activity activity, Context context) {
        if (this.context == null && context != null) {
            this.context = context;

            ContextBase.checkin(this);
            ContextDevice.checkin(this);
            ContextApp.checkin(this);

            HttpKit.checkin(this);
            HttpOk.checkin(this);
            NetworkBase.checkin(this);

            Command.checkin(this);
        }

        // A new Activity (e.g. recreated on rotation) takes the place of the one held, with its own handlers.
        if (activity != null && this.activity != activity) {
            this.activity = activity;

            ActivityBase.checkin(this);
            ActivityPermission.checkin(this);
            ActivityWebView.checkin(this);
        }
    }

    public void setBizClz(String bizClz) {
        this.bizClassName = bizClz;
    }

    public String getBizClz() {
        return this.bizClassName;
    }

    /**
     * Needs a public no-argument constructor and a public init(MDK) method on the named class. Any
     * failure in loading, building or calling is printed and swallowed.
     */
    public void initBizClz() {
        if (!TextUtils.isEmpty(this.bizClassName)) {
            try {
                Class cls = Class.forName(this.bizClassName);
                Object biz = cls.getConstructor().newInstance();
                Method method = cls.getMethod("init", MDK.class);
                method.invoke(biz, this);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void register(String api, MDKCall call) {
        apis.put(api, call);
    }

    // Strips trailing ".segment" parts until a registered handler name is found.
    private String getAvailableApi(String api) {
        // Example: with only "net" registered, "net.http.get" tries "net.http.get", then
        // "net.http", then "net", and returns "net". A name with no dot left and no match logs and
        // gives "".
        String found = api;
        while (!apis.containsKey(found)) {
            if (found.contains(".")) {
                found = found.substring(0, found.lastIndexOf("."));
            } else {
                Log.d(MDKConfig.APP_LOG_TAG, "Not found handler for " + api);
                return "";
            }
        }
        return found;
    }

    /**
     * Returns the handler for the longest registered prefix of api, or null when none matches.
     */
    public MDKCall get(String api) {
        api = getAvailableApi(api);
        return api.equals("") ? null : apis.get(api);
    }

    /**
     * Removes the first element from the caller's list as the API name and passes the rest as
     * arguments; an empty list throws.
     */
    public String invoke(ArrayList<String> input) {
        return invoke(input.remove(0), input.toArray(new String[input.size()]));
    }

    /**
     * "*" returns a JSON object mapping each registered name to the package name of its handler's
     * class. Otherwise an unmatched name gives "".
     */
    @Override
    public String invoke(String api, String... args) {
        String result = "";
        if (api.equals("*")) {
            JSONObject apiList = new JSONObject();
            for (String key : apis.keySet()) {
                try {
                    apiList.put(key, apis.get(key).getClass().getPackage().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = apiList.toString();
        } else {
            String found = getAvailableApi(api);
            if (!found.equals("")) {
                // Only the text after the last dot becomes the method name: "net.http.get" with
                // handler "net" calls invoke("get", args). A dotless name such as "net" passes
                // "net" itself.
                String func = api.substring(api.lastIndexOf(".") + 1);
                result = apis.get(found).invoke(func, args);
            }
        }
        return result;
    }

    /**
     * This and each lifecycle method below pass their arguments unchanged to every registered
     * handler.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (MDKCall call : apis.values()) {
            call.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (MDKCall call : apis.values()) {
            call.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        for (MDKCall call : apis.values()) {
            call.onResume();
        }
    }

    @Override
    public void onPause() {
        for (MDKCall call : apis.values()) {
            call.onPause();
        }
    }

    @Override
    public void onDestroy() {
        for (MDKCall call : apis.values()) {
            call.onDestroy();
        }
    }

    @Override
    public void onCreate() {
        for (MDKCall call : apis.values()) {
            call.onCreate();
        }
    }

    @Override
    public void onStart() {
        for (MDKCall call : apis.values()) {
            call.onStart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (MDKCall call : apis.values()) {
            call.onNewIntent(intent);
        }
    }

    @Override
    public void onStop() {
        for (MDKCall call : apis.values()) {
            call.onStop();
        }
    }
}
