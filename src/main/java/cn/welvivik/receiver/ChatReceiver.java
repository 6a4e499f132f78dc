/*
 * Receives Message packets, drops repeated packet IDs and any chat without the app's
 * "x"/"jabber:x:event" extension, and builds a Chat from the extension's fields. receiveListerType
 * picks the path. A new message sent within the last day goes to dispatchNewMessage, either
 * directly or after its sound file is downloaded on a ThreadManager task. A read receipt updates
 * DaoChat and sends broadcasts to the chat and main screens. A contact update goes to
 * DataService.updateAll. The sender's fields are stored as the Chat's receiver fields, so the Chat
 * describes the conversation partner. dispatchNewMessage then uses app.fromChat, app.isSel and
 * whether the app is in front to decide between broadcasting, vibrating, notifying and saving.
 */
package cn.welvivik.receiver;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import cn.welvivik.App;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.User;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.SoundManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.ui.activity.ChattingActivity;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class ChatReceiver implements PacketListener {

	private Context context;
	/**
	 * Holds the packet IDs already handled; it grows by one for each chat packet for as long as
	 * this receiver lives.
	 */
	private ArrayList<String> list;
	/**
	 * Read once at construction, so a user who logs in later is not seen by this instance.
	 */
	private User user;
	public App app;
	private static final String tag = "NewMsgListener";

	/**
	 * These values match the receiveListerType that XMPPManager.sendMessage writes as a string
	 * into the extension.
	 */
	public static final int TYPE_NEW_MSG = 1;
	public static final int TYPE_BURN_AFTER_READING = 2;
	public static final int TYPE_CONTACT_UPDATE = 3;

	public ChatReceiver(Context context) {
		this.context = context;
		list = new ArrayList<String>();
		app = (App) context.getApplicationContext();
		user = (User) app.readObject(User.class.getSimpleName());
	}

	/**
	 * 新消息处理
	 */
	@Override
	public void processPacket(Packet packet) {
		LogManager.e(tag, "---------xmpp  有消息过来了---------" + packet.toXML());
		String packetId = packet.getPacketID();
		// Only packets whose ID has not been seen yet are handled.
		if (!list.contains(packetId)) {
			if (packet instanceof Message) {
				Message msg = (Message) packet;
				Message.Type chatType = msg.getType();
				if (Message.Type.chat.equals(chatType)) {
					int receiveListerType = 0;
					int receiverId = 0;
					// The ID is recorded before the extension check, so a chat without the app's
					// extension is also skipped if it arrives again.
					list.add(packetId);

					DefaultPacketExtension extension = (DefaultPacketExtension) msg.getExtension("x", "jabber:x:event");
					if (extension == null) {// 不是本应用发来的消息
						return;
					}

					Chat chat = new Chat();

					String receiveListerTypeStr = extension.getValue("receiveListerType");
					if (!TextUtils.isEmpty(receiveListerTypeStr)) {
						receiveListerType = Integer.parseInt(receiveListerTypeStr);
					} else {
						// With no receiveListerType but a "role" value, the packet is treated as a
						// new message from a servicer, and the id comes from the sender JID's
						// local part, so "1024@host/res" gives 1024.
						String role = extension.getValue("role");
						if (!TextUtils.isEmpty(role)) {
							receiveListerType = TYPE_NEW_MSG;
							chat.setReceiverRole(Contact.ROLE_SERVICER);

							String from = msg.getFrom();
							if (!TextUtils.isEmpty(from)) {
								receiverId = Integer.parseInt(from.substring(0, from.indexOf("@")));
							}
						}
					}

					if (receiverId == 0) {
						String senderJid = msg.getFrom();
						int atIndex = TextUtils.isEmpty(senderJid) ? -1 : senderJid.indexOf("@");
						// The JID's local part is used only when "@" comes after at least one
						// character; otherwise the extension's senderId is used as the fallback.
						if (atIndex > 0) {
							receiverId = Integer.parseInt(senderJid.substring(0, atIndex));
						} else {
							String receiverIdStr = extension.getValue("senderId");
							if (!TextUtils.isEmpty(receiverIdStr)) {
								receiverId = Integer.parseInt(receiverIdStr);
							}
						}
					}

					String friendRelationIdStr = extension.getValue("friendRelationId");

					int friendRelationId = 0;
					if (!TextUtils.isEmpty(friendRelationIdStr)) {
						friendRelationId = Integer.parseInt(friendRelationIdStr);
					}
					String senderPhone = extension.getValue("senderPhone");
					// The phones are swapped on purpose: the sender's phone becomes the partner's
					// (receiver) phone, and our phone becomes the sender phone.
					chat.setReceiverPhone(senderPhone);
					String receiverPhone = extension.getValue("receiverPhone");
					chat.setSenderPhone(receiverPhone);

					switch (receiveListerType) {
						case TYPE_NEW_MSG :// 新消息包括正常的和阅后即焚
							String msgType = extension.getValue("msgType");
							if (!TextUtils.isEmpty(msgType)) {
								int msgTypeInt = Integer.parseInt(msgType);
								chat.setMsgType(msgTypeInt);
							} else {
								chat.setMsgType(Chat.TYPE_TEXT);
							}

							String msgSendTime = extension.getValue("timestamp");
							if (!TextUtils.isEmpty(msgSendTime)) {
								long timestamp = Long.parseLong(msgSendTime);
								chat.setTimestamp(timestamp);
							} else {
								// A missing timestamp means now, so the one-day check below always
								// keeps such a message.
								chat.setTimestamp(System.currentTimeMillis());
							}

							// 只处理一天之内发送的消息
							long currTime = System.currentTimeMillis();
							// 86400000 ms is one day. A message sent 25 hours ago has an endTime 1
							// hour in the past and is dropped without saving or notifying.
							long endTime = chat.getTimestamp() + 86400000L;
							if (endTime - currTime > 0) {
								// The packet ID is the sender's msgId, so later read receipts can
								// point to this stored chat.
								chat.setMsgId(packet.getPacketID());

								String role = extension.getValue("role");
								if (!TextUtils.isEmpty(role)) {
									chat.setMsgRole(4);
								} else {
									chat.setMsgRole(Chat.YOU);
								}

								if (user != null) {
									// With no stored user, userId keeps the Chat's default.
									chat.setUserId(user.userId);
								}
								chat.setReceiverId(receiverId);

								String senderName = extension.getValue("senderName");
								chat.setReceiverName(senderName);

								chat.setMsgContent(msg.getBody());

								chat.setFriendRelationId(friendRelationId);

								String msgContentImgCutdownUrl = extension.getValue("msgContentImgCutdownUrl");
								chat.setMsgContentImgCutdownUrl(msgContentImgCutdownUrl);
								String msgContentImgOriginalUrl = extension.getValue("msgContentImgOriginalUrl");
								chat.setMsgContentImgOriginalUrl(msgContentImgOriginalUrl);

								String friendName = extension.getValue("friendName");
								chat.setFriendName(friendName);

								String originatorIDStr = extension.getValue("originatorID");
								if (!TextUtils.isEmpty(originatorIDStr)) {
									chat.setOriginatorID(Long.parseLong(originatorIDStr));
								}

								String imageHeight = extension.getValue("imageHeight");
								String imageWidth = extension.getValue("imageWidth");
								if (!TextUtils.isEmpty(imageHeight)) {
									chat.setImageHeight(Integer.parseInt(imageHeight));
								}
								if (!TextUtils.isEmpty(imageWidth)) {
									chat.setImageWidth(Integer.parseInt(imageWidth));
								}
								String soundTime = extension.getValue("soundDuration");

								if (!TextUtils.isEmpty(soundTime)) {
									int soundTimeInt = Integer.parseInt(soundTime);
									chat.setSoundDuration(soundTimeInt);
								}
								String myMsgContentSoundUrl = extension.getValue("msgContentSoundUrl");
								chat.setMsgContentSoundUrl(myMsgContentSoundUrl);

								// Sound messages are downloaded first so the Chat carries a local
								// file and a measured duration; it is dispatched on the worker
								// thread even if the download fails.
								if (chat.getMsgType() == Chat.TYPE_IMG_AND_SOUND || chat.getMsgType() == Chat.TYPE_SOUND) {
									if (!TextUtils.isEmpty(chat.getMsgContentSoundUrl())) {
										ThreadManager.getInstance().addTask(new Thread() {
											@Override
											public void run() {
												String url = DataService.handleSortUrl(chat.getMsgContentSoundUrl());
												File downFile = SoundManager.downLoadSound(url);
												if (downFile != null && downFile.exists()) {
													chat.setMsgContentLocSoundUrl(downFile);

													// MediaPlayer.create returns null when the file
													// cannot be prepared. In that case only the declared
													// soundDuration stays.
													MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(downFile));
													if (mp != null) {
														chat.setSoundDurationReal(mp.getDuration());
														mp.release();
													}
												} else {
													System.out.println("语音文件下载失败了==========");
												}
												dispatchNewMessage(chat);
											}
										});
									} else {
										// A sound-type message without a URL is never dispatched
										// or saved.
										System.out.println("语音文件url 有问题==========");
									}
								} else {
									dispatchNewMessage(chat);
								}
							}

							break;
						case TYPE_BURN_AFTER_READING : {
							LogManager.e("myxmpp", "我的朋友反馈-----------------" + packet.toXML());
							String msgId = extension.getValue("msgId");
							// The receipt's msgId refers to one of our own sent messages, and the
							// status update is keyed by that id.
							DaoChat.updateChatStatus(msgId);

							boolean isMyApp = UIManager.isMyApp(context);
							// The chat screen gets its broadcast only when the app is in front and
							// ChattingActivity is the current screen; the main-screen broadcast
							// below is always sent.
							if (isMyApp) {
								boolean remainCurrClass = UIManager.isRemainCurrClass(ChattingActivity.class, context);
								if (remainCurrClass) {
									Intent intent = new Intent("chatting_newMsgReceiver");
									intent.putExtra("new_msg_from", ChattingActivity.NEW_MSG_FROM_READ);
									intent.putExtra("msgId", msgId);
									context.sendBroadcast(intent);
								} else {
									LogManager.e(tag, "在我们的应用中");
								}
							} else {
								LogManager.e(tag, "不在我们的应用中");
							}

							Intent intent = new Intent("fresh_curr_view_mainactivity");
							intent.putExtra("msgId", msgId);
							context.sendBroadcast(intent);

							break;
						}
						case TYPE_CONTACT_UPDATE :
							// The "mob" value replaces the receiverPhone that was set from
							// senderPhone above.
							String connectMob = extension.getValue("mob");
							chat.setReceiverPhone(connectMob);

							String from = msg.getFrom();
							if (!TextUtils.isEmpty(from)) {
								int receiverIdInt = Integer.parseInt(from.substring(0, from.indexOf("@")));
								chat.setReceiverId(receiverIdInt);
							}

							chat.setFriendRelationId(friendRelationId);
							chat.setReceiverRole(Contact.ROLE_MY_FRIEND);
							DataService.updateAll(context, chat, DataService.UPDATE_ALL_FROM_XMPP);
							break;
						default :
							LogManager.e(tag, "-----------------receiveListerTypeStr类型不对-----------");
							break;
					}
				}
			}
		}

	}

	/** 处理消息分发 **/
	private void dispatchNewMessage(Chat chat) {

		// A chat counts as the open conversation when both its friendRelationId and its
		// receiverPhone match app.fromChat.
		Chat other = app.fromChat;
		if (UIManager.isMyApp(context)) {
			// In front with no open conversation, the message vibrates and is saved.
			if (other == null) {
				noShow(chat);
			} else {
				if (other.getFriendRelationId() == chat.getFriendRelationId() && chat.getReceiverPhone().equals(app.fromChat.getReceiverPhone())) {
					// In front and matching the open conversation, it is only broadcast and not
					// saved here.
					show(chat);
				} else {
					noShow(chat);
				}
			}
		} else {
			if (other != null) {
				if (app.isSel) {
					// In the background with isSel, the phone always vibrates; a matching chat is
					// then broadcast without being saved.
					UIManager.vibrator(context);
					if (other.getFriendRelationId() == chat.getFriendRelationId() && chat.getReceiverPhone().equals(app.fromChat.getReceiverPhone())) {
						show(chat);
					} else {
						noShow(chat);
					}
				} else {
					// In the background without isSel, a notification is shown first; a matching
					// chat is then both broadcast and saved.
					UIManager.notification(context, chat);
					if (other.getFriendRelationId() == chat.getFriendRelationId() && chat.getReceiverPhone().equals(app.fromChat.getReceiverPhone())) {
						show(chat);
						DaoChat.save(context, chat);
						DaoLastChat.save(context, chat, true);
					} else {
						noShow(chat);
					}
				}
			} else {
				// In the background with no open conversation, the message is saved and notified
				// without vibrating.
				DaoChat.save(context, chat);
				DaoLastChat.save(context, chat, true);
				UIManager.notification(context, chat);
			}
		}
	}

	/** 不显示 震动提示并保存本地 **/
	private void noShow(Chat chat) {
		// Saves the message to both the full history and the last-chat list, after vibrating.
		UIManager.vibrator(context);
		DaoChat.save(context, chat);
		DaoLastChat.save(context, chat, true);
	}

	/** 发广播 由当前界面显示 **/
	private void show(Chat chat) {
		LogManager.e(tag, "我们的聊天界面中");
		// The chat screen's receiver gets the whole Chat as the "newMsg" extra, tagged as a new
		// message rather than a read receipt.
		Intent intent = new Intent("chatting_newMsgReceiver");
		intent.putExtra("new_msg_from", ChattingActivity.NEW_MSG_FROM_NEW_MSG);
		intent.putExtra("newMsg", chat);
		context.sendBroadcast(intent);
	}
}
