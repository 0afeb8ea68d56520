/*
 * Starts location updates for a web view caller and reports each fix back to it. locate asks for
 * coarse location permission through handlePermission, passing the mode and the handler built in
 * the constructor. That handler reads the mode back from the message and calls locateOperation.
 * locateOperation creates the manager and listener lazily, registers the listener with each
 * enabled provider among passive, GPS and network, and returns the last known position of the last
 * provider it registered. Mode "off" removes the updates and clears the state; onPause and
 * onResume remove the listener and register it again.
 */
package net.fennono.android.mdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import net.fennono.android.mdk.R;

/**
 * 定位操作类
 *
 */
public class ActivityLocate extends ActivityBase {

	/**
	 * The manager and listener stay null until a locateOperation call with a mode other than
	 * "off". The listener is also set back to null after a single-shot fix.
	 */
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	/**
	 * Holds the last provider registered. It is null when no provider was enabled, and onPause and
	 * onResume do nothing while it is null.
	 */
	private String locationProvider = null;

	// 时间间隔
	private long locationTime = 100;
	// 距离间隔
	private float locationDistance = 1;

	private Handler locationHandler = null;

	/******************************************************************************************************
	 * Construct Function
	 *****************************************************************************************************/
	public ActivityLocate(Activity activity) {
		super(activity);
		// The no-argument Handler binds to the looper of the thread that runs this constructor, so
		// handleMessage runs on that thread.
		locationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				if (data != null) {
					String[] params = data.getStringArray("APP_PERMISSION_PARAMS");
					// The mode is the only element of the array that locate builds.
					String mode = params[0];
					locateOperation(mode);
				}
				super.handleMessage(msg);
			}
		};
	}

	/******************************************************************************************************
	 * Service Management
	 *****************************************************************************************************/
	public void locate(String mode) {
		String[] params = new String[] { mode };
		String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
		String msg = activity.getString(R.string.msg_err_permission_locate);
		// When handlePermission returns false, the permission message is shown as a toast and
		// nothing is started.
		if (!handlePermission(msg, permissions, params, locationHandler)) {
			toast(msg, "true");
		}
	}

	public String locateOperation(final String mode) {
		String locValue = "";
		// Any mode other than "off", in any case, starts locating. For example, "on" keeps
		// listening, while "" or "once" stops after the first fix.
		if (TextUtils.isEmpty(mode) || !mode.equalsIgnoreCase("off")) {
			if (locationManager == null) {
				locationManager = (LocationManager) (activity.getSystemService(Context.LOCATION_SERVICE));
			}
			if (locationListener == null) {
				// 获取地理位置监听器
				locationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						// Drops a fix that arrives after the listener has been cleared, either by
						// "off" or by an earlier single-shot fix.
						if (locationListener == null) {
							return;
						}
						if (location == null) {
							return;
						}
						String loc_lon = "" + location.getLongitude();
						String loc_lat = "" + location.getLatitude();
						Log.d("MDK", "location changed " + loc_lon + ":" + loc_lat);
						sendWebViewEvent("location", loc_lon, loc_lat);
						// 非持续定位模式下，收到一次位置后即停止监听
						if (!"on".equalsIgnoreCase(mode)) {
							// The listener is reused while it is non-null, so the mode checked
							// here is the mode from the call that created the listener, not from
							// later calls.
							locationManager.removeUpdates(locationListener);
							locationListener = null;
						}
					}

					/**
					 * 当用于支持位置信息更新的Provider状态发生改变时输出日志
					 */
					public void onStatusChanged(String provider, int status, Bundle extras) {
						Log.d("MDK", "provider status changed " + provider + ":" + status);
					}

					public void onProviderEnabled(String provider) {
						Log.d("MDK", "provider " + provider + " enabled");
					}

					public void onProviderDisabled(String provider) {
						Log.d("MDK", "provider " + provider + " disabled");
					}
				};
			}
		} else {
			// Only removes updates when both objects exist. With "off", the block below is then
			// skipped and "" is returned.
			if (locationManager != null && locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
			locationManager = null;
			locationListener = null;
		}
		if (locationManager != null && locationListener != null) {
			// The permission result is only logged. The requests below are made either way.
			if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Log.d("MDK", "ACCESS_COARSE_LOCATION permission is granted");
			} else {
				Log.d("MDK", "ACCESS_COARSE_LOCATION permission is not granted");
			}
			// 获取所有可用的Provider
			List<String> providerList = locationManager.getProviders(true);
			Log.d("MDK", "available providers are " + providerList);
			// 依次向可用的Provider注册监听，最后注册的作为当前Provider
			locationProvider = null;
			// Providers are registered in the order passive, GPS, network, so the last enabled one
			// becomes the current provider. For example, with enabled providers [gps, passive],
			// locationProvider ends as gps.
			if (providerList.contains(LocationManager.PASSIVE_PROVIDER)) {
				locationProvider = LocationManager.PASSIVE_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
			}
			if (providerList.contains(LocationManager.GPS_PROVIDER)) {
				locationProvider = LocationManager.GPS_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
			}
			if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
				locationProvider = LocationManager.NETWORK_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
			}
			// Stays empty when none of the three providers is enabled. In that case no last
			// position is read and "" is returned.
			if (!TextUtils.isEmpty(locationProvider)) {
				// 获取地理位置定位，通常是上一次获取到的位置缓存，若没有定位过则返回null
				try {
					Location loc = locationManager.getLastKnownLocation(locationProvider);
					if (loc != null) {
						// The result is longitude first, then latitude, for example "116.4:39.9".
						locValue = loc.getLongitude() + ":" + loc.getLatitude();
						Log.d("MDK", "getLastKnownLocation = " + locValue);
					} else {
						Log.d("MDK", "getLastKnownLocation=null");
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("MDK", "Not found valid location provider");
			}
		}
		return locValue;
	}

	/******************************************************************************************************
	 * System Management
	 *****************************************************************************************************/
	public void onPause() {
		// removeUpdates drops the listener from every provider it was registered with.
		if (locationProvider != null && locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void onResume() {
		if (locationProvider != null && locationManager != null && locationListener != null) {
			try {
				// Registers again only on locationProvider, so after a pause and resume only one
				// provider is listened to. A SecurityException here is ignored.
				locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
			} catch (SecurityException e) {
			}
		}
	}
}
