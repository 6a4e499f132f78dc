package cn.welvivik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.LastChat;
import cn.welvivik.entity.User;
import cn.welvivik.ui.activity.ChattingActivity;
import cn.welvivik.ui.activity.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The recent chats page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RecentlyChatFragmentTest {

	private App app;
	private User me;

	@Before
	public void signIn() {
		Servers.fresh();
		app = (App) RuntimeEnvironment.getApplication();
		me = Servers.signedIn();
	}

	@After
	public void tearDown() {
		Servers.signOut();
	}

	@Test
	public void listsSavedChatsNewestFirstOpensOneAndShares() {
		long now = System.currentTimeMillis();
		save("老王", 20001, now - 60000);
		save("小李", 20002, now);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = list(main, 2);
		assertEquals("小李", name(lv, 1));
		assertEquals("老王", name(lv, 2));
		ListAdapter rows = lv.getAdapter();
		rows.getView(rows.getCount() - 1, null, lv).findViewById(R.id.recently_chat_new_msg_rl).performClick();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.main_vp)).getCurrentItem());

		shadowOf(lv).performItemClick(1);
		Intent chatting = Servers.started(main, ChattingActivity.class);
		assertEquals(20002, ((Chat) chatting.getSerializableExtra("chat")).getReceiverId());

		Servers.await("share copy", 10000, () -> app.readObject("share") != null);
		shadowOf(lv).performItemClick(0);
		Dialog share = ShadowDialog.getLatestDialog();
		ListView targets = (ListView) share.findViewById(R.id.alert_dialog_lv);
		assertEquals(3, targets.getAdapter().getCount());
		assertEquals("新浪微博", ((Map<?, ?>) targets.getAdapter().getItem(2)).get("name"));
		shadowOf(targets).performItemClick(1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share_qq_zone), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("在心田，说出你不敢当面说的话。 http://www.app.example", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(share.isShowing());
	}

	@Test
	public void longPressDeletesChatFromListAndDatabase() {
		save("老王", 20001, System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = list(main, 1);
		assertEquals("老王", name(lv, 1));
		View row = lv.getChildAt(1);
		longPress(lv, row);
		assertNull(shadowOf(main).getNextStartedActivity());
		deleteDialog().findViewById(R.id.alert_dialog_sure).performClick();
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(DaoLastChat.queryAll().isEmpty());
	}

	@Test
	public void noNetworkShowsBannerUntilConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View banner = main.findViewById(R.id.title_not_net_tv);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Servers.run(100);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void longPressOnFooterAndReadMarkBeforeTheListLoadsAreHarmless() {
		save("老王", 20001, System.currentTimeMillis());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = list(main, 1);
		View footer = lv.getChildAt(2);
		longPress(lv, footer);
		assertNull(deleteDialog());

		// the friend's read mark comes while the page is still loading its list
		ReflectionHelpers.setField(main.recentlyFragment, "adapter", null);
		app.sendBroadcast(new Intent("fresh_curr_view_mainactivity").putExtra("msgId", "老王1"));
		Servers.await("list loaded", 5000, () -> ReflectionHelpers.getField(main.recentlyFragment, "adapter") != null);
	}

	@Test
	public void rowOfAnInviteTakesTheRelationWithTheReplyUnreadAndOwnChatsApart() {
		String mob = Servers.newPhone();
		DaoLastChat.save(app, chat(mob, Chat.ME, 0, "invite"), true);
		DaoLastChat.save(app, chat(mob, Chat.YOU, 30001, "reply"), true);
		LastChat row = DaoLastChat.queryAll().get(0);
		assertEquals(30001, row.friendRelationId);
		assertEquals(LastChat.MSG_STATUS_REPLIED, row.msgStatus);
		assertEquals(1, row.times.size());
		assertEquals("reply", row.times.get(0).getMsgId());

		String mob2 = Servers.newPhone();
		DaoLastChat.save(app, chat(mob2, Chat.ME, 0, "first"), true);
		DaoLastChat.save(app, chat(mob2, Chat.ME, 30002, "second"), true);
		row = DaoLastChat.queryAll().stream().filter(l -> mob2.equals(l.receiverPhone)).findFirst().get();
		assertEquals(30002, row.friendRelationId);
		assertEquals(LastChat.MSG_STATUS_SEND_SUCCESS, row.msgStatus);
		assertTrue(row.times.isEmpty());
		assertEquals(2, row.myChats.size());
	}

	/** Holds a finger on the row past the long-press time, then lifts it. */
	private static void longPress(ListView lv, View row) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, row.getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, row.getTop() + 10, 0));
		Servers.run(100);
	}

	/** The showing delete dialog, or null (the contacts page may show its own, as no phone book is here). */
	private static Dialog deleteDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.alert_dialog_title) == null) {
				return d;
			}
		}
		return null;
	}

	/** A chat with this phone in the conversation this user started: sent (Chat.ME) or received (Chat.YOU). */
	private Chat chat(String mob, int role, int relation, String msgId) {
		Chat c = new Chat();
		c.setMsgId(msgId);
		c.setMsgContent(msgId);
		c.setReceiverName("老王");
		c.setReceiverId(relation == 0 ? 0 : 20001);
		c.setReceiverPhone(mob);
		c.setFriendRelationId(relation);
		c.setMsgRole(role);
		c.setOriginatorID(me.userId);
		c.setUserId(me.userId);
		c.setTimestamp(System.currentTimeMillis());
		return c;
	}

	/** A chat this user sent, saved as sending saves it. */
	private void save(String name, int receiverId, long time) {
		Chat c = new Chat();
		c.setMsgId(name + time);
		c.setMsgContent("你好");
		c.setReceiverName(name);
		c.setFriendName(name);
		c.setReceiverId(receiverId);
		c.setReceiverPhone(Servers.newPhone());
		c.setFriendRelationId(receiverId);
		c.setReceiverRole(Contact.ROLE_MY_FRIEND);
		c.setMsgRole(Chat.ME);
		c.setOriginatorID(me.userId);
		c.setUserId(me.userId);
		c.setTimestamp(time);
		DaoLastChat.save(app, c, true);
	}

	/** The recent chats list once it shows the share header, the saved conversations and the footer. */
	private static ListView list(MainActivity main, int chats) {
		ListView lv = (ListView) main.findViewById(R.id.recently_chat_lv);
		Servers.await("recent chats", 10000, () -> lv.getAdapter() != null && lv.getChildCount() == chats + 2);
		return lv;
	}

	private static String name(ListView lv, int position) {
		return ((TextView) lv.getChildAt(position).findViewById(R.id.item_recently_chat_name_tv)).getText().toString();
	}
}
