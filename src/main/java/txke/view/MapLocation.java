/*
 * Holds one person's map marker: identity, type, gender, online flag, message and position, plus
 * isPainted, which the overlay sets once this person's message bubble has been drawn.
 */
package txke.view;

import com.google.android.maps.GeoPoint;

public class MapLocation
{
	public String name; // 名称
	public String nickname; // 昵称
	public String type; // 类型，"0"为陌生人，"1"为好友，"2"为自己
	public String gender; // 性别，"m"为男性，"f"为女性
	public String online;//在线
	public String message; // 消息
	public GeoPoint point; // 地理位置的经纬度
	public boolean isPainted;

	public MapLocation()
	{
	
		this.isPainted = false;
	}
	
	public MapLocation(String name, String nickname, String type, String gender, String ms, double glat, double glon)
	{
		this.name = name;
		this.nickname = nickname;
		this.type = type;
		this.gender = gender;
		this.message = ms;
		this.isPainted = false;
		// Degrees are scaled to microdegrees and truncated to int, e.g. 30.5 becomes 30500000.
		this.point = new GeoPoint((int) (glat * 1E6), (int) (glon * 1E6));
	}
}
