/*
 * Binds a list of Chat messages to chat rows and drives voice playback, read receipts and timed
 * burning of messages. Each row inflates one layout holding an own-side (right) half and an
 * other-side (left) half. getView shows one half by role, then shows the text, sound or image
 * parts by type and hides the rest, because rows are recycled. Binding a row posts message 1011 to
 * the handler from setHandler after a delay computed from the chat's timestamp or read time, and
 * chats newly read are put on the SendReadStatusThread queue. A single MediaPlayer plays one voice
 * at a time, tracked by currPlayingChat, currPlayingIcon and currProgressBar, which are set
 * together when playback starts and cleared together when it ends. Rows marked
 * STATUS_DELETE_BEFORE play a slide-out animation, then are removed and reported to the
 * UpdateCallback.
 */
package cn.welvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.db.DaoChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.SendReadStatusThread;
import cn.welvivik.entity.User;
import cn.welvivik.manager.AnimationManager;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.ImageManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.manager.XMPPManager;
import cn.welvivik.ui.activity.ShowImgActivity;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 适配器
 */
@SuppressLint("InlinedApi")
public class ChattingLVAdapter extends BaseAdapter {

	/**
	 * Log tag used when an image fails to load.
	 */
	public static final String tag = "ChattingLVAdapter";
	
	private Context context;
	private List<Chat> list;
	/**
	 * One player is shared by all rows, so starting a clip must first reset whatever is playing.
	 */
	private MediaPlayer mediaplayer; // 播放器播放音频文件的类
	private Map<String, Integer> faceMap; // 表情集合
	/**
	 * With currProgressBar and currPlayingChat, this records the playing row; all three are null
	 * when nothing plays.
	 */
	private ImageView currPlayingIcon; // 当前播放所在的小icon
	private ProgressBar currProgressBar; // 当前播放所在的安卓进度条
	private Chat currPlayingChat;
	/**
	 * Target of the 1003 (resend), 1010 and 1011 messages this adapter posts; set through
	 * setHandler.
	 */
	private Handler handler;
	private int screenWidth;
	private AnimationSet rightDeleteAnimation; // 右边删除动画
	private AnimationSet leftDeleteAnimation; // 左边删除动画
	/**
	 * Lets only one delete animation run at a time; onAnimationEnd clears it.
	 */
	private boolean isAnimationPlaying = false; // 删除动画是否正在播放
	/**
	 * While true, taps on voice play icons and images are ignored.
	 */
	private boolean isTouchingComm;
	/**
	 * Told the list position of each removed chat, and asked to drive progress while a voice
	 * plays.
	 */
	private UpdateCallback updateCallBack;
	
	/**
	 * Delete animations are built once, sized to the screen width; kind 1 is used for own rows and
	 * kind 2 for the other side's rows in playAnimation.
	 */
	public ChattingLVAdapter(Context context, List<Chat> list, User user) {
		this.context = context;
		this.list = list;
		faceMap = UIManager.getFacesIdByName();
		mediaplayer = new MediaPlayer();
		screenWidth = UIManager.getScreenWidth(context);
		rightDeleteAnimation = AnimationManager.getDeleteAnimation(context, 1, screenWidth);
		leftDeleteAnimation = AnimationManager.getDeleteAnimation(context, 2, screenWidth);
		// The user is passed to the shared read-status thread, not kept in this adapter.
		SendReadStatusThread.init().setUser(user);
	}
	
