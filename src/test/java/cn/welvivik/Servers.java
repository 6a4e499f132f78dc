package cn.welvivik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.welvivik.db.DBHelper;
import cn.welvivik.db.DaoArticle;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoComment;
import cn.welvivik.db.DaoContact;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.User;
import cn.welvivik.manager.SecurityManager;

import com.android.volley.RequestQueue;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers for jobs that run against the local servers that stubs/start starts: waiting while
 * the main looper runs, the backend's SMS log, signed calls to the backend as another phone would
 * make them, and a registered user saved as the app saves it.
 */
public final class Servers {
	private static final Random RANDOM = new Random();

	private Servers() {
	}

	/** The host's media: every clip that the app opens plays for a second. */
	public static void media() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper for the given time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		await("time", millis + 1000, () -> System.currentTimeMillis() >= end);
	}

	/** A fresh mobile number. */
	public static String newPhone() {
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** The last captcha the backend "sent" to this phone for this type, or null. */
	public static String captcha(String phone, int type) {
		try {
			String code = null;
			List<String> lines = Files.readAllLines(Paths.get("target/stubs/sms.log"));
			for (String line : lines) {
				String[] p = line.split(" ");
				if (p.length == 4 && p[0].equals(phone) && p[1].equals("captcha")
						&& p[2].equals(String.valueOf(type))) {
					code = p[3];
				}
			}
			return code;
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** A signed POST to the backend, the way the app signs its requests. */
	public static JSONObject post(String path, Object... keyValues) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api", App.DEFAULT_API);
		params.put("os", App.DEFAULT_OS);
		params.put("version", App.DEFAULT_VERSION);
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		StringBuilder sign = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (String k : params.keySet()) {
			sign.append(k).append('=').append(params.get(k)).append('&');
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
		post("visitor/get_captcha.do", "mob", phone, "type", 1, "manner", 1);
		String code = captcha(phone, 1);
		assertNotNull("no captcha for " + phone, code);
		JSONObject r = post("visitor/regist.do", "mob", phone, "pwd", pwd, "type", 1, "captcha", code,
				"captchaType", 1, "cid", "test");
		return User.parseUser(r.optJSONObject("data"), pwd);
	}

	/** Registers a new account with gender 1 and saves it as the app's signed-in user. */
	public static User signedIn() {
		User user = register(newPhone(), "secret1");
		post("user/update_user_info.do", "userId", user.userId, "sex", 1);
		user.userGender = 1;
		((App) RuntimeEnvironment.getApplication()).saveObject(user, User.class.getSimpleName());
		return user;
	}

	/**
	 * The user uploads this phone under this name with the phone book; the backend relates the two
	 * once the phone's owner is registered. Returns the relation's id, 0 for none.
	 */
	public static int befriend(User user, String name, String mob) throws Exception {
		post("user/upload_contact.do", "userId", user.userId, "contacts", name + "|*!*|" + mob);
		JSONArray l = post("user/get_friend_list.do", "userId", user.userId, "timestamp", 0).getJSONObject("data")
				.getJSONArray("data");
		for (int i = 0; i < l.length(); i++) {
			if (l.getJSONObject(i).getString("mob").equals(mob)) {
				return l.getJSONObject(i).getInt("friendRelationId");
			}
		}
		return 0;
	}

	/**
	 * Robolectric gives each test a new database, but the app's DAOs are static and keep the first
	 * test's: points them at this test's database, the one App.onCreate opened.
	 */
	public static void freshDaos() {
		RuntimeEnvironment.getApplication();
		try {
			Field helper = App.class.getDeclaredField("dbHelper");
			helper.setAccessible(true);
			DBHelper db = (DBHelper) helper.get(null);
			for (Class<?> c : new Class<?>[] { DaoChat.class, DaoContact.class, DaoLastChat.class, DaoArticle.class,
					DaoComment.class }) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == Dao.class) {
						f.setAccessible(true);
						f.set(null, db.getDao((Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]));
					}
				}
			}
		} catch (ReflectiveOperationException | java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The app's Volley queue is static as well: a reply still on its way when the last test ended was
	 * dropped with that test's main looper, so Volley counts its request as running and holds back every
	 * later request to the same address. Gives this test a new queue.
	 */
	public static void freshQueue() {
		RequestQueue queue = ReflectionHelpers.getStaticField(DataService.class, "mRequestQueue");
		if (queue != null) {
			queue.stop();
			ReflectionHelpers.setStaticField(DataService.class, "mRequestQueue", null);
		}
	}

	/**
	 * What the system reports as the front task's top activity (App.isMyApp, App.clazzEquals read
	 * it; Robolectric reports no task unless told): this app's activity, or null for another app.
	 */
	public static void front(Class<?> top) {
		android.app.ActivityManager.RunningTaskInfo t = new android.app.ActivityManager.RunningTaskInfo();
		android.content.Context app = RuntimeEnvironment.getApplication();
		t.topActivity = top == null ? new android.content.ComponentName("com.android.launcher", "Home")
				: new android.content.ComponentName(app, top);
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
		private final PacketCollector inbox;

		public Phone(User user) throws XMPPException {
			super(new ConnectionConfiguration("im.chatapp.example", 5222));
			connect();
			login(String.valueOf(user.userId), user.userPwd, "phone");
			inbox = createPacketCollector(new PacketTypeFilter(Message.class));
		}

		/** The next message it gets, while the main looper runs. */
		public Message next() {
			Message[] m = new Message[1];
			await("a message on the other phone", 15000, () -> (m[0] = (Message) inbox.pollResult()) != null);
			return m[0];
		}

		/** The extension of the next message it gets, as XMPPManager.sendMessage writes it. */
		public DefaultPacketExtension received() {
			return (DefaultPacketExtension) next().getExtension("x", "jabber:x:event");
		}
	}
}
