/*
 * Holds a user's profile and builds it from a server JSON object; the password is never read from
 * the JSON and must be passed in separately.
 */
package cn.welvivik.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is the same key that parseUser reads for userId.
	 */
	public static final String USER_ID = "userId";
	
	/** id**/
	public int id;
	
	/** 用户Id**/
	public int userId;
	
	/** 用户昵称**/
	public String userName = "心田";
	
	/** 用户密码**/
	public String userPwd;
	
	/** 用户头像**/
	public String userHead;
	
	/** 用户性别**/
	public int userGender;
	
	/** 用户手机**/
	public String userPhone;
	
	/** 该字段表示输入放的首字母**/
	public String sortLetters;

	@Override
	public String toString() {
		return "User [id=" + id + ", userId=" + userId + ", userName="
				+ userName + ", userPwd=" + userPwd + ", userHead=" + userHead
				+ ", userGender=" + userGender + ", userPhone=" + userPhone
				+ ", sortLetters=" + sortLetters + "]";
	}

	/**
	 * 解析User
	 * @param user json类型的用户数据
	 * @param userPwd 密码需要从外边传入
	 */
	public static User parseUser(JSONObject user,Object userPwd) {
		User mySelfinfo = new User();
		mySelfinfo.userHead = user.optString("logo");
		// optInt gives 0 and optString gives "" when a key is missing, so missing fields become 0
		// or empty, not null.
		mySelfinfo.userGender = user.optInt("sex");
		mySelfinfo.userPhone = user.optString("mob");
		mySelfinfo.userId = user.optInt("userId");
		// A null argument stays null; any non-String value throws ClassCastException.
		mySelfinfo.userPwd = (String) userPwd;
		// This replaces the default nickname, and with "" when the name key is missing.
		mySelfinfo.userName = user.optString("name");
		return mySelfinfo;
	}
}
