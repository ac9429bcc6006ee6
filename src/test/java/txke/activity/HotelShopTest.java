/*
 * Covers HotelAct and SpecialShopAct. Both load a service home page with heads, load search
 * results, and offer price and volume sorting in the options menu only while results show. On Back
 * they return from results to home before Back closes the screen. Only the user name is stored,
 * with no login. Helpers read the web view's last URL, prepare a fresh menu as the screen would,
 * and send a full Back press.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class HotelShopTest {
	static final String USER = "13800000012";
	/**
	 * The & marks where the IMEI ends. Every loaded URL below must carry these heads after its own
	 * query fields.
	 */
	static final String HEADS = "HTTP_X_UNIQUEID=" + Phone.IMEI + "&";
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		phone.settings().edit()
				.putString(phone.app.getString(R.string.Username), USER).commit();
	}


	private static String loaded(Activity act) {
		return shadowOf((WebView) act.findViewById(R.id.WebView)).getLastLoadedUrl();
	}

	/** The options menu as the screen prepares it when opened. */
	private static Menu menu(Activity act) {
		// RoboMenu stands in for the menu Android would pass, so onPrepareOptionsMenu decides
		// which sort items exist at that moment.
		Menu menu = new RoboMenu(act);
		act.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean sorts(Activity act) {
		Menu menu = menu(act);
		return menu.findItem(R.id.menu_order_by_price) != null && menu.findItem(R.id.menu_order_by_volume) != null;
	}

	private static void back(Activity act) {
		// A full press, down then up, as a real key would send.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static Dialog hotelSearch(HotelAct hotel, String city, String keyword) {
		hotel.findViewById(R.id.bt_search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.et_hotel_city)).setText(city);
		((EditText) search.findViewById(R.id.et_hotel_keyword)).setText(keyword);
		search.findViewById(R.id.bt_dialog_hotel_search).performClick();
		return search;
	}

	@Test
	public void hotelSearchLoadsResultsSortsThemAndBackReturnsHome() {
		HotelAct hotel = Robolectric.buildActivity(HotelAct.class).setup().get();
		String home = SResources.HOST_NAME + SResources.LINK_KEuHotelSyXhtmUrl + "?" + HEADS;
		assertTrue(loaded(hotel).startsWith(home));
		assertFalse(sorts(hotel));

		// The space in the keyword is encoded as "+", and keyword comes before city.
		Dialog search = hotelSearch(hotel, "北京", "如家 快捷");
		assertFalse(search.isShowing());
		String results = SResources.HOST_NAME + SResources.LINK_KEuHotelSearchUrl
				+ "?keyword=%E5%A6%82%E5%AE%B6+%E5%BF%AB%E6%8D%B7&city=%E5%8C%97%E4%BA%AC";
		assertTrue(loaded(hotel).startsWith(results + "&" + HEADS));
		assertTrue(sorts(hotel));
		shadowOf(hotel).clickMenuItem(R.id.menu_order_by_price);
		// For hotels, order_by follows the search's own query.
		assertTrue(loaded(hotel).startsWith(results + "&order_by=price&" + HEADS));
		shadowOf(hotel).clickMenuItem(R.id.menu_order_by_volume);
		assertTrue(loaded(hotel).startsWith(results + "&order_by=volume&" + HEADS));

		// The first Back goes from results to the home page and keeps the screen; only the second
		// Back finishes it.
		back(hotel);
		assertTrue(loaded(hotel).startsWith(home));
		assertFalse(hotel.isFinishing());
		back(hotel);
		assertTrue(hotel.isFinishing());
	}

	@Test
	public void hotelSearchWithoutCityToastsAndLoadsNothing() {
		HotelAct hotel = Robolectric.buildActivity(HotelAct.class).setup().get();
		String home = loaded(hotel);
		Dialog search = hotelSearch(hotel, "", "如家");
		// The search dialog closes even with an empty city, and the web view keeps its page.
		assertEquals("对不起，城市不能为空！！！", ShadowToast.getTextOfLatestToast());
		assertFalse(search.isShowing());
		assertEquals(home, loaded(hotel));
	}

	@Test
	public void hotelDatePickersFillTheDates() {
		HotelAct hotel = Robolectric.buildActivity(HotelAct.class).setup().get();
		hotel.findViewById(R.id.bt_search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		int[][] fields = { { R.id.ib_indate_select, R.id.et_hotel_indate, 1 }, { R.id.ib_outdate_select, R.id.et_hotel_outdate, 3 } };
		for (int[] field : fields) {
			search.findViewById(field[0]).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Month 9 is zero-based and is written as 10. Here the day is not padded, unlike the
			// flight date picker.
			picker.updateDate(2010, 9, field[2]);
			picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			Phone.waitFor(() -> !picker.isShowing());
			assertEquals("2010-10-" + field[2], ((EditText) search.findViewById(field[1])).getText().toString());
		}
	}

	@Test
	public void specialShopSearchesSortsResultsAndBackReturnsHome() {
		SpecialShopAct shop = Robolectric.buildActivity(SpecialShopAct.class).setup().get();
		String home = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSyXhtmUrl + "?" + HEADS;
		assertTrue(loaded(shop).startsWith(home));
		assertFalse(sorts(shop));

		((EditText) shop.findViewById(R.id.et_search)).setText("茶叶");
		shop.findViewById(R.id.bt_search).performClick();
		String results = SResources.HOST_NAME + SResources.LINK_KEuSpecialShopSearchUrl;
		assertTrue(loaded(shop).startsWith(results + "?keyword=%E8%8C%B6%E5%8F%B6&" + HEADS));
		assertTrue(sorts(shop));
		shadowOf(shop).clickMenuItem(R.id.menu_order_by_price);
		// For the shop, order_by comes first and keyword follows, the reverse of the hotel order.
		assertTrue(loaded(shop).startsWith(results + "?order_by=price&keyword=%E8%8C%B6%E5%8F%B6&" + HEADS));
		shadowOf(shop).clickMenuItem(R.id.menu_order_by_volume);
		assertTrue(loaded(shop).startsWith(results + "?order_by=volume&keyword=%E8%8C%B6%E5%8F%B6&" + HEADS));

		back(shop);
		assertTrue(loaded(shop).startsWith(home));
		assertFalse(shop.isFinishing());
		back(shop);
		assertTrue(shop.isFinishing());
	}

	@Test
	public void specialShopSearchWithoutKeywordToasts() {
		SpecialShopAct shop = Robolectric.buildActivity(SpecialShopAct.class).setup().get();
		String home = loaded(shop);
		// The keyword field is left empty.
		shop.findViewById(R.id.bt_search).performClick();
		assertEquals("输入不能为空！！！", ShadowToast.getTextOfLatestToast());
		assertEquals(home, loaded(shop));
	}
}