	/**
	 * Queues a chat for a read receipt; any exception, interruption included, is only printed, and
	 * the chat is then not queued.
	 */
	private void put(Chat chat) {
		try {
			SendReadStatusThread.getBlockingQueue().put(chat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ImageView getCurrPlayingIcon() {
		return currPlayingIcon;
	}

	public ProgressBar getCurrProgressBar() {
		return currProgressBar;
	}

	public MediaPlayer getMediaplayer() {
		return mediaplayer;
	}
	
	public void setUpdateCallBack(UpdateCallback updateCallBack) {
		this.updateCallBack = updateCallBack;
	}
	
	/**
	 * The XMPP manager is handed on to the read-status thread; this adapter keeps no reference to
	 * it.
	 */
	public void setXmppManager(XMPPManager xmppManager) {
		SendReadStatusThread.init().setXmppManager(xmppManager);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * 删除一项indexOf聊天信息
	 */
	private synchronized void remove(Chat chat) {
		// The index is found before removal because the callback needs it afterwards. For example,
		// with [a, b, c], removing b gives position 1 and change(1); list.remove drops the first
		// equal element, which is the one the scan found.
		if (list.contains(chat)) {
			int position = 0;
			if (null != list) {
				for (int i = 0, size = list.size(); i < size; i++) {
					Chat c = list.get(i);
					if (c.equals(chat)) {
						position = i;
						break;
					}
				}
				list.remove(chat);
			}
			if (null != updateCallBack) {
				updateCallBack.change(position);
			}
		}
	}
	
	public List<Chat> getList(){
		return list;
	}
	
	public void setTouchingComm(boolean isTouchingComm) {
		this.isTouchingComm = isTouchingComm;
	}

	/**
	 * Appends at the end of the list; it does not call notifyDataSetChanged, so the caller must
	 * refresh.
	 */
	public void addChatMsg(Chat chat){
		list.add(getCount(), chat);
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
		// The id is the position, so ids shift when an earlier row is removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row finds every child view once and stores them in a ViewHolder tag; a recycled
		// row reuses that holder. The two PlayProgressLL fields are set to null here and never
		// looked up.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_chatting, null);
			// 左边的root
			holder.leftItemRoot = convertView.findViewById(R.id.item_chatting_left_root);
			holder.leftContentSoundRoot = (LinearLayout) convertView.findViewById(R.id.item_chatting_left_content_sound_root);
			holder.leftContentPlay = (ImageView) convertView.findViewById(R.id.item_chatting_left_content_sound_play_and_stop_iv);
			holder.leftSoundTime = (TextView) convertView.findViewById(R.id.item_chatting_left_content_sound_time_tv);
			holder.leftContentPlayProgressLL = null;
			holder.leftContentPlayProgress = (ProgressBar) convertView.findViewById(R.id.item_chatting_left_content_sound_play_progress_pb);
			holder.leftContentImgRoot = (LinearLayout) convertView.findViewById(R.id.item_chatting_left_content_img_root);
			holder.leftContentVerticalImg = (ImageView) convertView.findViewById(R.id.itme_chatting_left_content_img_iv);
			holder.leftContentHorizontalImg = (ImageView) convertView.findViewById(R.id.itme_chatting_left_content_horizontal_img_iv);
			holder.leftContentImgOfSound = (TextView) convertView.findViewById(R.id.item_chatting_left_img_sound);
			holder.leftConentText = (TextView) convertView.findViewById(R.id.item_chatting_left_content_text);
			// 右边的root
			holder.rightItemRoot = convertView.findViewById(R.id.item_chatting_right_root);
			holder.sendFail = convertView.findViewById(R.id.item_chatting_right_send_fail);
			holder.sendIng = (ProgressBar) convertView.findViewById(R.id.item_chatting_right_loading);
			holder.rightContentSoundRoot = (LinearLayout) convertView.findViewById(R.id.item_chatting_right_content_sound_root);
			holder.rightContentPlay = (ImageView) convertView.findViewById(R.id.item_chatting_right_content_sound_play_and_stop_iv);
			holder.rightSoundTime = (TextView) convertView.findViewById(R.id.item_chatting_right_content_sound_time_tv);
			holder.rightContentPlayProgressLL = null;
			holder.rightContentPlayProgress = (ProgressBar) convertView.findViewById(R.id.item_chatting_right_content_sound_play_progress_pb);
			holder.rightContentImgRoot = (LinearLayout) convertView.findViewById(R.id.item_chatting_right_content_img_root);
			holder.rightContentVerticalImg = (ImageView) convertView.findViewById(R.id.itme_chatting_right_content_vertical_img_iv);
			holder.rightContentHorizontalImg = (ImageView) convertView.findViewById(R.id.itme_chatting_right_content_horizontal_img_iv);
			holder.rightContentImgOfSound = (TextView) convertView.findViewById(R.id.item_chatting_right_img_sound);
			holder.rightConentText = (TextView) convertView.findViewById(R.id.item_chatting_right_content_text);
			holder.readTime = (TextView) convertView.findViewById(R.id.item_chatting_right_readstatus_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Chat chat = (Chat) this.getItem(position);
		
		// A row awaiting deletion is not rebound. If another animation is already running, the
		// recycled view is returned showing whatever it last held.
		if (chat.getMsgStatus() == Chat.STATUS_DELETE_BEFORE) {
			if (!isAnimationPlaying) {
				isAnimationPlaying = true;
				playAnimation(convertView, chat);
			}
		} else {
			// Clears any delete animation a recycled view may still carry from an earlier chat.
			convertView.clearAnimation();
			// The first role check sets which half is visible and schedules the burn; the second
			// fills that half's content.
			if (chat.getMsgRole() == Chat.ME) { // 自己的消息
				handleItemMe(holder, chat, position);
			} else { // 别人的消息
				handleItemYou(holder, chat);
			}
			// ==========
			// 下面用来处理文字、语音、图片
			if (chat.getMsgRole() == Chat.ME) {
				handleContentMe(holder, chat, position, convertView);
			} else {
				handleContentYou(holder, chat, position);
			}
		}
		return convertView;
	}
	
	/**
	 * The animation sets are shared per side, so each call replaces that side's listener with one
	 * bound to this chat and view.
	 */
	private void playAnimation(View convertView, Chat chat) {
		if (chat.getMsgRole() == Chat.ME) { // 自己的消息
			convertView.setAnimation(rightDeleteAnimation);
			rightDeleteAnimation.startNow();
			rightDeleteAnimation.setAnimationListener(new MyAnimationListener(chat, convertView));
		} else {
			convertView.setAnimation(leftDeleteAnimation);
			leftDeleteAnimation.startNow();
			leftDeleteAnimation.setAnimationListener(new MyAnimationListener(chat, convertView));
		}
	}

	private void handleItemMe(ViewHolder holder, final Chat chat, int position) {
		holder.rightItemRoot.setVisibility(View.VISIBLE);
		holder.leftItemRoot.setVisibility(View.GONE);
		// Not read yet: delay = timestamp + RECEIVER_NOT_READ time − now, floored at 0. With
		// timestamp 1000, a constant of 5000 and now 4000, the delay is 2000; at now 7000 it would
		// be −1000, so 1011 is sent at once. Every bind posts a fresh message.
		if (chat.getReceiverReadTime() == 0) {
			long currTime = System.currentTimeMillis();
			long delay1 = chat.getTimestamp() + ConstantManager.BURN_AFTER_READING_TIME_RECEIVER_NOT_READ - currTime; 
			long delay = delay1 < 0 ? 0 : delay1;
			MHandler.sendDelayedMsg(1011, chat, handler, delay);
			holder.readTime.setText("");
		} else {
			// Once read, the countdown runs from the receiver's read time plus
			// BURN_AFTER_READING_TIME_ME.
			holder.readTime.setText(R.string.read);
			long currTime = System.currentTimeMillis();
			long delay1 = chat.getReceiverReadTime() + ConstantManager.BURN_AFTER_READING_TIME_ME - currTime; 
			long delay = delay1 < 0 ? 0 : delay1;
			MHandler.sendDelayedMsg(1011, chat, handler, delay);
		}
		// Sending shows the spinner and failure shows the alert icon; every other status hides
		// both.
		switch (chat.getMsgStatus()) {
			case Chat.STATUS_SEND_ING:
				holder.sendIng.setVisibility(View.VISIBLE);
				holder.sendFail.setVisibility(View.GONE);
				break;
			case Chat.STATUS_SEND_FAIL:
				holder.sendIng.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.VISIBLE);
				holder.sendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A retry marks the chat as sending and redraws so the spinner appears,
						// then asks the handler to resend with 1003.
						chat.setMsgStatus(Chat.STATUS_SEND_ING);
						notifyDataSetChanged();
						MHandler.sendSuccessMsg(1003, chat, handler);
					}
				});
				break;

			default:
				holder.sendIng.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
				break;
		}
	}
	
	private void handleItemYou(ViewHolder holder, Chat chat) {
		holder.rightItemRoot.setVisibility(View.GONE);
		holder.leftItemRoot.setVisibility(View.VISIBLE);
		// For the other side's text, the first display counts as reading it. The read time is set
		// on the chat before it goes to DaoChat.updateReadTime and the receipt queue, and the burn
		// is then scheduled from that time plus BURN_AFTER_READING_TIME_YOU.
		if (chat.getMsgType() == Chat.TYPE_TEXT) { // 文字
			if (chat.getReceiverReadTime() == 0) {
				chat.setReceiverReadTime(System.currentTimeMillis());
				DaoChat.updateReadTime(chat);
				put(chat);
			}
			long currTime = System.currentTimeMillis();
			long delay1 = chat.getReceiverReadTime() + ConstantManager.BURN_AFTER_READING_TIME_YOU - currTime; 
			long delay = delay1 < 0 ? 0 : delay1;
			MHandler.sendDelayedMsg(1011, chat, handler, delay);
		}
		// Only chats still unread reach this, such as unplayed voice or unopened images, since
		// text already has its read time from the block above. Their burn runs from the send
		// timestamp.
		if (chat.getReceiverReadTime() == 0) {
			long currTime = System.currentTimeMillis();
			long delay1 = chat.getTimestamp() + ConstantManager.BURN_AFTER_READING_TIME_RECEIVER_NOT_READ - currTime; 
			long delay = delay1 < 0 ? 0 : delay1;
			MHandler.sendDelayedMsg(1011, chat, handler, delay);
		}
		
	}
	
	private void handleContentYou(ViewHolder holder, final Chat chat, int position) {
		switch (chat.getMsgType()) {
			case Chat.TYPE_TEXT: // 文字
				handleContentTypeText(holder.leftConentText, holder.leftContentImgRoot, holder.leftContentSoundRoot, holder.leftContentVerticalImg, holder.leftContentHorizontalImg, holder.leftContentImgOfSound, holder.leftContentPlay, holder.leftContentPlayProgress, holder.leftSoundTime, chat);
				break;
			case Chat.TYPE_SOUND: // 声音
				handleContentTypeSound(holder.leftConentText, holder.leftContentImgRoot, holder.leftContentSoundRoot, holder.leftContentVerticalImg, holder.leftContentHorizontalImg, holder.leftContentImgOfSound, holder.leftContentPlay, holder.leftContentPlayProgress,holder.leftSoundTime, chat, position, null);
				break;
			case Chat.TYPE_IMG_AND_SOUND: // 图片
			case Chat.TYPE_IMG: // 动态图片
				// The ImageView is never attached. It only makes ImageManager start loading the
				// original image that ShowImgActivity will open.
				ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl()), new ImageView(this.context)); // 激活缓存
				handleContentTypeImg(holder.leftConentText, holder.leftContentSoundRoot, holder.leftContentImgRoot, holder.leftContentVerticalImg, holder.leftContentHorizontalImg, holder.leftContentImgOfSound, holder.leftContentPlay, holder.leftContentPlayProgress, holder.leftSoundTime, holder, chat);
				break;
			default:
				break;
		}
	}
	
	@SuppressLint("ServiceCast")
	private void handleContentMe(ViewHolder holder, final Chat chat, final int position, final View convertView) {
		
		switch (chat.getMsgType()) {
			case Chat.TYPE_TEXT: // 文字
				handleContentTypeText(holder.rightConentText, holder.rightContentImgRoot, holder.rightContentSoundRoot, holder.rightContentVerticalImg, holder.rightContentHorizontalImg, holder.rightContentImgOfSound, holder.rightContentPlay, holder.rightContentPlayProgress, holder.rightSoundTime, chat);
				break;
			case Chat.TYPE_SOUND: // 声音
				// Uses INVISIBLE rather than GONE so the controls keep their space.
				if (chat.getMsgStatus() == Chat.STATUS_SEND_ING) {
					holder.rightContentPlay.setVisibility(View.INVISIBLE);
					holder.rightContentPlayProgress.setVisibility(View.INVISIBLE);
					holder.rightSoundTime.setVisibility(View.INVISIBLE);
				} else {
					holder.rightContentPlay.setVisibility(View.VISIBLE);
					holder.rightContentPlayProgress.setVisibility(View.VISIBLE);
					holder.rightSoundTime.setVisibility(View.VISIBLE);
				}
				handleContentTypeSound(holder.rightConentText, holder.rightContentImgRoot, holder.rightContentSoundRoot, holder.rightContentVerticalImg, holder.rightContentHorizontalImg, holder.rightContentImgOfSound, holder.rightContentPlay, holder.rightContentPlayProgress, holder.rightSoundTime, chat, position, convertView);
				break;
			case Chat.TYPE_IMG_AND_SOUND: // 图片
			case Chat.TYPE_IMG: // 动态图片 
				handleContentTypeImg(holder.rightConentText, holder.rightContentSoundRoot, holder.rightContentImgRoot, holder.rightContentVerticalImg, holder.rightContentHorizontalImg, holder.rightContentImgOfSound, holder.rightContentPlay, holder.rightContentPlayProgress, holder.rightSoundTime, holder, chat);
				break;
			default:
				break;
		}
	}
	
	// 声音
	private void handleContentTypeSound(final TextView conentTextRoot, LinearLayout contentImgRoot, LinearLayout contentSoundRoot, ImageView verticalImg, ImageView horizontalImg, TextView imgTime, final ImageView contentPlay, final ProgressBar contentPlayProgress, TextView soundTime, final Chat chat, final int position, final View convertView) {

		// 展现需要的
		conentTextRoot.setVisibility(View.GONE);
		// Each content handler sets visibility on every part, since a recycled row may still show
		// parts from another message type.
		contentImgRoot.setVisibility(View.GONE);
		verticalImg.setVisibility(View.GONE);
		horizontalImg.setVisibility(View.GONE);
		imgTime.setVisibility(View.GONE);
		contentSoundRoot.setVisibility(View.VISIBLE);
		contentPlay.setVisibility(View.VISIBLE);
		contentPlayProgress.setVisibility(View.VISIBLE);
		soundTime.setVisibility(View.VISIBLE);
		// The label comes from getSoundDuration, while the progress maximum comes from
		// getSoundDurationReal.
		soundTime.setText(DataService.handleDuration(chat.getSoundDuration()));
		contentPlayProgress.setMax(chat.getSoundDurationReal());
		// When a recycled row is rebound while its chat is playing, the playing icon and the saved
		// position are restored.
		if (null != currPlayingChat && chat.equals(currPlayingChat)) {
			contentPlay.setImageResource(R.drawable.playing_white);
			contentPlayProgress.setProgress((int) currPlayingChat.getCurrentPosition());
		} else {
			contentPlay.setImageResource(R.drawable.stop_white);
			contentPlayProgress.setProgress(0);
		}
			
		contentPlay.setOnClickListener(new View.OnClickListener() { // 播放
			
			@Override
			public void onClick(View v) {
				// Whether the tapped clip is the playing one or not, a playing voice from the
				// other side that is not being deleted gets 1011 posted at once. The same clip
				// then just stops; a different one stops the old clip first, then starts.
				if (!isTouchingComm) {
 					if (currPlayingChat != null) {
 						if (currPlayingChat.getMsgRole() == Chat.YOU && currPlayingChat.getMsgStatus() != Chat.STATUS_DELETE_BEFORE) { // 如果是别人的语音
 							MHandler.sendDelayedMsg(1011, currPlayingChat, handler, 0L);
 						}
 						if (chat.equals(currPlayingChat)) { // 如果当前点击的就是正在播放的语音
 							mediaPlayerReset(contentPlay, contentPlayProgress, false);
 						} else {
 							mediaPlayerReset(currPlayingIcon,currProgressBar, false);
 							playIsStop(handler, contentPlay, contentPlayProgress, conentTextRoot, chat, position);
 						}
 					} else {
 						playIsStop(handler, contentPlay, contentPlayProgress, conentTextRoot, chat, position);
 					}
				}
			}
		});
	}
	
	// 播放声音
	private void playIsStop(final Handler handler, final ImageView player, final ProgressBar playerProgerss, final TextView time, final Chat chat, final int position){
		// setDataSource works only on an idle player, which is why each path that ends playback
		// calls reset. A failure here is only printed; the listeners below are still attached.
		try {
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setDataSource(chat.getMsgContentLocSoundUrl());
			mediaplayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// If a different clip from the other side was still recorded as playing, 1011 is
				// posted for it before this clip takes over.
				if (null != currPlayingChat) {
					if ((currPlayingChat.getMsgRole() == Chat.YOU) && !chat.equals(currPlayingChat)) { // 如果是别人的语音
						MHandler.sendDelayedMsg(1011, currPlayingChat, handler, 0L);
					}
				}
				// 已播放，若为别人的发送已读请求
				if (chat.getMsgRole() == Chat.YOU) {
					// The first play of the other side's voice counts as reading it: the read time
					// is stored and a receipt queued.
					if (chat.getReceiverReadTime() == 0) {
						DaoChat.updateReadTime(chat);
						chat.setReceiverReadTime(System.currentTimeMillis());
						put(chat);
					}
				}
				// The three current fields are set before start so that the click handler and
				// onPlayCompleted can find this row.
				player.setImageResource(R.drawable.playing_white);
				currPlayingIcon = player;
				currProgressBar = playerProgerss;
				currPlayingChat = chat;
				mediaplayer.start();
				// Passed to updateCallBack.startProgress. Any message it receives ends playback
				// through onPlayCompleted, unless currPlayingIcon is already null because playback
				// has ended.
				Handler handler1 = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if (null != currPlayingIcon) {
							onPlayCompleted(chat);
						}
						super.handleMessage(msg);
					}
				};
				if (null != updateCallBack) {
					updateCallBack.startProgress(currPlayingChat, mediaplayer, position, handler1);
				}
			}
		});
		// Natural end of the clip follows the same cleanup as a stop signalled through handler1.
		mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlayCompleted(chat);
			}
		});
	}
	
	
	/**
	 * Ends playback: it resets the player, restores the icon and progress, and clears the current
	 * fields. Another's voice that is not being deleted posts 1011 at once; every other case just
	 * redraws the list.
	 */
	private void onPlayCompleted(Chat chat) {
		mediaplayer.reset();
		if (null != currPlayingIcon) {
			currPlayingIcon.setImageResource(R.drawable.stop_white);
		}
		if (null != currProgressBar) {
			currProgressBar.setProgress(0);
		}
		// Clearing currPlayingIcon also stops handler1 from ending playback a second time.
		currPlayingChat = null;
		currPlayingIcon = null;
		currProgressBar = null;
		if (chat.getMsgRole() == Chat.YOU && chat.getMsgStatus() != Chat.STATUS_DELETE_BEFORE) { // 如果是别人的语音
			MHandler.sendDelayedMsg(1011, chat, handler, 0L);
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Posts 1011 at once for a playing voice from the other side that is not being deleted; it
	 * does not stop playback.
	 */
	public void burnCurrPlayingChat() {
		System.out.println("过啦ile吗================");
		if (null != currPlayingChat) {
			if ((currPlayingChat.getMsgRole() == Chat.YOU) && (currPlayingChat.getMsgStatus() != Chat.STATUS_DELETE_BEFORE)) { // 如果是别人的语音
				MHandler.sendDelayedMsg(1011, currPlayingChat, handler, 0L);
			}
		}
	}
	
	// 停止播放，并重置播放器
	public void mediaPlayerReset(ImageView play, ProgressBar pb, boolean isFresh){
		if (null != mediaplayer) {
			mediaplayer.stop();
			mediaplayer.reset();
		}
		// 设置不在播放的状态
		if (null != play) {
			play.setImageResource(R.drawable.stop_white);
		}
		if (null != pb) {
			pb.setProgress(0);
		}
		currPlayingChat = null;
		currPlayingIcon = null;
		currProgressBar = null;
		notifyDataSetChanged();
	}
	
	public void onDestroy () {
		
		// A voice from the other side still playing when the screen goes away is deleted through
		// DaoChat before playback is stopped.
		if (currPlayingChat != null && currPlayingChat.getMsgType() == Chat.TYPE_SOUND && currPlayingChat.getMsgRole() == Chat.YOU) {
			DaoChat.deleteChatById(currPlayingChat); 
		}
		
		mediaPlayerReset(currPlayingIcon, currProgressBar, false);
	}
	
	
	// ==================================================================================================
	// 文字
	private void handleContentTypeText(TextView conentText, LinearLayout contentImgRoot, LinearLayout contentSoundRoot, ImageView verticalImg, ImageView horizontalImg, TextView imgTime, ImageView playSound, ProgressBar pbSound, TextView soundTime, Chat chat) {
		
		
		// The displayed text is built from the message content and faceMap by
		// UIManager.handleTextInImg.
		conentText.setText(UIManager.handleTextInImg(faceMap, context, chat.getMsgContent()));
		
		// 显示所需
		conentText.setVisibility(View.VISIBLE);
		contentImgRoot.setVisibility(View.GONE);
		verticalImg.setVisibility(View.GONE);
		horizontalImg.setVisibility(View.GONE);
		imgTime.setVisibility(View.GONE);
		contentSoundRoot.setVisibility(View.GONE);
		playSound.setVisibility(View.GONE);
		pbSound.setVisibility(View.GONE);
		soundTime.setVisibility(View.GONE);
	}
	
	// ==================================================================================================
	// 点开图片
	private void showImg(Chat chat) {
		// A playing voice is stopped before the image opens, and the handler receives 1010 first.
		if (null != mediaplayer) {
			if (mediaplayer.isPlaying()) {
				mediaPlayerReset(currPlayingIcon, currProgressBar, false);
			}
		}
		handler.sendEmptyMessage(1010);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("chat", chat);
		// The other side's image opens with a request code, so a result can come back. A receipt
		// is queued and 1011 is sent straight away rather than delayed; own images open without a
		// request code.
		if (chat.getMsgRole() == Chat.YOU) { // 别人发来的
			UIManager.switcherFor(context, ShowImgActivity.class, ConstantManager.REQUEST_CODE_TO_SHOW_IMG, map);
			put(chat);
			MHandler.sendSuccessMsg(1011, chat, handler);
		} else {
			UIManager.switcher(context, ShowImgActivity.class, map);
		}
	} 
	
	
	// ==================================================================================================
	// 图片
	private void handleContentTypeImg(final TextView conentText, final LinearLayout contentSoundRoot, final LinearLayout contentImgRoot, final ImageView contentVerticalImg, final ImageView contentHorizontalImg, final TextView imgTime, final ImageView playSound, final ProgressBar pbSound, final TextView soundTime, final ViewHolder holder, final Chat chat) {
		// 显示所需
		conentText.setVisibility(View.GONE);
		// Hides every non-image part so a recycled row shows only the picture.
		contentSoundRoot.setVisibility(View.GONE);
		playSound.setVisibility(View.GONE);
		pbSound.setVisibility(View.GONE);
		soundTime.setVisibility(View.GONE);
		contentImgRoot.setVisibility(View.VISIBLE);
		final ImageView iv;
		// Only a taller-than-wide image uses the vertical view: 600×800 is vertical, while 800×800
		// and 800×600 are horizontal. The choice is also stored on the chat.
		if (chat.getImageHeight() > chat.getImageWidth()) {
			iv = contentVerticalImg;
			chat.setOrientation(Chat.VERTICAL);
			contentHorizontalImg.setVisibility(View.GONE);
		} else {
			iv = contentHorizontalImg;
			chat.setOrientation(Chat.HORIZONTAL);
			contentVerticalImg.setVisibility(View.GONE);
		}
		final String url;
		// Own images load from the local original path; the other side's load from the cut-down
		// URL after handleSortUrl.
		if (Chat.ME == chat.getMsgRole()) {
			url = chat.getMsgContentImgLocOriginalUrl();
		} else {
			url = DataService.handleSortUrl(chat.getMsgContentImgCutdownUrl());
		}
		iv.setVisibility(View.VISIBLE);
		// On this device model, the sound label is set at once and the cut-down URL is loaded
		// without a listener, for own images too. Other models load url with
		// MyImageLoadingListener, which sets the label only after a successful load.
		if (Build.MODEL.equals("MI 4C")) {
			if (!TextUtils.isEmpty(chat.getMsgContentSoundUrl())) {
				imgTime.setVisibility(View.VISIBLE);
				// Milliseconds are divided by 1000 and rounded up, so 2300 shows as 3''.
				imgTime.setText(String.valueOf((int)Math.ceil((double)chat.getSoundDuration() / 1000)) + "''");
			} else {
				imgTime.setVisibility(View.GONE);
			}
			if (chat.getMsgRole() == Chat.ME) {
				iv.setImageBitmap(null);
			}
			ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgCutdownUrl()), iv);
			if (chat.getMsgRole() == Chat.YOU) {
				ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgOriginalUrl()), new ImageView(this.context));
			}
		} else {
			ImageManager.displayImage(url, iv, new MyImageLoadingListener(chat, iv, imgTime));
		}
		// Taps open the full image unless the touch-blocking flag is set.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isTouchingComm) {
					showImg(chat);
				}
			}
		});
	}
	
	// ===================================================
	public static class ViewHolder {
		
		public View leftItemRoot; // 左边chatting_item
		public LinearLayout leftContentSoundRoot; // 声音模块根剧局
	    public ImageView leftContentPlay; // 播放图标
	    public TextView leftSoundTime; // 声音时长
	    public LinearLayout leftContentPlayProgressLL;
	    public ProgressBar leftContentPlayProgress; // 播放进度条
	    public LinearLayout leftContentImgRoot;
	    public ImageView leftContentVerticalImg;
	    public ImageView leftContentHorizontalImg;
	    public TextView leftContentImgOfSound; // 图片时长
	    public TextView leftConentText; // 文本
	    public View rightItemRoot; // 右边chatting_item
	    public View sendFail; // send失败的红色感叹号
	    public ProgressBar sendIng; // 发送中的进度条
	    public LinearLayout rightContentSoundRoot;
	    public ImageView rightContentPlay; // 声音播放icon
	    public TextView rightSoundTime; // 声音时长
	    public LinearLayout rightContentPlayProgressLL;
	    public ProgressBar rightContentPlayProgress; // 播放进度条
	    public LinearLayout rightContentImgRoot; // 图片根据局
	    public ImageView rightContentVerticalImg;
	    public ImageView rightContentHorizontalImg;
	    public TextView rightContentImgOfSound; // 图片时长
	    public TextView rightConentText; // 文本
	    public TextView readTime; //已读时间
	    public ImageView testPlay; //test
	    public ProgressBar testprogressplaying;
	}
	
	/**
	 * Completes a delete started in playAnimation for one chat and its row view.
	 */
	class MyAnimationListener implements Animation.AnimationListener {
		
		private Chat chat;
		private View convertView;
		
		public MyAnimationListener(Chat chat, View convertView) {
			this.chat = chat;
			this.convertView = convertView;
		}


		public void onAnimationStart(Animation animation) {
			
		}
		
		public void onAnimationEnd(Animation animation) {
			// Clearing the flag lets the next row awaiting deletion animate on its next bind.
			isAnimationPlaying = false;
			convertView.clearAnimation();
			remove(chat);
			// A deleted own voice that is still playing is stopped and the player reset; the
			// current-playing fields are left as they are.
			if (chat.equals(currPlayingChat) && chat.getMsgRole() == Chat.ME && mediaplayer != null && mediaplayer.isPlaying()) {
				mediaplayer.stop();
				mediaplayer.reset();
			}
			notifyDataSetChanged();
		}
		
		public void onAnimationRepeat(Animation animation) {
			
		}
	}

	private class MyImageLoadingListener implements ImageLoadingListener {
		
		private Chat chat;
		private ImageView img;
		private TextView imgTime; 
		
		public MyImageLoadingListener(Chat chat, ImageView img, TextView imgTime) {
			this.chat = chat;
			this.img = img;
			this.imgTime = imgTime;
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
			
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			// The duration label shows only when the chat has a sound URL, using the same rounding
			// as the device branch: 2300 gives 3''.
			if (!TextUtils.isEmpty(chat.getMsgContentSoundUrl())) {
				imgTime.setVisibility(View.VISIBLE);
				imgTime.setText(String.valueOf((int)Math.ceil((double)chat.getSoundDuration() / 1000)) + "''");
			} else {
				imgTime.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			LogManager.e(tag, "加载失败了"+arg2+"-====="+chat.toString());
			// Retries with the cut-down URL; for own images this replaces the local path that
			// failed.
			ImageManager.displayImage(DataService.handleSortUrl(chat.getMsgContentImgCutdownUrl()), img);
		}

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
			// Blanks the view so a recycled row does not show the previous chat's picture while
			// loading.
			if (arg1 instanceof ImageView) {
				ImageView iv = ((ImageView) arg1);
				iv.setImageBitmap(null);
			}
		}
		
	}
	
}
