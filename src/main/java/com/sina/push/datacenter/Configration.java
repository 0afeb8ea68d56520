/*
 * Holds the push SDK's fixed settings and one client's runtime settings. Static constants give the
 * SDK version, the statistics interval bounds in milliseconds, the log switch values, the two
 * channel ids with their numeric codes, and the preference file name and key strings. Each
 * instance is a plain holder: every field has its own setter and getter, with no checks and no
 * link between fields. The two static helpers turn a channel id string into a channel code and
 * test whether a code belongs to a known channel.
 */
package com.sina.push.datacenter;

public class Configration
{
	/**
	 * SDK当前版本号
	 */
	public static final String SDK_VERSION = "240";
	/**
	 * 是否是兼容sinapush平台的版本
	 */
	public static final boolean IS_ADAPTER_VERSION = false;
	/**
	 * 统计最小间隔时间,单位:毫秒
	 */
	public static final long STAT_TIME_MIN = 1000;
	/**
	 * 统计最大时间,单位：毫秒
	 */
	public static final long STAT_TIME_MAX = 3600000;
	/**
	 * 日志关闭状态值
	 */
	public static final int COMMAND_LOGGABLE_CLOSE = 0x00;
	/**
	 * 日志开启状态值
	 */
	public static final int COMMAND_LOGGABLE_OPEN = 0x01;
	/**
	 * 日志开启动作不可用状态值
	 */
	public static final int COMMAND_LOGGABLE_IGNORE = 0x02;
	/**
	 * 普通日志开启
	 */
	public static final int NORMAL_LOGGABLE_OPEN = 0x01;
	/**
	 * 普通日志关闭
	 */
	public static final int NORMAL_LOGGABLE_CLOSE = 0x00;
	/**
	 * Sina平台推送渠道id
	 */
	public static final String CHANNELID_MPS = "1004";
	/**
	 * 个推平台渠道id
	 */
	public static final String CHANNELID_GEXIN = "1104";
	
	/**
	 * Numeric codes for the two channel ids above; parseChannelCode produces them and
	 * isPushTypeValid accepts only these two.
	 */
	public static final int CHANNEL_CODE_MPS = 0;
	public static final int CHANNEL_CODE_GEXIN = 1;
	
	/**
	 * Compares against the constants with equals, so a null id is fine. For example, "1104" gives
	 * 1, while "1004", null or "9999" all give 0.
	 */
	public static int parseChannelCode(String channelid)
	{
		if (Configration.CHANNELID_MPS.equals(channelid))
		{
			return CHANNEL_CODE_MPS;
		}
		else if (Configration.CHANNELID_GEXIN.equals(channelid))
		{
			return CHANNEL_CODE_GEXIN;
		}
		else
		{
			// Any unknown id falls back to the MPS channel rather than failing, so callers never
			// get a third value from here.
			return CHANNEL_CODE_MPS;
		}
	}
	/**
	 * 客户端标识
	 */
	private String wm = null;
	/**
	 * 客户端标识2
	 */
	private String from = null;
	/**
	 * 语言种类
	 */
	private String lang = null;
	/**
	 * 应用ID
	 */
	private String aid = null;
	/**
	 * Sina注册ID
	 */
	private String gsid = null;
	/**
	 * SinaPush的唯一标识
	 */
	private String gwid = null;
	/**
	 * Sina注册用户ID
	 */
	private String uid = null;
	/**
	 * SinaPush颁布的应用ID
	 */
	private String appid = null;
	/**
	 * 透传渠道唯一ID
	 */
	private String gdid = null;
	/**
	 * 透传渠道ID
	 */
	private String channelid = null;
	/**
	 * 0 MPS，1 个推
	 */
	private int channelType = -1;
	/**
	 * 客户端连接类型
	 */
	private int connType = -1;
	/**
	 * 客户端透传功能是否可用
	 */
	private boolean pushEnable = true;
	/**
	 * 客户端使用的SDK的应用包名
	 */
	private String packageName = null;
	/**
	 * 设备信息
	 */
	private String clientua = null;
	
	/**
	 * Both actions are stored exactly as set; this class does not add SERVICE_ACTION_PREFIX or
	 * RECV_ACTION_PREFIX to them.
	 */
	private String serviceAction = null;
	private String recvAction = null;
	
	private String deviceSerial = null;
	private String mac = null;
	/**
	 * 是否可以被唤起标志
	 */
	private int canPushFlag = -1;
	/**
	 * 普通日志开关
	 */
	private int normalLoggable = -1;
	/**
	 * 日志上传指令开关
	 */
	private int commandLoggable = -1;
	/**
	 * ClientID
	 */
	private String cid = "";
	/**
	 * Preference名称
	 */
	public static final String PREFERENCES_NAME = "sina_push_pref";

