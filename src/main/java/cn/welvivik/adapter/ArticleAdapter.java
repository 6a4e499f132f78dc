/*
 * Backs a moments feed list. It holds the article list and binds each row's time, image, text,
 * delete, like, audio and comment controls, and it keeps per-user create and update timestamps in
 * preferences. setList either merges a pulled-down page into the head of the list or appends an
 * older page, updating those timestamps as it goes. All audio rows share one MediaPlayer and
 * remember the last pressed sound button, so starting a clip stops the previous one, and
 * stopMediaPlayer ends playback from outside. setHandler should supply the Handler before rows are
 * bound, because row timers and delete requests are given it.
 */
package cn.welvivik.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.ImageManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.SoundManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.fragment.ArticleFragment;
import cn.welvivik.ui.fragment.RecentlyChatFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 朋友圈列表适配器类。
 * 
 * @ClassName   ArticleAdapter 
 */
public class ArticleAdapter extends BaseAdapter {

	/**
	 * 朋友圈列表。
	 */
	private List<Article> list; 
	private Context context; 
	private User user;
	/**
	 * Only passed on, to MHandler for each article's time message and to
	 * DataService.deleteArticle, and null until setHandler is called.
	 */
	private Handler handler;
	
	/**
	 * 播放音频用到的变量。
	 */
	private CheckBox prePlayCb;
	/**
	 * The one player shared by every row, with prePlayCb being the sound button pressed last. The
	 * player is released and nulled on completion or by stopMediaPlayer, while prePlayCb is only
	 * ever replaced.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * 构造方法。
	 * @param context
	 * @param list
	 */
	public ArticleAdapter(Context context, List<Article> list) {
		// The current user is read back from App storage under the User class's simple name, and
		// its userId is later used for preference keys, delete ownership and request maps.
		this.context = context;
		App app = (App) context.getApplicationContext();
		this.user = (User) app.readObject(User.class.getSimpleName());
		this.list = list; 

		//存储当前列表中最小的创建时间戳
		setMinCreateTime(list);
	}

