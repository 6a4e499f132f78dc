/*
 * Lists the new comments held by app and marks them seen as soon as they are shown. init fills the
 * list, then seen hides ArticleFragment's new-reply label, deletes the stored comments through
 * DaoComment and clears app's list, and init cancels the new-comment notification. While the
 * screen is open, an ACTION_FRESH broadcast prepends the latest new comments and marks them seen
 * again. Tapping a row opens that comment's article.
 */
package cn.welvivik.ui.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.CommentAdapter;
import cn.welvivik.db.DaoComment;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.Comment;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.ui.fragment.ArticleFragment;

import java.util.List;

public class NewCommentsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String ACTION_FRESH = "new_comments_activity_fresh_receiver";
	private FreshReceiver freshReceiver = new FreshReceiver();
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_new_comments);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void findViews() {
		mListView = (ListView) findViewById(R.id.new_comments_lv);
		super.findViews();
	}

	@Override
	public void init() {
		//新的回复
		registerReceiver(freshReceiver, new IntentFilter(ACTION_FRESH));
		// If app holds no new comments, no adapter is set; the receiver and row clicks then do
		// nothing, as both check adapter for null.
		List<Comment> newComments = app.getNewComments();
		if(newComments!=null){
			adapter = new CommentAdapter(this, newComments);
			mListView.setAdapter(adapter);
		}
		seen();
		//删除状态栏提示
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(ConstantManager.NOTIFICATION_ID_NEW_COMMENT);
		super.init();
	}

	/** The new comments are shown here, so no longer new. */
	private void seen() {
		//关闭新的回复
		TextView mNewReply = ArticleFragment.mNewReply;
		// A null label is skipped, so seen also works when ArticleFragment has no such view.
		if (mNewReply != null) {
			mNewReply.setVisibility(View.GONE);
		}
		//删除新的回复
		DaoComment.deleteAll(user);
		app.setNewComments(null);
	}

	@Override
	public void setListener() {
		mListView.setOnItemClickListener(this);
		super.setListener();
	}

	private CommentAdapter adapter;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//点击跳入详情页
		if (adapter != null) {
			Comment comment = (Comment)adapter.getItem(position);
			Article.skipArticleDetailed(this,comment);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_msg_logo:
			finish();
			break;

		default:
			break;
		}
	}

	private class FreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				List<Comment> newComments = app.getNewComments();
				// Inserted at index 0, ahead of the comments already listed, so the newest show
				// first.
				adapter.getList().addAll(0, newComments);
				adapter.notifyDataSetChanged();
				// seen runs after every merge, so the stored and held new comments are emptied
				// again once shown.
				seen();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(freshReceiver);
		super.onDestroy();
	}
}
