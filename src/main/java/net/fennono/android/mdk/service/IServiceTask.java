/*
 * Lifecycle callbacks that ServiceManager forwards from CommonService to each task.
 */
package net.fennono.android.mdk.service;

public interface IServiceTask {

    public void onCreate();
    public void onStart();
    public void onDestroy();

}
