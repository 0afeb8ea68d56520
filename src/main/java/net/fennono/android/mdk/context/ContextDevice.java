/*
 * Reads device identifiers from Android settings and the telephony service, then combines them
 * into a hashed id and a tag map. The getters start from an empty string and catch and log the
 * failures they expect instead of throwing. getDeviceId falls back to getAndroidId, and getTags
 * gathers the id getters and build constants into one map. checkin registers an instance with the
 * MDK under "ctx.dev".
 */
package net.fennono.android.mdk.context;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.system.Utils;

public class ContextDevice extends ContextApp {
public static final String APP_MDK_NAMESPACE = "ctx.dev";

    public ContextDevice(Context context) {
        super(context);
    }

    public ContextDevice(Activity activity) {
        super(activity);
    }

    public static void checkin(MDK mdk) {
        // The activity is used when the MDK holds one; otherwise the plain context is used.
        mdk.register(APP_MDK_NAMESPACE, new ContextDevice(mdk.activity == null ? mdk.context : mdk.activity));
    }
    
    public String getUniqueId(String uid)
    {
    	String aid 	= getAndroidId();
        String did 	= getDeviceId();
		// A null or empty uid adds nothing, so the hash then rests on the two device ids alone;
		// e.g. aid "a1", did "d2" and uid null hash the string "a1d2".
		String puid 	=  (TextUtils.isEmpty(uid) ? "" : uid);
		
		// When no telephony id is available, getDeviceId returns the Android id, so the hashed
		// input is that id twice followed by the uid.
		return Utils.md5(aid + did +puid); 
    }
    public String getAndroidId()
    {
    	String id = "";
        try {
            // The settings lookup can return null, and that null is passed on to the caller as is.
            id  = android.provider.Settings.Secure.getString(context.getContentResolver(),
            	    android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return id;
    }
    
    public String getDeviceId() 
    {
    	String id = "";
        try {
        	try {
        		// Without the phone-state permission this throws SecurityException; it is logged
        		// and id stays "".
        		id = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        	} catch (SecurityException e) {
                e.printStackTrace();
            }
        	
            // A null or empty value, or the fifteen-zero string, switches to the Android id.
            if (TextUtils.isEmpty(id) || id.equals("000000000000000")) {
            	id = getAndroidId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    public String getPhoneNumber()
    {
    	String id = "";
        try {
        	// Only SecurityException is caught here, so other exceptions reach the caller; the
        	// platform call may also return null.
        	id = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        
        return id;
    }
    public String getSimSN()
    {
    	String id = "";
        try {
        	id = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        
        return id;
    }
	/**
	 * getAndroidId and getDeviceId run twice, once directly and once inside getUniqueId. "sdk" is
	 * the API level turned into a string, and "typ" is always "app".
	 */
	public HashMap<String, String> getTags(String puid) {
		HashMap<String, String> userTage = new HashMap<String, String>();
		
		userTage.put("aid", getAndroidId());
		userTage.put("did", getDeviceId());
		userTage.put("guid", getUniqueId(puid));
		userTage.put("dvc", getVersionCode());
		userTage.put("mft", Build.MANUFACTURER);
		userTage.put("mod", Build.MODEL);
		userTage.put("sdk", Build.VERSION.SDK_INT + "");
		userTage.put("aos", Build.VERSION.RELEASE);
		userTage.put("typ", "app");
		
		return userTage;
	}
}
