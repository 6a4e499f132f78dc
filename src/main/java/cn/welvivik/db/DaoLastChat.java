/*
 * Keeps one shared ORMLite DAO for LastChat rows, which are the recent-conversation entries. init
 * must run before any other method, because every other method uses daoLastChat directly. The rest
 * query, update and delete rows. A conversation is matched mostly by receiverPhone, originatorID
 * and friendRelationId, and a friendRelationId of 0 marks a row not yet linked to a relation. save
 * is the main write path: it merges an incoming Chat into the matching row, or creates that row,
 * and then sends the "fresh_curr_view_mainactivity" broadcast. Most methods print errors and
 * swallow them; updateLastChat is the exception and passes them to its caller.
 */
package cn.welvivik.db;

import android.content.Context;
import android.content.Intent;

import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.LastChat;
import cn.welvivik.manager.LogManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 最近聊天人表
 */
public class DaoLastChat {

	/**
	 * Stays null until init succeeds, and init never replaces it once set, so a later call with
	 * another helper has no effect.
	 */
	private static Dao<LastChat, Integer> daoLastChat;

	/**
	 * Shared result holder for queryAll. It starts empty, and if a query fails it still holds the
	 * last successful result.
	 */
	private static List<LastChat> list = new ArrayList<LastChat>();


