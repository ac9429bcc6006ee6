/*
 * Drives FlightAct and its results screen Flight_content with only a user name stored in the login
 * settings. It checks the URLs each web view loads, the route history file, the dialogs and the
 * menu. assertPage is the shared check: a loaded URL starts at the service page and carries this
 * phone's id, the user and the version as query fields. Only the last test registers and logs in,
 * because it needs a session.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.engine.FileEngine;
import txke.resource.SResources;
import txke.view.MenueBar_extendView;

@RunWith(RobolectricTestRunner.class)
public class FlightTest {
	static final String USER = "13800000011";
	@Rule
	public final Phone phone = new Phone();
	FlightAct flight;

	@Before
	public void setUp() throws Exception {
		// Storing the name is enough for it to appear in the page URLs and in the history path
		// that the tests check.
		phone.settings().edit()
				.putString(phone.app.getString(R.string.Username), USER).commit();
		flight = Robolectric.buildActivity(FlightAct.class).setup().get();
	}


	/** The url is the service page at path with the heads of this phone and user. */
	static void assertPage(String path, String url) {
		assertTrue(url, url.startsWith(SResources.HOST_NAME + path));
		// The & after the IMEI and the & before the user name mark where each value ends, so a
		// longer value does not pass just by sharing a prefix.
		assertTrue(url, url.contains("HTTP_X_UNIQUEID=" + Phone.IMEI + "&"));
		assertTrue(url, url.contains("&HTTP_X_USERNAME=" + USER + "&HTTP_X_VERSION=Android_V1.0.0"));
	}

	static String loaded(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void search(String start, String end, String date) {
		((EditText) flight.findViewById(R.id.flight_start)).setText(start);
		((EditText) flight.findViewById(R.id.flight_end)).setText(end);
		((EditText) flight.findViewById(R.id.flight_date)).setText(date);
		flight.findViewById(R.id.flight_price_search).performClick();
	}

	private String history() {
		return FileEngine.read(flight.getFilesDir() + File.separator + USER + File.separator + "flight_history");
	}

	@Test
	public void homePageWithHeadsOpensLinksAndMenuRefreshesRecommendsHelps() {
		WebView web = flight.findViewById(R.id.WebView);
		assertPage(SResources.LINK_KEuFlightSyXhtmlUrl + "?HTTP_X_UNIQUEID=", loaded(web));
		// true means the app took the link itself: it opens Flight_content with the link as the
		// url extra instead of loading it here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://a.example/f.html"));
		assertEquals("http://a.example/f.html", phone.next(Flight_content.class).getIntent().getStringExtra("url"));

		// Loading a different page first shows that refresh goes back to the flight home page
		// rather than reloading whatever is shown.
		web.loadUrl("http://a.example/other.html");
		shadowOf(flight).clickMenuItem(R.id.menu_refresh);
		assertTrue(shadowOf(web).wasClearCacheCalled());
		assertPage(SResources.LINK_KEuFlightSyXhtmlUrl + "?", loaded(web));

		shadowOf(flight).clickMenuItem(R.id.menu_recommend);
		Intent sms = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").endsWith(USER));

		shadowOf(flight).clickMenuItem(R.id.menu_help);
		assertEquals(flight.getString(R.string.help_flight),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void priceSearchOpensPriceUrlAndKeepsTheRoute() {
		search("北京", "上海", "2010-5-1");
		Flight_content content = phone.next(Flight_content.class);
		String url = loaded(content.findViewById(R.id.WebView));
		// Both cities are percent-encoded as UTF-8 and come before the date and the heads.
		assertPage(SResources.LINK_KEuFlightPriceSearchUrl
				+ "?from=%E5%8C%97%E4%BA%AC&to=%E4%B8%8A%E6%B5%B7&date=2010-5-1&HTTP_X_UNIQUEID=", url);
		// Each route is stored as <item>start:end:date</item> in flight_history, inside the user's
		// folder under the app's files directory.
		assertEquals("<item>北京:上海:2010-5-1</item>", history());
	}

	@Test
	public void searchWithoutBothCitiesToastsAndKeepsNothing() {
		search("北京", "", "2010-5-1");
		assertEquals("出发城市或者到达城市不能为空！！！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// FileEngine.read gives "" for a missing file, so an empty history means the file was
		// never written.
		assertEquals("", history());
	}

	@Test
	public void historyKeepsTenRoutesOnceEachAndListsThemNewestFirst() {
		// Eleven different routes, S0 to S10, then S5 again with another date.
		for (int i = 0; i <= 10; i++)
			search("S" + i, "E" + i, "2010-5-01");
		search("S5", "E5", "2010-6-01");
		String kept = history();
		// The limit of ten drops the oldest route, S0. The repeated S5 adds no entry: the file
		// still runs from S1 to S10. Splitting on <item> yields an empty leading piece plus one
		// piece per item, so 11 pieces mean 10 items.
		assertFalse(kept.contains("S0:"));
		assertTrue(kept.startsWith("<item>S1:E1:2010-5-01</item>"));
		assertTrue(kept.endsWith("<item>S10:E10:2010-5-01</item>"));
		assertEquals(10, kept.split("<item>").length - 1);

		flight.findViewById(R.id.flight_history).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(list).getItems();
		// The dialog lists the file newest first, so item 0 is S10 and item 9 is S1. Clicking item
		// 2 picks S8 and fills both city fields.
		assertEquals(10, items.length);
		assertEquals("S10 - E10 - 2010-5-01", items[0].toString());
		assertEquals("S1 - E1 - 2010-5-01", items[9].toString());
		shadowOf(list).clickOnItem(2);
		assertEquals("S8", ((EditText) flight.findViewById(R.id.flight_start)).getText().toString());
		assertEquals("E8", ((EditText) flight.findViewById(R.id.flight_end)).getText().toString());
	}

	@Test
	public void historyWithoutRoutesToasts() {
		flight.findViewById(R.id.flight_history).performClick();
		assertEquals("您当前没有查询历史", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void datePickerWritesTheDateAndHotCityButtonsToggleTheirDropDowns() {
		flight.findViewById(R.id.date_select).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// updateDate takes a zero-based month, so 4 is written as 5. The day is written with two
		// digits.
		picker.updateDate(2010, 4, 1);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// waitFor pumps the main looper until the picker has closed, so the field is read after
		// the click's work has run.
		Phone.waitFor(() -> !picker.isShowing());
		assertEquals("2010-5-01", ((EditText) flight.findViewById(R.id.flight_date)).getText().toString());

		int[][] pairs = { { R.id.flight_hotstart, R.id.flight_start }, { R.id.flight_hotend, R.id.flight_end } };
		for (int[] pair : pairs) {
			AutoCompleteTextView city = flight.findViewById(pair[1]);
			flight.findViewById(pair[0]).performClick();
			assertTrue(city.isPopupShowing());
			assertEquals(20, city.getAdapter().getCount());
			flight.findViewById(pair[0]).performClick();
			assertFalse(city.isPopupShowing());
		}
	}

	@Test
	public void flightPageRewritesLinksAnswersPhoneCallsAndItsBarNavigates() {
		String start = "http://a.example/list.html";
		Flight_content content = Robolectric.buildActivity(Flight_content.class,
				new Intent(phone.app, Flight_content.class).putExtra("url", start)).setup().get();
		WebView web = content.findViewById(R.id.WebView);
		assertEquals(start, loaded(web));

		// A link starting with SResources.isTxke counts as a service page and gets the heads after
		// "?". The next link's host instead gets ttid, imei and imsi appended after its own query.
		String service = SResources.isTxke + "e.example/3g20/airline/detail.html";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, service));
		assertTrue(loaded(web).startsWith(service + "?HTTP_X_UNIQUEID=" + Phone.IMEI + "&"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://jipiao.taobao.com/a.html?x=1");
		assertEquals("http://jipiao.taobao.com/a.html?x=1&ttid=" + SResources.TTID + "&imei=" + Phone.IMEI
				+ "&imsi=460001234567890", loaded(web));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mytaobao.com/a.html");
		// This third host is not loaded in the view at all.
		assertFalse(loaded(web).startsWith("http://mytaobao.com"));
		// The phone-call scheme shows a dialog whose message names the booking site instead of
		// dialing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "txke://phone/call/");
		AlertDialog booking = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(booking.isShowing());
		assertTrue(shadowOf(booking).getMessage().toString().contains("http://jipiao.taobao.com"));

		// With two history entries the bar's buttons can be told apart: 0 goes back, 1 goes
		// forward, 2 reloads and 3 closes the screen.
		shadowOf(web).pushEntryToHistory(start);
		shadowOf(web).pushEntryToHistory(service);
		MenueBar_extendView bar = content.findViewById(R.id.mb);
		bar.getButton(0).performClick();
		assertEquals(start, web.getUrl());
		bar.getButton(1).performClick();
		assertEquals(service, web.getUrl());
		bar.getButton(2).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		bar.getButton(3).performClick();
		assertTrue(content.isFinishing());
	}

	@Test
	public void taobaoPushFromTheHomeMenuLoadsItsPageAndLinksInPlace() throws Exception {
		// A real login is needed so that a session id exists; line after line below, the push
		// page's URL must not carry an empty one.
		HomePageAct home = phone.login(USER, "secret");
		shadowOf(home).clickMenuItem(R.id.menu_taobaopush);
		TaobaoPushAct push = phone.next(TaobaoPushAct.class);
		WebView web = push.findViewById(R.id.WebView);
		assertPage(SResources.LINK_KEuTaobaoPushUrl + "?HTTP_X_UNIQUEID=", loaded(web));
		assertFalse(loaded(web).contains("HTTP_X_SID=&"));
		// Links open in place and unchanged, with no heads added.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://a.taobao.com/b.html"));
		assertEquals("http://a.taobao.com/b.html", loaded(web));
		// A download starts an activity whose data is the file's URL.
		shadowOf(web).getDownloadListener().onDownloadStart("http://a.example/t.apk", "", "", "", 1);
		assertEquals("http://a.example/t.apk", shadowOf(phone.app).getNextStartedActivity().getDataString());
		((MenueBar_extendView) push.findViewById(R.id.mb)).getButton(3).performClick();
		assertTrue(push.isFinishing());
	}
}
