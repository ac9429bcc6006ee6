// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.KeyEvent;

/**
 * 地图覆盖层。MapView 依次画出各层，点击和按键从最上层（列表最后一个）往下传，
 * 直到某层返回 true。默认实现什么都不做，返回 false。
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}
}
