// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

/**
 * 地理坐标，纬度和经度以微度（度 * 1E6）的整数保存。
 */
public class GeoPoint {
	private final int m_latE6;
	private final int m_lngE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		m_latE6 = latitudeE6;
		m_lngE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return m_latE6;
	}

	public int getLongitudeE6() {
		return m_lngE6;
	}
}
