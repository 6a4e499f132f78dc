/*
 * Runs a one-to-one chat screen. It loads the stored messages for the conversation in fromChat on
 * a worker thread, shows them in a list, and sends text, emoji, image and voice messages entered
 * here. Each outgoing message is stamped by onPreparedSendMsg and shown at once with a sending
 * status. It is then wrapped in a MsgThread and put on the SendMessageThread queue, whose run
 * uploads media, sends through xmppManager, saves to DaoChat and posts code 1002 back to handler.
 * Voice input is driven by touch events on the mike view in onMikeTouch, and a picked photo's
 * sound is converted into three voice variants by magicAll, which fills magicFiles from parallel
 * tasks. Two receivers, registered in init and unregistered in onDestroy, add incoming messages,
 * stamp read times and reload the history, while every view change from background work goes
 * through handler messages.
 */
package cn.welvivik.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.adapter.ChattingLVAdapter;
import cn.welvivik.adapter.ChattingLVAdapter.ViewHolder;
import cn.welvivik.adapter.FaceGVAdapter;
import cn.welvivik.adapter.FaceVPAdapter;
import cn.welvivik.adapter.UpdateCallback;
import cn.welvivik.db.DaoChat;
import cn.welvivik.db.DaoLastChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.SendMessageThread;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.FileManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.receiver.ChatReceiver;
import cn.welvivik.view.CirclePageIndicator;
import cn.welvivik.view.SoundProgressArc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own touch, click and item-click listener and as the adapter's UpdateCallback, so the
 * adapter's startProgress and change calls arrive in this activity.
 */
