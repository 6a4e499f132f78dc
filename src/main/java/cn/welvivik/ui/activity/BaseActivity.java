/*
 * Base screen for the app's activities. onCreate sets the App, XMPP manager, stored user and a
 * DBHelper, then calls the hooks findViews, init and setListener in that order and records the
 * activity in app.activitys; onDestroy removes it. Subclasses therefore set their layout before
 * calling super.onCreate. Resume and pause are forwarded to JPush and MobclickAgent.
 */
package cn.welvivik.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import cn.welvivik.App;
import cn.welvivik.db.DBHelper;
import cn.welvivik.entity.User;
import cn.welvivik.manager.XMPPManager;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

@SuppressLint("Registered")
public class BaseActivity extends Activity  {
	/**
	 * xmpp
	 */
	public XMPPManager xmppManager;
	
	public App app;
	
	/**
	 * 数据库操作类
	 */
	public DBHelper dbHelper;

	/**
	 * 用户对象
	 */
	public User user;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplicationContext();
		xmppManager = app.getXmppManager();
		// Null when no user has been stored; subclasses using user must allow for that.
		user = (User) app.readObject(User.class.getSimpleName());
		
		dbHelper = new DBHelper(this);
		//寻找所有控件
		findViews();
		//初始化
		init();
		//设置监听
		setListener();
		
		app.activitys.add(this);
	}

	/**
	 * 寻找控件
	 */
	public void findViews() {

	}

	/**
	 * 初始化方法
	 */
	public void init() {

	}

	/**
	 * 设置监听
	 */
	public void setListener() {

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
	
	
	@Override
	protected void onDestroy() {
		app.activitys.remove(this);
		super.onDestroy();
	}

	 

}
