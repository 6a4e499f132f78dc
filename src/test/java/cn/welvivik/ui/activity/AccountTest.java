/*
 * Drives the account screens with Robolectric against the local servers. Each test types into real
 * activities and taps their buttons. It then checks the toast or the next started screen. Through
 * direct HTTP posts or a Smack connection, it also checks what the backend now holds. The helpers
 * chain together: splash builds the splash screen and lets its delay run, tap and enterPhone drive
 * its phone field, screenFor builds whichever screen a phone leads to, and submit and logIn fill
 * the register and login forms and return the latest toast.
 */
package cn.welvivik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.SecurityManager;
import cn.welvivik.manager.XMPPManager;

import com.android.volley.TimeoutError;
import com.android.volley.toolbox.my.MyErrorListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Splash, register, log in, forgot password, gender and user protocol against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The same application object backs every activity the tests build, so readObject and
	 * saveObject with the key "User" see exactly what the screens stored.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts from Servers.fresh and ends with Servers.signOut, so assertions on the
		// saved "User" only see what the test itself did.
		Servers.fresh();
	}

	@After
	public void tearDown() {
		Servers.signOut();
	}

	@Test
	public void splashChecksThePhoneAndOpensRegisterLoginOrTheSavedUsersScreen() {
		SplashActivity splash = splash();
		assertEquals(text(R.string.toast_phonenumber_empty), tap(splash, ""));
		assertEquals(text(R.string.toast_phonenumber_lack), tap(splash, "1391234567"));
		assertEquals(text(R.string.toast_phonenumber_bad_format), tap(splash, "14712345678"));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A phone the backend has never seen leads to RegisterActivity in register mode (type 1),
		// and a type-1 captcha has already been issued for it.
		String phone = Servers.newPhone();
		Intent register = enterPhone(phone, RegisterActivity.class);
		assertEquals(phone, register.getStringExtra("mob"));
		assertEquals(1, register.getIntExtra("type", 0));
		assertNotNull(Servers.captcha(phone, 1));

		// A phone that is already registered skips registration and goes straight to password
		// entry.
		String known = Servers.newPhone();
		Servers.register(known, "secret1");
		Intent login = enterPhone(known, LoginInputPwdActivity.class);
		assertEquals(known, login.getStringExtra("mob"));

		// With a saved user the splash never asks for a phone: it opens gender selection and
		// finishes itself, and once Servers.signedIn has run the same start opens MainActivity
		// instead.
		app.saveObject(Servers.register(Servers.newPhone(), "secret1"), "User");
		splash = splash();
		Servers.started(splash, GenderSelActivity.class);
		assertTrue(splash.isFinishing());
		Servers.signedIn();
		Servers.started(splash(), MainActivity.class);
	}

	@Test
	public void registerCountsDownChecksTheInputAndOpensGender() {
		String phone = Servers.newPhone();
		RegisterActivity reg = screenFor(phone, RegisterActivity.class);
		TextView label = (TextView) reg.findViewById(R.id.register_auth_code_tv);
		// The countdown label starts at 60 and must change within five seconds, proving it ticks
		// rather than staying static.
		assertEquals("60", label.getText().toString());
		Servers.await("a tick", 5000, () -> !"60".equals(label.getText().toString()));
		assertTrue(Integer.parseInt(label.getText().toString()) < 60);
		label.setText("2"); // skip to the last seconds
		// When the countdown ends, the label becomes enabled and turns into the resend link.
		Servers.await("the resend link", 5000, () -> label.isEnabled());
		assertEquals(text(R.string.agini_get), label.getText().toString());
		String first = Servers.captcha(phone, 1);
		// Tapping the resend link requests a fresh captcha and restarts the countdown at 60; the
		// new code differs from the first, so the submits below must use the second one.
		label.performClick();
		Servers.await("a new captcha", 5000, () -> !label.isEnabled());
		assertEquals("60", label.getText().toString());
		String code = Servers.captcha(phone, 1);
		assertNotEquals(first, code);

		// Invalid forms, each caught before any request with its own toast: a five-character
		// password is too short, mismatched passwords, an empty captcha, and an unchecked protocol
		// box.
		assertEquals(text(R.string.toast_pwd_lack), submit(reg, "12345", "12345", code, true));
		assertEquals(text(R.string.toast_pwd_diff), submit(reg, "secret1", "secret2", code, true));
		assertEquals(text(R.string.toast_authcode_empty), submit(reg, "secret1", "secret1", "", true));
		assertEquals(text(R.string.sel_user_protocol), submit(reg, "secret1", "secret1", code, false));
		// A valid form shows no toast to check; success is shown by the next screen instead.
		submit(reg, "secret1", "secret1", code, true);
		awaitNext(reg, GenderSelActivity.class);
		assertTrue(reg.isFinishing());
		User saved = (User) app.readObject("User");
		assertEquals(phone, saved.userPhone);
		// The stored password is the md5Pwd hash, not the typed text, and the backend accepts that
		// hash for a login on the next line.
		assertEquals(SecurityManager.md5Pwd("secret1"), saved.userPwd);
		assertEquals(1001, Servers.post("visitor/login.do", "mob", phone, "pwd", saved.userPwd).optInt("code"));
	}

	@Test
	public void loginShowsTheBackendsMessageThenSavesTheUser() {
		String phone = Servers.newPhone();
		User user = Servers.register(phone, "secret1");
		LoginInputPwdActivity login = screenFor(phone, LoginInputPwdActivity.class);
		// The expected error text comes from the backend's own reply to the same wrong password,
		// so the test does not hard-code it; a failed login must also leave no saved user.
		JSONObject wrong = Servers.post("visitor/login.do", "mob", phone, "pwd", SecurityManager.md5Pwd("wrong12"));
		assertNotEquals(1001, wrong.optInt("code"));
		assertEquals(wrong.optString("msg"), logIn(login, "wrong12"));
		assertNull(app.readObject("User"));

		logIn(login, "secret1");
		awaitNext(login, GenderSelActivity.class);
		assertEquals(user.userId, ((User) app.readObject("User")).userId);
	}

	@Test
	public void forgotPasswordSetsANewPasswordForHttpAndXmpp() throws Exception {
		String phone = Servers.newPhone();
		User user = Servers.register(phone, "secret1");
		LoginInputPwdActivity login = screenFor(phone, LoginInputPwdActivity.class);
		app.saveObject(user, "User");
		login.findViewById(R.id.login_input_pwd_forget_pwd_tv).performClick();
		Intent forgot = awaitNext(login, RegisterActivity.class);
		// Type 2 marks forgot-password mode; the captcha fetched below is of the matching type 2.
		assertEquals(2, forgot.getIntExtra("type", 0));
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, forgot).setup().get();
		submit(reg, "secret2", "secret2", Servers.captcha(phone, 2), true);
		awaitNext(reg, SplashActivity.class);
		assertNull(app.readObject("User"));
		assertTrue(login.isFinishing() && reg.isFinishing());

		String pwd = SecurityManager.md5Pwd("secret2");
		// After the reset, the old hash is refused and the new one is accepted, both over HTTP and
		// as the XMPP password of the user id.
		assertNotEquals(1001, Servers.post("visitor/login.do", "mob", phone, "pwd", user.userPwd).optInt("code"));
		assertEquals(1001, Servers.post("visitor/login.do", "mob", phone, "pwd", pwd).optInt("code"));
		XMPPConnection xmpp = new XMPPConnection(new ConnectionConfiguration(Servers.XMPP_HOST, 5222));
		xmpp.connect();
		xmpp.login(String.valueOf(user.userId), pwd, "test");
		assertTrue(xmpp.isAuthenticated());
		xmpp.disconnect();
	}

	@Test
	public void genderIsStoredOnTheBackendAndXmppLogsIn() {
		String phone = Servers.newPhone();
		User user = Servers.register(phone, "secret1");
		LoginInputPwdActivity login = screenFor(phone, LoginInputPwdActivity.class);
		logIn(login, "secret1");
		GenderSelActivity gender = Robolectric.buildActivity(GenderSelActivity.class, awaitNext(login, GenderSelActivity.class)).setup().get();
		// The lady button must end up as sex 2 on the backend; the save runs asynchronously, hence
		// the polling below.
		gender.findViewById(R.id.gender_lady_rb).performClick();
		Servers.started(gender, MainActivity.class);
		assertTrue(gender.isFinishing());
		Servers.await("the gender on the backend", 10000, () -> Servers.post("user/get_user_info.do", "userId",
				user.userId).optJSONObject("data").optInt("sex") == 2);
		XMPPManager xmpp = app.getXmppManager();
		Servers.await("the XMPP login", 20000, () -> {
			// conn is XMPPManager's private connection field, read by reflection; it only counts
			// once it is authenticated as this user's id.
			XMPPConnection conn = ReflectionHelpers.getField(xmpp, "conn");
			return conn != null && conn.isAuthenticated() && conn.getUser().startsWith(user.userId + "@");
		});
	}

	@Test
	public void bothLinksOpenTheirDocument() {
		RegisterActivity reg = screenFor(Servers.newPhone(), RegisterActivity.class);
		// Each link must open UserProtocolActivity with its own title string and load its page
		// into the WebView.
		protocol(reg, R.id.user_protocol_service, R.string.user_protocol2,
				"http://app.sample-host.example/html/service-terms.html");
		protocol(reg, R.id.user_protocol_protocol, R.string.user_protocol4,
				"http://app.sample-host.example/html/protocol.html");
	}

	@Test
	public void backendErrorsCarryAMessageTheAppShows() throws Exception {
		String phone = Servers.newPhone();
		RegisterActivity reg = screenFor(phone, RegisterActivity.class);
		String code = Servers.captcha(phone, 1);
		// Only the first digit changes, so the wrong captcha keeps its length: "4821" becomes
		// "1821", and "1821" becomes "2821".
		String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
		submit(reg, "secret1", "secret1", wrong, true);
		Servers.await("the captcha error", 10000, () -> ShadowToast.shownToastCount() > 0);
		// Repeats the app's register request directly to learn the backend's message for that
		// captcha, then compares it with the toast the app showed.
		JSONObject reply = Servers.post("visitor/regist.do", "mob", phone, "pwd", SecurityManager.md5Pwd("secret1"),
				"type", 1, "captcha", wrong, "captchaType", 1, "cid", "test");
		assertNotEquals(1001, reply.optInt("code"));
		assertEquals(reply.optString("msg"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertEquals(2, Servers.post("visitor/mob_regist_verify.do", "mob", phone).optJSONObject("data").optInt("isRegist"));

		// Two more failures must carry a message the app shows: a login for an unregistered phone,
		// and a hand-built form post with sign=0 that bypasses Servers.post.
		shows(Servers.post("visitor/login.do", "mob", Servers.newPhone(), "pwd", SecurityManager.md5Pwd("secret1")));
		HttpURLConnection c = (HttpURLConnection) new URL(
				"http://app.chatservice.example/service/visitor/mob_regist_verify.do").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("api=1&os=android&version=1.0&mob=" + phone + "&sign=0").getBytes());
		shows(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));

		ShadowToast.reset(); // a request that gets no reply at all
		// A volley TimeoutError has no backend message, so the app's error listener must show its
		// own fixed network text; the toast is posted through the main looper, hence the idle.
		new MyErrorListener(new MHandler(app)).onErrorResponse(new TimeoutError());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络不给力，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	private String text(int id) {
		return app.getString(id);
	}

	private SplashActivity splash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two seconds of main-looper time let the splash's delayed work run before the screen is
		// used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	/**
	 * Toasts are not reset here, so a tap that shows nothing returns whatever toast came before.
	 */
	private String tap(SplashActivity splash, String phone) {
		((EditText) splash.findViewById(R.id.lr_phone_et)).setText(phone);
		splash.findViewById(R.id.lr_finish_bt).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types the phone on a fresh splash, taps next and returns the screen that it opens, which must be this one. */
	private Intent enterPhone(String phone, Class<? extends Activity> screen) {
		SplashActivity splash = splash();
		tap(splash, phone);
		// awaitNext also checks that the started screen is of the expected class.
		return awaitNext(splash, screen);
	}

	/** The screen that the phone opens from the splash, set up. */
	private <T extends Activity> T screenFor(String phone, Class<T> screen) {
		return Robolectric.buildActivity(screen, enterPhone(phone, screen)).setup().get();
	}

	private Intent awaitNext(Activity a, Class<? extends Activity> screen) {
		// The screens decide where to go after a backend reply on another thread, so this polls
		// for up to ten seconds; peek leaves the intent in place for Servers.started to check.
		Servers.await("the next screen", 10000, () -> shadowOf(a).peekNextStartedActivity() != null);
		return Servers.started(a, screen);
	}

	private String submit(RegisterActivity reg, String pwd1, String pwd2, String code, boolean agree) {
		((EditText) reg.findViewById(R.id.register_pwd1_et)).setText(pwd1);
		((EditText) reg.findViewById(R.id.register_pwd2_et)).setText(pwd2);
		((EditText) reg.findViewById(R.id.register_auth_code_et)).setText(code);
		((CheckBox) reg.findViewById(R.id.user_protocol_cb)).setChecked(agree);
		// After the reset, a null return means the click showed no toast at all. Only checks made
		// synchronously on the click appear here; backend errors arrive later and need an await.
		ShadowToast.reset();
		reg.findViewById(R.id.register_go).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types the password and taps log in; returns the toast that a failure shows, or null. */
	private String logIn(LoginInputPwdActivity login, String pwd) {
		((EditText) login.findViewById(R.id.login_input_pwd_et)).setText(pwd);
		// The reset makes a toast count above zero belong to this attempt, so the wait ends on
		// either outcome: an error toast or a started screen.
		ShadowToast.reset();
		login.findViewById(R.id.login_input_pwd_finish_bt).performClick();
		Servers.await("the login reply", 10000,
				() -> ShadowToast.shownToastCount() > 0 || shadowOf(login).peekNextStartedActivity() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void protocol(RegisterActivity reg, int link, int title, String url) {
		reg.findViewById(link).performClick();
		UserProtocolActivity p = Robolectric.buildActivity(UserProtocolActivity.class, Servers.started(reg, UserProtocolActivity.class)).setup().get();
		assertEquals(text(title), ((TextView) p.findViewById(R.id.title_name)).getText().toString());
		assertEquals(url, shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** A failed reply carries a message that the app's reply check shows as a toast. */
	private void shows(JSONObject reply) {
		assertNotEquals(1001, reply.optInt("code"));
		assertFalse(reply.optString("msg").isEmpty());
		ShadowToast.reset();
		// isSuccessStatus reports the failure through the MHandler, which shows the toast on the
		// main looper, hence the idle before reading it.
		assertFalse(DataService.isSuccessStatus(new MHandler(app), reply));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(reply.optString("msg"), ShadowToast.getTextOfLatestToast());
	}
}
