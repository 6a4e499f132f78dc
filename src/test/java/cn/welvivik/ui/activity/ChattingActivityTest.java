/*
 * Tests ChattingActivity and the XMPP receive path end to end. setUp signs the app's user in,
 * registers a friend with a relation and opens a Servers.Phone Smack session for that friend.
 * Tests then open the chat the way the contacts list does, type or receive packets, and check the
 * list rows. They also check the ORMLite tables, through the app's own DBHelper, plus vibration
 * and notifications. tell builds packets carrying the jabber:x:event extension the app reads, and
 * say fills in the values of a friend's reply. Servers.front sets which screen counts as in front,
 * which decides whether a received message is shown, vibrates or notifies.
 */
package cn.welvivik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.db.DBHelper;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.LastChat;
import cn.welvivik.entity.User;
import cn.welvivik.manager.XMPPManager;
import cn.welvivik.receiver.ChatReceiver;

import com.j256.ormlite.dao.Dao;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Text chat over XMPP. The app's user chats with a friend whose phone is
 * driven here through Smack, sending what XMPPManager.sendMessage writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
	private App app;
	private User me, other;
	/**
	 * The relation id that Servers.befriend returned for the app user and the friend; every reply
	 * from the friend carries it.
	 */
	private int rel;
	/**
	 * The friend's own connection; it is replaced after the server restarts and when another user
	 * speaks.
	 */
	private Servers.Phone phone;
	/**
	 * Controller of the most recent start, kept so a test can drive the screen's lifecycle
	 * afterwards.
	 */
	private ActivityController<ChattingActivity> screen;
	private DBHelper db;
	/**
	 * Id of the last packet tell sent, so the next id is always greater.
	 */
	private long lastId;

	@Before
	public void setUp() throws Exception {
		Servers.fresh();
		app = (App) RuntimeEnvironment.getApplication();
		// The static DBHelper that App.onCreate opened, so queries here read the very tables the
		// app writes.
		db = ReflectionHelpers.getStaticField(App.class, "dbHelper");
		me = Servers.signedIn();
		other = Servers.register(Servers.newPhone(), "secret2");
		rel = Servers.befriend(me, "Ann", other.userPhone);
		phone = new Servers.Phone(other);
		Servers.front(ChattingActivity.class);
		// App.onCreate connects on a worker thread, and the XMPPManager singleton may still hold an
		// earlier test's connection: wait for this app's connection with its ChatReceiver
		Servers.await("the app's XMPP connection", 10000, () -> {
			XMPPConnection c = ReflectionHelpers.getField(app.getXmppManager(), "conn");
			// recvListeners is Smack's private map of packet listeners; it is only read once the
			// connection is up.
			Map<?, ?> l = c == null || !c.isConnected() ? null : ReflectionHelpers.getField(c, "recvListeners");
			// Matching on the app instance makes a ChatReceiver left over from an earlier test's
			// App not count.
			return l != null && l.keySet().stream().anyMatch(k -> k instanceof ChatReceiver && ((ChatReceiver) k).app == app);
		});
	}

	@After
	public void tearDown() {
		// The friend's session is closed before the app user signs out.
		phone.disconnect();
		Servers.signOut();
	}

	/** Opens the chat the way the contacts list does, once its history has loaded. */
	private ChattingActivity open(String name, String mob, int id, int relation) {
		ChattingActivity a = start(name, mob, id, relation);
		// chatAdapter is only set once the history has loaded, so tests that touch the list must
		// wait for it.
		Servers.await("chat list", 5000, () -> a.chatAdapter != null);
		return a;
	}

	/** Starts the chat the way the contacts list does; its history loads on another thread. */
	private ChattingActivity start(String name, String mob, int id, int relation) {
		Contact c = new Contact();
		c.contactName = name;
		c.contactPhone = mob;
		c.contactId = id;
		c.contactRole = Contact.ROLE_MY_FRIEND;
		c.friendRelationId = relation;
		c.userId = me.userId;
		// skipChatting only records a start on the app context; the intent is taken from the
		// shadow and built by Robolectric, so intent extras are exercised exactly as the contacts
		// list sets them.
		Contact.skipChatting(c, app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		screen = Robolectric.buildActivity(ChattingActivity.class, intent).setup();
		return screen.get();
	}

	private ChattingActivity open() {
		return open("Ann", other.userPhone, other.userId, rel);
	}

	private void type(ChattingActivity a, String text) {
		a.findViewById(R.id.chatting_bottom_right_edit_rl).performClick();
		EditText et = a.findViewById(R.id.chatting_bottom_input_et);
		et.setText(text);
		// With the cursor at the end, faces picked later are inserted after the text, which gives
		// "hi" followed by the face codes in sendTextWithFaces.
		et.setSelection(text.length());
	}

	/** The list row of item i as laid out now. */
	private View row(ChattingActivity a, int i) {
		ListView lv = a.chatListView;
		// Measuring and laying out at the current size turns the adapter's latest data into child
		// views. Child indexes count from the first visible position, so item i must be on screen.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	private static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	private static int faces(TextView tv) {
		// Counts the faces drawn as images rather than left as their bracketed codes.
		return ((Spanned) tv.getText()).getSpans(0, tv.length(), ImageSpan.class).length;
	}

	/** The other phone sends a packet with these extension values, as XMPPManager.sendMessage writes it. */
	private String tell(String body, String... kv) {
		// Ids strictly increase even within one millisecond: two calls at time 5000 give 5000 and
		// then 5001.
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		String id = String.valueOf(lastId);
		// Addressed to the app user's bare JID on the XMPP host, as sendMessage addresses its
		// packets.
		Message m = new Message(me.userId + "@" + Servers.XMPP_HOST, Message.Type.chat);
		m.setPacketID(id);
		m.setBody(body);
		DefaultPacketExtension x = new DefaultPacketExtension("x", "jabber:x:event");
		// kv holds key, value pairs in turn; an odd count would throw on the missing value.
		for (int i = 0; i < kv.length; i += 2) {
			x.setValue(kv[i], kv[i + 1]);
		}
		m.addExtension(x);
		phone.sendPacket(m);
		return id;
	}

	private String say(String text) {
		return say(text, System.currentTimeMillis());
	}

	/** The friend answers in the conversation that the app's user started (with his relation id). */
	private String say(String text, long timestamp) {
		// originatorID is the app user because the conversation was opened from the app user's
		// side under rel.
		return tell(text, "receiveListerType", "1", "friendRelationId", "" + rel, "senderName", "Bob", "receiverPhone",
				me.userPhone, "senderPhone", other.userPhone, "timestamp", "" + timestamp, "msgType", "1", "senderId",
				"" + other.userId, "originatorID", "" + me.userId, "friendName", "Ann");
	}

	/** A table of the app's database, through the helper App.onCreate opened. */
	private <T> Dao<T, ?> dao(Class<T> table) {
		try {
			return db.getDao(table);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Chat> stored(String msgId) {
		try {
			// Returns an empty list until the app has written the row, which is what gone tests.
			return dao(Chat.class).queryForEq("msgId", msgId);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void sendTextWithFaces() throws Exception {
		ChattingActivity a = open();
		type(a, "hi");
		a.findViewById(R.id.chatting_bottom_face_iv).performClick();
		// Gives the face panel 200 ms of main-looper time to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, a.findViewById(R.id.chatting_face_fl).getVisibility());
		ViewPager pages = a.findViewById(R.id.face_vp);
		assertEquals(6, pages.getAdapter().getCount());
		GridView page1 = ReflectionHelpers.getField(a, "gv1");
		// gv1 and gv6 are private grids read by reflection. One face is taken from page 1 and two
		// from page 6, then delete removes the last one, leaving the two faces asserted below.
		page1.performItemClick(null, 0, 0);
		pages.setCurrentItem(5);
		GridView page6 = ReflectionHelpers.getField(a, "gv6");
		page6.performItemClick(null, 0, 0);
		page6.performItemClick(null, 1, 1);
		a.findViewById(R.id.delete_face).performClick();
		EditText et = a.findViewById(R.id.chatting_bottom_input_et);
		assertEquals("hi[微笑][害怕]", et.getText().toString());
		assertEquals(2, faces(et));

		// Sending clears the input and puts the new chat first in the adapter's list.
		a.findViewById(R.id.chatting_bottom_text_iv).performClick();
		assertEquals("", et.getText().toString());
		Chat chat = a.chatAdapter.getList().get(0);
		// the sending thread sets the status before it posts the redraw
		Servers.await("sent", 10000, () -> chat.getMsgStatus() == Chat.STATUS_SEND_SUCCESS
				&& shown(row(a, 0), R.id.item_chatting_right_loading) == View.GONE);
		View r = row(a, 0);
		assertEquals(View.GONE, shown(r, R.id.item_chatting_right_loading));
		assertEquals(View.GONE, shown(r, R.id.item_chatting_right_send_fail));
		assertEquals(2, faces((TextView) r.findViewById(R.id.item_chatting_right_content_text)));

		// The friend's phone must receive every extension value sendMessage writes, each checked
		// under its key so a failure names it.
		DefaultPacketExtension x = phone.received();
		String[] expected = { "receiveListerType", "1", "friendRelationId", "" + rel, "senderName", me.userName,
				"senderPhone", me.userPhone, "receiverPhone", other.userPhone, "timestamp", "" + chat.getTimestamp(),
				"msgType", "1", "senderId", "" + me.userId, "originatorID", "" + me.userId, "friendName", "Ann" };
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i], expected[i + 1], x.getValue(expected[i]));
		}
		// The chat is stored off the main thread, hence the wait.
		Servers.await("stored", 5000, () -> !gone(chat.getMsgId()));
		Chat row = stored(chat.getMsgId()).get(0);
		assertEquals("hi[微笑][害怕]", row.getMsgContent());
		assertEquals(Chat.STATUS_SEND_SUCCESS, row.getMsgStatus());
		// The LastChat table holds one row per receiver, and its myChats map must hold this
		// message's id.
		List<LastChat> last = dao(LastChat.class).queryForEq("receiverPhone", other.userPhone);
		assertEquals(1, last.size());
		assertTrue(last.get(0).myChats.containsKey(chat.getMsgId()));
	}

	private void prosody(boolean up) throws Exception {
		Path run = Paths.get("target/stubs").toAbsolutePath();
		if (up) {
			// Starts the XMPP server with its run directory passed in STUBS_RUN, appending all
			// output to prosody.out.
			ProcessBuilder pb = new ProcessBuilder("prosody", "--config", "stubs/prosody.cfg.lua");
			pb.environment().put("STUBS_RUN", run.toString());
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(run.resolve("prosody.out").toFile()));
			pb.start();
		} else {
			// Stops the server by the process id kept in prosody.pid.
			new ProcessBuilder("kill", new String(Files.readAllBytes(run.resolve("prosody.pid"))).trim()).start().waitFor();
		}
		// Polls port 5222 until a connect succeeds when starting, or fails when stopping.
		Servers.await("prosody " + (up ? "up" : "down"), 10000, () -> {
			try (Socket s = new Socket(Servers.XMPP_HOST, 5222)) {
				return up;
			} catch (java.io.IOException e) {
				return !up;
			}
		});
	}

	@Test
	public void failedSendIsResentWhenServerIsBack() throws Exception {
		ChattingActivity a = open();
		Chat chat;
		View r;
		// The server is stopped before the send so the send must fail, then restarted in the
		// finally block even if an assertion throws.
		prosody(false);
		try {
			type(a, "later");
			a.findViewById(R.id.chatting_bottom_text_iv).performClick();
			chat = a.chatAdapter.getList().get(0);
			Servers.await("failed", 10000, () -> chat.getMsgStatus() == Chat.STATUS_SEND_FAIL);
			r = row(a, 0);
			assertEquals(View.VISIBLE, shown(r, R.id.item_chatting_right_send_fail));
			assertEquals(View.GONE, shown(r, R.id.item_chatting_right_loading));
		} finally {
			prosody(true); // every later test needs it
		}
		// The friend's old session ended with the server, so a new one is opened before the
		// resend.
		phone = new Servers.Phone(other);
		// Tapping the failure icon resends at once: the row switches back to loading before any
		// reply.
		r.findViewById(R.id.item_chatting_right_send_fail).performClick();
		r = row(a, 0);
		assertEquals(View.VISIBLE, shown(r, R.id.item_chatting_right_loading));
		assertEquals(View.GONE, shown(r, R.id.item_chatting_right_send_fail));
		// the sending thread sets the status before it posts the redraw
		Servers.await("resent", 10000, () -> chat.getMsgStatus() == Chat.STATUS_SEND_SUCCESS
				&& shown(row(a, 0), R.id.item_chatting_right_loading) == View.GONE);
		r = row(a, 0);
		assertEquals(View.GONE, shown(r, R.id.item_chatting_right_loading));
		assertEquals(View.GONE, shown(r, R.id.item_chatting_right_send_fail));
		assertEquals("later", phone.next().getBody());
		Servers.await("stored as sent", 5000,
				() -> !gone(chat.getMsgId()) && stored(chat.getMsgId()).get(0).getMsgStatus() == Chat.STATUS_SEND_SUCCESS);
	}

	@Test
	public void receivedTextIsShownOrStoredWithVibrationOrNotification() throws Exception {
		assertTrue(app.getXmppManager().login(me)); // as the main screen does
		ChattingActivity a = open();
		// 25 hours is 90,000,000 ms. That message arrives but is not listed, so only "hello"
		// appears.
		say("sent yesterday", System.currentTimeMillis() - 25 * 3600 * 1000L);
		String hello = say("hello[微笑]");
		Servers.await("shown", 5000, () -> a.chatAdapter.getList().stream().anyMatch(c -> c.getMsgId().equals(hello)));
		assertEquals(1, a.chatAdapter.getCount());
		View r = row(a, 0);
		assertEquals(View.VISIBLE, shown(r, R.id.item_chatting_left_root));
		TextView text = r.findViewById(R.id.item_chatting_left_content_text);
		assertEquals("hello[微笑]", text.getText().toString());
		assertEquals(1, faces(text));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// While the chat itself is open, a received message shows in the list without vibrating.
		assertTrue(!shadowOf(vibrator).isVibrating());

		// in the app, another screen: stored, with vibration
		screen.pause().stop().destroy();
		Servers.front(MainActivity.class);
		String id = say("second");
		Servers.await("vibration", 5000, () -> shadowOf(vibrator).isVibrating());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// another app in front: stored, with a notification that opens the chat
		Servers.front(null);
		String id3 = say("third");
		Servers.await("notification", 5000, () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChattingActivity.class.getName(), open.getComponent().getClassName());
		ChattingActivity b = Robolectric.buildActivity(ChattingActivity.class, open).setup().get();
		assertEquals("Bob", ((TextView) b.findViewById(R.id.title_contacts_middle_title)).getText().toString());
		Servers.await("stored", 5000, () -> !gone(id) && !gone(id3));
		// The reopened chat lists hello, second and third; the 25-hour-old message stays out of
		// the count.
		Servers.await("all three shown", 5000, () -> b.chatAdapter.getCount() == 3);
	}

	@Test
	public void voiceThatCannotBeFetchedIsStillShownAndAMessageWithoutDetailsIsSkipped() throws Exception {
		assertTrue(app.getXmppManager().login(me));
		ChattingActivity a = open();
		// A packet without the extension, as another client would send, goes straight to a
		// ChatReceiver; it must neither throw nor be listed.
		Message bare = new Message(me.userId + "@" + Servers.XMPP_HOST, Message.Type.chat);
		bare.setBody("from another client");
		new ChatReceiver(app).processPacket(bare);
		// A voice message whose sound file cannot be fetched must still be listed and stored.
		String voice = tell(null, "receiveListerType", "1", "friendRelationId", "" + rel, "senderName", "Bob",
				"receiverPhone", me.userPhone, "senderPhone", other.userPhone, "timestamp", "" + System.currentTimeMillis(),
				"msgType", "2", "senderId", "" + other.userId, "originatorID", "" + me.userId, "friendName", "Ann",
				"msgContentSoundUrl", "upload/gone.wav", "soundDuration", "2000");
		Servers.await("the voice shown", 10000,
				() -> a.chatAdapter.getList().stream().anyMatch(c -> c.getMsgId().equals(voice)));
		Servers.await("stored", 5000, () -> !gone(voice));
	}

	@Test
	public void mikeTouchedWhileTheHistoryLoadsDoesNothing() throws Exception {
		android.database.sqlite.SQLiteDatabase sql = db.getWritableDatabase();
		sql.beginTransaction(); // the history's query waits for it
		ChattingActivity a;
		try {
			a = start("Ann", other.userPhone, other.userId, rel);
			// The open transaction blocks the history query, so the adapter is still unset when
			// the mike is touched.
			assertTrue(a.chatAdapter == null);
			View mike = a.findViewById(R.id.chatting_bottom_mike_out_iv);
			long t = SystemClock.uptimeMillis();
			// A press and a release 1.5 s later, the gesture of a recording, made while there is
			// no list to add to.
			mike.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			mike.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
			Servers.run(100);
		} finally {
			sql.endTransaction();
		}
		Servers.await("chat list", 5000, () -> a.chatAdapter != null);
		// The history loads empty and no recording result is shown, so the touch was ignored.
		assertEquals(0, a.chatAdapter.getCount());
		assertEquals(View.GONE, a.findViewById(R.id.record_success_root).getVisibility());
	}

	@Test
	public void rejectedPasswordEndsTheLoginAndSigningInAgainListensOnce() throws Exception {
		XMPPManager xmpp = app.getXmppManager();
		User wrong = User.parseUser(new org.json.JSONObject().put("userId", me.userId), "not-the-password");
		// Run on another thread with a 20 s limit, so a login that hangs fails the test instead of
		// blocking it.
		assertFalse(Executors.newSingleThreadExecutor().submit(() -> xmpp.login(wrong)).get(20, TimeUnit.SECONDS));

		Servers.signOut(); // the same connection is used again for the next user
		app.saveObject(me, User.class.getSimpleName());
		assertTrue(xmpp.login(me));
		AtomicInteger elsewhere = new AtomicInteger();
		// Counts the messages with what 1000, which this test expects when the user signs in
		// elsewhere.
		xmpp.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 1000) {
					elsewhere.incrementAndGet();
				}
			}
		});
		// the user signs in on another phone of the same kind
		XMPPConnection twin = new XMPPConnection(new ConnectionConfiguration(Servers.XMPP_HOST, 5222));
		twin.connect();
		try {
			// Uses the app's own resource name, read by reflection, so the server sees the same
			// full JID as the app's session.
			twin.login(String.valueOf(me.userId), me.userPwd, ReflectionHelpers.getField(xmpp, "resName"));
			Servers.await("signed in elsewhere", 10000, () -> elsewhere.get() > 0);
			// Waiting another 500 ms and still seeing exactly one message shows the listener was
			// registered only once after signing in again.
			Servers.run(500);
			assertEquals(1, elsewhere.get());
		} finally {
			twin.disconnect();
		}
	}

	private boolean gone(String msgId) {
		return stored(msgId).isEmpty();
	}

	@Test
	public void readReceiptsAndBurnAfterReading() throws Exception {
		assertTrue(app.getXmppManager().login(me));
		ChattingActivity a = open();
		String hello = say("hello");
		Servers.await("shown", 5000, () -> a.chatAdapter.getCount() == 1);
		// Lays the received row out, as if it were displayed, before expecting the read receipt.
		row(a, 0);
		DefaultPacketExtension x = phone.received();
		// Type 2 marks a read receipt, which carries the received message's id.
		assertEquals("2", x.getValue("receiveListerType"));
		assertEquals(hello, x.getValue("msgId"));
		Servers.await("stored as read", 5000, () -> !gone(hello) && stored(hello).get(0).getReceiverReadTime() > 0);

		type(a, "secret");
		a.findViewById(R.id.chatting_bottom_text_iv).performClick();
		Chat secret = a.chatAdapter.getList().get(1);
		Servers.await("sent", 10000, () -> secret.getMsgStatus() == Chat.STATUS_SEND_SUCCESS);
		assertEquals("secret", phone.next().getBody());
		TextView status = row(a, 1).findViewById(R.id.item_chatting_right_readstatus_tv);
		assertEquals("", status.getText().toString());
		// The friend's receipt for the app's message must set its read time and show the read
		// label in its row.
		tell(null, "receiveListerType", "2", "friendRelationId", "" + rel, "senderId", "" + other.userId, "msgId",
				secret.getMsgId());
		Servers.await("read mark", 5000, () -> secret.getReceiverReadTime() > 0);
		status = row(a, 1).findViewById(R.id.item_chatting_right_readstatus_tv);
		assertEquals(a.getString(R.string.read), status.getText().toString());

		// At 10 s both messages remain; at 31 s in all they are gone from the list and then from
		// the table.
		Servers.later(a.chatListView, Duration.ofSeconds(10));
		assertEquals(2, a.chatAdapter.getCount());
		Servers.later(a.chatListView, Duration.ofSeconds(21));
		assertEquals(0, a.chatAdapter.getCount());
		Servers.await("deleted", 5000, () -> gone(hello) && gone(secret.getMsgId()));
	}

	@Test
	public void unreadChatsBurnAfterADayAndOldOnesGoAtStart() throws Exception {
		ChattingActivity a = open();
		type(a, "unread");
		a.findViewById(R.id.chatting_bottom_text_iv).performClick();
		Chat unread = a.chatAdapter.getList().get(0);
		Servers.await("sent", 10000, () -> unread.getMsgStatus() == Chat.STATUS_SEND_SUCCESS);
		row(a, 0);
		// Unread, the sent message lasts 23 hours and is gone at 24.
		Servers.later(a.chatListView, Duration.ofHours(23));
		assertEquals(1, a.chatAdapter.getCount());
		Servers.later(a.chatListView, Duration.ofHours(1));
		assertEquals(0, a.chatAdapter.getCount());
		Servers.await("deleted", 5000, () -> gone(unread.getMsgId()));

		long now = System.currentTimeMillis();
		// One row older than a day and one younger, written straight into the table, so that a
		// restart through onCreate removes old25 and keeps old23.
		for (long age : new long[] { 25, 23 }) {
			Chat c = new Chat();
			c.setMsgId("old" + age);
			c.setTimestamp(now - age * 3600 * 1000);
			dao(Chat.class).create(c);
		}
		Servers.signOut(); // the app starts anew, without its last run's XMPP connection
		app.onCreate();
		Servers.await("old chats removed", 5000, () -> gone("old25"));
		assertEquals(1, stored("old23").size());
	}

	@Test
	public void contactUpdateFillsRelationIds() throws Exception {
		String mob = Servers.newPhone();
		// befriend returns relation 0 for a phone with no account yet; the contact is stored as a
		// plain contact and the chat is opened with id 0 and relation 0.
		assertEquals(0, Servers.befriend(me, "Ann", mob));
		Contact c = new Contact();
		c.contactName = "Cat";
		c.contactPhone = mob;
		c.contactRole = Contact.ROLE_CONTACTS;
		c.userId = me.userId;
		dao(Contact.class).create(c);
		ChattingActivity a = open("Cat", mob, 0, 0);
		type(a, "join us");
		a.findViewById(R.id.chatting_bottom_text_iv).performClick();
		Chat sent = a.chatAdapter.getList().get(0);
		Servers.await("sent", 10000, () -> sent.getMsgStatus() == Chat.STATUS_SEND_SUCCESS);
		Servers.await("stored", 5000, () -> !gone(sent.getMsgId()));

		User cat = Servers.register(mob, "secret3"); // the backend tells the app of it over XMPP
		int catRel = Servers.befriend(me, "Ann", mob);
		assertTrue(catRel != 0);
		// Once the backend reports the new account, the app fills the relation and user ids into
		// the stored chat, its LastChat row, the contact (now a friend), the open chat and its
		// reloaded list.
		Servers.await("chat updated", 5000, () -> stored(sent.getMsgId()).get(0).getFriendRelationId() == catRel);
		assertEquals(cat.userId, stored(sent.getMsgId()).get(0).getReceiverId());
		LastChat last = dao(LastChat.class).queryForEq("receiverPhone", mob).get(0);
		assertEquals(catRel, last.friendRelationId);
		assertEquals(cat.userId, last.receiverId);
		Contact contact = dao(Contact.class).queryForEq("contactPhone", mob).get(0);
		assertEquals(catRel, contact.friendRelationId);
		assertEquals(cat.userId, contact.contactId);
		assertEquals(Contact.ROLE_MY_FRIEND, contact.contactRole);
		Servers.await("open chat updated", 5000, () -> a.fromChat.getFriendRelationId() == catRel);
		assertEquals(cat.userId, a.fromChat.getReceiverId());
		Servers.await("list reloaded", 5000,
				() -> a.chatAdapter.getCount() == 1 && a.chatAdapter.getList().get(0).getFriendRelationId() == catRel);

		// Cat starts a conversation from Cat's own contacts, with Cat's relation id: anonymous, its own row
		int catOwnRel = Servers.befriend(cat, "Me", me.userPhone);
		phone.disconnect();
		phone = new Servers.Phone(cat);
		String guess = tell("guess who", "receiveListerType", "1", "friendRelationId", "" + catOwnRel, "senderName", "Cat",
				"receiverPhone", me.userPhone, "senderPhone", mob, "timestamp", "" + System.currentTimeMillis(), "msgType",
				"1", "senderId", "" + cat.userId, "originatorID", "" + cat.userId, "friendName", "Me");
		Servers.await("stored", 5000, () -> !gone(guess));
		// After 300 ms the open chat still lists only its own message, while the grouped LastChat
		// query holds two rows for the phone.
		Servers.run(300);
		assertEquals(1, a.chatAdapter.getCount());
		assertEquals(2, DaoLastChat.queryGroupedByFriend().stream().filter(l -> mob.equals(l.receiverPhone)).count());
	}
}
