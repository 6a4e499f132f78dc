/*
 * Summarizes one recent conversation as an ORMLite row, with the partner's details, the last send
 * time and a status. times and myChats hold Chat objects, which ORMLite stores as serialized bytes
 * in single columns. chatToRecentlyChat and recentlyChatToChat copy the shared header fields
 * between a Chat and a LastChat.
 */
package cn.welvivik.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 最近的联系人
 *
 */
public class LastChat implements Serializable {

	private static final long serialVersionUID = -6447688299838969007L;
	public static final String tag = "RecentlyChat";
	public static final String TABLE_NAME = "lastchat";
	/**
	 * These have the same values as Chat.ME and Chat.YOU, which lets msgRole pass unchanged
	 * between the two types in the conversion methods.
	 */
	public static final int ME = 1;
	public static final int YOU = 2;

	/**
	 * This msgStatus scale (1 sent, 2 replied, 3 read) is separate from Chat's send status, and
	 * neither conversion method carries msgStatus across.
	 */
	public static final int MSG_STATUS_SEND_SUCCESS = 1;
	public static final int MSG_STATUS_REPLIED = 2;
	public static final int MSG_STATUS_READ = 3;


	public static final String ID = "id";
	public static final String RECEIVER_ID = "receiverId";
	public static final String RECEIVER_NAME = "receiverName";
	public static final String SEND_TIME = "sendTime";
	public static final String FRIEND_RELATION_ID = "friendRelationId";
	public static final String MSG_ROLE = "msgRole";
	public static final String RECEIVER_ROLE = "receiverRole";
	public static final String FRIEND_NAME = "friendName";
	public static final String RECEIVER_PHONE = "receiverPhone";
	public static final String ORIGINATOR_ID = "originatorID";
	public static final String TIMES = "times";
	public static final String MSG_SENDER_ID = "userId";
	public static final String MY_CHATS = "myChats";
	public static final String MSG_STATUS = "msgStatus";

	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * 接受者id
	 */
	@DatabaseField
	public int receiverId;
	/**
	 * 接收者名字
	 */
	@DatabaseField
	public String receiverName;
	/**
	 * 发送时间
	 */
	@DatabaseField
	public long sendTime;
	/**
	 * 好友关系id
	 **/
	@DatabaseField
	public int friendRelationId;
	/**
	 * 消息角色 me or you
	 */
	@DatabaseField
	public int msgRole;
	/**
	 * 接受者角色
	 */
	@DatabaseField
	public int receiverRole;
	/**
	 * 好友昵称
	 */
	@DatabaseField
	public String friendName;
	/**
	 * 接受者电话号码
	 */
	@DatabaseField
	public String receiverPhone;
	/**
	 * 最后一次登录id
	 */
	@DatabaseField
	public long originatorID;
	/**
	 * 操作人
	 */
	@DatabaseField
	public long userId;
	/**
	 * 消息状态
	 */
	@DatabaseField
	public int msgStatus;

	/**
	 * The whole list is written and read back as one serialized value. Any change to Chat's
	 * serializable form therefore affects stored rows, and updating one message means rewriting
	 * the entire list.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Chat> times = new ArrayList<Chat>();
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public HashMap<String, Chat> myChats = new HashMap<String, Chat>();


	@Override
	public String toString() {
		return "LastChat [id=" + id + ", receiverId=" + receiverId + ", receiverName="
				+ receiverName + ", sendTime=" + sendTime + ", friendRelationId="
				+ friendRelationId + ", newMsgNumber="+", msgRole=" + msgRole
				+ ", receiverRole=" + receiverRole + ", friendName=" + friendName
				+ ", receiverPhone=" + receiverPhone + ", originatorID=" + originatorID
				+ ", userId=" + userId + ", times=" + times + "]";
	}

	/**
	 * chat must be non-null. Only header fields are copied: id stays 0 until ORMLite inserts the
	 * row, times and myChats start empty, and msgStatus is left at 0.
	 */
	public static LastChat chatToRecentlyChat(Chat chat) {
		LastChat lChat = new LastChat();
		lChat.receiverName = chat.getReceiverName();
		lChat.receiverId = chat.getReceiverId();
		lChat.friendRelationId = chat.getFriendRelationId();
		lChat.receiverRole = chat.getReceiverRole();
		lChat.receiverPhone = chat.getReceiverPhone();
		lChat.msgRole = chat.getMsgRole();
		lChat.sendTime = chat.getTimestamp();
		lChat.userId = chat.getUserId();
		lChat.friendName = chat.getFriendName();
		lChat.originatorID = chat.getOriginatorID();
		return lChat;
	}

	/**
	 * The returned Chat gets a fresh clock-based msgId rather than any earlier message's id, so
	 * equality with the original Chat cannot be relied on. Its content, type and status stay at
	 * their defaults.
	 */
	public static Chat recentlyChatToChat(LastChat recentlyChat) {
		Chat chat = new Chat();
		chat.setReceiverName(recentlyChat.receiverName);
		chat.setReceiverId(recentlyChat.receiverId);
		chat.setFriendRelationId(recentlyChat.friendRelationId);
		chat.setReceiverPhone(recentlyChat.receiverPhone);
		chat.setReceiverRole(recentlyChat.receiverRole);
		chat.setMsgRole(recentlyChat.msgRole);
		chat.setTimestamp(recentlyChat.sendTime);
		chat.setFriendName(recentlyChat.friendName);
		chat.setOriginatorID(recentlyChat.originatorID);
		chat.setUserId(recentlyChat.userId);
		return chat;
	}
}
