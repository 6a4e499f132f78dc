/*
 * Holds one chat message, both as an ORMLite table row and as a Serializable object that is passed
 * in a map to UIManager.switcher and stored inside LastChat. Most members are plain getters and
 * setters over fields marked with @DatabaseField. currentPosition, magicType and orientation carry
 * no annotation, so they are not columns. The string constants repeat column names for building
 * queries, and the int constants give values for message type, send status and role. Identity
 * rests on msgId alone, which is filled from the clock when the object is built.
 */
package cn.welvivik.entity;

import android.content.Context;

import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.ChattingActivity;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 聊天
 *
 */
public class Chat implements Serializable {
	/**
	 * LastChat stores lists and maps of Chat as serialized bytes, so changing this value makes
	 * those stored blobs fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 2;


	/**
	 * 消息类型 1、文本型消息; 2、声音类型; 3、图片和声音型消息; 4、图片型消息
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_SOUND = 2;
	public static final int TYPE_IMG_AND_SOUND = 3;
	public static final int TYPE_IMG = 4;

	/**
	 * 消息发送状态， tag
	 */
	public static final int STATUS_SEND_ING = 0x0001;
	public static final int STATUS_SEND_FAIL = 0x0002;
	public static final int STATUS_SEND_SUCCESS = 0x0003;
	public static final int STATUS_DELETE_BEFORE = 0x0004;
	public static final int STATUS_DELETEING = 0x0005;

	/**
	 * 消息生成角色
	 */
	public static final int ME = 1;
	public static final int YOU = 2;


	/**
	 * 从数据库中查询使用
	 */
	public static final String MSG_ID = "msgId";
	public static final String MSG_CONTENT = "msgContent";
	public static final String MSG_CONTENT_SOUND_URL = "msgContentSoundUrl";
	public static final String MSG_CONTENT_IMG_ORIGINAL_URL = "msgContentImgOriginalUrl";
	public static final String MSG_CONTENT_IMG_CUTDOWN_URL = "msgContentImgCutdownUrl";
	public static final String MSG_CONTENT_IMG_LOC_ORIGINAL_URL = "msgContentImgLocOriginalUrl";
	public static final String IMAGE_WIDTH = "imageWidth";
	public static final String IMAGE_HEIGHT = "imageHeight";
	public static final String SOUND_DURATION = "soundDuration";
	/**
	 * The value is the field name timestamp, not a name like sendTime. ORMLite names each column
	 * after its field unless told otherwise, so these strings must track the field names, and
	 * renaming a field breaks every query built from them.
	 */
	public static final String MSG_SENDTIME = "timestamp";
	public static final String SENDER_NAME = "senderName";
	public static final String RECEIVER_NAME = "receiverName";
	public static final String RECEIVER_ID = "receiverId";
	public static final String MSG_ROLE = "msgRole";
	/**
	 * Names the column msgStatus. LastChat has a column of the same name with its own constants,
	 * and neither conversion method there copies one into the other.
	 */
	public static final String MSG_SEND_STATUS = "msgStatus";
	public static final String RECEIVER_READ_TIME = "receiverReadTime";
	public static final String MSG_TYPE = "msgType";
	public static final String ORIGINATOR_ID = "originatorID";
	public static final String MSG_SENDER_ID = "senderId";
	public static final String FRIEND_RELATION_ID = "friendRelationId";
	public static final String RECEIVER_PHONE = "receiverPhone";
	public static final String SENDER_PHONE = "senderPhone";
	public static final String FRIEND_NAME = "friendName";
	/**
	 * 推送时界面上所需，只在此流动，不存储
	 */
	private float currentPosition;

	/**
	 * ORMLite assigns this on insert; on a Chat that has not yet been created in the table it is
	 * still 0.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Defaults to the construction time in milliseconds as decimal text, so a clock reading of
	 * 12345 gives "12345". The unique constraint makes a second insert with the same value fail,
	 * and equals and hashCode use only this value.
	 */
	@DatabaseField(unique = true)
	private String msgId = String.valueOf(System.currentTimeMillis());
	@DatabaseField
	private String msgContent;
	/**
	 * 远程声音地址
	 */
	@DatabaseField
	private String msgContentSoundUrl;
	private int magicType;
	/**
	 * 远程图片地址
	 */
	@DatabaseField
	private String msgContentImgOriginalUrl;
	@DatabaseField
	private String msgContentImgCutdownUrl;

