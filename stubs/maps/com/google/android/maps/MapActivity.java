// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

import android.app.Activity;

/**
 * 含有 MapView 的 Activity 的基类。
 */
public abstract class MapActivity extends Activity {

	/**
	 * 地图上是否显示路线。
	 */
	protected abstract boolean isRouteDisplayed();
}
