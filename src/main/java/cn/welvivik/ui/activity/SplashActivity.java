/*
 * Shows a splash screen that, after a two-second delay, sends an already stored user on to the
 * gender-selection or main screen, or plays an opening animation and lets a new visitor enter a
 * phone number. The handler drives the flow: the delayed start message, the phone-check reply, and
 * a 1001 message that opens the register page and restarts a per-second countdown. The countdown,
 * maxTime and lastPhone together decide whether a tap on the finish button asks the server again
 * or reopens the register page directly.
 */
package cn.welvivik.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.AnimationManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 引导页
 * 
 */
public class SplashActivity extends BaseActivity {

	// 手机号输入框
	private EditText mPhoneEt;
	//向上滑动图片
	private View mUp;
	//向下滑动图片
	private View mDown;

	// 向上移动距离
	public static final int UP_Y_DELTA = -100;
	// 向下移动距离
	public static final int DOWN_Y_DELTA = 100;

	// 标记开机1次
	public boolean isOpenOnStart = false;

	private static final String tag = SplashActivity.class.getSimpleName();

	// 验证码过期时间、上次输入的手机号码
	private Integer maxTime;
	/**
	 * Phone number last passed to the register page; it is set in skip() and compared in onClick.
	 */
	private String lastPhone;
	/**
	 * Seconds counted since the last 1001 message; once it passes maxTime, the countdown stops and
	 * the next tap with the same number checks it with the server again.
	 */
	private int timerNumbder;

	private Timer timer;

	// 开机时间
	private static final int WHAT_DELAYMILLIS = 1;
	private static final int DELAY_MILLIS = 2000;

	/**
	 * Slides mUp by UP_Y_DELTA (-100) and mDown by DOWN_Y_DELTA (+100) at the same time; this runs
	 * only when no User is stored.
	 */
	private void open() {

		// 开机动画
		mUp.startAnimation(AnimationManager.getAnimation(this, UP_Y_DELTA,
				true));
		mDown.startAnimation(AnimationManager.getAnimation(this, DOWN_Y_DELTA,
				true));

	}

	private Handler handler = new MHandler(SplashActivity.this) {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case WHAT_DELAYMILLIS:// 开机

				// A stored User skips phone entry: gender 0 goes to gender selection and any other
				// value to the main screen. The splash is then finished, so Back does not return
				// to it.
				User user = (User) app.readObject(User.class.getSimpleName());

				if (user == null) {

					open();

				} else {

					if (user.userGender == 0) {

						UIManager.switcher(SplashActivity.this,
								GenderSelActivity.class);

					} else {

						UIManager.switcher(SplashActivity.this,
								MainActivity.class);

					}

					finish();

				}

				break;

			// Reply to verifyPhone: msg.obj is 1 for a registered number, which opens the password
			// page, or 2 for an unregistered one, which requests an SMS signup code. Each branch
			// returns after passing the message up, so it never falls into case 1001.
			case 1000:
				// 1.判断手机号是否存在

				Integer isRegist = (Integer) msg.obj;

				String currPhone = TextManager.getStringByET(mPhoneEt);

				switch (isRegist) {

				case 1:

					// 3.1用户存在 编辑密码v

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("mob", currPhone);
					UIManager.switcher(SplashActivity.this,
							LoginInputPwdActivity.class, map);

					super.handleMessage(msg);

					return;

				case 2:
					// 2.用户不存在 发送注册验证码

					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("mob", currPhone);
					map1.put("type", DataService.GET_AUTH_CODE_TYPE_SIGNUP);
					map1.put("manner", DataService.GET_AUTH_CODE_MANNER_SMS);

					DataService.getAuthCode(map1, SplashActivity.this, handler);

					super.handleMessage(msg);

					return;

				default:
					super.handleMessage(msg);
					return;

				}
			case 1001:
				// 2.接收消息 取消

				skip();

				// Any running countdown is cancelled before a new one starts, so only one timer
				// ticks at a time.
				if (timer != null) {

					timer.cancel();

					timer = null;

					timerNumbder = 0;

				}

				// 重新计时
				timerNumbder = 0;

				timer = new Timer();

				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {

						// With maxTime at 60, the 61st tick (about 61 s) makes the count 61 and
						// stops the timer, which leaves timerNumbder above maxTime.
						timerNumbder++;

						if (timerNumbder > maxTime) {

							timer.cancel();
							timer = null;

						}

					}
				}, 1000, 1000);

				break;
			default:
				break;
			}

			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is set first, so the splash views already exist when the superclass's
		// onCreate runs.
		setContentView(R.layout.layout_splash);

		super.onCreate(savedInstanceState);

		// The start message fires after DELAY_MILLIS (2000 ms); onDestroy removes it if the
		// activity goes away first.
		handler.sendEmptyMessageDelayed(WHAT_DELAYMILLIS, DELAY_MILLIS);

	}

	@Override
	public void findViews() {

		mPhoneEt = (EditText) findViewById(R.id.lr_phone_et);
		mUp = findViewById(R.id.up);
		mDown = findViewById(R.id.down);

	}

	@Override
	public void init() {

		// 初始化验证码过期时间
		String max_time = getResources().getString(R.string.auth_code_time);

		// Integer.parseInt throws NumberFormatException if the resource is not a whole number.
		maxTime = Integer.parseInt(max_time);

		super.init();

	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.lr_finish_bt:
			// 1.判断输入框 不空能匹配 已用不存在

			String phone = TextManager.getStringByET(mPhoneEt);

			// The checks run in order: empty, then the digit check, then the format check; each
			// failure shows its own toast.
			if (TextUtils.isEmpty(phone)) {

				ToastManager.show(this, R.string.toast_phonenumber_empty);

			} else if (!TextManager.isStandardPNDigit(phone)) {

				ToastManager.show(this, R.string.toast_phonenumber_lack);

			} else if (!TextManager.isStandardPNFormat(phone)) {

				ToastManager.show(this, R.string.toast_phonenumber_bad_format);

			} else {

				// A first or changed number is always checked with the server. The same number
				// reopens the register page directly while the countdown has not passed maxTime,
				// and is checked again after it has.
				if (TextUtils.isEmpty(lastPhone)) {

					netVisit(phone);

				} else {

					if (phone.equals(lastPhone)) {

						if (timerNumbder > maxTime) {// 已过验证码过期时间 获取短信

							netVisit(phone);

						} else {

							skip();

						}

					} else {

						netVisit(phone);

					}

				}

			}

			break;

		}
	}

	private void netVisit(String phone) {

		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("mob", phone);

		DataService.verifyPhone(map, this, handler);

	}

	// 跳转到注册页
	private void skip() {

		HashMap<String, Object> map = new HashMap<String, Object>();

		// Records the number now in the box, so the next tap can tell whether it changed.
		lastPhone = TextManager.getStringByET(mPhoneEt);

		map.put("mob", lastPhone);
		map.put("type", DataService.GET_AUTH_CODE_TYPE_SIGNUP);

		UIManager.switcher(SplashActivity.this, RegisterActivity.class, map);

	}

	@Override
	protected void onDestroy() {

		// Removing the pending start message stops it from opening another screen after
		// destruction; cancelling the timer stops the count.
		handler.removeMessages(WHAT_DELAYMILLIS);
		if (timer != null) {
			timer.cancel();
		}

		super.onDestroy();

	}

}
