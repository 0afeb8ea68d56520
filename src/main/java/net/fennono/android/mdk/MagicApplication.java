/*
 * Logs process creation, then asks ServiceManager to launch with the application context before
 * the framework's own onCreate runs. onTerminate only logs and defers to the parent.
 */
package net.fennono.android.mdk;

import android.app.Application;

import java.util.ArrayList;

import net.fennono.android.mdk.service.IServiceTask;
import net.fennono.android.mdk.service.ServiceManager;

public class MagicApplication extends Application {

    private static ArrayList<IServiceTask> tasks = new ArrayList<>();

    @Override
    public void onCreate() {
        MDKConfig.debug("MagicApplication", "onCreate");
        ServiceManager.launch(this.getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        MDKConfig.debug("MagicApplication", "onTerminate");
        super.onTerminate();
    }
}
