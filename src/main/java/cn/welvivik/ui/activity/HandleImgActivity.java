/*
 * Shows a picked image and lets the user add either typed text or a held-down voice recording with
 * a voice-change choice, then either posts the result as an article or hands it back to the chat
 * that opened the screen. init turns the "uri" extra into a processed image file, and the "chat"
 * extra decides the mode: null means article mode. Touches on the mike button drive recording:
 * down starts it, up keeps or discards it, and a move high up the screen or a fast downward flick
 * starts the trash-and-delete animation chain. The handler receives posted messages, such as the
 * delayed 1008 step and the background send's 1000, and passes every one to commHandler. Local
 * image and audio files are deleted on close only in article mode.
 */
package cn.welvivik.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.FileManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.view.SoundProgressArc;

import java.io.File;

/**
 * 裁剪 图片的 界面；
 * 可 语音；
 */
public class HandleImgActivity extends RecorderBaseActivity implements View.OnTouchListener, View.OnClickListener {

    private static final String tag = "HandleImgActivity";
    /**
     * Key handed to threeSoundWarn in findViews together with the hint TextView and the handler.
     */
    public static final String HANDLE_IMG_SOUND_WARN_TOTAL = "HANDLE_IMG_SOUND_WARN_TOTAL";

    //头部
    private ImageView handleLeftCancle;
    private ImageView handleRightSure;
    private TextView title;
    //图片
    private ImageView mImg;
    //输入框
    private EditText input;
    //語音相關；
    private File recorderAudioFileComm;
    /**
     * Press start time from MotionEvent.getEventTime; on ACTION_UP the gap to upEventTimeComm is
     * checked against RECORD_MIN_TIME.
     */
    private long downEventTimeComm;
    private long upEventTimeComm;
    /**
     * Set when a move starts the delete animation; ACTION_UP then resets the recording instead of
     * finishing it, and clears the flag.
     */
    private boolean isDeleteComm;
    private boolean isTouchingComm;
    /**
     * Blocks further ACTION_MOVE handling once a delete has started, so the trash animation chain
     * runs once per press; reset on ACTION_DOWN and when the 1008 hide animation ends.
     */
    private boolean isDeleteingComm;
    /**
     * Zero means unset; only the first press of this screen's life stores its time here.
     */
    private long firstDownTimeComm;
  //下部
    private ImageView mRedMikeinComm;//进入删除图标
    private ImageView mRedMikeoutComm;//出删除图标
    private View mSoundCancleComm;//取消按钮
    /**
     * Holds a view id of the chosen voice button rather than a separate code; it goes to
     * MediaManager.magicSoundArticle in article mode and to Chat.setMagicType in chat mode.
     */
    public int magicSoundType;//变声的类型；
    private View mSoundGentlemanComm;
    private View mSoundLadyComm;
    private View mSoundBabyComm;

    /**录音框部分 开始**/
    private FrameLayout mSoundProgressArcComm;
    private SoundProgressArc soundProgressArcComm;
    private TextView mUpSlideCanleSoundWarnComm;//上滑删除提示
    private TextView mThreeSoundWarnComm;// 3次启用语音提示；
    private ImageView rightWaveComm;
    private ImageView leftWaveComm;
    private ImageView recoredMikeComm;
    private AnimationDrawable rightSoundWaveAniDrawComm; // 声波动画 （右）
    private AnimationDrawable leftsoundWaveAniDrawComm; //声波动画（左）
    private TextView recoredTimeComm;
    private ImageView mTrashComm;//删除;
    private AnimationDrawable trashOpenAniDrawComm;
    private Animation showTrashAniComm;
    private Animation deleteRecordAniComm;
    private Animation recordingMikeAniComm;
    /**
     * Obtained once in findViews and recycled in releaseResources, which then nulls it.
     */
    private VelocityTracker velocityTrackerComm; //速率检测器；检测下滑上滑的快慢-》执行相对应的动画
    /**
     * Starts at 0 and is not reset on ACTION_DOWN, so a press's first move is compared with the
     * last Y of the previous press, or with 0.
     */
    private float lastRawYComm;
    /**录音框结束（录完音）部分**/
    private View mRecordingComm;
    private RelativeLayout recordSuccessViewComm;

