/*
 * Hosts an app page inside a WebView and serves as the native side of that page. setup copies the
 * window's homepage, parameter, default, option and config strings from the launch bundle.
 * setupWebView configures the view, exposes magicActivity and magicContext to page scripts, and
 * stores the view that loading, scrolling, long-click and interface methods use, so it must run
 * before them. downloadAPK routes a URL to a download, an external app or the view. pcall maps
 * lowercase command names to these methods and hands unknown ones to the superclass, while
 * onActivityResult reports results back to the page as app events.
 */
package com.evmelin.android.edu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmelin.android.edu.util.Alipay;
import com.evmelin.android.edu.util.Wxpay;
import com.yzq.zxinglibrary.android.CaptureActivity;

public class ActivityWebview extends ActivityTest
{
	/**
	 * The next five fields are filled only from the matching bundle keys in setup or by the
	 * setters, and their getters turn null or empty into "".
	 */
	protected String homepage;
	protected String parameter;
	protected String defaultValue;
	protected String options;
	protected String config;

    private WebView webView;
    private CookieManager cookieManager;

	/**
	 * Set by customiseRefresh(boolean); this class writes it but never reads it.
	 */
	public boolean customiseRefresh = false;
    
	/**
	 * Empty means no custom back handling; otherwise it holds the value last passed to
	 * customiseBack.
	 */
	public String customiseBackBtn = "";
    private boolean isChatWinOpen = false;

	public boolean isWebViewPausing = false;
	public ActivityWebview(Activity android_activity)
	{
		super (android_activity);
		
		// The receiver name is built from the package name, so each installed app build uses its
		// own name.
		magicActivity.configWebviewEvent(context.getPackageName() + "_APP_RECEIVER_WEBVIEW","BUNDLE_WEBVIEW_REDIRECT","emitAppEvent");
		magicActivity.configScanCode(CaptureActivity.class,"codedContent","scanCode");
	}

	public void setup()
	{
		super.setup();

		// Each field is overwritten only when its key is present, so a missing key keeps the
		// field's earlier value, which is null on first setup.
		Bundle oParams = this.getBundle();
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] bundle:" + oParams);
		if (oParams != null )
		{
			if (oParams.containsKey("BUNDLE_WEBVIEW_HOMEPAGE"))
				this.homepage = oParams.getString("BUNDLE_WEBVIEW_HOMEPAGE");
			Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] homepage:" + this.homepage);
			
