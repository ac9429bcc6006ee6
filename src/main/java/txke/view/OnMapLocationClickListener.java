package txke.view;

import java.util.ArrayList;

/**
 * 地图位置点点击事件。
 */
public interface OnMapLocationClickListener {
	/**
	 * 地图位置点被点击时调用。
	 * 
	 * @param mapLocations 被点击的位置点。
	 */
	public boolean onClick(ArrayList<MapLocation> mapLocations);
}
