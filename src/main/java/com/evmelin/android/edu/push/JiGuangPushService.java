/*
 * Subclasses the JPush common service without changes, giving the app its own service class.
 */
package com.evmelin.android.edu.push;

import cn.jpush.android.service.JCommonService;

public class JiGuangPushService extends JCommonService {
}
