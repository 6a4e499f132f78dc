/*
 * Sends the app's requests to the chat backend and turns the JSON replies into entities that are
 * handed to a Handler. Most public methods follow the same path. isNetworkConnected posts a
 * failure message and stops when the device is offline. Otherwise a MyJsonObjectRequest is built
 * for makeUrl(path) with the caller's map and queued through addRequest on one lazily created
 * static queue. Its listener runs isSuccessStatus, which reports server errors itself, before it
 * parses data and posts a success message. File uploads instead build a signed multipart request
 * by hand and block the calling thread, while the remaining static helpers read local contacts and
 * share targets, format durations and delays, and load chat images through the same queue and a
 * shared bitmap cache.
 */
package cn.welvivik.engine;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.db.DBHelper;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoContact;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.ResultStatus;
import cn.welvivik.entity.ThirdParty;
import cn.welvivik.entity.User;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ThreadManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.my.MyJsonObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求数据引擎
 * 
 */
@SuppressLint("NewApi")
public class DataService {
	/**
	 * Tag passed to LogManager for every response and error log written by this class.
	 */
	private static final String tag = "DataService";
	public static final String IP_HTTP = "app.chatservice.example";
	public static final String IP_XMPP = "im.chatservice.example";
	/**
	 * Every service path given to makeUrl is prefixed with URL_BASE, while URL_IMG is the prefix
	 * handleSortUrl puts in front of relative image paths returned by the server.
	 */
	public static final String URL_BASE = "http://" + IP_HTTP + "/service/";
	public static final String URL_IMG = "http://" + IP_HTTP + "/";
	public static final String XMPP_SERVICE_NAME = "im.chatservice.example";

	// true 测试数据用---------------------------------------
	public static final boolean DEBUG = false;

	/**
	 * Values for the from argument of updateAll; only UPDATE_ALL_FROM_XMPP also updates the
	 * contact table, and the XMPP value is always what updateChattingView puts in its new_msg_from
	 * extra.
	 */
	public static final int UPDATE_ALL_FROM_PUSH = 1;
	public static final int UPDATE_ALL_FROM_XMPP = 2;

	/**
	 * Keys of the type-to-url maps built from upload replies, matching each entry's "type" field;
	 * sendArticle reads the original-image and sound entries.
	 */
	public static final int FILE_TYPE_IMG_ORIGINAL = 1;
	public static final int FILE_TYPE_SOUND = 2;
	public static final int FILE_TYPE_IMG_CUTDOWN = 3;
	public static final int GET_AUTH_CODE_TYPE_SIGNUP = 1;// 获取验证码类型为注册
	public static final int GET_AUTH_CODE_TYPE_FORGET_PWD = 2;// 获取验证码类型为忘记密码
	public static final int GET_AUTH_CODE_MANNER_SMS = 1;// 获取验证码根据短信的方式
	public static final int GET_AUTH_CODE_MANNER_IMG = 2;// 获取验证码根据图片的方式

	/**
	 * A plain LruCache with default sizing counts entries, not bytes, so it holds at most 20
	 * bitmaps of any size; every ImageLoader created in loadImage shares this one static cache.
	 */
	static final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(
			20);
	public static final int SIGNIN_TYPE_SYSTEM = 1;
	/**
	 * Created on first use by addRequest or loadImage from whichever context arrives first, then
	 * reused for the rest of the process by every request and image load.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * Failure text posted to the handler whenever a request is skipped for lack of connectivity.
	 */
	private static final String NO_NET = "无网络，已失联，赶紧去设置";
	/**
	 * Keys of the server's reply envelope: code is compared with ResultStatus.SUCCESS, msg becomes
	 * the failure text, and data carries the payload parsed by each listener.
	 */
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String DATA = "data";

	/**
	 * 更新聊天页面
	 * 
	 * @param context
	 * @param chat
	 */
	public static void updateChattingView(Context context, Chat chat) {
		// Receivers must register for this exact action string; the chat travels as the
		// updateFromChat extra and the source flag as new_msg_from.
		Intent intent = new Intent("chatting_newMsgReceiver");
		intent.putExtra("new_msg_from", UPDATE_ALL_FROM_XMPP);
		intent.putExtra("updateFromChat", chat);
		context.sendBroadcast(intent);
	}

