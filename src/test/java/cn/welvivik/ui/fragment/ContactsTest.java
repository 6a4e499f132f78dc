/*
 * Robolectric tests of the contacts page and the new-friend push, run against the local servers.
 * Each test first calls open, which registers a fake phone book under the contacts authority,
 * signs in, waits for the phone book load to finish and then shows the contacts page. The tests
 * then read the list back through its adapter as text rows, and check the database through
 * DaoContact, DaoChat and DaoLastChat. tearDown signs out after every test, so each open starts
 * from a fresh sign-in.
 */
package cn.welvivik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoContact;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.LastChat;
import cn.welvivik.entity.User;
import cn.welvivik.receiver.PushReceiver;
import cn.welvivik.ui.activity.ChattingActivity;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.activity.SearchActivity;
import cn.welvivik.view.index.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts page of the main screen and the new-friend push, against the local
 * servers, with the host's phone book filled before the application starts loading it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ContactsTest {

	/**
	 * Set by open and read by every helper, so no helper may run before open.
	 */
	private App app;
	private User me;
	private MainActivity main;
	private ListView list;

	@After
	public void tearDown() {
		// Runs after each test so that the next test's open signs in again instead of reusing this
		// session.
		Servers.signOut();
	}

	@Test
	public void phoneBookIsUploadedMergedWithFriendsSortedAndOpensChats() throws Exception {
		User friend = Servers.register(Servers.newPhone(), "secret1");
		List<String> book = new ArrayList<>(Arrays.asList("张三", friend.userPhone, "Bob", Servers.newPhone(),
				"@小明", Servers.newPhone(), "李四", dashed(Servers.newPhone())));
		// These 11 pairs plus the 4 named ones make 15 contacts, which is the count of saved rows
		// checked below.
		for (String name : "Mia,Ned,Oli,Pam,Quin,Rex,Sam,Tom,Uma,Vic,Wes".split(",")) {
			book.add(name);
			book.add(Servers.newPhone());
		}
		open(book.toArray(new String[0]));
		// Only 张三's number belongs to a registered user, so only that contact should move to the
		// new-friend section; the wait ends when it shows there.
		Servers.await("friends merged", 10000, () -> rows().contains("[新朋友]张三"));

		// Only the first five rows are compared, and each one starts a section, so each carries a
		// bracketed header. "@小明" is expected under "#".
		assertEquals(Arrays.asList("[新朋友]张三", "[#]@小明", "[B]Bob", "[L]李四", "[M]Mia"), rows().subList(0, 5));
		List<Contact> saved = DaoContact.query(me);
		assertEquals(15, saved.size());
		// book.get(7) is the dashed number, for example "139-1234-5678"; the saved contact must
		// carry it without dashes.
		assertTrue(saved.contains(phone(book.get(7).replace("-", ""))));
		// The friend list on the server must hold only the registered friend, because no other
		// number in the book belongs to a user.
		JSONArray friends = Servers.post("user/get_friend_list.do", "userId", me.userId, "timestamp", 0)
				.getJSONObject("data").getJSONArray("data");
		assertEquals(1, friends.length());
		assertEquals(friend.userId, friends.getJSONObject(0).getInt("userId"));

		SideBar bar = (SideBar) main.findViewById(R.id.sidrbar);
		// The touch lands 12.5/27 of the way down the bar. The test expects it to select "L" and
		// to show that letter in the overlay.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 12.5f / 27, 0));
		assertEquals("L", ((TextView) main.findViewById(R.id.sortLetterDialog)).getText().toString());
		Servers.run(300);
		// Adapter position 4 is 李四: 0 is the invite header, 1 is 张三, 2 is @小明 and 3 is Bob.
		assertEquals(4, list.getFirstVisiblePosition());

		User bob = Servers.register(book.get(3), "secret1");
		// Registering Bob alone changes nothing on the page. The content change on the contacts
		// URI is what leads to the phone book being read and matched again.
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		Servers.await("new friend", 10000, () -> rows().get(0).equals("[新朋友]Bob"));
		// 张三 now shares the new-friend section with Bob, so its row shows no header. Bob has left
		// "B", so "[#]@小明" follows directly.
		assertEquals(Arrays.asList("[新朋友]Bob", "张三", "[#]@小明", "[L]李四"), rows().subList(0, 4));
		assertEquals(View.VISIBLE, icon(1));
		// Position 1 is Bob's row, because the invite header occupies position 0.
		list.performItemClick(null, 1, 1);
		Chat chat = chatOpened(main);
		assertEquals(bob.userPhone, chat.getReceiverPhone());
		assertEquals(bob.userId, chat.getReceiverId());
		assertTrue(chat.getFriendRelationId() > 0);
		// Opening the chat clears the new-friend icon and makes Bob a saved friend.
		assertEquals(View.INVISIBLE, icon(1));
		assertEquals(Contact.ROLE_MY_FRIEND, saved(bob.userPhone).contactRole);
	}

	@Test
	public void shortAndLandlineNumbersAreSkippedAndAnEmptyBookShowsTheDialog() throws Exception {
		// Each number is one digit short, or starts with 0, so the test expects all three to be
		// skipped; that leaves an empty book and the no-contacts dialog.
		open("Short", "1391234567", "Dash", "139-1234-567", "Home", "01012345678");
		Dialog dialog = noContactsDialog();
		// The push comes while the dialog still covers the page. After the dialog is cancelled,
		// the pushed friend must be the only row.
		Servers.push(PushReceiver.TYPE_NEW_FRIEND, "新朋友", new JSONObject().put("receiverId", me.userId)
				.put("mob", Servers.newPhone()).put("friendName", "王五").toString()); // before the list is shown
		Servers.run(300);
		dialog.findViewById(R.id.alert_dialog_cancle).performClick();
		Servers.await("the list", 5000, () -> list.getAdapter() != null);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("[新朋友]王五"), rows());
	}

	@Test
	public void aPhoneBookThatCannotBeReadShowsTheDialog() {
		open(new Book() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Simulates a denied read permission. Like an empty book, it must end in the
				// no-contacts dialog.
				throw new SecurityException("READ_CONTACTS denied");
			}
		});
		noContactsDialog();
	}

	private Dialog noContactsDialog() {
		// Waits for any dialog, then checks by its title that the dialog is the no-contacts one.
		Servers.await("no-contacts dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.set_contacts_pre),
				((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		return dialog;
	}

	@Test
	public void searchListsThisUsersContactsByNameOrPhoneAndOpensTheChat() {
		String bob = Servers.newPhone();
		open("Bob", bob, "Bill", Servers.newPhone(), "李四", Servers.newPhone());
		// The wait ends once all three book entries are saved, so the search below has local data
		// to find.
		Servers.await("contacts saved", 10000, () -> DaoContact.query(me).size() == 3);
		Contact other = new Contact();
		other.contactName = "Bobby";
		other.contactPhone = Servers.newPhone();
		// Saved under another user id, "Bobby" must never appear, even though it matches "Bo".
		other.userId = me.userId + 1;
		DaoContact.createOrUpdate(Arrays.asList(other), Contact.CONTACT_FROM_CONTACTS);

		main.findViewById(R.id.title_contacts_search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		EditText text = (EditText) search.findViewById(R.id.title_middle_search);
		ListView results = (ListView) search.findViewById(R.id.search_lv);
		text.setText("Bo");
		Servers.await("name found", 5000, () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
		// "Bill" does not contain "Bo", so only Bob is listed, as "name, two spaces, phone".
		assertEquals(Arrays.asList("Bob  " + bob), texts(results));
		text.setText("");
		assertEquals(0, results.getAdapter().getCount());
		text.setText("Bo");
		// Clearing the field before the reply comes must keep the result list empty after the late
		// reply arrives.
		text.setText(""); // before the query's reply
		Servers.run(500);
		assertEquals(0, results.getAdapter().getCount());
		// Five digits from the middle of the number, to check that the search also matches by
		// phone.
		text.setText(bob.substring(4, 9));
		Servers.await("phone found", 5000, () -> texts(results).equals(Arrays.asList("Bob  " + bob)));

		results.performItemClick(null, 0, 0);
		Chat chat = chatOpened(search);
		assertEquals(bob, chat.getReceiverPhone());
		text.setText("");
		assertEquals(0, results.getAdapter().getCount());
	}

	@Test
	public void inviteHandsTheServersCopyToWeChatOrSmsAndTellsWhenQqIsMissing() throws Exception {
		ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		open("Bob", Servers.newPhone());
		// Only this share target is registered, so the second invite item finds no installed app.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, send);
		// The invite text is stored in the "invite" file, so the test waits for that file as well
		// as for the list.
		Servers.await("list and invite copy", 10000,
				() -> list.getAdapter() != null && app.getFileStreamPath("invite").exists());
		JSONArray copy = Servers.post("user/get_invate_copywrite.do", "userId", me.userId).getJSONArray("data");

		Intent share = invite(0, "微信好友");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals(text(copy, 0), share.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(invite(1, "QQ好友"));
		assertEquals("没有安装QQ", ShadowToast.getTextOfLatestToast());
		Intent sms = invite(2, "短信邀请");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		assertEquals(text(copy, 2), body);
		// The SMS body is desc, a space and url, as built by text(). The check makes sure the link
		// appears only once.
		assertEquals(body.indexOf("http://"), body.lastIndexOf("http://")); // the link once
	}

	@Test
	public void newFriendPushNotifiesSavesTopsTheListAndFillsTheChatsRelation() throws Exception {
		open("Bob", Servers.newPhone());
		Servers.await("list", 10000, () -> rows().contains("[B]Bob"));
		User friend = Servers.register(Servers.newPhone(), "secret1");
		int rel = Servers.befriend(friend, "老王", me.userPhone);
		// A chat and a last chat saved before the push, with no relation id, are meant to get the
		// pushed relation id.
		Chat chat = new Chat();
		chat.setReceiverPhone(friend.userPhone);
		chat.setTimestamp(System.currentTimeMillis());
		chat.setOriginatorID(me.userId);
		DaoChat.save(app, chat);
		DaoLastChat.save(app, chat, true);
		JSONObject msg = new JSONObject().put("alert", "王五加你为好友").put("userId", friend.userId)
				.put("mob", friend.userPhone).put("sex", 1).put("friendName", "王五").put("friendRelationId", rel);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Addressed to another user id, this push must produce no notification and no saved
		// contact.
		Servers.push(PushReceiver.TYPE_NEW_FRIEND, "新朋友", msg.put("receiverId", me.userId + 1).toString());
		Servers.run(300);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertFalse(DaoContact.query(me).contains(phone(friend.userPhone)));

		Servers.push(PushReceiver.TYPE_NEW_FRIEND, "新朋友", msg.put("receiverId", me.userId).toString());
		Servers.await("new friend on top", 5000, () -> rows().get(0).equals("[新朋友]王五"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新朋友", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("王五加你为好友", n.extras.getString(Notification.EXTRA_TEXT));
		Contact saved = saved(friend.userPhone);
		assertEquals(Contact.ROLE_NEW_FRIEND, saved.contactRole);
		assertEquals(rel, saved.friendRelationId);
		chat.setFriendRelationId(rel);
		// The chat saved earlier is found only under rel once the push has written rel into it.
		Servers.await("chats related", 5000, () -> DaoChat.queryAll(chat).size() == 1);
		LastChat last = new LastChat();
		last.receiverPhone = friend.userPhone;
		last.originatorID = me.userId;
		last.friendRelationId = rel;
		assertEquals(1, DaoLastChat.queryConversation(last).size());

		// Position 1 is the first row after the invite header, here the pushed friend.
		assertEquals(View.VISIBLE, icon(1));
	}

	/** Fills the phone book (name, number pairs), signs in, starts the app and shows the contacts page. */
	private void open(String... book) {
		// Pairs are name then number, so the array length must be even. For example, ("Bob",
		// "139…") is one contact.
		open(new Book(book));
	}

	private void open(Book book) {
		// The provider is registered before getApplication is first called. With lazy loading, the
		// application starts only then, so its phone book load sees this book.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
		Servers.fresh();
		app = (App) RuntimeEnvironment.getApplication();
		me = Servers.signedIn();
		// MainActivity is built only after the load ends, so the page starts from the saved phone
		// book.
		Servers.await("phone book loaded", 5000, () -> !app.loadingContacts);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 2 of the main pager is the contacts page that these tests use.
		MainActivity.mViewPager.setCurrentItem(2);
		list = (ListView) main.findViewById(R.id.contacts_myfriend_lv);
	}

	/** Each contact row as shown: "[section]name" where a section header shows, else the name. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Starts after the header views, so the invite header is never counted as a row. A null
		// adapter gives an empty list.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			String name = ((TextView) v.findViewById(R.id.item_contact_name_tv)).getText().toString();
			// The header layout is visible only on the first row of a section. For example, Bob's
			// row reads "[B]Bob" when he starts "B", and plain "Bob" otherwise.
			rows.add(v.findViewById(R.id.item_contact_chater_ll).getVisibility() == View.VISIBLE
					? "[" + ((TextView) v.findViewById(R.id.item_contact_chater_tv)).getText() + "]" + name : name);
		}
		return rows;
	}

	private static List<String> texts(ListView lv) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			texts.add(((TextView) v.findViewById(R.id.search_result_tv)).getText().toString());
		}
		return texts;
	}

	/** Taps the invite header, then the item at the position (checking its name); returns the intent started. */
	@SuppressWarnings("unchecked")
	private Intent invite(int position, String name) {
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		// The dialog that the header tap opened is taken as the latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = (ListView) dialog.findViewById(R.id.alert_dialog_lv);
		assertEquals(3, items.getAdapter().getCount());
		// The items are maps, and their "name" value is the label shown. The check makes sure the
		// test taps the intended item.
		assertEquals(name, ((java.util.Map<String, Object>) items.getAdapter().getItem(position)).get("name"));
		items.performItemClick(null, position, position);
		Servers.run(100);
		assertFalse(dialog.isShowing());
		// Returns null when no activity was started, as for the missing app.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(JSONArray copy, int i) throws Exception {
		// The expected shared text for item i, "desc url", taken from the server's invite copy.
		return copy.getJSONObject(i).getString("desc") + " " + copy.getJSONObject(i).getString("url");
	}

	/**
	 * A contact with only the phone set, used as a probe for contains and indexOf.
	 */
	private static Contact phone(String phone) {
		Contact c = new Contact();
		c.contactPhone = phone;
		return c;
	}

	private static Chat chatOpened(Activity from) {
		return (Chat) Servers.started(from, ChattingActivity.class).getSerializableExtra("chat");
	}

	/** This user's saved contact with that phone. */
	private Contact saved(String phone) {
		List<Contact> saved = DaoContact.query(me);
		// If no saved contact matches, indexOf returns -1 and get throws
		// IndexOutOfBoundsException.
		return saved.get(saved.indexOf(phone(phone)));
	}

	/** The visibility of the new-friend icon in the list row at the position. */
	private int icon(int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.item_new_contact_iv).getVisibility();
	}

	private static String dashed(String p) {
		// Splits after digits 3 and 7. For example, "13912345678" becomes "139-1234-5678".
		return p.substring(0, 3) + "-" + p.substring(3, 7) + "-" + p.substring(7);
	}

	/** The host's phone book: contacts with one number each, answering DataService.getContacts. */
	public static class Book extends ContentProvider {
		/**
		 * Alternating name and number. Entry i is contact i/2.
		 */
		private final String[] book;

		Book(String... book) {
			this.book = book;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The phone query's args[0] is a contact _ID. For example, "1" returns book[3], the
			// second contact's number.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				c.addRow(new Object[] { book[Integer.parseInt(args[0]) * 2 + 1] });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID });
			// Each contact gets its pair index as _ID, and the phone query above depends on that
			// index.
			for (int i = 0; i < book.length; i += 2) {
				c.addRow(new Object[] { book[i], String.valueOf(i / 2) });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
