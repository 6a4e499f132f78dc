/*
 * Hosts the three-page home pager (articles, recent chats, contacts) and starts the session
 * services for the stored user. init builds the pager, registers a page-change receiver and a
 * contacts observer, logs into XMPP on a worker thread, and binds the push registration id to the
 * user. freshUserInfo, MyTagAliasCallback and handler form a retry loop: each failure reschedules
 * itself with a delay from DataService.waiting, driven by the shared static waiting counter.
 * onDestroy undoes the two registrations made in init.
 */
package cn.welvivik.ui.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.adapter.ArticleAdapter;
import cn.welvivik.adapter.VPFragmentAdapter;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.manager.XMPPManager;
import cn.welvivik.ui.fragment.ArticleFragment;
import cn.welvivik.ui.fragment.ContactsFragment;
import cn.welvivik.ui.fragment.RecentlyChatFragment;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	public static final String tag = "MainActivity";

	/**
	 * Static, so it is shared by all instances and reassigned by each instance's findViews.
	 */
	public static ViewPager mViewPager;

	private Dialog dialogAgainLogin;
	private XMPPManager xmppManager;

	static {
	// Both native libraries load once, when the class is initialised; a missing library raises
	// UnsatisfiedLinkError.
	System.loadLibrary("soundtouch");
	System.loadLibrary("soundstretch");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_main);
		// findViews, init and setListener run here in that order; init needs mViewPager from
		// findViews.
		super.onCreate(savedInstanceState);
		findViews();
		init();
		setListener();
	}
	
	public static final String ACTION_PAGE_CHANGE_RECEIVER = "pageChangeReceiver";
	
	public RecentlyChatFragment recentlyFragment;
	private ArticleFragment articleFragment;
	private User user;
	private PageChangeReceiver pageChangeReceiver = new PageChangeReceiver();
	public void findViews() {
		mViewPager = (ViewPager) findViewById(R.id.main_vp);
	}

	/**
	 * Starts and at once stops a microphone MediaRecorder; any exception is swallowed after
	 * release, so init always continues.
	 */
	private void initRecorder() {//初始化录音机
		MediaRecorder mRecorder = null;
		try {
			//立即启动 立即停止
			mRecorder = new MediaRecorder();  
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);   
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);    
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);     
			mRecorder.setOutputFile("");   
			mRecorder.prepare();
			mRecorder.start();   
			mRecorder.stop();
			mRecorder.release();
		} catch (Exception e) {
			if (mRecorder != null) mRecorder.release();
		}	 
	} 
	
	public void init() {
		//初始化录音
		initRecorder();
		
		app = (App) getApplication();
		//初始化fromChat
		app.fromChat=null;
		// user may be null; freshUserInfo then only logs.
		user = (User) app.readObject(User.class.getSimpleName());
		//初始化xmpp
		xmppManager = app.getXmppManager();
		
		//初始化viewpager
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		articleFragment = new ArticleFragment();
		recentlyFragment = new RecentlyChatFragment();
		list.add(articleFragment);
		list.add(recentlyFragment);
		list.add(new ContactsFragment());
		VPFragmentAdapter adapter = new VPFragmentAdapter(getSupportFragmentManager(), list);
		// A limit of 2 keeps all three fragments alive from any page.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(adapter);
		//intent 过滤
		registerReceiver(pageChangeReceiver, new IntentFilter(ACTION_PAGE_CHANGE_RECEIVER));
		
		// Selecting contacts here also runs onPageSelected's side effects; the setCurrentItem near
		// the end of init sets the final page.
		boolean isNotificationin = getIntent().getBooleanExtra("NOTIFICATION_TO_MAIN", false);
		if(isNotificationin){
			//推送进来的
			onPageSelected(ConstantManager.MAIN_CONTACTS);
		}
		
		//login xmpp
		xmppLogin();
		
		//注册联系人的增加与删除监听
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
		//初始化用户信息
		freshUserInfo();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(app);
		
		// A to_main_from extra selects that page and calls app.exitApp; without it, the -1 default
		// leads to MAIN_CHAT.
		int to_main_from = getIntent().getIntExtra("to_main_from", -1);
		if(to_main_from!=-1)
		{
			mViewPager.setCurrentItem(to_main_from);
			app.exitApp();
		}else mViewPager.setCurrentItem(ConstantManager.MAIN_CHAT);
		
		app.activitys.add(this);
	}

	/**
	 * Shared by every retry path and all instances, and never reset here; each retry increments
	 * it, so DataService.waiting gets a growing count.
	 */
	private static int waiting=0;//排队信号
	private App app;

	public void freshUserInfo() {
		if (user != null) {
			// The id is cached in preferences; JPushInterface is asked only when the cache is
			// empty, and its answer is cached even if empty.
			String registerId = PreferenceManager.getString(this,"JPUSH_REGISTERID");
			if (TextUtils.isEmpty(registerId)) {
				registerId = JPushInterface.getRegistrationID(this);
				PreferenceManager.setString(this,"JPUSH_REGISTERID", registerId);
			}
			LogManager.e(tag, " 注册id"+registerId);
			
			// With no id, push is re-initialised and freshUserInfo is retried via message 1001:
			// the first retry waits waiting(0), the next waiting(1).
			if(TextUtils.isEmpty(registerId)){
				app.initJpush();
				handler.sendEmptyMessageDelayed(1001,DataService.waiting(waiting));
				waiting++;
			}else {
				JPushInterface.setAlias(getApplicationContext(), String.valueOf(user.userId), new MyTagAliasCallback(registerId));
			}
			
			
		} else {
			LogManager.e(tag, "用户信息都没有获取到。。肯定是有问题了。。。。。。。。。。。。。。。");
		}
	}


	private class MyTagAliasCallback implements TagAliasCallback {
		private String registerId;
		public MyTagAliasCallback(String registerId ) {
			this.registerId = registerId;
		}
		@Override
		public void gotResult(int responseCode, String alias,Set<String> tags) {
			// Code 0 means the alias was bound; user info is then requested with the stored
			// userPwd and the registration id as cid.
			if (responseCode == 0) {
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", user.userId);
				//..经纬度默认设置为0了
				map.put("lat", "0");
				map.put("lng", "0");
				map.put("cid", registerId);
				DataService.getUserInfo(map, MainActivity.this, user.userPwd,handler);
			} else {
				// Any other code retries setAlias via message 1002, carrying the same id in
				// msg.obj.
				Message msg = handler.obtainMessage(1002, registerId);
				handler.sendMessageDelayed(msg, DataService.waiting(waiting));
				waiting++;

			}
		}
	}

	public void setListener() {
		mViewPager.setOnPageChangeListener(this);
	}

	public ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			contactsChange();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Acts when the changed URI's text is contained in the contacts URI text; a null URI
			// is ignored.
			if (uri != null && ContactsContract.Contacts.CONTENT_URI.toString().contains(uri.toString())) {
				contactsChange();
			}
		}

		private void contactsChange() {
			// Sends at most one broadcast per 3000 ms, timed from the last one; time starts at 0,
			// so the first change always broadcasts.
			if (System.currentTimeMillis() - time > 3000) {
				Intent intent = new Intent("MY_FRIEND_FRAGMENT_FRESH");
				sendBroadcast(intent);
				time = System.currentTimeMillis();
			}
		}
	};

	private class PageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPageSelected(ConstantManager.MAIN_CONTACTS);
		}
	}

	/**
	 * Also set on xmppManager after a successful login, so its messages, including case 1000,
	 * arrive here on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		
			case 1000:// 在别处登陆
				
				dialogAgainLogin = UIManager.getWarnLeaveDialog(MainActivity.this, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons call exitApp first and clear the stored User last; the sure
						// button reads user.userPhone from the field in between.
						app.exitApp();
						switch (v.getId()) {
						case R.id.alert_dialog_cancle:
							UIManager.switcher(MainActivity.this, SplashActivity.class);
							break;
						case R.id.alert_dialog_sure:
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("mob", user.userPhone);
							UIManager.switcher(MainActivity.this, LoginInputPwdActivity.class, map);
							break;
						default:
							break;
						}
						app.saveObject(null, User.class.getSimpleName());
					}
				});
				dialogAgainLogin.show();

				break;
			case 1001://网络请求usr信息
				freshUserInfo();
				break;
			case 1002://极光推送用户绑定
				String regId = (String) msg.obj;
				JPushInterface.setAlias(getApplicationContext(), String.valueOf(user.userId), new MyTagAliasCallback(regId));
				break;
			case 1003://toast请求
				ToastManager.show(MainActivity.this, msg.obj);
				break;
				
			// A load failure reschedules freshUserInfo through 1001 with the next, longer delay.
			case MHandler.WHAT_LOAD_FAIL:
				handler.sendEmptyMessageDelayed(1001,DataService.waiting(waiting));
				waiting++;
				break;
			default:
				break;
			}
		};
	};
	private long time;

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Leaving the article page stops article playback; a null adapter is skipped.
		if(position!=ConstantManager.MAIN_ARTICLE){//暂停
			ArticleAdapter articleAdapter = articleFragment.adapter;
			if (articleAdapter!=null) {
				articleAdapter.stopMediaPlayer();
			}
			
		}else{
			// A red point that is visible is hidden and the new-article notification cancelled; a
			// null or hidden point cancels nothing.
			TextView redPoint = RecentlyChatFragment.mTitleRedPoint;
			if(redPoint!=null &&redPoint.isShown()){
				redPoint.setVisibility(View.GONE);
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(ConstantManager.NOTIFICATION_ID_NEW_ARTICLE);
			}
		}
		// ViewPager fires onPageSelected only when the item changes, so this does not loop; it
		// moves the pager when init or the receiver calls onPageSelected directly.
		mViewPager.setCurrentItem(position);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	private void xmppLogin() {//login xmpp
		
		// handler is attached only when login returns true.
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				User user = (User) app.readObject(User.class.getSimpleName());
				if (xmppManager.login(user)) {//登陆成功
					xmppManager.setHandler(handler);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Undoes the observer and receiver registered in init.
		getContentResolver().unregisterContentObserver(mObserver);
		unregisterReceiver(pageChangeReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen instead of finishing this activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called, so FragmentActivity does not forward these results to fragments.
		MediaManager.onActivityResult(this, requestCode, resultCode, data);
	}
}
