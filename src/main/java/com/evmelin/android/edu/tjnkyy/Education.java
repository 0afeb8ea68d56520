/*
 * Bridges the web pages shown in the app's WebView to native Android state: login status, the
 * header bar and option button, the bottom radio menu and its badges, cached contacts, groups and
 * messages, file uploads, voice playback, and the chat and payment sub-activities. Pages reach it
 * through pcall, a string command dispatcher, and through the JavaScript interfaces registered in
 * setupWebView. The shared field sessionStatus is seeded from the launching Bundle in setup,
 * changed by logonCallback, logout and getSessionStatus, and gates channel routing and every data
 * read that returns empty JSON when logged out. View changes are posted with runOnUiThread, while
 * uploads and session checks run on new threads and report back through Helper.emitAppEvent
 * events.
 */
package com.evmelin.android.edu.tjnkyy;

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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evmelin.android.edu.tjnkyy.auth.Authentication;
import com.evmelin.android.edu.tjnkyy.data.Attachment;
import com.evmelin.android.edu.tjnkyy.data.Contact;
import com.evmelin.android.edu.tjnkyy.data.Group;
import com.evmelin.android.edu.tjnkyy.data.Message;
import com.evmelin.android.edu.tjnkyy.data.Voice;
import com.evmelin.android.edu.tjnkyy.push.Push;
import com.evmelin.android.edu.tjnkyy.widget.ButtonTicker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Education extends ActivityPush {
	
    /**
     * Request codes for openActivity; onActivityResult reacts only to the chat code, which clears
     * the chat-open flag.
     */
    public static final int ACTIVITY_FOR_RESULT_OPENCHAT = 5;
    public static final int ACTIVITY_FOR_RESULT_PAYMENT = 6;

	/**
	 * Channel ids: openChannel maps them to page names for the "switchPage" event, and
	 * clickChannel maps them to menu radio button ids.
	 */
	public static final int CHANNEL_MESSAGE = 100;
	public static final int CHANNEL_CONTACT = 200;
	public static final int CHANNEL_SETTING = 300;
	public static final int CHANNEL_LOGON = 400;
	public static final int CHANNEL_FUNCTION = 500;

	public static final int CHANNEL_2ND_CHAT = 1000; // 二级页面
	public static final int CHANNEL_2ND_HTML = 2000; // 二级页面

	public static final int POLLING_MAKEUP_MESSAGE_OPENING = 1000; 	// 轮询补漏消息间隔
    /**
     * getPoolingInverval returns this value while isChatWinOpen is true and the general value
     * otherwise.
     */
    public static final int POLLING_MAKEUP_MESSAGE_CHATING = 10000; // 在聊天窗口时轮询间隔
    public static final int POLLING_MAKEUP_MESSAGE_GENERAL = 60000; // 普通轮询间隔
    
	// 菜单控件
	private RadioGroup menuRadioGroup;
    private LinearLayout menuLayout;
    
    private String notifyType;
    
    /**
     * Mirrors the last title passed to setOptionBtn, so getOptionBtnName can report it without
     * reading the view.
     */
    private String openOptionButtonName = "";
    private Button openOptionButton;
    /**
     * Wraps the option button so clicks pass only when canClick() allows them, which can hold back
     * rapid repeated taps.
     */
    private ButtonTicker openOptionButtonTicker;
	
    private Voice voicePlayer;
    
	// 当前页标识符，通过切换主菜单时记录，有的页需要自己维护。
	private String currentPage = "msg";
	
	/**
	 * Set true by openChat and false when the chat activity returns with
	 * ACTIVITY_FOR_RESULT_OPENCHAT.
	 */
	private boolean isChatWinOpen = false; 	// 聊天窗口是否打开，给轮询提供标识判断频率

	private boolean mayCreateGroup = false;

	/**
	 * Read only by startUp when no homepage is given: true shows the home page, false lets the
	 * config decide.
	 */
	private boolean toShowWelcome = true;
	/**
	 * Written inside the runnables of showHome and showMain, so it changes only once the UI thread
	 * has run them.
	 */
	private boolean showingHome = true;

	// 跳转到的频道ID
    private int redirectChannel = CHANNEL_FUNCTION; // 默认是功能频道
	/**
	 * One-shot target that getRedirection hands out once and then clears.
	 */
	private String redirection = "";
	
	// 标题
	private RelativeLayout headerBanner;
	private TextView headerText;
	private String headerTitle = "";
	private TextSwitcher headerTextSwitcher;
	
	private Button homeButton;
	
	/**
	 * Changed only by setup, logonCallback, logout and getSessionStatus; getContacts, getGroups,
	 * getMessages and similar readers return empty results while it is AUTH_STATUS_UNAUTH.
	 */
	private int sessionStatus = Authentication.AUTH_STATUS_UNAUTH; // 默认未登录
	
	/**
	 * context is the inherited field, which is already set here because Java runs field
	 * initializers after the superclass constructor returns.
	 */
	private Config appConfig = Config.getInstance(context);
	
	private Contact dataContact;
	private Authentication authen;
	private Message dataMessage;
	private Group dataGroup;
	
	/**
	 * Runs setup() before the view lookups, so the Bundle values such as the login status are in
	 * place before any listener can fire.
	 */
	public Education(Activity activity) {
		super(activity);
		setConfig(appConfig);
		
		voicePlayer = new Voice(context);
		
		setup();
		
	    // homeButton and the header views may be absent from a layout, so each is null-checked
	    // where it is first used here.
	    homeButton = (Button) activity.findViewById(R.id.header_home);
	    if ( homeButton != null ) {
	        homeButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                showHome();
	            }
	        });
	    }
	    
		headerBanner = (RelativeLayout) activity.findViewById(R.id.layout_header);
		headerText = (TextView) activity.findViewById(R.id.headerText);
		headerTextSwitcher = (TextSwitcher) activity.findViewById(R.id.headerSwitcher);
		
		openOptionButton =  (Button) activity.findViewById(R.id.header_optionBtn);
		openOptionButtonTicker = new ButtonTicker(openOptionButton);
		if (openOptionButton != null) {
				
			// options and parameter are inherited fields; the button is shown here only if options
			// is already non-empty, and the click handler reads both at click time, so later
			// setOptionBtn changes apply.
			if (!TextUtils.isEmpty(options)) {
				openOptionButton.setVisibility(View.VISIBLE);
			}
			
			openOptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (openOptionButtonTicker.canClick()) {
						openWin(options, parameter);
					}
				}
			});
		}
		
		// These are assigned after setup() has run, so code reached from setup() cannot use them.
		dataContact = new Contact(context);
		authen = Authentication.getInstance(context);
		dataMessage = Message.getInstance(context);
		dataGroup = Group.getInstance(context);
	}
	
	/**
	 * A logged-out session is always redirected to the logon page. Example:
	 * openChannel(CHANNEL_CONTACT) while unauthenticated records 400 as the redirect channel and
	 * switches to "logon". An unknown id also opens "logon" but stays stored as the redirect
	 * channel.
	 */
	public void openChannel(int channel) {
		if (sessionStatus == Authentication.AUTH_STATUS_UNAUTH) { // 如果未登录，则默认去登录
			channel = CHANNEL_LOGON;
		}
		
		// 记录跳转频道
		setRedirectChannel(channel);
		
		// 打开频道
		switch (channel) {
			case CHANNEL_MESSAGE:
				switchPage("msg");
				break;
			case CHANNEL_CONTACT:
				switchPage("contact");
				break;
			case CHANNEL_LOGON:
				switchPage("logon");
				break;
			case CHANNEL_SETTING:
				switchPage("setting");
				break;
			case CHANNEL_FUNCTION:
				switchPage("func");
				break;
			default:
				switchPage("logon");
		}
	}

	@Override
	public int getPoolingInverval() {
        return isChatWinOpen ? POLLING_MAKEUP_MESSAGE_CHATING : POLLING_MAKEUP_MESSAGE_GENERAL;
	}
	
	/**
	 * Selects the menu item for a channel on the UI thread. A logged-out session, CHANNEL_LOGON
	 * and unknown ids all land on the setting item, because the menu has no logon button.
	 */
	public void clickChannel(final int channel) {
		if (menuRadioGroup != null) {
			final int authedMenuId = (sessionStatus == Authentication.AUTH_STATUS_UNAUTH) ? CHANNEL_SETTING : channel;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing first makes check() a real change even when the same item is
					// already checked; RadioGroup ignores a check of the current id.
					menuRadioGroup.clearCheck();
					switch (authedMenuId) {
						case CHANNEL_MESSAGE:
							menuRadioGroup.check(R.id.menuMessage);
							break;
						case CHANNEL_CONTACT:
							menuRadioGroup.check(R.id.menuContact);
							break;
						case CHANNEL_SETTING:
							menuRadioGroup.check(R.id.menuSetting);
							break;
						case CHANNEL_FUNCTION:
							menuRadioGroup.check(R.id.menuFunction);
							break;
						default:
							menuRadioGroup.check(R.id.menuSetting);
					}
				}
			});
		}
	}
	
	/**
	 * Emits the "switchPage" event only when the page name differs from the current one, so
	 * repeated calls with the same name are silent.
	 */
	private void switchPage(String cate) {
		if (!cate.equals(currentPage)) {
			currentPage = cate;
			Helper.emitAppEvent(context, "switchPage", cate);
		}
	}
	
	@Override
	public void setup() {
		super.setup();
		Bundle bundle = getBundle();
		if (bundle != null) {
			// 获取 登录状态
			if (bundle.containsKey("AUTH_STATUS_KEY")) {
				sessionStatus = bundle.getInt("AUTH_STATUS_KEY", Authentication.AUTH_STATUS_UNAUTH);
			}
            if (bundle.containsKey("NOTIFY_TYPE")) {
                notifyType = bundle.getString("NOTIFY_TYPE", "");
            }
		}
	}
	
	@Override
	public Bundle openWinPrepareBundle(Bundle bundle) {
		bundle.putInt("AUTH_STATUS_KEY", sessionStatus);
		return bundle;
	}
	
	/**
	 * Must be called before showMain or clickChannel can touch the menu; until then both skip the
	 * menu steps.
	 */
	public void setupMenu(RadioGroup radioGroup, LinearLayout menuLayout) {
		menuRadioGroup = radioGroup;
		this.menuLayout = menuLayout;
	}
	
	@Override
	public void setupCookie(CookieManager cookieManager) {
		super.setupCookie(cookieManager);
		
		HashMap<String, String> cookieMap =  (HashMap<String, String>) authen.getHttpParam().clone();
		
		cookieMap.put("name", authen.getName());
		cookieMap.put("token", authen.getToken());
        try {
            String sessionId = URLDecoder.decode(appConfig.getValue("CONF_SETTINGS_SESSIONID", ""), "UTF-8");
            cookieMap.put("connect.sid", sessionId);
        } catch (Exception e) {
        }
        cookieMap.put("pwd", "");
        for (String key : cookieMap.keySet()) {
            super.setCookie(key, cookieMap.get(key));
        }
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		updateContact();
		updateGroup();
	}
	
	public void setToShowWelcome(boolean showWelcome) {
		this.toShowWelcome = showWelcome;
	}

	public boolean getShowingHome() {
		return showingHome;
	}
	
	public void setRedirectChannel(int channel) {
		redirectChannel = channel;
	}

	public int getRedirectChannel() {
		return redirectChannel;
	}
	
	public void setRedirection(String url) {
		redirection = url;
	}

	/**
	 * Returns the pending redirection and resets it, so a second call gives "" until
	 * setRedirection is called again.
	 */
	public String getRedirection() {
		String result = redirection;
		redirection = "";
		return result;
	}

	/**
	 * With no homepage from the argument or the field, chooses between showHome and showMain.
	 * Otherwise it loads the URL, and a relative name is expanded against the page path with
	 * ".html" appended.
	 */
	public void startUp(String homepage) {
		if (TextUtils.isEmpty(homepage) && TextUtils.isEmpty(this.homepage)) {
			if (toShowWelcome) {
				showHome();
			} else {
                String index = appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html");
                String welcome = appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
                // When the index and welcome pages are configured the same, the main view would
                // show the same page, so the home view is used.
                if (index.equals(welcome)) {
                    showHome();
                } else {
				    showMain();
                }
			}
		} else {
			// The argument takes precedence over the homepage field.
			if (TextUtils.isEmpty(homepage)) {
				homepage = this.homepage;
			}
			// Lower-cased only for the prefix test; the URL is built from the original text, so
			// its case is kept. "http" also matches "https".
			String url = homepage.toLowerCase();
			if (url.indexOf("http") != 0 && url.indexOf("file") != 0) {
				String portal = appConfig.getPagePath();
				// A leading slash makes the name relative to the site root. Example: a page path
				// whose text after "//" is host/app/ is cut back to the part before "//", then
				// "//" and host, so "/news" becomes that root plus "/news.html".
				if (homepage.indexOf("/") == 0) {
					String[] portalParts = portal.split("//");
					if (portalParts.length > 1) {
						String[] pathArray = portalParts[1].split("/");
						if (pathArray.length > 0) {
							portal = portalParts[0] + "//" + pathArray[0];
						}
					}
				}
				url = portal + homepage + ".html";
				homepage = url;
			}
			super.loadUrl(homepage);
		}
	}

	public boolean isShowingHome() {
	    return showingHome;
	}
	
    /**
     * Leaves the welcome view: shows the home button, loads the configured index page, reveals the
     * menu and selects the redirect channel, all inside one UI runnable.
     */
    public void showMain() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showingHome = false;
                homeButton.setVisibility(View.VISIBLE);
                
                String url = appConfig.getPortalURL(appConfig.getPagePath()
                		+ appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html"));
                
                loadUrl(url);
                if (menuLayout != null) {
                    menuLayout.setVisibility(View.VISIBLE);
                    clickChannel(redirectChannel);
                }
            }
        });
    }
    
	/**
	 * Shows the welcome page and hides the menu with GONE so it frees its space; the home button
	 * is only INVISIBLE and keeps its place in the header.
	 */
	public void showHome() {
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        showingHome = true;
		        homeButton.setVisibility(View.INVISIBLE);
		        
		        String url = appConfig.getPortalURL(appConfig.getPagePath()
		        		+ appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html"));
		        loadUrl(url);

		        Log.d(Config.APP_LOG_TAG, "Eudcation:showHome() " + url);
		        if (menuLayout != null) {
		            menuLayout.setVisibility(View.GONE);
		        }
		    }
		});
	}
	
	@Override
	public void cleanUp() {
		Log.d(Config.APP_LOG_TAG, "Eudcation:cleanUp()");
		super.cleanUp();
		if (voicePlayer != null) {
			voicePlayer.play(null);
		}
	}
	
	@Override
	public void setupWebView(WebView webview) {
		super.setupWebView(webview);
		
		super.addJavascriptInterface(authen, "ESMS3Auth");
		super.addJavascriptInterface(this, "ESMS3Edu");
	}
	
	/**
	 * Handles the login result sent by a page. An empty name reuses the stored name. A missing
	 * token after parsing means failure: status goes back to unauthenticated and a failure toast
	 * is shown.
	 */
	public void logonCallback(String name, String json) {
		String org = authen.getName();
		if (name.equals("")) {
			name = org;
		}
		
		authen.parseJSON(name, json);
		String token = authen.getToken();
		if (TextUtils.isEmpty(token)) {
			sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
		    magicActivity.toast(activity.getString(R.string.msg_logon_fail), true);
		} else {
			// On success this order matters: a background session check starts, cookies and the
			// push registration use the new token and name, and only then is the status set to
			// authenticated, followed by the data refresh, the settings update event and the menu
			// switch.
			refreshSession();
			
			setCookie("token", token);
			setCookie("name", name);
			
			Push.register(context, name);
			
			sessionStatus = Authentication.AUTH_STATUS_AUTHED;
		    magicActivity.toast(activity.getString(R.string.msg_logon_pass), true);

			refresh();
			Helper.emitAppEvent(context, "updateInfo", "setting");

			clickChannel(CHANNEL_SETTING);
		}
	}
	
	/**
	 * Push.unregister reads the user name before authen.logout() runs. Pages are then told to
	 * refresh their setting, message, contact and group views, and the menu moves to the setting
	 * item.
	 */
	public void logout() {
	    sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
		Push.unregister(context, authen.getName());
	   
	    authen.logout();
		
		setCookie("token", "");

		Helper.emitAppEvent(context, "updateInfo", "setting");
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
		Helper.emitAppEvent(context, "updateInfo", "contact");
		Helper.emitAppEvent(context, "updateInfo", "group");
		
		clickChannel(CHANNEL_LOGON);
	}

	// 返回当前页面
	public String getCurrentPage() {
		return currentPage;
	}
	
	// 从缓存中获取联系人列表
	public String getContacts() {
		
		String contacts = "[]";
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			contacts = dataContact.get(authen);
		}
		
		return contacts;
	}
	
	// 更新联系人列表
	public void updateContact() {
	    dataContact.update(authen, appConfig);
	}
	
	// 获取组状态
	public String getGroupConfig(String gid) {
		// Not gated by login status; the lookup uses whatever name authen currently holds.
		return dataGroup.getStatus(authen.getName(), gid);
	}
	
	// 设置组状态
	public void setGroupConfig(String gid, String status) {
		Log.d(Config.APP_LOG_TAG, "[Eudcation:setGroupConfig]"+ gid + " " + status);
		dataGroup.setStatus(authen.getName(), gid, status);
	}
	
	public void updateGroup() {
	    dataGroup.update(authen, appConfig);
	}
	
	/**
	 * Saves the group list sent back by a page; malformed JSON is only printed and nothing is
	 * saved. Unlike the create and upgrade callbacks, it emits no update event.
	 */
	public void updateGroupCallback(String result) {
		try {
			JSONArray json = new JSONArray(result);
			dataGroup.save(authen.getName(), json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the single group named by the page and tells listeners the group data changed.
	 */
	public void createGroupCallback(String name, String details) {
		Log.d(Config.APP_LOG_TAG, "Eudcation:createGroupCallback " + name);
		dataGroup.save(authen.getName(), name);
		
		dataGroup.emitUpdateInfo();
	}
	
	/**
	 * The argument holds JSON array text despite its name; parse failures are swallowed and no
	 * update event is sent.
	 */
	public void upgradeGroupCallback(String name) {
		try {
			JSONArray json = new JSONArray(name);
			dataGroup.save(authen.getName(), json);

			dataGroup.emitUpdateInfo();
		} catch (JSONException e) {
			
		}
	}
	
	// 获取当前标题
	public String getTitle() {
		return headerTitle;
	}

	// 设置标题栏背景颜色
	public void setBannerBGColor(final String colorString) {
		if (headerBanner != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
                        headerBanner.setBackgroundColor(Color.parseColor(colorString));
					} catch (Exception e) {
					}
	            }
	        });
		}
	}

	// 设置标题栏标题
	public void setTitle(final String title) {
		if (headerText != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					headerTitle = title;
					// An empty title swaps the text for the switcher. If the layout has no
					// switcher, nothing changes and the old text stays shown.
					if (TextUtils.isEmpty(title)) { // 空标题显示频道菜单
						if (headerTextSwitcher != null) {
							headerTextSwitcher.setVisibility(View.VISIBLE);
							headerText.setVisibility(View.GONE);	
						}
					} else {
						if (headerTextSwitcher != null) {
							headerTextSwitcher.setVisibility(View.GONE);
						}
						headerText.setVisibility(View.VISIBLE);
						headerText.setText(title);
					}
	            }
	        });
		}
	}
	
	// 获取当前选项按钮标题
	public String getOptionBtnName() {
		return openOptionButtonName;
	}
	
	// 设置选项按钮
	public void setOptionBtn(final String title, final String enable,
			final String visible, String url, String parm) {
		if (openOptionButton != null) {
			openOptionButtonName = title;
			if (!TextUtils.isEmpty(url)) {
				options = url;
			}

			if (!TextUtils.isEmpty(parm)) {
				parameter = parm;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openOptionButton.setText(title);
					if (!TextUtils.isEmpty(enable)) {
						openOptionButton.setEnabled(enable.equalsIgnoreCase("TRUE"));
					}
					if (!TextUtils.isEmpty(visible)) {
						openOptionButton.setVisibility(visible.equalsIgnoreCase("TRUE") ? View.VISIBLE : View.INVISIBLE);
					}
				}
			});
		}
	}
	
	public void setChatWinOpen(boolean isOpen) {
		isChatWinOpen = isOpen;
	}
	
	/**
	 * Packs the chat arguments into a Bundle for ChatActivity, with null or empty extras stored as
	 * "". The chat-open flag switches polling to the chat interval until onActivityResult clears
	 * it.
	 */
	public void openChat(String title, String navigator, String option, String more) {
		Log.d(Config.APP_LOG_TAG, "Eudcation:openChat(" + title + ", " + navigator +", " + option + ", " + more + ")");
		
		Bundle bundle = new Bundle();
		
		bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", title);
		
		bundle.putInt("AUTH_STATUS_KEY", sessionStatus);
		
		bundle.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(navigator) ? "" : navigator); 
		bundle.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(option) ? "" : option);
		bundle.putString("BUNDLE_WEBVIEW_DEFAULT", TextUtils.isEmpty(more) ? "" : more);
		
		isChatWinOpen = true;
		openActivity(bundle, ChatActivity.class, ACTIVITY_FOR_RESULT_OPENCHAT);
	}
	
	public void openFile(String title, String url) {
		Attachment attachment = new Attachment(activity);
		attachment.open(title, url);
	}
	
	@Override
	public void upload(final String group, final String type, final String cid, final String path, final String opts) {
	    final HashMap<String, String> paramMap =  (HashMap<String, String>) authen.getHttpParam().clone();
		
		paramMap.put("name", authen.getName().toUpperCase());
		paramMap.put("token", authen.getToken());
		
		paramMap.put("channel", type);
		paramMap.put("type", group);
		paramMap.put("ext", path.substring(path.lastIndexOf(".") + 1));
		
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> filenames = new HashMap<String, String>();
				filenames.put("Filedata", path);
				
				String result = MagicUtils.upload(appConfig.getUploadSite(), paramMap, null, filenames);
				Log.d(Config.APP_LOG_TAG, "Eudcation:upload result (" + path + ") : " + result);
				// The event names the action send_voice only when group is "voice"; every other
				// group is reported as send_img, with an empty result sent as "".
				String action = "send_img";
				if (group.equals("voice")) {
					action = "send_voice";
				}
				Helper.emitAppEvent(context, "invokeAction", action, 
						TextUtils.isEmpty(result) ? "" : result, cid, opts);
			}
		}.start();
	}
	
	/**
	 * An empty URL passes null to the player. Otherwise the audio is cached first and played only
	 * if caching returned a local path.
	 */
	public void openVoice(String url) {
		if (voicePlayer != null) {
			if (TextUtils.isEmpty(url)) {
				voicePlayer.play(null);
			} else {
		       String localPath = voicePlayer.cache("", url);
		       if (!TextUtils.isEmpty(localPath)) {
		           voicePlayer.play(localPath);
		       }
			}
		}
	}
	
	/**
	 * Maps an icon name to its menu button and two drawables; registering the same name again
	 * replaces the entry.
	 */
	private HashMap<String, Badge> badges = new HashMap<String, Badge>();
	
	/**
	 * Ignores ids that do not resolve to a view, so markBadge later does nothing for that icon.
	 */
	public void registerBadge(String icon, int btn, int nor, int badge) {
		RadioButton button = (RadioButton) activity.findViewById(btn);
		if (button != null) {
			badges.put(icon, new Badge(button, nor, badge));
		}
	}
	
	/**
	 * A count that does not parse becomes 0 and shows the normal drawable; any other number,
	 * including a negative one, shows the badged drawable. Example: "3" is badged and "abc" is
	 * normal.
	 */
	public void markBadge(String icon, final String count) {
		if (badges.containsKey(icon)) {
			final Badge badge = badges.get(icon);
			int n = 0;
			try {
				n = Integer.parseInt(count, 10);
			} catch (Exception e) {
			}
			final int nCount = n;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (nCount == 0) {
	            		badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getNormal()), null, null);
	            	} else {
	        			badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getBadged()), null, null);
	            	}
	            }
	        });
		}
	}
	
	/**
	 * Marks the messages of one conversation as read for the logged-in user; when logged out it
	 * does nothing.
	 */
	public void readMessages(String cate, String nav) {
	    if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
	    	String name = authen.getName();
            Log.d(Config.APP_LOG_TAG, "[Education:readMessages]" + cate + ", " + nav);
	        dataMessage.readUnreadByUser(name, cate, nav);
	    }
	}
	
	/**
	 * Returns the unread-count rows as JSON array text, but only when logged in and the unread
	 * rule is enabled. Group rows are kept only if their cateid is the id of a current group.
	 * Example: a row with type "group" and cateid "g1" is dropped when the groups are only "g2". A
	 * failing row is skipped without stopping the loop.
	 */
	public String getUnreadMessageCount() {
		JSONArray unreadMsgs = new JSONArray();
		
        if ( sessionStatus != Authentication.AUTH_STATUS_UNAUTH && Config.RULE_SUPPORT_UNREADRED ) {
	        try {
	            final String name = authen.getName();
	            
	            // 取出所有未读消息，如果是群消息，判断用户是否还在群中。如果是，则取出。
	            ArrayList<HashMap<String, String>> unreadCounts = dataMessage.queryUnreadCountByUser(name);
	            ArrayList<HashMap<String, String>> groups = dataGroup.get(name);

	            for ( int i = 0; i < unreadCounts.size(); i++ ) {
	                try {
	                    String cate = unreadCounts.get(i).get("type");
	                    String cateid = unreadCounts.get(i).get("cateid");
	                    
	                    boolean visible = true;
	                    if ( !TextUtils.isEmpty(cate) && cate.equals("group") ) {
                            visible = false;
                            for ( int j = 0; j < groups.size(); j++ ) {
                                if ( cateid.equals(groups.get(j).get("id")) ) {
                                    visible = true;
                                    break;
                                }
                            }
	                    }
	                    
	                    if (visible) {
	                        unreadMsgs.put(new JSONObject(unreadCounts.get(i)));
	                    }
	                } catch (Exception e) {
	                }
	            }
	        } catch (Exception e) {
                Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessages]Exception:" + e.toString());
	            e.printStackTrace();
	        }
        }

        Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessages]result:" + unreadMsgs.toString());
		return unreadMsgs.toString();
	}
	
	/**
	 * Builds the recent-conversation list in four bands: pinned group messages, pinned system
	 * groups without messages, other messages, then unpinned system groups without messages. A
	 * group counts as pinned when its status contains "UP". Any exception leaves the result as an
	 * empty array.
	 */
	public String getLastMessages() {
		JSONArray lastMsgs = new JSONArray();
		
        if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH ) {
            try {
                final String name = authen.getName();
                
                ArrayList<HashMap<String, String>> groups = dataGroup.get(name);
                ArrayList<HashMap<String, String>> msgs = dataMessage.queryLastContentByUser(name);

                ArrayList<String> topMsgList = new ArrayList<String>();
                ArrayList<String> lowMsgList = new ArrayList<String>();
                ArrayList<String> topSystemMsgList = new ArrayList<String>();
                ArrayList<String> lowSystemMsgList = new ArrayList<String>();
                
                // 转成以ID为主键的列表，便于删除
                LinkedHashMap<String, HashMap<String, String>> groupMap = new LinkedHashMap<String, HashMap<String, String>>(); 
                for ( int i = 0; i < groups.size(); i++ ) {
                    groupMap.put(groups.get(i).get("id"), groups.get(i));
                }
                for ( int i = 0; i < msgs.size(); i++ ) {
                    String cate = msgs.get(i).get("type");
                    String nav = msgs.get(i).get("cateid");
                    String last = msgs.get(i).get("content");
                    
                    // Only rows with a type, a cateid and content that looks like a JSON object
                    // are used.
                    if (!TextUtils.isEmpty(cate) && !TextUtils.isEmpty(nav) && last.startsWith("{") && last.endsWith("}")) {
                        if ( groupMap.containsKey(nav) ) {
                            String status = groupMap.get(nav).get("status");
                            if (TextUtils.isEmpty(status)) {
                                status = "";
                            }
                            // 为最近消息加入组信息
                            last = last.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
                            if ( status.indexOf("UP") == -1 ) {
                                lowMsgList.add(last);
                            } else {
                                topMsgList.add(last);
                            }
                            // Removing the group means a second message with the same cateid falls
                            // to the else branch, where group-type rows are dropped, so each group
                            // appears at most once.
                            groupMap.remove(nav);
                        } else {
                            // 非群聊消息会直接加到列表中
                            if ( !cate.equalsIgnoreCase("group") ) {
                                lowMsgList.add(last);
                            }
                        }
                    }
                }
                
                Iterator<String> iter = groupMap.keySet().iterator();
                while(iter.hasNext()){
                    String gid = iter.next();
                    String creator = groupMap.get(gid).get("creator");
                    String status = groupMap.get(gid).get("status");
                    // Groups left without messages are listed only when their creator contains
                    // "system"; their entry is built by dataGroup.toMessage.
                    if ( !TextUtils.isEmpty(creator) && creator.indexOf("system") != -1 ) {
                        // 从群组信息中构造消息
                        String msg = dataGroup.toMessage(groupMap.get(gid));
                        if (TextUtils.isEmpty(status)) {
                            status = "";
                        }
                        // 为最近消息加入组信息
                        msg = msg.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
                        if ( status.indexOf("UP") == -1 ) {
                            lowSystemMsgList.add(msg);
                        } else {
                            topSystemMsgList.add(msg);
                        }
                    }
                }
                // 将系统置顶通知放在置顶消息之后
                topMsgList.addAll(topSystemMsgList);
                topMsgList.addAll(lowMsgList);
                // 将系统无消息通知放到最后显示
                topMsgList.addAll(lowSystemMsgList);
                
                lastMsgs = new JSONArray(topMsgList);
            } catch (Exception e) {
                Log.d(Config.APP_LOG_TAG, "[Education:getLastMessages]Exception:" + e.toString());
                e.printStackTrace();
            }
        }
        
		return lastMsgs.toString();
	}
	
	public void sendMessageCallback(String msgId, String groupId, String content) {
		if ( !TextUtils.isEmpty(msgId) ) { // 消息发送成功
		}
	}
	
	/**
	 * Returns the cached group list JSON, or "[]" text when logged out.
	 */
	public String getGroups() {
		
		String groups = "[]";
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
		    groups = dataGroup.getJSON(authen.getName());
		}
		
		return groups;
	}
	
	/**
	 * Returns "" rather than an empty object when logged out or when building the JSON fails.
	 */
	public String getGroup(String gid) {
		JSONObject json = null;
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {
				json = new JSONObject(dataGroup.get(authen.getName(), gid));
			} catch (Exception ex) {
			    
			}
		}
		
		return (null == json) ? "" : json.toString();
	}
	
	// 清空某个窗口的消息
	public void cleanMessages(String nav) {
		if(dataMessage.cleanGroupMsg(authen.getName(), nav)) {
			magicActivity.toast(activity.getString(R.string.msg_chatmessage_cleaned), true);
		}
	}
	
	// 获得某个窗口的消息
	public String getMessages(String group, String nav, String page, String count) {
	    JSONArray messages = new JSONArray();
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {
				int nPage = Integer.parseInt(page, 10) ;
				int nCount = Integer.parseInt(count, 10);
				
				messages = new JSONArray(dataMessage.queryCoutentByUserType(authen.getName(), group, nav, nPage, nCount));
			} catch (Exception e) {
			}
		}
		
		return messages.toString();
	}
	
	// 支付
    public void payment(String orderNumber, String subject, String body, String price) {
        Bundle bundle = new Bundle();
        
        	bundle.putString("PAYMENT_BODY", body);
        	bundle.putString("PAYMENT_ORDER", orderNumber);
        	bundle.putString("PAYMENT_PRICE", price);
        	bundle.putString("PAYMENT_SUBJECT", subject);
        
        openActivity(bundle, PaymentActivity.class, ACTIVITY_FOR_RESULT_PAYMENT);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch (requestCode) {
	    	case ACTIVITY_FOR_RESULT_OPENCHAT:
	    		setChatWinOpen(false);
	    		break;
    	}
    }
    
	@Override
	public String decorateURL(String source) {
		String decorate = source;
		
		Pattern reg = Pattern.compile("\\$\\{([^\\}]*)\\}");
		Matcher mat = reg.matcher(decorate);

		while (mat.find()) {
			for (int i = 1; i <= mat.groupCount(); i++) {
				decorate = decorate.replaceAll(
						"\\$\\{" + mat.group(i) + "\\}", appConfig.getConfig(mat.group(i)));
			}
		}
		
		return decorate;
	}
	
	/**
	 * Can only downgrade the status: an empty stored user name forces unauthenticated, but nothing
	 * here marks a session as authenticated. The int is returned as decimal text.
	 */
	public String getSessionStatus() {
	    if (TextUtils.isEmpty(authen.getName())) {
	        sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
	    }
		return "" + sessionStatus;
	}
	
	/**
	 * Verifies the session off the UI thread and reports "true" or "false" through the
	 * refreshed_session action event.
	 */
	private void refreshSession() {
		new Thread() {
			@Override
			public void run() {
				int authStatus = authen.verify();
				if (authStatus == Authentication.AUTH_STATUS_AUTHED) {
					Helper.emitAppEvent(context, "invokeAction", "refreshed_session", "true");
				} else {
					Helper.emitAppEvent(context, "invokeAction", "refreshed_session", "false");
				}
			}
		}.start();
	}
	
	@Override
	protected String pcall(String cmd, String... opts) {
		String result =  "";
		boolean processed = true;      
		cmd = cmd.toLowerCase(); 
		if (TextUtils.isEmpty(cmd)) {
			
		} else if(cmd.equals("logoncallback") && opts.length >= 2) { 			// Auth
			logonCallback(opts[0], opts[1]);
		} else if(cmd.equals("markbadge") && opts.length > 1) {
			markBadge(opts[0], opts[1]);
		} else if (cmd.equals("creategroupcallback")) {
			if (opts.length == 1) {
				createGroupCallback(opts[0], "");
			} else if (opts.length == 2) {
				createGroupCallback(opts[0], opts[1]);
			}
		} else if (cmd.equals("upgradegroupcallback") && opts.length >= 1) {
			upgradeGroupCallback(opts[0]);
		} else if (cmd.equals("sendmessagecallback") && opts.length > 2) {
			sendMessageCallback(opts[0], opts[1], opts[2]);
		} else if(cmd.equals("logout")) {                // Auth
			logout();
		} else if (cmd.equals("refreshsession")) {
			refreshSession();
		} else if(cmd.equals("getstorageurl")) {			// Config
			result = appConfig.getStorageUrl();
		} else if (cmd.equals("getconfigmap")) {
			result = appConfig.getConfigMap();
		} else if(cmd.equals("getcurrentpage")) {
			result = getCurrentPage();
		} else if(cmd.equals("getcontacts")) {		    // Contact
			result = getContacts();
		} else if(cmd.equals("updatecontact")) {       // Contact
			updateContact();
		} else if(cmd.equals("cleanmessages") && opts.length >= 1) {
			cleanMessages(opts[0]);
		} else if(cmd.equals("updategroup")) {		     // Group
			updateGroup();
		} else if(cmd.equals("setgroupconfig") && opts.length >= 2) { // Group
			setGroupConfig(opts[0], opts[1]);
		} else if(cmd.equals("payment") && opts.length >= 4) {
			payment(opts[0], opts[1], opts[2], opts[3]);
		} else if(cmd.equals("getgroupconfig") && opts.length >= 1) { // Group
			result = getGroupConfig(opts[0]);
		} else if(cmd.equals("updategroupcallback") && opts.length >= 1) { // Group
			updateGroupCallback(opts[0]);   
		} else if(cmd.equals("settitle") && opts.length > 0) {  // Activity
			setTitle(opts[0]);
		} else if(cmd.equals("gettitle")) {            // Activity
			result = getTitle();
		} else if(cmd.equals("setbannerbgcolor") && opts.length > 0) {
			setBannerBGColor(opts[0]);
		} else if(cmd.equals("setoptionbtn") && opts.length == 5) {
			setOptionBtn(opts[0], opts[1], opts[2], opts[3], opts[4]);
		} else if(cmd.equals("setoptionbtn") && opts.length == 4) {
			setOptionBtn(opts[0], opts[1], opts[2], opts[3], "");
		} else if(cmd.equals("setoptionbtn") && opts.length == 3) {
			setOptionBtn(opts[0], opts[1], opts[2], "", "");
		} else if(cmd.equals("setoptionbtn") && opts.length == 2) {
			setOptionBtn(opts[0], opts[1], "", "", "");
		} else if(cmd.equals("setoptionbtn") && opts.length == 1) {
			setOptionBtn(opts[0], "", "", "", "");
		} else if(cmd.equals("setoptionbtnname") && opts.length > 0) {
			setOptionBtn(opts[0], "", "", "", "");
		} else if(cmd.equals("getoptionbtnname")) {            // Activity
			result = getOptionBtnName();
		} else if(cmd.equals("openwinwithoption") && opts.length > 2) {            // Activity
			openWin(opts[0], opts[1], opts[2]);
		} else if(cmd.equals("openchat") && opts.length == 3) {
			openChat(opts[0], opts[1], opts[2], "");
		} else if (cmd.equals("openfile") && opts.length == 2) {
			openFile(opts[0], opts[1]);
		} else if(cmd.equals("openchat") && opts.length > 3) {
			openChat(opts[0], opts[1], opts[2], opts[3]);
		} else if(cmd.equals("openvoice") && opts.length > 0) {
		    openVoice(opts[0]);               
		} else if (cmd.equals("getlastmessages")) {       // Message
			result = getLastMessages();       
		} else if (cmd.equals("getunreadmessagecount")) {
		    result = getUnreadMessageCount();   
		} else if (cmd.equals("readmessages") && opts.length == 2) {
		    readMessages(opts[0], opts[1]);
		} else if(cmd.equals("getredirection")) {
			result = getRedirection();
		} else if (cmd.equals("setsavefluxmode") && opts.length >= 1) {       // Setting
			appConfig.setSaveFluxMode(opts[0]);
		} else if (cmd.equals("getsavefluxmode")) {       // Setting
			result = appConfig.getSaveFluxMode();
		} else if (cmd.equals("getgroups")) {
			result = getGroups();
		} else if (cmd.equals("showmain")) {
			showMain();
		} else if (cmd.equals("showhome")) {
			showHome();
		} else if (cmd.equals("getstatus")) {
			// 加入状态判断，假如真实用户名为空，直接置为未登录状态
			result = getSessionStatus();
		} else if (cmd.equals("getgroup") && opts.length == 1) {
			result = getGroup(opts[0]);
		} else if (cmd.equals("getmessages") && opts.length >= 4) {
			result = getMessages(opts[0], opts[1], opts[2], opts[3]);
		} else {
			processed = false;                                              
		}
		                                               
		// Handled commands are passed to pcallDebug with their result; unhandled ones take the
		// superclass result instead.
		if (processed) { 
			super.pcallDebug(cmd, result, opts);
		} else {                         
			result = super.pcall(cmd, opts);           
		}
		           
		return result;
	}
	
	/**
	 * Holds one menu button and two drawable resource ids: markBadge shows normal for a zero count
	 * and badged otherwise.
	 */
	class Badge {					
		RadioButton button; 			// 控件
		int normal;						// 普通图标
		int badged;						// 尖角图标
		
		public Badge(RadioButton btn, int nor, int bg) {
			button = btn;
			normal = nor;
			badged = bg;
		}
		
		public RadioButton getView() {
			return button;
		}
		
		public int getNormal() {
			return normal;
		}
		
		public int getBadged() {
			return badged;
		}
	}
	
}
