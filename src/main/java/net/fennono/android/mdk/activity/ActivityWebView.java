/*
 * Bridges a WebView to the MDK object. The constructor reads the launch extras into the homepage,
 * parameter, option, default and biz-class values. configWebView sets up the page settings, a
 * client that keeps same-origin links in this view, a JavaScript interface named MDK and a
 * broadcast receiver that loads strings sent to a package-specific action. The header buttons
 * either run back and close locally or, once given a tag, report clicks through sendWebViewEvent.
 * Cookies persisted in app storage are copied into MDKConfig by checkin and applied to the
 * portal's host by setPortal. onDestroy unregisters the receiver and destroys the WebView.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.R;
import net.fennono.android.mdk.context.ContextBase;

/**
 * ActivityWebView
 * WebView's activity
 */
public class ActivityWebView extends ActivityBase
{
	/**
	 * Namespace key under which checkin registers this instance with mdk.
	 */
	public static final String APP_MDK_NAMESPACE = "web";

	/**
	 * Extra keys shared by three bundles: the launching intent, the result intent built in close,
	 * and the bundle that open passes to the child HtmlActivity.
	 */
	public static final String BUNDLE_WEBVIEW_HOMEPAGE = "BUNDLE_WEBVIEW_HOMEPAGE";
	public static final String BUNDLE_WEBVIEW_PARAMETER = "BUNDLE_WEBVIEW_PARAMETER";
	public static final String BUNDLE_WEBVIEW_OPTION = "BUNDLE_WEBVIEW_OPTION";
	public static final String BUNDLE_WEBVIEW_BIZCLZ = "BUNDLE_WEBVIEW_BIZCLZ";
	public static final String BUNDLE_WEBVIEW_DEFAULT = "BUNDLE_WEBVIEW_DEFAULT";

	// 用于HTML链接的Activity进入处理
	public static final int APP_ACTIVITY_RESULT_OPENWIN = 42020;

	private MDK mdk;

	private String homepage;
	private String param;
	private String option;
	private String defValue;
	private String portal;
	private String bizClz;

	/**
	 * Created and registered in configWebView, then unregistered and cleared in onDestroy.
	 */
	private WebViewReceiver webViewReceiver = null;

	private WebView webView = null;

	private ConstraintLayout header = null;
	private TextView headerTitle = null;

	private ImageButton btnBack = null;
	private ImageButton btnClose = null;
	private ImageButton btnAdd = null;
	private ImageButton btnMenu = null;

	/**
	 * Tags are set by setBack, setClose, setAdd and setMenu. An empty back or close tag makes that
	 * button act locally; any other value turns its click into a web event that carries the tag.
	 */
	private String tagBack = "";
	private String tagClose = "";
	private String tagAdd = "";
	private String tagMenu = "";

	/**
	 * Maps the icon names accepted by setIcon to drawables. It is filled only when the layout has
	 * a header, so otherwise setIcon always falls back to the star icon.
	 */
	private HashMap<String, Integer> btnIcons = new HashMap<>();

	private CookieManager cookieManager;

	/**
	 * Set by onPause and cleared by onResume; while it is true, WebViewReceiver drops incoming
	 * broadcasts.
	 */
	private boolean isWebViewPaused = false;

	// 是否启用App键码侦听
	private boolean enableAppKeyAction = false;

