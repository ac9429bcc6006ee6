// Stand-in for the device's Google Maps library (com.google.android.maps), written for this
// project so the app compiles and runs off-device. Only what the app uses is here.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图。这里不画地图瓦片，只画覆盖层，并把点击和按键交给覆盖层。
 * 覆盖层按列表顺序画；点击和按键从最后一个往前传，直到某层返回 true。
 */
public class MapView extends View {
	// 由 MapController 修改，Projection 读取
	GeoPoint m_center = new GeoPoint(0, 0);
	int m_zoom = 1;

	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private final MapController m_controller = new MapController(this);
	private final Projection m_projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		// This builds in any Context and reads no apiKey from attrs, while the maps library's
		// MapView must be created in a MapActivity and needs an apiKey.
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public MapController getController() {
		return m_controller;
	}

	public Projection getProjection() {
		return m_projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There is one pass, with shadow false only, while the maps library first calls draw with
		// shadow true on every overlay and then again with false.
		for (int i = 0; i < m_overlays.size(); i++)
			m_overlays.get(i).draw(canvas, this, false);
	}

	/**
	 * 抬起手指算一次点击，把该点的地理坐标交给覆盖层的 onTap。
	 * 不可点击时 super 不接收 ACTION_DOWN，也就收不到 ACTION_UP。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = m_projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = m_overlays.size() - 1; i >= 0; i--) {
				if (m_overlays.get(i).onTap(p, this))
					break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (int i = m_overlays.size() - 1; i >= 0; i--) {
			if (m_overlays.get(i).onKeyDown(keyCode, event, this))
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
