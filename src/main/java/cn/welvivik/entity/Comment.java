/*
 * Holds one comment or reply on an article, stored through ORMLite and parsed from server JSON.
 * pareseReply maps a single JSON object. pareseComment uses it for a top-level comment and then
 * for each element of that comment's replyList, tying every reply to the parent's commentId. The
 * locally generated id is kept apart from commentId, which is the server id.
 */
package cn.welvivik.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 龙话的评论或回复。回复的commentIdByReplyId是它所属一级评论的commentId，一级评论的为0。
 * Identity, via equals and hashCode, is commentId only.
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This is the local row key generated by the database; it plays no part in equality.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 评论id，回复时为回复的id(replyId)
	 */
	@DatabaseField
	private int commentId;

	/**
	 * 回复所属的一级评论id
	 */
	@DatabaseField
	private int commentIdByReplyId;

	/**
	 * 文章id即momentId
	 */
	@DatabaseField
	private int articleId;

	@DatabaseField
	private int commenterId;

	@DatabaseField
	private String commenterName;

	/**
	 * 被回复人，一级评论没有
	 */
	@DatabaseField
	private int receiverId;

	@DatabaseField
	private String receiverName;

	@DatabaseField
	private String content;

	@DatabaseField
	private long commentTime;

	@DatabaseField
	private int userId;//自己的用户

	/**
	 * 一级评论的回复列表，不存储
	 */
	private ArrayList<Comment> replyList;

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getCommentIdByReplyId() {
		return commentIdByReplyId;
	}

	public void setCommentIdByReplyId(int commentIdByReplyId) {
		this.commentIdByReplyId = commentIdByReplyId;
	}

	public int getArticleId() {
		return articleId;
	}

	public int getCommenterId() {
		return commenterId;
	}

	public void setCommenterId(int commenterId) {
		this.commenterId = commenterId;
	}

	public String getCommenterName() {
		return commenterName;
	}

	public void setCommenterName(String commenterName) {
		this.commenterName = commenterName;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Comment> getReplyList() {
		return replyList;
	}

	/**
	 * 文章详情里的一级评论，带回复列表replyList
	 */
	public static Comment pareseComment(JSONObject o, int userId) {
		Comment c = pareseReply(o, userId);
		// When there is no replyList key, replyList stays null rather than empty, so callers must
		// check for null.
		JSONArray array = o.optJSONArray("replyList");
		if (array != null) {
			c.replyList = new ArrayList<Comment>();
			for (int i = 0; i < array.length(); i++) {
				Comment r = pareseReply(array.optJSONObject(i), userId);
				// Overwrites whatever commentId the reply's JSON carried, so the parent's id
				// always wins.
				r.commentIdByReplyId = c.commentId;
				c.replyList.add(r);
			}
		}
		return c;
	}

	/**
	 * 一条评论或回复。回复带replyId，其commentId为所属的一级评论
	 */
	public static Comment pareseReply(JSONObject o, int userId) {
		Comment c = new Comment();
		// optInt returns 0 for a missing key, so an object without replyId takes the else branch
		// and is read as a top-level comment. Example: {replyId: 12, commentId: 5} gives commentId
		// 12 and commentIdByReplyId 5, while {commentId: 5} gives commentId 5 and
		// commentIdByReplyId 0.
		int replyId = o.optInt("replyId");
		if (replyId > 0) {
			c.commentId = replyId;
			c.commentIdByReplyId = o.optInt("commentId");
		} else {
			c.commentId = o.optInt("commentId");
		}
		c.articleId = o.optInt("momentId");
		c.commenterId = o.optInt("commenterId");
		c.commenterName = o.optString("commenterName");
		// Missing accepter fields leave receiverId at 0, as top-level comments have no receiver.
		c.receiverId = o.optInt("accepterId");
		c.receiverName = o.optString("accepterName");
		c.content = o.optString(Article.CONTENT);
		c.commentTime = o.optLong(Article.CREATE_TIME);
		// Stores the id passed in by the caller, not a value from the JSON.
		c.userId = userId;
		return c;
	}

	/**
	 * 新评论列表中的一条(评论自己的文章或回复自己)
	 */
	public static Comment pareseNewComment(JSONObject o, int userId) {
		return pareseReply(o, userId);
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals: equal commentIds always give equal hashes.
		return 31 + commentId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		// Equality also requires the same runtime class, so a subclass instance never equals a
		// plain Comment.
		return commentId == ((Comment) obj).commentId;
	}
}
