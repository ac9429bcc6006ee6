/*
 * Robolectric tests for MyCenterAct check the address its WebView loads, its menu links, the
 * publish dialog, the password change and the action-list dialogs shown for friends, follows and
 * fans. setUp resets the static MyCenterAct.isexsist, registers USER and BOB, posts five piao for
 * USER, sets a local city and logs USER in through the Phone rule. open starts the activity with a
 * link extra; null means USER's own page. act resets the toasts, runs one action and waits for the
 * toast that answers it. choose follows BOB's action-list link and picks an item from the dialog
 * it opens.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.service.ServiceStandIn;
import txke.Phone;
import txke.engine.HttpThread;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {
	/**
	 * OK is the toast that most successful actions end with.
	 */
	static final String USER = "13900000001", BOB = "13900000002", OK = "操作成功！！！";
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		// isexsist is static, so it is set back to false before every test.
		MyCenterAct.isexsist = false;
		phone.register(USER, "abc123", "小明", "男");
		phone.register(BOB, "pw1", "阿宝", "女");
		for (int i = 0; i < 5; i++)     // level 2
			phone.http(SResources.LINK_KEuPiaoWriteUrl + "?mode=0&subject=s&topic=t" + i, USER);
		phone.http(SResources.LINK_KEuSetLocalcityUrl + "?locationId=2", USER);
		// Logging in here sets HttpThread.x_sid, which assertHeads expects to find in every
		// address loaded for the service.
		phone.login(USER, "abc123");
	}

	@Test
	public void opensOwnPageWithHeadsAndShowsNicknameHeadStarsAndCity() {
		MyCenterAct me = open(null);
		// With no link given, the page loads USER's own home page address with the heads added.
		assertHeads(SResources.HOST_NAME + SResources.LINK_KEuOtherHomePageUrl + "?username=" + USER, loaded(me));
		assertEquals("小明", text(me, R.id.TextView_home_username));
		assertEquals(R.drawable.home_boy, image(me, R.id.ImageView_home_head));
		assertEquals(R.drawable.home_starlight, image(me, R.id.ImageView_star2));
		assertEquals(R.drawable.home_stargray, image(me, R.id.ImageView_star3));
		assertEquals("我目前在上海", text(me, R.id.TextView_home_status));
	}

	@Test
	public void givenLinkGetsHeadsOnlyWhenItIsTheServices() {
		// An address not on the service is loaded exactly as given, with no heads added.
		assertEquals("http://m.taobao.com/x.html", loaded(open("http://m.taobao.com/x.html")));
		String friends = SResources.HOST_NAME + SResources.LINK_KEuGetMyFriends;
		assertHeads(friends, loaded(open(friends)));
	}

	@Test
	public void publishButtonPostsAPiao() throws Exception {
		open(null).findViewById(R.id.ImageButton_publicpiao).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.login_username)).setText("心情");
		((EditText) d.findViewById(R.id.et_comment)).setText("新鲜事");
		// Submitting posts the piao; the service's home page for USER must then contain the text.
		act(() -> d.findViewById(R.id.bt_submit).performClick(), OK);
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("新鲜事"));
	}

	@Test
	public void menuLoadsInfoFriendsFollowsAndFansAndOpensSearchPublishAndHelp() {
		MyCenterAct me = open(null);
		int[] items = {R.id.menu_myinfo, R.id.menu_myfriend, R.id.menu_myfollow, R.id.menu_myfans};
		String[] links = {SResources.LINK_KEuGetMyInfo, SResources.LINK_KEuGetMyFriends,
				SResources.LINK_KEuGetMyFollows, SResources.LINK_KEuGetMyFans};
		for (int i = 0; i < items.length; i++) {
			shadowOf(me).clickMenuItem(items[i]);
			// Each menu item loads its link for USER, and each address gets the heads added.
			assertHeads(SResources.HOST_NAME + links[i] + "?username=" + USER, loaded(me));
		}
		shadowOf(me).clickMenuItem(R.id.menu_search_user);
		phone.next(SearchUserAct.class);
		shadowOf(me).clickMenuItem(R.id.menu_sendpiao);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PublicPiaoDialog);
		shadowOf(me).clickMenuItem(R.id.menu_help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("帮助", shadowOf(help).getTitle().toString());
		assertEquals(me.getString(R.string.help_personalcenter), shadowOf(help).getMessage().toString());
	}

	@Test
	public void passwordChangeIsCheckedSentAndKeptInBothFiles() throws Exception {
		MyCenterAct me = open(null);
		// A 2-character password is refused locally, before any request.
		changePassword(me, "ab", "密码长度不能小于3！！！");
		changePassword(me, "xyz789", "密码修改成功");       // not remembered at login: kept in neither file
		assertEquals("", phone.settings().getString("Password", ""));
		assertEquals("", phone.settings(USER).getString("Password", ""));
		// Both files are marked as remembering the password, so a later successful change must
		// update both.
		phone.settings().edit().putBoolean("rem_password", true).putString("Password", "xyz789").commit();
		phone.settings(USER).edit().putBoolean("rem_password", true).putString("Password", "xyz789").commit();
		ServiceStandIn stranger = new ServiceStandIn();     // a service that knows no one refuses
		stranger.start();
		// HOST_NAME is static and read by the app, so requests now go to a freshly started service
		// that knows no session.
		SResources.HOST_NAME = stranger.baseUrl();
		changePassword(me, "pw4567", "请先登录");
		stranger.stop();
		// A failed change leaves the saved password as it was.
		assertEquals("xyz789", phone.settings(USER).getString("Password", ""));
		// HOST_NAME must point back at the Phone service; the following change and the login check
		// depend on it.
		SResources.HOST_NAME = phone.service.baseUrl();
		changePassword(me, "pw4567", "密码修改成功");
		assertEquals("pw4567", phone.settings().getString("Password", ""));
		assertEquals("pw4567", phone.settings(USER).getString("Password", ""));
		// A login with the new password must give error="0" from the service.
		assertTrue(phone.http(SResources.LINK_KEuLoginLoginUrl + "?user=" + USER + "&pass=pw4567", null).contains("error=\"0\""));
	}

	@Test
	public void friendListActions() throws Exception {
		// BOB sends USER a friend request, so the action list for BOB offers the friend items.
		phone.http(SResources.LINK_KEuPiaoFriendUrl + "?mode=0&id=" + USER, BOB);
		MyCenterAct me = open(SResources.HOST_NAME + SResources.LINK_KEuGetMyFriends);
		choose(me, "好友列表", 0);
		assertEquals(BOB, phone.next(OtherHomePageAct.class).getIntent().getStringExtra("username"));
		choose(me, "好友列表", 3);
		assertEquals(SResources.HOST_NAME + SResources.LINK_KEuGetMyInfo + "?username=" + BOB,
				phone.next(OtherHomePageAct.class).getIntent().getStringExtra("viewinfourl"));
		choose(me, "好友列表", 4);
		assertMessageTo(shadowOf(phone.app).getNextStartedActivity());
		// Item 1 follows BOB, and BOB is told of it through the notify list.
		act(() -> choose(me, "好友列表", 1), OK);
		assertTrue(phone.http(SResources.LINK_KEuGetNotifylistUrl + "?systs=0&perts=0", BOB).contains("小明关注了您"));
		// Item 2 removes BOB as a friend; asking a second time is refused because they are no
		// longer friends.
		act(() -> choose(me, "好友列表", 2), OK);
		assertFalse(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?mode=3", USER).contains(BOB));
		act(() -> choose(me, "好友列表", 2), "你们还不是好友");
	}

	@Test
	public void followListUnfollowsAndFanListBefriends() throws Exception {
		// USER and BOB follow each other, and BOB posts, so BOB's post shows on USER's home page
		// until USER unfollows.
		phone.http(SResources.LINK_KEuPiaoFollowUrl + "?mode=0&id=" + USER, BOB);
		phone.http(SResources.LINK_KEuPiaoFollowUrl + "?mode=0&id=" + BOB, USER);
		phone.http(SResources.LINK_KEuPiaoWriteUrl + "?mode=0&subject=s&topic=bobsays", BOB);
		MyCenterAct me = open(null);
		shadowOf(me).clickMenuItem(R.id.menu_myfollow);
		// On the follow list, item 1 unfollows; BOB's post then leaves USER's home page.
		act(() -> choose(me, "关注列表", 1), OK);
		assertFalse(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("bobsays"));
		shadowOf(me).clickMenuItem(R.id.menu_myfans);
		// On the fan list, item 2 adds BOB as a friend.
		act(() -> choose(me, "粉丝列表", 2), OK);
		assertTrue(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?mode=3", USER).contains("<id>" + BOB + "</id>"));
	}

	private MyCenterAct open(String link) {
		return Robolectric.buildActivity(MyCenterAct.class,
				new Intent(phone.app, MyCenterAct.class).putExtra("link", link)).setup().get();
	}

	/** Follows the page's action-list link for BOB and picks an item of the dialog it opens. */
	private static void choose(MyCenterAct me, String title, int item) {
		// The action-list link puts the user in the path and the encoded nickname after the #.
		WebView wb = me.findViewById(R.id.WebView);
		shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb,
				"txke://personalhomepage/actionlist/" + BOB + "#" + Uri.encode("阿宝"));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The title names the list the dialog was opened from, and the item numbers mean different
		// actions on each list.
		assertEquals(title, d.getTitle().toString());
		d.clickOnItem(item);
	}

	private static void changePassword(MyCenterAct me, String pass, String toast) {
		shadowOf(me).clickMenuItem(R.id.menu_editpassword);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_password)).setText(pass);
		act(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(), toast);
	}

	/** Does the action and waits for the toast that answers it. */
	static void act(Runnable action, String toast) {
		ShadowToast.reset();
		action.run();
		Phone.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The extra key is nikname here, spelled as the conversation is expected to read it.
	 */
	static void assertMessageTo(Intent msg) {
		assertEquals(MessageContentAct.class.getName(), msg.getComponent().getClassName());
		assertEquals(BOB, msg.getStringExtra("user"));
		assertEquals("阿宝", msg.getStringExtra("nikname"));
	}

	static String loaded(Activity a) {
		// Only the last address loaded counts, so each check reads what the latest action loaded.
		return shadowOf((WebView) a.findViewById(R.id.WebView)).getLastLoadedUrl();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(Activity a, int id) {
		// Compares the drawable's source resource id, not the image itself.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The link with the heads UiUtils.addHeadsToUrl puts on: this phone, its session and its user. */
	static void assertHeads(String link, String loaded) {
		// The heads come after ? or after &, depending on whether the link already has a query;
		// the unique id is this phone's IMEI, and the basic-string value is not checked.
		assertTrue(loaded, loaded.startsWith(link + (link.contains("?") ? "&" : "?") + "HTTP_X_UNIQUEID=" + Phone.IMEI + "&HTTP_X_BASICSTR="));
		// The session and user heads must follow one another and end with &, so another user whose
		// number starts with USER would not match.
		assertTrue(loaded, loaded.contains("&HTTP_X_SID=" + HttpThread.x_sid + "&HTTP_X_USERNAME=" + USER + "&"));
	}
}
