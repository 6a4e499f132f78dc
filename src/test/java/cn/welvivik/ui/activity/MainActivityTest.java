/*
 * Checks the main screen against the test servers. It covers the three-page pager and the title
 * icons that switch pages, the background refresh of the stored user info, and the back key
 * sending the user home. It also covers the dialog shown when the same XMPP account signs in on a
 * second connection, and both ways out of that dialog. Servers.fresh before each test and
 * Servers.signOut after keep the tests apart. kickedBy makes the second sign-in, and leaveDialog
 * picks the resulting dialog out of those Robolectric recorded.
 */
package cn.welvivik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.entity.User;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.XMPPManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's pages, the push alias and user info refresh, and the "logged in elsewhere" dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Servers.fresh();
	}

	@After
	public void tearDown() {
		Servers.signOut();
	}

	@Test
	public void threePagesTitleIconsUserInfoAndBackHome() throws Exception {
		User user = Servers.signedIn();
		// The name is changed on the server before the screen opens, so the user object the app
		// stores can only carry the new name if the screen fetched the info again.
		Servers.post("user/update_user_info.do", "userId", user.userId, "name", "新名字");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		App app = (App) main.getApplication();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_vp);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager opens on the middle page, index 1; the title icons then move it to 0, to 2 and
		// back to 1.
		assertEquals(1, pager.getCurrentItem());

		main.findViewById(R.id.title_article_logo).performClick();
		assertEquals(0, pager.getCurrentItem());
		main.findViewById(R.id.title_contacts_iv).performClick();
		assertEquals(2, pager.getCurrentItem());
		main.findViewById(R.id.title_contacts_logo).performClick();
		assertEquals(1, pager.getCurrentItem());

		Servers.await("user info", 10000,
				() -> "新名字".equals(((User) app.readObject(User.class.getSimpleName())).userName));
		String cid = PreferenceManager.getString(main, "JPUSH_REGISTERID");
		// The backend log must show the info request carrying the push registration id saved in
		// preferences, with zero coordinates.
		assertTrue(Files.readString(Paths.get("target/stubs/backend.log"))
				.contains("get_user_info.do {api=1, cid=" + cid + ", lat=0, lng=0"));

		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Back does not finish the screen; it starts the home screen instead, so the activity
		// stays alive.
		assertFalse(main.isFinishing());
	}

	@Test
	public void loggedInElsewhereDialogSignsOutToLoginOrSplash() throws Exception {
		User user = Servers.signedIn();
		App app = (App) RuntimeEnvironment.getApplication();
		Dialog dialog = kickedBy(user, Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(app.getString(R.string.dialog_leave),
				((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		dialog.findViewById(R.id.alert_dialog_sure).performClick();
		// Confirming clears the stored user and opens the login screen, with the user's phone
		// number passed in the extra mob.
		Intent login = Servers.started(app, LoginInputPwdActivity.class);
		assertEquals(user.userPhone, login.getStringExtra("mob"));
		assertNull(app.readObject(User.class.getSimpleName()));

		// The user is saved again because the first branch removed it, so the second main screen
		// starts signed in like the first.
		app.saveObject(user, User.class.getSimpleName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This time the cancel button is taken: it also clears the stored user, but it goes to the
		// splash and finishes the main screen.
		kickedBy(user, main).findViewById(R.id.alert_dialog_cancle).performClick();
		Servers.started(main, SplashActivity.class);
		assertNull(app.readObject(User.class.getSimpleName()));
		assertTrue(main.isFinishing());
	}

	/** Waits until the main screen is signed in to XMPP, then signs the same account in elsewhere. */
	private static Dialog kickedBy(User user, MainActivity main) throws Exception {
		XMPPManager xmpp = ((App) main.getApplication()).getXmppManager();
		Object handler = ReflectionHelpers.getField(main, "handler");
		// The manager's handler field becoming the screen's own handler is taken as the sign that
		// the screen's XMPP login is done, so the second login comes after it.
		Servers.await("xmpp login", 20000, () -> ReflectionHelpers.getField(xmpp, "handler") == handler);
		ConnectionConfiguration config = new ConnectionConfiguration(Servers.XMPP_HOST, 5222);
		// Reconnection is off so that this extra connection stays closed once the finally block
		// disconnects it.
		config.setReconnectionAllowed(false);
		XMPPConnection elsewhere = new XMPPConnection(config);
		try {
			elsewhere.connect();
			// The login uses the same id and password under a resource string; the app is expected
			// to react to it with the leave dialog.
			elsewhere.login(String.valueOf(user.userId), user.userPwd, "android_1.0.0");
			Servers.await("dialog", 20000, () -> leaveDialog(main) != null);
			return leaveDialog(main);
		} finally {
			// Disconnecting in finally closes the second connection even when the wait for the
			// dialog fails.
			elsewhere.disconnect();
		}
	}

	/** The showing "logged in elsewhere" dialog, or null (the contacts page may show its own, as no phone book is here). */
	private static Dialog leaveDialog(MainActivity main) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View title = d.findViewById(R.id.alert_dialog_title);
			// Matching on isShowing and on the title text skips dialogs that were dismissed or
			// that other pages opened with the same layout.
			if (d.isShowing() && title != null
					&& ((TextView) title).getText().toString().equals(main.getString(R.string.dialog_leave))) {
				return d;
			}
		}
		return null;
	}
}
