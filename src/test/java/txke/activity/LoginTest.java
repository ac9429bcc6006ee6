/*
 * Robolectric tests drive LoginAct and HomePageAct against the service held by the Phone rule,
 * checking toasts, dialogs, started activities, shared preferences and the files kept under the
 * user's folder. Accounts are made with register, which sends the registration request straight to
 * the service and takes the lianghao out of the reply. Logins go through login, which builds a
 * fresh LoginAct, fills both fields, optionally clicks one checkbox and presses the login button.
 * Dialog buttons are pressed through press, which idles the main looper so the listener has run
 * before anything is asserted. Results that arrive from the network are awaited with
 * Phone.waitFor, and HttpThread.x_sid is read as static state to follow which session is current.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.engine.FileEngine;
import txke.engine.HttpThread;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * JUnit makes a new test instance per test, so every test gets its own Phone and starts
	 * without accounts, settings or files left by another test.
	 */
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void loginByLianghaoSavesTheUserAndOpensTheHomePage() throws Exception {
		// The returned lianghao is what the settings and the stored XML files are later expected
		// to hold.
		String lianghao = register("13900000001", "secret");
		// Box 0 clicks no checkbox, so the remember-password box stays unticked and the password
		// must not be kept.
		LoginAct login = login(lianghao, "secret", 0);
		// phone.next returns the activity the login started, which only happens after the service
		// accepted the name and password.
		HomePageAct home = phone.next(HomePageAct.class);

		assertTrue(login.isFinishing());
		assertEquals("小王", ((TextView) home.findViewById(R.id.TextView_home_username)).getText().toString());
		// Settings are checked twice: the default file keeps the last login, and
		// settings("13900000001") is a file of its own named after the phone number.
		assertEquals("13900000001", phone.settings().getString("Username", ""));
		assertEquals("", phone.settings().getString("Password", ""));       // not to be remembered
		assertEquals("", phone.settings("13900000001").getString("Password", ""));
		assertEquals(lianghao, phone.settings().getString("Lianghao", ""));
		assertEquals(lianghao, phone.settings("13900000001").getString("Lianghao", ""));
		// The login path leaves LoginAct.versionStr behind, and its force field must be 0 for the
		// app to carry on to the home page.
		assertTrue(LoginAct.versionStr.endsWith(";force=0"));
		// Each user's files live in a folder named after the phone number under the app's files
		// directory.
		String dir = phone.app.getFilesDir() + "/13900000001/";
		assertTrue(FileEngine.read(dir + "userinfo.xml").contains("靓号：" + lianghao));
		assertTrue(FileEngine.read(dir + "homepage.xml").contains("小王　靓号：" + lianghao));
		// the session the service opened is the user's
		assertTrue(phone.http(SResources.LINK_KEuUpdateHomePageUrl + "?HTTP_X_SID=" + HttpThread.x_sid, null)
				.contains("小王　靓号："));
	}

	@Test
	public void loginRefusesMissingInputAndAWrongPassword() throws Exception {
		register("13900000002", "secret");
		// Empty fields are refused before any request goes out, so the toast can be read at once
		// without waiting.
		LoginAct login = login("", "", 0);
		assertEquals("用户名不能为空！！！", ShadowToast.getTextOfLatestToast());
		login = login("13900000002", "", 0);
		assertEquals("密码不能为空！！！", ShadowToast.getTextOfLatestToast());
		// A wrong password is only refused by the service, so the toast arrives asynchronously and
		// must be waited for.
		login = login("13900000002", "wrong", 0);
		Phone.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}

	@Test
	public void automaticLoginHappensUnlessComingFromLogOff() throws Exception {
		register("13900000003", "secret");
		// Ticking autologin also ticks remember-password, which the next line checks.
		LoginAct login = login("13900000003", "secret", R.id.autologin);
		assertTrue(checked(login, R.id.rempassword));
		HomePageAct home = phone.next(HomePageAct.class);
		// Logging off must finish the home page and also stop NotifyingService.
		shadowOf(home).clickMenuItem(R.id.menu_logoff);
		assertTrue(home.isFinishing());
		assertEquals(NotifyingService.class.getName(),
				shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		// The session id is kept so the test can later tell whether a new login took place.
		String sid = HttpThread.x_sid;
		LoginAct again = phone.next(LoginAct.class);
		// The LoginAct started on log-off carries from=homepage; it refills the saved name and
		// password but does not log in by itself.
		assertEquals("homepage", again.getIntent().getStringExtra("from"));
		assertEquals("13900000003", text(again, R.id.login_username));
		assertEquals("secret", text(again, R.id.login_password));
		assertTrue(checked(again, R.id.autologin));
		assertEquals(sid, HttpThread.x_sid);      // login() would have cleared it

		// A LoginAct opened without that extra logs in on its own with the saved details, reaching
		// the home page with a new session id.
		Robolectric.buildActivity(LoginAct.class).setup();
		phone.next(HomePageAct.class);
		assertNotEquals(sid, HttpThread.x_sid);
	}

	@Test
	public void dropDownListsEarlierUsersAndRestoresTheirSettings() throws Exception {
		register("13900000004", "first");
		register("13900000005", "second");
		// The first login ticks remember-password, so this user's password is kept and the box
		// state is saved with it.
		login("13900000004", "first", R.id.rempassword);
		phone.next(HomePageAct.class);
		login("13900000005", "second", R.id.rempassword);          // unticks it again
		phone.next(HomePageAct.class);

		// A fresh LoginAct shows the last user, with an empty password because that user's box was
		// unticked.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertEquals("13900000005", text(login, R.id.login_username));
		assertEquals("", text(login, R.id.login_password));
		AutoCompleteTextView name = login.findViewById(R.id.login_username);
		Phone.waitFor(() -> name.getAdapter().getCount() == 1);   // filtered by the name shown
		name.setText("");
		// Clearing the name removes the filter, so both saved users are offered.
		Phone.waitFor(() -> name.getAdapter().getCount() == 2);
		login.findViewById(R.id.ib_showlist).performClick();
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Picking the first row restores 13900000004's name, saved password and ticked box, as the
		// asserts below show.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("13900000004", text(login, R.id.login_username));
		assertEquals("first", text(login, R.id.login_password));
		assertTrue(checked(login, R.id.rempassword));
	}

	@Test
	public void findUserShowsThisPhonesSavedLoginOrSaysThereIsNone() {
		// No Username has been saved yet, so confirming find-user can only produce the not-found
		// toast.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.menu_finduser);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.finduser), shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("对不起，根据您在此手机上的使用记录没有找到您的用户名！！！", ShadowToast.getTextOfLatestToast());

		// Seeds the default settings with the three values a remembered login would leave there.
		phone.settings().edit().putString("Username", "txk1001").putString("Password", "123456")
				.putString("Lianghao", "100001").commit();
		shadowOf(login).clickMenuItem(R.id.menu_finduser);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Once a saved login exists, confirming shows it in a new dialog and also fills the login
		// fields with it.
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("用户名：txk1001") && shown.contains("靓号：100001")
				&& shown.contains("密码：123456"));
		assertEquals("txk1001", text(login, R.id.login_username));
		assertEquals("123456", text(login, R.id.login_password));
	}

	@Test
	public void findPasswordSendsThePhoneAndSaysTheSmsIsOnItsWay() throws Exception {
		register("13900000006", "secret");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.menu_findpassword);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		press(ask, AlertDialog.BUTTON_POSITIVE);           // no number: nothing is sent
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

		// The menu is opened again because the previous dialog stayed open without sending
		// anything.
		shadowOf(login).clickMenuItem(R.id.menu_findpassword);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.input_phonenum)).setText("13900000006");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// The service's answer comes back in a new dialog, so waitForDialog waits until the latest
		// dialog is no longer ask.
		assertTrue(shadowOf(waitForDialog(ask)).getMessage().toString().contains("已经以短信的形式发送到您的手机上"));
	}

	@Test
	public void loginsMenusShowAboutDisclaimerAndHelpAndAskBeforeLeaving() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertMenuDialogs(login, R.string.help_login);
		// The back key asks before leaving; answering no leaves the activity running.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answerExit(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(login.isFinishing());
		// The exit menu item asks the same question, and answering yes finishes the activity.
		shadowOf(login).clickMenuItem(R.id.menu_logout);
		answerExit(AlertDialog.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void homePagesMenusShowAboutDisclaimerAndHelpAndExitStopsTheNotices() throws Exception {
		// phone.login registers the account and returns the home page it reaches after logging in.
		HomePageAct home = phone.login("13900000007", "secret");
		assertMenuDialogs(home, R.string.help_homepage);
		shadowOf(home).clickMenuItem(R.id.menu_logout);
		answerExit(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		// Exiting from the home page must also stop NotifyingService, just as log-off does.
		assertEquals(NotifyingService.class.getName(),
				shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
	}

	/** Makes an account by hand at the service, with a nickname and gender; gives its lianghao. */
	private String register(String user, String pass) throws Exception {
		// The code field is sent empty, and the gender and nickname go out already URL-encoded.
		String reply = phone.http(SResources.LINK_KEuLoginMenuRegisterUrl + "?phone=" + user + "&code=&pass=" + pass
				+ "&nickname=%E5%B0%8F%E7%8E%8B&gender=%E5%A5%B3", user);
		// (?s) lets . match line breaks, so the whole reply is replaced by the text between the
		// lianghao tags; if the tags are missing, the reply comes back unchanged.
		return reply.replaceAll("(?s).*<lianghao>(.*)</lianghao>.*", "$1");
	}

	/** Opens LoginAct, types the name and password, ticks the box (0: none) and presses 登录. */
	private static LoginAct login(String user, String pass, int box) {
		// setup() runs the activity through create, start and resume, so its views and listeners
		// are ready before anything is typed.
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, pass);
		// performClick toggles the box, so clicking one that LoginAct already restored as ticked
		// unticks it.
		if (box != 0)
			login.findViewById(box).performClick();
		login.findViewById(R.id.bt_login).performClick();
		return login;
	}

	private static void assertMenuDialogs(Activity a, int help) {
		// The about text is ABOUTME1, then the version, then ABOUTME2, exactly as the activity is
		// expected to build it.
		String about = a.getString(R.string.ABOUTME1) + "V1.0.0" + a.getString(R.string.ABOUTME2);
		assertDialog(a, R.id.menu_about, "关于", about);
		assertDialog(a, R.id.menu_mianze, "免责声明", a.getString(R.string.mianze));
		assertDialog(a, R.id.menu_help, "帮助", a.getString(help));
	}

	private static void assertDialog(Activity a, int item, String title, String message) {
		shadowOf(a).clickMenuItem(item);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the dialog is showing, so a dialog created but never shown fails here.
		assertTrue(shown.isShowing());
		assertEquals(title, shadowOf(shown).getTitle().toString());
		assertEquals(message, shadowOf(shown).getMessage().toString());
	}

	private static void answerExit(int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The question is checked before answering so that a different dialog cannot be answered
		// by mistake.
		assertEquals("确定要退出同行客软件吗？", shadowOf(ask).getMessage().toString());
		press(ask, button);
	}

	/** Presses a dialog's button; its listener runs through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the tasks queued on the main looper so the click's effects are done when press
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog waitForDialog(AlertDialog before) {
		// The latest dialog is compared by identity, so a new dialog with the same text still
		// counts as new.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The view must be an EditText, otherwise the cast throws ClassCastException.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}
}
