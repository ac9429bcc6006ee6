/*
 * Checks the user search screen for a logged-in user. The search dialog it opens at start builds a
 * query URL for its WebView, an empty key is refused, and a view link in the page opens that
 * user's home page.
 */
package txke.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static txke.activity.MyCenterTest.USER;
import static txke.activity.MyCenterTest.assertHeads;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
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
public class SearchUserTest {
	@Rule
	public final Phone phone = new Phone();
	SearchUserAct search;
	WebView wb;

	@Before
	public void setUp() throws Exception {
		phone.login(USER, "abc123");
		search = Robolectric.buildActivity(SearchUserAct.class).setup().get();
		wb = search.findViewById(R.id.WebView);
	}

	@Test
	public void dialogSearchesByTheChosenModeAndKey() {
		// The search dialog is already showing after setup, without any click.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("搜索用户", shadowOf(d).getTitle().toString());
		((Spinner) d.findViewById(R.id.mode_spinner)).setSelection(2);
		((EditText) d.findViewById(R.id.input_key)).setText("阿 宝");
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner position 2 becomes mode=3, and the key is UTF-8 percent-encoded with its space
		// turned into +.
		assertHeads(SResources.HOST_NAME + SResources.LINK_KEuSearchUser + "?username=%E9%98%BF+%E5%AE%9D&mode=3",
				shadowOf(wb).getLastLoadedUrl());
	}

	@Test
	public void emptyKeyOnlyToasts() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("输入不能为空！！！", ShadowToast.getTextOfLatestToast());
		// No URL was loaded, so the empty key stops before any request.
		assertNull(shadowOf(wb).getLastLoadedUrl());
	}

	@Test
	public void viewLinkOpensTheUsersPageAndClosesTheSearch() {
		shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb,
				"txke://personalhomepage/view/13900000002#" + Uri.encode("阿宝"));
		OtherHomePageAct page = phone.next(OtherHomePageAct.class);
		assertEquals("13900000002", page.getIntent().getStringExtra("username"));
		assertEquals("阿宝", page.getIntent().getStringExtra("nikename"));
		assertTrue(search.isFinishing());
	}
}
