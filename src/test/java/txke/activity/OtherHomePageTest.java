package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static txke.activity.MyCenterTest.BOB;
import static txke.activity.MyCenterTest.OK;
import static txke.activity.MyCenterTest.USER;
import static txke.activity.MyCenterTest.act;
import static txke.activity.MyCenterTest.assertHeads;
import static txke.activity.MyCenterTest.assertMessageTo;
import static txke.activity.MyCenterTest.loaded;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import txke.Phone;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class OtherHomePageTest {
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		// isexsist is static and outlives each test; it is cleared so the first own-name open
		// behaves as if no MyCenterAct exists.
		MyCenterAct.isexsist = false;
		phone.register(USER, "abc123", "小明", "男");
		phone.register(BOB, "pw1", "阿宝", "女");
		phone.login(USER, "abc123");
	}

	@Test
	public void loadsTheirPageWithHeadsOrTheGivenInfoPage() {
		OtherHomePageAct bob = open(BOB, "阿宝", null);
		// The title is built from the nikename extra, with two leading spaces.
		assertEquals("  同行客-阿宝的个人主页", bob.getTitle().toString());
		// Without viewinfourl the page is LINK_KEuOtherHomePageUrl for the user, with the header
		// parameters assertHeads checks; with it, that URL is loaded exactly as given.
		assertHeads(SResources.HOST_NAME + SResources.LINK_KEuOtherHomePageUrl + "?username=" + BOB, loaded(bob));
		String info = SResources.HOST_NAME + SResources.LINK_KEuGetMyInfo + "?username=" + BOB;
		assertEquals(info, loaded(open(BOB, "阿宝", info)));
	}

	@Test
	public void ownNameHandsOverToMyCentreOrBackToIt() {
		// Opening one's own name finishes at once and starts MyCenterAct; once that exists, a
		// second open just finishes and starts nothing.
		OtherHomePageAct me = open(USER, "", null);
		assertTrue(me.isFinishing());
		phone.next(MyCenterAct.class);
		assertTrue(open(USER, "", null).isFinishing());
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}

	@Test
	public void republishFollowAndBefriendLinks() throws Exception {
		phone.http(SResources.LINK_KEuPiaoWriteUrl + "?mode=0&subject=s&topic=bobsays", BOB);
		// The new post's id is the number in its republic link on BOB's home page; (?s) lets the
		// pattern span the whole multi-line page.
		String id = phone.http(SResources.LINK_KEuUpdateHomePageUrl, BOB).replaceAll("(?s).*txke://piaoblog/republic/(\\d+).*", "$1");
		OtherHomePageAct bob = open(BOB, "阿宝", null);
		// A republic link opens the repost dialog, whose submit button is labelled as a repost.
		click(bob, "txke://piaoblog/republic/" + id);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("转发", ((Button) d.findViewById(R.id.bt_submit)).getText().toString());
		((EditText) d.findViewById(R.id.et_comment)).setText("同感");
		// act clicks and waits for the OK toast; the repost then shows on USER's home page as the
		// comment followed by the repost marker.
		act(() -> d.findViewById(R.id.bt_submit).performClick(), OK);
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl, USER).contains("同感 //转发"));

		act(() -> click(bob, "txke://piaoblog/follow/" + BOB), OK);
		// The follow reaches BOB as a notice, queried with both markers at 0.
		assertTrue(phone.http(SResources.LINK_KEuGetNotifylistUrl + "?systs=0&perts=0", BOB).contains("小明关注了您"));
		// Following again yields the service's already-following reply as the toast instead of OK.
		act(() -> click(bob, "txke://piaoblog/follow/" + BOB), "您已经关注了阿宝");
		act(() -> click(bob, "txke://piaomsg/addfriend/" + BOB), OK);
		// mode=3 lists USER's friends, which now include BOB.
		assertTrue(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?mode=3", USER).contains("<id>" + BOB + "</id>"));
	}

	@Test
	public void messageAndViewLinks() {
		OtherHomePageAct bob = open(BOB, "阿宝", null);
		// The fragment after # carries the URL-encoded nickname.
		click(bob, "txke://piaomsg/sendmsg/" + BOB + "#" + Uri.encode("阿宝"));
		assertMessageTo(shadowOf(phone.app).getNextStartedActivity());
		// A view link for another user opens a new OtherHomePageAct titled from the fragment's
		// nickname, and finishes this one.
		click(bob, "txke://personalhomepage/view/13900000003#" + Uri.encode("小红"));
		OtherHomePageAct next = phone.next(OtherHomePageAct.class);
		assertEquals("  同行客-小红的个人主页", next.getTitle().toString());
		assertTrue(bob.isFinishing());
	}

	@Test
	public void menuSendsMessageShowsInfoFansAndFollowsAndSearches() {
		OtherHomePageAct bob = open(BOB, "阿宝", null);
		shadowOf(bob).clickMenuItem(R.id.menu_sendmsg);
		assertMessageTo(shadowOf(phone.app).getNextStartedActivity());
		int[] items = {R.id.menu_viewinfo, R.id.menu_viewfans, R.id.menu_viewfollows};
		String[] links = {SResources.LINK_KEuGetMyInfo, SResources.LINK_KEuGetMyFans, SResources.LINK_KEuGetMyFollows};
		// Each item loads the matching page for BOB into the same WebView, checked through the
		// last loaded URL.
		for (int i = 0; i < items.length; i++) {
			shadowOf(bob).clickMenuItem(items[i]);
			assertHeads(SResources.HOST_NAME + links[i] + "?username=" + BOB, loaded(bob));
		}
		shadowOf(bob).clickMenuItem(R.id.menu_search_user);
		phone.next(SearchUserAct.class);
	}

	private OtherHomePageAct open(String user, String nick, String info) {
		Intent i = new Intent(phone.app, OtherHomePageAct.class).putExtra("username", user).putExtra("nikename", nick);
		// viewinfourl is put only when given, so null keeps the default home page.
		if (info != null)
			i.putExtra("viewinfourl", info);
		return Robolectric.buildActivity(OtherHomePageAct.class, i).setup().get();
	}

	private static void click(OtherHomePageAct a, String link) {
		WebView wb = a.findViewById(R.id.WebView);
		// The client must consume the link; that is what routes it to the app instead of the
		// WebView.
		assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, link));
	}
}
