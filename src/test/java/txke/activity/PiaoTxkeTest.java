/*
 * Robolectric tests of Piao_txkeAct, the map of nearby fellow users. They cover who is drawn and
 * counted, tapping markers, list mode and the online filter, choosing a city, saved zoom and
 * privacy, and LocationEngine's address lookup. fellow() registers other users and places them on
 * the service; open() then simulates a network location, starts the activity, and waits until its
 * counter shows the expected number. Geocoder is replaced by PhoneGeocoder, whose static found
 * address is the only one it knows. setUp calls UiUtils.stopLocation, clears found and enables the
 * network provider, so each test starts without a geocoder.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.engine.FileEngine;
import txke.engine.LocationEngine;
import txke.resource.SResources;
import txke.tools.UiUtils;
import txke.view.MenueBar_extendView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PiaoTxkeTest.PhoneGeocoder.class)
public class PiaoTxkeTest {
	static final String ME = "13900000001";

	/** The phone's geocoder; Robolectric's own serves only the listener form, and the app asks the blocking one. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * Static, so tests set it before the activity creates its Geocoder; null makes every
		 * lookup fail as if offline.
		 */
		static Address found;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			// Throwing here is how the app's no-network path for city lookup is reached.
			if (found == null)
				throw new IOException("no network");
			// Matches by locality only: a name equal to found's locality gives that one address,
			// any other name an empty list.
			return name.equals(found.getLocality()) ? Arrays.asList(found) : new ArrayList<Address>();
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			if (found == null)
				throw new IOException("no network");
			// The coordinates must equal found's exactly, as doubles; any other point gives an
			// empty list.
			return lat == found.getLatitude() && lng == found.getLongitude() ? Arrays.asList(found) : new ArrayList<Address>();
		}
	}

	@Rule
	public final Phone phone = new Phone();
	LocationManager locations;

	@Before
	public void setUp() throws Exception {
		UiUtils.stopLocation();
		PhoneGeocoder.found = null;
		locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		// Enabled so the simulated network locations reach the app's listener.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void openingRefreshAndRescanShowEveryFellowCentredOnMe() throws Exception {
		phone.login(ME, "pass");
		// 0002 and 0003 are online and then befriended, 0004 is an online stranger, and 0005 stays
		// offline, which gives the five icon kinds checked below.
		fellow("13900000002", "男", 39.952, 116.452, true);
		fellow("13900000003", "女", 39.948, 116.448, true);
		befriend("13900000002");
		befriend("13900000003");
		fellow("13900000004", "男", 39.952, 116.448, true);
		fellow("13900000005", "女", 39.948, 116.452, false);
		// The count of five includes the user's own marker: four fellows plus me.
		Piao_txkeAct act = open(39.95, 116.45, 5);
		MapView map = act.findViewById(R.id.city_map_view);
		String drawn = drawn(map);
		// The trailing space stops one drawable name from matching the start of a longer one.
		for (String icon : new String[] { "me", "boy", "girl", "stranger", "outline" })
			assertTrue(icon, drawn.contains("drawable/" + icon + " "));
		assertCentre(map, 39.95, 116.45);

		fellow("13900000006", "男", 39.951, 116.449, true);
		((MenueBar_extendView) act.findViewById(R.id.mb)).getButton(2).performClick();
		waitForCount(act, 6);
		fellow("13900000007", "男", 39.949, 116.451, true);
		// menu_rescan refetches too, bringing the count to seven.
		shadowOf(act).clickMenuItem(R.id.menu_rescan);
		waitForCount(act, 7);
	}

	@Test
	public void fellowsFailingShowTheServicesErrorOrTheNetworkError() throws Exception {
		phone.login(ME, "pass");
		Piao_txkeAct act = Robolectric.buildActivity(Piao_txkeAct.class).setup().get();
		// With no location and no saved city, the app toasts, counts nobody and centres on its
		// default city.
		waitForToast("暂时无法获取您的位置，请先设置您所在的城市");
		assertEquals("地图可见同路人：0人", ((TextView) act.findViewById(R.id.tv_tlrnum)).getText().toString());
		assertCentre(act.findViewById(R.id.city_map_view), 39.7998, 116.406997);      // no saved city: the default one
		phone.stop();
		// With the service down, rescanning shows the network error after the exception prefix.
		shadowOf(act).clickMenuItem(R.id.menu_rescan);
		waitForToast("exception!网络有误，请确认网络设置正确或稍后重试");
	}

	@Test
	public void tappingMarkersOffersWhatEachUserAllowsAndAddsAFriend() throws Exception {
		phone.login(ME, "pass");
		fellow("13900000002", "男", 39.952, 116.452, true);
		// 0002 and 0003 share a spot, so a tap there hits both markers and first asks which user.
		fellow("13900000003", "女", 39.952, 116.452, true);
		fellow("13900000004", "女", 39.948, 116.448, true);
		befriend("13900000004");
		String dir = phone.app.getFilesDir() + File.separator + ME + File.separator;
		// The stranger list holds 0003 with a nickname and an entry for 0009; befriending 0003
		// must remove only its own entry.
		FileEngine.write(dir + SResources.REC_MessageStrangerlist, "<id>13900000003:阿女3</id><id>13900000009:</id>", false);
		Piao_txkeAct act = open(39.95, 116.45, 4);
		MapView map = act.findViewById(R.id.city_map_view);

		AlertDialog which = tap(map, 39.952, 116.452);
		assertEquals("选择用户", shadowOf(which).getTitle().toString());
		assertItems(which, "阿男2", "阿女3");
		// Item 1 is 0003; her menu matches her gender in the message item and offers adding a
		// friend because she is not one.
		shadowOf(which).clickOnItem(1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertItems(menu, "进入阿女3的主页", "给她发私信", "发表漂博", "加为好友");
		shadowOf(menu).clickOnItem(3);
		waitForToast("恭喜您，添加好友成功！！！");
		// Success updates the local friend and stranger lists, and the service's friend list
		// agrees.
		assertTrue(FileEngine.read(dir + SResources.REC_Messagefirendlist).contains("<id>13900000003</id>"));
		assertEquals("<id>13900000009:</id>", FileEngine.read(dir + SResources.REC_MessageStrangerlist));
		assertTrue(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=3", ME)
				.contains("<id>13900000003</id>"));

		// another adds me first: the service's answer is shown
		befriend("13900000002");
		// Same spot: item 0 is now 0002 and item 3 adds him, but the service's reply is shown
		// instead of success.
		tap(map, 39.952, 116.452);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		waitForToast("你们已经是好友了");

		// A single user at a point skips the chooser, and a friend gets no add-friend item.
		menu = tap(map, 39.948, 116.448);
		assertItems(menu, "进入阿女4的主页", "给她发私信", "发表漂博");
		shadowOf(menu).clickOnItem(0);
		Intent page = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(OtherHomePageAct.class.getName(), page.getComponent().getClassName());
		assertEquals("13900000004", page.getStringExtra("username"));
		assertEquals("阿女4", page.getStringExtra("nikename"));
		shadowOf(tap(map, 39.948, 116.448)).clickOnItem(1);
		Intent talk = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(MessageContentAct.class.getName(), talk.getComponent().getClassName());
		assertEquals("13900000004", talk.getStringExtra("user"));
		// isfriend is true because 0004 was befriended before the map opened.
		assertTrue(talk.getBooleanExtra("isfriend", false));

		// One's own marker offers only one's home page and publishing.
		menu = tap(map, 39.95, 116.45);
		assertItems(menu, "进入我的主页", "发表漂博");
		shadowOf(menu).clickOnItem(0);
		assertEquals(MyCenterAct.class.getName(),
				shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(tap(map, 39.95, 116.45)).clickOnItem(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PublicPiaoDialog);
	}

	@Test
	public void listModeAndOnlineFilterFollowEachOther() throws Exception {
		// Fellows are placed before login here; only 0002 is online, so the count is me plus two.
		fellow("13900000002", "男", 39.952, 116.452, true);
		fellow("13900000003", "女", 39.948, 116.448, false);
		phone.login(ME, "pass");
		Piao_txkeAct act = open(39.95, 116.45, 3);
		MapView map = act.findViewById(R.id.city_map_view);
		WebView list = act.findViewById(R.id.WebView_homepage);
		TextView mode = act.findViewById(R.id.TextView_mapmode);
		View change = ((MenueBar_extendView) act.findViewById(R.id.mb)).getButton(3);
		// The list page is LINK_KEuPiaoTxkeXhtmlUrl for the user, followed by the header
		// parameters.
		String page = SResources.HOST_NAME + SResources.LINK_KEuPiaoTxkeXhtmlUrl + "?username=" + ME + "&HTTP_X_UNIQUEID=";

		// The change button shows the list WebView, and the mode label then names the map mode it
		// would switch back to.
		change.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(" [地图模式]", mode.getText().toString());
		assertTrue(shadowOf(list).getLastLoadedUrl().startsWith(page));
		// the fix makes the Base64 end in "="
		assertTrue(shadowOf(list).getLastLoadedUrl().contains("&HTTP_X_BASICSTR=" + Uri.encode(UiUtils.getBasicStr(phone.app)) + "&"));
		// A second click goes back to the map and the label names list mode again.
		change.performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(" [列表模式]", mode.getText().toString());

		MenuItem online = shadowOf(act).getOptionsMenu().findItem(R.id.menu_hideoutline);
		// Turning the online filter on flips the item's title to the other choice, and offline
		// markers are neither drawn nor tappable.
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, online);
		assertEquals("所有同路人", online.getTitle().toString());
		assertFalse(drawn(map).contains("drawable/outline"));
		assertNull(tap(map, 39.948, 116.448));
		// Tapping the mode label also opens the list, whose URL now carries online=2 before the
		// headers.
		mode.performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(shadowOf(list).getLastLoadedUrl().startsWith(page.replace("&HTTP", "&online=2&HTTP")));

		// Selecting again turns the filter off, and title, URL and drawing all return.
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, online);
		assertEquals("在线同路人", online.getTitle().toString());
		assertTrue(shadowOf(list).getLastLoadedUrl().startsWith(page));
		assertTrue(drawn(map).contains("drawable/outline"));
	}

	@Test
	public void aCitysUsersShowUntilMyLocationBringsBackMine() throws Exception {
		fellow("13900000002", "男", 31.231, 121.474, true);
		// The geocoder knows a single city near the fellow's point, so selecting it centres the
		// map there and the fellow is fetched around it.
		PhoneGeocoder.found = new Address(Locale.getDefault());
		PhoneGeocoder.found.setLocality("上海");
		PhoneGeocoder.found.setLatitude(31.2304);
		PhoneGeocoder.found.setLongitude(121.4737);
		phone.login(ME, "pass");
		// Only me is counted at my own location, the fellow being far off.
		Piao_txkeAct act = open(39.95, 116.45, 1);
		MapView map = act.findViewById(R.id.city_map_view);

		selectCity(act, "上海");
		assertCentre(map, 31.2304, 121.4737);
		// The city's fellows are fetched after centring, so the stranger marker is awaited.
		Phone.waitFor(() -> drawn(map).contains("drawable/stranger "));
		assertItems(tap(map, 31.231, 121.474), "进入阿男2的主页", "给他发私信", "发表漂博", "加为好友");
		assertEquals("地图可见同路人：1人", ((TextView) act.findViewById(R.id.tv_tlrnum)).getText().toString());

		// menu_mylocation returns the centre to my location, where my own marker offers its menu
		// again.
		shadowOf(act).clickMenuItem(R.id.menu_mylocation);
		assertCentre(map, 39.95, 116.45);
		assertItems(tap(map, 39.95, 116.45), "进入我的主页", "发表漂博");
		// A newer location moves the centre, so the map follows location again after leaving the
		// city.
		fix(39.96, 116.46);
		assertCentre(map, 39.96, 116.46);
	}

	@Test
	public void theEngineGivesEveryLineOfTheAddressAtTheFix() {
		PhoneGeocoder.found = new Address(Locale.getDefault());
		PhoneGeocoder.found.setLatitude(39.95);
		PhoneGeocoder.found.setLongitude(116.45);
		PhoneGeocoder.found.setAddressLine(0, "朝阳路1号");
		PhoneGeocoder.found.setLocality("北京");
		PhoneGeocoder.found.setThoroughfare("朝阳路");
		PhoneGeocoder.found.setSubAdminArea("朝阳区");
		PhoneGeocoder.found.setCountryName("中国");
		fix(39.95, 116.45);
		// getAddr is asserted right after startLocationService, so the address comes from the
		// location fix() already set.
		LocationEngine engine = new LocationEngine(phone.app);
		engine.startLocationService(location -> {});
		// The address fields come one per line, in this order: address line, locality,
		// thoroughfare, sub-admin area, country.
		assertEquals("朝阳路1号\n北京\n朝阳路\n朝阳区\n中国", engine.getAddr());
		engine.stopLocationService();
	}

	@Test
	public void aShownBubbleRedrawnWhileTheTimerMovesOnIsDrawnWhole() throws Exception {
		phone.login(ME, "pass");
		fellow("13900000002", "男", 39.952, 116.452, true);
		// A post by the fellow gives him a bubble, drawn with the pao drawable.
		phone.http(SResources.LINK_KEuPiaoWriteUrl + "?mode=0&subject=s&topic=hello", "13900000002");
		MapView map = open(39.95, 116.45, 2).findViewById(R.id.city_map_view);
		Phone.waitFor(() -> drawn(map).contains("drawable/pao "));
		StringBuilder texts = new StringBuilder();
		// The canvas records the text calls, and the first one sleeps so the bubble's timer moves
		// on mid-draw.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (texts.length() == 0) {  // the bubble's timer ticks in the meantime
					try {
						Thread.sleep(3500);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				texts.append(text).append('|');
			}
		});
		// The name and the post text each appear once, so the bubble drawn across the tick is one
		// whole bubble.
		assertEquals("阿男2:|hello|", texts.toString());
	}

	@Test
	public void selectingNoCityOrWithoutTheGeocoderOnlyTellsSo() throws Exception {
		phone.login(ME, "pass");
		Piao_txkeAct act = open(39.95, 116.45, 1);
		MapView map = act.findViewById(R.id.city_map_view);
		// An empty city is refused with a toast before any lookup.
		selectCity(act, "");
		assertEquals("输入不能为空！！！", ShadowToast.getTextOfLatestToast());
		// With found null the geocoder throws, so the app toasts and the centre stays put.
		selectCity(act, "上海");
		assertEquals("暂时无法获取该城市信息！！！", ShadowToast.getTextOfLatestToast());
		assertCentre(map, 39.95, 116.45);
	}

	@Test
	public void zoomAndPrivacyAreKeptForTheNextVisit() throws Exception {
		fellow("13900000002", "男", 39.952, 116.452, true);
		phone.login(ME, "pass");
		Piao_txkeAct act = open(39.95, 116.45, 2);
		SharedPreferences settings = phone.settings(ME);
		// The map opens at zoom 15 before any choice is saved.
		assertEquals(15, zoom(act.findViewById(R.id.city_map_view)));
		// Item 2 was checked for zoom 15; picking item 0 sets zoom 9, which is saved in the
		// settings too.
		assertEquals(2, choose(act, R.id.menu_zoom, 0));
		assertEquals(9, zoom(act.findViewById(R.id.city_map_view)));
		assertEquals(9, settings.getInt(phone.app.getString(R.string.mapzoomlevel), 0));

		// Privacy starts at item 0; item 2 hides me from everyone, so the service stops listing me
		// to 0002.
		assertEquals(0, choose(act, R.id.menu_location_set, 2));
		waitForToast("所有人不可见");
		assertEquals(2, settings.getInt(phone.app.getString(R.string.privacylevel), 0));
		assertFalse(phone.http(SResources.LINK_KEuPiaoGetFellowsUrl, "13900000002").contains(ME));

		// A new activity reads the saved zoom, so zoom 9 appears as item 0, and privacy item 2
		// stays checked.
		act = Robolectric.buildActivity(Piao_txkeAct.class).setup().get();
		waitForCount(act, 2);
		assertEquals(9, zoom(act.findViewById(R.id.city_map_view)));
		assertEquals(0, choose(act, R.id.menu_zoom, 0));
		phone.stop();
		// With the service down, choosing item 1 fails and the saved level stays 2, so privacy is
		// saved only once the service accepts it.
		assertEquals(2, choose(act, R.id.menu_location_set, 1));
		waitForToast("exception!网络有误，请确认网络设置正确或稍后重试");
		assertEquals(2, settings.getInt(phone.app.getString(R.string.privacylevel), 0));
	}

	/** Someone on another phone, registered and placed at lat, lng; online once they log in. */
	private void fellow(String user, String gender, double lat, double lng, boolean online) throws Exception {
		// The nickname is 阿, the gender and the number's last character: 13900000002 gives 阿男2.
		phone.register(user, "pass", "阿" + gender + user.substring(10), gender);
		// The basic string is the user, ten colons, then lat:lng, Base64-encoded and then
		// URL-encoded in the query.
		String basic = java.util.Base64.getEncoder().encodeToString((user + "::::::::::" + lat + ":" + lng).getBytes("UTF-8"));
		// Online fellows send it with a login request, offline ones with a fellows request only.
		phone.http((online ? SResources.LINK_KEuLoginLoginUrl + "?user=" + user + "&pass=pass&"
				: SResources.LINK_KEuPiaoGetFellowsUrl + "?") + "HTTP_X_BASICSTR=" + Uri.encode(basic), user);
	}

	private void befriend(String user) throws Exception {
		// Sent as user with mode=0, asking to be ME's friend.
		phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=0", user);
	}

	private void fix(double lat, double lng) {
		// Timestamped now, on the provider setUp enabled.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(l);
		Phone.waitFor(() -> true);
	}

	/** The phone gets its fix, then the map opens and shows the fellows near it. */
	private Piao_txkeAct open(double lat, double lng, int fellows) {
		fix(lat, lng);
		// Activities started earlier are dropped, so tests see only what the map starts.
		shadowOf(phone.app).clearNextStartedActivities();
		Piao_txkeAct act = Robolectric.buildActivity(Piao_txkeAct.class).setup().get();
		waitForCount(act, fellows);
		return act;
	}

	private static void waitForCount(Piao_txkeAct act, int n) {
		TextView num = act.findViewById(R.id.tv_tlrnum);
		Phone.waitFor(() -> num.getText().toString().equals("地图可见同路人：" + n + "人"));
	}

	private static void waitForToast(String text) {
		Phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Touches the map just above the point, where its marker stands; gives the dialog that opens, if any. */
	private static AlertDialog tap(MapView map, double lat, double lng) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// GeoPoint takes microdegrees, so 39.952 becomes 39,952,000.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
		// The touch lands 10 pixels above the point, where the marker stands.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		// If the latest dialog is still the one from before, the tap opened nothing and null is
		// returned.
		return after == before ? null : after;
	}

	private static void selectCity(Piao_txkeAct act, String city) {
		shadowOf(act).clickMenuItem(R.id.menu_select_city);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(city);
		// The positive button submits the typed city, and waitFor follows for the work it starts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> true);
	}

	/** Opens the menu item's choice dialog and picks an item; gives the item checked before. */
	private static int choose(Piao_txkeAct act, int item, int which) {
		shadowOf(act).clickMenuItem(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Read before the click, since picking an item changes the checked position.
		int checked = dialog.getListView().getCheckedItemPosition();
		shadowOf(dialog).clickOnItem(which);
		return checked;
	}

	private static void assertItems(AlertDialog dialog, String... items) {
		// Items are compared as strings, in order.
		assertEquals(Arrays.asList(items), Arrays.asList(shadowOf(dialog).getItems()).stream().map(String::valueOf).toList());
	}

	private static void assertCentre(MapView map, double lat, double lng) {
		// The centre pixel is turned back into microdegrees, allowing 100 units, or 0.0001
		// degrees, of rounding.
		GeoPoint c = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(lat * 1E6, c.getLatitudeE6(), 100);
		assertEquals(lng * 1E6, c.getLongitudeE6(), 100);
	}

	/** The zoom level, from the pixels a quarter of the world spans (64 * 2^zoom). */
	private static int zoom(MapView map) {
		Point a = map.getProjection().toPixels(new GeoPoint(0, 0), null);
		Point b = map.getProjection().toPixels(new GeoPoint(0, 90000000), null);
		// Dividing by 64 leaves 2^zoom, whose trailing zeros are the zoom: 64 * 2^15 = 2,097,152
		// pixels gives 15.
		return Integer.numberOfTrailingZeros((b.x - a.x) / 64);
	}

	/** What the map draws: the icons of its markers, as Robolectric's canvas describes them. */
	private static String drawn(MapView map) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		// The icon checks search this shadow canvas description.
		return shadowOf(canvas).getDescription();
	}
}
