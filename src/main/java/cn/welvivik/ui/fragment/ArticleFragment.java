/*
 * Lists articles in a pull-to-refresh list, first from the local database and then from the
 * server. The cached list reaches the handler as a 1000 message, which builds the adapter and
 * starts a pull-down request. Later 1000 messages carry server pages that the adapter merges
 * according to fresh_type. On pause the first page is saved back to the database. A broadcast
 * either raises one article's comment count or starts a new pull-down.
 */
package cn.welvivik.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.ArticleAdapter;
import cn.welvivik.db.DaoArticle;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.ThirdParty;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.NewCommentsActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文章页 
 * 
 */
public class ArticleFragment extends BaseFragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private PullToRefreshListView mPullToRefreshListView;

	// 新评论数目
	public static TextView mNewReply;

	// 刷新标记
	public static final int REFRESH_PULL_DOWN = 1;
	public static final int REFRESH_PULL_UP = 2;

	/**
	 * Kind of the request last sent by initData; the handler passes it to setList and uses it to
	 * decide whether an empty page disables pull-up.
	 */
	private int fresh_type = 0;

	// 广播
	public static final String ACTION_FRESH = "article_fragment_fresh";

	private FreshReceiver freshReceiver = new FreshReceiver();

	// Adapter
	public ArticleAdapter adapter;

	private Handler handler = new MHandler(fa) {
		@Override
		public void handleMessage(Message msg) {

			// The refresh is marked complete for every message, so the spinner stops whatever the
			// result.
			super.handleMessage(msg);

			// PullRefresh->onRefreshComplete

			mPullToRefreshListView.onRefreshComplete();

			switch (msg.what) {
			case 1000:// 成功

				List<Article> list = (List<Article>) msg.obj;
				
				View.inflate(fa, R.layout.emptyview, null);

				// With no adapter yet, the list is the cached one from getCacheData; the adapter
				// is built from it, and the server is then asked through a pull-down request.
				if (adapter == null) {// 设置Adapter adapter,设置缓存集,设置Handler

					adapter = new ArticleAdapter(fa, list);

					mPullToRefreshListView.setAdapter(adapter);

					adapter.setHandler(handler);

					initData(REFRESH_PULL_DOWN);

				} else {

					// An empty page after a pull-up means nothing older is left, so only
					// pull-from-start stays enabled; an empty pull-down page changes nothing.
					if (list.size() != 0) {
						adapter.setList(list, fresh_type);
						adapter.notifyDataSetChanged();
					} else {// 没有更多数据-->只保留下拉刷新

						if (fresh_type == REFRESH_PULL_UP) {
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}

					}
				}

				// A full page (size at least PAGE_SIZE) may have more behind it, so both
				// directions are turned on again; this also re-enables pull-up after an earlier
				// empty page.
				if (list.size() >= ConstantManager.PAGE_SIZE) {// 请求数据条数 和 返回数据条数
										// 如果相等，说明 数据未请求完毕
										// 继续上拉刷新更多数据
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}

				break;
			case 1001:

				// A 1001 message carries an Article that is dropped from the adapter.
				Article a = (Article) msg.obj;

				adapter.remove(a);

				break;
			default:
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_f_article, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void findViews() {

		mPullToRefreshListView = (PullToRefreshListView) fa
				.findViewById(R.id.article_lv);
		mNewReply = (TextView) fa.findViewById(R.id.article_new_reply_tv);

	}

	@Override
	public void init() {

		// 获取缓存数据
		getCacheData();

		super.init();

	}

	private void getCacheData() {

		// The database query runs as a ThreadManager task, and its result comes back through the
		// handler as message 1000.
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {

				List<Article> list = DaoArticle.query(user);
				
				MHandler.sendSuccessMsg(1000, list, handler);
				
				super.run();
			}
		});
	}

	/**
	 * 判断服务器数据->手机数据库
	 * @param fresh_type 刷新情况：下拉刷新/上拉刷新
	 */
	private void initData(int fresh_type) {

		this.fresh_type = fresh_type;

		int userId = user.userId;

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("userId", userId);

		// Pull-down sends the stored maximum create and update times; pull-up sends the stored
		// minimum create time with updateTime 0. Keys end in the userId, so each user keeps
		// separate timestamps.
		if (fresh_type == REFRESH_PULL_DOWN) {

			long create_time = PreferenceManager.getLong(fa,
					"TIMESTAMP_MAX_CREATE_TIME" + userId);

			long update_time = PreferenceManager.getLong(fa,
					"TIMESTAMP_MAX_UPDATE_TIME" + userId);

			map.put("createTime", create_time);
			map.put("updateTime", update_time);

		} else {

			long create_time = PreferenceManager.getLong(fa,
					"TIMESTAMP_MIN_CREATE_TIME" + userId);

			map.put("createTime", create_time);
			map.put("updateTime", 0);

		}
		
		// cacheType repeats the refresh kind (1 for pull-down, 2 for pull-up) in the request.
		map.put("cacheType", fresh_type);

		DataService.getArticleList(map, fa, handler);

	}

	@Override
	public void setListener() {

		// Registered here and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws.
		fa.registerReceiver(freshReceiver,
				new IntentFilter(ArticleFragment.ACTION_FRESH));

		fa.findViewById(R.id.article_title_camera).setOnClickListener(this);
		mNewReply.setOnClickListener(this);

		mPullToRefreshListView.setOnRefreshListener(this);

		super.setListener();

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.article_title_camera:// 照相机

			ArrayList<ThirdParty> l = new ArrayList<ThirdParty>();

			ThirdParty camera = new ThirdParty(R.drawable.dialog_camera,
					R.string.dialog_camera);

			ThirdParty gallery = new ThirdParty(R.drawable.dialog_gallery,
					R.string.dialog_gallery);

			l.add(camera);
			l.add(gallery);

			// The dialog offers camera and gallery as its two choices for sending an article.
			UIManager.getShareOrInviteOrArticleDialog(null, fa,
					R.string.dialog_send_article, l, 3).show();

			break;
		case R.id.article_new_reply_tv:

			UIManager.switcher(fa, NewCommentsActivity.class);

			break;
		}

	}

	@Override
	public void onPause() {
		
		// 关闭MediaPlayer
		if (adapter != null) {
			adapter.stopMediaPlayer();
		}
		
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {

				if(adapter != null) {
					
					List<Article> list = adapter.getList();
					
					int size = list.size();
					
					// Only the first PAGE_SIZE items are saved: with PAGE_SIZE 20 and 35 loaded
					// items, items 0 to 19 are written, so the cache holds at most one page.
					if(size > ConstantManager.PAGE_SIZE) {
						list = list.subList(0, ConstantManager.PAGE_SIZE);
					}
					
					DaoArticle.save(user, list);
					
				}
				
				super.run();
				
			}
		});
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {

		fa.unregisterReceiver(freshReceiver);
		
		super.onDestroy();
		
	}

	private class FreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// An article extra raises the comment count of the first item equal to it by one and
			// redraws the list; with no extra, the whole list is reloaded from the top.
			Article a1 = (Article) intent.getSerializableExtra("article");

			if (a1 != null) {

				List<Article> list = adapter.getList();

				for (Article a2 : list) {
					if (a2.equals(a1)) {
						a2.setTotalComment(a2.getTotalComment() + 1);
						adapter.notifyDataSetChanged();
						break;
					}
				}

			} else {

				initData(REFRESH_PULL_DOWN);

			}

		}

	}

	// 下拉刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		// Pulling down asks for items newer than the stored maximum times.
		initData(REFRESH_PULL_DOWN);
	}

	// 上拉加载
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		// Pulling up asks for items older than the stored minimum create time.
		initData(REFRESH_PULL_UP);
	}

}
