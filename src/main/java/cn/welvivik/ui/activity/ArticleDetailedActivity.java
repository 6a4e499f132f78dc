/*
 * Shows one post with its text, main image, optional audio clip and comment list, and lets the
 * user comment on it or reply to a comment. BaseActivity.onCreate calls findViews, init and
 * setListener in that order. Here init either fills the screen from an Article extra or waits for
 * the server, using the article id of a Comment extra. Server results and UI steps arrive as
 * Handler messages. 1001 loads the post and comments, and 1000 appends a posted comment and
 * broadcasts a refresh. 1010 hides the keyboard, and 1013 toggles the six-page emoji panel. Audio
 * plays from a cached file when present, otherwise it streams while a download runs in the
 * background.
 */
package cn.welvivik.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.CommentAdapter;
import cn.welvivik.adapter.FaceGVAdapter;
import cn.welvivik.adapter.FaceVPAdapter;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.MHandler;
import cn.welvivik.manager.ImageManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.SoundManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.view.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 贴详情页面
 */
public class ArticleDetailedActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnTouchListener {

	private TextView mContentTv;
	/**
	 * Created in code in findViews rather than taken from the header layout.
	 */
	private ImageView mContentImgIv;


	/**
	 * 回复的edittext
	 */
	private EditText mReply;
	/**
	 * 评论，心语的adapter
	 */
	private CommentAdapter adapter;
	

	


	/**
	 * 评论的List的listView
	 */
	private ListView mListView;
	

	/**
	 * 评论listview的header
	 */
	private View header;
	

	/**
	 * 播放
	 */
	private CheckBox mPlay;



	/**
	 * 文章详情对应的帖子
	 */
	private Article article;


	
	
	/**
	 * 当前你点击的是哪个评论
	 */
	private Comment replyComment;

	/**
	 * 音频播放器
	 */
	private MediaPlayer mp;

	

	/**
	 * 表情资源id对应的表情名
	 */
	private Map<Integer, String> faceName;

	/**
	 * 装表情的ViewPager
	 */
	private ViewPager faceVp;

	/**
	 * 装表情的ViewPager的容器
	 */
	private View mFaceContainerRoot;

	/**
	 * 表情的gridview1
	 */
	private GridView gv1;

	/**
	 * 表情的gridview2
	 */
	private GridView gv2;

	/**
	 * 表情的gridview3
	 */
	private GridView gv3;

	/**
	 * 表情的gridview4
	 */
	private GridView gv4;

	/**
	 * 表情的gridview5
	 */
	private GridView gv5;

	/**
	 * 表情的gridview6
	 */
	private GridView gv6;


	/**
	 * 当前表情的bitmap
	 */
	private Bitmap faceBitmap;

	/**
	 * Adapter of the emoji page currently shown; onItemClick maps a grid position to a drawable id
	 * through it, so it must follow the pager's page.
	 */
	public FaceGVAdapter faceAdapter;
	
	private FaceGVAdapter faceAdapter1;
	private FaceGVAdapter faceAdapter2;
	private FaceGVAdapter faceAdapter3;
	private FaceGVAdapter faceAdapter4;
	private FaceGVAdapter faceAdapter5;
	private FaceGVAdapter faceAdapter6;
	

	public void hideSoftInputIsShow() {
		// Hides the keyboard only when the input method manager reports itself active.
		if (inputMethodManager.isActive()) {
			// 隐藏软键盘
			inputMethodManager.hideSoftInputFromWindow(mReply.getWindowToken(), 0);
		}
	}

