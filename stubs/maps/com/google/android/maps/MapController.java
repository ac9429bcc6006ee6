// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

/**
 * 改变 MapView 的中心和缩放级别。
 */
public class MapController {
	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		m_mapView.m_center = point;
		m_mapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		// Any level is stored as given and nothing is returned, while the maps library clamps the
		// zoom to its range and returns the new level.
		m_mapView.m_zoom = zoomLevel;
		m_mapView.invalidate();
	}

	/**
	 * 这里没有动画，直接移到该点。
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
