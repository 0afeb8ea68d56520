package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the JPush SDK's service that apps subclass; it does no work and allows no binding.
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