	/**
	 * ActivityWebView构造函数
	 * @param activity
	 * @param mdk
	 */
	public ActivityWebView(Activity activity, MDK mdk) {
		// Views are looked up by id, and any of them is null if the layout lacks it, hence the
		// null checks before each listener is attached.
		super(activity);
		this.mdk = mdk;
		webView = activity.findViewById(R.id.webview);

		// 导航条
		header = activity.findViewById(R.id.header);
		headerTitle = activity.findViewById(R.id.header_title);

		btnAdd = activity.findViewById(R.id.header_plus);
		btnBack = activity.findViewById(R.id.header_back);
		btnClose = activity.findViewById(R.id.header_close);
		btnMenu = activity.findViewById(R.id.header_menu);

		if (header != null) {
			btnIcons.put("camera", R.drawable.camera);
			btnIcons.put("checked", R.drawable.checked);
			btnIcons.put("close", R.drawable.close);
			btnIcons.put("down", R.drawable.down);
			btnIcons.put("edit", R.drawable.edit);
			btnIcons.put("ellipsis", R.drawable.ellipsis);
			btnIcons.put("home", R.drawable.home);
			btnIcons.put("left", R.drawable.left);
			btnIcons.put("menu", R.drawable.menu);
			btnIcons.put("mic", R.drawable.mic);
			btnIcons.put("plus", R.drawable.plus);
			btnIcons.put("reload", R.drawable.reload);
			btnIcons.put("search", R.drawable.search);
		}

		// 返回按键
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back();
				}
			});
		}

		// 关闭按键
		if (btnClose != null) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no close tag the activity finishes itself; otherwise the page decides
					// what happens via the web.setClose event.
					if (TextUtils.isEmpty(tagClose)) {
						close();
					} else {
						sendWebViewEvent("web.setClose", tagClose);
					}
				}
			});
		}

		// 添加按钮
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendWebViewEvent("web.setAdd", tagAdd);
				}
			});
		}

		// 菜单按钮
		if (btnMenu != null) {
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendWebViewEvent("web.setMenu", tagMenu);
				}
			});
		}

		// 获取启动参数
		Intent intent = activity.getIntent();
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}

		// Each extra is applied only if it is present; setHomepage also normalizes the URL and
		// posts a load of it.
		if (bundle != null) {
			if (bundle.containsKey(BUNDLE_WEBVIEW_HOMEPAGE)) {
				this.setHomepage(bundle.getString(BUNDLE_WEBVIEW_HOMEPAGE));
			}

			if (bundle.containsKey(BUNDLE_WEBVIEW_PARAMETER)) {
				this.setParam(bundle.getString(BUNDLE_WEBVIEW_PARAMETER));
			}

			if (bundle.containsKey(BUNDLE_WEBVIEW_OPTION)) {
				this.setOption(bundle.getString(BUNDLE_WEBVIEW_OPTION));
			}

			if (bundle.containsKey(BUNDLE_WEBVIEW_DEFAULT)) {
				this.setDefault(bundle.getString(BUNDLE_WEBVIEW_DEFAULT));
			}

			// A biz class is kept so that close can return it, and it is handed to mdk, which then
			// initializes it.
			if (bundle.containsKey(BUNDLE_WEBVIEW_BIZCLZ)) {
				bizClz = bundle.getString(BUNDLE_WEBVIEW_BIZCLZ);
				mdk.setBizClz(bizClz);
				mdk.initBizClz();
			}
		}
	}

	/**
	 * checkin
	 * 将ActivityWebView签入上下文
	 * @param mdk
	 */
	public static void checkin(MDK mdk) {
		// Builds the instance from mdk.activity, so that must already be set. Each persisted entry
		// is split at its first '=' only, so "sid=a=b" gives name "sid" and value "a=b", while an
		// entry with no '=' is skipped.
		mdk.register(APP_MDK_NAMESPACE, new ActivityWebView(mdk.activity, mdk));

		ContextBase ctx = (ContextBase) mdk.get("ctx");
		if (ctx != null) {
			Set<String> cookieSet = ctx.appStorageGetHSet("core.cookie.persistent", new HashSet<String>());

			HashMap<String, String> cookies = new HashMap<String, String>();

			for (Iterator i = cookieSet.iterator(); i.hasNext(); ) {
				String cookieStr = (String)i.next();
				try {
					String[] cookie = cookieStr.split("=", 2);
					if (cookie.length == 2){
						cookies.put(cookie[0], cookie[1]);
					}
				} catch (Exception e) {
				}
			}

			// 更新WebView的缓存
			MDKConfig.setWebViewCookies(cookies);
		}
	}

	/**
	 * back
	 */
	public void back() {
		// Same rule as the close button: an empty tag finishes the activity, otherwise the page
		// receives web.setBack with the tag.
		if (TextUtils.isEmpty(tagBack)) {
			close();
		} else {
			sendWebViewEvent("web.setBack", tagBack);
		}
	}

	/**
	 * close
	 */
	public void close() {
		// 使该Activity返回到上一级的调用Activity
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Returns the current launch values to the opener as RESULT_OK extras. When the
				// opener is this class, its onActivityResult forwards the homepage, parameter and
				// option as a web.open event.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString(BUNDLE_WEBVIEW_HOMEPAGE, homepage);
				bundle.putString(BUNDLE_WEBVIEW_PARAMETER, param);
				bundle.putString(BUNDLE_WEBVIEW_OPTION, option);
				bundle.putString(BUNDLE_WEBVIEW_DEFAULT, defValue);
				bundle.putString(BUNDLE_WEBVIEW_BIZCLZ, bizClz);
				intent.putExtras(bundle);

				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();

				// Releases the receiver and the WebView right after finish rather than waiting for
				// the system's destroy callback.
				onDestroy();
			}
		});
	}

	/**
	 * Empty, "false", "hide" and "none", in any case, mean hide; every other value, such as "true"
	 * or a tag, means show.
	 */
	private boolean isToHide(String toShow) {
		return TextUtils.isEmpty(toShow)
				|| toShow.equalsIgnoreCase("false")
				|| toShow.equalsIgnoreCase("hide")
				|| toShow.equalsIgnoreCase("none");
	}

	/**
	 * setCookieManager
	 * 设置WebView管理器
	 * @param cookieManager
	 */
	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}

	/**
	 * setPortal
	 * 设置WebView的门户网址
	 * @param portalUrl
	 */
	public void setPortal(String portalUrl) {
		// Only a non-empty URL replaces the portal and reapplies the checkin cookies to its host.
		// The event is sent either way, carrying the given value even when it is empty.
		if (!TextUtils.isEmpty(portalUrl)) {
			portal = portalUrl;
			// 设置缓存信息
			if (MDKConfig.webViewCookies != null) {
				Iterator names = MDKConfig.webViewCookies.keySet().iterator();
				while (names.hasNext()) {
					String name = (String)names.next();
					String value = MDKConfig.webViewCookies.get(name);
					setCookie(name, value);
				}
			}
		}
		sendWebViewEvent("web.setPortal", portalUrl);
	}

	/**
	 * setPCookie
	 * 设置持久的WebView访问的Cookie
	 * @param name
	 * @param value
	 */
	public void setPCookie(String name, String value) {
		// 保存持久的WebView访问Cookie
		ContextBase ctx = (ContextBase) mdk.get("ctx");
		if (ctx != null) {
			// Copies the stored set, adds the entry and writes the set back. Adding "sid=2" after
			// "sid=1" keeps both entries, and checkin's map then holds whichever value it iterates
			// last.
			Set<String> storage = new HashSet<String>(ctx.appStorageGetHSet("core.cookie.persistent"));
			storage.add(name + "=" + value);
			ctx.appStorageSetHSet("core.cookie.persistent", storage);

			sendWebViewEvent("web.setPCookie", name + "=" + value);
		}

		// 设置WebView的访问Cookie
		setCookie(name, value);
	}

	private String getDomain(String website) {
		String domain = "";

		try {
			domain = new URL(website).getHost();
		} catch (Exception e) {
		}

		return domain;
	}

	/**
	 * setCookie
	 * 设置WebView的Cookie
	 * @param name
	 * @param value
	 * @return
	 */
	public String setCookie(String name, String value) {
		// Without both a cookie manager and a portal, nothing is stored and the event and return
		// value carry only "name=". Otherwise, for name "sid" and value "42", "sid=42;path=/" is
		// set on the portal's host and returned.
		String cookie = name + "=";

		if (cookieManager != null && portal != null) {
			cookie = name + "=" + value + ";path=/";
			// 设置门户网址的CookieManager
			cookieManager.setCookie(getDomain(portal), cookie);
		}

		sendWebViewEvent("web.setCookie", cookie);
		return cookie;
	}

	/**
	 * getCookie
	 * 获得WebView的Cookie
	 * @return
	 */
	public String getCookie() {
		// Stays empty unless both a cookie manager and a portal are set; the event is sent in
		// either case.
		String ret = "";
		if (cookieManager != null && this.portal != null) {
			ret = cookieManager.getCookie(getDomain(portal));
		}

		sendWebViewEvent("web.getCookie", ret);

		return ret;
	}

	public void setTitle(String title) {
		// A non-empty title implies show; an empty one hides the whole header.
		setTitle(TextUtils.isEmpty(title) ? "" : "true", title, "");
	}

	public void setTitle(String title, String txtColor) {
		setTitle(TextUtils.isEmpty(title) ? "" : "true", title, txtColor);
	}

	/**
	 * Posts to the UI thread because view changes must happen there. The text colour changes only
	 * when one is given, so the previous colour is kept otherwise.
	 */
	public void setTitle(final String toShow, final String title, final String txtColor) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (header != null) {
					if (isToHide(toShow)) {
						header.setVisibility(View.GONE);
					} else {
						header.setVisibility(View.VISIBLE);

						headerTitle.setText(title);
						if (!TextUtils.isEmpty(txtColor)) {
							headerTitle.setTextColor(parseColor(txtColor));
						}
					}
				}
			}
		});
	}

	/**
	 * Showing any button also makes the whole header visible, while hiding a button leaves the
	 * header as it is.
	 */
	private void setButton(ImageButton btn, String toShow) {
		if (btn != null) {
			if (isToHide(toShow)) {
				btn.setVisibility(View.GONE);
			} else {
				header.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The tag doubles as the visibility flag: an empty tag hides the button and restores local
	 * back handling.
	 */
	public void setBack(String tag) {
		setBack(TextUtils.isEmpty(tag) ? "" : "true", tag);
	}

	public void setBack(final String toShow, final String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setButton(btnBack, toShow);
				// The tag is updated in the same UI-thread run as the visibility, so any click
				// handled after this run sees the new tag.
				tagBack = tag;
			}
		});
	}

	/**
	 * Any button name other than back, close or add targets the menu button, and an unknown icon
	 * name gives the system star. For example, setIcon("x", "home") puts the home icon on the menu
	 * button.
	 */
	public void setIcon(String btnName, String iconName) {
		ImageButton toBtn = btnMenu;
		if (btnName.equalsIgnoreCase("back")) {
			toBtn = btnBack;
		} else if (btnName.equalsIgnoreCase("close")) {
			toBtn = btnClose;
		} else if (btnName.equalsIgnoreCase("add")) {
			toBtn = btnAdd;
		}
		int toIcon = android.R.drawable.btn_star;
		if (btnIcons.containsKey(iconName)) {
			toIcon = btnIcons.get(iconName);
		}

		final ImageButton button = toBtn;
		final int icon = toIcon;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setImageResource(icon);
			}
		});
	}

	public void setClose(String tag) {
		setClose(TextUtils.isEmpty(tag) ? "" : "true", tag);
	}

	/**
	 * Like setBack: an empty tag hides the button and makes a close click finish the activity.
	 */
	public void setClose(final String toShow, final String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setButton(btnClose, toShow);
				tagClose = tag;
			}
		});
	}

	public void setHeaderColor(String color) {
		setHeaderColor(color, "");
	}

	public void setHeaderColor(final String color, final String txtColor) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (header != null) {
					// An empty colour sets 0, which is fully transparent.
					header.setBackgroundColor(TextUtils.isEmpty(color) ? 0 : parseColor(color));
				}

				if (headerTitle != null) {
					if (!TextUtils.isEmpty(txtColor)) {
						headerTitle.setTextColor(parseColor(txtColor));
					}
				}
			}
		});
	}

	public void setAdd(String tag) {
		setAdd(TextUtils.isEmpty(tag) ? "" : "true", tag);
	}

	/**
	 * Unlike back and close, add clicks always send web.setAdd, even with an empty tag.
	 */
	public void setAdd(final String toShow, final String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setButton(btnAdd, toShow);
				tagAdd = tag;
			}
		});
	}

	public void setMenu(String tag) {
		setMenu(TextUtils.isEmpty(tag) ? "" : "true", tag);
	}

	/**
	 * Menu clicks always send web.setMenu with the current tag, even when it is empty.
	 */
	public void setMenu(final String toShow, final String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setButton(btnMenu, toShow);

				tagMenu = tag;
			}
		});
	}

	/**
	 * open
	 * 打开其他的链接
	 * @param url
	 * @param param
	 * @param option
	 */
	public void open(String url, String param, String option, String defValue) {
		// Prefixing "" turns a null url into "null", so the prefix checks below cannot throw.
		String homepage = "" + url;

		// 针对不同的事件类型进行分流处理
		if (homepage.startsWith("javascript:")) {
			// A javascript: URL runs in the current page instead of opening anything.
			webView.loadUrl(homepage);
		} else if (homepage.startsWith("weixin://")
				|| homepage.startsWith("alipays://")
				|| homepage.startsWith("mailto://")
				|| homepage.startsWith("tel://")
				|| homepage.startsWith("dianping://")
				|| homepage.startsWith("tbopen://")
				|| homepage.startsWith("mqqwpa://")
				|| homepage.startsWith("original://")
				) {
			try {
				if (homepage.startsWith("original://")) {
					homepage = homepage.substring(11);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				// If no app handles the scheme, the URL is loaded in the WebView instead.
				webView.loadUrl(homepage);
			}
		} else {
			// 处理缺省的homepage
			homepage = normalizeFileUrl(homepage);

			Bundle bundle = new Bundle();

			bundle.putString(BUNDLE_WEBVIEW_HOMEPAGE, homepage);
			bundle.putString(BUNDLE_WEBVIEW_PARAMETER, param);
			bundle.putString(BUNDLE_WEBVIEW_OPTION, option);
			bundle.putString(BUNDLE_WEBVIEW_DEFAULT, defValue);
			bundle.putString(BUNDLE_WEBVIEW_BIZCLZ, mdk.getBizClz());

			openActivity(bundle, HtmlActivity.class, APP_ACTIVITY_RESULT_OPENWIN);
		}
	}

	public void open(String url, String param, String option) {
		open(url, param, option, "");
	}

	public void open(String url, String param) {
		open(url, param, "", "");
	}

	public void open(String url) {
		open(url, "", "", "");
	}

	/**
	 * Cancels every SSL error, sends failed loads to the bundled 404 page, and decides for each
	 * navigation whether it stays in this view.
	 */
	class WebViewClientWithSSL extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Links and redirects stay in this MDK-bridged view only within the app's assets and the
			// origins of the current page, the homepage and the portal; other sites go to the system.
			if (url.startsWith("file:///android_asset/") || isSameOrigin(url, view.getUrl())
					|| isSameOrigin(url, homepage) || isSameOrigin(url, portal)) {
				webView.loadUrl(url);
			} else {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
			}
			// Returning true stops the WebView from navigating on its own. In-view loads happen
			// only through the explicit loadUrl, and a URL that no app can open is dropped
			// silently.
			return true;
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Replaces any failed load with the bundled error page.
			view.loadUrl("file:///android_asset/error/404.html");
		}
	}

	/**
	 * configWebView
	 */
	public void configWebView() {
		// 设置缺省的HomePage和门户网址
		if (TextUtils.isEmpty(homepage)) {
			// Falls back to the MDKConfig values only when the launch extras gave none.
			homepage = MDKConfig.homepage;
		}
		if (TextUtils.isEmpty(portal)) {
			portal = MDKConfig.portal;
		}

		// 设置SSL
		webView.setWebViewClient(new WebViewClientWithSSL());
		WebView.setWebContentsDebuggingEnabled(true);

		cookieManager = CookieManager.getInstance();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// 添加这两句：允许file默认打开
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);

		webViewReceiver = new WebViewReceiver();
		IntentFilter filter = new IntentFilter();
		// The action is the package name plus a fixed suffix, so a sender must build the same
		// string.
		filter.addAction(activity.getPackageName() + "_APP_WEBVIEW_RECEIVER");
		// Only this app's own broadcasts (MDKHtml.sendWebViewEvent) may reach the receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			activity.registerReceiver(webViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(webViewReceiver, filter, activity.getPackageName() + ".permission.RECEIVER", null);
		}

		// Exposes mdk to page scripts under the name MDK.
		webView.addJavascriptInterface(mdk,"MDK");

		webView.requestFocus();

		// 设定portal和homepage
		setPortal(portal);
		// Runs after setPortal, so the portal's cookies are already set when the homepage load is
		// posted.
		setHomepage(homepage);
	}

	/**
	 * onActivityResult
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results of windows opened by open() are handled. Missing extras become empty
		// strings; homepage, parameter and option are forwarded, but the default value is not.
		if (requestCode == APP_ACTIVITY_RESULT_OPENWIN) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// 带回返回的参数信息
				if (bundle != null) {
					sendWebViewEvent("web.open",
							bundle.getString(BUNDLE_WEBVIEW_HOMEPAGE, ""),
							bundle.getString(BUNDLE_WEBVIEW_PARAMETER, ""),
							bundle.getString(BUNDLE_WEBVIEW_OPTION, ""));
				}
			}
		}
	}

	public class WebViewReceiver extends BroadcastReceiver
	{
		public WebViewReceiver(){}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while paused are dropped, not queued.
			if (isWebViewPaused) {
				return;
			}

			Bundle mBundle = intent.getExtras();
			// The _APP_WEBVIEW_BUNDLE extra holds a string that is passed straight to loadUrl on
			// the current page.
			if (mBundle.containsKey("_APP_WEBVIEW_BUNDLE")) {
				String msg = mBundle.getString("_APP_WEBVIEW_BUNDLE");
				Log.d("MDK", "[WebViewReceiver:onReceive]" + msg);
				webView.loadUrl(msg);
			}
		}
	}

	private boolean isSameOrigin(String url, String page) {
		if (TextUtils.isEmpty(page)) {
			return false;
		}
		Uri to = Uri.parse(url);
		Uri from = Uri.parse(page);
		return TextUtils.equals(to.getScheme(), from.getScheme()) && TextUtils.equals(to.getHost(), from.getHost())
				&& to.getPort() == from.getPort();
	}

	private String normalizeFileUrl(String homepage) {
		// 处理缺省的homepage
		if (TextUtils.isEmpty(homepage)) {
			homepage = "file:///android_asset/" + "index.html";
		} else {
			// 判断是否是合法的URL
			if (homepage.toLowerCase().startsWith("https://") || homepage.toLowerCase().startsWith("http://") || homepage.toLowerCase().startsWith("file://")) {
				// 这是合法的链接，直接加载
			} else {
				// 其他情况，都认为是相对目录，需要从assets里找资源。为自动化查找添加默认目录
				homepage = "file:///android_asset/" + homepage;
			}
		}

		return homepage;
	}

	public void setAppKeyAction(String toSet) {
		// Only "true", in any case, enables key forwarding; any other value disables it.
		enableAppKeyAction = toSet.toUpperCase().equals("TRUE");
	}

	/**
	 * Forwards the key code on key release only, so releasing Back (code 4) sends "4". The return
	 * value reports whether forwarding is on.
	 */
	public boolean dispatchKeyAction(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int keyAction = event.getAction();

		if (enableAppKeyAction && keyAction == KeyEvent.ACTION_UP) {
			sendWebViewEvent("web.appKeyCode", "" + keyCode);
		}

		return enableAppKeyAction;
	}

	/**
	 * load
	 * @param url
	 */
	public void load(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty URL falls back to the homepage. webView is null after onDestroy, so a
				// load posted after that does nothing.
				if (TextUtils.isEmpty(url)) {
					loadHomepage();
				} else {
					if (webView != null) {
						webView.loadUrl(url);
					}
				}
			}
		});
	}

	public void refresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(webView.getUrl());
			}
		});
	}

	public void loadHomepage() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a homepage, the bundled 404 page is shown.
				String url = homepage;
				if (TextUtils.isEmpty(url)) {
					url = "file:///android_asset/error/404.html";
				}

				if (webView != null) {
					if (webView.getUrl() != url) {
						webView.loadUrl(url);
					}
				}
			}
		});
	}

	public String getHomePage() {
		return homepage;
	}

	public void setHomepage(String value) {
		// 处理缺省的homepage
		homepage = normalizeFileUrl(value);

		loadHomepage();
	}

	public String getOption() {
		// Null or empty stored values come back as empty strings.
		return TextUtils.isEmpty(option) ? "" : option;
	}

	public String getParam() {
		return TextUtils.isEmpty(param) ? "" : param;
	}

	public String getDefault() {
		return TextUtils.isEmpty(defValue) ? "" : defValue;
	}

	public void setParam(String value) {
		param = value;
	}

	public void setOption(String value) {
		option = value;
	}

	public void setDefault(String value) {
		defValue = value;
	}

	/**
	 * onDestroy
	 * @description 被系统调用的函数，用于系统销毁后的资源释放
	 */
	@Override
	public void onDestroy() {
		// Fields are nulled after release, so a second call, for example from close and then from
		// the system, does nothing.
		if (webViewReceiver != null) {
			activity.unregisterReceiver(webViewReceiver);
			webViewReceiver = null;
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * onPause
	 * @description pause处理
	 */
	@Override
	public void onPause() {
		// Only gates the receiver; the WebView itself is not paused here.
		isWebViewPaused = true;
	}

	/**
	 * onResume
	 * @description resume处理
	 */
	@Override
	public void onResume() {
		isWebViewPaused = false;
	}
}
