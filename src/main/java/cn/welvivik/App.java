/*
 * Application subclass that starts the app's shared services when the process starts: image
 * loading, the XMPP manager, ShareSDK, JPush, a background load of device contacts, the DAO layer
 * on one DBHelper, the send threads and the version string. It also holds state shared across
 * screens: the activity list that exitApp finishes, the loaded contacts and a cache of new
 * comments. saveObject and readObject store and load Serializable objects in private app files
 * named by the caller. getNewComments reads the saved User from one of these files. Small helpers
 * ask ActivityManager which activity is on top of the front task.
 */
package cn.welvivik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.welvivik.db.DBHelper;
import cn.welvivik.db.DaoArticle;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoComment;
import cn.welvivik.db.DaoContact;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.SendMessageThread;
import cn.welvivik.entity.SendReadStatusThread;
import cn.welvivik.entity.User;
import cn.welvivik.manager.ImageManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.XMPPManager;
import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class App extends Application {

	public static final String DEFAULT_API = "1";
	public static final String DEFAULT_OS = "android";
	/**
	 * Not final: onCreate overwrites it with the installed version name, so any read before that
	 * sees "1.0.0".
	 */
	public static String DEFAULT_VERSION = "1.0.0";

	public final static String tag = "app";
	public boolean isSel;
	public Chat fromChat;

	private static DBHelper dbHelper;
	private XMPPManager xmppManager;
	/**
	 * exitApp finishes each non-null entry of this list.
	 */
	public List<Activity> activitys = new ArrayList<Activity>();
	public List<Contact> systemContacts = new ArrayList<Contact>();
	public List<Comment> newComments;
	/**
	 * Stays true from initContacts until the background load ends, whether it succeeded or threw.
	 */
	public boolean loadingContacts;

	@Override
	public void onCreate() {
		super.onCreate();

		initImageLoader();
		initXMPP();
		initShareSDK();
		initJpush();
		initContacts();
		initDB();
		initThread();
		initVersion();
	}

	private void initVersion() {
		DEFAULT_VERSION = TextManager.getVersionName(getApplicationContext());
	}

	private void initImageLoader() {
		ImageManager.initImageLoader(getApplicationContext()); 
		ImageManager.initFinalBitmap(getApplicationContext());
	}

	private void initShareSDK() {
		ShareSDK.initSDK(this); // 初始化 ShareSDK
	}

	private void initThread() {
		//初始化发送消息的线程
		SendMessageThread.init();
		//初始化发送已读状态到服务器的线程池
		SendReadStatusThread.init();
	}

	private void initDB() {
		// One static helper is shared by all five DAOs for the life of the process.
		dbHelper = new DBHelper(getApplicationContext());
		DaoChat.init(dbHelper);
		DaoContact.init(dbHelper);
		DaoLastChat.init(dbHelper);
		DaoArticle.init(dbHelper);
		DaoComment.init(dbHelper);
		// Called only after DaoChat.init has been given the helper.
		DaoChat.batchDeleteChats(); //删除已经发送的失败的数据
	}

	public void initJpush() {
		JPushInterface.init(getApplicationContext());
		JPushInterface.setDebugMode(true);
	}

	public void exitApp() {
		for (Activity a : activitys) {
			if (a != null) {
				a.finish();
			}
		}
	}

	public void initXMPP() {
		xmppManager = XMPPManager.getInstance();
		// xmppManager is set at once, so getXmppManager never waits, but its init(context) runs
		// later as a ThreadManager task.
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				xmppManager.init(getApplicationContext());
			}
		});
	}

	public XMPPManager getXmppManager() {
		return xmppManager;
	}

	/**
	 * Serializes ser into a private app file named fileName; MODE_PRIVATE replaces any earlier
	 * contents. Returns true only after write and flush succeed. Both streams are closed in
	 * finally, and errors on close are ignored.
	 */
	public boolean saveObject(Serializable ser, String fileName) {
		boolean flag = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = this.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			flag = true;
		} catch (FileNotFoundException e) {
			LogManager.e(tag, "保存文件的時候FileNotFoundException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			LogManager.e(tag, "保存文件的時候IOException");
			e.printStackTrace();
			return false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return flag;
	}

	/**
	 * 从文件中读取数据，得到一个对象
	 */
	public Serializable readObject(String fileName) {
		Serializable ser = null;
		// A missing file returns null without logging; read errors are logged and also return
		// null.
		if (isExistFile(fileName)) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = this.openFileInput(fileName);
				ois = new ObjectInputStream(fis);
				ser = (Serializable) ois.readObject();
			} catch (FileNotFoundException e) {
				LogManager.e(tag, "获取文件中的数据的时候FileNotFoundException");
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				LogManager.e(tag, "获取文件中的数据的时候StreamCorruptedException");
				e.printStackTrace();
			} catch (IOException e) {
				LogManager.e(tag, "获取文件中的数据的时候IOException");
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				LogManager.e(tag, "获取文件中的数据的时候ClassNotFoundException");
				e.printStackTrace();
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
					}
				}

				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return ser;
	}

	private boolean isExistFile(String fileName) {
		File file = getFileStreamPath(fileName);
		return file.exists();
	}

	/**
	 * True when the top activity of the front task has exactly clazz's fully qualified name.
	 */
	public boolean clazzEquals(Class<?> clazz) {
		return clazz.getName().equals(this.getTaskTopClassName());
	}

	public boolean isMyApp() {
		return this.getVisibleAppPackageName().equals(getPackageName());
	}

	private String getTaskTopClassName() {
		return this.getCurrTaskInfo().topActivity.getClassName();
	}

	private String getVisibleAppPackageName() {
		return this.getCurrTaskInfo().topActivity.getPackageName();
	}

	private RunningTaskInfo getCurrTaskInfo() {
		// getRunningTasks(1) asks for at most the most recent task, and get(0) takes it.
		return ((ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
	}

	private void initContacts() {
		// Set before the task is queued; it is cleared and the broadcast sent when loading ends,
		// also on an exception, when systemContacts stays as it was.
		loadingContacts = true;
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				try {
					LogManager.e(tag, "app中开始获取通讯录数据=========");
					// On success the list is replaced, not merged with the previous one.
					systemContacts = DataService
							.getContacts(getApplicationContext());
					LogManager.e(tag, "app中完毕了。。。。。发送广播");
					loadingContacts = false;
					Intent intent = new Intent("pre_load_contacts_success");
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
					loadingContacts = false;
					// Same action as on success, so receivers learn only that loading ended and
					// then read systemContacts.
					sendBroadcast(new Intent("pre_load_contacts_success"));
				}
			}
		});
	}

	/**
	 * 获取评论消息
	 */
	public List<Comment> getNewComments() {
		// An empty cached list is treated like null. For example, a cache holding [] is queried
		// again for the saved user.
		if (newComments == null
				|| (newComments != null && newComments.size() == 0)) {
			// Reads the file named after User's simple name; this is null when that file does not
			// exist.
			User user = (User)this.readObject(User.class.getSimpleName());
			return newComments = DaoComment.query(user);
		} else {
			return newComments;
		}
	}

	/**
	 * 保存评论消息到app
	 */
	public void setNewComments(List<Comment> newComments) {
		if (newComments == this.newComments) {
			return; // its own list, already held and stored
		}
		if (this.newComments == null) {
			this.newComments = newComments;
		} else {
			// New comments go in front: a cache of [c1] given [c2, c3] becomes [c2, c3, c1]. A
			// null argument drops the cache, so getNewComments reloads it.
			if (newComments != null) {
				this.newComments.addAll(0, newComments);
			} else {
				this.newComments = null;
			}
		}
		// Saves only the list passed in, not the merged cache, and this line is also reached when
		// that list is null.
		DaoComment.save(newComments);
	}

}
