/*
 * Robolectric tests of posting. They cover the publish dialog from the home page, my centre and
 * the blog page, reposts, deleting after confirmation, the cached hot-tag list, the links the
 * blog's WebView loads, its bar and menu, and search. The dialogs share views: login_username
 * holds the subject, et_comment the text, and bt_submit sends. Results are checked through toasts,
 * WebView reload counts and last-loaded URLs, and the user's home page fetched with phone.http.
 * Background work is awaited with toastAfter and Phone.waitFor, and queued main-thread tasks run
 * by idling the main looper.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import txke.resource.SResources;
import txke.view.MenueBar_extendView;

/** Piao: publish, repost, delete, hot tags, the blog page and search, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PiaoTest {
	/**
	 * USER logs in with PASS; bob, registered in setUp, is the other poster whose posts USER
	 * reposts or may not delete.
	 */
	static final String USER = "13900000001", PASS = "pass1";
	@Rule
	public final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		phone.register("bob", "bobpass", "小红", "女");
	}

	@Test
	public void publishFromTheHomePageStoresThePostAndReloads() throws Exception {
		HomePageAct home = phone.login(USER, PASS);
		WebView web = home.findViewById(R.id.WebView);
		Dialog dialog = click(home.findViewById(R.id.ImageButton_publicpiao));
		assertEquals(List.of("打听", "举报", "组团", "推荐", "搞笑", "娱乐"), offered(dialog));
		// An empty text is refused with a toast; nothing is posted, as the later count of one post
		// shows.
		submit(dialog, "组团", "");
		assertEquals("主题或者内容不能为空！！！", ShadowToast.getTextOfLatestToast());

		// Read before submitting, so exactly one reload can be pinned on the successful post.
		int reloads = shadowOf(web).getReloadInvocations();
		Dialog again = click(home.findViewById(R.id.ImageButton_publicpiao));
		assertEquals("操作成功！！！", toastAfter(() -> submit(again, "组团", "周末去长城")));
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
		assertTrue(homePage(USER).contains("【组团】周末去长城"));
		// Only one post exists, so the refused first attempt stored nothing.
		assertEquals(1, postIds(USER).size());
	}

	@Test
	public void repostSendsTheIdAndAnUnknownPostIsRefused() throws Exception {
		phone.login(USER, PASS);
		// bob's post is made directly over HTTP, and post() takes its id from bob's newest
		// republic link.
		long id = post("bob", "推荐", "颐和园的荷花");
		Dialog dialog = link(blog(null).findViewById(R.id.blog_WebView), "txke://piaoblog/republic/" + id);
		assertEquals("转发", ((Button) dialog.findViewById(R.id.bt_submit)).getText().toString());
		assertEquals("发布成功！！！", toastAfter(() -> submit(dialog, "", "同去")));
		// With an empty subject the repost keeps the original's subject, then the comment, the
		// repost marker, a link to bob's nickname and the original text.
		assertTrue(homePage(USER).matches("(?s).*【推荐】同去 //转发 <a [^>]*>小红</a>：颐和园的荷花.*"));

		Intent bobs = new Intent(phone.app, OtherHomePageAct.class).putExtra("username", "bob");
		OtherHomePageAct other = Robolectric.buildActivity(OtherHomePageAct.class, bobs).setup().get();
		// 999 names no post: the repost dialog still opens, but submitting gets the not-found
		// toast.
		Dialog gone = link(other.findViewById(R.id.WebView), "txke://piaoblog/republic/999");
		assertEquals("要转发的漂博不存在", toastAfter(() -> submit(gone, "", "")));
	}

	@Test
	public void myCenterPublishesAndDeletesOwnPostsOnlyAfterAsking() throws Exception {
		phone.login(USER, PASS);
		MyCenterAct center = Robolectric.buildActivity(MyCenterAct.class).setup().get();
		shadowOf(center).clickMenuItem(R.id.menu_sendpiao);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("操作成功！！！", toastAfter(() -> submit(dialog, "打听", "哪里有烤鸭")));
		// postIds lists newest first, so index 0 is the post just made; bob's post comes after it
		// and its id is read from bob's page.
		long mine = postIds(USER).get(0), bobs = post("bob", "搞笑", "迷路了");

		WebView web = center.findViewById(R.id.WebView);
		int reloads = shadowOf(web).getReloadInvocations();
		// A delete link only asks first; nothing is sent until the confirmation's positive button
		// is pressed.
		link(web, "txke://piaoblog/delete/" + mine);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除本条漂博？", shadowOf(ask).getMessage().toString());
		assertEquals("操作成功！！！", toastAfter(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
		assertFalse(homePage(USER).contains("哪里有烤鸭"));

		link(web, "txke://piaoblog/delete/" + bobs);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting bob's post is asked the same way, but the service refuses it and the post
		// survives.
		assertEquals("不能删除别人的漂博", toastAfter(() -> refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertTrue(homePage("bob").contains("迷路了"));
	}

	@Test
	public void blogKeepsHotTagsFreshAndItsPublishDialogOffersThem() throws Exception {
		phone.login(USER, PASS);
		post("bob", "登山", "香山红叶");
		// The hot-tag cache is kept per user under the files dir, named by
		// SResources.REC_HotTagList.
		File tags = new File(phone.app.getFilesDir(), USER + File.separator + SResources.REC_HotTagList);
		Piao_blogAct blog = blog(null);
		// With no cache, opening the blog fetches the tags in the background, so the file is
		// awaited.
		Phone.waitFor(tags::exists);
		assertTrue(read(tags).contains("<title>登山</title>"));
		shadowOf(blog).clickMenuItem(R.id.menu_public);
		// The publish dialog's subject drop-down offers the cached tags, here bob's only subject.
		assertEquals(List.of("登山"), offered(ShadowDialog.getLatestDialog()));

		String old = "<list><item><title>旧话题</title></item></list>";
		Files.writeString(tags.toPath(), old);
		// Dated three days back (3 * 24 * 3600 * 1000 = 259,200,000 ms), the cache counts as
		// stale, and opening the blog again rewrites it with current tags.
		tags.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		blog(null);
		Phone.waitFor(() -> read(tags).contains("登山"));

		// Written again without backdating, the file is fresh, so this time the blog keeps and
		// offers its stale content as it stands.
		Files.writeString(tags.toPath(), old);
		blog = blog(null);
		WebView web = blog.findViewById(R.id.blog_WebView);
		shadowOf(blog).clickMenuItem(R.id.menu_public);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(List.of("旧话题"), offered(dialog));
		assertEquals("发布成功！！！", toastAfter(() -> submit(dialog, "美食", "炸酱面")));
		// A successful publish reloads the blog's WebView once and leaves the fresh cache
		// untouched, while the post still reaches the home page.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(old, read(tags));
		assertTrue(homePage(USER).contains("【美食】炸酱面"));
	}

	@Test
	public void blogLoadsTheServicesLinkWithHeadsElseItsHome() throws Exception {
		HomePageAct home = phone.login(USER, PASS);
		// A list page on the service's own host, already with a query, as a view link carries it
		// after its prefix.
		String list = SResources.HOST_NAME + "/3g20/piao/getpiaolist.html?page=2";
		link(home.findViewById(R.id.WebView), "txke://piaoblog/view/" + list);
		// The home page does not open the blog itself; it starts PiaoAct with the blog tab and the
		// link as extras.
		Intent tabs = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(PiaoAct.class.getName(), tabs.getComponent().getClassName());
		assertEquals(SResources.PRODUCT_piaoblog, tabs.getStringExtra("tab"));
		assertEquals(list, tabs.getStringExtra("link"));
		// Robolectric's TabHost builds no tabs, so the blog opens here with the link PiaoAct passes on.
		Piao_blogAct blog = blog(list);
		String url = url(blog);
		// The header parameters are appended with & because the link already has a query: device
		// id and basic string first, the user name further on.
		assertTrue(url, url.startsWith(list + "&HTTP_X_UNIQUEID=" + Phone.IMEI + "&HTTP_X_BASICSTR="));
		assertTrue(url, url.contains("&HTTP_X_USERNAME=" + USER + "&"));

		String blogHome = SResources.HOST_NAME + SResources.LINK_KEuPiaoBlogSyXhtmlUrl + "?HTTP_X_UNIQUEID=";
		// A link on another host is not loaded; the blog falls back to its own home page, with ?
		// before the header parameters.
		assertTrue(url(blog("http://elsewhere.example" + SResources.LINK_KEuPiaoBlogSyXhtmlUrl)).startsWith(blogHome));
		shadowOf(blog).clickMenuItem(R.id.menu_update);
		// menu_update loads the blog home again, not the page last shown.
		assertTrue(url(blog).startsWith(blogHome));
	}

	@Test
	public void blogOpensPeoplesPagesAndServesItsBarAndMenu() throws Exception {
		phone.login(USER, PASS);
		Piao_blogAct blog = blog(null);
		WebView web = blog.findViewById(R.id.blog_WebView);
		// The fragment is the URL-encoded nickname, passed on as the nikename extra.
		link(web, "txke://personalhomepage/view/bob#%E5%B0%8F%E7%BA%A2");
		OtherHomePageAct other = phone.next(OtherHomePageAct.class);
		assertEquals("bob", other.getIntent().getStringExtra("username"));
		assertEquals("小红", other.getIntent().getStringExtra("nikename"));

		String first = url(blog), list = SResources.HOST_NAME + "/3g20/piao/getpiaolist.html";
		// An ordinary http link on the service host loads in the same WebView, with the headers
		// added after ?.
		link(web, list);
		assertTrue(url(blog).startsWith(list + "?HTTP_X_UNIQUEID="));
		// Robolectric's WebView loads nothing, so it is given the history the two pages would make.
		shadowOf(web).pushEntryToHistory(first);
		shadowOf(web).pushEntryToHistory(url(blog));
		MenueBar_extendView bar = blog.findViewById(R.id.mb);
		// Between them, buttons 1, 3 and 4 go back once, forward once and reload once, and the
		// cache is cleared along with its disk files.
		bar.getButton(1).performClick();
		bar.getButton(3).performClick();
		bar.getButton(4).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
		assertTrue(click(bar.getButton(2)) instanceof ChoiceDialog);

		shadowOf(blog).clickMenuItem(R.id.menu_recommend);
		Intent sms = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The recommendation SMS body ends with the user's own number.
		assertTrue(sms.getStringExtra("sms_body").endsWith(USER));
		shadowOf(blog).clickMenuItem(R.id.menu_help);
		assertEquals(blog.getString(R.string.help_blog),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchLoadsTheSearchPageByContentOrSubjectAndWantsAKey() throws Exception {
		phone.login(USER, PASS);
		Piao_blogAct blog = blog(null);
		// Search pages always carry the user name and page 1; the mode and key follow.
		String search = SResources.HOST_NAME + SResources.LINK_KEuPiaoSearchPiao + "?username=" + USER + "&page=1";
		search(blog, false, "长城");
		// Content search uses mode=0 and subject search mode=1; the key is URL-encoded.
		assertEquals(search + "&mode=0&key=%E9%95%BF%E5%9F%8E", url(blog));
		search(blog, true, "长城");
		assertEquals(search + "&mode=1&key=%E9%95%BF%E5%9F%8E", url(blog));
		search(blog, false, "");
		assertEquals("搜索关键字不能为空！！！", ShadowToast.getTextOfLatestToast());
		// An empty key gets a toast and loads nothing, so the last URL is still the subject
		// search.
		assertEquals(search + "&mode=1&key=%E9%95%BF%E5%9F%8E", url(blog));
	}

	@Test
	public void blogShowsAFailedRequest() throws Exception {
		phone.login(USER, PASS);
		Piao_blogAct blog = blog(null);
		// With the service stopped, the publish request fails and the toast ends with the
		// network-error text.
		phone.stop();
		shadowOf(blog).clickMenuItem(R.id.menu_public);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(toastAfter(() -> submit(dialog, "打听", "有人吗")).endsWith("网络有误，请确认网络设置正确或稍后重试"));
	}

	/** Opens the blog page as PiaoAct passes it a link (null: none). */
	private Piao_blogAct blog(String link) {
		Intent intent = new Intent(phone.app, Piao_blogAct.class);
		// Without a link extra the blog opens its own home page.
		if (link != null)
			intent.putExtra("link", link);
		return Robolectric.buildActivity(Piao_blogAct.class, intent).setup().get();
	}

	private static String url(Piao_blogAct blog) {
		return shadowOf((WebView) blog.findViewById(R.id.blog_WebView)).getLastLoadedUrl();
	}

	/** Follows a link of the page as its WebView hands it to the app; gives the newest dialog. */
	private static Dialog link(WebView web, String url) {
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		// Idling the main looper runs whatever the link posted, such as showing a dialog; if the
		// link opens none, an older dialog comes back.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog click(View button) {
		button.performClick();
		// Gives the newest dialog even when the click opened none.
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> offered(Dialog dialog) {
		// The subject box is the login_username AutoCompleteTextView these dialogs reuse; its
		// adapter holds the offered subjects.
		ListAdapter adapter = ((AutoCompleteTextView) dialog.findViewById(R.id.login_username)).getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	private static void submit(Dialog dialog, String subject, String text) {
		((EditText) dialog.findViewById(R.id.login_username)).setText(subject);
		((EditText) dialog.findViewById(R.id.et_comment)).setText(text);
		// Subject and text are set first; any check on them happens on this click.
		dialog.findViewById(R.id.bt_submit).performClick();
	}

	/** The search dialog from the blog's menu; the subject mode is picked from its drop-down. */
	private static void search(Piao_blogAct blog, boolean bySubject, String key) {
		shadowOf(blog).clickMenuItem(R.id.menu_searchpiao);
		Dialog dialog = ShadowDialog.getLatestDialog();
		AutoCompleteTextView mode = dialog.findViewById(R.id.login_username);
		// The mode box starts on content search, and item 1 of its adapter is subject search.
		assertEquals("搜索内容", mode.getText().toString());
		if (bySubject) {
			assertEquals("搜索主题", mode.getAdapter().getItem(1));
			mode.setText("搜索主题");
		}
		((EditText) dialog.findViewById(R.id.et_comment)).setText(key);
		dialog.findViewById(R.id.bt_submit).performClick();
		// The search load is posted to the main looper, so it is idled before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action and waits for the toast the app then shows. */
	private static String toastAfter(Runnable action) {
		// The count is compared rather than the text, so a toast repeating the last one's text
		// still counts as new.
		int shown = ShadowToast.shownToastCount();
		action.run();
		Phone.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A post the user writes from another phone; gives its id. */
	private long post(String user, String subject, String text) throws Exception {
		// Posted as user with mode=0 and an empty id; subject and text are URL-encoded.
		phone.http(SResources.LINK_KEuPiaoWriteUrl + "?mode=0&id=&subject=" + android.net.Uri.encode(subject)
				+ "&topic=" + android.net.Uri.encode(text), user);
		// Relies on postIds listing newest first, so index 0 is the post just written.
		return postIds(user).get(0);
	}

	private String homePage(String user) throws Exception {
		return phone.http(SResources.LINK_KEuUpdateHomePageUrl, user);
	}

	/** The ids of the posts on the user's home page, newest first. */
	private List<Long> postIds(String user) throws Exception {
		List<Long> ids = new ArrayList<>();
		// Every post carries a republic link with its numeric id, collected in page order.
		Matcher m = Pattern.compile("txke://piaoblog/republic/(\\d+)").matcher(homePage(user));
		while (m.find())
			ids.add(Long.parseLong(m.group(1)));
		return ids;
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// A missing or unreadable file reads as empty, so waitFor conditions can poll before
			// the file exists.
			return "";
		}
	}
}
