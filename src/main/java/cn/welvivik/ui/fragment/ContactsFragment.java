/*
 * Shows the contact list, built from the phone's address book and the local contact table, and
 * keeps both in step with the server. Contacts come either from the app-wide preloaded list or
 * from a background read of the phone book; each path posts message 1001 to the handler to show a
 * list and 1005 to start syncing. Syncing runs on worker threads. Contacts missing from the local
 * table are joined into one upload string; after message 1003 they are stored and the friend list
 * is requested, and message 1000 saves the returned friends and re-queries the table for display.
 * Two receivers are registered in init and unregistered in onDestroy; they re-run loading or
 * insert a pushed new contact.
 */
package cn.welvivik.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.ContactLVAdapter;
import cn.welvivik.db.DaoContact;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.ThirdParty;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.activity.SearchActivity;
import cn.welvivik.view.index.PinyinComparator;
import cn.welvivik.view.index.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactsFragment extends BaseFragment implements AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener, View.OnClickListener {

	private ListView mListView;
	private SideBar mSideBar;
	private TextView sortLetterDialog;

	private ContactLVAdapter adapter;
	private View headerView;

	/**
	 * Snapshot of the local contact table, taken in preLoadContactsFinish and shown in place of
	 * the phone list when it is not empty.
	 */
	private List<Contact> appCacheContacts;
	public static final String ACTION_FRESH = "MY_FRIEND_FRAGMENT_FRESH";

	public static final String ACTION_CONTACTS = "pre_load_contacts_success";

	private Dialog notContactDialog;

	public FreshReceiver freshReceiver = new FreshReceiver();
	/**
	 * Written on a worker thread by getSysetmContactsSuccess and read later by the 1003 case, so
	 * the contacts saved after a successful upload are the same ones that were uploaded.
	 */
	private List<Contact> newAddSystemContacts;
	public PreLoadContactsSuccessReceiver preLoadContacts = new PreLoadContactsSuccessReceiver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_f_contacts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void findViews() {
		mListView = (ListView) fa.findViewById(R.id.contacts_myfriend_lv);
		mSideBar = (SideBar) fa.findViewById(R.id.sidrbar);
		sortLetterDialog = (TextView) fa.findViewById(R.id.sortLetterDialog);
		headerView = View.inflate(fa, R.layout.header_invite, null);
	}

	@Override
	public void init() {
		mSideBar.setTextView(sortLetterDialog);
		fa.registerReceiver(freshReceiver, new IntentFilter(ACTION_FRESH));
		fa.registerReceiver(preLoadContacts, new IntentFilter(ACTION_CONTACTS));

		// Shown on message 1002, when the phone book read yields no contacts. Both buttons fall
		// back to showing the local contact table; the confirm button first opens the system
		// application settings screen.
		notContactDialog = UIManager.getContactFailDialog(handler, fa, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
					case R.id.alert_dialog_sure:
						intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
						startActivity(intent);
						MHandler.sendSuccessMsg(1001, DaoContact.queryAll(), handler);
						break;
					case R.id.alert_dialog_cancle:
						MHandler.sendSuccessMsg(1001, DaoContact.queryAll(), handler);
						break;
				}
			}
		});

		/**
		 * 当时程序还在启动界面就加载通讯录完了
		 */
		if (!app.loadingContacts) {
			// If preloading is still running, the preLoadContacts receiver calls
			// preLoadContactsFinish when the ACTION_CONTACTS broadcast arrives.
			preLoadContactsFinish();
		}
	}

	/**
	 * 初始化加载手机通讯录成功后
	 */
	private void preLoadContactsFinish() {
		// Each 1001 builds a new adapter, so the last list posted is the one that stays: the phone
		// list is shown first, then replaced by the local table if that has rows. 1005 then starts
		// the upload and sync on the phone list.
		if (app.systemContacts != null && app.systemContacts.size() > 0) {
			MHandler.sendSuccessMsg(1001, app.systemContacts, handler);
			appCacheContacts = DaoContact.queryAll();
			if (appCacheContacts.size() != 0)
				MHandler.sendSuccessMsg(1001, appCacheContacts, handler);
			MHandler.sendSuccessMsg(1005, app.systemContacts, handler);
		} else {
			// With no preloaded contacts, the phone book is read here instead. This path also
			// shows the failure dialog when the read comes back empty.
			getSystemContacts();
		}
	}

	/**
	 * An exception from DataService.getContacts leaves the empty list in place, so a failed read
	 * is handled like an empty address book and posts 1002.
	 */
	private void getSystemContacts() {
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				List<Contact> systemContacts = new ArrayList<Contact>();
				try {
					systemContacts = DataService.getContacts(fa);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (systemContacts.size() == 0) {
					handler.sendEmptyMessage(1002);
					return;
				}
				MHandler.sendSuccessMsg(1001, systemContacts, handler);
				MHandler.sendSuccessMsg(1005, systemContacts, handler);
			}
		});
	}

	/**
	 * Does nothing when no user is logged in. removeAll drops every phone contact equal to a row
	 * already in the local table, so only new entries are uploaded.
	 */
	private void getSysetmContactsSuccess(final List<Contact> contacts) {
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				try {
					if (user != null) {
						/**
						 * 1. 筛选需要添加的联系人
						 */
						newAddSystemContacts = new ArrayList<Contact>();
						newAddSystemContacts.addAll(contacts);
						List<Contact> list = DaoContact.queryAll();
						if (list.size() > 0)
							newAddSystemContacts.removeAll(list);

						/**
						 * 2. 拼接上传格式
						 */
						StringBuffer sb = new StringBuffer();
						int len = newAddSystemContacts.size();
						Contact c;
						// A separator follows every entry except the last index. Example: contacts
						// A/111 and B/222 give "A|*!*|111|*:*|B|*!*|222". If the last entry is the
						// user's own number and is skipped, the string ends in a separator, which
						// the check below trims: [A/111, self] gives "A|*!*|111|*:*|" and then
						// "A|*!*|111".
						for (int i = 0; i < len; i++) {
							c = newAddSystemContacts.get(i);
							// 表里面去掉自己。。
							if (user.userPhone.equals(c.contactPhone))
								continue;
							// The current user id is set on each uploaded contact, so the rows
							// saved in the 1003 case carry it.
							c.userId = user.userId;
							sb.append(c.contactName).append("|*!*|").append(c.contactPhone);
							if (i != len - 1)
								sb.append("|*:*|");
						}
						String uploadText = sb.toString();
						if (!TextUtils.isEmpty(uploadText) && uploadText.endsWith("|*:*|"))
							uploadText = uploadText.substring(0, uploadText.lastIndexOf("|*:*|"));

						/**
						 * 3. 上传联系人
						 */
						if (!TextUtils.isEmpty(uploadText)) {
							// The friend list is fetched after the 1003 reply when something was
							// uploaded. It is fetched directly only when nothing new remains.
							uploadContacts(uploadText);
							return;
						}

						/**
						 * 4. 如果没有需要上传的联系人，就直接调同步通讯录接口
						 */
						getMyFriendData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void uploadContacts(String contacts) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.userId);
		map.put("contacts", contacts);
		DataService.uploadContacts(map, fa, handler);
	}

	private void getMyFriendData() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.userId);
		// Sends the sync timestamp stored in preferences under a key that includes the user id, so
		// each user keeps a separate value.
		map.put("timestamp", PreferenceManager.getLong(fa, "myFriendTimestamp" + user.userId));
		DataService.getMyFriend(map, fa, handler);
	}

	@Override
	public void setListener() {
		mListView.setOnItemClickListener(this);
		mSideBar.setOnTouchingLetterChangedListener(this);
		headerView.setOnClickListener(this);

		fa.findViewById(R.id.title_contacts_search).setOnClickListener(this);
		fa.findViewById(R.id.title_contacts_logo).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions include the invite header at 0, so one is subtracted to index the
		// adapter.
		position--;
		Contact c = (Contact) adapter.getItem(position);
		Contact.skipChatting(c, fa);
		// A clicked new friend gets role 3 and sort letter "*". The whole list is re-sorted and
		// the new friends are regrouped before the change is written to the table.
		if (c.contactRole == Contact.ROLE_NEW_FRIEND) {// 如果role = 1，说明是新朋友
			c.contactRole = 3;
			c.sortLetters = "*";
			List<Contact> list = adapter.getList();
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(list, new PinyinComparator());
			adapter.sortNewFriends(list);
			adapter.notifyDataSetChanged();
			DaoContact.updateToMyFriend(c);
		}
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		if (adapter == null)
			return;
		// Only the first character of the touched letter is used. -1 means no contact is under
		// that letter, and the header count is added because list positions include the header.
		int position = adapter.getPositionForSection(s.charAt(0));
		if (position != -1) {
			mListView.setSelection(position + mListView.getHeaderViewsCount());
		}
	}

	@Override
	public void onDestroy() {
		fa.unregisterReceiver(freshReceiver);
		fa.unregisterReceiver(preLoadContacts);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The sidebar is found through the activity's views, so it is shown only while this
		// fragment is resumed and hidden again in onPause.
		mSideBar.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onPause() {
		mSideBar.setVisibility(View.GONE);
		super.onPause();
	}

	/**
	 * Message codes: 1010 shows a toast, 1001 shows a contact list, 1002 shows the failure dialog,
	 * 1003 follows a successful upload, 1000 carries the server's friend list and 1005 starts
	 * syncing.
	 */
	private Handler handler = new MHandler(fa) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1010:
					ToastManager.show(fa, msg.obj);
					break;
				/**
				 * 显示联系人列表
				 */
				case 1001:
					ArrayList<Contact> list = (ArrayList<Contact>) msg.obj;
					// The handler may show several lists in a row, so the header is added only
					// once.
					if (mListView.getHeaderViewsCount() == 0)
						mListView.addHeaderView(headerView);
					adapter = new ContactLVAdapter(fa, list);
					mListView.setAdapter(adapter);
					break;

				case 1002:
					// Dismissing first means a repeated failure leaves a single showing dialog.
					if (notContactDialog.isShowing())
						notContactDialog.dismiss();
					notContactDialog.show();
					break;
				/**
				 * 上传联系人成功
				 */
				case 1003:
					ThreadManager.getInstance().addTask(new Thread() {
						public void run() {
							// The uploaded contacts are saved as phone-book contacts before the
							// friend list is requested, so the re-query in the 1000 case includes
							// them.
							DaoContact.createOrUpdate(newAddSystemContacts, Contact.CONTACT_FROM_CONTACTS);
							getMyFriendData();
						};
					});
					break;

				/**
				 * <pre>
				 * 1. 把服务器返回的联系人 保存到数据库
				 * 2. 从数据库重新查询联系人并显示
				 * </pre>
				 */
				case 1000:
					// The save runs on the handler's thread, then the user's contacts are
					// re-queried on a worker thread and posted as 1001 for display.
					DaoContact.createOrUpdate((List<Contact>) msg.obj, Contact.CONTACT_FROM_MYFRIEND);
					ThreadManager.getInstance().addTask(new Thread() {
						public void run() {
							try {
								List<Contact> q = DaoContact.query(user);
								MHandler.sendSuccessMsg(1001, q, handler);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;

				case 1005:
					getSysetmContactsSuccess((List<Contact>) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_invite:
				// The invite dialog lists the share targets from DataService with an SMS invite
				// entry appended.
				ArrayList<ThirdParty> list = DataService.getShareInfoList(fa);
				list.add(ThirdParty.pareseShare(R.drawable.invite_friend_sms, R.string.invite_friend_sms, null));
				UIManager.getShareOrInviteOrArticleDialog(handler, fa, R.string.invite_friend, list, 2).show();
				break;
			// Casts the host to MainActivity and switches its page to the chat page.
			case R.id.title_contacts_logo:
				((MainActivity) fa).onPageSelected(ConstantManager.MAIN_CHAT);
				break;
			case R.id.title_contacts_search:
				UIManager.switcher(fa, SearchActivity.class);
				break;
		}
	}

	/**
	 * <pre>
	 * 	1. 收到新联系人时，加入列表并重新排序
	 * 	2. 否则重新读取手机通讯录
	 * </pre>
	 */
	private class FreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Contact contact = (Contact) intent.getSerializableExtra("PUSH_NEW_CONTACT");
			
			if (contact != null) {
				if (adapter == null)
					return; // 列表还没显示，显示时从数据库读取，新联系人已保存
				List<Contact> list = adapter.getList();
				// The contact is inserted at the front, but the whole list is then re-sorted, so
				// the insert position does not decide where it ends up.
				list.add(0, contact);
				System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
				Collections.sort(list, new PinyinComparator());
				adapter.sortNewFriends(list);
				adapter.notifyDataSetChanged();
			}else{
				// A broadcast without a pushed contact re-reads the phone book, which shows the
				// list and syncs again.
				getSystemContacts();
			}
			
		}
	}

	/**
	 * Fired when contact preloading ends; runs the same path as init does when preloading has
	 * already finished.
	 */
	private class PreLoadContactsSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			preLoadContactsFinish();
		}
	}
}