	/**
	 * If getDao throws, the error is only printed and the DAO stays null.
	 */
	public static void init(DBHelper helper) {
		try {
			if (null == daoLastChat) {
				daoLastChat = helper.getDao(LastChat.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both ALTERs share one try block, so if the first one fails (for example, the column already
	 * exists) the second one is skipped.
	 */
	public static void onUpgrade2(){
		try {
			daoLastChat.executeRaw("ALTER TABLE  lastchat  ADD COLUMN  myChats BLOB");
			daoLastChat.executeRaw("ALTER TABLE  lastchat  ADD COLUMN  msgStatus INTEGER");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 从数据库删除最近聊天人的信息
	 * 
	 * @param chat
	 */
	public static void delete(final LastChat chat) {
		try {
			// Deletes by primary key only. No matching row means nothing is deleted, and only
			// SQLException is caught.
			TransactionManager.callInTransaction(daoLastChat.getConnectionSource(), new Callable<LastChat>() {

				@Override
				public LastChat call() throws Exception {
					DeleteBuilder<LastChat, Integer> db = daoLastChat.deleteBuilder();
					db.where().eq("id", chat.id);
					db.delete();
					return null;
				}
			});

		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * 修改最近聊天界面的消息状态到已读
	 * @param lastChat
	 */
	public static void updateMsgStatus(LastChat lastChat) {
		try {
			// Changes msgStatus on the row with this id and leaves every other column alone.
			UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
			ub.where().eq("id", lastChat.id);

			ub.updateColumnValue("msgStatus", LastChat.MSG_STATUS_READ);//3代表已读取
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用 lc 的 times 更新与 lastChat 对应的会话
	 * @param lastChat
	 * @param lc
	 */
	public static void update(LastChat lastChat,LastChat lc) {
		try {
			UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
			ub.where().eq("receiverPhone", lastChat.receiverPhone)
					.and().eq("originatorID", lastChat.originatorID).and()
					.eq("friendRelationId", lastChat.friendRelationId);
			// Replaces the whole serialized times list of every row matching all three keys with
			// lc.times; nothing is merged.
			ub.updateColumnValue("times",lc.times);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 得到最近聊天人的信息
	 * @return
	 */
	public static List<LastChat> queryAll() {
		try {
			TransactionManager.callInTransaction(daoLastChat.getConnectionSource(), new Callable<LastChat>() {

				@Override
				public LastChat call() throws Exception {
					QueryBuilder<LastChat, Integer> qb = daoLastChat
							.queryBuilder();
					// Assigns to the static field, so all callers get the same list reference
					// back.
					list = qb.query();
					return null;
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<LastChat> queryGroupedByFriend() {
		// This local list hides the static field, so an error returns a fresh empty list.
		List<LastChat> list = new ArrayList<LastChat>();
		try {
			QueryBuilder<LastChat, Integer> qb = daoLastChat.queryBuilder();
			// ORDER BY is applied after grouping, so groups are sorted by sendTime, newest first.
			// The non-grouped columns of each group come from whichever row the database picks.
			// originatorID is not grouped, so rows that differ only by it are merged into one.
			qb.orderBy("sendTime",false);//true为升序列反之为降序
			qb.groupBy("friendRelationId");
			qb.groupBy("receiverPhone");
			list = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<LastChat> queryConversation(LastChat chat) {
		List<LastChat> list = new ArrayList<LastChat>();
		try {
			QueryBuilder<LastChat, Integer> qb = daoLastChat.queryBuilder();
			// An exact match on all three keys, which can return more than one row.
			qb.where().eq("receiverPhone", chat.receiverPhone)
					.and().eq("originatorID", chat.originatorID).and()
					.eq("friendRelationId", chat.friendRelationId);
			list = qb.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 清空指定人员的聊天记录
	 */
	public static void updateMainActctivityStatus(Chat chat,Context context) {
		try {
			// Empties the times list of rows matching receiverId and friendRelationId. If the
			// update throws, no broadcast is sent.
			UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
			ub.where().eq("receiverId", chat.getReceiverId()).and().eq("friendRelationId",chat.getFriendRelationId());
			ub.updateColumnValue("times",new ArrayList<Chat>());
			ub.update();

			Intent intent = new Intent("fresh_curr_view_mainactivity");
			intent.putExtra("chat",chat);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateLastChat(Context context,Chat chat) throws Exception {
		UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
		Where<LastChat, Integer> whereUb = ub.where();
		// Only rows for this phone that still have friendRelationId 0 are linked. The broadcast
		// goes out only when at least one row actually changed.
		whereUb.eq("receiverPhone", chat.getReceiverPhone()).and().eq("friendRelationId",0);
		ub.updateColumnValue("receiverId", chat.getReceiverId());
		ub.updateColumnValue("friendRelationId", chat.getFriendRelationId());
		ub.updateColumnValue("receiverRole", chat.getReceiverRole());

		//若更新了数据，则通知mainactivity更新界面状态
		if (ub.update() != 0) {
			Intent main = new Intent("fresh_curr_view_mainactivity");
			context.sendBroadcast(main);
		}

	}

	/**
	 * 告诉聊天界面要更新时间
	 * 同步聊天界面出 chat 与最近聊天人表lastChat
	 */
	public static synchronized void save(Context context, final Chat chat, boolean ifAdd) {
		// Synchronized so that two concurrent saves can't both find no row and each create a
		// duplicate.
		try {
			LastChat fromChat = LastChat.chatToRecentlyChat(chat);

			QueryBuilder<LastChat, Integer> qb = daoLastChat.queryBuilder();
			Where<LastChat, Integer> whereQb = qb.where();
			// friendRelationId is left out of the match, so a row stored before linking (still 0)
			// is still found.
			whereQb.eq("receiverPhone", fromChat.receiverPhone).and()
					.eq("originatorID", fromChat.originatorID);

			List<LastChat> phoneList = qb.query();
			int size = phoneList.size();

			// With no existing row, the chat is stored in myChats under its msgId if it is our
			// own, otherwise in times.
			if (size == 0) {
				if (fromChat.msgRole == LastChat.ME) {
					fromChat.msgStatus = LastChat.MSG_STATUS_SEND_SUCCESS;
					//当来源为本人时，放到myChats中去
					fromChat.myChats.put(chat.getMsgId(), chat);
				} else {
					fromChat.msgStatus = LastChat.MSG_STATUS_REPLIED;
					//反之放到times中
					fromChat.times.add(chat);
				}
				daoLastChat.create(fromChat);
			} else {
				//发出者是否已注册
				if (fromChat.friendRelationId != 0) {
					// Only the first matching row decides which branch runs.
					LastChat temp = phoneList.get(0);
					// The stored row is still unlinked while the incoming chat has a relation. So
					// the unlinked rows are rewritten with the new ids, a fresh sendTime and the
					// friend role, and later saves then take the plain-update branch.
					if (temp.friendRelationId == 0) {
						LogManager.e("LastChat", "更新四个界面---------" + fromChat.toString());
						DataService.updateAll(context, new DBHelper(context),LastChat.recentlyChatToChat(fromChat), DataService.UPDATE_ALL_FROM_XMPP, false);

						UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
						Where<LastChat, Integer> whereUb = ub.where();

						whereUb.eq("receiverPhone", fromChat.receiverPhone).and().eq("originatorID", fromChat.originatorID).and()
								.eq("friendRelationId", 0);

						ub.updateColumnValue("receiverId", fromChat.receiverId);
						ub.updateColumnValue("sendTime", System.currentTimeMillis());
						ub.updateColumnValue("friendRelationId", fromChat.friendRelationId);
						ub.updateColumnValue("receiverRole", Contact.ROLE_MY_FRIEND);

						// This list is temp.times itself, so adding to it changes the object that
						// gets written back. If the chat is already present, the times column is
						// left unchanged.
						ArrayList<Chat> list = temp.times;
						if (fromChat.msgRole == LastChat.ME) {
							//当来源为本人时，放到myChats中去
							temp.myChats.put(chat.getMsgId(), chat);
							ub.updateColumnValue("myChats", temp.myChats);
						} else if(!list.contains(chat)) {
							list.add(chat);
							ub.updateColumnValue("times", temp.times);
						}

						// The status follows the incoming chat: unread when it came from the other side.
						if(LastChat.YOU == fromChat.msgRole){
							ub.updateColumnValue("msgStatus",LastChat.MSG_STATUS_REPLIED);
						}else{
							ub.updateColumnValue("msgStatus",LastChat.MSG_STATUS_SEND_SUCCESS);
						}
						ub.update();

					} else {
						LogManager.e("LastChat", "普通通更新---------");
						UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
						ub.where().eq("receiverPhone", fromChat.receiverPhone).and()
								.eq("originatorID", fromChat.originatorID).and()
								.eq("friendRelationId", fromChat.friendRelationId);


						ub.updateColumnValue("sendTime", System.currentTimeMillis());//发送时间实时更新

						int msgRole = fromChat.msgRole;

						//谁为发出者则添加进该人相应的集合
						//当非本人发来时，则表示有未读消息，修改标志位为2
						if(ifAdd && msgRole == LastChat.YOU) {
							List<Chat> list = temp.times;
							if(!list.contains(chat)){
								list.add(chat);
								ub.updateColumnValue("msgStatus",LastChat.MSG_STATUS_REPLIED);
								ub.updateColumnValue("times",temp.times);
							}
						}

						if(msgRole == LastChat.ME){
							//当来源为本人时，放到myChats中去
							temp.myChats.put(chat.getMsgId(),chat);
							ub.updateColumnValue("msgStatus",LastChat.MSG_STATUS_SEND_SUCCESS);
							ub.updateColumnValue("myChats",temp.myChats);
						}

						ub.update();
					}
				} else {
					LogManager.e("LastChat", "注册A发送给未注册B--------" + fromChat.toString());

					// When the incoming chat has no relation, its content is not stored; only
					// sendTime and msgStatus change, on rows that are still unlinked.
					UpdateBuilder<LastChat, Integer> ub = daoLastChat.updateBuilder();
					Where<LastChat, Integer> whereUb = ub.where();
					whereUb.eq("receiverPhone", fromChat.receiverPhone).and()
							.eq("friendRelationId", 0).and()
							.eq("originatorID", fromChat.originatorID);
					ub.updateColumnValue("sendTime",System.currentTimeMillis());

					//注册A发送给未注册B时，标志位设为1
					ub.updateColumnValue("msgStatus",LastChat.MSG_STATUS_SEND_SUCCESS);
					ub.update();
				}
			}

			// Sent after every branch, but skipped if anything above threw.
			Intent intent = new Intent("fresh_curr_view_mainactivity");
			context.sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
