// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

import android.graphics.Point;

/**
 * 地理坐标与屏幕像素互换，用 Web Mercator 投影：缩放级别 z 时整个世界宽高 256 * 2^z 像素，
 * 视图中心对应 MapView 的中心点。每次换算都取 MapView 当前的中心、缩放和大小。
 */
public class Projection {
	// Mercator 能表示的最大纬度
	private static final double MAX_LAT = 85.05112878;

	private final MapView m_mapView;

	/**
	 * Here Projection is a class built only by MapView, while in the maps library it is an
	 * interface, reached through MapView.getProjection.
	 */
	Projection(MapView mapView) {
		m_mapView = mapView;
	}

	/**
	 * 地理坐标转为视图内像素。out 为 null 时新建一个 Point。
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double world = worldSize();
		GeoPoint c = m_mapView.m_center;
		double x = worldX(in, world) - worldX(c, world) + m_mapView.getWidth() / 2.0;
		double y = worldY(in, world) - worldY(c, world) + m_mapView.getHeight() / 2.0;
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}

	/**
	 * 视图内像素转为地理坐标，toPixels 的逆运算。
	 */
	public GeoPoint fromPixels(int x, int y) {
		double world = worldSize();
		GeoPoint c = m_mapView.m_center;
		double wx = worldX(c, world) + x - m_mapView.getWidth() / 2.0;
		double wy = worldY(c, world) + y - m_mapView.getHeight() / 2.0;
		double lng = (wx / world - 0.5) * 360;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	private double worldSize() {
		return 256 * Math.pow(2, m_mapView.m_zoom);
	}

	private static double worldX(GeoPoint p, double world) {
		return (p.getLongitudeE6() / 1E6 / 360 + 0.5) * world;
	}

	private static double worldY(GeoPoint p, double world) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}
}