	public static final String SERVICE_ACTION_PREFIX = "sina.push.action.service.";
	public static final String RECV_ACTION_PREFIX = "sina.push.action.msgreceive.";
	/**
	 * Preference key names. DataBaseHelper.transferData writes "key.aid", "key.gsid", "key.uid"
	 * and "key.gwid" as literals, so changing KEY_AID, KEY_GSID, KEY_UID or KEY_GWID here would
	 * not change what the upgrade writes.
	 */
	public static final String KEY_COMMAND_LOGGABLE = "key.command.loggable";
	public static final String KEY_NORMAL_LOGGABLE = "key.normal.loggable";
	public static final String KEY_CHANNELID = "key.channnelid";
	public static final String KEY_CONNTYPE = "key.conn.type";
	public static final String KEY_PUSH_ENABLE = "key.push.enable";
	public static final String KEY_CID = "key.cid";
	public static final String KEY_PACKAGE_NAME = "key.package.name";
	public static final String KEY_CLIENT_UA = "key.client.ua";
	public static final String KEY_WM = "key.wm";
	public static final String KEY_FROM = "key.from";
	public static final String KEY_LANG = "key.lang";
	public static final String KEY_AID = "key.aid";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_GWID = "key.gwid";
	public static final String KEY_UID = "key.uid";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_CAN_PUSH = "key.can_push";

	public String getGdid()
	{
		return gdid;
	}

	public void setGdid(String gdid)
	{
		this.gdid = gdid;
	}
	
	public String getWm()
	{
		return wm;
	}

	public void setWm(String wm)
	{
		this.wm = wm;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public String getAid()
	{
		return aid;
	}

	public void setAid(String aid)
	{
		this.aid = aid;
	}

	public String getGwid()
	{
		return gwid;
	}

	public void setGwid(String gwid)
	{
		this.gwid = gwid;
	}

	public String getGsid()
	{
		return gsid;
	}

	public void setGsid(String gsid)
	{
		this.gsid = gsid;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getAppid()
	{
		return appid;
	}

	public void setAppid(String appid)
	{
		this.appid = appid;
	}

	public String getChannelid()
	{
		return channelid;
	}

	public void setChannelid(String channelid)
	{
		this.channelid = channelid;
	}

	/**
	 * Returns -1 until a value is set, and isPushTypeValid rejects that value.
	 */
	public int getChannelType()
	{
		return channelType;
	}

	public void setChannelType(int channelType)
	{
		this.channelType = channelType;
	}

	public int getConnType()
	{
		return connType;
	}

	public void setConnType(int conntype)
	{
		this.connType = conntype;
	}

	/**
	 * Defaults to true, so delivery counts as enabled until it is switched off.
	 */
	public boolean isPushEnable()
	{
		return pushEnable;
	}

	public void setPushEnable(boolean pushEnable)
	{
		this.pushEnable = pushEnable;
	}

	/**
	 * Returns -1 until set; that is neither NORMAL_LOGGABLE_OPEN nor NORMAL_LOGGABLE_CLOSE, so
	 * callers can tell that no value has been set.
	 */
	public int getNormalLoggable()
	{
		return normalLoggable;
	}

	public void setNormalLoggable(int normalLoggable)
	{
		this.normalLoggable = normalLoggable;
	}

	/**
	 * Returns -1 until set; values set later are meant to be one of the COMMAND_LOGGABLE_*
	 * constants, but none of them is enforced.
	 */
	public int getCommandLoggable()
	{
		return commandLoggable;
	}

	public void setCommandLoggable(int commandLoggable)
	{
		this.commandLoggable = commandLoggable;
	}

	/**
	 * Unlike the other string fields, this starts as "" rather than null.
	 */
	public String getCid()
	{
		return cid;
	}

	public void setCid(String cid)
	{
		this.cid = cid;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public String getClientua()
	{
		return clientua;
	}

	public void setClientua(String clientua)
	{
		this.clientua = clientua;
	}

	public String getServiceAction()
	{
		return serviceAction;
	}

	public void setServiceAction(String serviceAction)
	{
		this.serviceAction = serviceAction;
	}

	public String getRecvAction()
	{
		return recvAction;
	}

	public void setRecvAction(String recvAction)
	{
		this.recvAction = recvAction;
	}

	public String getDeviceSerial()
	{
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial)
	{
		this.deviceSerial = deviceSerial;
	}

	public String getMac()
	{
		return mac;
	}

	public void setMac(String mac)
	{
		this.mac = mac;
	}

	/**
	 * Returns -1 until set.
	 */
	public int getCanPushFlag()
	{
		return canPushFlag;
	}

	public void setCanPushFlag(int canPushFlag)
	{
		this.canPushFlag = canPushFlag;
	}
	
	/**
	 * True only for 0 (MPS) or 1 (GEXIN); the default -1 and every other int give false.
	 */
	public static boolean isPushTypeValid(int pushType)
	{
		return pushType == Configration.CHANNEL_CODE_MPS || pushType == Configration.CHANNEL_CODE_GEXIN;
	}
}
