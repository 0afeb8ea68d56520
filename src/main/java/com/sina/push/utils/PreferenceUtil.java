/*
 * Holds the push client's settings in one process-wide instance, with an in-memory Configration
 * cache in front of two stores. The private SharedPreferences file holds most values, and
 * ProviderUtil URIs hold the app id and the GDID. The constructor fills the cache through
 * initialize. After that, getters answer from the cache and reload a field only when it looks
 * unloaded, which means null for strings and -1 for ints. Most setters skip empty or unchanged
 * values, update the cache first, and then persist with a synchronous commit.
 */
package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.datacenter.Configration;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;

public final class PreferenceUtil
{
	/**
	 * File name for every mPref key used below.
	 */
	public static final String PREFERENCES_NAME = "sina_push_pref";

	private Context mContext;
	private SharedPreferences mPref;
	private ProviderUtil mProviderUtil;
	/**
	 * Cache behind all getters and setters; getters treat a null string or a -1 int as not yet
	 * loaded.
	 */
	private Configration config;

	/**
	 * Created once by getInstance and kept for the process; isUserExisted reads it directly.
	 */
	private static PreferenceUtil instance;

	private PreferenceUtil(Context context)
	{
		mContext = context;
		mPref = mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		mProviderUtil = new ProviderUtil(mContext);
		config = new Configration();
		initialize();
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance. The Context from that
	 * first call is kept, and the arguments of later calls are ignored.
	 */
	public static synchronized PreferenceUtil getInstance(Context context)
	{
		if (instance == null)
			instance = new PreferenceUtil(context);
		return instance;
	}
	
	/**
	 * Order matters here. Channel type is parsed from the channel id read just before it, both
	 * actions are built from the app id, and the GDID URI is chosen by the parsed channel type.
	 * The can-push flag is set to 0 rather than read from "key.can_push".
	 */
	public void initialize()
	{
		config.setPackageName(mContext.getPackageName());
		config.setClientua(SinaPushUtil.createMpsUA(mContext));
		config.setLang(SinaPushUtil.getLangue(mContext));
		config.setMac(SinaPushUtil.getDeviceMac(mContext));
		config.setDeviceSerial(SinaPushUtil.getDeviceSerial(mContext));
		config.setCanPushFlag(0);
		// The key is spelled with three n's, and setChannelId and getChannelId use the same
		// spelling, so changing it in one place loses the stored channel id.
		config.setChannelid(mPref.getString("key.channnelid", ""));
		config.setChannelType(Configration.parseChannelCode(config.getChannelid()));
		config.setCid(mPref.getString("key.cid", ""));
		config.setCommandLoggable(mPref.getInt("key.command.loggable", Configration.COMMAND_LOGGABLE_IGNORE));
		// Defaults to 0 here, while getConnectionType falls back to 1 when it has to reload.
		config.setConnType(mPref.getInt("key.conn.type", 0));
		config.setFrom(mPref.getString("key.from", ""));
		config.setNormalLoggable(mPref.getInt("key.normal.loggable", Configration.NORMAL_LOGGABLE_CLOSE));
		config.setPushEnable(mPref.getBoolean("key.push.enable", true));
		config.setAppid(mProviderUtil.getProviderValue(Const.get_URI_APPID(mContext)));
		config.setServiceAction("sina.push.action.service." + config.getAppid());
		config.setRecvAction("sina.push.action.msgreceive." + config.getAppid());
		config.setWm(mPref.getString("key.wm", ""));
		config.setGsid(mPref.getString("key.gsid", ""));
		config.setGwid(mPref.getString("key.gwid", ""));
		config.setUid(mPref.getString("key.uid", ""));
		config.setAid(mPref.getString("key.aid", ""));
		// A Gexin channel reads its GDID from the Gexin URI; every other channel type uses the MPS
		// GDID URI.
		config.setGdid(mProviderUtil.getProviderValue(config.getChannelType() == Configration.CHANNEL_CODE_GEXIN
				? Const.get_URI_GX_GDID(mContext) : Const.get_URI_GDID(mContext)));
	}

	/**
	 * 设置消息推送开关，TRUE为打开，FALSE为关闭
	 * 
	 * @param enable
	 */
	public void setPushServiceEnabled(boolean enable)
	{
		LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + enable);
		config.setPushEnable(enable);
		mPref.edit().putBoolean("key.push.enable", enable)
				.commit();
	}

