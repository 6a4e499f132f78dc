/*
 * Describes one share or invite target: the icon and name resource ids for a menu item, the
 * content to share (title, link, text, image) with built-in defaults, and a phone number or
 * package for invites. The first pareseShare sets the icon and name on a given instance, or on a
 * new one when none is passed; the second builds the share content from a JSON object.
 */
package cn.welvivik.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class ThirdParty implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public ThirdParty(){}
	
	public ThirdParty(int icon,int name){
		this.itemIcon = icon;
		this.itemName = name;
	}
	
	public static final String PARTY_TYPE_SHARE = "share";//分享
	public static final String PARTY_TYPE_INVITE = "invite";//邀请
	/**
	 * Share channels use codes in the 300s and invite channels use codes in the 400s, so the two
	 * groups never collide.
	 */
	public static final int SHARE_WECHAT_FRIENDS = 301;//微信朋友圈
	public static final int SHARE_QQZONE = 302;//QQ空间
	public static final int SHARE_WEIBO = 303;//新浪微博
	public static final int INVITE__WECHAT_FRIENDS = 401;//微信朋友
	public static final int INVITE_QQ_FRIENDS = 402;//QQ好友
	public static final int INVITE__SMS = 403;//短信
	
	public int itemIcon;
	/**
	 * It is declared Object, but both the constructor and pareseShare store an int, so it holds a
	 * boxed Integer.
	 */
	public Object itemName;
	public String phone;//接收短信的手机号码
	public String text = "分享的文本----心田，向朋友说最真的话，他却不知道你是谁。";
	public String imgUrl = "welvivik/img/copywrite/icon.png";
	public String title = "分享的标题-----心田-单向匿名社交APP";
	public String titleUrl = "http://www.app.example";
	public String packName;//包名

	/**
	 * 设置图标和名称
	 * @param icon
	 * @param name
	 * @param tp 为null时新建
	 * @return
	 */
	public static ThirdParty pareseShare(int icon, int name, ThirdParty tp) {
		// A new instance keeps the default text, image, title and link; only the icon and name are
		// overwritten.
		if(tp==null){
			tp = new ThirdParty();
		}
		tp.itemIcon = icon;
		tp.itemName = name;
		return tp;
	}

	/**
	 * json转换ThirdParty对象(解析分享)
	 * @param jobj
	 * @return
	 */
	public static ThirdParty pareseShare(JSONObject jobj) {
		ThirdParty tp = new ThirdParty();
		// optString returns "" for a missing key, so an absent field replaces the default with an
		// empty string rather than keeping it.
		tp.title = jobj.optString("title");
		tp.titleUrl = jobj.optString("url");
		tp.text = jobj.optString("desc");
		tp.imgUrl = jobj.optString("img");
		return tp;
	}
}
