/*
 * Keeps one shared XMPP connection for the app, built in init with Smack's reconnection enabled
 * and connected right away. Each successful connect attaches a chat-message receiver, and each new
 * connection object also gets the connection listener. login and sendMessage both rebuild or
 * reconnect the shared conn when needed, then authenticate with the user's numeric id, password
 * and a version-based resource name. sendMessage puts chat metadata into an "x"/"jabber:x:event"
 * extension, which ChatReceiver reads on the other side. The inner listener drops conn on error
 * and notifies the Handler given to setHandler; on a normal close it runs init and login again for
 * the stored user.
 */
package cn.welvivik.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.welvivik.App;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.receiver.ChatReceiver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

/**
 * socket连接
 */
public class XMPPManager {
	static {
		try {
			// Loading the class by name runs its static initialization before any connection
			// exists; a failure is only printed.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final int PORT = 5222;
	/**
	 * Replaced by every init and set to null by connectionClosedOnError, so callers must expect
	 * null here.
	 */
	private XMPPConnection conn;
	/**
	 * Records which connection already has MConnectionListener, so reconnecting the same object
	 * does not add a second one.
	 */
	private XMPPConnection listenedConn;
	/**
	 * Set in init to "android_" plus the version name, so version "2.1" gives "android_2.1"; every
	 * login uses it as the resource.
	 */
	private String resName;

	private Context context;
	private Handler handler;
	/**
	 * Set while sendMessage runs init; a second caller that arrives meanwhile gets null instead of
	 * starting another init.
	 */
	private boolean connecting;
	private static XMPPManager xmpp;

	private static final String tag = "XMPPManager";

	private XMPPManager() {

	}

	public static XMPPManager getInstance() {
		if (xmpp == null) {
			// Created lazily on the first call and shared from then on.
			xmpp = new XMPPManager();
		}
		return xmpp;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public XMPPConnection init(Context context) {
		// login and the listeners reuse this stored context later, so init must run once before
		// login can rebuild a null conn.
		this.context = context;
		resName = "android_" + TextManager.getVersionName(context);
		ConnectionConfiguration connConfig = new ConnectionConfiguration("im.chatapp.example", PORT);
		connConfig.setReconnectionAllowed(true);
		conn = new XMPPConnection(connConfig);
		// Connect failures are only printed, so the returned connection may not be connected;
		// callers check isConnected themselves.
		connect();
		return conn;
	}

	/**
	 * 连接
	 */
	private void connect() {
		try {
			conn.connect();
			// Listeners are added only after connect succeeds; a failed connect adds none.
			addAllListener();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 连接监听 以及 消息监听
	 */
	private void addAllListener() {
		// 同一连接断开后重连时连接监听还在（disconnect 只清掉消息监听），不再添加
		if (listenedConn != conn) {
			conn.addConnectionListener(new MConnectionListener(context));
			listenedConn = conn;
		}
		// A new ChatReceiver is added on every successful connect; the filter passes only Message
		// packets.
		conn.addPacketListener(new ChatReceiver(context), new PacketTypeFilter(Message.class));
	}

	/**
	 * 连接服务器连接
	 * 
	 * @param user
	 */
	public boolean login(final User user) {
		// A null user returns false without touching the connection.
		if (user == null) {
			System.out.println("用户 user ===" + user);
			return false;
		} else {
			LogManager.e(tag, "用户登录情况----" + user);
			boolean retry;
			do {
				retry = false;
				try {
					// conn is null after a connection error, so a fresh connection is built from
					// the stored context.
					if (conn == null) {
						init(context);
					}
					if (!conn.isConnected()) {
						System.out.println("没有连接要去连接呢");
						connect();
					} else {
						LogManager.e(tag, "已经连接----");
					}
					boolean isAuthenticate = conn.isAuthenticated();
					// The numeric id becomes the login name as a decimal string, so userId 1024
					// logs in as "1024".
					String userName = String.valueOf(user.userId);
					if (!isAuthenticate) {
						LogManager.e(tag, "登录中。。。" + user);
						conn.login(userName, user.userPwd, resName);
					} else {
						LogManager.e(tag, "已经登录吗" + user);
					}
				} catch (Exception e) {
					LogManager.e(tag, "xmpp登录失败" + e.toString());
					// 连不上服务器时3秒后再试，账号密码被拒时不再试
					retry = conn == null || !conn.isConnected();
					try {
						if (retry) {
							Thread.sleep(3000);
						}
					} catch (InterruptedException e1) {
						// An interrupt ends the loop.
						retry = false;
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			} while (retry);
			// The result is whatever authentication state the connection has after the loop.
			boolean isAuthenticate = conn.isAuthenticated();
			LogManager.e(tag, "用户登录情况----" + isAuthenticate);
			return isAuthenticate;
		}
	}

	public void logout() {
		if (conn != null) {
			// The conn object is kept, so a later login reconnects this same object instead of
			// building a new one.
			conn.disconnect();
		}
	}

	/**
	 * 发送消息接口
	 * 
	 * @param message
	 * @return
	 */
	public String sendMessage(Chat message, User userSender, int receiveListerType) {
		// Stays null unless the packet is actually sent. That includes a concurrent init, a failed
		// login, an unknown type and any exception.
		String result = null;
		try {
			if (conn == null || !conn.isConnected()) {
				if (connecting) {
					return null;
				}
				connecting = true;
				init(context);
				connecting = false;
			}
			if (conn.isConnected()) {
				String userName = String.valueOf(userSender.userId);
				String password = userSender.userPwd;
				if (!conn.isAuthenticated()) {
					try {
						conn.login(userName, password, resName);
					} catch (Exception e) {
						return null;
					}
				}
				LogManager.e(tag, "连接情况-------" + conn.isConnected() + "----登录情况" + conn.isAuthenticated());
				if (conn.isAuthenticated()) {

					// ChatReceiver ignores chat messages that lack this extension, so every
					// outgoing type must carry it.
					DefaultPacketExtension extension = new DefaultPacketExtension("x", "jabber:x:event");
					extension.setValue("receiveListerType", String.valueOf(receiveListerType));
					extension.setValue("friendRelationId", String.valueOf(message.getFriendRelationId()));

					Message newMsg = null;
					switch (receiveListerType) {
						case ChatReceiver.TYPE_NEW_MSG :
							String receiverName = null;
							// With no friend relation (id 0), the receiver's phone is the local
							// part of the JID; otherwise the receiver's numeric id is.
							if (message.getFriendRelationId() == 0) {
								receiverName = message.getReceiverPhone();
							} else {
								receiverName = String.valueOf(message.getReceiverId());
							}
							newMsg = new Message(receiverName + "@" + "im.chatapp.example", Message.Type.chat);
							newMsg.setFrom(userName + "@" + "im.chatapp.example");
							newMsg.setBody(message.getMsgContent());
							extension.setValue("senderName", message.getSenderName());
							extension.setValue("receiverPhone", message.getReceiverPhone());
							extension.setValue("senderPhone", message.getSenderPhone());
							extension.setValue("timestamp", String.valueOf(message.getTimestamp()));
							extension.setValue("msgType", String.valueOf(message.getMsgType()));
							extension.setValue("senderId", userName);
							extension.setValue("originatorID", String.valueOf(message.getOriginatorID()));
							extension.setValue("friendName", String.valueOf(message.getFriendName()));

							String msgContentSoundUrl = message.getMsgContentSoundUrl();
							if (!TextUtils.isEmpty(msgContentSoundUrl)) {
								extension.setValue("msgContentSoundUrl", msgContentSoundUrl);
								extension.setValue("soundDuration", String.valueOf(message.getSoundDuration()));
							}

							String msgContentImgOriginalUrl = message.getMsgContentImgOriginalUrl();
							String msgContentImgCutdownUrl = message.getMsgContentImgCutdownUrl();
							if (!TextUtils.isEmpty(msgContentImgOriginalUrl)) {
								extension.setValue("msgContentImgOriginalUrl", msgContentImgOriginalUrl);
								extension.setValue("msgContentImgCutdownUrl", msgContentImgCutdownUrl);
								int imageHeight = message.getImageHeight();
								int imageWidth = message.getImageWidth();
								// Missing dimensions become 100, so a 0x640 image is sent as
								// height 100 and width 640.
								if (imageHeight == 0) {
									imageHeight = 100;
								}
								if (imageWidth == 0) {
									imageWidth = 100;
								}
								extension.setValue("imageHeight", String.valueOf(imageHeight));
								extension.setValue("imageWidth", String.valueOf(imageWidth));
							}
							break;
						case ChatReceiver.TYPE_BURN_AFTER_READING :
							// A read receipt carries no body, only the sender id and the msgId of
							// the message that was read.
							newMsg = new Message(message.getReceiverId() + "@" + "im.chatapp.example", Message.Type.chat);
							newMsg.setFrom(userName + "@" + "im.chatapp.example");
							extension.setValue("senderId", userName);
							extension.setValue("msgId", message.getMsgId());
							break;
						default :
							LogManager.e(tag, "发送消息这里有误。。。。。。。。。。");
							break;
					}

					if (newMsg != null) {
						if (conn.isConnected() && conn.isAuthenticated()) {
							newMsg.addExtension(extension);
							// The packet ID is set to the chat's msgId, so the receiver uses it as
							// its duplicate key and stored id; the return value is that same id.
							newMsg.setPacketID(message.getMsgId());
							conn.sendPacket(newMsg);
							result = message.getMsgId();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 连接监听
	 */
	private class MConnectionListener implements ConnectionListener {
		private Context context;

		public MConnectionListener(Context context) {
			this.context = context;
		}

		@Override
		public void reconnectionSuccessful() {
			LogManager.e(tag, "重连成功--reconnectionSuccessful");
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			LogManager.e(tag, "重连失败---reconnectionFailed" + arg0.toString());
		}

		@Override
		public void reconnectingIn(int arg0) {
			LogManager.e(tag, "重连中---reconnectingIn" + arg0);
		}

		@Override
		public void connectionClosedOnError(Exception ex) {
			LogManager.e(tag, "连接错误--connectionClosedOnError" + ex.toString());
			// Dropping conn makes the next login or sendMessage build a new connection, and that
			// new object gets a listener again because it differs from listenedConn.
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			if (handler != null) {
				MHandler.sendSuccessMsg(1000, ex, handler);
			}

		}

		@Override
		public void connectionClosed() {
			LogManager.e(tag, "连接被被关闭---connectionClosed");
			// The stored User is read under its class's simple name; with no stored user, nothing
			// reconnects.
			App app = (App) context.getApplicationContext();
			User user = (User) app.readObject(User.class.getSimpleName());
			if (user != null) {
				// init and login run on the callback's thread, and login can block there while it
				// retries.
				init(context);
				login(user);
			}
		}
	}

	public void setHandler(Handler handler) {
		// A null handler means connection errors are only logged.
		this.handler = handler;
	}

}