	/**
	 * 本地临时图片地址
	 */
	@DatabaseField
	private String msgContentImgLocOriginalUrl;
	@DatabaseField
	private int imageWidth;
	@DatabaseField
	private int imageHeight;
	private int orientation;
	/**
	 * 声音document 用来返回时间长度
	 */
	@DatabaseField
	private int soundDuration;
	/**
	 * 声音实际长度
	 */
	@DatabaseField
	private int soundDurationReal;
	/**
	 * 消息发送时间截
	 */
	@DatabaseField
	private long timestamp;
	/**
	 * 发送人名字
	 */
	@DatabaseField
	private String senderName;
	/**
	 * 接受者头像
	 */
	@DatabaseField
	private String receiverHead;
	/**
	 * 接受者名字
	 */
	@DatabaseField
	private String receiverName;
	/**
	 * 接受者id
	 */
	@DatabaseField
	private int receiverId;
	/**
	 * 信息标识YOU或者ME
	 */
	@DatabaseField
	private int msgRole;
	/**
	 * 消息发送状态
	 */
	@DatabaseField
	private int msgStatus;
	/**
	 * 接受者读信息时间
	 */
	@DatabaseField
	private long receiverReadTime;
	/**
	 * 消息类型
	 */
	@DatabaseField
	private int msgType;
	/**
	 * 接受者电话号码
	 */
	@DatabaseField
	private String receiverPhone;
	/**
	 * 发送者电话号码
	 */
	@DatabaseField
	private String senderPhone;
	/**
	 * 接受者类型
	 */
	@DatabaseField
	private int receiverRole;
	/**
	 * 操作人
	 */
	@DatabaseField
	private long userId;
	/**
	 * 本地声音文件路径，只在文件存在时保存
	 */
	@DatabaseField
	private String msgContentLocSoundUrl;
	/**
	 * 最后一次登录id
	 */
	@DatabaseField
	private long originatorID;
	/**
	 * 好友关系id
	 */
	@DatabaseField
	private int friendRelationId;
	/**
	 * 好友昵称
	 */
	@DatabaseField
	private String friendName;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgContentSoundUrl() {
		return msgContentSoundUrl;
	}

	public void setMsgContentSoundUrl(String msgContentSoundUrl) {
		this.msgContentSoundUrl = msgContentSoundUrl;
	}

	public String getMsgContentImgOriginalUrl() {
		return msgContentImgOriginalUrl;
	}

	public void setMsgContentImgOriginalUrl(String msgContentImgOriginalUrl) {
		this.msgContentImgOriginalUrl = msgContentImgOriginalUrl;
	}

	public String getMsgContentImgCutdownUrl() {
		return msgContentImgCutdownUrl;
	}

	public void setMsgContentImgCutdownUrl(String msgContentImgCutdownUrl) {
		this.msgContentImgCutdownUrl = msgContentImgCutdownUrl;
	}

	public String getMsgContentImgLocOriginalUrl() {
		return msgContentImgLocOriginalUrl;
	}

