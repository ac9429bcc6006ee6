/*
 * Drives the registration screens under Robolectric and checks each outcome three ways: the
 * confirmation dialog's text, the credentials saved in settings, and what the service behind the
 * Phone rule reports. Automatic registration is reached from the login menu. Manual registration
 * is reached from the login button or with a from=start extra. Both kinds hand a RESULT_OK back,
 * which the test delivers to the login screen itself. The input checks run one after another on a
 * single screen, reading the latest toast after each click.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static txke.activity.LoginTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import txke.Phone;
import txke.resource.SResources;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void automaticRegistrationShowsTheNewAccountAndFillsInLogin() throws Exception {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.menu_auto_register);
		AutoRegisterAct register = phone.next(AutoRegisterAct.class);
		type(register, R.id.et_auto_phonenum, "13800000001");
		register.findViewById(R.id.bt_auto_register).performClick();
		// The dialog is awaited rather than read right after the register click.
		AlertDialog done = waitForDialog(null);

		// The dialog must quote exactly the credentials the app saved under these settings keys,
		// so any gap between what is shown and what is stored fails here.
		String name = phone.settings().getString("Username", ""), pass = phone.settings().getString("Password", "");
		String lianghao = phone.settings().getString("Lianghao", "");
		String shown = shadowOf(done).getMessage().toString();
		assertTrue(shown, shown.contains("用户名：" + name) && shown.contains("靓号：" + lianghao)
				&& shown.contains("密码：" + pass));
		// the service holds the account and remembers this phone
		assertTrue(phone.http(SResources.LINK_KEuLoginFindUserUrl, null)
				.contains("<username>" + name + "</username><password>" + pass + "</password><lianghao>" + lianghao));

		press(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// Robolectric does not route results between activities, so the result is handed to login
		// by hand. The data intent is null, so the filled-in fields cannot come from result
		// extras.
		shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
		assertEquals(name, text(login, R.id.login_username));
		assertEquals(pass, text(login, R.id.login_password));
	}

	@Test
	public void automaticRegistrationWithoutPhoneSendsNothing() throws Exception {
		AutoRegisterAct register = Robolectric.buildActivity(AutoRegisterAct.class).setup().get();
		register.findViewById(R.id.bt_auto_register).performClick();
		assertEquals("手机号不能为空！！！", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.http(SResources.LINK_KEuLoginFindUserUrl, null).contains("error=\"1\""));
	}

	@Test
	public void registrationByHandFromLoginsButtonNamesTheAccountAfterThePhone() throws Exception {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.bt_register).performClick();
		ManualRegisterAct register = phone.next(ManualRegisterAct.class);
		// Space, &, #, + and % all need escaping in a query or form body, so this password checks
		// that it reaches the service unchanged. The login click below only leads home if it did.
		String pass = "tour&go #1+50% off";
		fillIn(register, "13800000002", pass, pass);
		register.findViewById(R.id.bt_manual_register).performClick();
		AlertDialog done = waitForDialog(null);

		assertTrue(shadowOf(done).getMessage().toString().contains("用户名：13800000002"));

		press(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
		assertEquals("13800000002", text(login, R.id.login_username));
		assertEquals(pass, text(login, R.id.login_password));
		login.findViewById(R.id.bt_login).performClick();
		// Reaching HomePageAct shows that the service accepted the stored name and password.
		phone.next(HomePageAct.class);
	}

	@Test
	public void registrationByHandFromStartGoesOnToLogin() throws Exception {
		Intent fromStart = new Intent(phone.app, ManualRegisterAct.class).putExtra("from", "start");
		ManualRegisterAct register = Robolectric.buildActivity(ManualRegisterAct.class, fromStart).setup().get();
		fillIn(register, "13800000003", "secret", "secret");
		register.findViewById(R.id.bt_manual_register).performClick();
		press(waitForDialog(null), AlertDialog.BUTTON_POSITIVE);
		// Coming from the start screen, confirming closes registration and opens login with the
		// new username, instead of only returning a result.
		assertTrue(register.isFinishing());
		assertEquals("13800000003", text(phone.next(LoginAct.class), R.id.login_username));
	}

	@Test
	public void registrationByHandRefusesMissingOrDifferingInputAndATakenPhone() throws Exception {
		ManualRegisterAct register = Robolectric.buildActivity(ManualRegisterAct.class).setup().get();
		// Each row holds phone, password, repeated password and the expected toast. The last row
		// differs only by the case of one letter, so the comparison must be case-sensitive.
		String[][] cases = { { "", "secret", "secret", "手机号不能为空！！！" },
				{ "13800000004", "", "", "密码不能为空！！！" },
				{ "13800000004", "secret", "secreT", "两次输入密码不一样！！！" } };
		for (String[] c : cases) {
			fillIn(register, c[0], c[1], c[2]);
			register.findViewById(R.id.bt_manual_register).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// Registering the number on the service directly makes the next attempt fail on the server
		// side rather than in the local checks above.
		phone.register("13800000004", "other", "", "");
		fillIn(register, "13800000004", "secret", "secret");
		register.findViewById(R.id.bt_manual_register).performClick();
		Phone.waitFor(() -> "该手机号已经注册过了".equals(ShadowToast.getTextOfLatestToast()));
		// A taken phone gets only the toast: no success dialog appears and no username is saved.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", phone.settings().getString("Username", ""));
	}

	/**
	 * Types the three fields in order. The screen is reused across cases, so every call overwrites
	 * all three.
	 */
	private static void fillIn(Activity register, String phoneNum, String pass, String again) {
		type(register, R.id.et_manual_phonenum, phoneNum);
		type(register, R.id.et_manual_password, pass);
		type(register, R.id.et_manual_re_password, again);
	}
}
