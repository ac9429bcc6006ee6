/*
 * Robolectric tests for the notice flow. Logging in starts NotifyingService, which fetches the
 * user's notice list, merges new notices in front of those already kept in the per-user
 * notifylist.xml, and shows them one at a time in the status bar. NotifyCenterAct lists that file,
 * clears the bar, and deletes the file on clear. Each test signs ME in and registers FRIEND first,
 * then builds server-side state with phone.http calls made as one user or the other before
 * starting the service or activity. The stored list tag carries systs and perts attributes, which
 * are compared against the notifysysts and notifyperts settings.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import txke.Phone;
import txke.engine.FileEngine;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	/**
	 * Both names come from MessagesTest, so its signIn and send helpers act on the same accounts.
	 */
	static final String ME = MessagesTest.ME, FRIEND = MessagesTest.FRIEND;
	@Rule
	public final Phone phone = new Phone();
	String file;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		MessagesTest.signIn(phone, ME);
		phone.register(FRIEND, "pw", "小李", "男");
		// The notice file sits in a per-user directory under the app's files dir; the service
		// writes it and every test reads or writes it.
		file = phone.app.getFilesDir() + File.separator + ME + File.separator + "notifylist.xml";
		nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void homePageStartsTheService() throws Exception {
		phone.login(ME, "pw");
		Intent started = shadowOf(phone.app).getNextStartedService();
		assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void serviceKeepsOnlyNewNoticesInFrontAndShowsEachInTurnUntilDestroyed() throws Exception {
		// Two notices exist before the snapshot: a message from admin and FRIEND's follow.
		MessagesTest.send(phone, "admin", ME, "欢迎");
		phone.http(SResources.LINK_KEuPiaoFollowUrl + "?mode=0&id=" + ME, FRIEND);
		String seen = notices();
		FileEngine.write(file, seen, false);
		// The service resumes from these settings, so they are set to the snapshot's own
		// attributes; without this the saved notices would count as new again.
		phone.settings(ME).edit().putString("notifysysts", attribute(seen, "systs"))
				.putString("notifyperts", attribute(seen, "perts")).commit();
		// These come after the snapshot: a friend request, then a private message, the newest.
		phone.http(SResources.LINK_KEuPiaoFriendUrl + "?id=" + ME + "&mode=0", FRIEND);
		MessagesTest.send(phone, FRIEND, ME, "你好");

		// create() alone runs onCreate, which starts the work; the file is then awaited because
		// that work does not finish on the test thread.
		ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
		Phone.waitFor(() -> FileEngine.read(file).contains("小李给您发来一封私信"));
		String stored = FileEngine.read(file);
		// The merged file keeps the snapshot's systs marker but takes perts from the settings the
		// service has advanced, and opens with the newest notice, the message.
		assertTrue(stored, stored.startsWith("<list systs=\"" + attribute(seen, "systs") + "\" perts=\""
				+ phone.settings(ME).getString("notifyperts", "") + "\"><item><body>小李给您发来一封私信</body>"));
		// New notices sit before old ones: the friend request precedes the admin message saved in
		// the snapshot.
		assertTrue(stored, stored.indexOf("小李加您为好友") < stored.indexOf("系统消息给您发来一封私信"));
		// Each saved notice appears exactly once, so merging did not duplicate what was already
		// stored.
		assertEquals(stored.indexOf("关注了您"), stored.lastIndexOf("关注了您"));
		assertEquals(stored.indexOf("系统消息"), stored.lastIndexOf("系统消息"));

		// The notification uses R.layout.homepage as its id, so each notice shown replaces the one
		// before instead of adding another.
		Phone.waitFor(() -> shadowOf(nm).getNotification(R.layout.homepage) != null);
		Notification shown = shadowOf(nm).getNotification(R.layout.homepage);
		assertEquals("小李给您发来一封私信", shown.tickerText.toString());
		assertEquals(R.drawable.notify, shown.icon);
		assertArrayEquals(new long[] {1000, 1000, 1000}, shown.vibrate);
		assertEquals(NotifyCenterAct.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// The next notice replaces the first only after a while, which is why the ticker text is
		// polled rather than checked once.
		Phone.waitFor(() -> "小李加您为好友".equals(shadowOf(nm).getNotification(R.layout.homepage).tickerText.toString()));

		// Destroying the service must leave no notification behind; stopping itself is awaited
		// rather than asserted at once.
		service.destroy();
		assertEquals(0, shadowOf(nm).size());
		Phone.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceDropsAStoredListOlderThanTwelveHours() throws Exception {
		FileEngine.write(file, "<list systs=\"\" perts=\"\"><item><body>旧通知</body></item></list>", false);
		// Thirteen hours back, one past the twelve-hour limit: 13 * 3600 * 1000 = 46,800,000 ms.
		new File(file).setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
		MessagesTest.send(phone, FRIEND, ME, "你好");
		ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
		Phone.waitFor(() -> FileEngine.read(file).contains("小李给您发来一封私信"));
		// The stale item is gone, so the service wrote a fresh list instead of merging into the
		// old one.
		assertFalse(FileEngine.read(file).contains("旧通知"));
		service.destroy();
	}

	@Test
	public void centreListsStoredNoticesClearsTheBarAndEmptiesOnClear() throws Exception {
		storeNotices();
		// A notification is posted first so the test can see that opening the centre cancels it.
		nm.notify(R.layout.homepage, new Notification());
		NotifyCenterAct centre = Robolectric.buildActivity(NotifyCenterAct.class).setup().get();
		assertEquals(0, shadowOf(nm).size());
		// Items come in stored order, newest first: the message sent after the follow heads the
		// list.
		assertEquals(List.of("小李给您发来一封私信", "小李关注了您"), items(centre));

		// Clearing empties the adapter and deletes the file itself, not only its contents.
		shadowOf(centre).clickMenuItem(R.id.menu_clear_notifies);
		assertEquals(0, items(centre).size());
		assertFalse(new File(file).exists());
	}

	@Test
	public void tappingANoticeOpensTheMessageCentreOrTheUsersPage() throws Exception {
		storeNotices();
		NotifyCenterAct centre = Robolectric.buildActivity(NotifyCenterAct.class).setup().get();
		ListView list = centre.findViewById(R.id.lv_notify);
		// Item 0 is the message notice; it opens the message centre with from set to notifycenter,
		// and that screen's bar button 1 then finishes it.
		list.performItemClick(null, 0, 0);
		Message_mainAct messages = phone.next(Message_mainAct.class);
		assertEquals("notifycenter", messages.getIntent().getStringExtra("from"));
		messages.m_bar.getButton(1).performClick();
		assertTrue(messages.isFinishing());

		// Item 1, the follow, opens the follower's page with their user name and nickname as
		// extras.
		list.performItemClick(null, 1, 0);
		Intent page = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(OtherHomePageAct.class.getName(), page.getComponent().getClassName());
		assertEquals(FRIEND, page.getStringExtra("username"));
		assertEquals("小李", page.getStringExtra("nikename"));
	}

	/** A follow and a message make two notices, stored as the service stores a first reply. */
	private void storeNotices() throws Exception {
		phone.http(SResources.LINK_KEuPiaoFollowUrl + "?mode=0&id=" + ME, FRIEND);
		MessagesTest.send(phone, FRIEND, ME, "你好");
		FileEngine.write(file, notices(), false);
	}

	private String notices() throws Exception {
		// Requested as ME; the reply is the list document whose systs and perts attributes
		// attribute() reads.
		return phone.http(SResources.LINK_KEuGetNotifylistUrl + "?username=" + ME, ME);
	}

	private static String attribute(String list, String name) {
		// Keeps only the named attribute of the opening list tag. For <list systs="5"
		// perts="7"><item>… and the name perts, the whole text matches and is replaced by 7. If
		// the attribute is missing nothing matches and the text comes back unchanged; (?s) lets .*
		// cross line breaks.
		return list.replaceAll("(?s)^<list[^>]* " + name + "=\"([^\"]*)\".*", "$1");
	}

	private static List<String> items(NotifyCenterAct centre) {
		ListView list = centre.findViewById(R.id.lv_notify);
		List<String> items = new ArrayList<>();
		// Each adapter item goes through String.valueOf, so the list holds what the items print
		// as: the notice bodies.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		return items;
	}
}