    //数据部分
    public File currImgFile;
    /**
     * Built by makeChat when a recording finishes (sendFinishBroadcast) or at send time, and
     * returned to the caller under the "chat" extra.
     */
    public Chat backChat;
    /**
     * Chat from the "chat" extra; when null the screen posts an article and deletes its files on
     * close, otherwise it returns a Chat and keeps them.
     */
    private Chat fromChat;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_handle_img);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void findViews() {
        mSoundCancleComm = findViewById(R.id.record_success_cancle_iv);
        mSoundGentlemanComm = findViewById(R.id.record_success_gentleman_iv);
        mSoundLadyComm = findViewById(R.id.record_success_lady_iv);
        mSoundBabyComm = findViewById(R.id.record_success_baby_iv);
        mRecordingComm = findViewById(R.id.chatting_recording_arc_root);
        recordSuccessViewComm = (RelativeLayout) findViewById(R.id.record_success_root);
        mSoundProgressArcComm = (FrameLayout) findViewById(R.id.chatting_sound_progress);  //声波半径框架
        rightWaveComm = (ImageView) findViewById(R.id.chatting_recording_sound_wave_right_iv); // 声波（右）
        leftWaveComm = (ImageView) findViewById(R.id.chatting_recording_sound_wave_left_iv);  // 声波（左）
        recoredMikeComm = (ImageView) findViewById(R.id.chatting_recording_sound_iv);// 正在录制 麦克风 图标
        mRedMikeoutComm = (ImageView) findViewById(R.id.chatting_bottom_mike_out_iv);
        mRedMikeinComm = (ImageView) findViewById(R.id.chatting_bottom_mike_in_iv);
        mTrashComm = (ImageView) findViewById(R.id.chatting_bottom_mike_trash_iv);//删除图标
        recoredTimeComm = (TextView) findViewById(R.id.chatting_recording_sound_time_tv);
        mUpSlideCanleSoundWarnComm = (TextView) findViewById(R.id.chatting_bottom_mike_warn_tv);
        mThreeSoundWarnComm = (TextView) findViewById(R.id.chatting_bottom_sound_warn_tv); 

        // These casts need the backgrounds of the two wave views and the trash view to be
        // animation-list drawables, or findViews throws ClassCastException.
        rightSoundWaveAniDrawComm = (AnimationDrawable) rightWaveComm.getBackground();
        leftsoundWaveAniDrawComm = (AnimationDrawable) leftWaveComm.getBackground();
        trashOpenAniDrawComm = (AnimationDrawable) mTrashComm.getBackground();
        showTrashAniComm = AnimationUtils.loadAnimation(this,R.anim.trash_show);
        deleteRecordAniComm = AnimationUtils.loadAnimation(this,R.anim.delete_record);
        recordingMikeAniComm = AnimationUtils.loadAnimation(this,R.anim.recording_red_mike);
        velocityTrackerComm = VelocityTracker.obtain();
        
        
        // Message 1009 in commHandler later hides this same hint view.
        threeSoundWarn(HANDLE_IMG_SOUND_WARN_TOTAL, mThreeSoundWarnComm,handler);
        // Only the mike button gets this touch listener, and onTouch checks its id as well.
        mRedMikeoutComm.setOnTouchListener(this);
        
        
        handleLeftCancle = (ImageView) findViewById(R.id.handle_img_cancle_iv);
        handleRightSure = (ImageView) findViewById(R.id.handle_img_sure_iv);
        title = (TextView) findViewById(R.id.handle_img_title_tv);
        mImg = (ImageView) findViewById(R.id.handle_img_iv);
        input = (EditText) findViewById(R.id.handle_img_et);
        
        /**添加编辑框的事件监听，判断是录制语音还是输入文字**/
        input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing "a" gives length 1, so the mike is hidden; clearing back to length 0
				// shows it again.
				int number = s.length();
				if (number > 0) {
					input.setCursorVisible(true);
					//隐藏录音按钮
					mRedMikeoutComm.setVisibility(View.INVISIBLE);
				} else {
					input.setCursorVisible(false);
					//显示录音按钮
					mRedMikeoutComm.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        super.findViews();
    }

    @Override
    public void init() {
        Intent intent = getIntent();
        String imgUri = intent.getStringExtra("uri"); // 手机相册图片的 uri (也可能是 file://路径)
        // With no "uri" extra nothing is decoded and currImgFile stays null, but the title setup
        // below still runs.
        if(imgUri != null){
        	Cursor cursor = null;
			try {
				if(!imgUri.endsWith(".jpg")){
					//不是 .jpg 路径时，通过 query 查询真实路径;
					cursor = getContentResolver().query(Uri.parse(imgUri), new String[]{"_data"}, null, null, null);
					// A null or empty cursor leaves imgUri unchanged, so the raw uri string is
					// passed on.
					if(cursor!=null && cursor.moveToNext()){
						imgUri = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					}
				}
				if(imgUri.startsWith("file://")){
					imgUri = imgUri.substring(imgUri.indexOf("file://")+7);
				}
				// The requestCode extra, or -1 when absent, is passed on to decodeBitmap.
				currImgFile = MediaManager.decodeBitmap(this,imgUri,intent.getIntExtra("requestCode", -1));//解析图片，返回处理后的文件
				if(currImgFile != null && currImgFile.exists()){
					mImg.setImageURI(Uri.fromFile(currImgFile));
				}else{
					ToastManager.show(this, "图片解析失败，请重试");
					// finish only schedules the close, so the rest of init still runs after a
					// failed decode.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastManager.show(this, "图片解析失败，请重试");
				finish();
			}finally{
				// Runs on success, failure and exception alike, so the query cursor is always
				// closed.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

        }
        fromChat = (Chat) intent.getSerializableExtra("chat"); //从当前会话中传递过来的 Chat 参数
        if(fromChat != null){
        	// Chat mode: the title names the receiver; in article mode the title is hidden.
        	title.setText("发送到" + fromChat.getReceiverName());
        }else{
        	title.setVisibility(View.GONE);
        }

        super.init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.handle_img_cancle_iv://取消
                
                // Deletes the image and audio only in article mode and recycles the tracker; the
                // later onDestroy call finds the tracker null and skips recycling.
                releaseResources();
                
                finish();
                break;
            case R.id.handle_img_sure_iv://确定
            	sureSend();
                break;
                /**变声按钮**/
            case R.id.record_success_cancle_iv://不变
            // All four voice buttons, including the keep-voice button, fall through to the same
            // handling.
            case R.id.record_success_gentleman_iv: //绅士
            case R.id.record_success_lady_iv://萝莉
            case R.id.record_success_baby_iv:
            	//变换声音的同时，文字编辑框恢复可编辑
            	input.setEnabled(true);
            	commSelMagicSound(v, handleLeftCancle, handleRightSure);
                break;

            default:
                break;
        }
    }


	/**
	 * Article mode sends on a background thread and waits for handler message 1000 to close; chat
	 * mode builds or reuses backChat, sets the voice type, returns it with result code 4 and
	 * closes at once.
	 */
	private void sureSend() {
		Intent intent = new Intent();
        if(fromChat == null){
        	// 显示等待动画
        	new Thread(){
        		public void run(){
        			handler.sendEmptyMessage(MHandler.WHAT_LOADING);
        			File magicSoundFile = MediaManager.magicSoundArticle(recorderAudioFileComm,HandleImgActivity.this, magicSoundType);
    	        	DataService.sendArticle(handler,HandleImgActivity.this, 
    	        			user.userId, TextManager.getStringByET(input),
    	        			currImgFile, magicSoundFile);
        		}
        	}.start();
        }else{
        	// backChat is already set when a finished recording was broadcast; reusing it keeps
        	// the msgId the chat screen already received.
        	if(backChat==null){
        		backChat = makeChat();
        	}
        	backChat.setMagicType(magicSoundType);
            intent.putExtra("chat", backChat);
            intent.putExtra("tag", "图片处理界面");
            // Result code 4 with the "chat" extra is what the calling chat screen receives;
            // releaseResources keeps the files because fromChat is set.
            setResult(4, intent);
            releaseResources();
            finish();
        }
	}


	/**
	 * Builds a Chat from the current image and, when an audio file exists, from the recording too;
	 * the msgId is the current time in milliseconds as a string.
	 */
	private Chat makeChat() {
		Chat newChat = new Chat();
		newChat.setMsgContentImgOriginalUrl(currImgFile.getAbsolutePath());
		if(recorderAudioFileComm != null && recorderAudioFileComm.exists()){
			newChat.setMsgType(Chat.TYPE_IMG_AND_SOUND);
			newChat.setMsgContentSoundUrl(recorderAudioFileComm.getAbsolutePath());
			// The duration is read back from the on-screen seconds label and must be a plain
			// integer, otherwise parseInt throws NumberFormatException.
			String soundTime = recoredTimeComm.getText().toString().trim();
			if(!TextUtils.isEmpty(soundTime)){
				// A label of "7" gives a duration of 7 * 1000 = 7000.
				newChat.setSoundDuration(Integer.parseInt(soundTime)*1000);
			}
		}else{
			newChat.setMsgType(Chat.TYPE_IMG);
		}
		newChat.setMsgId(String.valueOf(System.currentTimeMillis()));
		return newChat;
	}


    /**
     * Plays hide animations on the three voice buttons; the gentleman animation's listener alone
     * drives the rest, restoring the UI and, when a recording exists, storing the choice and
     * sending.
     */
    private void commSelMagicSound(final View v, final View leftView, final View rightView) {

        //点击完成后，设置变声按钮不可点击
        mSoundCancleComm.setClickable(false);
        // Clicks are blocked while the hide animations run, so a second tap cannot start this
        // sequence again; onAnimationEnd re-enables them.
        mSoundBabyComm.setClickable(false);
        mSoundLadyComm.setClickable(false);
        mSoundGentlemanComm.setClickable(false);

        //隐藏变声选择按钮
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_gentleman);
        mSoundGentlemanComm.startAnimation(animation);
        Animation animationBaby = AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_baby);
        mSoundBabyComm.startAnimation(animationBaby);
        Animation animationLady = AnimationUtils.loadAnimation(this, R.anim.magic_sound_hide_lady);
        mSoundLadyComm.startAnimation(animationLady);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //隐藏变声选择文字
                findViewById(R.id.record_success_baby_tv).setVisibility(View.GONE);
                findViewById(R.id.record_success_gentleman_tv).setVisibility(View.GONE);
                findViewById(R.id.record_success_lady_tv).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //显示左右两边的按钮；
                leftView.setVisibility(View.VISIBLE);
                rightView.setVisibility(View.VISIBLE);
                //点击完成后，还原变声按钮可点击
                mSoundCancleComm.setClickable(true);
                mSoundBabyComm.setClickable(true);
                mSoundLadyComm.setClickable(true);
                mSoundGentlemanComm.setClickable(true);
	            // Undoes the setEnabled(false) from the 1001 time-up path.
	            mRedMikeoutComm.setEnabled(true); //发送语音，恢复语音按钮可点击
                mRecordingComm.setVisibility(View.GONE);
                mSoundProgressArcComm.removeAllViews();
                recordSuccessViewComm.setVisibility(View.GONE); //录制成功 界面 隐藏
                // With no recording file the choice only resets the UI and nothing is sent.
                if(recorderAudioFileComm != null && recorderAudioFileComm.exists()){
                    if (v.getId() == R.id.record_success_cancle_iv) {
                        // Tapping gentleman stores the gentleman button id; tapping the keep-voice
                        // button stores the lady button id.
                        magicSoundType = R.id.record_success_lady_iv;// 点击取消：默认为 R.id.record_success_lady_iv
                    } else {
                        magicSoundType = v.getId();
                    }
                    // Sending follows directly from the voice choice; in chat mode this closes the
                    // screen with the result.
                    sureSend();
                }
            }
        });
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All touch handling is skipped while the record-success panel is showing, so no new
        // recording can start until a voice is chosen.
        if (!recordSuccessViewComm.isShown()) {
            if (mThreeSoundWarnComm.isShown()) {
                mThreeSoundWarnComm.setVisibility(View.GONE);
            }
            if (v.getId() == R.id.chatting_bottom_mike_out_iv) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!recordSuccessViewComm.isShown()) {
                            isTouchingComm = true;
                            isDeleteingComm = false;
                            // The cancel button being GONE marks a recording in progress:
                            // ACTION_UP only finishes a recording while it is hidden, and
                            // ACTION_MOVE refuses to start a delete once it is shown.
                            handleLeftCancle.setVisibility(View.GONE);  //取消
                            handleRightSure.setVisibility(View.INVISIBLE); //确定  //录音时，不可以点击
                            handleLeftCancle.setClickable(false);
                            handleRightSure.setClickable(false);
                            
                            startAnimation(mRedMikeoutComm, mUpSlideCanleSoundWarnComm, rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, recordingMikeAniComm);// 录制开始时 各种动画
                            downEventTimeComm = event.getEventTime();
                            if (firstDownTimeComm == 0) {
                                firstDownTimeComm = downEventTimeComm;
                            } // 第一次按下时记录时间
                            // Each press starts a fresh recording and replaces any file reference
                            // kept from an earlier press.
                            recorderAudioFileComm = MediaManager.startRecorder();
                            
                            mRecordingComm.setVisibility(View.VISIBLE);
                            mSoundProgressArcComm.removeAllViews();
                            // A new progress arc is built for every press and given the handler so
                            // it can post messages to this screen.
                            soundProgressArcComm = new SoundProgressArc(this);
                            soundProgressArcComm.setHandler(handler);
                            mSoundProgressArcComm.addView(soundProgressArcComm);
                            mUpSlideCanleSoundWarnComm.setVisibility(View.VISIBLE);
                            rightWaveComm.setVisibility(View.VISIBLE);
                            leftWaveComm.setVisibility(View.VISIBLE);
                            recoredTimeComm.setVisibility(View.GONE);
                            recoredMikeComm.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP://松开：结束录音
                    	isTouchingComm = false;
                    	handleLeftCancle.setClickable(true);
                        handleRightSure.setClickable(true);
                        
                        
                        //停止动画，还原图片
                        actionUp(handler, rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, 
                        		rightWaveComm, leftWaveComm, recoredTimeComm, recoredMikeComm, 
                        		mUpSlideCanleSoundWarnComm, soundProgressArcComm, mRedMikeoutComm);
                        
                        // 当录音时间小于1s 不发送
                        upEventTimeComm = event.getEventTime();
                        // Both checks must pass: the press lasted at least RECORD_MIN_TIME in
                        // getEventTime milliseconds, and the arc measured a nonzero duration;
                        // otherwise the recording is discarded.
                        if (upEventTimeComm - downEventTimeComm >= ConstantManager.RECORD_MIN_TIME && soundProgressArcComm.getSoundDuration()!=0) {
                            if(isDeleteComm){
                                handleLeftCancle.setVisibility(View.VISIBLE);
                                handleRightSure.setVisibility(View.VISIBLE); //可以点击
                                // A delete flagged during the move resets the recording view here
                                // and restores the header buttons.
                                deleteSound(mRecordingComm, mSoundProgressArcComm);
                                isDeleteComm = false;
                            }else{
                            	//语音输入时，那么文字输入框不可编辑
                            	//没有 取消 按钮可见时：显示 recordSuccessView
                            	if(!handleLeftCancle.isShown()){
                            		recordSuccess(recordSuccessViewComm);
                            		input.setEnabled(false);
                            		// Also builds backChat, which sureSend then reuses.
                            		sendFinishBroadcast(); //更新会话界面
                            	}
                            }
                        } else {
                            ToastManager.show(this, R.string.toast_record_more_short);
                            handleLeftCancle.setVisibility(View.VISIBLE);
                            handleRightSure.setVisibility(View.VISIBLE);
                            mRecordingComm.setVisibility(View.GONE);
                            mSoundProgressArcComm.removeAllViews();
                            // Too-short recordings lose their audio file at once.
                            FileManager.deleteFile(recorderAudioFileComm);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!isDeleteingComm) {
                            velocityTrackerComm.addMovement(event);
                            // Units of 1 make the velocity pixels per millisecond, matching the
                            // 2.0f threshold below.
                            velocityTrackerComm.computeCurrentVelocity(1); //每毫秒的速率
                            int screenH = UIManager.getScreenHeight(this);
                            float moveY = event.getRawY();
                            // 滑到屏幕上部，或快速大幅下滑时，删除录音
                            if(moveY < 0.75 * screenH || (moveY - lastRawYComm > 300 && velocityTrackerComm.getYVelocity() >= 2.0f)){
                                // Once the cancel button is visible again, the recording is
                                // already reset, so no delete starts and lastRawYComm is not updated.
                                if(handleLeftCancle.isShown()){
                                    break;
                                }
                                // isDeleteingComm stops further moves until the delete animation
                                // chain ends; isDeleteComm tells ACTION_UP to discard.
                                isDeleteingComm = true;
                                isDeleteComm = true;
                                mRedMikeinComm.setVisibility(View.VISIBLE);
                                mRedMikeinComm.startAnimation(deleteRecordAniComm);
                                deleteRecordAniComm.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // Posts what 1001 with false, which commHandler answers by
                                        // removing queued 1001 messages.
                                        MHandler.sendSuccessMsg(1001, false, handler);
                                        mRedMikeoutComm.setVisibility(View.INVISIBLE);//出删除
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The trash slides in, then its open animation starts when
                                        // the slide ends.
                                        mTrashComm.startAnimation(showTrashAniComm);
                                        mTrashComm.setVisibility(View.VISIBLE);
                                        showTrashAniComm.setAnimationListener(new Animation.AnimationListener() {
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
                                        // Swaps to the closing animation and posts 1008 100 ms
                                        // later with that drawable, so commHandler can stop it and
                                        // hide the trash.
                                        mTrashComm.setBackgroundResource(R.anim.trash_closed);//删除闭口
                                        AnimationDrawable trashClosedAniDraw = (AnimationDrawable) mTrashComm.getBackground();
                                        trashClosedAniDraw.start();
                                        Message message = handler.obtainMessage(1008,trashClosedAniDraw);
                                        handler.sendMessageDelayed(message,100);
                                    }
                                });
                            }
                            // Updated only on moves that did not start a delete.
                            lastRawYComm = moveY;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Broadcasts the finished recording with its Chat to the receiver registered for
     * "chatting_newMsgReceiver", tagged as coming from photo selection.
     */
    private void sendFinishBroadcast() {
        Intent intent = new Intent("chatting_newMsgReceiver");
        intent.putExtra("new_msg_from", ChattingActivity.NEW_MSG_FROM_SEL_PHOTO);
        backChat = makeChat();
        intent.putExtra("chat", backChat);
        sendBroadcast(intent);
    }

    // 通用消息处理函数；
    public void commHandler(Message msg, Handler handler, Context context) { // msg.what  类型
        switch (msg.what) {
            case 1001: // 录音时间到
                /**录音结束**/
            	boolean isTimeUp = (boolean) msg.obj;
                if (isTimeUp) {
                    //消失的动画
                    hideRcordView(rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, rightWaveComm, leftWaveComm,
                            recoredTimeComm, recoredMikeComm, mUpSlideCanleSoundWarnComm, soundProgressArcComm, mRedMikeoutComm);
                    //设置录音的时间
                    setRecoredTime(soundProgressArcComm, recoredTimeComm);
                    //设置录音圆环转动的角度（当前进度）
                    soundProgressArcComm.setSweepAngle(360);
                    recordSuccess(recordSuccessViewComm);
                  //发送语音，设置语音按钮不可点击
                    mRedMikeoutComm.setEnabled(false);
                    isTouchingComm = false;
                   //更新会话界面
                    sendFinishBroadcast();
                } else {
                    handler.removeMessages(1001);
                }
                break;
            case 1005:
                mTrashComm.setVisibility(View.VISIBLE); // 垃圾桶 开口
                trashOpenAniDrawComm.start();
                break;
            case 1007:
                mRedMikeoutComm.setVisibility(View.VISIBLE);//出删除
                mTrashComm.setVisibility(View.GONE);//删除开口
                trashOpenAniDrawComm.stop();
                mRedMikeinComm.setVisibility(View.GONE);//入删除
                break;
            case 1008: //删除声音；
                // The obj is the closing drawable posted from the delete animation in onTouch.
                final AnimationDrawable trashClosedAniDraw = (AnimationDrawable) msg.obj;
                trashClosedAniDraw.stop();
                // Resets the trash background to the open animation so the next delete starts from
                // the open state.
                mTrashComm.setBackgroundResource(R.anim.trash_open);// 删除开口
                final Animation hideTrashAni = AnimationUtils.loadAnimation(context, R.anim.trash_hide);
                mTrashComm.startAnimation(hideTrashAni);
                hideTrashAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRedMikeoutComm.setVisibility(View.VISIBLE); //显示出 麦克风
                        mTrashComm.setVisibility(View.GONE);
                        trashOpenAniDrawComm.stop();
                        mRedMikeinComm.setVisibility(View.GONE);
                        
                        handleLeftCancle.setClickable(true);
                        handleRightSure.setClickable(true);
                        
                        //执行动画
                        actionUp(handler, rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm,
                                rightWaveComm, leftWaveComm, recoredTimeComm, recoredMikeComm,
                                mUpSlideCanleSoundWarnComm, soundProgressArcComm, mRedMikeoutComm);
                        
                        handleLeftCancle.setVisibility(View.VISIBLE);
                        handleRightSure.setVisibility(View.VISIBLE);
                        // Clearing both flags and deleting the file ends the delete; the next
                        // press starts clean.
                        deleteSound(mRecordingComm, mSoundProgressArcComm);
                        isDeleteComm = false;
                        isDeleteingComm = false;
                        FileManager.deleteFile(recorderAudioFileComm);
                    }
                });
                break;
            // Last case; no break is needed.
            case 1009: //3次提示消失
                mThreeSoundWarnComm.setVisibility(View.GONE);
        }
    }

    /**
     * Handler tied to this activity; message 1000 closes the screen after a send, and every
     * message is then also passed to commHandler.
     */
    private Handler handler = new MHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                	// 1000 ends the send path: the list screen is told to refresh and this screen
                	// closes, which runs releaseResources and deletes the local image and audio files.
                	Intent intent = new Intent("article_fragment_fresh");
                    sendBroadcast(intent);
                    finish();
            }
            // Runs for every message, including 1000; codes that commHandler does not list fall
            // through it unchanged.
            commHandler(msg,handler,HandleImgActivity.this);

        }
    };

    @Override
    protected void onDestroy() {
        // Cleanup runs on every close, not only through the cancel button.
        releaseResources();
        super.onDestroy();
    }


	/**
	 * In article mode, deletes the processed image and recording; in chat mode the returned Chat
	 * points at their paths, so they are kept. The tracker is recycled once and nulled, so a
	 * second call skips it.
	 */
	private void releaseResources() {
		// 没有返回给当前会话时，删除语音，删除图片
		//这里的文件删除由 filemanager删除类进行删除；
		if (fromChat == null) {
			FileManager.deleteFile(currImgFile);
			FileManager.deleteFile(recorderAudioFileComm);
		}
		if(velocityTrackerComm != null){
			velocityTrackerComm.recycle();
			velocityTrackerComm = null;
		}
	}


}
