/*
 * Gathers the voice-recording UI steps shared by activities that extend it: starting the wave and
 * mike animations, stopping them when recording ends, showing the record-success choices, and
 * turning the recorded length into whole seconds. Callers pass in their own views and handler, so
 * no view state is kept here. actionUp ties these together, and setSoundDuration later reads the
 * shown seconds back into a Chat. threeSoundWarn keeps a per-key preference count of how often a
 * tip has been shown.
 */
package cn.welvivik.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.view.SoundProgressArc;

@SuppressLint("Registered")
public class RecorderBaseActivity extends BaseActivity{
	public static final String CHAT_SOUND_WARN_TOTAL = "soundWarnTotal"; 
	public void startAnimation(ImageView mRedMikeout, TextView mUpSlideCanleSoundWarn, AnimationDrawable right,
			AnimationDrawable left, Animation anim2) {
		mRedMikeout.startAnimation(anim2);
		mUpSlideCanleSoundWarn.startAnimation(anim2);
		right.start();
		left.start();
	}
	public void recordSuccess(View recordSuccess) {
		recordSuccess.setVisibility(View.VISIBLE);
		
		// Only the gentleman animation gets a listener; when it ends, all three text labels appear
		// together, whatever the other animations are doing.
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.magic_sound_show_gentleman);
		findViewById(R.id.record_success_gentleman_iv).startAnimation(anim1 );
		findViewById(R.id.record_success_baby_iv).startAnimation(AnimationUtils.loadAnimation(this, R.anim.magic_sound_show_baby));
		findViewById(R.id.record_success_lady_iv).startAnimation(AnimationUtils.loadAnimation(this, R.anim.magic_sound_show_lady));
		View cancle = findViewById(R.id.record_success_cancle_iv);
		cancle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.magic_sound_show_cancle)); 
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.record_success_baby_tv).setVisibility(View.VISIBLE);
				findViewById(R.id.record_success_gentleman_tv).setVisibility(View.VISIBLE);
				findViewById(R.id.record_success_lady_tv).setVisibility(View.VISIBLE);
			}
		});
	}

	public void setRecoredTime(SoundProgressArc mSoundProgressArc, TextView recoredTime) {
		// The duration is divided by 1000 and rounded up: 2300 shows 3, while exactly 2000 shows
		// 2.
		recoredTime.setText(String.valueOf((int) Math.ceil(mSoundProgressArc.getSoundDuration()/1000.0)));
	}
	public void hideRcordView(AnimationDrawable right, AnimationDrawable left, View rightWave, View leftWave,
			View recoredTime, View recoredMike, View mUpSlideCanleSoundWarn, SoundProgressArc mSoundProgressArc,
			ImageView mRedMikeout) {
		// Stops both wave animations, swaps the mike view for the time view and hides the cancel
		// hint. It then stops the arc drawing, clears the running animations and stops the
		// recorder last.
		right.stop();
		left.stop();
		rightWave.setVisibility(View.GONE);
		leftWave.setVisibility(View.GONE);
		recoredTime.setVisibility(View.VISIBLE);
		recoredMike.setVisibility(View.GONE);
		mUpSlideCanleSoundWarn.setVisibility(View.GONE);
		mSoundProgressArc.stopDraw();
		mRedMikeout.clearAnimation();//定格动画
		mUpSlideCanleSoundWarn.clearAnimation();
		MediaManager.stopRecorder();//直接完成
	}
	/**
	 * The tip view is hidden on any click. Camera or edit clicks hide both red mike views, cancel
	 * clicks show them, and any other id leaves them unchanged.
	 */
	public void commOnClikc(View v,View mThressSoundWarnComm,View mRedMikeinComm,View mRedMikeoutComm) {
		mThressSoundWarnComm.setVisibility(View.GONE);//点击就隐藏
		switch (v.getId()) {
		case R.id.chatting_bottom_left_camera_rl:
		case R.id.chatting_bottom_right_edit_rl:
			mRedMikeinComm.setVisibility(View.GONE);
			mRedMikeoutComm.setVisibility(View.GONE);break;
		case R.id.chatting_bottom_cancle_rl:
		case R.id.chatting_bottom_right_cancle_rl:
			mRedMikeinComm.setVisibility(View.VISIBLE);
			mRedMikeoutComm.setVisibility(View.VISIBLE);break;
		}
	}
	public void deleteSound(View mRecordingComm, FrameLayout mSoundProgressArcComm) {
		mRecordingComm.setVisibility(View.GONE);
		mSoundProgressArcComm.removeAllViews();
	}
	public void actionUp(Handler mHandler, AnimationDrawable rightSoundWaveAniDrawComm,
			AnimationDrawable leftsoundWaveAniDrawComm, View rightWaveComm, View leftWaveComm,TextView recoredTimeComm,
			View recoredMikeComm, View mUpSlideCanleSoundWarnComm, SoundProgressArc mSoundProgressArcComm,
			ImageView mRedMikeoutComm) {
		
		// Message 1001 goes to the caller's handler before the views are hidden; what it triggers
		// is up to that handler.
		MHandler.sendSuccessMsg(1001, false, mHandler);
		hideRcordView(rightSoundWaveAniDrawComm, leftsoundWaveAniDrawComm, rightWaveComm, leftWaveComm, recoredTimeComm, recoredMikeComm, mUpSlideCanleSoundWarnComm, mSoundProgressArcComm, mRedMikeoutComm);
		// Runs after hideRcordView, which has made the time view visible.
		setRecoredTime(mSoundProgressArcComm, recoredTimeComm);
	}
	
	public void setSoundDuration(Chat fromChat,TextView recoredTimeComm){
		// Only a zero duration is filled in, from the shown seconds: "3" becomes 3000, and blank
		// text leaves it at 0.
		if(fromChat.getSoundDuration() ==0){
		String seconds = recoredTimeComm.getText().toString().trim();
		if(!TextUtils.isEmpty(seconds))
		fromChat.setSoundDuration(Integer.parseInt(seconds)*1000);
		}
	}
	//声音提示，最多显示两次
	public void threeSoundWarn(String warnCountKey,TextView mThreeSoundWarn,Handler mHandler){
		// Counts 0 and 1 show the tip and store 1 and 2; from 2 on, nothing is shown or stored.
		int warnCount = PreferenceManager.getInt(this, warnCountKey);
		if(warnCount<2){
			// The chat key picks the magic-sound text; any other key picks the
			// add-sound-with-image text.
			if(CHAT_SOUND_WARN_TOTAL.equals(warnCountKey)){
				mThreeSoundWarn.setText(R.string.play_magic_sound);
			}else {
				mThreeSoundWarn.setText(R.string.press_add_sound_with_img);
			}
			mThreeSoundWarn.setVisibility(View.VISIBLE);
				// The caller's handler receives 1009 after 3000 ms.
				mHandler.sendEmptyMessageDelayed(1009,3000L);
				PreferenceManager.setInt(this, warnCountKey,warnCount+1);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
