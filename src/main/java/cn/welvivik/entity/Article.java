/*
 * An article (moment) record: ORMLite maps it to a table, it is Serializable so it can be passed
 * between screens, and pareseArticle fills it from server JSON. The static helpers turn its times
 * and counters into display text and open the detail screen. Equality and hashing use articleId
 * alone.
 */
package cn.welvivik.entity;

import android.content.Context;

import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.ArticleDetailedActivity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Article implements Serializable {
	private static final long serialVersionUID = 1L;

	
	/**
	 * pareseArticle overwrites this with articleId, so parsed articles carry the same value in
	 * both fields.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private String imgUrl;

	@DatabaseField
	private int publisherId;

	/**
	 * Unique in the table, and the only field that equals and hashCode compare.
	 */
	@DatabaseField(unique = true)
	private int articleId;

	@DatabaseField
	private String content;

	/**
	 * Stored as one serialized blob. pareseArticle never sets it, so getComments returns null on a
	 * freshly parsed article.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Comment> comments;

	@DatabaseField
	private long createTime;
	
	@DatabaseField
	private long updateTime;
	// 点赞数
	@DatabaseField
	private int totalGood;
	// 评论总数
	@DatabaseField
	private int totalComment;
	// 是否点赞了
	@DatabaseField
	private boolean isGood;
	
	/**
	 * Not a database column, so this playback flag and isOpenTimer below are in-memory UI state
	 * and are lost on reload.
	 */
	private boolean isPlaying;
	
	@DatabaseField
	private String soundUrl;
	
	private boolean isOpenTimer;


	/**
	 * Set only by pareseArticle here; there is no accessor for it.
	 */
	@DatabaseField
	private int userId;//自己的用户

	public boolean isOpenTimer() {
		return isOpenTimer;
	}

	public void setOpenTimer(boolean isOpenTimer) {
		this.isOpenTimer = isOpenTimer;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(int publisherId) {
		this.publisherId = publisherId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getTotalGood() {
		return totalGood;
	}

	public void setTotalGood(int totalGood) {
		this.totalGood = totalGood;
	}

	public int getTotalComment() {
		return totalComment;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}


	public boolean isGood() {
		return isGood;
	}

	public void setGood(boolean isGood) {
		this.isGood = isGood;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Article [articleId=" + articleId + ", createTime=" + createTime + ", updateTime=" + updateTime + "]";
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public static String formatTime(long time){
		// Integer division truncates, and anything under one hour, including negative values,
		// shows 1. For example, 9,000,000 ms is 2.5 hours and shows 2.
		long hours = time/(1000*3600);
		if(hours <= 0){
			hours = 1;
		}
		return hours+"小时后销毁";
	}
	
	public static long delayMillis(long update){
		// Returns the time left: ARTICLE_DESTROY_TIME minus the time elapsed since update. If
		// update was one hour ago, that is ARTICLE_DESTROY_TIME minus 3,600,000, and it turns
		// negative once the elapsed time exceeds the limit.
		update = System.currentTimeMillis()-update;
		return ConstantManager.ARTICLE_DESTROY_TIME-update;
	}
	
	public static String formatTotal(int total) {
		// 0 or less gives "", 100 gives "99+", and 42 gives "42".
		if(total <= 0){
			return "";
		}
		if(total > 99){
			return "99+";
		}
		return String.valueOf(total);
	}


	public static Article pareseArticle(JSONObject o,int userId) {
		Article a = new Article();
		// org.json opt getters return defaults for missing keys, so an absent field becomes "", 0
		// or false rather than an error.
		a.setContent(o.optString(CONTENT));
		a.setTotalComment(o.optInt("countComment"));
		a.setTotalGood(o.optInt("countPraise"));
		a.setCreateTime(o.optLong(CREATE_TIME));
		a.setUpdateTime(o.optLong(UPDATE_TIME));
		a.setImgUrl(o.optString("img"));
		// Only the value 1 counts as liked; any other value or a missing key gives false.
		a.setGood(o.optInt("isPraise") == 1);
		//动态的id即momentId
		a.setArticleId(o.optInt("momentId"));
		a.setPublisherId(o.optInt("publisherId"));
		a.setSoundUrl(o.optString("voice"));
		a.setId(a.getArticleId());
		a.userId = userId;
		return a;
	}

	/**
	 * 跳转到活动详情
	 * 
	 * @param context
	 */
	public static void skipArticleDetailed(Context context, Object o) {
		HashMap<String, Object> ex = new HashMap<String, Object>();
		// If o is neither an Article nor a Comment, the map stays empty and is still passed on.
		if (o instanceof Article) {
			ex.put("article", o);
		}
		if (o instanceof Comment) {
			ex.put("comment", o);
		}
		UIManager.switcher(context, ArticleDetailedActivity.class, ex);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Matches equals by using articleId only: an articleId of 5 always hashes to 36.
		int result = prime + articleId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals an Article.
		if (getClass() != obj.getClass())
			return false;
		Article other = (Article) obj;
		if (articleId != other.articleId)
			return false;
		return true;
	}
	
	/**
	 * CONTENT, CREATE_TIME and UPDATE_TIME are also used as JSON keys in pareseArticle.
	 */
	public static final String TIMESTAMP_MAX_UPDATE_TIME = "TIMESTAMP_MAX_UPDATE_TIME";
	public static final String TIMESTAMP_MAX_CREATE_TIME = "TIMESTAMP_MAX_CREATE_TIME";
	public static final String TIMESTAMP_MIN_CREATE_TIME = "TIMESTAMP_MIN_CREATE_TIME";
	
	public static final String ID = "id";
	public static final String IMG_URL = "imgUrl";
	public static final String PUBLISHER_ID = "publisherId";
	public static final String ARTICLE_ID = "articleId";
	public static final String CONTENT = "content";

	public static final String COMMENTS = "comments";
	public static final String CREATE_TIME = "createTime";
	public static final String UPDATE_TIME = "updateTime";
	
	public static final String TOTAL_GOOD = "totalGood";
	
	public static final String TOTAL_COMMENT = "totalComment";
	
	public static final String IS_GOOD = "isGood";
	
	public static final String SOUND_URL = "soundUrl";

	public static final String USER_ID = "userId";



}
