package txke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.service.ServiceStandIn;
import txke.activity.HomePageAct;
import txke.activity.LoginAct;
import txke.activity.R;
import txke.engine.HttpThread;
import txke.resource.SResources;

/**
 * Plays the phone for runs and tests: its permissions, its identity and cell, and the service
 * stand-in on a free loopback port that SResources.HOST_NAME points at. A test class holds it as a
 * rule, so it is set up before each test and the stand-in stops after it.
 */
public class Phone extends ExternalResource {
	public static final String IMEI = "860000000000001";

	public Application app;
	public final ServiceStandIn service = new ServiceStandIn();

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4101, 20851);
		shadowOf(tm).setCellLocation(cell);
		service.start();
		// Must follow start(), which picks the port that baseUrl() reports.
		SResources.HOST_NAME = service.baseUrl();
		// x_sid is static, so it is reset here to keep one test's session from carrying into the
		// next.
		HttpThread.x_sid = "";
	}

	public void stop() {
		service.stop();
	}

	@Override
	protected void after() {
		stop();
	}

	/** Calls the service as the given user from another phone, or with no user as this phone; gives the reply's body. */
	public String http(String pathAndQuery, String user) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				service.baseUrl() + pathAndQuery).openConnection();
		if (user != null)
			c.setRequestProperty("X_Username", user);
		c.setRequestProperty("X_UniqueId", user == null ? IMEI : "phone-of-" + user);
		// HttpURLConnection throws on an error status here, so a failed call surfaces as an
		// exception in the test.
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The app's login settings, which hold who signs in. */
	public SharedPreferences settings() {
		return app.getSharedPreferences("login_setting", Context.MODE_PRIVATE);
	}

	/** One user's own settings, such as their status and the ts of their messages. */
	public SharedPreferences settings(String user) {
		return app.getSharedPreferences("login_setting_" + user, Context.MODE_PRIVATE);
	}

	/** Makes an account at the service (user name = phone), as a person on another phone would. */
	public void register(String user, String pass, String nickname, String gender) throws Exception {
		// code is sent empty. nickname and gender are URL-encoded because they hold Chinese text.
		// The user name also serves as the phone value.
		http(SResources.LINK_KEuLoginMenuRegisterUrl + "?phone=" + user + "&code=&pass=" + pass
				+ "&nickname=" + Uri.encode(nickname) + "&gender=" + Uri.encode(gender), user);
	}

	/** Registers the user and logs in through LoginAct; gives the home page that opens. */
	public HomePageAct login(String user, String pass) throws Exception {
		// register is called on every login, even for a user who already exists. The nickname is
		// the user name plus a fixed suffix, which tests later look for on screen.
		register(user, pass, user + "的昵称", "男");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(pass);
		// The click starts the login request; next then waits for HomePageAct and fails if a
		// different screen starts first.
		login.findViewById(R.id.bt_login).performClick();
		return next(HomePageAct.class);
	}

	/** Runs the main looper until the condition holds: the app's requests answer on other threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up with an AssertionError after ten seconds of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idleFor moves the paused main looper on by 50 ms and runs the tasks that fall due.
			// The short real sleep gives the request threads time to deliver.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs whatever the last pass posted for now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that the app starts, and opens it. */
	public <T extends Activity> T next(Class<T> type) {
		// A one-element array lets the lambda pass the intent back out, because captured locals
		// must be effectively final.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// getNextStartedActivity removes the intent it returns, so a wrong class is reported here
		// rather than left for a later call.
		if (!started[0].getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + started[0].getComponent());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** The texts a person sees on the view's screen, in order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		// Each text is followed by " | ", so two texts A and B give "A | B | ", and trim removes
		// only the final space.
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden view cuts off its whole subtree. Empty TextViews, which include empty EditTexts
		// and buttons, add nothing.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
