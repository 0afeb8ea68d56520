/*
 * Holds the push server endpoints and long-connection settings. Each HTTP endpoint is SERVER with
 * a path appended, and the log URLs go through LOG_SERVER, which equals SERVER.
 */
package com.sina.push;

public class PushConstant {

	// server
	public static final String SERVER = "http://api.pushserver.example/2/push/";
	private static final String LOG_SERVER = SERVER;
	
	// long connection server ip
	public static final String CONNECT_IP = "203.0.113.10";
	public static final int CONNECT_PORT = 4828;
	// dns
	public static final String CONNECT_MAIN_DNS = "203.0.113.20";
	public static final String CONNECT_BACKUP_DNS = "203.0.113.20";

	//获取token
	public final static String REGISTER_URL = SERVER + "register";
	//取消获取token
	public final static String UNREGISTER_URL = SERVER + "unregister";
	public final static String HTTPPUSH_URL = SERVER + "sc_get_msgs";
	public final static String AID_REPORT_URL = SERVER + "update.php";
	//获取连接方式
	public final static String CONN_TYPE_URL = SERVER + "conn_type";
	//活跃用户调用
	public final static String ACTVICE_URL = SERVER + "active";
	//上传日志
	public final static String LOG_UPLOAD_URL = LOG_SERVER + "log_upload";
	//获取日志配置信息
	public final static String LOG_SETTING_URL = LOG_SERVER + "log_get";
	
	
	
	/**
	 * Equals SERVER itself, with no path appended.
	 */
	public final static String CONN_TYPTE_SERVER = SERVER ;// 获取服务器返回的连接方式类型
	
	
	public final static String PV = "1.0.0.0";

}