	/**
	 * InputMethodManager管理对象
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * 处理消息机制
	 */
	private Handler handler = new MHandler(this) {
		// Receives server results from DataService and delayed UI steps posted from onClick.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:// 获取文章详情成功
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// A null adapter means fillArticleDetailed has not run, which happens when the
				// screen was opened from a comment. The article then comes from the response;
				// otherwise the article from the Intent is kept.
				if(adapter == null){//还没有填充过文章详情
					//填充图片
					article = (Article) map.get("article");
					fillArticleDetailed();
				}
				List<Comment> list = (List<Comment>) map.get("comments");
				// Replaces the whole comment list with the server's list rather than merging.
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				//加载完自动弹出键盘
				inputMethodManager.showSoftInput(mReply, InputMethodManager.SHOW_FORCED);
				break;
			case 1000:// 评论成功
				// The inserted emoji's bitmap is released, and the input returns to its default
				// hint, which also ends reply-to-comment mode.
				if(faceBitmap != null && !faceBitmap.isRecycled()){
					faceBitmap.recycle();
					faceBitmap = null;
				}
				replyComment = null;
				mReply.setText("");
				mReply.setHint(R.string.hint_say_little);
				//将评论添加到listview中
				Comment c = (Comment) msg.obj;
				// A new comment without a commenter name is shown under the current user's name.
				if(TextUtils.isEmpty(c.getCommenterName())){
					c.setCommenterName(user.userName);
				}
				if(adapter != null){
					adapter.addComment(c);
					//刷新adapter
					adapter.notifyDataSetChanged();
					
					// Carries the article so the post list can refresh it.
					Intent intent = new Intent ("article_fragment_fresh");
					intent.putExtra("article", article);
					sendBroadcast(intent);
				}
				
				break;
			case 1013:
				//当前是显示的话，那么就隐藏盛放表情的容器
				if(mFaceContainerRoot.isShown()){
					mFaceContainerRoot.setVisibility(View.GONE);
				} else {
					//当前不是显示的话，那么就显示盛放表情的容器
					mFaceContainerRoot.setVisibility(View.VISIBLE);
				}

				break;
			case 1010:
				hideSoftInputIsShow();
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must precede super.onCreate, because BaseActivity.onCreate calls
		// findViews, which looks up views in this layout.
		setContentView(R.layout.layout_article_detailed);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void findViews() {

		mReply = (EditText) findViewById(R.id.article_detailed_input_et);
		
		/**
		 * 放评论的header
		 */
		header = View.inflate(this, R.layout.header_article_detailed, null);
		
		mContentTv = (TextView) header.findViewById(R.id.header_article_detailed_tv);
		mPlay = (CheckBox) findViewById(R.id.article_detailed_play_cb);
		mListView = (ListView) findViewById(R.id.article_detailed_lv);
		
		/**
		 * 表情容器
		 */
		mFaceContainerRoot = findViewById(R.id.chatting_face_fl);
		
		/**
		 * 装表情的ViewPager
		 */
		faceVp = (ViewPager) findViewById(R.id.face_vp);
		
		//头部的图片通过代码动态添加
		LinearLayout mContentImgLl = (LinearLayout) header.findViewById(R.id.header_article_detailed_img_ll);
		mContentImgIv = new ImageView(this);
		mContentImgIv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Width fills the parent and the height is taken from UIManager.getScreenWidth; FIT_XY
		// stretches the image to exactly that box.
		mContentImgIv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIManager.getScreenWidth(this)));
		mContentImgLl.addView(mContentImgIv);
		
