/*
 * Walks the app from Start. After printing the first screen, it waits for a newly started
 * activity, which it builds and prints, or a showing dialog, which it prints once. It stops when
 * waitFor times out or the same dialog comes up twice in a row, then names the screen left
 * waiting.
 */
package txke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import txke.activity.Start;

/**
 * The start: `mvn -q test -Dtest=StartApp` launches Start on Robolectric against the service
 * stand-in and prints each screen it reaches until the app waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void run() throws Exception {
		Activity screen = Robolectric.buildActivity(Start.class).setup().get();
		print(screen);
		Dialog shown = null;
		while (true) {
			Intent[] next = new Intent[1];
			try {
				Phone.waitFor(() -> (next[0] = shadowOf(phone.app).getNextStartedActivity()) != null
						|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			} catch (AssertionError quiet) {
				break;
			}
			if (next[0] == null) {
				// The latest dialog stays latest until another one shows, so meeting it again
				// means the app is waiting on it.
				if (shown == ShadowDialog.getLatestDialog())
					break;
				shown = ShadowDialog.getLatestDialog();
				System.out.println("dialog: " + Phone.texts(shown.getWindow().getDecorView()));
				continue;
			}
			Class<?> type = Class.forName(next[0].getComponent().getClassName());
			screen = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), next[0]).setup().get();
			print(screen);
		}
		System.out.println("waiting for the user on " + screen.getClass().getSimpleName());
	}

	private static void print(Activity screen) {
		System.out.println("screen: " + screen.getClass().getSimpleName() + ": "
				+ Phone.texts(screen.getWindow().getDecorView()));
	}
}