	public void setMsgContentImgLocOriginalUrl(String msgContentImgLocOriginalUrl) {
		this.msgContentImgLocOriginalUrl = msgContentImgLocOriginalUrl;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public int getSoundDuration() {
		return soundDuration;
	}

	public void setSoundDuration(int soundDuration) {
		this.soundDuration = soundDuration;
	}

	public int getSoundDurationReal() {
		return soundDurationReal;
	}

	public void setSoundDurationReal(int soundDurationReal) {
		this.soundDurationReal = soundDurationReal;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReceiverHead() {
		return receiverHead;
	}

	public void setReceiverHead(String receiverHead) {
		this.receiverHead = receiverHead;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public int getMsgRole() {
		return msgRole;
	}

	public void setMsgRole(int msgRole) {
		this.msgRole = msgRole;
	}

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public long getReceiverReadTime() {
		return receiverReadTime;
	}

	public void setReceiverReadTime(long receiverReadTime) {
		this.receiverReadTime = receiverReadTime;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	public void setReceiverPhone(String receiverPhone) {
		this.receiverPhone = receiverPhone;
	}

	public String getSenderPhone() {
		return senderPhone;
	}

	public void setSenderPhone(String senderPhone) {
		this.senderPhone = senderPhone;
	}

	public int getReceiverRole() {
		return receiverRole;
	}

	public void setReceiverRole(int receiverRole) {
		this.receiverRole = receiverRole;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(long originatorID) {
		this.originatorID = originatorID;
	}

	public int getFriendRelationId() {
		return friendRelationId;
	}

	public void setFriendRelationId(int friendRelationId) {
		this.friendRelationId = friendRelationId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public float getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(float currentPosition) {
		this.currentPosition = currentPosition;
	}

	public int getMagicType() {
		return magicType;
	}

	public void setMagicType(int magicType) {
		this.magicType = magicType;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getMsgContentLocSoundUrl() {
		return msgContentLocSoundUrl;
	}

	/**
	 * Takes a File but stores its absolute path. A null or missing file leaves the earlier path in
	 * place rather than clearing it, so the getter may still return an older value.
	 */
	public void setMsgContentLocSoundUrl(File msgContentLocSoundUrl) {
		if (msgContentLocSoundUrl != null && msgContentLocSoundUrl.exists()) {
			this.msgContentLocSoundUrl = msgContentLocSoundUrl.getAbsolutePath();
		}
	}

	/**
	 * Wraps the message in a map under the key "chat", the same key Contact.skipChatting uses, and
	 * hands it to UIManager.switcher together with ChattingActivity.
	 */
	public static void skipChatting(Chat chat, Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("chat", chat);
		UIManager.switcher(context, ChattingActivity.class, map);
	}

	@Override
	public String toString() {
		// Lists fields for logging, including the non-column fields magicType, orientation and
		// currentPosition, so the output can differ from what a database read returns.
		return "Chat [id=" + id + ", msgId=" + msgId + ", msgContent=" + msgContent
				+ ", msgContentSoundUrl=" + msgContentSoundUrl
				+ ", msgContentLocSoundUrl=" + msgContentLocSoundUrl + ", magicType=" + magicType
				+ ", msgContentImgOriginalUrl=" + msgContentImgOriginalUrl
				+ ", msgContentImgCutdownUrl=" + msgContentImgCutdownUrl
				+ ", msgContentImgLocOriginalUrl=" + msgContentImgLocOriginalUrl
				+ ", imageWidth=" + imageWidth + ", imageHeight=" + imageHeight
				+ ", orientation=" + orientation + ", soundDuration="
				+ soundDuration + ", timestamp=" + timestamp + ", senderName="
				+ senderName + ", receiverHead=" + receiverHead
				+ ", receiverName=" + receiverName + ", receiverId="
				+ receiverId + ", msgRole=" + msgRole + ", msgStatus="
				+ msgStatus + ", receiverReadTime=" + receiverReadTime
				+ ", msgType=" + msgType + ", receiverPhone=" + receiverPhone
				+ ", senderPhone=" + senderPhone + ", receiverRole="
				+ receiverRole + ", userId=" + userId + ", originatorID="
				+ originatorID + ", friendRelationId=" + friendRelationId
				+ ", currentPosition=" + currentPosition + ", friendName="
				+ friendName + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends on msgId only, matching equals. A null msgId gives 31*1+0 = 31;
		// otherwise the result is 31 plus msgId's hash. Changing msgId while the Chat sits in a
		// HashMap or HashSet leaves it under its old bucket.
		result = prime * result + ((msgId == null) ? 0 : msgId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass instead of instanceof means a subclass instance never equals a plain Chat.
		if (getClass() != obj.getClass())
			return false;
		Chat other = (Chat) obj;
		// Only msgId is compared: two messages with the same id but different text or status are
		// equal, and two null ids also match.
		if (msgId == null) {
			if (other.msgId != null)
				return false;
		} else if (!msgId.equals(other.msgId))
			return false;
		return true;
	}

}