	/**
	 * 移除指定朋友圈动态。
	 * @param bean
	 */
	public void remove(Article bean) { 
		// Only a successful removal refreshes the list, so an article that matches nothing under
		// Article.equals changes nothing.
		if (list != null && list.remove(bean)) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 设置传递进来的Handler对象。
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 获取文章列表。
	 * @return
	 */
	public List<Article> getList() {
		return list;
	}

	/**
	 * 
	 * @param list
	 * @param fershType 为1时合并新数据到列表头部，否则追加到列表末尾
	 */
	public void setList(List<Article> list, int fershType) {
		// Preference keys end with the user id, so each account keeps its own max-create,
		// max-update and min-create timestamps.
		int userId = user.userId;
		if (fershType == ArticleFragment.REFRESH_PULL_DOWN) {
			long newMaxCreateTime = 0, newMaxUpdateTime = 0; //最大创建时间和最大更新时间
			long newMinCreateTime = 0;
			Article temp;
			ArrayList<Article> newArticleList = new ArrayList<Article>(); //没有重复的文章列表 
			// Each incoming article either overwrites its equal in place, keeping that position,
			// or is queued for the head. Create and update extremes are tracked over every
			// incoming item, whether replaced or new.
			int size = list.size();

			for (int i = 0; i < size; i++) {
				temp = list.get(i);
				int index = this.list.indexOf(temp);
				if (index != -1) { //已存在则替换
					this.list.set(index, temp);
				} else {
					newArticleList.add(temp);
				}
				long currArticleCreateTime = temp.getCreateTime();
				if (currArticleCreateTime > newMaxCreateTime) {
					newMaxCreateTime = currArticleCreateTime;
				}

				long currArticleUpdateTime = temp.getUpdateTime();
				if (currArticleUpdateTime > newMaxUpdateTime) {
					newMaxUpdateTime = currArticleUpdateTime;
				}
				
				// Zero means no minimum has been seen yet, so the first article seeds it; for
				// create times 300, 100, 200 the loop ends with max 300 and min 100.
				if (currArticleCreateTime < newMinCreateTime || newMinCreateTime == 0) {
					newMinCreateTime = currArticleCreateTime;
				}
			}
			// New articles go to the front in the order they arrived, ahead of everything already
			// shown.
			this.list.addAll(0, newArticleList); //添加新数据
			
			//============新增朋友圈更新提示=============== 
			long oldMaxCreateTime = PreferenceManager.getLong(context, "TIMESTAMP_MAX_CREATE_TIME" + userId); 
			long oldMaxUpdateTime = PreferenceManager.getLong(context, "TIMESTAMP_MAX_UPDATE_TIME" + userId); 
			long oldMinCreateTime = PreferenceManager.getLong(context, "TIMESTAMP_MIN_CREATE_TIME" + userId);
			
			//保存朋友圈文章最新的创建时间和最新的更新时间
			if (newMaxCreateTime != 0 && newMaxCreateTime > oldMaxCreateTime) { 
				PreferenceManager.setLong(context, "TIMESTAMP_MAX_CREATE_TIME" + userId, newMaxCreateTime);
			}
			
			if (newMaxUpdateTime != 0 && newMaxUpdateTime > oldMaxUpdateTime) {
				PreferenceManager.setLong(context, "TIMESTAMP_MAX_UPDATE_TIME" + userId, newMaxUpdateTime);
			}
			
			//保存朋友圈列表加载的最小创建时间戳
			if (oldMinCreateTime == 0 ||
					(oldMinCreateTime != 0 && newMinCreateTime != 0 && newMinCreateTime < oldMinCreateTime)) {
				PreferenceManager.setLong(context, "TIMESTAMP_MIN_CREATE_TIME" + userId, newMinCreateTime); 
			}

			// The red title dot is shown only when the page brought articles not already listed
			// and the pager is not on its first tab.
			if (newArticleList.size() != 0 && null != MainActivity.mViewPager) {
				int index = MainActivity.mViewPager.getCurrentItem();
				
				if (index != 0 && RecentlyChatFragment.mTitleRedPoint != null) {
					RecentlyChatFragment.mTitleRedPoint.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Older pages are appended and the last item's create time is then stored as the
			// minimum outright, without comparing.
			this.list.addAll(list);
			setMinCreateTime(list);
		}
	}
		
	/**
	 * 设置当前的最小时间戳(文章列表加载朋友圈文章展示用的)。
	 * @param list
	 */
	private void setMinCreateTime(List<Article> list) {
		// The last element is taken as the oldest, so pages must arrive sorted newest first. A
		// null or empty list leaves the stored value alone.
		if (list != null && list.size() != 0) {
			//获取集合中最后一个元素的创建时间作为最小时间戳
			Article article = list.get(list.size() - 1);
			long minCreateTime = article.getCreateTime();
			System.out.println("当前最小创建时间为==" + minCreateTime);
			PreferenceManager.setLong(context, "TIMESTAMP_MIN_CREATE_TIME" + user.userId, minCreateTime);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are recycled, so every bind below must reset each control; a reused row still
		// carries the previous article's text, checks and listeners.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_article, null);
			holder.ivRoot = (LinearLayout) convertView.findViewById(R.id.item_article_ll);
			// Created in code rather than found in the layout, and kept in the holder so the same
			// instance can be re-attached to ivRoot on each bind.
			holder.iv = new ImageView(context);
			holder.iv.setScaleType(ImageView.ScaleType.FIT_XY);  
			//图片宽度填满，高度等于屏幕宽度
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, UIManager.getScreenWidth(context));
			holder.iv.setLayoutParams(params);
			holder.time = (TextView) convertView.findViewById(R.id.item_article_time_tv);
			holder.delete = (TextView) convertView.findViewById(R.id.item_article_delete_tv);
			holder.good = (CheckBox) convertView.findViewById(R.id.item_article_good_cb);
			holder.comment = (CheckBox) convertView.findViewById(R.id.item_article_comment_cb);
			holder.sound = (CheckBox) convertView.findViewById(R.id.item_article_sound_cb);
			holder.tv = (TextView) convertView.findViewById(R.id.item_article_content_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 填充文章相关的信息。
		 */
		final Article article = (Article) getItem(position);
		//设置并让创建已久的文章时间进行实时更新
		long temp = Article.delayMillis(article.getCreateTime());
		// The delay from Article.delayMillis is both formatted for display and used as the timer
		// delay below.
		holder.time.setText(Article.formatTime(temp)); 
		// openTimer is stored on the article, not the row, so scrolling the same article back into
		// view never schedules a second message 1001.
		if (!article.isOpenTimer()) {
			article.setOpenTimer(true); //保证每条文章只调用一次
			MHandler.sendDelayedMsg(1001, article, handler, temp); 
		}
		
		// 添加图片或换背景图片
		holder.ivRoot.removeAllViews();
		// Clearing ivRoot first keeps holder.iv as its only child on every bind.
		holder.ivRoot.addView(holder.iv);
		ImageManager.displayImageToArticle(DataService.handleSortUrl(article.getImgUrl()), holder.iv, convertView);
		holder.tv.setText(article.getContent()); //文章内容/描述

		/**
		 * 显示或隐藏文章删除按钮。
		 */
		if (user != null && user.userId == article.getPublisherId()) {
			// Only the publisher gets delete text and a listener. Other rows get empty text and a
			// null listener, so a recycled view cannot delete the article it showed before.
			holder.delete.setText(R.string.delete); 
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("userId", user.userId);
					map.put("momentId", article.getArticleId());
					DataService.deleteArticle(map, context, handler, article);
				}
			});
		} else {
			holder.delete.setText(R.string.empty);
			holder.delete.setOnClickListener(null);
		}
		
		/**
		 * 播放文章中的音频文件。
		 */
		holder.sound.setClickable(article.isPlaying());
		final String soundUrl = article.getSoundUrl();
		// Rows without an audio URL hide the button entirely.
		if (TextUtils.isEmpty(soundUrl)) { //判断音频源文件是否为空
			holder.sound.setVisibility(View.GONE);
		} else {
			holder.sound.setVisibility(View.VISIBLE);
			holder.sound.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//判断是否在播放，如果在播放，先停掉，再播放新的音频
					if (mediaPlayer != null) {
						// A single MediaPlayer is shared by all rows. The current one, playing or
						// still preparing, is stopped and released before a new one is started.
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					// The checkbox has already toggled when onClick runs. Checked means start this
					// clip; unchecked means the tap only stops playback, which the release above
					// has done.
					boolean checked = holder.sound.isChecked();
					if (checked) {
						final String url = DataService.handleSortUrl(soundUrl); //处理后的请求连接
						// Cached audio is looked up in the audio cache directory under
						// SecurityManager.md5Pwd of the processed URL, so the same clip always
						// maps to the same file name.
						File file =  new File(MediaManager.getAudioCachePath(), cn.welvivik.manager.SecurityManager.md5Pwd(url));

						// A missing file is downloaded on a background thread while the same URL
						// is streamed. prepareAsync() buffers off the main thread, and start()
						// follows in onPrepared.
						if (!file.exists()) { //音频文件不在本地，那么在新线程下载
							new Thread() {
								@Override
								public void run() {
									SoundManager.downLoadSound(url); //根据音频连接下载
									super.run();
								}
							}.start();
							//直接播放网络音频
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									mp.start();
								}
							});
							try {
								mediaPlayer.setDataSource(url);
								mediaPlayer.prepareAsync();
							} catch (Exception e) {
								e.printStackTrace();
								mediaPlayer.release();
								mediaPlayer = null;
							}
						} else {
							// create() returns null for a file that cannot be played.
							mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
							if (mediaPlayer != null) {
								mediaPlayer.start();
							}
						}
						//取消上一个播放按钮的选中状态
						if (prePlayCb != null && !holder.sound.equals(prePlayCb)) {
							prePlayCb.setChecked(false);
						}
						// The pressed button becomes the one to uncheck on the next play or in
						// stopMediaPlayer; this is recorded even when setup failed.
						prePlayCb = holder.sound;
						// No player means setDataSource threw or create returned null, so the
						// button is unchecked and the article is not marked as playing.
						if (mediaPlayer == null) {
							holder.sound.setChecked(false);
							return;
						}
						article.setPlaying(true);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// On completion, or when a streamed clip fails to prepare (no
								// error listener is set), the row's button and playing flag are
								// reset and the player is released, so the next tap builds a
								// fresh one.
								holder.sound.setChecked(false);
								article.setPlaying(false);
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
						});
					} else {
						System.out.println("两次点击一样了");
					}
				}
			});
		}
		
		/**
		 * 显示文章点赞相关信息。
		 */
		holder.good.setChecked(article.isGood());
		holder.good.setText(Article.formatTotal(article.getTotalGood()));
		holder.good.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = 0;
				// The new checked state goes onto the article at once, but the count changes only
				// after the reply.
				final boolean isChecked = holder.good.isChecked();
				article.setGood(isChecked);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", user.userId);
				map.put("momentId", article.getArticleId());

				// business is 1 for a like and 0 for an unlike; with a total of 5, liking prepares
				// 6 and unliking prepares 4.
				if (isChecked) {
					i = 1;
					map.put("business", 1);
					i += article.getTotalGood();
				} else {
					i = article.getTotalGood() - 1;
					map.put("business", 0);
				}
				
				final int num = i;
				// num is fixed at tap time. A reply other than what 1000 leaves the total
				// unchanged, while isGood keeps the new state.
				DataService.good(map, context, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 请求成功后更新总赞数
						if (msg.what == 1000) {
							article.setTotalGood(num);
							notifyDataSetChanged();
						}
						super.handleMessage(msg);
					}
				});
			}
		});

		/**
		 * 显示文章评论相关信息（点赞和评论共用一行）。
		 */
		holder.comment.setText(Article.formatTotal(article.getTotalComment()));
		holder.comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Article.skipArticleDetailed(context, article); //跳转到详情页
			}
		});

		return convertView;
	}
	
	/**
	 * 停止播放。
	 */
	public void stopMediaPlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(prePlayCb != null) {
			prePlayCb.setChecked(false);
		}
	}

	/**
	 * 缓存内存。
	 */
	private static class ViewHolder {
		public TextView time;
		public TextView delete;
		public CheckBox good; //点赞
		public CheckBox comment; //评论
		/**
		 * Built in getView rather than found in the layout, and re-added to ivRoot on each bind.
		 */
		public ImageView iv;
		public CheckBox sound; //音频
		public TextView tv;
		public LinearLayout ivRoot;
	}
	
}