	/**
	 * 应用数据层进行数据更新
	 * 
	 * @param context
	 * @param chat
	 */
	public static void updateAll(final Context context, final Chat chat,
			final int from) {
		// A fresh DBHelper is made on each call, and the last-chat list is always updated through
		// this overload.
		DBHelper dbHelper = new DBHelper(context);
		updateAll(context, dbHelper, chat, from, true);
	}

	/**
	 * 应用数据层进行数据更新
	 * 
	 * @param context
	 * @param dbHelper
	 * @param chat
	 */
	public static void updateAll(final Context context, DBHelper dbHelper,
			final Chat chat, final int from, final boolean ifUpdateLastChat) {
		// Steps run in a fixed order inside the task: last-chat list, contacts (XMPP source only),
		// the chat-screen broadcast, then saving the chat row. An exception in any step is caught
		// once for the whole block, so the steps after it are skipped; for example, a failing
		// contact update means no broadcast and no save.
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				try {
					if (ifUpdateLastChat) {
						// 更新最后聊天列表
						DaoLastChat.updateLastChat(context, chat);
					}
					if (from == UPDATE_ALL_FROM_XMPP) {
						// 更新联系人列表
						DaoContact.updateContact(context, chat);
					}

					// 更新聊天页面
					updateChattingView(context, chat);

					// 保存聊天内容
					DaoChat.updateChat(context, chat);

				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		});
	}

	/**
	 * 根据文章id获取文章详情
	 * 
	 * @param map
	 *            文章id
	 * @param context
	 * @param handler
	 */
	public static void getArticleDetailed(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		// Offline calls return here without queuing anything, because isNetworkConnected has
		// already posted the failure message.
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/moment_detail.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "获取帖子详情" + response);
							if (isSuccessStatus(handler, response)) {
								// 当前用户的id
								int userId = (Integer) map.get("userId");
								// 返回的对象
								HashMap<String, Object> map = new HashMap<String, Object>();
								List<Comment> commentList = new ArrayList<Comment>();
								JSONObject article = response
										.optJSONObject(DATA);
								// 解析文章
								map.put("article",
										Article.pareseArticle(article, userId));
								// Comments are read from the article object itself; when
								// commentList is absent the result still carries an empty list
								// under "comments".
								JSONArray comments = article
										.optJSONArray("commentList");
								if (comments != null) {
									int length = comments.length();
									for (int i = 0; i < length; i++) {
										JSONObject comment = comments
												.optJSONObject(i);
										Comment c = Comment.pareseComment(
												comment, userId);
										commentList.add(c);
									}
								}
								// 吧所有评论信息全部添加
								map.put("comments", commentList);
								// The payload is a HashMap holding the parsed Article under
								// "article" and the List<Comment> under "comments".
								MHandler.sendSuccessMsg(
										1001, map, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 删除帖子
	 * 
	 * @param map
	 *            帖子id
	 * @param context
	 * @param handler
	 * @param article
	 *            删除的帖子
	 */
	public static void deleteArticle(HashMap<String, Object> map,
			Context context, final Handler handler, final Article article) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/del_moment.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "删除帖子陈宫了吗" + response);
							if (isSuccessStatus(handler, response)) {
								// The success payload is the caller's own Article instance; the
								// reply's data is not read at all.
								MHandler.sendSuccessMsg(
										1001,
										article, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 获取最新评论
	 * 
	 * @param map
	 * @param context
	 * @param handler
	 */
	public static void getNewComments(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/new_moment.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "最新的评论" + response);
							if (isSuccessStatus(handler, response)) {
								// If the reply has no data array, an empty list is still sent as a
								// success.
								List<Comment> commentList = new ArrayList<Comment>();
								JSONArray array = response
										.optJSONArray(DATA);
								if (array != null) {
									// userId is only unboxed when the data array exists, so an
									// empty reply does not need it in the map.
									int userId = (Integer) map.get("userId");
									int length = array.length();
									for (int i = 0; i < length; i++) {
										JSONObject comment = array
												.optJSONObject(i);
										commentList.add(Comment
												.pareseNewComment(comment,
														userId));
									}
								}
								MHandler.sendSuccessMsg(
										1001, commentList,
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 对朋友圈进行评论
	 */
	public static void comment(final int momentId, final int commentId,
			final int accepterId, final int userId, final String content,
			final Context context, final Handler handler) {
		// accepterId of -1 selects a top-level comment on the moment and sends momentId, with
		// commentId ignored. Any other value makes a reply that sends accepterId and commentId
		// instead. For example, comment(5, 0, -1, 9, "hi", ...) sends userId=9, content=hi,
		// momentId=5 to comment_moment.do.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", userId);// 评论人id
		map.put("content", content);// 内容
		String url = "";
		if (accepterId == -1) {//对文章进行评论
			map.put("momentId", momentId);// 文章id
			url = "user/comment_moment.do";
		} else {
			map.put("accepterId", accepterId);// 接收人id
			map.put("commentId", commentId);// 回复的评论id
			url = "user/reply_comment.do";
		}
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl(url), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "评论" + response);
							if (isSuccessStatus(handler, response)) {
								Comment comment;
								// A top-level comment is built locally from userId and content
								// because its reply data is not parsed. A reply is parsed from
								// data and then linked to the comment it answers through
								// setCommentIdByReplyId.
								if (accepterId == -1) {
									comment = new Comment();
									comment.setCommenterId(userId);
									comment.setContent(content);
								} else {
									JSONObject commentObj = response
											.optJSONObject(DATA);
									comment = Comment.pareseReply(commentObj,
											userId);
									comment.setCommentIdByReplyId(commentId);
								}
								MHandler.sendSuccessMsg(1000,
										comment, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}

	}

	/**
	 * 获取指定时间段的帖子内容列表
	 * 
	 * @param map
	 *            用户id 和 timestamp
	 */
	public static void getArticleList(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/moment_zone.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "获取瞬间 帖子列表" + response);
							if (isSuccessStatus(handler, response)) {
								List<Article> articleList = new ArrayList<Article>();
								JSONArray array = response
										.optJSONArray(DATA);
								if (array != null) {
									// As in getNewComments, userId is needed only when there are
									// articles to parse.
									int userId = (Integer) map.get("userId");
									int length = array.length();
									for (int i = 0; i < length; i++) {
										JSONObject article = array
												.optJSONObject(i);
										Article a = Article.pareseArticle(
												article, userId);
										articleList.add(a);
									}
								}
								MHandler.sendSuccessMsg(
										1000, articleList,
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 点赞
	 */
	public static void good(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/praise_moment.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "点赞或者取消" + response);
							if (isSuccessStatus(handler, response)) {
								// Success carries no payload, and the same endpoint serves both
								// liking and unliking, depending on the caller's map.
								MHandler.sendSuccessMsg(
										1000, null, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 上传图片和声音文件
	 * 
	 * @param userId
	 *            发帖人id
	 * @param imgFile
	 *            图片点
	 * @param voiceFile
	 *            声音帖
	 * @return 文件类型对应的url, 上传失败返回null
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, String> uploadFile(int userId, File imgFile,
			File voiceFile) {
		try {
			// Text parameters are added in alphabetical order, and the sign string below lists the
			// same names and values in that same order, so a parameter changed in one place must
			// be changed in the other too.
			HttpPostUtil http = new HttpPostUtil(URL_BASE + "user/upload_files.do");
			http.addTextParameter("api", "1");
			http.addTextParameter("business", String.valueOf(2));
			http.addFileParameter("imgFile", imgFile);
			http.addTextParameter("os", "android");
			http.addTextParameter("receiverId", String.valueOf(0));
			http.addTextParameter("userId", String.valueOf(userId));
			http.addTextParameter("version", App.DEFAULT_VERSION);
			http.addFileParameter("voiceFile", voiceFile);

			// 获取签名
			StringBuffer sb = new StringBuffer();
			// Only the text parameters are signed, not the files. For userId 7 the signed string
			// is "api=1&business=2&os=android&receiverId=0&userId=7&version=" + DEFAULT_VERSION +
			// "&key=" + md5Key(), then hashed by md5Parmers.
			sb.append("api").append("=").append("1").append("&");// api
			sb.append("business").append("=").append(2).append("&");// business
			sb.append("os").append("=").append("android").append("&");// os
			sb.append("receiverId").append("=").append(0).append("&");
			sb.append("userId").append("=").append(userId).append("&");// userId
			sb.append("version").append("=").append(App.DEFAULT_VERSION)
					.append("&");// version
			sb.append("key").append("=")
					.append(cn.welvivik.manager.SecurityManager.md5Key());
			String sign = cn.welvivik.manager.SecurityManager.md5Parmers(sb.toString());
			http.addTextParameter("sign", sign);
			byte[] result = http.send();
			// The reply bytes are decoded with the platform default charset.
			String response = new String(result);
			System.out.println("上传文件" + response);
			// Each data entry maps its "type" to its "url", and a repeated type keeps the last
			// url. A reply without data yields an empty map, while null is returned only when an
			// exception is thrown during sending or parsing.
			JSONArray array = new JSONObject(response).optJSONArray(DATA);
			Map<Integer, String> map = new HashMap<Integer, String>();
			if (array != null) {
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.optJSONObject(i);
					map.put(obj.optInt("type"), obj.optString("url"));
				}
				return map;
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 发布帖子
	 * 
	 * @param userId
	 *            发帖人id
	 * @param content
	 *            发帖文字内容
	 */
	public static void sendArticle(final Handler handler, final Context context,
			int userId, String content, File imgFile, File voiceFile) {
		// uploadFile performs the HTTP exchange directly before any connectivity check, so callers
		// must invoke sendArticle off the main thread, where Android rejects network I/O.
		Map<Integer, String> map = uploadFile(userId, imgFile, voiceFile);
		// Only a null map, meaning an exception, triggers the upload-failure toast. An empty map
		// still publishes the post, with empty img and voice.
		if (map != null) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("userId", userId);
			String img = map.get(FILE_TYPE_IMG_ORIGINAL);
			// A missing or empty url becomes "", so the request always carries both img and voice
			// keys.
			if (TextUtils.isEmpty(img)) {
				img = "";
			}
			param.put("img", img);
			String voice = map.get(FILE_TYPE_SOUND);
			if (TextUtils.isEmpty(voice)) {
				voice = "";
			}
			param.put("voice", voice);
			param.put("content", content);
			if (isNetworkConnected(handler, context)) {
				MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
						makeUrl("user/release_moment.do"), param, handler,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								LogManager.e(tag, "发帖成功" + response);
								if (isSuccessStatus(handler, response)) {
									MHandler.sendSuccessMsg(
											1000, null, handler);
								}
							}
						});
				addRequest(jsObjRequest, context);
			}
		} else {
			MHandler.sendFailMsg(handler,
					context.getString(R.string.toast_upload_file_fail));
		}
	}

	/**
	 * 发送消息 上传文件
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, String> upload(Context context, Chat chat,
			File img, File sound) {
		// Unlike uploadFile this always returns a map, empty on any failure, so an empty result
		// cannot be told apart from a reply without data.
		Map<Integer, String> map = new HashMap<Integer, String>();
		// Start and end times are logged around the upload so its duration can be read from the
		// log.
		LogManager.e("time", img + "上传文件开始时间------"
				+ System.currentTimeMillis() + "============="
				+ sound);
		try {
			HttpPostUtil http = new HttpPostUtil(URL_BASE + "user/upload_files.do");
			http.addTextParameter("api", "1");
			// Chat uploads use business 1 and the chat's receiverId, while moment uploads use
			// business 2 and receiverId 0; the sign string below repeats these values in the same
			// order.
			http.addTextParameter("business",
					String.valueOf(1));
			http.addFileParameter("imgFile", img);
			http.addTextParameter("os", "android");
			http.addTextParameter("receiverId",
					String.valueOf(chat.getReceiverId()));
			http.addTextParameter("userId", String.valueOf(chat.getUserId()));
			http.addTextParameter("version", App.DEFAULT_VERSION);
			http.addFileParameter("voiceFile", sound);

			// 获取签名
			StringBuffer sb = new StringBuffer();
			sb.append("api").append("=").append("1").append("&");// api
			sb.append("business").append("=")
					.append("1").append("&");// business
			sb.append("os").append("=").append("android").append("&");// os
			sb.append("receiverId").append("=").append(chat.getReceiverId())
					.append("&");
			sb.append("userId").append("=").append(chat.getUserId())
					.append("&");// userId
			sb.append("version").append("=").append(App.DEFAULT_VERSION)
					.append("&");// version
			sb.append("key").append("=")
					.append(cn.welvivik.manager.SecurityManager.md5Key());
			String sign = cn.welvivik.manager.SecurityManager.md5Parmers(sb.toString());
			http.addTextParameter("sign", sign);
			byte[] result = http.send();
			String response = new String(result);
			JSONArray array = new JSONObject(response).optJSONArray(DATA);
			if (array != null) {
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject obj = array.optJSONObject(i);
					map.put(obj.optInt("type"), obj.optString("url"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		LogManager.e("time", "上传文件结束时间------" + System.currentTimeMillis());
		return map;
	}

	/**
	 * 获取分享内容
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void getShareData(HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			// Built without a handler and with an empty error listener, so network errors are
			// dropped silently. On success nothing is posted to the handler; the ThirdParty map
			// keyed by type is stored through App.saveObject under "share", and only when data is
			// present.
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/get_share_copywrite.do"), map,
					new Response.Listener<JSONObject>() {
						@SuppressLint("UseSparseArrays")
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "分享------" + response);
							if (isSuccessStatus(handler, response)) {
								JSONArray array = response.optJSONArray(DATA);
								HashMap<Integer, ThirdParty> sharemap = new HashMap<Integer, ThirdParty>();
								if (array != null) {
									int length = array.length();
									for (int i = 0; i < length; i++) {
										JSONObject jsonObject = array
												.optJSONObject(i);
										sharemap.put(
												jsonObject.optInt("type"),
												ThirdParty
														.pareseShare(jsonObject));
									}
									((App) context.getApplicationContext())
											.saveObject(sharemap, "share");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 获取邀请内容
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void getInviteData(HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			// Same flow as getShareData, but the map is stored under "invite".
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/get_invate_copywrite.do"), map,
					new Response.Listener<JSONObject>() {
						@SuppressLint("UseSparseArrays")
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "邀请------" + response);
							if (isSuccessStatus(handler, response)) {
								JSONArray array = response.optJSONArray(DATA);
								HashMap<Integer, ThirdParty> sharemap = new HashMap<Integer, ThirdParty>();
								if (array != null) {
									int length = array.length();
									for (int i = 0; i < length; i++) {
										JSONObject jsonObject = array
												.optJSONObject(i);
										sharemap.put(
												jsonObject.optInt("type"),
												ThirdParty
														.pareseShare(jsonObject));
									}
									((App) context.getApplicationContext())
											.saveObject(sharemap, "invite");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 非好友发送消息
	 * 
	 * @param map
	 */
	public static void unFriendSendMessage(
			final HashMap<String, Object> map, final Context context,
			final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/note_chat.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "非好友发送信息" + response);
							if (isSuccessStatus(handler, response)) {
								// The success payload is a string resource id, not text.
								MHandler.sendSuccessMsg(
										1003,
										R.string.toast_send_sms_message_success,
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	public static void verifyPhone(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			// The loading message is posted only once connectivity is confirmed, and just before
			// the request is queued.
			handler.sendEmptyMessage(MHandler.WHAT_LOADING);
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/mob_regist_verify.do"), map,
					handler, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "验证注册情况" + response);
							if (isSuccessStatus(handler, response)) {
								JSONObject data = response.optJSONObject(DATA);
								// optInt yields 0 when isRegist is absent from data.
								MHandler.sendSuccessMsg(
										1000,
										data.optInt("isRegist"), handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 上传用户所选的性别
	 * 
	 * @param map
	 * @param context
	 */
	public static void setUserGender(HashMap<String, Object> map,
			final Context context) {
		// No connectivity check and no handler: the request is always queued, and its reply or
		// error is only logged.
		MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
				makeUrl("user/update_user_info.do"), map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogManager.e(tag, "更新用户信息" + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogManager.e(tag, "更新用户信息 错误" + error.toString());
					}
				});
		addRequest(jsObjRequest, context);
	}

	/**
	 * 获取验证码
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void getAuthCode(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/get_captcha.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "获取验证码" + response);
							if (isSuccessStatus(handler, response)) {
								// The success payload is an empty string.
								MHandler.sendSuccessMsg(
										1001, "",
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 验证验证码是否正确
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void verifyAuthCode(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			handler.sendEmptyMessage(MHandler.WHAT_LOADING);
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/captcha_verify.do"), map,
					handler, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "验证验证码------" + response);
							if (isSuccessStatus(handler, response)) {
								MHandler.sendSuccessMsg(
										1000, null,
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 注册
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void signUp(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			handler.sendEmptyMessage(MHandler.WHAT_LOADING);
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/regist.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "注册------" + response);
							if (isSuccessStatus(handler, response)) {
								App application = (App) context
										.getApplicationContext();
								// The parsed User, built with the pwd value from the request map,
								// replaces the object saved under the User class's simple name;
								// signIn and getUserInfo write to that same name.
								application
										.saveObject(
												User.parseUser(response
														.optJSONObject(DATA),
														map.get("pwd")),
												User.class.getSimpleName());
								MHandler.sendSuccessMsg(
										1000, null,
										handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 登录--请求数据 并更新应用数据
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void signIn(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			handler.sendEmptyMessage(MHandler.WHAT_LOADING);
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/login.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "登錄------" + response);
							if (isSuccessStatus(handler, response)) {
								App application = (App) context
										.getApplicationContext();
								String fileName = User.class.getSimpleName();
								application
										.saveObject(
												User.parseUser(response
														.optJSONObject(DATA),
														map.get("pwd")),
												fileName);
								MHandler.sendSuccessMsg(
										1000,
										null, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 获取个人信息
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void getUserInfo(HashMap<String, Object> map,
			final Context context, final String userPwd, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/get_user_info.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "获取用户个人信息-----" + response);
							if (isSuccessStatus(handler, response)) {
								App application = (App) context
										.getApplicationContext();
								// Unlike signIn, the password comes from the userPwd argument, and
								// no success message is posted after saving.
								application
										.saveObject(
												User.parseUser(
														response.optJSONObject(DATA),
														userPwd),
												User.class.getSimpleName());
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 忘记密码
	 * 
	 * @param map
	 *            请求参数
	 * @param context
	 */
	public static void forgetPwd(HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("visitor/find_pwd.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "忘记密码-----" + response);
							if (isSuccessStatus(handler, response)) {
								MHandler.sendSuccessMsg(1002,
										null, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 上传通讯录
	 * 
	 * @param map
	 *            保存联系人列表
	 * @param context
	 */
	public static void uploadContacts(HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			// No handler is given to the request, so network errors are only logged; server-side
			// failures still reach the handler through isSuccessStatus.
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/upload_contact.do"), map,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "上传通讯录------" + response);
							if (isSuccessStatus(handler, response)) {
								MHandler.sendSuccessMsg(1003,
										null, handler);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogManager
									.e(tag, "上次通讯录 失败了。。。。。。。" + error.toString());
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 获取我的好友列表 并更改获取新数据的时间戳
	 * 
	 * @param context
	 */
	public static void getMyFriend(final HashMap<String, Object> map,
			final Context context, final Handler handler) {
		if (isNetworkConnected(handler, context)) {
			MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(
					makeUrl("user/get_friend_list.do"), map, handler,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							LogManager.e(tag, "获取我的好友------" + response);
							if (isSuccessStatus(handler, response)) {
								ArrayList<Contact> contactList = new ArrayList<Contact>();
								// 当前用户id
								int userId = (Integer) map.get("userId");
								// 上一次更新好友的时间戳
								long oldTimestamp = (Long) map.get("timestamp");
								JSONObject datajsonObject = response
										.optJSONObject(DATA);
								// 保存此次更新的好友列表的时间戳
								PreferenceManager
										.setLong(
												context,
												"myFriendTimestamp"
														+ userId,
												datajsonObject.optLong("timestamp"));
								// The friend array sits under a second "data" key inside the data
								// object.
								JSONArray array = datajsonObject
										.optJSONArray("data");
								if (array != null) {
									int length = array.length();
									for (int i = 0; i < length; i++) {
										JSONObject jsonObject = array
												.optJSONObject(i);
										// A stored timestamp of 0 means the first full load, so
										// every entry becomes ROLE_MY_FRIEND; any later load marks
										// entries ROLE_NEW_FRIEND.
										if (oldTimestamp == 0) {
											// 首次获取好友列表
											contactList.add(Contact
													.parseContact(
															jsonObject,
															userId,
															Contact.ROLE_MY_FRIEND));
										} else {
											contactList.add(Contact
													.parseContact(
															jsonObject,
															userId,
															Contact.ROLE_NEW_FRIEND));
										}
									}
								}
								MHandler.sendSuccessMsg(1000,
										contactList, handler);
							}
						}
					});
			addRequest(jsObjRequest, context);
		}
	}

	/**
	 * 获取分享列表
	 * 
	 * @param context
	 */
	public static ArrayList<ThirdParty> getShareInfoList(Context context) {
		// 根据Intent.ACTION_SEND得到可以分享的app
		Intent it = new Intent(
				Intent.ACTION_SEND);
		// The two ThirdParty entries are always returned in this fixed order, whether or not a
		// matching app is installed. A packName is set only when an installed package name
		// contains the matching fragment; if several match, the last one wins.
		it.setType("text/plain");
		List<ResolveInfo> resInfos = context.getPackageManager()
				.queryIntentActivities(it, 0);
		ArrayList<ThirdParty> shareList = new ArrayList<ThirdParty>();
		ThirdParty weixin = ThirdParty.pareseShare(R.drawable.invite_friend_wechat,
				R.string.invite_friend_wechat, null);
		ThirdParty qq = ThirdParty.pareseShare(R.drawable.invite_friend_qq,
				R.string.invite_friend_qq, null);
		if (!resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {
				ActivityInfo activityInfo = resInfo.activityInfo;
				String packName = activityInfo.packageName;
				if (packName.contains("tencent.mm")) {
					weixin.packName = packName;
				}
				if (packName.contains("mobileqq")) {
					qq.packName = packName;
				}
			}
		}
		shareList.add(weixin);
		shareList.add(qq);
		return shareList;
	}

	/**
	 * 将get请求的参数链接
	 */
	public static String makeUrl(String url, HashMap<String, Object> map) {
		// Keys are sorted before joining, so output does not depend on HashMap order. For example,
		// makeUrl("a.do", {userId=3, page=1}) returns URL_BASE + "a.do?page=1&userId=3". Values
		// are appended through StringBuffer.append(Object), so a null value appears as "null", and
		// an empty map leaves "a.do?" with nothing after it.
		String temp;
		if (map != null) {
			// 添加参数
			StringBuffer sbf = new StringBuffer(url);
			sbf.append("?");
			Set<String> set = map.keySet();
			ArrayList<String> keyList = new ArrayList<String>();
			keyList.addAll(set);
			Collections.sort(keyList);
			for (String key : keyList) {
				sbf.append(key);
				sbf.append("=");
				sbf.append(map.get(key));
				sbf.append("&");
			}
			temp = sbf.toString();
			// The trailing & exists only when the map had at least one key.
			if (temp.endsWith("&")) {
				temp = sbf.substring(0, sbf.lastIndexOf("&"));
			}
		} else {
			temp = url;
		}
		return URL_BASE + temp;
	}

	/**
	 * Request methods use this form, so the path carries no query string and the parameters travel
	 * in the map given to MyJsonObjectRequest.
	 */
	public static String makeUrl(String url) {
		return makeUrl(url, null);
	}

	/**
	 * 添加请求
	 */
	private static void addRequest(Request<?> request, Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context);
		}
		// 设置时间
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, 0, 0);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * 返回的状态码是否是正常值
	 */
	public static boolean isSuccessStatus(Handler handler, JSONObject response) {
		boolean b = false;
		// optInt returns 0 when code is absent or not numeric, and optString returns "" when msg
		// is absent. Any code other than ResultStatus.SUCCESS posts msg as one failure message and
		// returns false, so listeners need not report errors themselves.
		int code = response.optInt(CODE);
		if (code == ResultStatus.SUCCESS) {
			b = true;
		}
		if (!b) {
			// 失败到值
			String msg = response.optString(MSG);
			MHandler.sendFailMsg(handler, msg);
		}
		return b;
	}

	/**
	 * 是否有网络
	 */
	public static boolean isNetworkConnected(Handler handler, Context context) {
		boolean b = isNetworkConnected(context);
		if (!b) {
			MHandler.sendFailMsg(handler,
					NO_NET);
		}
		return b;
	}

	/**
	 * 获取手机中所有电话号码
	 */
	public static ArrayList<Contact> getContacts(Context context) {
		ArrayList<Contact> contactlist = new ArrayList<Contact>();
		ContentResolver cr = context.getContentResolver();
		// Only the name and id columns are read; phone numbers are fetched by a second query per
		// contact, keyed by that id.
		Cursor cursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] {
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts._ID }, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			String name = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(id)) {
				continue;
			}
			Cursor phone = cr
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { id
							}, null);

			// Each qualifying number yields its own Contact, so a person with two mobile numbers
			// appears twice, and duplicates across people are not merged.
			while (phone != null && phone.moveToNext()) {
				String number = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				// A raw string shorter than 11 characters cannot hold 11 digits, so it is skipped
				// before the regex runs. After non-digits are stripped the length is checked
				// again.
				if (number.length() < 11) {
					continue;
				}
				// 去除空格和'-'
				number = number.replaceAll("[^0-9]", "");
				if (number.length() < 11) {
					continue;
				}
				// 判断手机号是否合法(不带国家号码的)
				if (TextManager.isStandardPNFormat(number)) {
					Contact contact = new Contact();
					contact.contactName = name;
					contact.sortLetters = contact.getSortLetterByName(name);
					// 只保留后11位, 去掉国家号码
					int length = number.length();
					// Only the last 11 digits are kept, which drops any leading country code; "+00
					// 111 2222 3333" strips to 13 digits, and "11122223333" is stored if the
					// format check accepted it.
					contact.contactPhone = number.substring(length - 11, length);
					contact.contactRole = Contact.ROLE_CONTACTS;
					contactlist.add(contact);
				}
			}
			phone.close();
		}
		cursor.close();
		return contactlist;
	}

	/**
	 * 测试网络 是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// isConnectedOrConnecting also counts a network that is still connecting as available.
		return mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting();
	}

	/*
	 * 处理录音时长的计算问题
	 */
	public static String handleDuration(long duration) {
		String str = "";
		// Milliseconds are rounded up to whole seconds: 4200 gives 5 and "0:05", 15000 gives
		// "0:15", 60000 gives "1:00", and 0 gives "0:00". Values above 60 seconds are not
		// converted to minutes.
		int d = (int) Math.ceil(duration / 1000.0);
		if (d == 60) {
			str = "1:00";
		} else if (d <= 9) {
			str = "0:0" + d;
		} else {
			str = "0:" + d;
		}
		return str;
	}

	public static String handleSortUrl(String cutdownUrl) {
		// Null or empty input gives null, and loadImage then does nothing; otherwise the relative
		// path is appended to URL_IMG.
		return !TextUtils.isEmpty(cutdownUrl) ? URL_IMG + cutdownUrl : null;
	}

	public static int waiting(int new_leave_message_waiting) {
		// Maps a count to four tiers: up to 7 gives 10000, 8 to 13 gives 60000, 14 to 20 gives
		// 300000, and anything higher gives 600000. For example, 10 returns 60000.
		int i = new_leave_message_waiting <= 7 ? 10000 : (new_leave_message_waiting <= 13
				&& new_leave_message_waiting > 7 ? 60000 : (new_leave_message_waiting <= 20
				&& new_leave_message_waiting > 13 ? 300000 : 600000));
		return i;
	}

	/**
	 * @return 从当前时间到 time 之后24小时的剩余毫秒数
	 */
	public static long getDelay(long time) {
		// The result is negative once more than 24 hours have passed since time; a time one hour
		// ago gives 82800000.
		return time + 24 * 60 * 60 * 1000 - System.currentTimeMillis();
	}

	/**
	 * 加载图片
	 */
	public static void loadImage(ImageView iv, Chat chat) {
		// The thumbnail path from the chat is turned into a full URL, and a chat without one is
		// left untouched.
		String url = handleSortUrl(chat.getMsgContentImgCutdownUrl());
		if(!TextUtils.isEmpty(url)){
			if (mRequestQueue == null) {
				mRequestQueue = Volley.newRequestQueue(iv.getContext());
			}
			// A new ImageLoader is made on every call, but it wraps the static lruCache, so a URL
			// already loaded is served from memory.
			ImageLoader mImageLoader = new ImageLoader(mRequestQueue,
					new ImageLoader.ImageCache() {

						@Override
						public void putBitmap(String key, Bitmap value) {
							lruCache.put(key, value);
						}

						@Override
						public Bitmap getBitmap(String key) {
							return lruCache.get(key);
						}

					});
			// Messages from the current user show the right bubble drawable both while loading and
			// on error; all other messages use the left bubble.
			if (chat.getMsgRole() == Chat.ME) {
				mImageLoader
						.get(url,
								ImageLoader
										.getImageListener(iv,
												R.drawable.bubble_right,
												R.drawable.bubble_right));
			} else {
				mImageLoader
						.get(url,
								ImageLoader
										.getImageListener(iv,
												R.drawable.bubble_left,
												R.drawable.bubble_left));
			}
		}
	}
}
