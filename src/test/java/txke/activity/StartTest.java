/*
 * Exercises the Start splash screen. It covers where a first run goes with or without an account
 * for this phone, and where later runs go. It also covers the response to an unreachable service,
 * a not-found reply and a phone with no GSM cell. The service address lives in the static
 * SResources.HOST_NAME, which tests repoint to simulate failures. waitForDialog catches dialogs
 * that appear after the start work, not right away.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import txke.tools.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void firstRunWithoutAccountOpensRegistrationWhoseLoginButtonLeadsToLogin() throws Exception {
		ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
		ManualRegisterAct register = phone.next(ManualRegisterAct.class);
		start.pause().stop().destroy();             // the splash stops counting once it is gone
		int process = start.get().m_process;
		// m_process must not move during the sleep, which shows the counter stops once the
		// activity is destroyed.
		Thread.sleep(700);
		assertEquals(process, start.get().m_process);
		assertEquals("start", register.getIntent().getStringExtra("from"));
		// The first run clears key_isfirst, so the next start is no longer a first run.
		assertFalse(phone.settings().getBoolean("key_isfirst", true));
		Button login = register.findViewById(R.id.bt_login);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		phone.next(LoginAct.class);
	}

	@Test
	public void firstRunWithThisPhonesAccountFillsInLogin() throws Exception {
		// Creating the account for this phone on the service first makes Start find it and go to
		// login. The (?s) flag lets . span lines, so each regex pulls out one tag's text from the
		// whole reply.
		String reply = phone.http(SResources.LINK_KEuLoginAutoRegisterUrl + "?phone=13800000001&code=", null);
		String name = reply.replaceAll("(?s).*<username>(.*)</username>.*", "$1");
		Robolectric.buildActivity(Start.class).setup();
		LoginAct login = phone.next(LoginAct.class);
		assertEquals(name, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertEquals(reply.replaceAll("(?s).*<password>(.*)</password>.*", "$1"),
				phone.settings().getString(phone.app.getString(R.string.Password), ""));
		assertEquals(reply.replaceAll("(?s).*<lianghao>(.*)</lianghao>.*", "$1"),
				phone.settings().getString(phone.app.getString(R.string.Lianghao), ""));
	}

	@Test
	public void laterStartGoesToLoginAfterTheSplash() {
		phone.settings().edit().putBoolean("key_isfirst", false).commit();
		Robolectric.buildActivity(Start.class).setup();
		phone.next(LoginAct.class);
	}

	@Test
	public void unreachableServiceAsksToRetryOrLeave() throws Exception {
		phone.stop();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// The failure dialog offers leaving (negative) and retrying (positive).
		AlertDialog failed = waitForDialog(null);
		assertEquals("网络有误", shadowOf(failed).getTitle().toString());
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.waitFor(start::isFinishing);

		start = Robolectric.buildActivity(Start.class).setup().get();
		// Passing the first dialog makes the wait skip it and catch the new one.
		failed = waitForDialog(failed);
		phone.service.start();
		// HOST_NAME is repointed at the restarted service's base URL before retrying.
		SResources.HOST_NAME = phone.service.baseUrl();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.next(ManualRegisterAct.class);
	}

	@Test
	public void aServiceAnsweringNotFoundIsOneFailure() throws Exception {
		// Every request now goes under /gone, so the service answers not found while staying
		// reachable.
		SResources.HOST_NAME = phone.service.baseUrl() + "/gone";
		Robolectric.buildActivity(Start.class).setup();
		waitForDialog(null);
		Thread.sleep(500);          // room for a second message from the same request
		Phone.waitFor(() -> true);
		// Exactly one toast, so a not-found reply must not be reported twice.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("erro!网络有误，请确认网络设置正确或稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPhoneWithoutAGsmCellStartsToo() {
		TelephonyManager tm = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A CDMA location and then no location at all must not stop Start. The second start goes
		// to login because the first one cleared the first-run flag.
		shadowOf(tm).setCellLocation(new CdmaCellLocation());
		Robolectric.buildActivity(Start.class).setup();
		phone.next(ManualRegisterAct.class);
		shadowOf(tm).setCellLocation(null);
		Robolectric.buildActivity(Start.class).setup();
		phone.next(LoginAct.class);
	}

	@Test
	public void anEmptyReplyParsesToNoDocument() {
		// Both an empty and a null reply give null rather than throwing.
		assertNull(UiUtils.getDoc("", phone.app));
		assertNull(UiUtils.getDoc(null, phone.app));
	}

	private static AlertDialog waitForDialog(AlertDialog before) {
		// Waits until a dialog exists and is not the one passed in. Null accepts any dialog.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
