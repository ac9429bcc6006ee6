/*
 * Covers setting a status from the home page and from my-center. The status screen is opened from
 * either one, and a city is picked through CitySelectAct. On submit, the text must show on the
 * caller, land in the user's settings and reach the service. Results between activities are passed
 * by hand in returnTo, and submit pauses the caller first, so its resume handling runs with the
 * result already delivered. Other tests cover refused inputs, the find-me choice and choosing a
 * city outside select mode.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class SetStatusTest {
	/**
	 * Account logged in before every test and used for the settings and service lookups below.
	 */
	static final String USER = "13800000015";
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		phone.login(USER, "pw15");
	}

	@Test
	public void cityStatusFromTheHomePageIsSentShownAndKept() throws Exception {
		ActivityController<HomePageAct> controller = Robolectric.buildActivity(HomePageAct.class).setup();
		HomePageAct home = controller.get();
		home.findViewById(R.id.ImageButton_setstatus).performClick();
		SetStatusAct set = phone.next(SetStatusAct.class);
		set.findViewById(R.id.self).performClick();
		// Picking a city in self mode labels it as the current place before anything is sent.
		pickCity(set, "北京:1");
		assertEquals("当前所在:北京", text(set, R.id.TextView_at));

		submit(set, controller);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("我正在北京", text(home, R.id.TextView_home_status));
		assertEquals("我正在北京", phone.settings(USER).getString("Status", ""));
		// The home-page data the service returns must include the new status, so the status was
		// sent and not only stored locally.
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("我正在北京"));
	}

	@Test
	public void travelStatusFromMyCenterIsSentShownAndKept() throws Exception {
		ActivityController<MyCenterAct> controller = Robolectric.buildActivity(MyCenterAct.class).setup();
		MyCenterAct center = controller.get();
		center.findViewById(R.id.ImageButton_setstatus).performClick();
		SetStatusAct set = phone.next(SetStatusAct.class);
		set.findViewById(R.id.status_afromto).performClick();
		set.findViewById(R.id.Button_from).performClick();
		pickCity(set, "北京:1");
		set.findViewById(R.id.Button_to).performClick();
		pickCity(set, "上海:2");
		assertEquals("出发地:北京", text(set, R.id.TextView_from));
		assertEquals("目的地:上海", text(set, R.id.TextView_to));

		submit(set, controller);
		assertEquals("正在从北京到上海的旅行", text(center, R.id.TextView_home_status));
		assertEquals("正在从北京到上海的旅行", phone.settings(USER).getString("Status", ""));
		assertEquals("正在从北京到上海的旅行",
				text(Robolectric.buildActivity(MyCenterAct.class).setup().get(), R.id.TextView_home_status));
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("正在从北京到上海的旅行"));
	}

	@Test
	public void findMeShowsTheCityTheServiceFinds() throws Exception {
		ActivityController<HomePageAct> controller = Robolectric.buildActivity(HomePageAct.class).setup();
		HomePageAct home = controller.get();
		// Before any status is set, the home page shows its no-location prompt.
		assertEquals("未能获取您的位置，点击右侧设置", text(home, R.id.TextView_home_status));
		// Stores location 3 on the service for this user. The find-me choice then reports it as 深圳
		// and saves cityid 3.
		phone.http(SResources.LINK_KEuSetLocalcityUrl + "?locationId=3", USER);
		home.findViewById(R.id.ImageButton_setstatus).performClick();
		SetStatusAct set = phone.next(SetStatusAct.class);
		set.findViewById(R.id.status_autoget).performClick();

		submit(set, controller);
		// The result extra is the autoget constant rather than a text. The caller turns it into
		// the 我目前在深圳 wording, while the service keeps 我在深圳.
		assertEquals(SetStatusAct.autoget, shadowOf(set).getResultIntent().getStringExtra("str"));
		assertEquals("我目前在深圳", text(home, R.id.TextView_home_status));
		assertEquals("3", phone.settings(USER).getString("cityid", ""));
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("我在深圳"));
	}

	@Test
	public void homeChosenAfterARefusedTravelStatusIsShownAsHome() {
		ActivityController<HomePageAct> controller = Robolectric.buildActivity(HomePageAct.class).setup();
		controller.get().findViewById(R.id.ImageButton_setstatus).performClick();
		SetStatusAct set = phone.next(SetStatusAct.class);
		set.findViewById(R.id.status_afromto).performClick();
		set.findViewById(R.id.bt_setstatus).performClick();
		// Travel mode without cities is refused, yet choosing home afterwards still submits.
		assertEquals("输入内容不能为空！", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.status_home).performClick();
		submit(set, controller);
		assertEquals("在家", text(controller.get(), R.id.TextView_home_status));
	}

	@Test
	public void oneChoiceAtATimeAndMissingCityOrPositionIsRefused() {
		SetStatusAct set = Robolectric.buildActivity(SetStatusAct.class).setup().get();
		set.findViewById(R.id.bt_setstatus).performClick();
		assertEquals("输入内容不能为空！", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.status_afromto).performClick();
		set.findViewById(R.id.status_afromto).performClick();
		// Two clicks on the same box leave it checked and every other box in ids unchecked, so the
		// boxes act as a single choice.
		for (int id : set.ids)
			assertEquals(id == R.id.status_afromto, ((CheckBox) set.findViewById(id)).isChecked());
		set.findViewById(R.id.Button_from).performClick();
		pickCity(set, "北京:1");
		// Clearing toasts keeps the next assertion from passing on the identical message shown
		// earlier.
		ShadowToast.reset();
		set.findViewById(R.id.bt_setstatus).performClick();
		// Only the start city was picked, so travel mode still counts as empty input.
		assertEquals("输入内容不能为空！", ShadowToast.getTextOfLatestToast());

		set.findViewById(R.id.status_autoget).performClick();
		set.findViewById(R.id.bt_setstatus).performClick();
		// Counting from the reset, toast 1 is the empty-input refusal and toast 2 is the location
		// failure.
		Phone.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("暂时无法获取您的位置", ShadowToast.getTextOfLatestToast());
		// A refused find-me leaves the screen open.
		assertFalse(set.isFinishing());
	}

	@Test
	public void cityChosenOutsideSelectModeIsAskedSentAndKept() throws Exception {
		CitySelectAct city = Robolectric.buildActivity(CitySelectAct.class).setup().get();
		WebView wb = city.findViewById(R.id.WebView);
		// Outside select mode, the city page is loaded with an HTTP_X_UNIQUEID query parameter.
		assertTrue(shadowOf(wb).getLastLoadedUrl().startsWith(
				SResources.HOST_NAME + SResources.LINK_KEuGetCityXhtmlUrl + "?HTTP_X_UNIQUEID="));
		shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "txke://city/select/" + Uri.encode("北京"));
		// A name without the :id part brings up no confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		choose(wb, "火星:99", AlertDialog.BUTTON_POSITIVE);
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// An unknown id is rejected only after the user confirms it.
		assertEquals("没有这个城市", ShadowToast.getTextOfLatestToast());
		choose(wb, "上海:2", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(city.isFinishing());
		// Cancelling the dialog neither closes the screen nor saves localcity.
		assertFalse(phone.settings().contains("localcity"));

		choose(wb, "上海:2", AlertDialog.BUTTON_POSITIVE);
		Phone.waitFor(city::isFinishing);
		assertEquals("设置成功！！！", ShadowToast.getTextOfLatestToast());
		assertEquals("上海:2", phone.settings().getString("localcity", ""));
		// After a confirmed choice, the service's fellows lookup for this user shows a latitude,
		// so the choice was sent as well as saved locally.
		assertTrue(phone.http(SResources.LINK_KEuPiaoGetFellowsUrl + "?username=" + USER, USER)
				.contains("<latitude>31.2304</latitude>"));
	}

	/** Picks the city in the CitySelectAct the caller opened and hands the choice back. */
	private void pickCity(Activity caller, String nameId) {
		CitySelectAct city = phone.next(CitySelectAct.class);
		// CitySelectAct must be opened with action select. The confirmed choice then finishes it
		// with the city as the result.
		assertEquals("select", city.getIntent().getStringExtra("action"));
		choose((WebView) city.findViewById(R.id.WebView), nameId, AlertDialog.BUTTON_POSITIVE);
		assertTrue(city.isFinishing());
		assertEquals(nameId, shadowOf(city).getResultIntent().getStringExtra("city"));
		returnTo(caller, city);
	}

	private static void choose(WebView wb, String nameId, int button) {
		shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "txke://city/select/" + Uri.encode(nameId));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog names only the part before the colon, so 北京:1 asks about 北京.
		assertEquals("确定选择" + nameId.substring(0, nameId.indexOf(':')) + "吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		Phone.waitFor(() -> true);
	}

	/** Submits while the caller is paused, as on a phone, and resumes it with the result. */
	private static void submit(SetStatusAct set, ActivityController<? extends Activity> caller) {
		// Pausing first means the caller receives the result before its resume, the order used on
		// a device.
		caller.pause();
		set.findViewById(R.id.bt_setstatus).performClick();
		Phone.waitFor(set::isFinishing);
		// Delivered by hand, since nothing routes the result between the two activities here.
		returnTo(caller.get(), set);
		caller.resume();
	}

	private static void returnTo(Activity caller, Activity callee) {
		// Passes on whatever code and data the callee set, so a cancelled or empty result reaches
		// the caller as it is.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