		super.findViews();
	}

	@Override
	public void init() {
		// Runs first so the six grids exist before setListener attaches listeners to them; faceVp
		// is already set by findViews.
		initFace();
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		//取出Intent中的article
		Intent intent = getIntent();
		article = (Article) intent.getSerializableExtra("article");
		
		// One of the two extras is required. Without an Article, a Comment extra must be present,
		// or the call on c fails.
		if(article != null){
			//确立文章详情的页面
			fillArticleDetailed();
			getData(article.getArticleId());
		} else {//表示从新评论页面过来的，点击某一条评论
			Comment c = (Comment) intent.getSerializableExtra("comment");
			getData(c.getArticleId());
		}
		
		super.init();
	}

	/**
	 * 初始化表情
	 */
	private void initFace() {
		// One GridView per emoji page; page n gets the faces from UIManager.getFaces(n).
		gv1 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv2 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv3 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv4 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv5 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv6 = (GridView) View.inflate(this, R.layout.part_face, null);
		
		ArrayList<View> list = new ArrayList<View>();
		faceName = UIManager.getFacesNameById();
		/**
		 * 六个页面的表情adapter
		 */
		faceAdapter1 = new FaceGVAdapter(this, UIManager.getFaces(1));
		faceAdapter2 = new FaceGVAdapter(this, UIManager.getFaces(2));
		faceAdapter3 = new FaceGVAdapter(this, UIManager.getFaces(3));
		faceAdapter4 = new FaceGVAdapter(this, UIManager.getFaces(4));
		faceAdapter5 = new FaceGVAdapter(this, UIManager.getFaces(5));
		faceAdapter6 = new FaceGVAdapter(this, UIManager.getFaces(6));
		gv1.setAdapter(faceAdapter1);
		gv2.setAdapter(faceAdapter2);
		gv3.setAdapter(faceAdapter3);
		gv4.setAdapter(faceAdapter4);
		gv5.setAdapter(faceAdapter5);
		gv6.setAdapter(faceAdapter6);
		
		list.add(gv1);
		list.add(gv2);
		list.add(gv3);
		list.add(gv4);
		list.add(gv5);
		list.add(gv6);
		
		faceVp.setAdapter(new FaceVPAdapter(list));
		
		CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.face_indicator);
		cpi.setViewPager(faceVp);
		
		//默认用第一个的adapter
		faceAdapter = faceAdapter1;
		
		//给page添加监听
		cpi.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Positions 0 to 5 select the matching adapter; any other position leaves
				// faceAdapter unchanged.
				switch (position) {
				case 0:
					faceAdapter = faceAdapter1;
					break;
				case 1:
					faceAdapter = faceAdapter2;
					break;
				case 2:
					faceAdapter = faceAdapter3;
					break;
				case 3:
					faceAdapter = faceAdapter4;
					break;
				case 4:
					faceAdapter = faceAdapter5;
					break;
				case 5:
					faceAdapter = faceAdapter6;
					break;
				}
			}
			
		});
	}
	
	

	/**
	 * 获取数据
	 * @param momentId 
	 */
	private void getData(int momentId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.userId);
		// The server key momentId carries the article id.
		map.put("momentId", momentId);
		DataService.getArticleDetailed(map, this, handler);
	}

	/**
	 * 填充文章详情
	 */
	private void fillArticleDetailed() {
		String content = article.getContent();
		mContentTv.setText(TextUtils.isEmpty(content)? "" : content);//显示帖子内容
		
		//主图展示
		ImageManager.displayImage(DataService.handleSortUrl(article.getImgUrl()), mContentImgIv);
		
		//获取后台录音的地址，如果主音频的url不是空，就展示
		String soundUrl = article.getSoundUrl();
		
		// The play toggle is hidden when the post has no sound URL.
		mPlay.setVisibility(TextUtils.isEmpty(soundUrl) ? View.GONE : View.VISIBLE);

		//判断listview有没有添加头标签，如果有就不添加
		if(mListView.getHeaderViewsCount() == 0){
			mListView.addHeaderView(header);
		}
		
		// A fresh, empty adapter; comments are filled in when message 1001 arrives.
		adapter = new CommentAdapter(this, new ArrayList<Comment>()); 
		
		//给adapter
		mListView.setAdapter(adapter);
	}

	@Override
	public void setListener() {
		mListView.setOnItemClickListener(this);
		// One listener serves the comment list and all six grids; onItemClick tells them apart by
		// parent.
		gv1.setOnItemClickListener(this);
		gv2.setOnItemClickListener(this);
		gv3.setOnItemClickListener(this);
		gv4.setOnItemClickListener(this);
		gv5.setOnItemClickListener(this);
		gv6.setOnItemClickListener(this);
		
		mReply.setOnTouchListener(this);
		
		super.setListener();
	}

	/**
	 * 点击事件处理  
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.article_detailed_face_iv://显示表情
			// The keyboard is hidden at once and the panel is toggled 150 ms later through message
			// 1013.
			handler.sendEmptyMessage(1010);
			MHandler.sendDelayedMsg(1013, null, handler, 150);
			break;
		case R.id.article_detailed_send_bt://点击回复按钮，发布信息
			//获取评论文本
			System.out.println("aaaaaaaaaaaaaaaaaa");
			String content = TextManager.getStringByET(mReply);
			// Sending needs non-empty text, a user and an article; the article is still null until
			// message 1001 when the screen was opened from a comment.
			if(!TextUtils.isEmpty(content) && user != null && article != null){
				if(replyComment == null){//如果是空的情况，说明是回复楼主
					//楼主回复
					DataService.comment(article.getArticleId(), -1 , -1, user.userId, content, this, handler);
				} else {//如果不为空，说明是回复评论
					// A comment with no root id (0 or less) is top-level, so the reply attaches to
					// it directly. Otherwise it attaches to the root: replying to a second-level
					// comment whose root is 42 calls comment(-1, 42, ...), still addressed to that
					// comment's author.
					int commentIdByReplyId = replyComment.getCommentIdByReplyId();
					if(commentIdByReplyId <= 0){
						//回复一级评论
						DataService.comment(-1, replyComment.getCommentId(), replyComment.getCommenterId(), user.userId, content, this, handler);
					} else {
						//二级评论回复的评论，先通过replyId找到根评论
						DataService.comment(-1, commentIdByReplyId, replyComment.getCommenterId(), user.userId, content, this, handler);
					}
				}
			}
			break;
		case R.id.delete_face:
			UIManager.deleteFaceOnEt(mReply);
			break;
		case R.id.article_detailed_finish_iv:// 标题栏X按钮
			UIManager.hideSoftInputIsShow(ArticleDetailedActivity.this, mReply);
			finish();
			break;
		case R.id.article_detailed_play_cb://播放
			// The checkbox has already toggled, so checked means start and unchecked means stop.
			boolean isChecked = mPlay.isChecked();
			if(isChecked){
				//播放
				final String url = DataService.handleSortUrl(article.getSoundUrl());
				//首先获取播放地址的md5的文件
				File soundFile = new File(MediaManager.getAudioCachePath(), cn.welvivik.manager.SecurityManager.md5Pwd(url));
				//如果没找到，播放远程
				if(soundFile.exists()){
					System.out.println("本地播放");
					// create() returns null for a file that cannot be played.
					mp = MediaPlayer.create(this, Uri.fromFile(soundFile));
					if(mp != null){
						mp.start();
					}
				} else {
					//开启线程，下载资源
					new Thread(){
						@Override
						public void run() {
							SoundManager.downLoadSound(url);
							super.run();
						}
					}.start();
					mp = new MediaPlayer();
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC); 
					// Buffering runs off the main thread; the clip starts once prepared.
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
					try {
						mp.setDataSource(url);
						mp.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						// A failed setDataSource or prepareAsync leaves mp null, which unchecks
						// the toggle below.
						mp.release();
						mp = null;
					}
				}
				// Unchecks the toggle when no player could be made and skips the completion
				// listener.
				if(mp == null){
					mPlay.setChecked(false);
					break;
				}
				// Also called when a streamed clip fails to prepare, as no error listener is set.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Unchecks the toggle and releases the player once the clip ends.
						mPlay.setChecked(false);
						mp.stop();
						mp.release();
					}
				});
			} else {
				// Unchecking stops and releases the player and clears the field, so the next check
				// builds a new one.
				if(mp != null){
					mp.stop();
					mp.release();
					mp = null;
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == mListView){
			//回复
			if(adapter != null && position != 0){
				// Position 0 is the header, so list positions are shifted by one: tapping position
				// 3 selects comment index 2.
				replyComment = (Comment) adapter.getItem(position - 1);
				//首先看这个回复是不是自己的，如果是的话，那么清空回复的comment
				if(replyComment.getCommenterId() == user.userId){
					replyComment = null;
				} else {
					//如果是别人的话，弹出回复EditText,并对EditText做相应的处理
					String isReply = "回复" + replyComment.getCommenterName() + "：";
					mReply.setHint(isReply);
					//如果表情容器没有显示，那么才显示键盘
					if(!mFaceContainerRoot.isShown()){
						inputMethodManager.showSoftInput(mReply, InputMethodManager.SHOW_FORCED);
					}
				}
			}
		} else {
			Integer currFace = (Integer) faceAdapter.getItem(position);
			// The adapter item is a drawable id. Its bitmap is decoded, converted by
			// MediaManager.handleFace, and the decoded original recycled.
			Bitmap oldBitmap = BitmapFactory.decodeResource(getResources(), currFace);
			if(oldBitmap != null){
				faceBitmap = MediaManager.handleFace(oldBitmap);
				//回收旧的
				if(!oldBitmap.isRecycled()){
					oldBitmap.recycle();
				}
				
			ImageSpan imageSpan = new ImageSpan(this, faceBitmap);
			String emojiStr = faceName.get(currFace);
			SpannableString spannableString = new SpannableString(emojiStr);
			// The image span runs from the first '[' to just past the first ']': for a name "[a]"
			// that is 0 to 3, so the bracketed name is drawn as the face.
			spannableString.setSpan(imageSpan,
					emojiStr.indexOf('['),
					emojiStr.indexOf(']') + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mReply.append(spannableString);
			}
		}
		
	}

	@Override
	protected void onPause() {
		//如果在播放音乐，关闭activity或者暂停activity，都要关闭它
		try {
			// A playing or still preparing player is stopped. Exceptions are ignored so
			// super.onPause always runs.
			if(mp != null){
				mp.stop();
				mp.release();
				mp = null;
				mPlay.setChecked(false);
			}
		} catch (Exception e) {
		
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open emoji panel first; only a second press leaves the screen.
		if(mFaceContainerRoot.isShown()){
			mFaceContainerRoot.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.article_detailed_input_et:
			
			// Touching the input forces the keyboard and closes the emoji panel. Returning false
			// lets the EditText still handle the touch, such as cursor placement.
			inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			//点击编辑框得时候隐藏表情容器
			mFaceContainerRoot.setVisibility(View.GONE);
			break;
		}
		return false;
	}

}
