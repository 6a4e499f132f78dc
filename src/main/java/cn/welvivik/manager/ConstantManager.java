/*
 * Constants shared across the app: page size, main tab indices, activity request codes, intent and
 * preference keys, notification ids, separators and durations in milliseconds. FACE matches a
 * bracketed token of zero to three characters, each either outside Latin-1 or an uppercase ASCII
 * letter, so "[微笑]" and "[OK]" match but "[ok]" does not. The separators are multi-character so
 * that ordinary contact text is unlikely to contain them.
 */
package cn.welvivik.manager;

/**
 * Request codes 1 to 5 and notification ids 1 and 2 are each distinct within their group, so
 * results and notifications can be told apart.
 */
public class ConstantManager {

	/**
	 * 每页加载10条数据
	 **/
	public static final int PAGE_SIZE=10;
	
	/**
	 *主页面悦文
	 **/
	public static final int MAIN_ARTICLE=0;
	/**
	 *主页面聊天
	 **/
	public static final int MAIN_CHAT=1;
	/**
	 *主页面联系人
	 **/
	public static final int MAIN_CONTACTS=2;
	
	/**
	 * 表情正则表达式
	 */
	public static final String FACE = "\\[([^\\x00-\\xff]|[A-Z]){0,3}\\]";
	
	/**
	 * 编码
	 */
	public static final String ENCODING = "utf-8";
	/**
	 * 邀请联系人假的一个手机
	 */
	public static final String INVITE_CONTACT_PHONE = "00000000000";
	
	/**
	 * 联系人分隔符
	 */
	public static final String CONTACT_SPACE = "|*:*|";
	
	/**
	 * key与value的分隔符
	 */
	public static final String KEY_VALUE_SPACE = "|*!*|";
	
	/**
	 * SD卡目录名字
	 */
	public static final String SD_STORAGE_DIR_NAME = "xintian";
	
	/**
	 * 阅后即焚时间 30秒
	 */
	public static final int BURN_AFTER_READING_TIME_YOU = 30*1000;
	/**
	 * Both sides use the same 30,000 ms burn-after-reading countdown.
	 */
	public static final int BURN_AFTER_READING_TIME_ME = 30*1000;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in an int; ARTICLE_DESTROY_TIME has the same
	 * value.
	 */
	public static final int BURN_AFTER_READING_TIME_RECEIVER_NOT_READ = 24*60*60*1000;//接收方未读时
	
	/**
	 * 阅后即焚文章本地显示时间 24小时
	 */
	public static final int ARTICLE_DESTROY_TIME = 24*60*60*1000;
	
	//调用系统照相功能
	public static final int REQUEST_PHOTO_CAMERA=1;
	 //调用系统相册
	public static final int REQUEST_PHOTO_ALBUM=2;
	 //发表评论跳转到显示图片界面
	public static final int REQUEST_CODE_TO_SHOW_IMG=3;
	 //发表评论到选择图片界面
	public static final int REQUEST_CODE_SEL_IMG=4;
	 //调用系统照相功能裁减大图的时候的返回值
	public static final int REQUEST_PHOTO_CROP_RESULT=5;
	/**
	 * 返回主页面中的通知
	 */
	public static final String NOTIFICATION_TO_MAIN = "NOTIFICATION_TO_MAIN";
	
	/**
	 * 判断返回主页面的源头
	 */
	public static final String TO_MAIN_FROM = "to_main_from";
	
	/**
	 * 极光推送注册的RegistrationID
	 */
	public static final String JPUSH_REGISTERID = "JPUSH_REGISTERID";
	
	/**
	 * 极光推送注册的别名
	 */
	public static final String JPUSH_ALIAS = "JPUSH_ALIAS";

	/**
	 * 新消息识别字段
	 */
	public static final String NEW_MSG = "newMsg";
	
	/**
	 * 新消息来源
	 */
	public static final String NEW_MSG_FROM = "new_msg_from";

	/**
	 * 判断接受监听的类型
	 */
	public static final String RECEIVE_LISTER_TYPE = "receiveListerType";
	
	/**
	 * 更新聊天参数判断来源
	 */
	public static final String UPDATE_FROM_CHAT = "updateFromChat";

	/**
	 * 新评论通知通知
	 */
	public static final int NOTIFICATION_ID_NEW_COMMENT=1;
	
	/**
	 * 字段 是否显示向导页面
	 */
	public static final String IS_SHOW_GUIDE = "IS_SHOW_GUIDE";
	
	/**
	 * 最大录音时间ms
	 */
	public static final int RECORD_MAX_TIME = 60*1000;
	/**
	 * 最小录音时间ms
	 */
	public static final int RECORD_MIN_TIME = 1*1000;
	
	/**
	 * 新悦文通知ID
	 */
	public static final int NOTIFICATION_ID_NEW_ARTICLE=2;
	
	/**
	 * 新联系人邀请确认
	 */
	public static final String PUSH_NEW_CONTACT = "PUSH_NEW_CONTACT";
	
	
	
}