@SuppressLint("NewApi")
public class ChattingActivity extends RecorderBaseActivity implements OnItemClickListener, OnTouchListener,
		OnClickListener, UpdateCallback {

	/**
	 * Broadcast actions this screen listens for: the fresh action only reloads the cached history,
	 * while the new-message action carries a new_msg_from int extra chosen from the values below.
	 */
	public static final String ACTION_FRESH_RECEIVER = "chatting_freshReceiver";
	public static final String ACTION_NEW_MSG = "chatting_newMsgReceiver";
	/**
	 * Values of the new_msg_from extra that NewMsgReceiver switches on; any other value, including
	 * the -1 default when the extra is missing, is only logged.
	 */
	public static final int NEW_MSG_FROM_FRESH_FROM_CHAT = 2;
	public static final int NEW_MSG_FROM_NEW_MSG = 3;
	public static final int NEW_MSG_FROM_READ = 4;
	public static final int NEW_MSG_FROM_SEL_PHOTO = 1;

	private static final String tag = "ChattingActivity";
	public ListView chatListView;
	public View chatLeftCamera, chatLeftRoot, chatRightEdit, chatRightRoot;
	/**
	 * fromChat is the conversation partner read from the launching intent, and every outgoing
	 * message copies its receiver fields from it; backChat is the picked-photo message kept until
	 * a voice variant is chosen; recordSuccessChat is replaced each time a recording completes.
	 */
	public Chat fromChat, backChat, recordSuccessChat;
	public ChattingLVAdapter chatAdapter;

	private InputMethodManager inputMethodManager;
	private ImageView titleBack;
	private View leftCancle, rightCancle, mFaceContainerRoot;
	/**
	 * One adapter per emoji page. faceAdapter tracks the page currently selected in the pager, so
	 * onItemClick reads the tapped face from the grid the user is looking at.
	 */
	private FaceGVAdapter faceAdapter1, faceAdapter2, faceAdapter3, faceAdapter4, faceAdapter5, faceAdapter6;
	public FaceGVAdapter faceAdapter;
	private EditText mTextInput;
	/**
	 * Scaled emoji bitmap from the latest face tap, recycled and cleared on the next sendMessage.
	 */
	private Bitmap faceBitmap;
	private ViewPager faceVp;
	private GridView gv1, gv2, gv3, gv4, gv5, gv6;
	private Map<Integer, String> faceName;
	private File imgFile;// 用来存放发送的图片原文件。。
	private Intent fromIntent;
	/**
	 * Voice variant files keyed by the number parsed from each produced file name; magicAll
	 * replaces the map, magicOne fills it from pool threads, and sendMessage looks a variant up by
	 * the chat's magic type.
	 */
	private Map<Integer, File> magicFiles;
	/**
	 * Latest progress task started through startProgress; change forwards row removals to it.
	 */
	private MyAsyncTask myAsyncTask;

	private ImageView rightWaveComm, leftWaveComm, recoredMikeComm, mTrashComm, mRedMikeoutComm, mRedMikeinComm;
	private View mSoundBabyComm, mSoundLadyComm, mSoundGentlemanComm, mRecordingComm, mSoundCancleComm;
	private TextView recoredTimeComm, mUpSlideCanleSoundWarnComm, mThreeSoundWarnComm;
	private AnimationDrawable rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, trashOpenAniDrawComm;
	private Animation deleteRecordAniComm, showTrashAniComm, recordingMikeAniComm;
	private SoundProgressArc soundProgressArcComm;
	private RelativeLayout recordSuccessViewComm;
	private FrameLayout mSoundProgressArcComm;
	/**
	 * Event times from MotionEvent.getEventTime in milliseconds; firstDownTimeComm is set on the
	 * first press only and is never reset here.
	 */
	private long downEventTimeComm, firstDownTimeComm, upEventTimeComm;// 毫秒
	private VelocityTracker velocityTrackerComm;
	private float lastRawYComm;
	/**
	 * isTouchingComm is true while the mike is held, isDeleteingComm while the slide-to-delete
	 * animation runs, and isDeleteComm tells the next ACTION_UP to discard the take instead of
	 * previewing it.
	 */
	private boolean isDeleteComm, isDeleteingComm, isTouchingComm;
	/**
	 * File returned by MediaManager.startRecorder on the latest press; it is deleted for a
	 * too-short take and read by MsgThread when a TYPE_SOUND message is sent.
	 */
	private File recorderAudioFileComm;

	/**
	 * Image-and-sound messages whose chosen variant was not yet in magicFiles when sendMessage
	 * ran, keyed by message id.
	 */
	private HashMap<String, Chat> waitSendSound = new HashMap<String, Chat>();
	private NewMsgReceiver newMsgReceiver = new NewMsgReceiver();
	private FreshReceiver freshReceiver = new FreshReceiver();
	public Map<String, Chat> preparedChat = new HashMap<String, Chat>();

	/**
	 * Runs on the main thread and is the one place background work reaches the views. Every
	 * message first passes through commHandler for the recorder codes and then through the switch
	 * below for the list and send codes.
	 */
	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The codes in commHandler (1001, 1005, 1007 to 1010) and those below do not overlap,
			// so each message acts only once even though both switches see it.
			commHandler(msg, ChattingActivity.this.handler, ChattingActivity.this);
			switch (msg.what) {
			// Result of getCacheMessage. A new adapter is built every time, so a reload from
			// FreshReceiver replaces the list rather than merging into it.
			case 1000: {
				@SuppressWarnings("unchecked")
				List<Chat> list = (List<Chat>) msg.obj;
				chatAdapter = new ChattingLVAdapter(ChattingActivity.this, list, ChattingActivity.this.user);
				chatAdapter.setUpdateCallBack(ChattingActivity.this);
				chatAdapter.setHandler(ChattingActivity.this.handler);
				chatAdapter.setXmppManager(ChattingActivity.this.xmppManager);
				chatListView.setAdapter(chatAdapter);
				// Scrolls to the newest message; for example, 25 loaded messages select index 24.
				chatListView.setSelection(chatAdapter.getCount() - 1);
				break;
			}
			// Posted by MsgThread after a send succeeds or fails; the chat's status is already
			// set, so a redraw is enough.
			case 1002:
				chatAdapter.notifyDataSetChanged();
				chatListView.setSelection(chatAdapter.getCount() - 1);
				break;
			// Resend of a failed message. It runs on the ThreadManager pool rather than the send
			// queue, repeats the upload for media types, then sends again and posts 1006 to
			// redraw.
			case 1003: {
				// 重新发送
				final Chat chat = (Chat) msg.obj;
				ThreadManager.getInstance().addTask(new Thread() {
					@Override
					public void run() {
						if (chat.getMsgType() == Chat.TYPE_IMG || chat.getMsgType() == Chat.TYPE_IMG_AND_SOUND) {
							System.out.println("========" + chat.getMsgContentImgLocOriginalUrl());
							String url = chat.getMsgContentImgLocOriginalUrl();
							String pathImg = url.substring(url.indexOf("file://") + 7);
							String pathSound = chat.getMsgContentLocSoundUrl();
							File soundFile = null;
							if (!TextUtils.isEmpty(pathSound)) {
								soundFile = new File(pathSound);
							}
							Map<Integer, String> urls = DataService.upload(ChattingActivity.this, chat,
									new File(pathImg), soundFile);
							chat.setMsgContentImgOriginalUrl(urls.get(DataService.FILE_TYPE_IMG_ORIGINAL));
							chat.setMsgContentImgCutdownUrl(urls.get(DataService.FILE_TYPE_IMG_CUTDOWN));
							chat.setMsgContentSoundUrl(urls.get(DataService.FILE_TYPE_SOUND));
						}
						// A voice message is converted again from its local recording with its
						// stored magic type, and the local URL and real duration are replaced by
						// the new file's.
						if (chat.getMsgType() == Chat.TYPE_SOUND) {
							File magicSoundFile = MediaManager.magicSound(new File(chat.getMsgContentLocSoundUrl()),
									ChattingActivity.this, chat.getMagicType());
							Map<Integer, String> urls = DataService.upload(ChattingActivity.this, chat, null,
									magicSoundFile);
							chat.setMsgContentSoundUrl(urls.get(DataService.FILE_TYPE_SOUND));
							chat.setMsgContentLocSoundUrl(magicSoundFile);
							if (magicSoundFile != null && magicSoundFile.exists()) {
								MediaPlayer mp = MediaPlayer.create(ChattingActivity.this, Uri.fromFile(magicSoundFile));
								if (mp != null) {
									chat.setSoundDurationReal(mp.getDuration());
									mp.release();
								}
							}
						}
						// A non-empty packet id counts as sent. Only success updates the stored
						// row through updateReSendMessageSuccess, while a failure changes just the
						// in-memory status.
						String packId = ChattingActivity.this.xmppManager.sendMessage(chat, ChattingActivity.this.user,
								ChatReceiver.TYPE_NEW_MSG);
						if (!TextUtils.isEmpty(packId)) {
							chat.setMsgStatus(Chat.STATUS_SEND_SUCCESS);
							DaoChat.updateReSendMessageSuccess(chat.getMsgId(), packId, ChattingActivity.this);
							MHandler.sendSuccessMsg(1006, null, ChattingActivity.this.handler);
						} else {
							chat.setMsgStatus(Chat.STATUS_SEND_FAIL);
							MHandler.sendSuccessMsg(1006, null, ChattingActivity.this.handler);
						}
					}
				});
				break;
			}
			case 1006:
				chatAdapter.notifyDataSetChanged();
				break;
			// Marks the chat as deleted first so the list redraws without it, then removes its row
			// from the database on this thread.
			case 1011: {
				Chat chat = (Chat) msg.obj;
				chat.setMsgStatus(Chat.STATUS_DELETE_BEFORE);
				chatAdapter.notifyDataSetChanged();
				DaoChat.deleteChatById(chat);
				break;
			}
			// Posted by magicOne when the variant matching the chat's chosen type is ready; the
			// chat and that file are queued for sending.
			case 1012: {
				Object[] obj = (Object[]) msg.obj;
				Chat chat = (Chat) obj[0];
				File file = (File) obj[1];
				put(new MsgThread(chat, file));
				break;
			}
			// Toggles the emoji panel. It opens only while the text bar with its right cancel
			// control is visible, and it arrives 150 ms after the keyboard-hide request from
			// onClick.
			case 1013:
				if (mFaceContainerRoot.isShown()) {
					mFaceContainerRoot.setVisibility(View.GONE);
				} else if (rightCancle.isShown()) {
					mFaceContainerRoot.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * The layout and fromChat are set before super.onCreate runs. A launch without a chat extra
	 * leaves the title unset and fromChat null, and getCacheMessage and sendMessage then do
	 * nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_chatting);
		TextView titleTitle = (TextView) findViewById(R.id.title_contacts_middle_title);
		fromIntent = getIntent();
		fromChat = (Chat) fromIntent.getSerializableExtra("chat");
		if (fromChat != null) {
			titleTitle.setText(fromChat.getReceiverName());
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Looks up every view and preloads the recorder animations. The AnimationDrawable casts
	 * require the wave and trash views to have frame-animation backgrounds in the layout.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public void findViews() {
		mSoundCancleComm = findViewById(R.id.record_success_cancle_iv);
		mSoundGentlemanComm = findViewById(R.id.record_success_gentleman_iv);
		mSoundLadyComm = findViewById(R.id.record_success_lady_iv);
		mSoundBabyComm = findViewById(R.id.record_success_baby_iv);

		mRecordingComm = findViewById(R.id.chatting_recording_arc_root);
		recordSuccessViewComm = (RelativeLayout) findViewById(R.id.record_success_root);
		mSoundProgressArcComm = (FrameLayout) findViewById(R.id.chatting_sound_progress);
		rightWaveComm = (ImageView) findViewById(R.id.chatting_recording_sound_wave_right_iv);
		leftWaveComm = (ImageView) findViewById(R.id.chatting_recording_sound_wave_left_iv);
		recoredMikeComm = (ImageView) findViewById(R.id.chatting_recording_sound_iv);
		mRedMikeoutComm = (ImageView) findViewById(R.id.chatting_bottom_mike_out_iv);
		mRedMikeinComm = (ImageView) findViewById(R.id.chatting_bottom_mike_in_iv);
		mTrashComm = (ImageView) findViewById(R.id.chatting_bottom_mike_trash_iv);
		recoredTimeComm = (TextView) findViewById(R.id.chatting_recording_sound_time_tv);
		mUpSlideCanleSoundWarnComm = (TextView) findViewById(R.id.chatting_bottom_mike_warn_tv);
		mThreeSoundWarnComm = (TextView) findViewById(R.id.chatting_bottom_sound_warn_tv);

		rightSoundWaveAniDrawComm = (AnimationDrawable) rightWaveComm.getBackground();
		leftsoundWaveAniDrawComm = (AnimationDrawable) leftWaveComm.getBackground();
		trashOpenAniDrawComm = (AnimationDrawable) mTrashComm.getBackground();
		showTrashAniComm = AnimationUtils.loadAnimation(this, R.anim.trash_show);
		deleteRecordAniComm = AnimationUtils.loadAnimation(this, R.anim.delete_record);
		recordingMikeAniComm = AnimationUtils.loadAnimation(this, R.anim.recording_red_mike);
		// Obtained once per activity and recycled in onDestroy; onMikeTouch feeds every move event
		// into it.
		velocityTrackerComm = VelocityTracker.obtain();

		threeSoundWarn("soundWarnTotal", mThreeSoundWarnComm, handler);

		// Only the mike gets its touch listener here; the text input's listener is set in
		// setListener.
		mRedMikeoutComm.setOnTouchListener(this);

		mTextInput = (EditText) findViewById(R.id.chatting_bottom_input_et);
		chatListView = (ListView) findViewById(R.id.chatting_lv);
		mFaceContainerRoot = findViewById(R.id.chatting_face_fl);
		leftCancle = findViewById(R.id.chatting_bottom_cancle_rl);
		chatRightEdit = findViewById(R.id.chatting_bottom_right_edit_rl);
		chatRightRoot = findViewById(R.id.chatting_bottom_right_ll);
		rightCancle = findViewById(R.id.chatting_bottom_right_cancle_rl);
		chatLeftRoot = findViewById(R.id.chatting_bottom_sel_img_ll);
		chatLeftCamera = findViewById(R.id.chatting_bottom_left_camera_rl);
		faceVp = (ViewPager) findViewById(R.id.face_vp);
		titleBack = (ImageView) findViewById(R.id.title_contacts_back_iv);
	}

	/**
	 * Builds six emoji grid pages from UIManager.getFaces(1) to getFaces(6), puts them in the
	 * pager with a page indicator, registers both receivers and then starts the history load.
	 */
	@Override
	public void init() {
		app.fromChat = fromChat;
		gv1 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv2 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv3 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv4 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv5 = (GridView) View.inflate(this, R.layout.part_face, null);
		gv6 = (GridView) View.inflate(this, R.layout.part_face, null);
		ArrayList<View> list = new ArrayList<View>();
		faceName = UIManager.getFacesNameById();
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
		faceAdapter = faceAdapter1;
		// Page index 0 to 5 maps to faceAdapter1 to faceAdapter6; any other index leaves
		// faceAdapter unchanged.
		cpi.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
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

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// These registrations are paired with the unregisterReceiver calls in onDestroy, which
		// throws if a receiver was never registered.
		registerReceiver(newMsgReceiver, new IntentFilter(ACTION_NEW_MSG));
		registerReceiver(freshReceiver, new IntentFilter(ACTION_FRESH_RECEIVER));
		getCacheMessage();
	}

	/**
	 * Each time the screen starts, the last-chat entry for this conversation is updated through
	 * DaoLastChat before the normal start.
	 */
	@Override
	protected void onStart() {
		DaoLastChat.updateMainActctivityStatus(fromChat, this);
		super.onStart();
	}

	/**
	 * The six grids and the chat list all share this activity as item-click listener; onItemClick
	 * tells them apart by the parent view.
	 */
	@SuppressLint("NewApi")
	@Override
	public void setListener() {
		leftCancle.setOnClickListener(this);
		chatLeftCamera.setOnClickListener(this);
		chatLeftRoot.setOnClickListener(this);
		chatRightEdit.setOnClickListener(this);
		rightCancle.setOnClickListener(this);
		titleBack.setOnClickListener(this);
		gv1.setOnItemClickListener(this);
		gv2.setOnItemClickListener(this);
		gv3.setOnItemClickListener(this);
		gv4.setOnItemClickListener(this);
		gv5.setOnItemClickListener(this);
		gv6.setOnItemClickListener(this);
		mTextInput.setOnTouchListener(this);
		chatListView.setOnItemClickListener(this);
		super.setListener();
	}

	// 从数据库里面查找缓存的消息
	private void getCacheMessage() {
		// Does nothing without both a conversation and a user. Otherwise the query runs on the
		// ThreadManager pool, and its result, or an empty list after any error, is always posted
		// as code 1000, so chatAdapter gets built.
		if (fromChat != null && user != null) {
			try {

				ThreadManager.getInstance().addTask(new Thread() {
					@Override
					public void run() {
						try {
							List<Chat> list = DaoChat.queryAll(fromChat);
							MHandler.sendSuccessMsg(1000, list, handler);
						} catch (Exception e) {
							LogManager.e(tag, "数据库查询有问题了。。。。。。。" + e.toString());
							MHandler.sendSuccessMsg(1000, new ArrayList<Chat>(), handler);
							e.printStackTrace();
						}
						super.run();
					}
				});

			} catch (Exception e) {
				// Fallback for a failure while queueing the task; it still posts an empty list so
				// the adapter exists.
				MHandler.sendSuccessMsg(1000, new ArrayList<Chat>(), handler);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Every touch is offered to onMikeTouch first, which checks the view id itself. Returning
	 * false keeps the views' own touch handling, so the EditText still takes focus and places its
	 * cursor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		onMikeTouch(handler, v, event);
		switch (v.getId()) {
		case R.id.chatting_bottom_input_et:
			inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			mFaceContainerRoot.setVisibility(View.GONE);
			break;
		}
		return false;
	}

	/**
	 * Any click first hides the three-sound warning.
	 */
	@Override
	public void onClick(View v) {
		mThreeSoundWarnComm.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.title_contacts_back_iv:
			// Posts 1010 so commHandler hides the keyboard before the screen finishes.
			handler.sendEmptyMessage(1010);
			if (chatAdapter != null) {
				chatAdapter.onDestroy();
			}
			finish();
			break;
		case R.id.img_by_camera:
			// app.isSel blocks a second picker from opening while one is pending; onResume clears
			// it when the user returns.
			if (!app.isSel) {
				app.isSel = true;
				MediaManager.getPhotoFromCamera(this);
			}
			break;
		case R.id.img_by_gallery:
			if (!app.isSel) {
				app.isSel = true;
				MediaManager.getPhotoFromAlbum(this);
			}
			break;
		// Restores the idle bottom bar: camera, mike and edit controls shown, image-source row
		// hidden.
		case R.id.chatting_bottom_cancle_rl:
			chatLeftCamera.setVisibility(View.VISIBLE);
			mRedMikeinComm.setVisibility(View.VISIBLE);
			mRedMikeoutComm.setVisibility(View.VISIBLE);
			chatRightEdit.setVisibility(View.VISIBLE);
			chatLeftRoot.setVisibility(View.GONE);
			break;
		// Switches the bottom bar to the image-source row; ignored while the mike is held or a
		// delete animation runs.
		case R.id.chatting_bottom_left_camera_rl:
			/* 如果正在长按或者正在删除语音不让他 隐藏或者出现。。。 */
			if (isDeleteingComm || isTouchingComm)
				return;
			chatRightEdit.setVisibility(View.INVISIBLE);
			chatLeftCamera.setVisibility(View.GONE);
			mRedMikeinComm.setVisibility(View.GONE);
			mRedMikeoutComm.setVisibility(View.GONE);
			chatLeftRoot.setVisibility(View.VISIBLE);
			chatRightRoot.setVisibility(View.GONE);
			break;
		// Switches to the text bar and toggles the soft keyboard; it is guarded the same way as
		// the camera control.
		case R.id.chatting_bottom_right_edit_rl:
			/* 如果正在长按或者正在删除语音不让他 隐藏或者出现。。。 */
			if (isDeleteingComm || isTouchingComm)
				return;
			chatLeftCamera.setVisibility(View.GONE);
			chatRightEdit.setVisibility(View.INVISIBLE);
			mRedMikeinComm.setVisibility(View.GONE);
			mRedMikeoutComm.setVisibility(View.GONE);
			chatRightRoot.setVisibility(View.VISIBLE);
			chatLeftRoot.setVisibility(View.GONE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			break;
		case R.id.chatting_bottom_face_iv:
			if (rightCancle.isShown()) {
				// 隐藏小键盘后切换表情区域的显示
				handler.sendEmptyMessage(1010);
				MHandler.sendDelayedMsg(1013, null, handler, 150);
			}
			break;
		// Sends the input as a text message; an empty result from TextManager.getStringByET sends
		// nothing.
		case R.id.chatting_bottom_text_iv: {
			String content = TextManager.getStringByET(mTextInput);
			if (!TextUtils.isEmpty(content)) {
				Chat chat = new Chat();
				chat.setMsgType(Chat.TYPE_TEXT);
				chat.setMsgContent(content);
				sendMessage(chat);
			}
			break;
		}
		// Closes the text bar and emoji panel, restores the idle controls, refocuses the input and
		// hides the keyboard through code 1010.
		case R.id.chatting_bottom_right_cancle_rl:
			chatRightRoot.setVisibility(View.GONE);
			chatRightEdit.setVisibility(View.VISIBLE);
			mRedMikeinComm.setVisibility(View.VISIBLE);
			mRedMikeoutComm.setVisibility(View.VISIBLE);
			chatLeftCamera.setVisibility(View.VISIBLE);
			System.out.println("=点击取消==" + mFaceContainerRoot.isShown());
			if (mFaceContainerRoot.isShown()) {
				mFaceContainerRoot.setVisibility(View.GONE);
			}
			mTextInput.setFocusable(true);
			mTextInput.setFocusableInTouchMode(true);
			mTextInput.requestFocus();
			mTextInput.requestFocusFromTouch();
			handler.sendEmptyMessage(1010);
			break;
		case R.id.delete_face:
			UIManager.deleteFaceOnEt(mTextInput);
			break;
		// Cancel after the preview still sends the recording, using the lady variant as its magic
		// type; the other three buttons pass their own view id as the magic type that MsgThread
		// later hands to MediaManager.magicSound.
		case R.id.record_success_cancle_iv:// 试听后点击了取消按钮
		case R.id.record_success_lady_iv:// 试听含点击了女神按钮
		case R.id.record_success_baby_iv:
		case R.id.record_success_gentleman_iv: {
			Chat chat = new Chat();
			int id = v.getId();
			if (id == R.id.record_success_cancle_iv) {
				chat.setMagicType(R.id.record_success_lady_iv);
			} else {
				chat.setMagicType(id);
			}
			chat.setMsgType(Chat.TYPE_SOUND);
			sendMessage(chat);
			// The chat is queued before the hide animation starts, so sending does not wait for
			// the panel to close.
			commSelMagicSound(v, chatListView, chatLeftCamera, chatRightEdit);
			break;
		}
		}
	}

	/**
	 * Clears the picker guard set in onClick when a camera or album screen returns here.
	 */
	@Override
	protected void onResume() {
		app.isSel = false;
		super.onResume();
	}

	/**
	 * Releases what init and findViews acquired: both receivers, the adapter, and the
	 * VelocityTracker, which is nulled after recycling. It also clears app.fromChat set in init.
	 */
	@Override
	protected void onDestroy() {
		System.out.println("onDestroy==============");
		unregisterReceiver(newMsgReceiver);
		unregisterReceiver(freshReceiver);
		if (chatAdapter != null) {
			chatAdapter.onDestroy();
		}
		if (velocityTrackerComm != null) {
			velocityTrackerComm.recycle();
			velocityTrackerComm = null;
		}
		app.fromChat = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Back first closes an open emoji panel and leaves the screen only when the panel is hidden.
	 * The adapter's onDestroy runs in both cases, even when the screen stays.
	 */
	@Override
	public void onBackPressed() {
		if (chatAdapter != null) {
			chatAdapter.onDestroy();
		}
		if (mFaceContainerRoot.isShown()) {
			mFaceContainerRoot.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
		System.gc();
	}

	/**
	 * Camera and album results go to MediaManager with fromChat attached; when data is null, an
	 * empty Intent is used so the extra can still be added.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ConstantManager.REQUEST_PHOTO_CAMERA:
		case ConstantManager.REQUEST_PHOTO_ALBUM:
			Intent da = new Intent();
			if (data != null)
				da = data;
			da.putExtra("chat", fromChat);
			MediaManager.onActivityResult(this, requestCode, resultCode, da);
			break;
		case ConstantManager.REQUEST_CODE_TO_SHOW_IMG:
			// Returning from the full image view only needs a redraw.
			chatAdapter.notifyDataSetChanged();
			break;
		case ConstantManager.REQUEST_CODE_SEL_IMG:
			if (data != null) {
				Chat newChat = (Chat) data.getSerializableExtra("chat");
				// For an image with sound, the message sent is backChat from
				// NEW_MSG_FROM_SEL_PHOTO, given the magic type the picker screen returned.
				if (newChat.getMsgType() == Chat.TYPE_IMG_AND_SOUND) {
					// 重新发送变音
					backChat.setMagicType(newChat.getMagicType());
					sendMessage(backChat);
				} else {
					sendMessage(newChat);
				}
			}
			break;
		}
	}

	/**
	 * Clears the input, frees the previous emoji bitmap, then stamps and shows the chat before
	 * queueing it. An image-and-sound message is queued with its ready variant from magicFiles, or
	 * is parked in waitSendSound when that variant is not there yet.
	 */
	private synchronized void sendMessage(Chat chat) {
		if (fromChat == null || user == null)
			return;
		mTextInput.setText("");
		if (faceBitmap != null && !faceBitmap.isRecycled()) {
			faceBitmap.recycle();
			faceBitmap = null;
		}
		onPreparedSendMsg(chat);
		if (chat.getMsgType() == Chat.TYPE_IMG_AND_SOUND) {
			File file = magicFiles.get(chat.getMagicType());
			if (file == null) {
				waitSendSound.put(chat.getMsgId(), chat);
			} else {
				put(new MsgThread(chat, file));
			}
		} else {
			put(new MsgThread(chat));
		}
	}

	/**
	 * Fills sender fields from user and receiver fields from fromChat, marks the chat as sending
	 * and appends it to the list. The id is the current time in milliseconds as a string, e.g.
	 * "1500000000123", and the timestamp comes from a separate clock read.
	 */
	private synchronized void onPreparedSendMsg(Chat chat) {

		chat.setMsgId(String.valueOf(System.currentTimeMillis()));
		chat.setMsgRole(Chat.ME);
		chat.setUserId(user.userId);
		chat.setSenderName(user.userName);
		chat.setSenderPhone(user.userPhone);
		chat.setReceiverName(fromChat.getReceiverName());
		chat.setReceiverRole(fromChat.getReceiverRole());
		chat.setReceiverId(fromChat.getReceiverId());
		chat.setReceiverPhone(fromChat.getReceiverPhone());
		chat.setFriendRelationId(fromChat.getFriendRelationId());
		chat.setFriendName(fromChat.getFriendName());
		chat.setOriginatorID(fromChat.getOriginatorID());
		chat.setTimestamp(System.currentTimeMillis());

		if (chat.getMsgType() == Chat.TYPE_IMG || chat.getMsgType() == Chat.TYPE_IMG_AND_SOUND) {
			String msgContentImgOriginalUrl = chat.getMsgContentImgOriginalUrl();
			chat.setMsgContentImgLocOriginalUrl("file://" + msgContentImgOriginalUrl);
			if (!TextUtils.isEmpty(msgContentImgOriginalUrl)) {
				imgFile = new File(msgContentImgOriginalUrl);
				if (imgFile != null && imgFile.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// inJustDecodeBounds reads only the image header, so the width and height are
					// stored without decoding the pixels.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
					chat.setImageHeight(opts.outHeight);
					chat.setImageWidth(opts.outWidth);
				}
			}
		}
		// A chat that already has a sound URL gets it as a local file and a duration taken from
		// the recorder time view.
		String msgContentSoundUrl = chat.getMsgContentSoundUrl();
		if (!TextUtils.isEmpty(msgContentSoundUrl)) {
			chat.setMsgContentLocSoundUrl(new File(msgContentSoundUrl));
			setSoundDuration(chat, recoredTimeComm);
		}
		if (chat.getMsgType() == Chat.TYPE_SOUND) {
			setSoundDuration(chat, recoredTimeComm);
		}
		// Shown at once with a sending status; MsgThread later sets success or failure and posts
		// 1002.
		chat.setMsgStatus(Chat.STATUS_SEND_ING);
		chatAdapter.addChatMsg(chat);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(chatAdapter.getCount() - 1);
	}

	/**
	 * Handles the new-message broadcast by the kind given in new_msg_from.
	 */
	private class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int key = intent.getIntExtra("new_msg_from", -1);
			switch (key) {
			case NEW_MSG_FROM_SEL_PHOTO:
				backChat = (Chat) intent.getSerializableExtra("chat");
				// The picked photo's sound is converted into all three variants; the chosen one is
				// sent later, either from onActivityResult or by magicOne through code 1002.
				magicAll(backChat, new File(backChat.getMsgContentSoundUrl()));
				break;
			case NEW_MSG_FROM_FRESH_FROM_CHAT:
				// fromChat来自列表，有可能是缓存，需要及时更新好友id 和 关系id
				Chat updateFromChat = (Chat) intent.getSerializableExtra("updateFromChat");
				// Fills the relation and receiver ids only for the same phone number, and only
				// while fromChat still has relation id 0.
				if (updateFromChat != null
						&& updateFromChat.getReceiverPhone().equals(fromChat.getReceiverPhone())) {
					if (fromChat.getFriendRelationId() == 0) {
						fromChat.setFriendRelationId(updateFromChat.getFriendRelationId());
						fromChat.setReceiverId(updateFromChat.getReceiverId());
					}
				}
				break;
			case NEW_MSG_FROM_NEW_MSG:
				Chat chat = (Chat) intent.getSerializableExtra("newMsg");
				if (chat != null) {
					// The existing list is checked with Chat equality, so a message already shown
					// is not added twice.
					List<Chat> list = chatAdapter.getList();
					// 防止重复显示同一条消息。
					if (list.contains(chat))
						return;
					String path = chat.getMsgContentLocSoundUrl();
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file != null && file.exists()) {
							// MediaPlayer.create returns null when the file cannot be prepared, so
							// the real duration is set only on success and the player is released
							// at once.
							MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
							if (mp != null) {
								chat.setSoundDurationReal(mp.getDuration());
								mp.release();
							}
						}
					}
					// Incoming messages are added, scrolled to, and saved both as the
					// conversation's last chat and in the message table.
					chatAdapter.addChatMsg(chat);
					chatListView.setSelection(chatAdapter.getCount() - 1);
					DaoLastChat.save(context, chat, false);
					DaoChat.save(ChattingActivity.this, chat);
				}
				break;
			case NEW_MSG_FROM_READ:
				freshViewByMsgId(intent);
				break;
			default:
				LogManager.e(tag, "新消息这个反馈有点问题了。。。。。。。。。");
				break;
			}
		}
	}

	/**
	 * Any broadcast on the fresh action reloads the whole history and rebuilds the adapter through
	 * code 1000.
	 */
	private class FreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getCacheMessage();
		}
	}

	/**
	 * The probe chat holds only msgId, so contains depends on Chat equality matching by id. The
	 * loop then finds the real instance, stamps the read time with the local clock and redraws
	 * once.
	 */
	private synchronized void freshViewByMsgId(Intent intent) {
		List<Chat> chats = chatAdapter.getList();
		String msgId = intent.getStringExtra("msgId");
		Chat chat = new Chat();
		chat.setMsgId(msgId);
		if (chats.contains(chat)) {
			for (Chat c : chats) {
				if (c.getMsgId().equals(msgId)) {
					c.setReceiverReadTime(System.currentTimeMillis());
					chatAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	// ==============================================================变音开始
	private void commSelMagicSound(View v, final ListView chatListView, final View left, final View right) {
		// Plays the hide animations for the three voice buttons and disables clicks on all four
		// until the gentleman animation ends. Only that animation's listener restores the bottom
		// bar, re-enables the mike and clears the recording views.
		chatListView.setEnabled(true);
		mSoundCancleComm.setClickable(false);// 防止多次点击。。
		mSoundBabyComm.setClickable(false);
		mSoundLadyComm.setClickable(false);
		mSoundGentlemanComm.setClickable(false);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_gentleman);
		mSoundGentlemanComm.startAnimation(animation);
		mSoundBabyComm.startAnimation(AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_baby));
		mSoundLadyComm.startAnimation(AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_lady));
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.record_success_baby_tv).setVisibility(View.GONE);
				findViewById(R.id.record_success_gentleman_tv).setVisibility(View.GONE);
				findViewById(R.id.record_success_lady_tv).setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
				mSoundCancleComm.setClickable(true);// 恢复点击。。
				mSoundBabyComm.setClickable(true);
				mSoundLadyComm.setClickable(true);
				mSoundGentlemanComm.setClickable(true);
				mRedMikeoutComm.setEnabled(true);
				mRecordingComm.setVisibility(View.GONE);
				mSoundProgressArcComm.removeAllViews();
				recordSuccessViewComm.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Handles press, move and release on the mike. It is ignored while the preview panel is
	 * showing or before the history load has created chatAdapter.
	 */
	public void onMikeTouch(final Handler handler, View v, MotionEvent event) {
		if (recordSuccessViewComm.isShown() || chatAdapter == null)// 聊天记录还没加载完
			return;
		if (mThreeSoundWarnComm.isShown()) {
			mThreeSoundWarnComm.setVisibility(View.GONE);
		}
		switch (v.getId()) {
		case R.id.chatting_bottom_mike_out_iv:
			switch (event.getAction()) {
			// Press: stops any playing message, hides the other controls, starts a new recording
			// and installs a fresh SoundProgressArc that reports to handler.
			case MotionEvent.ACTION_DOWN:
				chatListView.setEnabled(false);
				chatAdapter.burnCurrPlayingChat();
				stopSoundIsPlay();// 停止播放
				// 如果已经是发送声音之后出现的试听界面则return
				if (recordSuccessViewComm.isShown())
					return;
				isTouchingComm = true;
				isDeleteingComm = false;
				chatAdapter.setTouchingComm(isTouchingComm);
				chatLeftCamera.setVisibility(View.GONE);
				chatRightEdit.setVisibility(View.INVISIBLE);
				chatLeftCamera.setClickable(false);
				chatRightEdit.setClickable(false);
				chatRightRoot.setVisibility(View.GONE);
				chatLeftRoot.setVisibility(View.GONE);
				startAnimation(mRedMikeoutComm, mUpSlideCanleSoundWarnComm, rightSoundWaveAniDrawComm,
						leftsoundWaveAniDrawComm, recordingMikeAniComm);
				downEventTimeComm = event.getEventTime();
				// Stays at the time of the first press for the life of the activity.
				if (firstDownTimeComm == 0) {
					firstDownTimeComm = downEventTimeComm;
				}

				recorderAudioFileComm = MediaManager.startRecorder();
				mRecordingComm.setVisibility(View.VISIBLE);
				mSoundProgressArcComm.removeAllViews();
				soundProgressArcComm = new SoundProgressArc(this);
				soundProgressArcComm.setHandler(handler);
				mSoundProgressArcComm.addView(soundProgressArcComm);
				mUpSlideCanleSoundWarnComm.setVisibility(View.VISIBLE);
				rightWaveComm.setVisibility(View.VISIBLE);
				leftWaveComm.setVisibility(View.VISIBLE);
				recoredTimeComm.setVisibility(View.GONE);
				recoredMikeComm.setVisibility(View.VISIBLE);
				chatRightRoot.setVisibility(View.GONE);
				chatLeftRoot.setVisibility(View.GONE);
				System.out.println("按下去了。。。。。。。。。");
				break;
			case MotionEvent.ACTION_UP:
				System.out.println("抬起来了。。。。。。。。");
				isTouchingComm = false;
				chatAdapter.setTouchingComm(isTouchingComm);
				chatLeftCamera.setClickable(true);
				chatRightEdit.setClickable(true);
				chatListView.setEnabled(true);
				actionUp(handler, rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, rightWaveComm, leftWaveComm,
						recoredTimeComm, recoredMikeComm, mUpSlideCanleSoundWarnComm, soundProgressArcComm,
						mRedMikeoutComm);
				upEventTimeComm = event.getEventTime();
				// A release too soon is dropped and its file deleted. For example, a press at 5000
				// ms and a release at 5400 ms give 400 ms, which fails whenever RECORD_MIN_TIME is
				// larger; a zero duration from the arc fails as well.
				if (upEventTimeComm - downEventTimeComm < ConstantManager.RECORD_MIN_TIME || soundProgressArcComm.getSoundDuration() == 0) {
					ToastManager.show(this, R.string.toast_record_more_short);
					chatLeftCamera.setVisibility(View.VISIBLE);
					chatRightEdit.setVisibility(View.VISIBLE);
					mRecordingComm.setVisibility(View.GONE);
					mSoundProgressArcComm.removeAllViews();
					FileManager.deleteFile(recorderAudioFileComm);
					return;
				}
				// A slide-to-delete took place during this press, so the take is discarded and the
				// flag reset for the next press.
				if (isDeleteComm) {
					chatLeftCamera.setVisibility(View.VISIBLE);// 中途删除语音
					chatRightEdit.setVisibility(View.VISIBLE);
					deleteSound(mRecordingComm, mSoundProgressArcComm);
					isDeleteComm = false;
					return;
				}
				// 上面不是删除逻辑
				if (chatLeftCamera.isShown()) {
					// 出现在取消按钮状态则return
					return;
				}
				// Otherwise the list is locked and the preview panel is shown with the voice
				// choices.
				chatListView.setEnabled(false);
				recordSuccess(recordSuccessViewComm);
				break;
			case MotionEvent.ACTION_MOVE:
				if (isDeleteingComm)
					return;
				// 整体就是长按后提示界面起了变化，而起变换的标准就是手指轨迹的Y方向跟速度。。。
				velocityTrackerComm.addMovement(event);
				// computeCurrentVelocity(1) gives pixels per millisecond, so the speed test below
				// needs at least 2 px/ms downward.
				velocityTrackerComm.computeCurrentVelocity(1);
				int screenHeight = UIManager.getScreenHeight(ChattingActivity.this);
				float rawY = event.getRawY();
				// Delete starts when the finger is in the top three quarters of the screen, e.g.
				// above y = 1440 on a 1920-pixel screen, or has jumped over 300 px down since the
				// last move at 2 px/ms or more.
				if (rawY < 0.75 * screenHeight
						|| rawY - lastRawYComm > 300 && velocityTrackerComm.getYVelocity() >= 2) {
					// Skipped when the idle bar is already back, which means the recording has
					// ended.
					if (chatLeftCamera.isShown())
						return;
					// Both flags are set; further moves are ignored until the 1008 animation end
					// clears isDeleteingComm.
					isDeleteingComm = true;
					isDeleteComm = true;// 告诉方法体需删除语音
					mRedMikeinComm.setVisibility(View.VISIBLE);
					mRedMikeinComm.startAnimation(deleteRecordAniComm);
					deleteRecordAniComm.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Posts 1001 with false so commHandler removes any pending completion
							// message for this take.
							MHandler.sendSuccessMsg(1001, false, handler);
							mRedMikeoutComm.setVisibility(View.INVISIBLE);
							try {
								// Blocks the main thread for 100 ms inside the animation callback
								// before the trash appears.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mTrashComm.startAnimation(showTrashAniComm);
							mTrashComm.setVisibility(View.VISIBLE);
							showTrashAniComm.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mTrashComm.setVisibility(View.VISIBLE);
									trashOpenAniDrawComm.start();
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Swaps the trash to its closing frames, and 100 ms later code 1008
							// stops them and hides the trash.
							mTrashComm.setBackgroundResource(R.anim.trash_closed);
							AnimationDrawable closedAniDraw = (AnimationDrawable) mTrashComm.getBackground();
							closedAniDraw.start();
							Message msg = handler.obtainMessage(1008, closedAniDraw);
							handler.sendMessageDelayed(msg, 100);
						}
					});
				}
				// Updated on every move, so the 300 px jump is measured between consecutive
				// events.
				lastRawYComm = rawY;
				break;
			}
			break;
		}
	}

	/**
	 * Handles the recorder and keyboard codes; handler calls it for every message before its own
	 * switch.
	 */
	public void commHandler(Message msg, final Handler handler, Context context) {
		switch (msg.what) {
		case 1001:// 中间部分，两边部分要停掉，已经前面动画
			// True runs the completed-recording path: it hides the recording views, shows the
			// time, fills the arc and opens the preview with the mike disabled. False only removes
			// queued 1001 messages.
			boolean flag = (Boolean) msg.obj;
			if (flag) {// 录音成功后的抬起
				hideRcordView(rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, rightWaveComm, leftWaveComm,
						recoredTimeComm, recoredMikeComm, mUpSlideCanleSoundWarnComm, soundProgressArcComm,
						mRedMikeoutComm);
				setRecoredTime(soundProgressArcComm, recoredTimeComm);
				soundProgressArcComm.setSweepAngle(360);// 判断的标准就是- -
				recordSuccess(recordSuccessViewComm);
				mRedMikeoutComm.setEnabled(false);// 防止多次点击。。
				recordSuccessChat = new Chat();
				isTouchingComm = false;
				chatAdapter.setTouchingComm(isTouchingComm);
				chatLeftCamera.setClickable(true);
				chatRightEdit.setClickable(true);
			} else {
				handler.removeMessages(1001);// 长按抬起事件为手动抬起
			}
			break;
		case 1005:// 删除语音，删除状态
			mTrashComm.setVisibility(View.VISIBLE);
			trashOpenAniDrawComm.start();
			break;
		case 1007:
			mRedMikeoutComm.setVisibility(View.VISIBLE);
			mTrashComm.setVisibility(View.GONE);
			trashOpenAniDrawComm.stop();
			mRedMikeinComm.setVisibility(View.GONE);
			break;
		// Stops the closing frames, restores the open background and plays the hide animation; its
		// end resets the bar, deletes the recording and clears both delete flags.
		case 1008:
			final AnimationDrawable closedAniDraw = (AnimationDrawable) msg.obj;
			closedAniDraw.stop();
			mTrashComm.setBackgroundResource(R.anim.trash_open);
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.trash_hide);
			mTrashComm.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mRedMikeoutComm.setVisibility(View.VISIBLE);
					mTrashComm.setVisibility(View.GONE);
					trashOpenAniDrawComm.stop();
					mRedMikeinComm.setVisibility(View.GONE);
					chatLeftCamera.setClickable(true);
					chatRightEdit.setClickable(true);
					actionUp(handler, rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, rightWaveComm,
							leftWaveComm, recoredTimeComm, recoredMikeComm, mUpSlideCanleSoundWarnComm,
							soundProgressArcComm, mRedMikeoutComm);
					chatLeftCamera.setVisibility(View.VISIBLE);
					chatRightEdit.setVisibility(View.VISIBLE);
					deleteSound(mRecordingComm, mSoundProgressArcComm);
					isDeleteComm = false;
					isDeleteingComm = false;
				}
			});
			break;
		case 1009:// 三条限制的清除
			mThreeSoundWarnComm.setVisibility(View.GONE);
			break;
		case 1010:
			UIManager.hideSoftInputIsShow(inputMethodManager, mTextInput);
			break;
		}
	}

	// ==============================================================变音结束

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps from the chat list are ignored. For an emoji grid, the drawable id under the tap is
		// decoded, scaled by MediaManager.handleFace and appended as an ImageSpan over the
		// bracketed part of its name; for "[smile]" the span covers indexes 0 to 7.
		if (parent != chatListView) {
			Integer currFace = (Integer) faceAdapter.getItem(position);
			Bitmap oldBitmap = BitmapFactory.decodeResource(getResources(), currFace);
			if (oldBitmap != null) {
				faceBitmap = MediaManager.handleFace(oldBitmap);
				if (!oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
				ImageSpan imageSpan = new ImageSpan(this, faceBitmap);
				String emojiStr = faceName.get(currFace);
				SpannableString spannableString = new SpannableString(emojiStr);
				spannableString.setSpan(imageSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mTextInput.append(spannableString);
			}
		}
	}

	// =======================变音开始
	class MsgThread extends Thread {

		/**
		 * The message this thread uploads and sends; run sets its remote URLs and status, which
		 * the list shows after code 1002.
		 */
		private Chat chat;

		/**
		 * Ready voice variant; when null, run converts the chat's local sound itself.
		 */
		private File magicFile;

		public MsgThread(Chat chat) {
			this.chat = chat;
		}

		public MsgThread(Chat chat, File magicFile) {
			this.chat = chat;
			this.magicFile = magicFile;
		}

		/**
		 * Run by the SendMessageThread queue worker rather than started here. It saves the last
		 * chat before sending, and the full chat only after the status is known, so the stored row
		 * holds the final status.
		 */
		@Override
		public void run() {
			if (chat.getMsgType() == Chat.TYPE_IMG || chat.getMsgType() == Chat.TYPE_IMG_AND_SOUND) {
				// 用这条消息自己的图片和录音，imgFile 可能已被后发的消息改掉
				File magicSoundFile = magicFile;
				String pathSound = chat.getMsgContentLocSoundUrl();
				if (magicSoundFile == null && !TextUtils.isEmpty(pathSound)) {
					magicSoundFile = MediaManager.magicSound(new File(pathSound), ChattingActivity.this, chat.getMagicType());
				}
				if (magicSoundFile != null) {
					chat.setMsgContentLocSoundUrl(magicSoundFile);
					setSoundDuration(chat, recoredTimeComm);
				}
				Map<Integer, String> urls = DataService.upload(ChattingActivity.this, chat,
						new File(chat.getMsgContentImgOriginalUrl()), magicSoundFile);
				chat.setMsgContentImgOriginalUrl(urls.get(DataService.FILE_TYPE_IMG_ORIGINAL));
				chat.setMsgContentImgCutdownUrl(urls.get(DataService.FILE_TYPE_IMG_CUTDOWN));
				chat.setMsgContentSoundUrl(urls.get(DataService.FILE_TYPE_SOUND));
			}
			if (chat.getMsgType() == Chat.TYPE_SOUND) {
				// Converts recorderAudioFileComm as it is when this thread runs, using the chat's
				// magic type.
				File magicSoundFile = MediaManager.magicSound(recorderAudioFileComm, ChattingActivity.this,
						chat.getMagicType());
				Map<Integer, String> urls = DataService.upload(ChattingActivity.this, chat, null, magicSoundFile);
				chat.setMsgContentSoundUrl(urls.get(DataService.FILE_TYPE_SOUND));
				chat.setMsgContentLocSoundUrl(magicSoundFile);
				if (magicSoundFile != null && magicSoundFile.exists()) {
					MediaPlayer mp = MediaPlayer.create(ChattingActivity.this, Uri.fromFile(magicSoundFile));
					if (mp != null) {
						chat.setSoundDurationReal(mp.getDuration());
						mp.release();
					}
				}
			}
			DaoLastChat.save(ChattingActivity.this, chat, true);
			String packId = xmppManager.sendMessage(chat, user, ChatReceiver.TYPE_NEW_MSG);
			if (!TextUtils.isEmpty(packId)) {
				chat.setMsgStatus(Chat.STATUS_SEND_SUCCESS);
				MHandler.sendSuccessMsg(1002, chat, handler);// 发送成功则修改发送成功图标消失
			} else {
				chat.setMsgStatus(Chat.STATUS_SEND_FAIL);
				MHandler.sendSuccessMsg(1002, chat, handler);// 提示重新发送
			}
			DaoChat.save(ChattingActivity.this, chat);
			super.run();
		}
	}

	/**
	 * Runs on a pool thread. The map key is the number between the last '_' and the last '.' of
	 * the produced file name, so a name ending in "_42.amr" gives key 42.
	 */
	private void magicOne(int type, Chat chat, File soundFile) {
		File file = MediaManager.magicSound(soundFile, this, type);
		String str = file.getName();
		String strNumber = str.substring(str.lastIndexOf("_") + 1, str.lastIndexOf("."));
		System.out.println("=================" + Integer.parseInt(strNumber));
		magicFiles.put(Integer.parseInt(strNumber), file);
		System.out.println(" 结束变音=================" + magicFiles.toString());

		// Only the variant whose type equals the magic type already chosen on the chat is posted
		// as 1012 for sending; a magic type of 0 sends nothing from here.
		if (chat.getMagicType() != 0 && chat.getMagicType() == type) {
			chat.setMagicType(type);
			Object[] obj = new Object[] { chat, magicFiles.get(type) };
			MHandler.sendSuccessMsg(1012, obj, handler);
		}
	}

	/**
	 * Gives the chat an id and a default TYPE_SOUND when they are missing, and shows it now unless
	 * it is image-and-sound, which sendMessage shows later. It then starts three conversions on
	 * the pool, replacing magicFiles so that variants from an earlier call are dropped.
	 */
	private void magicAll(final Chat chat, final File soundFile) {
		if (TextUtils.isEmpty(chat.getMsgId()))
			chat.setMsgId(String.valueOf(System.currentTimeMillis()));
		if (chat.getMsgType() == 0)
			chat.setMsgType(Chat.TYPE_SOUND);
		if (chat.getMsgType() != Chat.TYPE_IMG_AND_SOUND) {
			onPreparedSendMsg(chat);
		}
		magicFiles = Collections.synchronizedMap(new HashMap<Integer, File>());// 三个变音线程同时写入
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				magicOne(R.id.record_success_lady_iv, chat, soundFile);
				super.run();
			}
		});
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				magicOne(R.id.record_success_gentleman_iv, chat, soundFile);
				super.run();
			}
		});
		ThreadManager.getInstance().addTask(new Thread() {
			public void run() {
				magicOne(R.id.record_success_baby_iv, chat, soundFile);
				super.run();
			}
		});
		System.out.println("= =====" + magicFiles.toString());
	}

	// =======================变音结束

	private void stopSoundIsPlay() {
		// Resets the adapter's player views only when its player is actually playing.
		final MediaPlayer mp = chatAdapter.getMediaplayer();
		if (mp != null) {
			if (mp.isPlaying()) {
				chatAdapter.mediaPlayerReset(chatAdapter.getCurrPlayingIcon(), chatAdapter.getCurrProgressBar(),
						false);
			}
		}
	}

	/**
	 * Hands the thread to SendMessageThread's blocking queue, which may wait if the queue is
	 * bounded and full; any exception is only printed and the message is not queued.
	 */
	private void put(Thread t) {
		try {
			SendMessageThread.getBlockingQueue().put(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drives a message's play progress while its player plays. Every 10 ms it adds 13 to a
	 * counter, so one second gives about 1300, and it publishes 0 when playback stops.
	 */
	class MyAsyncTask extends AsyncTask<Void, Integer, Void> {

		private MediaPlayer mp;
		private Chat chat;
		private int position;
		/**
		 * Index of a removed row reported through change; 0 means no removal is pending.
		 */
		private int changePosition;

		public MyAsyncTask(MediaPlayer mp, Chat chat, int position) {
			this.mp = mp;
			this.chat = chat;
			this.position = position;
		}

		public void setChangePosition(int changePosition) {
			this.changePosition = changePosition;
		}

		@Override
		protected Void doInBackground(Void... params) {

			int i = 0;

			while (mp.isPlaying()) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				i += 13;
				publishProgress(i);
			}
			publishProgress(0);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			chat.setCurrentPosition(progress[0]);
			// UI更新：可以是自定义的进度Bar，也可以是系统自带的
			if (changePosition != 0 && changePosition < position) {
				// A row before the playing one was removed, so its index moves up by one, e.g. row
				// 10 becomes 9 after row 4 goes; clearing the flag keeps the shift to one.
				changePosition = 0;
				position -= 1;
			}
			updateProgressPartly(chat, position);
		}
	}

	/**
	 * Each call starts a new task and replaces the reference; an earlier task keeps running until
	 * its own player stops.
	 */
	@Override
	public void startProgress(final Chat chat, MediaPlayer mp, int position, Handler handler) {
		myAsyncTask = new MyAsyncTask(mp, chat, position);
		myAsyncTask.execute();
	}

	/**
	 * Forwards a row removal to the current progress task, if one has been started.
	 */
	@Override
	public void change(int changePosition) {
		if (myAsyncTask != null) {
			myAsyncTask.setChangePosition(changePosition);
		}
	}

	/**
	 * Updates only the on-screen row. The child index is the position minus the first visible one,
	 * e.g. row 12 with row 8 first gives child 4; rows scrolled off return no child and are
	 * skipped, and a row outside the visible range is set to 0.
	 */
	private void updateProgressPartly(Chat chat, int position) {
		int firstVisiblePosition = chatListView.getFirstVisiblePosition();
		// 获取视图中最后一个Item的位置。
		int lastVisiblePosition = chatListView.getLastVisiblePosition();
		View view = chatListView.getChildAt(position - firstVisiblePosition);
		if (view != null && view.getTag() instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) view.getTag();
			ProgressBar progressBar;
			if (chat.getMsgRole() == Chat.ME) {
				progressBar = holder.rightContentPlayProgress;
			} else {
				progressBar = holder.leftContentPlayProgress;
			}
			if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
				progressBar.setProgress((int) chat.getCurrentPosition());
			} else {
				progressBar.setProgress(0);
			}
		}
	}

}
