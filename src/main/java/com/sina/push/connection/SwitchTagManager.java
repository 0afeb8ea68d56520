/*
 * Keeps one instance per process that reads and writes the connection-type flag through
 * PreferenceUtil and says whether socket push and HTTP push are each enabled. A stored 2 enables
 * both, 1 only socket and 0 only HTTP; any other value enables neither.
 */
package com.sina.push.connection;

import com.sina.push.utils.PreferenceUtil;

/**
 * 长连接开关标志管理器, 负责管理长连接的开启与关闭.
 * 
 */
public class SwitchTagManager {
	private static SwitchTagManager instance = null;

	private PreferenceUtil mPref;

	private SwitchTagManager(PreferenceUtil pref) {
		mPref = pref;
	}

	public class ConnectionType {
		public static final int HTTPCONNECTION_OPEN = 0;
		public static final int SOCKETCONNECTION_OPEN = 1;
		public static final int HTTP_AND_SOCKET_CONNECTION_OPEN = 2;
	}

	/**
	 * 获取SwitchTagManager实例.
	 * 
	 * @param pref
	 *            : PreferenceUtil
	 * @return instance : SwitchTagManager
	 */
	public synchronized static SwitchTagManager getInstance(PreferenceUtil pref) {
		// The PreferenceUtil is kept only from the first call; later calls ignore their argument
		// and return that first instance.
		if (instance == null) {
			instance = new SwitchTagManager(pref);
		}
		return instance;
	}

	public void setConnectType(Integer connectionType) {
		mPref.setConnectionType(connectionType);
	}

	public int getConnectTypeFlag() {
		return mPref.getConnectionType();
	}

	public boolean isSocketConnectionOpen() {
		int connectionType = getConnectTypeFlag();

		if (connectionType == ConnectionType.SOCKETCONNECTION_OPEN|| connectionType ==ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isHttpConnectionOpen() {
		int connectionType = getConnectTypeFlag();

		if (connectionType == ConnectionType.HTTPCONNECTION_OPEN || connectionType ==ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN) {
			return true;
		} else {
			return false;
		}
	}
}
