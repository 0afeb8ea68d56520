/*
 * Base for the network kits HttpKit and HttpOk: registers under "net", parses a JSON envelope into
 * a string map, and checks connectivity against a bitmask of network types. Subclasses reuse its
 * constructors and may override parseBizJOSN.
 */
package net.fennono.android.mdk.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.HashMap;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKHtml;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkBase extends MDKHtml {
	public static final String APP_MDK_NAMESPACE = "net";
	/**
	 * Each flag is a separate bit, so they combine with |; e.g. CONNECT_WIFI | CONNECT_ETHERNET is
	 * 5 and accepts either network.
	 */
	public static int CONNECT_WIFI = 1;
	public static int CONNECT_MOBI = 2;
	public static int CONNECT_ETHERNET = 4;
	public NetworkBase(Context context) {
        super(context);
    }

    public NetworkBase(Activity activity) {
        super(activity);
    }

    public static void checkin(MDK mdk) {
        mdk.register(APP_MDK_NAMESPACE, new NetworkBase(mdk.activity == null ? mdk.context : mdk.activity));
    }

    public HashMap<String, String> parseBizJOSN(String bizJson) {
    	
        HashMap<String, String> result;
        
        result = new HashMap<String, String>();
        
        // With null or empty input the result is data null, errcode "0" and empty errmsg, cmd and
        // echo. HttpKit's override instead defaults errcode to "1".
        String data 	= null;
        String errmsg	= "";
        String errcode	= "0";
        String cmd		= "";
        String echo		= "";
        
        if (!TextUtils.isEmpty(bizJson)) {
        	try {
        		JSONObject jsonObject = new JSONObject(bizJson);
        		
            	if (jsonObject.has("data")) {
            		data = jsonObject.getString("data");
            	}
            	
            	if (jsonObject.has("errmsg")) {
            		errmsg = jsonObject.getString("errmsg");
            	}

            	if (jsonObject.has("errcode")) {
            		errcode = jsonObject.getInt("errcode") + "";
            	}
            	
            	if (jsonObject.has("cmd")) {
            		cmd = jsonObject.getString("cmd");
            	}
            	
            	if (jsonObject.has("echo")) {
            		echo = jsonObject.getString("echo");
            	}
        		
        	} catch (JSONException e) {
        		// Fields read before the failure are kept; e.g. a non-numeric errcode still leaves
        		// the parsed data in place.
        		errmsg = "Wrong data format";
        		errcode= "1";
        	}
        }
        
        result.put("cmd", cmd);
        result.put("echo", echo);
        result.put("data", data);
        result.put("errmsg", errmsg);
        result.put("errcode", errcode);
        
        return result;
    }
    
	public boolean isNetworkAvailable()
	{
		// The combined mask is 7, so wifi, mobile or ethernet each count.
		return isNetworkAvailable(CONNECT_WIFI | CONNECT_MOBI | CONNECT_ETHERNET);
	}
	public boolean isNetworkAvailable(int flg) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service the method falls through and returns false.
		if (connectivity == null) {

		} else {
			// Returns true at the first connected network whose type bit is set in flg; e.g. flg
			// CONNECT_MOBI (2) with only wifi connected returns false.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						if (info[i].getType() == ConnectivityManager.TYPE_WIFI && ((flg & CONNECT_WIFI) == CONNECT_WIFI)) {
							return true;
						}
						if (info[i].getType() == ConnectivityManager.TYPE_MOBILE && ((flg & CONNECT_MOBI) == CONNECT_MOBI)) {
							return true; // 3G
						}
						if (info[i].getType() == ConnectivityManager.TYPE_ETHERNET && ((flg & CONNECT_ETHERNET) == CONNECT_ETHERNET)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
