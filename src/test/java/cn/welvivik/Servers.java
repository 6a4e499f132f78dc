/*
 * Test helpers that drive the app against stub servers started outside the tests. Waiting goes
 * through await, which idles Robolectric's main looper between checks, and both run and Phone.next
 * build on it. post signs a request the way MyJsonObjectRequest does and underlies register,
 * signedIn and befriend; register needs the stubs' SMS log to read the captcha. A test calls fresh
 * before starting the app and signOut after it, so that the static DAOs and the XMPP connection do
 * not carry over between tests.
 */
package cn.welvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;
import cn.welvivik.db.DBHelper;
import cn.welvivik.db.DaoArticle;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoComment;
import cn.welvivik.db.DaoContact;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.entity.User;
import cn.welvivik.manager.SecurityManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.manager.XMPPManager;
import cn.welvivik.receiver.PushReceiver;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helpers for tests that run against the local servers that stubs/start starts: waiting while
 * the main looper runs, the backend's SMS log, signed calls to the backend as another phone would
 * make them, a registered user saved as the app saves it, and what the host hands the app (pushes,
 * the microphone, a held mike).
 */
public final class Servers {
	/** The XMPP server's host name, as XMPPManager names it. */
	public static final String XMPP_HOST = "im.chatapp.example";
	/**
	 * Used only by newPhone; it is unseeded, so the numbers differ between runs.
	 */
	private static final Random RANDOM = new Random();

	private Servers() {
	}

