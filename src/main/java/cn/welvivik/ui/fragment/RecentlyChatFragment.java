/*
 * Shows recent conversations from the local last-chat table, with a share header and a footer that
 * switches to the contacts page. init registers a refresh receiver and a connectivity receiver,
 * sets the no-network banner, and for a logged-in user requests invite, share and new-comment
 * data. It then loads cached chats on a worker thread, which post message 1002 to build the
 * adapter. The refresh receiver patches the shown list in place for a chat or msgId and otherwise
 * reloads from the table. A long press deletes a conversation, and message 1000 removes one chat
 * from a stored conversation.
 */
package cn.welvivik.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.RecentlyChatLVAdapter;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.LastChat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.ThirdParty;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近聊天列表Fragment
 */
public class RecentlyChatFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	private BroadcastReceiver freshReceiver = new FreshReceiver();
	private BroadcastReceiver netChangeReceiver = new NetChangeReceiver();

	public static final String ACTION_FRESH = "fresh_curr_view_mainactivity";

	private ListView mListView;
	private RecentlyChatLVAdapter adapter;

	private View headerShare;

	/**
	 * Static, so it holds the view found by the most recent findViews call.
	 */
	public static TextView mTitleRedPoint;

	public ArrayList<Chat> chats = new ArrayList<Chat>();

	private TextView mNoNet;

	private View footerNewMsg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_f_recentlychat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void findViews() {
		mListView = (ListView) fa.findViewById(R.id.recently_chat_lv);
		mNoNet = (TextView) fa.findViewById(R.id.title_not_net_tv);
		mTitleRedPoint = (TextView) fa.findViewById(R.id.title_article_red_point);
	}

	String tag = "RecentlyChatFragment";

	@Override
	public void init() {
		fa.registerReceiver(freshReceiver, new IntentFilter(ACTION_FRESH));
		fa.registerReceiver(netChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The banner is set once here and then updated by netChangeReceiver on each connectivity
		// broadcast.
		checkNetConn();

		if (user != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", user.userId);
			DataService.getInviteData(map, fa, handler);
			DataService.getShareData(map, fa, handler);
			// The app's cached new comments are shown at once through message 1001, and fresh ones
			// are requested from the server after that. The 1001 case writes non-empty lists back
			// into the app.
			MHandler.sendSuccessMsg(1001 ,app.getNewComments(), handler);
			
			HashMap<String, Object> mapComment = new HashMap<String, Object>();
			mapComment.put("userId", user.userId);
			DataService.getNewComments(mapComment, fa, handler);
		}
		getCacheChats();
	}

	@Override
	public void setListener() {
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		mNoNet.setOnClickListener(this);
		fa.findViewById(R.id.title_contacts_iv).setOnClickListener(this);
		fa.findViewById(R.id.title_article_logo).setOnClickListener(this);
		super.setListener();
	}

	/**
	 * 从数据库得到最近聊天列表数据
	 */
	private void getCacheChats() {
		// Reads conversations grouped by friend off the main thread and posts them as 1002. Every
		// path that reloads the list goes through here.
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				MHandler.sendSuccessMsg(1002, DaoLastChat.queryGroupedByFriend(), handler);
			}
		});
	}

	private Handler handler = new MHandler(fa) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				/**
				 * 删除Lastchat 里面的times,只改变Lasthat里面的times
				 */
				case 1000:
					// obj[0] is the conversation and obj[1] the chat to drop. The stored row is
					// looked up, the chat is removed from its times and the row is written back,
					// then the whole list is reloaded from the table.
					Object[] obj = (Object[]) msg.obj;
					LastChat lastChat = (LastChat) obj[0];
					Chat chat = (Chat) obj[1];
					try {
						List<LastChat> list = DaoLastChat.queryConversation(lastChat);
						if (list.size() != 0) {
							LastChat lc = list.get(0);
							lc.times.remove(chat);
							DaoLastChat.update(lastChat, lc);
						}
						getCacheChats();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1001:
					List<Comment> comments = (List<Comment>) msg.obj;
					// An empty list leaves the app's comments and the badge unchanged. Otherwise
					// the count is shown on ArticleFragment's reply view, if that view exists.
					int size = comments.size();
					if (size != 0) {
						app.setNewComments(comments);
						TextView mNewReply = ArticleFragment.mNewReply;
						if (mNewReply != null) {
							mNewReply.setVisibility(View.VISIBLE);
							mNewReply.setText(new StringBuilder().append(size).append("条新消息").toString());
						}
					}
					break;
				default:
					break;

				/**
				 * 从数据库得到最近聊天列表数据成功
				 */
				case 1002:
					// A new adapter is built on every load. The header and footer are inflated
					// only when the list has none, because they stay on the ListView across
					// setAdapter calls.
					final List<LastChat> list = (List<LastChat>) msg.obj;
					adapter = new RecentlyChatLVAdapter(fa, list, handler);
					if (mListView.getHeaderViewsCount() == 0) {
						headerShare = View.inflate(fa, R.layout.header_share, null);
						mListView.addHeaderView(headerShare);
					}

					if (mListView.getFooterViewsCount() == 0) {
						footerNewMsg = View.inflate(fa, R.layout.footer_new_msg, null);
						mListView.addFooterView(footerNewMsg);
						View bt = footerNewMsg.findViewById(R.id.recently_chat_new_msg_rl);
						bt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) fa).onPageSelected(ConstantManager.MAIN_CONTACTS);
							}
						});
					}
					mListView.setAdapter(adapter);
					break;
				/**
				 * 失败返回有短提示
				 */
				case 1010:
					ToastManager.show(fa, msg.obj);
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_contacts_iv:
				((MainActivity) fa).onPageSelected(ConstantManager.MAIN_CONTACTS);
				break;
			case R.id.title_article_logo:
				((MainActivity) fa).onPageSelected(ConstantManager.MAIN_ARTICLE);
				break;
			case R.id.title_not_net_tv:
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
				break;
		}
	}

	/**
	 * 根据联网状态来显示是否有网
	 */
	private void checkNetConn() {
		if (!DataService.isNetworkConnected(fa))
			mNoNet.setVisibility(View.VISIBLE);
		else
			mNoNet.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		fa.unregisterReceiver(freshReceiver);
		fa.unregisterReceiver(netChangeReceiver);
		super.onDestroy();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The share dialog has three targets, each looked up by integer key in the map read from
		// app storage under "share". A missing map becomes an empty one, so each target then gets
		// null.
		if (view == headerShare) {
			ArrayList<ThirdParty> list = new ArrayList<ThirdParty>();
			HashMap<Integer, ThirdParty> shareMap = (HashMap<Integer, ThirdParty>) app.readObject("share");
			if (shareMap == null)
				shareMap = new HashMap<Integer, ThirdParty>();

			list.add(ThirdParty.pareseShare(R.drawable.share_wechat_friend, R.string.share_wechat_friend, shareMap.get(Integer.valueOf(301))));
			list.add(ThirdParty.pareseShare(R.drawable.share_qq_zone, R.string.share_qq_zone, shareMap.get(Integer.valueOf(302))));
			list.add(ThirdParty.pareseShare(R.drawable.share_sina_weibo, R.string.share_sina_weibo, shareMap.get(Integer.valueOf(303))));
			UIManager.getShareOrInviteOrArticleDialog(handler, fa, R.string.share, list, 1).show();
		} else if (view != footerNewMsg) {
			// Position 0 is the share header, so one is subtracted to index the adapter.
			LastChat recentlyChat = (LastChat) adapter.getItem(position - 1);
			Chat.skipChatting(LastChat.recentlyChatToChat(recentlyChat), fa);
		}
	}

	/**
	 * <pre>
	 * 1. 收到聊天时，清空对应对话的times并刷新列表
	 * 2. 收到msgId时，把包含该消息的对话标记为发送成功
	 * 3. 否则重新从数据库读取最近聊天列表
	 * </pre>
	 */
	private class FreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			LogManager.e("update", "最近聊天列表界面。。。。。。。。。。。。。");
			Chat chat = (Chat) intent.getSerializableExtra("chat");
			String msgId = intent.getStringExtra("msgId");
			// Only the first conversation with a matching receiver id and relation id has its
			// times cleared; nothing is written to the table here. If adapter is null, the
			// branches fall through to a reload from the table.
			if (adapter != null && chat != null) {
				List<LastChat> list = adapter.getList();
				for (LastChat ch : list) {
					if (ch.receiverId == chat.getReceiverId() && ch.friendRelationId == chat.getFriendRelationId()) {
						ch.times = new ArrayList<Chat>();
						adapter.notifyDataSetChanged();
						return;
					}
				}
			} else if (adapter != null && !TextUtils.isEmpty(msgId)) {
				List<LastChat> list = adapter.getList();
				for (LastChat ch : list) {
					// Conversations already marked read are skipped, so the status only moves to
					// read. The first one holding msgId in myChats is updated on screen and saved.
					if (ch.msgStatus == LastChat.MSG_STATUS_READ)
						continue;
					final Map<String, Chat> chats = ch.myChats;
					Chat c = chats.get(msgId);
					if (c != null) {
						ch.msgStatus = LastChat.MSG_STATUS_READ;
						adapter.notifyDataSetChanged();
						DaoLastChat.updateMsgStatus(ch);
						return;
					}

				}
			} else {
				getCacheChats();
			}
		}
	}

	private class NetChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetConn();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 长按删除某个对话
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press on the header or footer unconsumed and shows no
		// delete dialog.
		if (position == 0 || view == footerNewMsg)
			return false;
		// The index is fixed at press time. Confirming removes that entry from the adapter's list
		// and deletes the conversation row from the table.
		final int index = position - 1;
		final LastChat chat = (LastChat) adapter.getItem(index);
		Dialog dialog = UIManager.getDeleteChatDialog(fa, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<LastChat> list = adapter.getList();
				list.remove(index);
				adapter.notifyDataSetChanged();
				DaoLastChat.delete(chat);
			}
		});
		dialog.show();
		return true;
	}

}