	/**
	 * 获取推送开关状态
	 * @return
	 */
	public boolean isPushServiceEnabled()
	{
		LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + config.isPushEnable());
		// Returns the stored preference, not the cached flag logged above; setPushServiceEnabled
		// writes both, so they match after it runs.
		return mPref.getBoolean("key.push.enable", true);
	}

	/**
	 * 获取GDID
	 * @return
	 */
	public String getGdid()
	{
		if (config.getGdid() == null)
		{
			Uri uri = null;
			// A channel type other than MPS or Gexin leaves uri null, and it is passed to the
			// provider as is.
			switch (config.getChannelType())
			{
				case Configration.CHANNEL_CODE_MPS:
					uri = Const.get_URI_GDID(mContext);
					break;
				case Configration.CHANNEL_CODE_GEXIN:
					uri = Const.get_URI_GX_GDID(mContext);
					break;
				default:
					break;
			}
			String gdid = mProviderUtil.getProviderValue(uri);
			config.setGdid(gdid);
		}
		return config.getGdid();
	}

	public void setGdid(String gdid)
	{
		if (TextUtils.isEmpty(gdid) || gdid.equals(config.getGdid()))
		{
			return;
		}
		
		config.setGdid(gdid);
		Uri uri = null;
		// The provider URI that receives the value follows the cached channel type, the same
		// choice getGdid makes.
		switch (config.getChannelType())
		{
			case Configration.CHANNEL_CODE_MPS:
				uri = Const.get_URI_GDID(mContext);
				break;
			case Configration.CHANNEL_CODE_GEXIN:
				uri = Const.get_URI_GX_GDID(mContext);
				break;
			default:
				break;
		}
		mProviderUtil.setProviderValue(uri, gdid);
	}

	/**
	 * 刷新GDID
	 * @param type
	 */
	public void refreshGdid(int type)
	{
		LogUtil.debug("PreferenceUtil.refreshGdid: channel=" + type);
		
		try
		{
			Uri uri = null;

			// Uses the channel given by the caller, not the cached channel type, and an unknown
			// channel changes nothing.
			switch (type)
			{
				case Configration.CHANNEL_CODE_MPS:
					uri = Const.get_URI_GDID(mContext);
					break;
				case Configration.CHANNEL_CODE_GEXIN:
					uri = Const.get_URI_GX_GDID(mContext);
					break;
				default:
					break;
			}

			if (uri != null)
			{
				String gdid = mProviderUtil.getProviderValue(uri);
				// A null provider value makes equals throw here. The catch swallows it, and the
				// cached GDID stays as it was.
				if (!gdid.equals(config.getGdid()))
				{
					config.setGdid(gdid);
				}
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * 保存appid配置
	 * @param appID
	 */
	public void setAppid(String appID)
	{
		if (TextUtils.isEmpty(appID) || appID.equals(config.getAppid()))
			return;
		config.setAppid(appID);
		// The app id goes to the provider URI, not to mPref.
		mProviderUtil.setProviderValue(Const.get_URI_APPID(mContext), appID);
	}

	/**
	 * 获取配置的APPID
	 * @return
	 */
	public String getAppid()
	{
		if (config.getAppid() == null)
		{
			config.setAppid(mProviderUtil.getProviderValue(Const
					.get_URI_APPID(mContext)));
		}
		return config.getAppid();
	}

	/**
	 * 获取推送渠道
	 * @return 渠道码
	 */
	public int getPushChannelType()
	{
		// -1 marks the type as not parsed yet, so it is derived again from the cached channel id.
		if (config.getChannelType() == -1)
		{
			config.setChannelType(Configration.parseChannelCode(config.getChannelid()));
		}
		return config.getChannelType();
	}

	/**
	 * 判断渠道是否正确
	 * @return
	 */
	public boolean isPushTypeValid(int pushType)
	{
		return Configration.isPushTypeValid(pushType);
	}

	/**
	 * 获取全局唯一ID
	 * @return
	 */
	public String getAid()
	{
		if (config.getAid() == null)
		{
			config.setAid(mPref.getString("key.aid", ""));
		}
		return config.getAid();
	}

	/**
	 * 保存全局唯一ID
	 * @param aid	全局唯一ID
	 */
	public void setAid(String aid)
	{
		if (TextUtils.isEmpty(aid) || aid.equals(config.getAid()))
			return;
		config.setAid(aid);
		mPref.edit().putString("key.aid", aid).commit();
	}

	/**
	 * 设置连接方式
	 * @param type
	 */
	public void setConnectionType(int type)
	{
		if (config.getConnType() != type)
		{
			config.setConnType(type);
			mPref.edit().putInt("key.conn.type", type).commit();
		}
	}
	
	public int getConnectionType()
	{
		if (config.getConnType() == -1)
			config.setConnType(mPref.getInt("key.conn.type", 1));
		return config.getConnType();
	}

	/**
	 * 标记可以推送
	 * @param type
	 */
	public void setCanPushFlag(int type)
	{
		if (config.getCanPushFlag() != type)
		{
			config.setCanPushFlag(type);
			mPref.edit().putInt("key.can_push", type).commit();
		}
	}

	public int getCanPushFlag()
	{
		// Reads "key.can_push", defaulting to 0, only while the cache holds -1.
		if (config.getCanPushFlag() == -1)
			config.setCanPushFlag(mPref.getInt("key.can_push", 0));
		return config.getCanPushFlag();
	}

	/**
	 * @Deprecated
	 * @param aid
	 */
	@Deprecated
	public void setNeedReportAid(String aid)
	{
		return;
	}

	/**
	 * @Deprecated
	 */
	@Deprecated
	public boolean isNeedReportAid()
	{
		return false;
	}

	/**
	 * 保存CHANNELID
	 * @param channel_id	CHANNELID
	 */
	public void setChannelId(String channel_id)
	{
		if (TextUtils.isEmpty(channel_id)
				|| channel_id.equals(config.getChannelid()))
			return;
		config.setChannelid(channel_id);
		mPref.edit().putString("key.channnelid", channel_id).commit();
	}

	/**
	 * 获取CHANNELID
	 * @return
	 */
	public String getChannelId()
	{
		if (config.getChannelid() == null)
		{
			config.setChannelid(mPref.getString("key.channnelid", ""));
		}
		return config.getChannelid();
	}

	/**
	 * 保存GSID
	 * @param gsid
	 */
	public void setGsid(String gsid)
	{
		if (TextUtils.isEmpty(gsid) || gsid.equals(config.getGsid()))
			return;
		config.setGsid(gsid);
		mPref.edit().putString("key.gsid", gsid).commit();
	}

	/**
	 * 获取GWID
	 * @return gwid
	 */
	public String getGwid()
	{
		if (config.getGwid() == null)
		{
			config.setGwid(mPref.getString("key.gwid", ""));
		}
		return config.getGwid();
	}

	/**
	 * 保存GWID
	 * @param gwid
	 */
	public void setGwid(String gwid)
	{
		if (TextUtils.isEmpty(gwid) || gwid.equals(config.getGwid()))
			return;
		config.setGwid(gwid);
		mPref.edit().putString("key.gwid", gwid).commit();
	}

	/**
	 * 获取GSID
	 * @return gsid
	 */
	public String getGsid()
	{
		if (config.getGsid() == null)
		{
			config.setGsid(mPref.getString("key.gsid", ""));
		}
		return config.getGsid();
	}

	/**
	 * 获取TOKEN
	 * @return token
	 */
	public String getToken()
	{
		// Only the MPS channel (0) has a token, which is the aid; any other channel type gets
		// null.
		if (getPushChannelType() == PushConfig.PUSH_CHANNEL_MPS)
		{
			return getAid();
		} else
			return null;
	}

	/**
	 * 保存UID
	 * @param uid
	 */
	public void setUid(String uid)
	{
		if (TextUtils.isEmpty(uid) || uid.equals(config.getUid()))
			return;
		config.setUid(uid);
		mPref.edit().putString("key.uid", uid).commit();
	}

	/**
	 * 获取UID
	 * @return uid
	 */
	public long getUid()
	{
		try
		{
			// The uid is stored as a string, so "12345" parses to 12345L. An empty value returns
			// 0L, and a non-numeric one such as "abc" logs the error and also returns 0L.
			if (TextUtils.isEmpty(config.getUid()))
			{
				config.setUid(mPref.getString("key.uid", ""));
			}
			if (!TextUtils.isEmpty(config.getUid()))
				return Long.parseLong(config.getUid());
		} catch (NumberFormatException e)
		{
			LogUtil.error("parse uid error" + e.getMessage());
		}
		return 0L;
	}

	/**
	 * 判断是否存在用户
	 * @return
	 */
	public boolean isUserExisted()
	{
		// Goes through the static instance, which is this same singleton. A user needs a non-empty
		// GSID and a uid above 0, so a uid that fails to parse counts as no user.
		return (!TextUtils.isEmpty(instance.getGsid())
				&& instance.getUid() > 0L);
	}

	/**
	 * 获取当前包名
	 * @return packagename
	 */
	public String getPackageName()
	{
		if (config.getPackageName() == null)
		{
			config.setPackageName(mContext.getPackageName());
		}
		return config.getPackageName();
	}

	/**
	 * 获取设备特征字串
	 * @return
	 */
	public String getClient_ua()
	{
		if (config.getClientua() == null)
		{
			config.setClientua(SinaPushUtil.createMpsUA(mContext));
		}
		return config.getClientua();
	}

	/**
	 * 保存LANG
	 * @param lang
	 */
	public void setLang(String lang)
	{
		if (TextUtils.isEmpty(lang) || lang.equals(config.getLang()))
			return;
		config.setLang(lang);
		// Written to "key.lang", but initialize and getLang take the language from SinaPushUtil
		// rather than from this key.
		mPref.edit().putString("key.lang", lang).commit();
	}

	/**
	 * 获取LANG
	 * @return
	 */
	public String getLang()
	{
		if (config.getLang() == null)
			config.setLang(SinaPushUtil.getLangue(mContext));
		return config.getLang();
	}

	/**
	 * 获取设备SERIAL
	 * @return SERIAL
	 */
	public String getDeviceSerial()
	{
		if (config.getDeviceSerial() == null)
			config.setDeviceSerial(SinaPushUtil.getDeviceSerial(mContext));
		return config.getDeviceSerial();
	}

	/**
	 * 获取20位SERIAL
	 * @return SHORT SERIAL
	 */
	public String getShortDeviceID()
	{
		String device_id = getDeviceSerial();
		if (!TextUtils.isEmpty(device_id))
		{
			try
			{
				// Keeps the first 20 characters of the serial. A serial shorter than 20 makes
				// substring throw; the error is logged and "" is returned, just as for an empty
				// serial.
				return device_id.substring(0, 20);
			} catch (Exception e)
			{
				LogUtil.error("getShortDeviceID: " + e.getMessage());
			}
		}
		return "";
	}

	/**
	 * 获取GWID
	 * @return
	 */
	public String getGateWay_ID()
	{
		String regid = getGwid();
		// With no stored GWID, the short device id is used and persisted. If that is also empty,
		// setGwid ignores it and "" comes back on each call.
		if (TextUtils.isEmpty(regid))
		{
			regid = getShortDeviceID();
			setGwid(regid);
		}
		return regid;
	}

	/**
	 * 获取Device MAC地址
	 * @return
	 */
	public String getDevice_Mac()
	{
		if (config.getMac() == null)
			config.setMac(SinaPushUtil.getDeviceMac(mContext));
		return config.getMac();
	}

	/**
	 * 保存SERVICE ACTION
	 * @param action PUSH SERVICE ACTION
	 */
	public void setServiceAction(String action)
	{
		if (TextUtils.isEmpty(action) || action.equals(config.getServiceAction()))
			return;
		// Held only in the cache and never persisted; initialize builds it again from the app id.
		config.setServiceAction(action);
	}
	
	public String getServiceAction()
	{
		if (config.getServiceAction() == null)
			config.setServiceAction("sina.push.action.service." + config.getAppid());
		return config.getServiceAction();
	}

	/**
	 * 获取消息路由ACTION
	 * @return
	 */
	public String getMsgRecvAction()
	{
		if (config.getRecvAction() == null)
		{
			config.setRecvAction("sina.push.action.msgreceive." + config.getAppid());
		}
		return config.getRecvAction();
	}

	/**
	 * 通过包名获取appid
	 * @param pkgName
	 * @return
	 */
	public String getAppIDByPackage(String pkgName)
	{
		// pkgName is ignored, and the single cached app id is returned.
		return config.getAppid();
	}

	/**
	 * 返回正在运行的服务的APPID
	 * @param context
	 * @return
	 */
	public String getRunningAppID(Context context)
	{
		// context is ignored, and the same cached app id is returned.
		return config.getAppid();
	}

	/**
	 * 包名与APPID的映射
	 * @param packageName
	 * @param appID
	 */
	public void putPackageAppID(String packageName, int appID)
	{
		// Does nothing, so no package-to-app-id mapping is kept.
		return;
	}

	public boolean isClientLoggable()
	{
		int commandMode = getCommandLoggableFlag();
		boolean normalLog = isNormalFlagLoggable();
		// OPEN forces logging on and CLOSE forces it off. IGNORE defers to the normal flag, and
		// any other value means off.
		switch (commandMode)
		{
			case Configration.COMMAND_LOGGABLE_OPEN:
				return true;
			case Configration.COMMAND_LOGGABLE_IGNORE:
				return normalLog;
			case Configration.COMMAND_LOGGABLE_CLOSE:
				return false;
		}
		return false;
	}

	public void setNormalLoggableFlag(boolean logEnable)
	{
		// The boolean maps to NORMAL_LOGGABLE_OPEN or NORMAL_LOGGABLE_CLOSE, and the preference is
		// written only when that int changes.
		if (config.getNormalLoggable() != (logEnable ? Configration.NORMAL_LOGGABLE_OPEN : Configration.NORMAL_LOGGABLE_CLOSE))
		{
			config.setNormalLoggable(logEnable ? Configration.NORMAL_LOGGABLE_OPEN : Configration.NORMAL_LOGGABLE_CLOSE);
			mPref.edit()
					.putInt("key.normal.loggable",
							logEnable ? Configration.NORMAL_LOGGABLE_OPEN : Configration.NORMAL_LOGGABLE_CLOSE)
					.commit();
		}
	}

	private boolean isNormalFlagLoggable()
	{
		if (config.getNormalLoggable() == -1)
		{
			config.setNormalLoggable(mPref.getInt(
					"key.normal.loggable", Configration.NORMAL_LOGGABLE_CLOSE));
		}

		return config.getNormalLoggable() == Configration.NORMAL_LOGGABLE_OPEN;
	}
	
	public void setCommandLoggableFlag(int log_flag)
	{
		// Only the three known command flags are accepted; any other value is dropped without
		// storing anything.
		switch (log_flag)
		{
			case Configration.COMMAND_LOGGABLE_CLOSE:
			case Configration.COMMAND_LOGGABLE_OPEN:
			case Configration.COMMAND_LOGGABLE_IGNORE:
				if (config.getCommandLoggable() != log_flag)
				{
					config.setCommandLoggable(log_flag);
					mPref.edit()
							.putInt("key.command.loggable", log_flag)
							.commit();
				}
				break;
		}
	}

	public int getCommandLoggableFlag()
	{
		if (config.getCommandLoggable() == -1)
		{
			config.setCommandLoggable(mPref.getInt("key.command.loggable",
					Configration.COMMAND_LOGGABLE_IGNORE));
		}
		return config.getCommandLoggable();
	}

	public String getWM()
	{
		if (config.getWm() == null)
		{
			config.setWm(mPref.getString("key.wm", ""));
		}
		return config.getWm();
	}

	public void setWM(String wm)
	{
		if (TextUtils.isEmpty(wm) || wm.equals(config.getWm()))
			return;
		config.setWm(wm);
		mPref.edit().putString("key.wm", wm).commit();
	}

	public String getFrom()
	{
		if (config.getFrom() == null)
		{
			config.setFrom(mPref.getString("key.from", ""));
		}
		return config.getFrom();
	}

	public void setFrom(String from)
	{
		if (TextUtils.isEmpty(from) || from.equals(config.getFrom()))
			return;
		config.setFrom(from);
		mPref.edit().putString("key.from", from).commit();
	}
}
