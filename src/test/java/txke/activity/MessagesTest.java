/*
 * Robolectric tests drive the message centre Message_mainAct and the conversation screen
 * MessageContentAct against the Phone rule's service. setUp registers ME and signs the phone in by
 * saving only its Username, registers FRIEND and STRANGER, and sends a friend request for ME,
 * after which FRIEND appears in the centre's friend group. Messages are posted as raw XML by send.
 * Each test then compares three views of the result: the centre's expandable list, read through
 * rows and line; the XML files stored under dir; and what the service holds, read through
 * received. In the centre's list, group 0 holds the system row followed by friends, and group 1
 * holds strangers.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * ME is the signed-in user, FRIEND becomes ME's friend in setUp, and STRANGER is registered
	 * but not a friend.
	 */
	static final String ME = "13900000001", FRIEND = "13900000002", STRANGER = "13900000003";
	@Rule
	public final Phone phone = new Phone();
	/**
	 * ME's own folder under the app's files directory, ending with a separator so that file names
	 * can be appended directly.
	 */
	String dir;

	@Before
	public void setUp() throws Exception {
		// ME must be registered and saved as the current user before the centre or any
		// conversation is opened.
		signIn(phone, ME);
		phone.register(FRIEND, "pw", "小李", "男");
		phone.register(STRANGER, "pw", "老王", "男");
		phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=0", FRIEND);
		dir = phone.app.getFilesDir() + File.separator + ME + File.separator;
	}

	@Test
	public void centreListsFriendsThenStrangersWithUnreadCountsAndStoresTheMessages() throws Exception {
		// FRIEND's status note is expected to follow the unread count in FRIEND's row.
		phone.http(SResources.LINK_KEuSetMyStatus + "?condition=4&note=" + Uri.encode("在路上"), FRIEND);
		send(phone, FRIEND, ME, "明天见");
		send(phone, FRIEND, ME, "带伞");
		send(phone, STRANGER, ME, "你好");
		// Messages from admin go to the system row, not to a friend or stranger row.
		send(phone, "admin", ME, "欢迎");
		phone.register("13900000004", "pw", "阿张", "女");
		send(phone, "13900000004", ME, "在吗");
		Message_mainAct centre = openCentre();
		// The five unread messages split into 3 for friends (2 from FRIEND and 1 from admin) and 2
		// for strangers (1 from STRANGER and 1 from the newly registered user).
		assertEquals("未读私信：5封", text(centre, R.id.TextView_msgcount));
		assertEquals("好友列表(3封未读)", line(centre.mAdapter.getGroupView(0, false, null, null), android.R.id.text1));
		assertEquals("陌生人列表(2封未读)", line(centre.mAdapter.getGroupView(1, false, null, null), android.R.id.text1));
		assertEquals(List.of("系统信息|您有1条系统未读信息！", "小李|您有2条未读信息！在路上"), rows(centre, 0));
		assertEquals(List.of("老王|您有1条未读信息！", "阿张|您有1条未读信息！"), rows(centre, 1));

		assertTrue(FileEngine.read(dir + "message_firendlist.xml").contains("<id>" + FRIEND + "</id>"));
		assertTrue(FileEngine.read(dir + "message_" + FRIEND + ".xml").matches(".*<content>明天见</content>.*<content>带伞</content>.*"));
		assertTrue(FileEngine.read(dir + "message_admin.xml").contains("<content>欢迎</content>"));
		// The stranger list file is flat id:nickname pairs with no XML root, and the later sender
		// comes first.
		assertEquals("<id>13900000004:阿张</id><id>" + STRANGER + ":老王</id>", FileEngine.read(dir + "message_strangerlist"));
	}

	@Test
	public void refreshAndReceiveAskOnlyForMessagesNewerThanTheSavedTs() throws Exception {
		send(phone, FRIEND, ME, "一");
		Message_mainAct centre = openCentre();
		send(phone, STRANGER, ME, "二");
		// Button 2 of m_bar refreshes; it only fetches messages newer than the saved ts, so the
		// count grows by one and nothing is counted twice.
		centre.m_bar.getButton(2).performClick();
		Phone.waitFor(() -> text(centre, R.id.TextView_msgcount).equals("未读私信：2封"));
		send(phone, STRANGER, ME, "三");
		shadowOf(centre).clickMenuItem(R.id.menu_resivenewmsg);
		Phone.waitFor(() -> text(centre, R.id.TextView_msgcount).equals("未读私信：3封"));
		// After both fetches, STRANGER still takes up a single row.
		assertEquals(List.of("老王|您有1条未读信息！"), rows(centre, 1));
		// Both fetched messages are stored once each, in the order they were sent.
		assertTrue(FileEngine.read(dir + "message_" + STRANGER + ".xml").matches(".*<content>二</content>.*<content>三</content>.*"));
	}

	@Test
	public void unreachableServiceShowsTheStoredFriendList() throws Exception {
		// The first opening fetches the friend list and stores it; the service is stopped only
		// after that.
		openCentre().finish();
		phone.stop();
		Message_mainAct centre = openCentre();
		assertEquals("exception!网络有误，请确认网络设置正确或稍后重试", ShadowToast.getTextOfLatestToast());
		// Loaded from the stored file, friend rows show no unread text, and the system row names
		// its recipient.
		assertEquals(List.of("系统信息|系统收件人：admin", "小李|"), rows(centre, 0));
	}

	@Test
	public void tappingAFriendOpensTheConversationWhereSentMessagesAreStoredAsMine() throws Exception {
		// The text carries XML escapes for <, > and &, which the conversation must show decoded.
		send(phone, FRIEND, ME, "明天见 &lt;8点&gt; &amp; 带伞");
		Message_mainAct centre = openCentre();
		tap(centre, 0, 1);
		// Opening the conversation marks its messages read, so the centre's count drops to 0
		// before the new screen is even checked.
		assertEquals("未读私信：0封", text(centre, R.id.TextView_msgcount));
		MessageContentAct talk = phone.next(MessageContentAct.class);
		assertTrue(talk.getIntent().getBooleanExtra("isfriend", false));
		assertEquals("小李", text(talk, R.id.message_from));
		assertEquals(List.of("小李|明天见 <8点> & 带伞"), rows(talk));

		((TextView) talk.findViewById(R.id.et_message_input)).setText("好的");
		talk.findViewById(R.id.message_send).performClick();
		Phone.waitFor(() -> "私信已发送给小李".equals(ShadowToast.getTextOfLatestToast()));
		// The row added just after sending shows the sender label with a trailing space, while
		// rows reloaded from the file do not (compare the reopened screen below).
		assertEquals(List.of("小李|明天见 <8点> & 带伞", "我 |好的"), rows(talk));
		assertEquals(2, ((ListView) talk.findViewById(R.id.list_message_content)).getCount());
		assertEquals("", text(talk, R.id.et_message_input));
		assertTrue(received(FRIEND).contains("<content>好的</content>"));
		// A second screen built from the same intent reads the stored conversation, which now
		// includes the sent message.
		MessageContentAct again = Robolectric.buildActivity(MessageContentAct.class, talk.getIntent()).setup().get();
		assertEquals(List.of("小李|明天见 <8点> & 带伞", "我|好的"), rows(again));
	}

	@Test
	public void conversationRefusesAnEmptyTextAndOneself() {
		// An empty text is refused before any request, so the toast is read at once.
		openTalk(FRIEND, false).findViewById(R.id.message_send).performClick();
		assertEquals("输入内容为空！！！", ShadowToast.getTextOfLatestToast());
		// ME writing to ME is refused locally and adds no row.
		MessageContentAct self = openTalk(ME, false);
		((TextView) self.findViewById(R.id.et_message_input)).setText("喂");
		self.findViewById(R.id.message_send).performClick();
		assertEquals("不能给自己发私信！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(self).size());
	}

	@Test
	public void centreTopRowSendsToAUserButNotToOneself() throws Exception {
		Message_mainAct centre = openCentre();
		((TextView) centre.findViewById(R.id.AutoCompleteTextView_msgsend)).setText(STRANGER);
		((TextView) centre.findViewById(R.id.EditText_messagetext)).setText("在吗");
		centre.findViewById(R.id.ImageButton_sendmsg).performClick();
		Phone.waitFor(() -> "私信已发送给老王".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(received(STRANGER).contains("<content>在吗</content>"));
		((TextView) centre.findViewById(R.id.AutoCompleteTextView_msgsend)).setText("小李");     // a friend picked from the list
		centre.findViewById(R.id.ImageButton_sendmsg).performClick();
		Phone.waitFor(() -> "私信已发送给小李".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(received(FRIEND).contains("<content>在吗</content>"));
		((TextView) centre.findViewById(R.id.AutoCompleteTextView_msgsend)).setText(ME);
		centre.findViewById(R.id.ImageButton_sendmsg).performClick();
		assertEquals("不能给自己发私信！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendDialogTakesAFriendsNicknameAndRefusesOthers() throws Exception {
		Message_mainAct centre = openCentre();
		Dialog dialog = sendDialog(centre, "小李", "路上小心");
		Phone.waitFor(() -> "私信已发送给小李".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send closes the dialog, while the refused nickname below leaves it open.
		assertFalse(dialog.isShowing());
		assertTrue(received(FRIEND).contains("<content>路上小心</content>"));
		assertTrue(sendDialog(centre, "老王", "你好").isShowing());
		assertEquals("您输入的昵称不在好友列表中，可以通过“搜索用户”发送私信或加为好友", ShadowToast.getTextOfLatestToast());
		sendDialog(centre, "", "你好");
		assertEquals("用户名或私信内容不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addingAStrangerFromTheCentreMakesThemAFriend() throws Exception {
		send(phone, STRANGER, ME, "你好");
		Message_mainAct centre = openCentre();
		// The saved ts is noted to prove that adding a friend does not move it.
		String ts = savedTs();
		contextItem(centre, 1, 0, "添加好友");
		Phone.waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		// After the add, STRANGER moves from group 1 to the end of the friend group.
		assertEquals(List.of("系统信息|系统收件人：admin", "小李|", "老王|"), rows(centre, 0));
		assertEquals(0, rows(centre, 1).size());
		assertBefriended();
		assertEquals(ts, savedTs());
		send(phone, STRANGER, ME, "再见");
		shadowOf(centre).clickMenuItem(R.id.menu_resivenewmsg);
		Phone.waitFor(() -> FileEngine.read(dir + "message_" + STRANGER + ".xml").contains("再见"));
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus 1
		// counts occurrences; 1 means the earlier message was kept once, not stored again when the
		// list changed.
		assertEquals(1, FileEngine.read(dir + "message_" + STRANGER + ".xml").split("<content>你好</content>", -1).length - 1);
		// The count is 2: the earlier unread message plus the one just fetched.
		assertEquals("未读私信：2封", text(centre, R.id.TextView_msgcount));
	}

	@Test
	public void addingAStrangerFromTheConversationMenuMakesThemAFriend() throws Exception {
		send(phone, STRANGER, ME, "你好");
		tap(openCentre(), 1, 0);
		MessageContentAct talk = phone.next(MessageContentAct.class);
		// A conversation opened from the stranger group carries isfriend false.
		assertFalse(talk.getIntent().getBooleanExtra("isfriend", true));
		assertEquals(List.of("老王|你好"), rows(talk));
		shadowOf(talk).clickMenuItem(R.id.menu_friend_add);
		Phone.waitFor(() -> "恭喜您，添加好友成功！！！".equals(ShadowToast.getTextOfLatestToast()));
		assertBefriended();
		shadowOf(talk).clickMenuItem(R.id.menu_userinfo);
		Intent page = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(OtherHomePageAct.class.getName(), page.getComponent().getClassName());
		assertEquals(STRANGER, page.getStringExtra("username"));
	}

	@Test
	public void addingSomeoneWhoIsAlreadyAFriendShowsTheServiceText() throws Exception {
		send(phone, STRANGER, ME, "你好");
		Message_mainAct centre = openCentre();
		// STRANGER befriends ME at the service after the centre has loaded, so the centre still
		// lists STRANGER as a stranger.
		phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=0", STRANGER);
		contextItem(centre, 1, 0, "添加好友");
		Phone.waitFor(() -> "你们已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
		// A refused add leaves STRANGER in the stranger group.
		assertEquals(List.of("老王|您有1条未读信息！"), rows(centre, 1));
		// The toast is reset so that the next wait cannot be met by the identical toast already
		// shown.
		ShadowToast.reset();
		shadowOf(openTalk(STRANGER, false)).clickMenuItem(R.id.menu_friend_add);
		Phone.waitFor(() -> "你们已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deletingAFriendAsksThenDropsTheRowAndTheirMessages() throws Exception {
		send(phone, FRIEND, ME, "明天见");
		Message_mainAct centre = openCentre();
		contextItem(centre, 0, 1, "查看好友信息");
		// The view-info item starts an activity with FRIEND's number as the username extra.
		assertEquals(FRIEND, shadowOf(phone.app).getNextStartedActivity().getStringExtra("username"));
		contextItem(centre, 0, 1, "删除该好友");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这位好友？", shadowOf(ask).getMessage().toString());
		// The button is clicked without idling the looper; waiting for the toast covers the delete
		// request.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("系统信息|系统收件人：admin"), rows(centre, 0));
		assertFalse(new File(dir + "message_" + FRIEND + ".xml").exists());
		assertFalse(FileEngine.read(dir + "message_firendlist.xml").contains(FRIEND));
		// A mode=3 request lists ME's friends at the service, so the delete must also have reached
		// the service.
		assertFalse(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=3", ME).contains(FRIEND));
	}

	@Test
	public void deletingAConversationAndAllStrangersRemovesTheirMessages() throws Exception {
		send(phone, FRIEND, ME, "明天见");
		send(phone, STRANGER, ME, "你好");
		Message_mainAct centre = openCentre();
		MessageContentAct talk = openTalk(FRIEND, true);
		shadowOf(talk).clickMenuItem(R.id.menu_del_message);
		// Deleting the conversation empties the open list and also removes the stored file.
		assertEquals(0, ((ListView) talk.findViewById(R.id.list_message_content)).getCount());
		assertFalse(new File(dir + "message_" + FRIEND + ".xml").exists());
		shadowOf(centre).clickMenuItem(R.id.menu_delallstrangers);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(centre, 1).size());
		assertFalse(new File(dir + "message_" + STRANGER + ".xml").exists());
		// A newly opened centre still shows no strangers, so the deletion was saved and not only
		// shown.
		assertEquals(0, rows(openCentre(), 1).size());
	}

	@Test
	public void otherScreensOpenTheConversationWithTheExtrasItReads() throws Exception {
		// OtherHomePageAct reads the username and nikename extras, and its send-message item
		// passes them to the conversation.
		Intent intent = new Intent(phone.app, OtherHomePageAct.class).putExtra("username", FRIEND).putExtra("nikename", "小李");
		OtherHomePageAct page = Robolectric.buildActivity(OtherHomePageAct.class, intent).setup().get();
		shadowOf(page).clickMenuItem(R.id.menu_sendmsg);
		assertStrangerTalk(FRIEND, "小李");
		// A sendmsg link names the user in the path and the encoded nickname after the #; the
		// conversation it opens is a stranger one.
		follow(page.findViewById(R.id.WebView), "txke://piaomsg/sendmsg/" + STRANGER + "#" + Uri.encode("老王"));
		assertStrangerTalk(STRANGER, "老王");

		intent = new Intent(phone.app, MyCenterAct.class).putExtra("link", phone.service.baseUrl() + SResources.LINK_KEuGetMyFriends);
		MyCenterAct mine = Robolectric.buildActivity(MyCenterAct.class, intent).setup().get();
		follow(mine.findViewById(R.id.WebView), "txke://personalhomepage/actionlist/" + FRIEND + "#" + Uri.encode("小李"));
		// Item 4 of the action-list dialog opens a conversation, again with isfriend false even
		// though FRIEND is a friend.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertStrangerTalk(FRIEND, "小李");
	}

	/** Makes the account and signs this phone in as it, as LoginAct leaves it. */
	static void signIn(Phone phone, String user) throws Exception {
		// Registers with password pw and saves only the Username under its resource key; no login
		// request is made and no password is stored.
		phone.register(user, "pw", "我", "男");
		phone.settings().edit()
				.putString(phone.app.getString(R.string.Username), user).commit();
	}

	/** A message from one user to another, sent from the sender's phone. */
	static void send(Phone phone, String from, String to, String text) throws Exception {
		// The X_Username header names the sender to the service, since no login is made for from.
		HttpURLConnection c = (HttpURLConnection) new URL(phone.service.baseUrl()
				+ SResources.LINK_KEuMessageSubmmitUrl).openConnection();
		c.setRequestProperty("X_Username", from);
		// setDoOutput makes HttpURLConnection send the body as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(("<message><from>" + from + "</from><to>" + to
				+ "</to><created>2010-05-01 10:00:00</created><content>" + text + "</content></message>").getBytes("UTF-8"));
		// Reading the reply also completes the request, and the reply must start with the sent
		// text, or the message was not accepted.
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").startsWith("私信已发送"));
	}

	/** What the service holds for the user. */
	private String received(String user) throws Exception {
		// ts=0 asks for every message the service holds for the user, not only the newer ones.
		return phone.http(SResources.LINK_KEuMessageTaoBaoMsgUrl + "?ts=0", user);
	}

	/** The ts of the newest fetched messages, as the centre saves it. */
	private String savedTs() {
		// The ts is kept in ME's own settings file under the messagets key, and is empty when none
		// has been saved.
		return phone.settings(ME).getString(phone.app.getString(R.string.messagets), "");
	}

	/**
	 * A befriended STRANGER shows up in three places: in the stored friend list, as an emptied
	 * stranger list file, and in the service's friend list.
	 */
	private void assertBefriended() throws Exception {
		assertTrue(FileEngine.read(dir + "message_firendlist.xml").contains("<id>" + STRANGER + "</id>"));
		assertEquals("", FileEngine.read(dir + "message_strangerlist"));
		assertTrue(phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=3", ME).contains("<id>" + STRANGER + "</id>"));
	}

	private void assertStrangerTalk(String user, String nickname) {
		MessageContentAct talk = phone.next(MessageContentAct.class);
		assertEquals(user, talk.getIntent().getStringExtra("user"));
		assertFalse(talk.getIntent().getBooleanExtra("isfriend", true));
		assertEquals(nickname, text(talk, R.id.message_from));
	}

	private static Message_mainAct openCentre() {
		Message_mainAct centre = Robolectric.buildActivity(Message_mainAct.class).setup().get();
		// The centre builds its adapter only after its first load, so the helper waits until the
		// list can be read.
		Phone.waitFor(() -> centre.mAdapter != null);
		return centre;
	}

	private MessageContentAct openTalk(String user, boolean friend) {
		Intent intent = new Intent(phone.app, MessageContentAct.class).putExtra("user", user).putExtra("isfriend", friend);
		return Robolectric.buildActivity(MessageContentAct.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows of one group of the centre's list, as title|second line. */
	private static List<String> rows(Message_mainAct centre, int group) {
		List<String> rows = new ArrayList<>();
		// getChildView is called with null parents, which gives a newly inflated row for each
		// child.
		for (int i = 0; i < centre.mAdapter.getChildrenCount(group); i++)
			rows.add(line(centre.mAdapter.getChildView(group, i, false, null, null), R.id.ItemTitle, R.id.ItemLianghao));
		return rows;
	}

	/** The conversation's rows, as who|content. */
	private static List<String> rows(MessageContentAct talk) {
		ListView list = talk.findViewById(R.id.list_message_content);
		List<String> rows = new ArrayList<>();
		// Rows come straight from the adapter, so every row counts, whether or not it is on
		// screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(line(list.getAdapter().getView(i, null, list), R.id.ItemTitleFrom, R.id.ItemContent));
		return rows;
	}

	/** The texts of a row's views, joined by |. */
	private static String line(View row, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int id : ids)
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		return String.join("|", texts);
	}

	private static void tap(Message_mainAct centre, int group, int child) {
		ExpandableListView list = centre.m_multyList;
		// A child has a flat list position only when its group is expanded.
		list.expandGroup(group);
		// No view is passed, so the click listener gets null and must rely on the position alone.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Long-presses a row and picks the context menu item with this title. */
	private static void contextItem(Message_mainAct centre, int group, int child, String title) {
		ExpandableListView list = centre.m_multyList;
		list.expandGroup(group);
		// The children must be laid out, or getChildAt below would find no view for the row.
		Phone.waitFor(() -> list.getChildCount() > 0 && !list.isLayoutRequested());
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// getChildAt counts only visible rows, so the flat position is shifted by the first
		// visible one.
		list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition()));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
	}

	private static Dialog sendDialog(Message_mainAct centre, String nickname, String text) {
		centre.findViewById(R.id.ImageButton_senddialog).performClick();
		// The send dialog is a plain Dialog, so it is read through ShadowDialog and not
		// ShadowAlertDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.AutoCompleteTextView_msgsend)).setText(nickname);
		((TextView) dialog.findViewById(R.id.EditText_messagetext)).setText(text);
		dialog.findViewById(R.id.ImageButton_sendmsg).performClick();
		return dialog;
	}

	private static void follow(WebView web, String url) {
		// Calls the page's WebViewClient directly, the same way the WebView would when a link is
		// tapped, without loading anything.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}
}
