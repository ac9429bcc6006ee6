/*
 * Wraps the Android LocationManager. The constructor picks a provider, startLocationService
 * returns the last known fix and registers a listener for updates, and getAddr reverse-geocodes
 * the stored fix into text. m_location is only the fix read at start; updates go to the caller's
 * listener and do not change it. stopLocationService removes that listener.
 */
package txke.engine;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * 定位引擎，方便使用
 * <b>Description:</b><br>
 * 主要用于定位相关<br>
 */
public class LocationEngine {
	private Context m_context;
	private LocationManager locationManager;
	/**
	 * <code>m_step</code>:定位回调时间间隔（单位：毫秒）<br>
	 */
	private int m_step = 1000 ;
	/**
	 * <code>m_locationListener</code>:定位监听<br>
	 */
    private LocationListener m_locationListener;
	/**
	 * <code>m_provider</code>:手机定位提供商<br>
	 */
	private String m_provider;
	/**
	 * <code>m_location</code>:定位的对象<br>
	 */
	private Location m_location;

	public LocationEngine(Context context) {
		m_context = context;
		// 获取手机定位服务
		locationManager = (LocationManager) m_context
				.getSystemService(Context.LOCATION_SERVICE);
		// 查找到服务信息
		Criteria criteria = new Criteria();
		// 手机定位精度要求，是高还是低
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		m_provider = locationManager.getBestProvider(criteria, true);
		// The best-provider result above is replaced here, so requests always use the network
		// provider.
		m_provider = LocationManager.NETWORK_PROVIDER;
	}

	/**
	 * @param <code>step</code>定位回调时间间隔
	 */
	public void setStep(int step) {
		// Takes effect only on the next startLocationService call.
		m_step = step;
	}
	public Location locate() {
		return m_location;
	}
	/**
	 * <pre>
	 * 功能说明：启动定位服务
	 * 参数1:定位监听
	 */
	public Location startLocationService(LocationListener locListener) {
		m_locationListener = locListener;
		// This can be null if the provider has no cached fix; locate then returns null, and
		// getAddr returns null too.
		m_location = locationManager.getLastKnownLocation(m_provider);
		// Asks for updates about every m_step milliseconds, given as a hint, and only after a move
		// of at least 100 metres.
		locationManager.requestLocationUpdates(m_provider, m_step,
				(float) 100.0, m_locationListener);
		return m_location;

	}
	/**
	 * <pre>
	 * 功能说明：停止定位服务
	 */
	public void stopLocationService() {
		if (m_locationListener != null)
			locationManager.removeUpdates(m_locationListener);
	}

	/**
	 * 功能说明：获得地址
	 * 参数：无
	 */
	public String getAddr() {
		return getAddrInfo(m_location);
	}
	/**
	 * 功能说明：内部方法,获取地址
	 * 参数1:位置
	 */
	private String getAddrInfo(Location pos) {
		String strAddr = null;
		// With no fix the result is null rather than an empty string.
		if (pos == null) {
			return strAddr;
		}
		Geocoder gc = new Geocoder(m_context, Locale.getDefault());
		double geoLatitude = pos.getLatitude();
		double geoLongitude = pos.getLongitude();
		List<Address> lstAddress = null;
		try {
			// At most one address is requested; on IOException the list stays null and an empty
			// string is returned.
			lstAddress = gc.getFromLocation(geoLatitude, geoLongitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		StringBuilder sb = new StringBuilder();
		if (lstAddress != null && lstAddress.size() > 0) {
			for (int j = 0; j < lstAddress.size(); j++) {
				Address adsLocation = lstAddress.get(j);
				for (int i = 0; i <= adsLocation.getMaxAddressLineIndex(); i++) {
					// Each address adds its address lines, then locality, street, sub-admin area
					// and country, each on its own line; a missing part shows up as the text null.
					sb.append(adsLocation.getAddressLine(i)).append("\n");
				}
				sb.append(adsLocation.getLocality()).append("\n");
				sb.append(adsLocation.getThoroughfare()).append("\n");
				sb.append(adsLocation.getSubAdminArea()).append("\n");
				sb.append(adsLocation.getCountryName());
			}
		}
		strAddr = sb.toString();
		return strAddr;
	}
}
