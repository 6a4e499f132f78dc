/*
 * Reacts to JPush custom messages for a logged-in user and picks a handler by the message's
 * content type: a new friend, a reply to the user's comments, or a new post. Each branch updates
 * in-app state and alerts the user through broadcasts and system notifications. Some branches also
 * use static view references from MainActivity, ArticleFragment and RecentlyChatFragment, which
 * are null until those screens set them. Exceptions thrown while dispatching, including a missing
 * extras bundle, are caught and printed; the reply handler's callback runs later, outside that
 * catch.
 */
package cn.welvivik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.db.DaoContact;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.User;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.ArticleDetailedActivity;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.activity.NewCommentsActivity;
import cn.welvivik.ui.fragment.ArticleFragment;
import cn.welvivik.ui.fragment.RecentlyChatFragment;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	
	
	/**
	 * Content-type codes matched by string equality in onReceive; a missing or unknown type is
	 * ignored.
	 */
	public static final String TYPE_NEW_FRIEND = "201";
	public static final String TYPE_NEW_REPLY = "203";
	public static final String TYPE_NEW_ARTICLE = "202";
	
	
	private static final String tag = "PushReceiver";
	
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		LogManager.e(tag, "有推送过来呢");
		final App app = (App) context.getApplicationContext();
		final User user = (User) app.readObject(User.class.getSimpleName());
		// Nothing is processed without a user read back from App storage, so pushes that arrive
		// while logged out are dropped.
		if(intent == null || user == null) return;
		Bundle bundle = intent.getExtras();
		// Only custom messages are handled; other JPush actions fall through untouched.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			try {
				String type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
				if(TYPE_NEW_FRIEND.equals(type)){// 有新好友
					newFriend(context, user, bundle);
				} else if(TYPE_NEW_REPLY.equals(type)){//有人回复了自己的评论
					HashMap<String, Object> mapComment = new HashMap<String, Object>();
					mapComment.put("userId", user.userId);
					// The Handler is built without a looper argument, so it binds to the thread
					// running onReceive and receives the fetched comments there; only what 1001 is
					// acted on.
					DataService.getNewComments(mapComment, context, new Handler(){
						public void handleMessage(Message msg) {
							if(msg.what == 1001){
								@SuppressWarnings("unchecked")
								List<Comment> list = (List<Comment>) msg.obj;
								int size = list.size();
								// An empty result changes nothing. Otherwise the comments are
								// stored in App before the refresh broadcast, so
								// NewCommentsActivity can read them when it reloads.
								if(size != 0){
									//先保存到app中
									app.setNewComments(list);
									context.sendBroadcast(new Intent(NewCommentsActivity.ACTION_FRESH));
									
									TextView mNewReply = ArticleFragment.mNewReply;
									// The reply label is updated only once ArticleFragment has
									// published its TextView. A system notification is added only
									// when neither the new-comments screen nor the article detail
									// screen is current.
									if(mNewReply != null){//如果在page1,无论是否在该页面都要设置提醒
										
										if(!UIManager.isRemainCurrClass(NewCommentsActivity.class, context) && !UIManager.isRemainCurrClass(ArticleDetailedActivity.class, context)){
											UIManager.notification(context, new Comment(), "itleTitle", "contentText");
										}
										mNewReply.setVisibility(View.VISIBLE);
										// The count is read back from App, so with three stored
										// comments the label reads "3条新消息".
										mNewReply.setText(app.getNewComments().size() + "条新消息");
										//如果当前不在page0，在圆点上提示有新消息
										if(MainActivity.mViewPager != null){
											ViewPager viewPager = MainActivity.mViewPager;
											int index = viewPager.getCurrentItem();
											// The chat tab's red point is shown only when the
											// pager is off page 0, for example on page 1.
											if(index != 0){
												TextView mTitleRedPoint = RecentlyChatFragment.mTitleRedPoint;
												if(mTitleRedPoint != null)mTitleRedPoint.setVisibility(View.VISIBLE);
											}
										}
									}
								}
							}
							super.handleMessage(msg);
						}
					});
				} else if(TYPE_NEW_ARTICLE.equals(type)){// 有最新的动态
					newArticle(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 有最新的动态
	 * @param context
	 */
	private void newArticle(Context context) {
		// With no pager, or with the pager on any page but 0 (say page 2), a refresh broadcast and
		// a notification are sent; on page 0 nothing happens.
		ViewPager viewPager = MainActivity.mViewPager;
		if(viewPager == null || viewPager.getCurrentItem() != 0){
			//如果我在天空页面，不需发送广播
			//只有在除天空页面的时候才发广播
			Intent intent = new Intent ("article_fragment_fresh");
			context.sendBroadcast(intent);
			UIManager.notification(context, new Article(), "itleTitle", "contentText");
		}
	}


	/**
	 * 有新好友
	 * @param context
	 * @param user
	 * @param bundle
	 * @throws JSONException
	 */
	private void newFriend(Context context, User user,
			Bundle bundle) throws JSONException {
		  
			String string = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			LogManager.e(tag, "收到推送信息。。。 。" + string);
			// An empty payload ends processing; malformed JSON throws JSONException, which
			// propagates to the catch in onReceive.
			if(TextUtils.isEmpty(string))return;
			JSONObject json = new JSONObject(string);
			
			// optInt yields 0 when receiverId is absent, so such a message is acted on only by a
			// user whose userId is 0.
			int receiverId = json.optInt("receiverId");
			
			//只有当前用户才会处理
			if(user.userId == receiverId){
				String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				String alert = json.optString("alert");
				//构造自定义通知
				UIManager.notification(context, null, title, alert);
				

				//解析
				Contact c = Contact.parseContact(json, user == null ? 0 : user.userId, Contact.ROLE_NEW_FRIEND);
				
				List<Contact> mClist = new ArrayList<Contact>();
				
				mClist.add(c);
				DaoContact.createOrUpdate(mClist, Contact.CONTACT_FROM_PUSH);//从JPUSH过来的一定是recepit
				Intent i = new Intent("MY_FRIEND_FRAGMENT_FRESH");
				
				i.putExtra("PUSH_NEW_CONTACT", c );
				context.sendBroadcast(i);
				
				// A Chat built from the contact's phone, id and friend relation id, with role
				// ROLE_MY_FRIEND, is handed to DataService.updateAll with the push source flag.
				Chat chat = new Chat();
				chat.setReceiverPhone(c.contactPhone);
				chat.setReceiverId(c.contactId);
				chat.setFriendRelationId(c.friendRelationId);
				
				chat.setReceiverRole(Contact.ROLE_MY_FRIEND);
				
				DataService.updateAll(context, chat, DataService.UPDATE_ALL_FROM_PUSH);
			}
	}
	
	
	
}
