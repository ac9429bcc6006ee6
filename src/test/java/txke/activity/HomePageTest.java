/*
 * Logs a registered user in before each test and checks HomePageAct: its cached page file and
 * update URL, the name, head picture and status line, and where its page links lead. It also
 * checks the ChoiceDialog on the bottom bar, the version check and the menu. Helpers press bar
 * buttons by index, feed URLs to the page's WebViewClient, take the next started intent and check
 * its class, and wait for version-check replies through Phone.waitFor.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.engine.FileEngine;
import txke.engine.HttpThread;
import txke.resource.SResources;
import txke.view.MenueBar_extendView;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
	static final String USER = "13800000005";
	@Rule
	public final Phone phone = new Phone();
	HomePageAct home;

	@Before
	public void setUp() throws Exception {
		home = phone.login(USER, "pw5");
	}

	@After
	public void tearDown() {
		LoginAct.versionStr = null;     // the login's version header outlives the test
	}

	@Test
	public void showsTheSavedPageOrLoadsItWithHeadsAndItsBarWorks() throws Exception {
		// Login saves the user's page to homepage.xml in the user's folder. The screen shows that
		// file through loadDataWithBaseURL instead of fetching it.
		String file = phone.app.getFilesDir() + "/" + USER + "/homepage.xml";
		assertTrue(FileEngine.read(file).contains(USER + "的昵称"));
		WebView wb = home.findViewById(R.id.WebView);
		assertEquals(FileEngine.read(file), shadowOf(wb).getLastLoadDataWithBaseURL().data);

		// Button 4 loads the update URL the first time and reloads on the next press.
		bar(home, 4).performClick();
		String url = shadowOf(wb).getLastLoadedUrl();
		assertTrue(url, url.startsWith(SResources.HOST_NAME + SResources.LINK_KEuUpdateHomePageUrl
				+ "?HTTP_X_UNIQUEID=" + Phone.IMEI));
		assertTrue(url, url.contains("&HTTP_X_SID=" + HttpThread.x_sid + "&HTTP_X_USERNAME=" + USER));
		assertTrue(phone.http(url.substring(SResources.HOST_NAME.length()), null).contains(USER + "的昵称"));
		bar(home, 4).performClick();
		assertEquals(1, shadowOf(wb).getReloadInvocations());
		shadowOf(wb).pushEntryToHistory("http://a/1");
		shadowOf(wb).pushEntryToHistory("http://a/2");
		// Button 1 goes back, button 3 goes forward and button 2 opens the ChoiceDialog.
		bar(home, 1).performClick();
		assertEquals("http://a/1", wb.getUrl());
		bar(home, 3).performClick();
		assertEquals("http://a/2", wb.getUrl());
		bar(home, 2).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);

		// With no cached file, a new HomePageAct loads the same update URL instead.
		new File(file).delete();
		home = Robolectric.buildActivity(HomePageAct.class).setup().get();
		assertEquals(url, shadowOf((WebView) home.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	@Test
	public void nameOpensMyCenterHeadFollowsGenderStatusLineShowsTheCity() throws Exception {
		TextView name = home.findViewById(R.id.TextView_home_username);
		assertEquals(USER + "的昵称", name.getText().toString());
		// The head picture follows the gender given at registration, which login always sets to 男.
		assertEquals(R.drawable.home_boy, shadowOf(((android.widget.ImageView) home.findViewById(
				R.id.ImageView_home_head)).getDrawable()).getCreatedFromResId());
		TextView status = home.findViewById(R.id.TextView_home_status);
		// Straight after login no city is known.
		assertEquals("未能获取您的位置，点击右侧设置", status.getText().toString());

		// Setting the city at the service from another phone changes nothing on screen until a
		// later reply reaches the app.
		phone.http(SResources.LINK_KEuSetLocalcityUrl + "?locationId=4", USER);
		shadowOf(home).clickMenuItem(R.id.menu_findnewedition);   // any answer now carries X_Geo
		// The version check ends in a toast here, so the toast shows that the reply has been
		// handled.
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("我目前在杭州", status.getText().toString());
		name.performClick();
		phone.next(MyCenterAct.class);
	}

	@Test
	public void pageLinksOpenTheirScreens() throws Exception {
		WebView wb = home.findViewById(R.id.WebView);
		// The last link names the signed-in user, so it opens MyCenterAct with no extras despite
		// the fragment. The same link for another user opens OtherHomePageAct, with the user name
		// and the URL-decoded fragment as nikename.
		String[] links = {"piaotxke/view/", "flight/view/", "hotel/view/", "specialshop/view/",
				"personalhomepage/view/" + USER + "#x"};
		Class<?>[] screens = {PiaoAct.class, FlightAct.class, HotelAct.class, SpecialShopAct.class, MyCenterAct.class};
		for (int i = 0; i < links.length; i++) {
			click(wb, "txke://" + links[i]);
			assertNull(started(screens[i]).getExtras());
		}
		click(wb, "txke://personalhomepage/view/13900000006#" + Uri.encode("小红"));
		Intent other = started(OtherHomePageAct.class);
		assertEquals("13900000006", other.getStringExtra("username"));
		assertEquals("小红", other.getStringExtra("nikename"));
		click(wb, "txke://city/set/");
		// city/set is started for a result, so it sits in the result queue, not in
		// getNextStartedActivity.
		assertEquals(SetStatusAct.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Everything after view/ in a mycenter link becomes the link extra.
		click(wb, "txke://mycenter/view/" + SResources.HOST_NAME + "/info.html");
		assertEquals(SResources.HOST_NAME + "/info.html", started(MyCenterAct.class).getStringExtra("link"));

		String link = SResources.HOST_NAME + SResources.LINK_KEuPiaoBlogSyXhtmlUrl + "?p=2";
		// A piaoblog link opens PiaoAct on the blog tab. Piao_blogAct then adds the heads after
		// "&" because the link already has a query.
		click(wb, "txke://piaoblog/view/" + link);
		Intent piao = started(PiaoAct.class);
		assertEquals(SResources.PRODUCT_piaoblog, piao.getStringExtra("tab"));
		assertEquals(link, piao.getStringExtra("link"));
		Intent tab = new Intent(phone.app, Piao_blogAct.class).putExtra("link", link);
		WebView blog = Robolectric.buildActivity(Piao_blogAct.class, tab).setup().get().findViewById(R.id.blog_WebView);
		assertTrue(shadowOf(blog).getLastLoadedUrl().startsWith(link + "&HTTP_X_UNIQUEID="));

		// Service pages load in place with the heads added after "?". Other hosts load unchanged.
		click(wb, SResources.HOST_NAME + "/a.html");
		assertTrue(shadowOf(wb).getLastLoadedUrl().startsWith(SResources.HOST_NAME + "/a.html?HTTP_X_UNIQUEID="));
		click(wb, "http://m.taobao.com/a.html");
		assertEquals("http://m.taobao.com/a.html", shadowOf(wb).getLastLoadedUrl());
	}

	@Test
	public void choiceDialogStartsEachScreenAndFinishesTheCallerUnlessItIsHome() throws Exception {
		int[] buttons = {R.id.piao, R.id.jipiao, R.id.zhu, R.id.techan, R.id.geren};
		Class<?>[] screens = {PiaoAct.class, FlightAct.class, HotelAct.class, SpecialShopAct.class, MyCenterAct.class};
		for (int i = 0; i < buttons.length; i++) {
			choose(home, buttons[i]);
			started(screens[i]);
		}
		// Choosing the screen the caller already is starts nothing and leaves it open.
		choose(home, R.id.zhuye);
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		assertFalse(home.isFinishing());

		MyCenterAct center = Robolectric.buildActivity(MyCenterAct.class).setup().get();
		choose(center, R.id.geren);
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		assertFalse(center.isFinishing());
		// From any screen but home, a choice also finishes the caller. zhuye finishes MyCenterAct
		// too.
		choose(center, R.id.jipiao);
		started(FlightAct.class);
		assertTrue(center.isFinishing());
		center = Robolectric.buildActivity(MyCenterAct.class).setup().get();
		choose(center, R.id.zhuye);
		assertTrue(center.isFinishing());
	}

	@Test
	public void newVersionMenuShowsTheDialogOrSaysThereIsNone() throws Exception {
		assertNull(ShadowAlertDialog.getLatestAlertDialog());      // force=0 at login
		shadowOf(home).clickMenuItem(R.id.menu_findnewedition);
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未查到新版本", ShadowToast.getTextOfLatestToast());

		phone.service.setNewestVersion("V1.2.0", "http://127.0.0.1/txke.apk");
		AlertDialog dialog = checkVersion(home);
		assertEquals("当前最新版本为V1.2.0,是否下载最新版本？", shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent download = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/txke.apk", download.getDataString());

		dialog = checkVersion(home);
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void unsupportedVersionAtLoginOffersOnlyDownloadOrQuit() throws Exception {
		phone.service.setNewestVersion("V2.0.0", "http://127.0.0.1/txke.apk");
		// When the oldest supported version is set above the app's own, the login dialog offers
		// only download or quit, and quitting finishes home.
		phone.service.setOldestSupportedVersion("V1.5.0");
		home = phone.login(USER, "pw5");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前最新版本为V2.0.0,您的版本已经不再被支持，下载新版本？", shadowOf(dialog).getMessage().toString());
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuRecommendsTheAppAndClearsTheCache() throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_recommend);
		Intent sms = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The body is the three message parts, each followed by the user name.
		assertEquals(home.getString(R.string.MESSAGE_RECOMMEND1) + USER + home.getString(R.string.MESSAGE_RECOMMEND2)
				+ USER + home.getString(R.string.MESSAGE_RECOMMEND3) + USER, sms.getStringExtra("sms_body"));

		shadowOf(home).clickMenuItem(R.id.menu_clear);
		assertEquals("清除成功！！！", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((WebView) home.findViewById(R.id.WebView)).wasClearCacheCalled());
	}

	private static ImageButton bar(Activity a, int i) {
		return ((MenueBar_extendView) a.findViewById(R.id.mb)).getButton(i);
	}

	private static void click(WebView wb, String url) {
		// true means the app handled the URL itself, either by starting a screen or by loading a
		// changed URL.
		assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, url));
	}

	private Intent started(Class<?> type) {
		// getNextStartedActivity removes what it returns, so repeated calls check started screens
		// in order.
		Intent intent = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void choose(Activity caller, int button) {
		// Bar button 2 opens the ChoiceDialog; every choice must close it.
		bar(caller, 2).performClick();
		ChoiceDialog dialog = (ChoiceDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// A condition that is already true just idles the main looper once, running what the click
		// posted.
		Phone.waitFor(() -> true);
	}

	private static AlertDialog checkVersion(HomePageAct home) {
		// The previous dialog is kept so the wait ends only on a new one, since each check builds
		// a fresh dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(home).clickMenuItem(R.id.menu_findnewedition);
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("查找新版本", shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}