	/** The host's media: every clip that the app opens plays for a second. */
	public static void media() {
		// Each clip reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Before a test that starts the app with the servers: the host's media and this test's database. */
	public static void fresh() {
		media();
		freshDaos();
	}

	/**
	 * After such a test: signs the app's user out and closes the app's XMPP connection, which the next
	 * test's App would leave open. XMPPManager connects, logs in and answers a dropped connection on
	 * other threads (App.onCreate connects on one); they come to rest first (none of them in it for
	 * 200 ms), or they would act on the next test's connection.
	 */
	public static void signOut() {
		App app = (App) RuntimeEnvironment.getApplication();
		app.saveObject(null, User.class.getSimpleName());
		long end = System.currentTimeMillis() + 10000, busy = System.currentTimeMillis();
		// Loops until 200 ms pass with no thread inside an XMPPManager frame, or until 10 s pass
		// in all; e.g. a sighting at 300 ms pushes the end to 500 ms.
		while (System.currentTimeMillis() < Math.min(end, busy + 200)) {
			if (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
					.anyMatch(f -> f.getClassName().startsWith(XMPPManager.class.getName()))) {
				busy = System.currentTimeMillis();
			}
			sleep(25);
		}
		app.getXmppManager().setHandler(null);
		app.getXmppManager().logout();
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The condition is always checked at least once, after idling and before the deadline
			// is looked at, so millis 0 still succeeds when the condition already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(25);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that callers need not declare InterruptedException.
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for the given time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The extra second keeps the clock condition itself from timing out.
		await("time", millis + 1000, () -> System.currentTimeMillis() >= end);
	}

	/** A fresh mobile number. */
	public static String newPhone() {
		// Gives 139 plus eight zero-padded digits, e.g. 42 gives 13900000042.
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** The last captcha the backend "sent" to this phone for this type, or null. */
	public static String captcha(String phone, int type) {
		try {
			String code = null;
			// The path is relative to the working directory, and the whole log is read on each
			// call.
			List<String> lines = Files.readAllLines(Paths.get("target/stubs/sms.log"));
			for (String line : lines) {
				String[] p = line.split(" ");
				// Only four-field lines of the form phone, captcha, type, code count, and a later
				// match overwrites an earlier one, so the newest code wins.
				if (p.length == 4 && p[0].equals(phone) && p[1].equals("captcha")
						&& p[2].equals(String.valueOf(type))) {
					code = p[3];
				}
			}
			return code;
		} catch (java.io.IOException e) {
			// A missing log reads as no captcha.
			return null;
		}
	}

	/** A signed POST to the backend, the way the app signs its requests. */
	public static JSONObject post(String path, Object... keyValues) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api", App.DEFAULT_API);
		params.put("os", App.DEFAULT_OS);
		params.put("version", App.DEFAULT_VERSION);
		// keyValues alternate key and value, so its length must be even; these pairs go in after
		// the defaults and can replace them.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		StringBuilder sign = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (String k : params.keySet()) {
			sign.append(k).append('=').append(params.get(k)).append('&');
			// The signed text takes raw values while the body URL-encodes them; e.g. a space is
			// signed as a space and sent as +.
			body.append(k).append('=').append(URLEncoder.encode(params.get(k), StandardCharsets.UTF_8))
					.append('&');
		}
		sign.append("key=").append(SecurityManager.md5Key());
		body.append("sign=").append(SecurityManager.md5Parmers(sign.toString()));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(
					"http://app.chatservice.example/service/" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws on an HTTP error status, which reaches the caller as an
			// IllegalStateException.
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return new JSONObject(b.toString("UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a new account on the backend (and so on the XMPP server) with this password. */
	public static User register(String phone, String password) {
		String pwd = SecurityManager.md5Pwd(password);
		// Both calls use captcha type 1, so captcha reads the newest type-1 code for this phone.
		post("visitor/get_captcha.do", "mob", phone, "type", 1, "manner", 1);
		String code = captcha(phone, 1);
		// Fails the test when the stub wrote no line for this phone.
		assertNotNull("no captcha for " + phone, code);
		JSONObject r = post("visitor/regist.do", "mob", phone, "pwd", pwd, "type", 1, "captcha", code,
				"captchaType", 1, "cid", "test");
		return User.parseUser(r.optJSONObject("data"), pwd);
	}

	/** Registers a new account with gender 1 and saves it as the app's signed-in user. */
	public static User signedIn() {
		User user = register(newPhone(), "secret1");
		post("user/update_user_info.do", "userId", user.userId, "sex", 1);
		// Gender is set on the backend and copied into the local object, and the user is then
		// saved under the same key that signOut clears with null.
		user.userGender = 1;
		((App) RuntimeEnvironment.getApplication()).saveObject(user, User.class.getSimpleName());
		return user;
	}

	/**
	 * The user uploads this phone under this name with the phone book; the backend relates the two
	 * once the phone's owner is registered. Returns the relation's id, 0 for none.
	 */
	public static int befriend(User user, String name, String mob) throws Exception {
		// The upload holds one contact, with the name and number joined by |*!*|.
		post("user/upload_contact.do", "userId", user.userId, "contacts", name + "|*!*|" + mob);
		// The list sits under data.data, and the first entry whose mob equals the number gives the
		// id.
		JSONArray l = post("user/get_friend_list.do", "userId", user.userId, "timestamp", 0).getJSONObject("data")
				.getJSONArray("data");
		for (int i = 0; i < l.length(); i++) {
			if (l.getJSONObject(i).getString("mob").equals(mob)) {
				return l.getJSONObject(i).getInt("friendRelationId");
			}
		}
		return 0;
	}

	/** A push as JPush hands it to the app's PushReceiver. */
	public static void push(String type, String title, String message) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The explicit class delivers the broadcast to PushReceiver only.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setClass(app, PushReceiver.class)
				.putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type).putExtra(JPushInterface.EXTRA_TITLE, title)
				.putExtra(JPushInterface.EXTRA_MESSAGE, message));
	}

	/** The next screen that was started from here, which must be the given one. */
	public static Intent started(ContextWrapper from, Class<? extends Activity> screen) {
		// Robolectric removes the started intent from its queue, so each call checks the next
		// screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started, expected " + screen.getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Holds the screen's mike for the given time, low on the screen or slid up to its top. */
	public static void holdMike(Activity screen, long millis, boolean slideUp) {
		View mike = screen.findViewById(R.id.chatting_bottom_mike_out_iv);
		int h = UIManager.getScreenHeight(screen);
		// Touches at x = 10 px with y at 90% of the screen height; with slideUp the finger moves
		// to 10%, e.g. from 1728 to 192 on a 1920 px screen.
		float y = h * 0.9f, to = slideUp ? h * 0.1f : y;
		long t = SystemClock.uptimeMillis();
		mike.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		mike.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, to, 0));
		// The main looper runs between the moves, and the UP carries an event time millis after
		// the DOWN; the final 100 ms let the app handle the release.
		run(millis);
		mike.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 10, to, 0));
		run(100);
	}

	/** The microphone hears a 440 Hz tone, delivered as fast as it would be spoken. */
	public static void toneMicrophone() {
		// The phase lives in an array so the anonymous class can carry it from one read to the
		// next without a jump in the wave.
		final double[] phase = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Reads at most 3200 bytes, rounded down to whole 16-bit samples: 3201 gives 3200
				// and 5 gives 4.
				size = Math.min(size, 3200) & ~1;
				try {
					// 16 kHz of 2-byte samples is 32000 bytes a second, so 3200 bytes take 100 ms.
					Thread.sleep(size * 1000L / 32000);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i += 2) {
					// The amplitude is 8000, each sample moves the phase by 2π·440/16000, and each
					// short is written low byte first.
					short s = (short) (8000 * Math.sin(phase[0]));
					phase[0] += 2 * Math.PI * 440 / 16000;
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	/** The main frequency of a 16 kHz mono 16-bit WAV, from its rising zero crossings. */
	public static double frequency(byte[] wav) {
		// Skips the 44-byte header and reads little-endian samples.
		ByteBuffer b = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
		int n = b.remaining() / 2, first = -1, last = -1, count = 0;
		short prev = 0;
		for (int i = 0; i < n; i++) {
			short s = b.getShort();
			// Crossings in the first and last tenth are left out, and the first counted crossing
			// only marks the start.
			if (i > n / 10 && i < n * 9 / 10 && prev < 0 && s >= 0) {
				if (first < 0) {
					first = i;
				} else {
					count++;
				}
				last = i;
			}
			prev = s;
		}
		// Counts cycles over the samples between the first and last crossing, times 16000: 10
		// cycles over 363 samples gives 10 × 16000 / 363 ≈ 440.8 Hz; no cycles gives 0.
		return count == 0 ? 0 : count * 16000.0 / (last - first);
	}

	/**
	 * Robolectric gives each test a new database, but the app's DAOs are static and keep the first
	 * test's: points them at this test's database, the one App.onCreate opened.
	 */
	public static void freshDaos() {
		// Makes sure the application, and with it App.dbHelper, exists before the field is read.
		RuntimeEnvironment.getApplication();
		try {
			Field helper = App.class.getDeclaredField("dbHelper");
			helper.setAccessible(true);
			// get(null) reads the static field.
			DBHelper db = (DBHelper) helper.get(null);
			for (Class<?> c : new Class<?>[] { DaoChat.class, DaoContact.class, DaoLastChat.class, DaoArticle.class,
					DaoComment.class }) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == Dao.class) {
						f.setAccessible(true);
						// Each Dao field is set to the helper's DAO for the field's first type
						// argument, so the field must be declared with its generics.
						f.set(null, db.getDao((Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]));
					}
				}
			}
		} catch (ReflectiveOperationException | java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What the system reports as the front task's top activity (App.isMyApp, App.clazzEquals read
	 * it; Robolectric reports no task unless told): this app's activity, or null for another app.
	 */
	public static void front(Class<?> top) {
		android.app.ActivityManager.RunningTaskInfo t = new android.app.ActivityManager.RunningTaskInfo();
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Null becomes a launcher's home component, which is not this app.
		t.topActivity = top == null ? new android.content.ComponentName("com.android.launcher", "Home")
				: new android.content.ComponentName(app, top);
		// Replaces the reported tasks with this single one.
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(t));
	}

	/**
	 * Runs the clock on, with the rows' delete animations. Robolectric steps a view animation only if
	 * its start time is unchanged since setAnimation, and the adapters call startNow() after it, so
	 * the animation is restarted here as the screen's frames would run it.
	 */
	public static void later(ListView list, Duration d) {
		ShadowSystemClock.advanceBy(d);
		// Ten rounds of 300 ms idling run the looper 3 s past the jump, and each round restarts
		// any animation that has still not started.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			for (int c = 0; c < list.getChildCount(); c++) {
				View v = list.getChildAt(c);
				if (v.getAnimation() != null && !v.getAnimation().hasStarted()) {
					v.startAnimation(v.getAnimation());
				}
			}
		}
	}

	/** Another user's phone, driven through Smack: logged in, collecting the messages it gets. */
	public static final class Phone extends XMPPConnection {
		/**
		 * Collects Message packets only, from its creation onward.
		 */
		private final PacketCollector inbox;

		public Phone(User user) throws XMPPException {
			super(config());
			connect();
			login(String.valueOf(user.userId), user.userPwd, "phone");
			inbox = createPacketCollector(new PacketTypeFilter(Message.class));
		}

		/** A phone that stays off once the server drops it, so that it cannot come back beside its successor. */
		private static ConnectionConfiguration config() {
			// 5222 is the standard XMPP client port.
			ConnectionConfiguration c = new ConnectionConfiguration(XMPP_HOST, 5222);
			c.setReconnectionAllowed(false);
			return c;
		}

		/** The next message it gets, while the main looper runs. */
		public Message next() {
			Message[] m = new Message[1];
			// pollResult does not block, so the looper keeps running between polls; the array
			// carries the result out of the lambda, and the wait lasts up to 15 s.
			await("a message on the other phone", 15000, () -> (m[0] = (Message) inbox.pollResult()) != null);
			return m[0];
		}

		/** The extension of the next message it gets, as XMPPManager.sendMessage writes it. */
		public DefaultPacketExtension received() {
			// Null when the message carries no such extension.
			return (DefaultPacketExtension) next().getExtension("x", "jabber:x:event");
		}
	}
}
