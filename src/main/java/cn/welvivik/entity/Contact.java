/*
 * Holds one person in the contact list as an ORMLite row, built from a server JSON object by
 * parseContact. parseContact gives each contact a one-character sort key: "*" for new friends and
 * my friends, a pinyin initial A to Z for phone contacts, and "#" otherwise. skipChatting turns a
 * contact into a fresh Chat and opens the chat screen. Equality rests on the phone number alone.
 */
package cn.welvivik.entity;

import android.content.Context;
import android.text.TextUtils;

import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.ChattingActivity;
import cn.welvivik.view.index.CharacterParser;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class Contact implements Serializable {

	private static final long serialVersionUID = -1458970566947392530L;
	public static final String tag = "Contact";
	/**
	 * 联系人来源
	 */
	/**
	 * 1、推送消息
	 */
	public static final int CONTACT_FROM_PUSH = 1;
	/**
	 * 2、手机通讯录
	 */
	public static final int CONTACT_FROM_CONTACTS = 2;
	/**
	 * 3、我的好友
	 */
	public static final int CONTACT_FROM_MYFRIEND = 3;
	/**
	 * 用户角色 新的朋友
	 */
	public static final int ROLE_NEW_FRIEND = 1;
	// 手机通讯录
	public static final int ROLE_CONTACTS = 2;
	// 我的好友
	public static final int ROLE_MY_FRIEND = 3;
	// 服务人员
	public static final int ROLE_SERVICER = 4;

	/**
	 * 从数据库中查询使用
	 */
	public static final String CONTACT_NAME = "contactName";
	public static final String CONTACT_ROLE = "contactRole";
	public static final String CONTACT_PHONE = "contactPhone";
	public static final String CONTACT_ID = "contactId";
	public static final String CONTACT_GENDER = "contactGender";
	public static final String FRIEND_RELATION_ID = "friendRelationId";
	public static final String SORT_LETTERS = "sortLetters";
	public static final String MY_FRIEND_TIMESTAMP = "myFriendTimestamp";


	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * 好友的ID
	 */
	@DatabaseField
	public int contactId;
	/**
	 * 好友的名字
	 */
	@DatabaseField
	public String contactName;
	/**
	 * 好友的手机号
	 */
	@DatabaseField
	public String contactPhone;
	/**
	 * 好友性别
	 */
	@DatabaseField
	public int contactGender;
	/**
	 * 好友的关系ID
	 */
	@DatabaseField
	public int friendRelationId;
	/**
	 * 角色类型 1-新的朋友；2-通讯录；3-我的好友；4-服务人员
	 */
	@DatabaseField
	public int contactRole;

	/**
	 * 操作人
	 */
	@DatabaseField
	public long userId;
	/**
	 * 拼音首字母集合
	 */
	@DatabaseField
	public String sortLetters = "#";
	/**
	 * Not a database column; the constructor sets it, and every instance needs it before
	 * getSortLetterByName is called.
	 */
	private CharacterParser characterParser;

	/**
	 * ORMLite builds rows through this no-argument constructor too, so contacts read from the
	 * database also get the parser.
	 */
	public Contact() {
		characterParser = CharacterParser.getInstance();
	}

	/**
	 * 初始化数据
	 */
	public static Contact parseContact(JSONObject contact, int userId, int fromWhere) {
		// Missing keys fall back to optInt's 0 and optString's empty string. The sort key depends
		// on fromWhere: 1 or 3 give "*", 2 derives it from the name, and 4 or any other value
		// keeps the default "#".
		Contact c = new Contact();
		// Must be set before getSortLetterByName, which checks contactRole for ROLE_NEW_FRIEND.
		c.contactRole = fromWhere;
		c.contactId = contact.optInt("userId");
		c.contactPhone = contact.optString("mob");
		c.contactGender = contact.optInt("sex");
		c.contactName = contact.optString("friendName");
		if (Contact.ROLE_MY_FRIEND == fromWhere || Contact.ROLE_NEW_FRIEND == fromWhere) {
			c.sortLetters = "*";
		}
		if (Contact.ROLE_CONTACTS == fromWhere) {
			c.sortLetters = c.getSortLetterByName(c.contactName);
		}
		c.friendRelationId = contact.optInt(FRIEND_RELATION_ID);
		// Widens the int parameter into the long column. This is the caller-given user, unlike
		// contactId, which is read from the JSON key "userId".
		c.userId = userId;
		return c;
	}

	/**
	 * 根据名字的拼音取排序用的首字母
	 */
	public String getSortLetterByName(String contactName) {
		// Only the first character of getSelling's result is used, upper-cased with the default
		// locale.
		String pinyin = characterParser.getSelling(contactName);
		String sortString = "";
		// Empty pinyin gives an empty sortString, which ends up as "#".
		if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
			sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
		}
		// 正则表达式，判断首字母是否是英文字母
		String sortLetter;
		// The role check comes before the letter check, so a new friend always sorts under "*"
		// whatever its name. Otherwise, pinyin starting with "z" gives "Z", and pinyin starting
		// with a digit gives "#".
		if (contactRole == ROLE_NEW_FRIEND) {
			sortLetter = "*"; //新的朋友放在最前面
		} else if (sortString.matches("[A-Z]")) {
			sortLetter = sortString;
		} else {
			sortLetter = "#";
		}
		return sortLetter;
	}

	/**
	 * Copies the contact into a new Chat. contactName fills both friendName and receiverName,
	 * contactRole becomes receiverRole, and the contact's userId goes to originatorID, not to the
	 * Chat's userId. A null contact opens nothing.
	 */
	public static void skipChatting(Contact contact, Context context) {
		if (contact != null) {
			Chat chat = new Chat();
			chat.setFriendName(contact.contactName);
			chat.setReceiverPhone(contact.contactPhone);
			chat.setReceiverId(contact.contactId);
			chat.setReceiverName(contact.contactName);
			chat.setReceiverRole(contact.contactRole);
			chat.setFriendRelationId(contact.friendRelationId);
			chat.setOriginatorID(contact.userId);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("chat", chat);
			UIManager.switcher(context, ChattingActivity.class, map);
		}
	}

	@Override
	public String toString() {
		return "Contact [characterParser=" + characterParser + ", id=" + id + ", contactId="
				+ contactId + ", contactName=" + contactName + ", contactPhone=" + contactPhone
				+ ", contactGender=" + contactGender + ", friendRelationId=" + friendRelationId
				+ ", contactRole=" + contactRole + ", userId=" + userId + ", sortLetters="
				+ sortLetters + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity rests on contactPhone only, so two rows with the same number but different ids
		// or names are equal and collapse into one in a HashSet. A null phone hashes to 31.
		result = prime * result + ((contactPhone == null) ? 0 : contactPhone.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Contact other = (Contact) obj;
		if (contactPhone == null) {
			if (other.contactPhone != null)
				return false;
		} else if (!contactPhone.equals(other.contactPhone))
			return false;
		return true;
	}

}
