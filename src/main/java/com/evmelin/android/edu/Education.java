/*
 * Bridges a web portal shown in a WebView with the native screen around it: the header banner,
 * title, option button, bottom menu and tab badges. setupWebView exposes this object to page
 * scripts as "ESMS3Edu", and pcall offers the same actions by lower-cased name. The sessionStatus
 * field is read from the launch bundle, set by logonCallback and logout, and gates every contact,
 * group and message query; those queries return JSON text, "[]" or "" when the user is
 * unauthenticated. View changes made from script calls are posted to the UI thread. Chat windows
 * are started for a result so that onActivityResult can reset the polling rate.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Attachment;
import com.evmelin.android.edu.data.Contact;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;
import com.evmelin.android.edu.data.Voice;
import com.evmelin.android.edu.push.Push;
import com.evmelin.android.edu.widget.ButtonTicker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Education extends ActivityPush {
	/**
	 * Menu channels. openChannel maps them to page names and clickChannel maps them to radio
	 * button ids; any other value falls to the logon page or the settings button.
	 */
	public static final int CHANNEL_MESSAGE = 100;
	public static final int CHANNEL_CONTACT = 200;
	public static final int CHANNEL_SETTING = 300;
	public static final int CHANNEL_LOGON = 400;
	public static final int CHANNEL_FUNCTION = 500;
		
	public static final int CHANNEL_2ND_CHAT = 1000;	
	public static final int CHANNEL_2ND_HTML = 2000;
	
	/**
	 * Request code passed to openActivity by openChat and matched in onActivityResult to learn
	 * that the chat window has closed.
	 */
	public static final int ACTIVITY_FOR_RESULT_OPENCHAT = 5;
	
    /**
     * Polling intervals in milliseconds; getPoolingInverval returns 10 s while a chat window is
     * open and 60 s otherwise.
     */
    public static final int POLLING_MAKEUP_MESSAGE_CHATING = 10 * 1000;
    public static final int POLLING_MAKEUP_MESSAGE_OPENING = 1000;
    public static final int POLLING_MAKEUP_MESSAGE_GENERAL = 60 * 1000;
	
	private LinearLayout menuLayout = null;
	private RadioGroup menuRadioGroup = null;
	private Button homeButton = null;
	private RelativeLayout headerBanner = null;
	private TextSwitcher headerTextSwitcher = null;
	private TextView headerText = null;
	private ImageButton exitButton = null;
	private Button openOptionButton = null;
	private ButtonTicker openOptionButtonTicker = null;			

	private String openOptionButtonName = "";
	
	/**
	 * Starts as "msg", so a first switchPage("msg") emits no event, because switchPage reports
	 * only changes.
	 */
	private String currentPage = "msg";
	
	/**
	 * Set true by openChat before the chat activity starts and cleared by onActivityResult; it
	 * drives the polling interval and isChatWinOpen().
	 */
	private boolean isChatWinOpen = false;

	private String notifyType = null;
	private boolean mayCreateGroup = false;
	
	private Voice voicePlayer = null;
	
	/**
	 * Read only by startUp when neither a redirect nor a homepage is given: true always lands on
	 * the home page.
	 */
	private boolean toShowWelcome = true;
	private boolean showingHome = true;	
	/**
	 * Last channel passed to openChannel, forced to logon while unauthenticated; showMain
	 * re-checks this channel in the menu.
	 */
	private int redirectChannel = CHANNEL_FUNCTION; //default channel when app start
	/**
	 * One-shot value: getRedirection returns it and clears it, so a second read gets "".
	 */
	private String redirection = "";
	/**
	 * Kept so getTitle can return the last title set through setTitle.
	 */
	private String headerTitle = "";

	/**
	 * Gate for every data query below; changed only by setup, logonCallback, logout and
	 * getSessionStatus.
	 */
	private int sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
	
	/**
	 * Tab badges keyed by the name given to registerBadge; markBadge ignores names that are not in
	 * this map.
	 */
	private HashMap<String,Badge> badges = new HashMap<String, Badge>();
	
	/**
	 * Built by a field initializer, so it exists before the constructor body passes it to
	 * setConfig.
	 */
	private Config appConfig = Config.getInstance(context);
	private Authentication authen = null;
	private Contact dataContact = null;	
	private Message dataMessage = null;
	private Group dataGroup = null;	
	
	public Education(Activity activity) {
		super(activity);
		
		setConfig(appConfig);
		
		voicePlayer = new Voice(context);
		
		// setup runs before any view lookup so that sessionStatus and notifyType already hold the
		// launch bundle values.
		setup();
		
		homeButton = (Button) this.activity.findViewById(R.id.header_home);
		if (homeButton != null)
			homeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHome();
				}
			});

		headerBanner = (RelativeLayout) this.activity.findViewById(R.id.layout_header);
		headerText = (TextView) this.activity.findViewById(R.id.headerText);
		headerTextSwitcher = (TextSwitcher) this.activity.findViewById(R.id.headerSwitcher);
		
		exitButton = (ImageButton) this.activity.findViewById(R.id.header_exit);
		
		openOptionButton = (Button) this.activity.findViewById(R.id.header_optionBtn);
		// The ticker is built even when the button is missing. A tap opens a window with the
		// inherited options and parameter fields that setOptionBtn last stored, and only when the
		// ticker allows the click.
		openOptionButtonTicker = new ButtonTicker(openOptionButton);
		if (openOptionButton != null) {
			openOptionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (openOptionButtonTicker.canClick()) {
						openWin(options, parameter);
					}
				}
			});
		}

		// The data helpers are created last; initCookie, logonCallback and the query methods all
		// rely on authen being set.
		dataContact = new Contact(context);
		authen = Authentication.getInstance(context);
		dataMessage = Message.getInstance(context);
		dataGroup = Group.getInstance(context);		
	}

	/**
	 * Posted to the UI thread because calls come from page scripts through the JavaScript bridge,
	 * which does not run on the UI thread; performClick runs the exit button's own listener.
	 */
	public void clickExitBtn() {
		if (exitButton != null) 
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(Config.APP_LOG_TAG, "Eudcation:clickExitBtn()");
					exitButton.performClick();
				}
			});		
	}

	public void clickOptionBtn() {
		if (openOptionButton != null) 
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(Config.APP_LOG_TAG, "Eudcation:clickOptionBtn()");
					openOptionButton.performClick();
				}
			});	
	}
	
	@Override
	public int getPoolingInverval() {		
		return (isChatWinOpen)?Education.POLLING_MAKEUP_MESSAGE_CHATING:Education.POLLING_MAKEUP_MESSAGE_GENERAL;
	}	
	
	/**
	 * Returns the text "TRUE" or "FALSE" rather than a boolean so that it can be handed back to
	 * page scripts through pcall.
	 */
	public String isChatWinOpen() {
		return (isChatWinOpen)?"TRUE":"FALSE";
	}	
	
	/**
	 * While unauthenticated any request becomes CHANNEL_LOGON, and that forced channel is also
	 * stored as redirectChannel. For example, openChannel(CHANNEL_CONTACT) before logon stores 400
	 * and switches to "logon".
	 */
	public void openChannel(int channel) {
		if (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)
			channel = CHANNEL_LOGON;
		setRedirectChannel(channel);
		switch (channel) {
			case CHANNEL_FUNCTION:
			{
				switchPage("func");
				break;
			}
			case CHANNEL_SETTING:
				switchPage("setting");
				break;
			case CHANNEL_MESSAGE:
				switchPage("msg");
				break;
			case CHANNEL_CONTACT:
				switchPage("contact");
				break;
			default:
				switchPage("logon");
		}				
	}

	public void clickChannel(int channel) {
		if (menuRadioGroup != null) {
			// Unauthenticated users always get the settings button checked, whatever channel was
			// asked for.
			final int authedMenuId  = (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)?CHANNEL_SETTING:channel;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Clearing first means check() is a real change even when the same button was
					// already checked, so the group's change listener fires again.
					menuRadioGroup.clearCheck();
					int channelId = authedMenuId;
					switch (channelId) {
						case CHANNEL_FUNCTION:
						{
							menuRadioGroup.check(R.id.menuFunction);
							break;
						}
						case CHANNEL_SETTING:
							menuRadioGroup.check(R.id.menuSetting);
							break;
						case CHANNEL_MESSAGE:
							menuRadioGroup.check(R.id.menuMessage);
							break;
						case CHANNEL_CONTACT:
							menuRadioGroup.check(R.id.menuContact);
							break;
						default:
							menuRadioGroup.check(R.id.menuSetting);
					}		
				};
			});		
		}
	}
	
	/**
	 * Emits "switchPage" only when the page really changes, so repeated requests for the current
	 * page are silent.
	 */
	private void switchPage(String page) {		
		if (!page.equals(currentPage)) {
			currentPage = page;
			Helper.emitAppEvent(context, "switchPage", page);
		}
	}
	
	public void setup() {
		super.setup();
		// Both keys are optional; a missing AUTH_STATUS_KEY leaves the status unauthenticated, and
		// a missing NOTIFY_TYPE leaves notifyType null.
		Bundle bundle = getBundle();
		if (bundle != null) {
			if (bundle.containsKey("AUTH_STATUS_KEY")) {
				sessionStatus = bundle.getInt("AUTH_STATUS_KEY", Authentication.AUTH_STATUS_UNAUTH);				
			}			
			if (bundle.containsKey("NOTIFY_TYPE")) {
				notifyType = bundle.getString("NOTIFY_TYPE", "");
			}
		}
	}
	
	/**
	 * Copies the session status into the bundle of each window this object opens, so a child
	 * instance's setup starts in the same logon state.
	 */
	public Bundle openWinPrepareBundle(Bundle bundle) {
		bundle.putInt("AUTH_STATUS_KEY", sessionStatus);		
		return bundle;
	}	
	
	public void setupMenu(RadioGroup group, LinearLayout layout) {
		menuRadioGroup = group;
		menuLayout = layout;
	}
	
	public void setupCookie(CookieManager mgr) {
		super.setupCookie(mgr);
		initCookie();
	}
	
	/**
	 * Cookies are rebuilt only when the new portal URL is empty.
	 */
	public void setPortalUrl(String url) {
		super.setPortalUrl(url);
		if (TextUtils.isEmpty(url))
			initCookie();
	}	
	
	public void renewPortal() {
		initCookie();
	}
	
	/**
	 * Builds the cookie set in layers: a copy of the authentication HTTP parameters, then name and
	 * token, then pairs from the CONF_SETTINGS_COOKIES setting, then pwd. A later layer overwrites
	 * an earlier key, so the setting can replace name or token. Each entry is then written through
	 * setCookie.
	 */
	public void initCookie() {
		HashMap<String,String> cookie = (HashMap<String,String>) authen.getHttpParam().clone();
		cookie.put("name", authen.getName());
		cookie.put("token", authen.getToken());		

		try {
	        String portal_cookies = appConfig.getValue("CONF_SETTINGS_COOKIES", "");
		    if (!TextUtils.isEmpty(portal_cookies)) {
				// The setting is split as "key=value;key=value". For example "lang=a%20b; path=/"
				// gives lang="a b", and path is dropped. A piece like "a=b=c" splits into three
				// parts and is skipped. A value that fails to decode skips only its own pair.
				for (String cookieItem : portal_cookies.split(";")) {
					try {
						String[] pair = cookieItem.split("=");
						if (pair.length==2) {
							pair[0] = pair[0].trim();
							pair[1] = pair[1].trim();
							if (!pair[0].equalsIgnoreCase("path") && !pair[0].equalsIgnoreCase("expires")) {
								cookie.put(pair[0], URLDecoder.decode(pair[1],"UTF-8"));
							}
						}
				    } catch (Exception e ) {
				    }
		        }		    	
		    }		
		} catch (Exception e) {
		}
		
		// Written after the merge so that the configured pairs can never give pwd a value.
		cookie.put("pwd", "");
		
		for (String key: cookie.keySet()) {
			super.setCookie(key, cookie.get(key));
		}
	}		
	
	/**
	 * Besides the inherited refresh, reloads contacts and groups for the current user.
	 */
	public void refresh() {
		super.refresh();
		updateContact();
		updateGroup();
	}

	public void setToShowWelcome(boolean isToShow) {
		toShowWelcome = isToShow;
	}
	
	public boolean getShowingHome() {
		return showingHome;
	}
	
	public void setRedirectChannel(int cid) {
		redirectChannel = cid;
	}
	
	public int getRedirectChannel() {
		return redirectChannel;
	}
	
	public void setRedirection(String redir) {
		redirection = redir;
	}
	
	/**
	 * Returns the stored redirect once and resets it, so a page reading it after a reload gets "".
	 */
	public String getRedirection() {
		String redir = redirection;
		redirection = "";
		return redir;
	}
	
	
	/**
	 * With no redirect and no homepage, the choice is: welcome enabled leads to showHome;
	 * otherwise showHome when the index and homepage settings name the same page, else showMain.
	 * Otherwise the redirect, or the homepage field when none is given, is loaded. It is loaded
	 * unchanged when it starts with "http" or "file" in any case; otherwise it is resolved against
	 * the page path and given ".html".
	 */
	public void startUp(String redirect) {
		if (TextUtils.isEmpty(redirect) && TextUtils.isEmpty(homepage)) {
			if (toShowWelcome) {
				showHome();
				return;
			} else {
				String indexpage = appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html");
				// This local homepage hides the inherited homepage field only inside this branch;
				// the field is still used further down.
				String homepage = appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
				if (indexpage.equals(homepage)) {
					showHome();
					return;
				} else {
					showMain();
					return;
				}
			}
		}		
		
				
		if (TextUtils.isEmpty(redirect))
			redirect = homepage;
		
		String url = redirect.toLowerCase(); 
		if (url.indexOf("http")==0 || url.indexOf("file")==0) {
		} else {
			String baseURL = appConfig.getPagePath();
			if (redirect.indexOf("/")==0) {
				//拿掉最後一個目錄 (xxx.com/index/xxx.html ==> xxx.com
				String[] p = baseURL.split("//");
				if (p.length>1) {
					String[] q = p[1].split("/");
					if (q.length>0)
						baseURL = p[0] + "//" + q[0];
				}
			}
			redirect = baseURL + redirect + ".html";			
		}
		super.loadUrl(redirect);		
	}	
	
	public boolean isShowingHome() {
		return showingHome;
	}
	
	/**
	 * Leaves the home page: shows the home button and menu, loads the configured index page, and
	 * re-checks redirectChannel in the menu. All of it runs on the UI thread.
	 */
	public void showMain() {		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showingHome = false;				
				if (homeButton != null)
					homeButton.setVisibility(View.VISIBLE);				
				String url = appConfig.getPortalURL(appConfig.getPagePath()+appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html"));				
				loadUrl(url);
				if (menuLayout != null) {
					menuLayout.setVisibility(View.VISIBLE);
					clickChannel(redirectChannel);
				}
			}
		});
	}
		
	/**
	 * A page path that is empty or just "/" loads "appportal/" under the main site cache; any
	 * other path loads the configured homepage through getPortalURL. The menu is hidden while home
	 * is shown.
	 */
	public void showHome() {		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showingHome = true;
				if (homeButton != null)
					homeButton.setVisibility(View.INVISIBLE);
				String url = appConfig.getPagePath();
				Log.d(Config.APP_LOG_TAG, "Eudcation:showHome() pagePath="+url);
				if (TextUtils.isEmpty(url) || url.equals("/")) {					
					url = appConfig.getMainSiteCache() + "appportal/";
				} else {
					url = appConfig.getPortalURL(url+appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html"));
				}						
				loadUrl(url);
				Log.d(Config.APP_LOG_TAG, "Eudcation:showHome() "+url);
				if (menuLayout != null)
					menuLayout.setVisibility(View.GONE);
			}
		});		
	}
	
	/**
	 * Passes null to the voice player, the same call openVoice makes for an empty URL.
	 */
	public void cleanUp() {
		Log.d(Config.APP_LOG_TAG, "Eudcation:cleanUp()");
		super.cleanUp();
		if (voicePlayer!=null)
			voicePlayer.play(null);
	}	
	
	/**
	 * Page scripts reach authen as ESMS3Auth and this object as ESMS3Edu; both names must match
	 * what the pages call.
	 */
	public void setupWebView(WebView web) {
		super.setupWebView(web);
		super.addJavascriptInterface(authen, "ESMS3Auth");
		super.addJavascriptInterface(this, "ESMS3Edu");
	}
	
	
	/**
	 * An empty name keeps the stored name, and name must not be null. Success is decided by the
	 * token that authen holds after parseJSON, not by the token argument. On success the session
	 * is checked again in the background, the cookies and push registration are updated, the
	 * status becomes authenticated, and contacts and groups reload.
	 */
	public void logonCallback(String name, String token) {
		String oriName = authen.getName();
		name = (name.equals(""))?oriName:name;
		
    	authen.parseJSON(name, token);
    	
    	token = authen.getToken();    	
    	if (TextUtils.isEmpty(token)) {       		
    		sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
    		magicActivity.toast(activity.getString(R.string.msg_logon_fail), true);
    	} else  { 
    		refreshSession();
    		setCookie("token", token);
        	setCookie("name", name);
        	Push.register(context, name);
        	
        	sessionStatus = Authentication.AUTH_STATUS_AUTHED;
        	
    		refresh();    		
    		Helper.emitAppEvent(context, "updateInfo", "setting");
    	}
	}		
	
	/**
	 * The status drops first so that any query running meanwhile returns empty. Push is
	 * unregistered with the name read before authen.logout. Clearing the token cookie and emitting
	 * the four updateInfo events lets pages redraw. clickChannel(CHANNEL_LOGON) then checks the
	 * settings button, because the user is now unauthenticated.
	 */
	public void logout() {
		
		sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
		
		Push.unregister(context, authen.getName());
		authen.logout();
		
		setCookie("token", "");
				
		Helper.emitAppEvent(context, "updateInfo", "setting");
		
		Helper.emitAppEvent(context, "updateInfo", "msg","");
		Helper.emitAppEvent(context, "updateInfo", "contact");
		Helper.emitAppEvent(context, "updateInfo", "group");
		clickChannel(CHANNEL_LOGON);
	}	

	public String getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * Returns "[]" without touching the contact store while unauthenticated.
	 */
	public String getContacts() {
		return (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)?"[]":dataContact.get(authen);
	}

	public void updateContact() {
		dataContact.update(authen, appConfig);
	}

	/**
	 * Group settings are read and written per user name, even when no user is logged on.
	 */
	public String getGroupConfig(String gid) {
		return dataGroup.getStatus(authen.getName(), gid);
	}

	public void setGroupConfig(String gid, String status) {
		Log.d(Config.APP_LOG_TAG, "[Eudcation:setGroupConfig]"+gid+" "+status);
		dataGroup.setStatus(authen.getName(), gid, status);
	}
		
	public void updateGroup() {
		dataGroup.update(authen, appConfig);
	}
		
	/**
	 * Replaces the stored groups with the JSON array from the page. Unlike upgradeGroupCallback it
	 * emits no update event, and bad JSON only prints a stack trace.
	 */
	public void updateGroupCallback(String groups) {		
		try {
			JSONArray jsonArr = new JSONArray(groups);
			dataGroup.save(authen.getName(), jsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void createGroupCallback(String id, String name) {		
		Log.d(Config.APP_LOG_TAG, "Eudcation:createGroupCallback "+id);
		dataGroup.save(authen.getName(), id); 		
		dataGroup.emitUpdateInfo();
	}	

	/**
	 * Same save as updateGroupCallback, followed by an update event; bad JSON is ignored silently
	 * and nothing is emitted.
	 */
	public void upgradeGroupCallback(String groups) {
		try {
			JSONArray jsonArr = new JSONArray(groups);			
			dataGroup.save(authen.getName(), jsonArr);
			dataGroup.emitUpdateInfo();
		} catch (JSONException e) {
		}		
	}		
	
	/**
	 * Reports an empty title while the WebView is paused, so a page in the background does not
	 * take over the header.
	 */
	public String getTitle() {
		return (isWebViewPausing)?"":headerTitle;
	}

	/**
	 * Any color string that Color.parseColor rejects is ignored, and the banner keeps its color.
	 */
	public void setBannerBGColor(final String color) {
		if (headerBanner != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						headerBanner.setBackgroundColor(Color.parseColor(color));
					} catch (Exception e) {
					}
				};
			});
		}
	}	
	
	/**
	 * Empty or "gone" hides the banner and frees its space, "true" or "visible" shows it, and
	 * "false" or "invisible" hides it but keeps its space. Matching ignores case, and any other
	 * word leaves the banner unchanged.
	 */
	public void setBannerVisibility(final String visibility) {
		if (headerBanner != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (TextUtils.isEmpty(visibility)) {
							headerBanner.setVisibility(View.GONE);
						} else if (visibility.equalsIgnoreCase("true") || visibility.equalsIgnoreCase("visible")) {
							headerBanner.setVisibility(View.VISIBLE);
						} else if (visibility.equalsIgnoreCase("false") || visibility.equalsIgnoreCase("invisible")) {
							headerBanner.setVisibility(View.INVISIBLE);
						} else if (visibility.equalsIgnoreCase("gone")) {
							headerBanner.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}
				};
			});
		}
	}

	/**
	 * The title is stored only when the header TextView exists. An empty title swaps back to the
	 * text switcher; without a switcher the old text stays as it is.
	 */
	public void setTitle(final String title) {
		if (headerText != null) {
			headerTitle = title;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (TextUtils.isEmpty(title)) {
						if (headerTextSwitcher!=null) {
							headerTextSwitcher.setVisibility(View.VISIBLE);
							headerText.setVisibility(View.GONE);
						}
					} else {
						if (headerTextSwitcher!=null) 
							headerTextSwitcher.setVisibility(View.GONE);
						headerText.setVisibility(View.VISIBLE);
						headerText.setText(title);
					}
				};
			});
		}
	}

	public String getOptionBtnName() {
		return openOptionButtonName;
	}	
	
	/**
	 * Empty option or parameter keeps the previous value that the button's click passes to
	 * openWin. Empty enabled or visibility leaves that state alone. Visibility other than "TRUE"
	 * makes the button INVISIBLE, never GONE.
	 */
	public void setOptionBtn(final String title, final String enabled, final String visibility, final String option, final String parameter) {		
		if (openOptionButton != null) {
			openOptionButtonName = title;
			
			if (!TextUtils.isEmpty(option)) {
				this.options = option;
			}
			
			if (!TextUtils.isEmpty(parameter)) {
				this.parameter = parameter;
			}
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					openOptionButton.setText(title);
					if (!TextUtils.isEmpty(enabled))
						openOptionButton.setEnabled(enabled.equalsIgnoreCase("TRUE"));
					if (!TextUtils.isEmpty(visibility))					
						openOptionButton.setVisibility((visibility.equalsIgnoreCase("TRUE"))?View.VISIBLE:View.INVISIBLE);
				}
			});
		}
	}	

	public void setChatWinOpen(boolean status) {
		this.isChatWinOpen = status;		
	}	
	
	/**
	 * Empty or null extras are stored as "". The flag is set before the activity starts, so
	 * polling switches to the 10 s rate at once, until onActivityResult clears it.
	 */
	public void openChat(String homepage, String parameter, String options, String menu) {
		Log.d(Config.APP_LOG_TAG, "Eudcation:openChat("+homepage+", "+parameter+", "+options+", "+menu+")");
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", homepage);	
		bundle.putInt("AUTH_STATUS_KEY", sessionStatus);
		bundle.putString("BUNDLE_WEBVIEW_PARAMETER", (TextUtils.isEmpty(parameter))?"":parameter);
		bundle.putString("BUNDLE_WEBVIEW_OPTION", (TextUtils.isEmpty(options))?"":options);
		bundle.putString("BUNDLE_WEBVIEW_DEFAULT", (TextUtils.isEmpty(menu))?"":menu);		
		isChatWinOpen = true;
		openActivity(bundle, ChatActivity.class, ACTIVITY_FOR_RESULT_OPENCHAT);
	}

	public void openFile(String name, String path) {
		Attachment attachment = new Attachment(activity);
		attachment.open(name, path);		
	}	
	
	/**
	 * The upload form carries the authentication parameters plus the upper-cased name, token,
	 * channel, type and extension. From "/sd/a/pic.JPG" the file name is "pic.JPG" and ext is
	 * "JPG". A name without a dot, such as "README", gives itself as ext, and a path without "/"
	 * gives an empty name and extension.
	 */
	public void upload(final String type, final String channel, final String tag, final String path, final String info) {
		final HashMap<String, String> param = (HashMap<String, String>) authen.getHttpParam().clone();
		param.put("name", authen.getName().toUpperCase());
		param.put("token", authen.getToken());
					
		final String fileName;		
		if (path.indexOf("/")!=-1) {
			fileName = path.substring(path.lastIndexOf("/")+1);
		} else {
			fileName = ""; 
		}
		
		String ext = fileName;
		if (ext.indexOf(".")!=-1) {
			ext = fileName.substring(fileName.lastIndexOf(".")+1);
		}
		param.put("channel", channel);
		param.put("type", type);
		param.put("ext", ext);
		
		// The upload runs on its own thread, and the result returns to the pages as an
		// "invokeAction" event. "voice" gives send_voice, "file" gives send_file, and any other
		// type gives send_img. A failed upload emits no event.
		new Thread() {
			public void run() {
				HashMap<String, String> file = new HashMap<String, String>();
				file.put("Filedata", path);							
				try {
					String result = MagicUtils.upload(appConfig.getUploadSite(), param, null, file);
					Log.d(Config.APP_LOG_TAG, "Eudcation:upload result (" + path + ") : " + result);					
					String action = "send_img";
					if (type.equals("voice")) {
						action = "send_voice";
					} else if (type.equals("file")) {
						action = "send_file";
					}		       
					Helper.emitAppEvent(context, "invokeAction", action, (TextUtils.isEmpty(result))?"":result, tag, info);
				} catch (Exception e) {
				}
			}
		}.start();		
	}

	/**
	 * An empty URL goes to the player as null. Otherwise the URL is cached first, and playback
	 * happens only when caching returned a non-empty path.
	 */
	public void openVoice(String url) {
		if (voicePlayer!=null) {
			if (TextUtils.isEmpty(url)) {
				voicePlayer.play(null);
			} else {
				String cache = voicePlayer.cache("", url);
				if (!TextUtils.isEmpty(cache)) {
					voicePlayer.play(cache);
				}
			}
		}
	}
	
	
	/**
	 * Silently skipped when the id matches no view. Registering the same name again replaces the
	 * earlier badge.
	 */
	public void registerBadge(String name,int id, int normalIcon, int badgeIcon) {
		RadioButton button = (RadioButton) activity.findViewById(id);
		if (button != null) {
			badges.put(name, new Badge(button, normalIcon, badgeIcon));
		}
	}
	
	/**
	 * A count that fails to parse counts as 0. Zero shows the normal icon, and any other value,
	 * including a negative one, shows the badged icon. For example "3" badges the tab, while "" or
	 * "x" clears it.
	 */
	public void markBadge(String name, String count) {
		if (badges.containsKey(name)) {
			final Badge badge = badges.get(name);
			int parsedCount = 0;
			try {
				parsedCount = Integer.parseInt(count, 10);
			} catch (Exception e) {
			}
			final int nCount = parsedCount;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (nCount==0) {
						badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getNormal()), null, null);
					} else {
						badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getBadged()), null, null);
					}
				};
			});
		}
	}
	
	public void readMessage(String type, String cateid, String msgid) {
		if (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)			
			return;
		String userId = authen.getName();
		Log.d(Config.APP_LOG_TAG, "[Education:readMessage]"+msgid);
		dataMessage.readUnreadByUser(userId, type, cateid, msgid);
	}
	
	/**
	 * Marks a whole category read by passing "*" as the message id, the same path readMessage uses
	 * for one id.
	 */
	public void readMessages(String type, String cateid) {
		if (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)
			return;
		String userId = authen.getName();
		Log.d(Config.APP_LOG_TAG, "[Education:readMessages]"+type+", "+cateid);
		dataMessage.readUnreadByUser(userId, type, cateid, "*");		
	}	
	
	/**
	 * Returns one JSON object per unread row, or "[]" when unauthenticated or when the unread-red
	 * rule is off. A row that throws is skipped alone, while a failure loading either list leaves
	 * the array empty.
	 */
	public String getUnreadMessageCount() {		
		JSONArray jsonArr = new JSONArray();
		if (sessionStatus!=Authentication.AUTH_STATUS_UNAUTH) {
			if (Config.RULE_SUPPORT_UNREADRED) {
				try {
					String userId = authen.getName();
					ArrayList<HashMap<String, String>> unreadArr = dataMessage.queryUnreadCountByUser(userId);
					ArrayList<HashMap<String, String>> groupArr = dataGroup.get(userId);
					for (int i=0;i<unreadArr.size();i++) {
						try {
							String type = unreadArr.get(i).get("type");
							String cateid = unreadArr.get(i).get("cateid");
							boolean found = true;
							// group counts are kept only for groups the user still belongs to
							if (!TextUtils.isEmpty(type) && type.equals("group")) {
								found = false;
								for (int j=0 ; j<groupArr.size() && !found ; j++)
									if (cateid.equals(groupArr.get(j).get("id")))
										found = true;
							}
							if (found) {
								JSONObject obj = new JSONObject(unreadArr.get(i));
								jsonArr.put(obj);
							}
						} catch (Exception e) {
						}
					}		
				} catch (Exception e) {
					Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessageCount]Exception:"+e.toString());
					e.printStackTrace();
				}
			}
		}
		Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessageCount]result:"+jsonArr.toString());		
		return jsonArr.toString();
	}

	/**
	 * Builds the conversation list from each user's latest messages, keeping only content shaped
	 * like a JSON object. The first message found for a known group is tagged with the group's
	 * status and claims that group. Later messages of type group for the same group are dropped,
	 * and messages of other types still enter the list. Group messages with no known group are
	 * also dropped.
	 */
	public String getLastMessages() {		
		JSONArray jsonArr = new JSONArray();
		if (sessionStatus!=Authentication.AUTH_STATUS_UNAUTH) {
			try {
				String userId = authen.getName();
				ArrayList<HashMap<String, String>> groups = dataGroup.get(userId);
				ArrayList<HashMap<String, String>> messages = dataMessage.queryLastContentByUser(userId);			
				
				ArrayList<String> groupResults = new ArrayList<String>();
				ArrayList<String> groupResults_system = new ArrayList<String>();
				ArrayList<String> messageResults = new ArrayList<String>();
				ArrayList<String> messageResults_system = new ArrayList<String>();			
				LinkedHashMap<String, HashMap<String, String>> groupsMap = new LinkedHashMap<String, HashMap<String, String>>();
				for (int i=0 ; i<groups.size() ; i++) {
					groupsMap.put(groups.get(i).get("id"), groups.get(i));
				}
				for (int i=0 ; i<messages.size() ; i++) {
					String _type = messages.get(i).get("type");
					String _cateid = messages.get(i).get("cateid");
					String _content = messages.get(i).get("content");
					if (!TextUtils.isEmpty(_type) && !TextUtils.isEmpty(_cateid)) {
						if (_content.startsWith("{") && _content.endsWith("}")) {				
							if (groupsMap.containsKey(_cateid)) {
								String gstatus = groupsMap.get(_cateid).get("status");
								gstatus = (TextUtils.isEmpty(gstatus))?"":gstatus;
								// Adds the status as the first key, for example {"id":"7"} with
								// status "UP" becomes {"gstatus":"UP","id":"7"}. Statuses
								// containing "UP" go to the front list, others join ordinary
								// messages.
								_content = _content.replaceFirst("\\{", "{\"gstatus\":\""+gstatus+"\",");
								if (gstatus.indexOf("UP")==-1) {
									messageResults.add(_content);
								} else {
									groupResults.add(_content);
								}
								groupsMap.remove(_cateid);
							} else if (!_type.equalsIgnoreCase("group")) {
								messageResults.add(_content);
							}
						}
					}
				}
				
				// system-created groups without any message yet
				for (String gid : groupsMap.keySet()) {
					String gCreator = groupsMap.get(gid).get("creator");
					String gStatus = groupsMap.get(gid).get("status");
					// Only groups whose creator contains "system" get a synthetic entry; other
					// groups without messages are left out.
					if (!TextUtils.isEmpty(gCreator) && gCreator.indexOf("system")!=-1) {
						String msg = dataGroup.toMessage(groupsMap.get(gid));
						gStatus = (TextUtils.isEmpty(gStatus))?"":gStatus;
						msg = msg.replaceFirst("\\{", "{\"gstatus\":\""+gStatus+"\",");
						if (gStatus.indexOf("UP")==-1) {
							messageResults_system.add(msg);
						} else {
							groupResults_system.add(msg);
						}
					}
				}
				
				// Final order: messages of "UP" groups, system groups with "UP", other messages,
				// then the remaining system groups. An exception anywhere above leaves the list
				// empty.
				groupResults.addAll(groupResults_system);
				groupResults.addAll(messageResults);				
				groupResults.addAll(messageResults_system);
				
				jsonArr = new JSONArray(groupResults);
			} catch (Exception e) {
				Log.d(Config.APP_LOG_TAG, "[Education:getLastMessages]Exception:"+e.toString());
				e.printStackTrace();
			}
		}

		return jsonArr.toString();
	}
	
	/**
	 * Stores a sent message locally only when the page supplies a message id.
	 */
	public void sendMessageCallback(String msgId, String groupId, String content) {
		Log.d(Config.APP_LOG_TAG, "[Education:sendMessageCallback]"+msgId+":"+groupId+":"+content);
		if(!TextUtils.isEmpty(msgId))
			dataMessage.saveTemp(authen.getName(), msgId, groupId, content);
	}	

	public String getGroups() {
		return (sessionStatus==Authentication.AUTH_STATUS_UNAUTH)?"[]":dataGroup.getJSON(authen.getName());
	}
	
	/**
	 * Returns "" rather than "{}" when unauthenticated or when the group cannot be turned into
	 * JSON.
	 */
	public String getGroup(String groupid) {
		JSONObject obj = null;
		if (sessionStatus!=Authentication.AUTH_STATUS_UNAUTH) {
			try {
				obj = new JSONObject(dataGroup.get(authen.getName(),groupid));
			} catch (Exception e) {
			}
		}
		return (obj==null)?"":obj.toString();
	}

	/**
	 * Not gated by the session status. The toast appears only when the store reports that messages
	 * were removed.
	 */
	public void cleanMessages(final String groupId) {		
		if (dataMessage.cleanGroupMsg(authen.getName(),groupId))
			magicActivity.toast(activity.getString(R.string.msg_chatmessage_cleaned), true);
	}
	
	public String getUnreadMessages(String type, String cateid) {
		JSONArray jsonArr = new JSONArray();
		if (sessionStatus!=Authentication.AUTH_STATUS_UNAUTH) {
			try {
				jsonArr = new JSONArray(dataMessage.queryByUserType(authen.getName(), type, cateid, "UNREAD"));
			} catch (Exception e) {
				Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessages]Exception:"+e.toString());
				e.printStackTrace();
			}
		}
		return jsonArr.toString();
	}	

	/**
	 * fromTime and num must be base-10 integers. Any parse or query error returns "[]".
	 */
	public String getMessages(String type, String cateid, String fromTime, String num) {		
		JSONArray jsonArr = new JSONArray();
		if (sessionStatus!=Authentication.AUTH_STATUS_UNAUTH) {
			try {
				int offset = Integer.parseInt(fromTime, 10);
				int numRecord = Integer.parseInt(num, 10);	
				jsonArr = new JSONArray(dataMessage.queryCoutentByUserType(authen.getName(), type, cateid, offset, numRecord));
			} catch (Exception e) {
			}
		}
		return jsonArr.toString();
	}

	/**
	 * The chat window has closed: polling drops back to the general interval, and pages are told
	 * to reload groups.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==ACTIVITY_FOR_RESULT_OPENCHAT) {
			setChatWinOpen(false);
			Helper.emitAppEvent(context, "updateInfo", "group");
		}		
	}

	@Override
	public String decorateURL(String url) {
		Pattern pattern = Pattern.compile("\\$\\{([^\\}]*)\\}");
		Matcher matcher = pattern.matcher(url);
		while(matcher.find()) {
			for (int i=1; i<=matcher.groupCount(); i++) {
				url = url.replaceAll("\\$\\{"+matcher.group(i)+"\\}", appConfig.getConfig(matcher.group(i)));
			}			
		}		
		return url;
	}	
	
	
	/**
	 * Drops to unauthenticated whenever no user name is stored, then returns the status number as
	 * decimal text.
	 */
	public String getSessionStatus() {
		if (TextUtils.isEmpty(authen.getName())) {
			sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
		}
		return sessionStatus+"";
	}
	
	/**
	 * Verifies the session off the calling thread and reports "true" or "false" as a
	 * "refreshed_session" action. The local variable hides the field, so the result does not
	 * change sessionStatus.
	 */
	private void refreshSession() {
		new Thread() {
			public void run() {
				int sessionStatus = authen.verify();				
				Helper.emitAppEvent(context, "invokeAction", "refreshed_session", (sessionStatus==Authentication.AUTH_STATUS_AUTHED)?"true":"false");				
			}
		}.start();		
	}
	
	/**
	 * Dispatches a script call by lower-cased name, checking the argument count where one is
	 * required. A name that is empty, unknown or called with the wrong count is passed to the
	 * inherited pcall. Handled calls return their result, or "" for actions, after logging through
	 * pcallDebug.
	 */
	protected String pcall(String funcName, String... paramArr) {
		String name = funcName.toLowerCase();
		String result = "";		
		boolean found = !TextUtils.isEmpty(name);
		if(found){
			if (name.equals("logoncallback") && paramArr.length>=2) {
				logonCallback(paramArr[0],paramArr[1]);
			} else if (name.equals("markbadge") && paramArr.length>1) {
				markBadge(paramArr[0],paramArr[1]);
			} else if (name.equals("creategroupcallback")) {
				if (paramArr.length == 1)
					createGroupCallback(paramArr[0], "");
				else if (paramArr.length == 2)
					createGroupCallback(paramArr[0], paramArr[1]);
			} else if (name.equals("upgradegroupcallback") && paramArr.length>=1) {
				upgradeGroupCallback(paramArr[0]);
			} else if (name.equals("sendmessagecallback") && paramArr.length>2) {				
				sendMessageCallback(paramArr[0],paramArr[1],paramArr[2]);
			} else if (name.equals("logout")) {				
				logout();
			} else if (name.equals("refreshsession")) {		
				refreshSession();
			} else if (name.equals("getstorageurl")) {
				result = appConfig.getStorageUrl();			
			}else if (name.equals("getconfigmap")) {
				result = appConfig.getConfigMap();
			}else if (name.equals("getcurrentpage")) {				
				result = getCurrentPage();
			} else if (name.equals("getcontacts")) {
				result = getContacts();			
			} else if (name.equals("updatecontact")) {
				updateContact();
			} else if (name.equals("cleanmessages") && paramArr.length>=1) {
				cleanMessages(paramArr[0]);
			} else if (name.equals("updategroup")) {
				updateGroup();	
			} else if (name.equals("setgroupconfig") && paramArr.length>=2) {
				setGroupConfig(paramArr[0],paramArr[1]);
			} else if (name.equals("getgroupconfig") && paramArr.length>=1) {
				result = getGroupConfig(paramArr[0]);
			} else if (name.equals("updategroupcallback") && paramArr.length>=1) {
				updateGroupCallback(paramArr[0]);
			} else if (name.equals("settitle") && paramArr.length>0) {				
				setTitle(paramArr[0]);
			} else if (name.equals("gettitle")) {				
				result = getTitle();
			} else if (name.equals("ischatwinopen")) {				
				result = isChatWinOpen();
			} else if (name.equals("setbannerbgcolor") && paramArr.length>0) {				
				setBannerBGColor(paramArr[0]);
			} else if (name.equalsIgnoreCase("setBannerVisibility") && paramArr.length>0) {				
				setBannerVisibility(paramArr[0]);
			} else if (name.equals("setoptionbtn") && paramArr.length==5) {				
				setOptionBtn(paramArr[0],paramArr[1],paramArr[2],paramArr[3],paramArr[4]);
			} else if (name.equals("setoptionbtn") && paramArr.length==4) {				
				setOptionBtn(paramArr[0],paramArr[1],paramArr[2],paramArr[3],"");
			} else if (name.equals("setoptionbtn") && paramArr.length==3) {				
				setOptionBtn(paramArr[0],paramArr[1],paramArr[2],"","");
			} else if (name.equals("setoptionbtn") && paramArr.length==2) {				
				setOptionBtn(paramArr[0],paramArr[1],"","","");
			} else if (name.equals("setoptionbtn") && paramArr.length==1) {				
				setOptionBtn(paramArr[0],"","","","");
			} else if (name.equals("setoptionbtnname")) {				
				setOptionBtn(paramArr[0],"TRUE","TRUE","","");
			} else if (name.equals("getoptionbtnname")) {
				result = getOptionBtnName();
			} else if (name.equals("renewportal")) {
				renewPortal();
			} else if (name.equals("openwinwithoption") && paramArr.length>2) {				
				openWin(paramArr[0],paramArr[1],paramArr[2]);
			} else if (name.equals("openchat") && paramArr.length==3) {				
				openChat(paramArr[0],paramArr[1],paramArr[2],"");
			} else if (name.equals("openfile") && paramArr.length==2) {				
				openFile(paramArr[0],paramArr[1]);
			} else if (name.equals("openchat") && paramArr.length>3) {				
				openChat(paramArr[0],paramArr[1],paramArr[2],paramArr[3]);
			} else if (name.equals("openvoice") && paramArr.length>0) {
				openVoice(paramArr[0]);
			} else if (name.equals("getlastmessages")) {
				result = getLastMessages();
			} else if (name.equals("getunreadmessagecount")) {				
				result = getUnreadMessageCount();				
			} else if (name.equals("getunreadmessages") && paramArr.length==2) {				
				result = getUnreadMessages(paramArr[0],paramArr[1]);
			} else if (name.equals("readmessages") && paramArr.length==2) {				
				readMessages(paramArr[0],paramArr[1]);
			} else if (name.equals("readmessage") && paramArr.length==3) {				
				readMessage(paramArr[0],paramArr[1],paramArr[2]);
			} else if (name.equals("readmessage") && paramArr.length==1) {				
				readMessage("*","*",paramArr[0]);
			} else if (name.equals("getredirection")) {								
				result = getRedirection();
			} else if (name.equalsIgnoreCase("getTagName")) {				
				result = Config.PILOT_TAGNAME.toLowerCase();
			} else if (name.equals("setsavefluxmode") && paramArr.length>=1) {				
				appConfig.setSaveFluxMode(paramArr[0]);
			} else if (name.equals("getsavefluxmode")) {				
				result = appConfig.getSaveFluxMode();
			} else if (name.equals("getgroups")) {
				result = getGroups();
			} else if (name.equals("showmain")) {				
				showMain();
			} else if (name.equals("showhome")) {
				showHome();
			} else if (name.equals("clickexitbtn")) {				
				clickExitBtn();
			} else if (name.equals("clickoptionbtn")) {
				clickOptionBtn();
			} else if (name.equals("scancode")) {				
				if (paramArr.length>0)
					magicActivity.scanCode(paramArr[0]);
				else
					magicActivity.scanCode("");
			} else if (name.equalsIgnoreCase("locate")) {
				if (paramArr.length>0)
					magicActivity.locate(paramArr[0]);
				else
					magicActivity.locate("once");
			} else if (name.equals("getstatus")) {
				result = getSessionStatus();
			} else if (name.equals("getgroup") && paramArr.length==1) {
				result = getGroup(paramArr[0]);
			} else if (name.equals("getmessages")&& paramArr.length>=4) {
				result = getMessages(paramArr[0],paramArr[1] ,paramArr[2] ,paramArr[3]);				
			} else {
				found = false;
			}
		}

		if(found) {
			super.pcallDebug(name, result, paramArr);
		} else {
			result = super.pcall(name, paramArr);
		}
		return result;
	}
	
	/**
	 * Ties a menu radio button to two drawable resource ids: the plain icon and the icon shown
	 * when there is a count.
	 */
	class Badge {
		RadioButton button;
		int normal;
		int badged;
		public Badge(RadioButton button, int normal, int badged) {
			this.button = button;
			this.normal = normal;
			this.badged = badged;
		}
		public RadioButton getView() {
			return this.button;
		}
		public int getNormal() {
			return this.normal;
		}
		public int getBadged() {
			return this.badged;
		}		
	}	
}