			if (oParams.containsKey("BUNDLE_WEBVIEW_PARAMETER"))
				this.parameter = oParams.getString("BUNDLE_WEBVIEW_PARAMETER");
			Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] parameter:" + this.parameter);
			
			if (oParams.containsKey("BUNDLE_WEBVIEW_DEFAULT"))
				this.defaultValue = oParams.getString("BUNDLE_WEBVIEW_DEFAULT");
			Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] defaultValue:" + this.defaultValue);
			
			if (oParams.containsKey("BUNDLE_WEBVIEW_OPTION"))
				this.options = oParams.getString("BUNDLE_WEBVIEW_OPTION");
			if (oParams.containsKey("BUNDLE_WEBVIEW_CONFIG"))
				this.config = oParams.getString("BUNDLE_WEBVIEW_CONFIG");
		}
	}
	
	/**
	 * Picks one of three routes: URLs ending in .apk are downloaded, listed app schemes open
	 * through an intent, and everything else loads in the given view.
	 */
	public void downloadAPK(WebView view, String url)
	{
		// A null or empty URL becomes "", which matches no branch, so view.loadUrl gets the
		// original value.
		String lowerUrl = TextUtils.isEmpty(url) ? "" : url.toLowerCase();
		if (lowerUrl.endsWith(".apk"))
		{
			final String tagName = appConfig.PILOT_TAGNAME.toLowerCase();
			final String pilotUrl = url.replace(".apk", "-" + tagName + ".apk");
			final Uri source = Uri.parse(pilotUrl);
			
			// DownloadManager is used only above API 8; otherwise, or when any step inside throws,
			// the URL goes to an ACTION_VIEW intent below.
			if (android.os.Build.VERSION.SDK_INT > 8)
			{
				try
				{
					// The file name is the text after the last slash, e.g. "app-pilot.apk" with
					// stored lastVer "2.0" becomes "app-pilot.2.0.apk".
					String name = pilotUrl.substring(pilotUrl.lastIndexOf("/") + 1);
					String lastVer = magicContext.appStorageGet("lastVer", "");
					if (!TextUtils.isEmpty(lastVer))
					      name = name.replace(".apk", "." + lastVer + ".apk");
					
					DownloadManager.Request request = new DownloadManager.Request(source);
					request.setDescription(activity.getString(ActivityResource.getIdByName(context,"string","msg_downloading")) + name);
					request.setTitle(name);
					// Media scanning and the completed-download notification setting need API 11.
					if (android.os.Build.VERSION.SDK_INT >= 11)
					{
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
					request.setMimeType("application/vnd.android.package-archive");
					request.setVisibleInDownloadsUi(true);
	
					final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					// Keeps the id so the receiver can pick this download out of the completion
					// broadcasts, which arrive for every finished download.
					final long  referneceId = manager.enqueue(request);
	
					IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent)
						{
							long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
							if (referneceId == reference)
							{
								try
								{
									Intent intent1  = new Intent("android.intent.action.VIEW");
									// Opens the installer on the local copy; the read-permission
									// flag lets the installer read the content URI. If this
									// throws, the remote URL is opened in a viewer instead.
									intent1.setDataAndType(manager.getUriForDownloadedFile(referneceId), "application/vnd.android.package-archive");
									intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									activity.startActivity(intent1);
								}
								catch (Exception e2)
								{
									Intent intent2 = new Intent(Intent.ACTION_VIEW, source);
									activity.startActivity(intent2);
								}
							}
						}
					};
					activity.registerReceiver(receiver, intentFilter);
					// Skips the fallback intent below once the download is queued.
					return ;
				}
				catch (Exception e)
				{}
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, source);
			activity.startActivity(intent);
		}
		else if (lowerUrl.startsWith("weixin://") || lowerUrl.startsWith("alipays://") || lowerUrl.startsWith("alipay://")
				|| lowerUrl.startsWith("mailto://") || lowerUrl.startsWith("tel://") || lowerUrl.startsWith("dianping://")
				|| lowerUrl.startsWith("tbopen://") || lowerUrl.startsWith("mqqwpa://") || lowerUrl.startsWith("youku://")
				|| lowerUrl.startsWith("original://"))
		{
			try
			{
				if (lowerUrl.startsWith("original://"))
					url = url.substring(11);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// When no app takes the scheme, the page itself tries to load the URL.
				view.loadUrl(url);
			}
		}
		else
			view.loadUrl(url);
	}

	/**
	 * Stores the manager that all setCookie overloads use. Third-party cookies for the stored
	 * WebView are turned on only from API 21.
	 */
	public void setupCookie(CookieManager manager)
	{
	    cookieManager = manager;
        
		cookieManager.setAcceptCookie(true);
		if (android.os.Build.VERSION.SDK_INT >= 21) // 21 LOLLIPOP
		    cookieManager.setAcceptThirdPartyCookies(webView, true);
	}
	
	/**
	 * Uses the cached main site as the cookie URL, e.g. name "sid" and value "abc" set
	 * "sid=abc;path=/" there.
	 */
	public void setCookie(String name, String value)
	{
		String mainSite = appConfig.getMainSiteCache();
		setCookie(mainSite, name, value);
	}
	
	/**
	 * Sets a raw cookie string on the main site. Any exception, including a null manager before
	 * setupCookie, is swallowed.
	 */
	public void setCookie(String cookieStr)
	{
		try
		{
            String mainSite = appConfig.getMainSiteCache();
            Log.d(ConfigBase.APP_LOG_TAG, "setCookieStr: " + mainSite);
            cookieManager.setCookie(mainSite, cookieStr);
		}
		catch (Exception e)
		{
			
		}
	}
	public void setCookie(String url, String name, String value)
	{
	    try {
            cookieManager.setCookie(url, name + "=" + value + ";path=/");
            Log.d(ConfigBase.APP_LOG_TAG, "setCookieKV: " + url + " ~ " + name);
	    } catch (Exception e) {
	    }
	}
	
	@Override
	public void refresh()
	{
		super.refresh();
	}
	
	public void clearWebViewCache()
	{
		if (webView != null)
			webView.clearCache(true);
	}

	public void cleanUp()
	{
		super.cleanUp();
	}

	/**
	 * Every load passes through decorateURL first. WebView calls belong on the UI thread, which is
	 * why pcall posts this method there.
	 */
	public void loadUrl(String url)
	{
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:loadUrl] " + url);
		url = decorateURL(url);
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:loadUrl decorated] " + url);
		webView.loadUrl(url);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView(WebView view)
	{
	    webView = view;

	    WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        
        // From API 16 on, pages loaded from file URLs may not read other file URLs.
        if (android.os.Build.VERSION.SDK_INT >= 16) // 16 JELLY_BEAN
        	settings.setAllowFileAccessFromFileURLs(false);

        if (android.os.Build.VERSION.SDK_INT >= 21) // 21 LOLLIPOP
        	settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page scripts can call these objects through the global names given here.
        view.addJavascriptInterface(magicActivity, "ESMS3Activity");
        view.addJavascriptInterface(magicContext, "ESMS3Context");
        
        // Remote debugging is enabled only when a config name is set and the API level is 19 or
        // higher.
        if (!TextUtils.isEmpty(getConfigName()) && android.os.Build.VERSION.SDK_INT >= 19)
			WebView.setWebContentsDebuggingEnabled(true);
	}
	
	public void addJavascriptInterface(Object object, String name)
	{
		webView.addJavascriptInterface(object, name);
	}

	/**
	 * When disabled, the listener returns true and so consumes the long press before the WebView
	 * handles it; when enabled, it returns false and normal handling goes on.
	 */
	public void setLongClick(final boolean enable)
	{
		webView.setLongClickable(enable);
		webView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return !enable;
			}
		});
	}

	public void enableLongClick()
	{
		setLongClick(true);
	}

	public void disableLongClick()
	{
		setLongClick(false);
	}

	/**
	 * The refresh methods below only send window events with an empty payload and keep no state
	 * here.
	 */
	public void stopRefreshing()
	{
		HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESHED", "");
	}
	
	public void disableRefresh()
	{
		HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_DISABLE", "");
	}

	public void enableRefresh()
	{
		HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
	}
	
	/**
	 * Sends the enable event whatever isSupport is.
	 */
	public void customiseRefresh(boolean isSupport)
	{
		customiseRefresh = isSupport;
        HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
	}
	
	public void customiseBack(final String isCust)
	{
		// Null, empty or "false" clears the setting; any other value, e.g. "1", is kept as given.
		customiseBackBtn = TextUtils.isEmpty(isCust)||(isCust.equals("false"))? "" :isCust;
    }
	
	public String isCustomiseBack()
	{
		return customiseBackBtn;
	}
	
	/**
	 * Waits 800 ms, which gives the content time to grow before measuring. new Handler() needs a
	 * Looper on the calling thread.
	 */
	public void scrollToBottom()
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				scrollTo(-1);
			}
		}, 800);
	}

	/**
	 * -1 means scroll to the bottom; any other value is in page units and is scaled by the screen
	 * density.
	 */
	public void scrollTo(final int h)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				float scale = activity.getResources().getDisplayMetrics().density;

				// getContentHeight is in page units, so it is scaled to pixels, e.g. 1000 at
				// density 2 is 2000; with a 1600-pixel view the bottom scroll is 400.
				int viewHeight  = (int) (webView.getContentHeight() * scale);
				int windowHeight = webView.getHeight();

				int pixelHeight = -1;
				if (h == -1)
				{
					if (viewHeight > windowHeight)
						pixelHeight = viewHeight - windowHeight;
				}
				else
					pixelHeight = (int) (h * scale);
				
				// A zero or negative target, or content that fits the view, causes no scroll.
				if (pixelHeight > 0)
					webView.scrollTo(0, pixelHeight);
			}
		});
	}


	/**
	 * A string that does not parse leaves -1, so "abc" scrolls to the bottom, while "100" scrolls
	 * to 100 times the density after 800 ms.
	 */
	public void scrollTo(final String h)
	{
		int pixelHeight = -1;
		try
		{
			pixelHeight = Integer.parseInt(h, 10);
		}
		catch (Exception oErr)
		{}
		
		final int finalPixelHeight = pixelHeight;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				scrollTo(finalPixelHeight);
			}
		}, 800);
	}

	public String getWinOption()
	{
		String s = TextUtils.isEmpty(options)? "" : options;
		Log.v(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinOption] = " + s);
		return s;
	}
	public String getWinConfig()
	{
		String s = TextUtils.isEmpty(config)? "" : config;
		Log.v(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinConfig] = " + s);
		return s;
	}
	
	/**
	 * A null or empty parameter is stored as "".
	 */
	public void setWinParam(String param)
	{
		this.parameter = TextUtils.isEmpty(param)? "" : param;
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setWinParam] = " + param);
	}

	public String getWinParam()
	{
		String s = TextUtils.isEmpty(parameter)? "" : parameter;
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinParam] = " + s);
		return s;
	}
	
	/**
	 * Stored exactly as given; getWinDefault turns null or empty into "".
	 */
	public void setWinDefault(String defaultValue)
	{		
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setWinDefault] = " + defaultValue);
		this.defaultValue = defaultValue;
	}
	
	public String getWinDefault()
	{
		String s = TextUtils.isEmpty(defaultValue)? "" : defaultValue;
		Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinDefault] = " + s);
		return s;
	}

    /**
     * Both payment methods hand the signed order string to a new helper built on this activity.
     */
    public void alipay(String signOrder)
    {
        new Alipay(activity).pay(signOrder);
    }

    public void wxpay(String signOrder)
    {
        new Wxpay(activity).pay(signOrder);
    }

	/**
	 * Sends page_return for every result. Without extras, the page and parameter are the request
	 * and result codes as strings, e.g. 5 and -1 give "5" and "-1"; a present extras bundle
	 * replaces both, with "" for missing keys.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		String retPage = "" + requestCode;
		String retParam = "" + resultCode;
		if (data != null)
		{
			Bundle oBundle = data.getExtras();
			
			Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:onActivityResult] oBundle = " + oBundle);
	        if( oBundle != null )
	        {
	        	retPage = oBundle.getString("BUNDLE_WEBVIEW_HOMEPAGE", "");
	        	retParam = oBundle.getString("BUNDLE_WEBVIEW_PARAMETER", "");
	        }
		}
		HelperWebView.emitAppEvent(context, "invokeAction", "page_return", retPage, retParam);

		// Request code 9 is handled along with the two picker constants and produces fill_datetime
		// below.
		if (requestCode == ACTIVITY_FOR_RESULT_PICKDATE || requestCode == ACTIVITY_FOR_RESULT_PICKTIME || requestCode == 9) // DATE / TIME PICKER
		{
			if (data != null && data.hasExtra("data"))
			{
				final Bundle myTime = data.getBundleExtra("data");
				// Values come back as strings; a missing one is concatenated as "null", e.g.
				// "null:30".
				final String tag = myTime.getString("tag");

				String day = myTime.getString("day");
				String month = myTime.getString("month");
				String year = myTime.getString("year");

				String hour = myTime.getString("hour");
				String minute = myTime.getString("minute");
				
				switch (requestCode)
				{
					case ACTIVITY_FOR_RESULT_PICKDATE:
					{
						HelperWebView.emitAppEvent(context, "invokeAction", "fill_date", tag, year + "/" + month + "/" + day);
						break;
					}
					case ACTIVITY_FOR_RESULT_PICKTIME:
					{
						HelperWebView.emitAppEvent(context, "invokeAction", "fill_time", tag, hour + ":" + minute);
						break;
					}
					case (9):
					{
						HelperWebView.emitAppEvent(context, "invokeAction", "fill_datetime", tag, year + "/" + month + "/" + day + " " + hour + ":" + minute);
						break;
					}	
				}
			}	
		}

	}
	/**
	 * Lowercases the name, so matching ignores case. A handled command is logged through
	 * pcallDebug and returns s, which only the getters fill. An unknown name, or a known one with
	 * the wrong number of parameters, goes to super.pcall instead. An empty name skips matching
	 * and counts as handled.
	 */
	protected String pcall(String name, final String... params)
	{
		String s = "";
		name = name.toLowerCase();
		boolean suc = true;
		if (!TextUtils.isEmpty(name))
		{
			if (name.equals("scrolltobottom"))
				scrollToBottom();
			else if (name.equals("alipay") && params.length > 0)
				alipay(params[0]);
			else if (name.equalsIgnoreCase("wxpay") && params.length > 0)
				wxpay(params[0]);
			else if (name.equals("enablelongclick"))
				enableLongClick();
			else if (name.equals("disablelongclick"))
				disableLongClick();
			else if (name.equals("stoprefreshing"))
				stopRefreshing();
            else if (name.equals("customiserefresh"))
                customiseRefresh(true);
            else if (name.equals("customiseback") && params.length==1)
                customiseBack(params[0]);
            else if (name.equals("customiseback") && params.length==0)
                customiseBack("false");
			else if (name.equals("disablerefresh"))
				disableRefresh();
			else if (name.equals("enablerefresh"))
				enableRefresh();
			else if (name.equals("scrollto") && params.length == 1)
                scrollTo(params[0]);
			else if (name.equals("clearcache"))
				clearWebViewCache();
			else if (name.equals("getwinparam"))
				s = getWinParam();
			else if (name.equals("setwinparam") && params.length == 1)
				setWinParam(params[0]);
			else if (name.equalsIgnoreCase("loadUrl") && params.length == 1)
			{
				// Posted to the UI thread because pcall may run on another thread; pcall returns
				// "" without waiting for the load.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						loadUrl(params[0]);
					}
				});
			}
			else if (name.equals("getwindefault"))
			{
				s = getWinDefault();
			}
			else if (name.equals("setwindefault") && params.length > 0)
			{
				setWinDefault(params[0]);
			}
			else
			{
				suc = false;
			}
		}
		if (suc)
			super.pcallDebug(name, s, params);
		else
			s = super.pcall(name, params);
		return s;
	}

	/**
	 * Returns the page unchanged; loadUrl relies on subclasses to change the URL here.
	 */
	public String decorateURL(String page)
	{
		// TO BE OVERRIDDEN
		return page;
	}
}
