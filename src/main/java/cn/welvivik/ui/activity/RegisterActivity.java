/*
 * Runs the final step of phone-number signup and of password reset: the number and a type (signup
 * or forgotten password) come in through the launching intent, and the user enters a password
 * twice plus an SMS verification code. Tapping the code label asks the server to send a code, and
 * a Timer counts down one second at a time on the label. Confirming checks every field locally,
 * disables the confirm button and sends an MD5-hashed password to the server. Timer ticks and
 * server replies both reach one Handler on the main thread, which updates the countdown or acts on
 * the reply code.
 */
package cn.welvivik.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.SecurityManager;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;
import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener
{
  private EditText  mPwd1Et, mPwd2Et, mAuthCodeEt;
  private TextView  mAuthCodeTv;
  private ImageButton mSure;
  private String    mob;       // 手机号
  /**
   * Read from the "type" intent extra (-1 when absent); onClick compares it with DataService's
   * signup and forgot-password constants, and getAuthCode sends it to the server unchanged.
   */
  private int       type;      // 类型 1-注册 2-忘记密码
  private Timer     timer;
  private TimerTask timerTask;
  /**
   * Last countdown value parsed by the tick handler; it stays 0 until the first tick has run.
   */
  private int       second;    // 剩余时间

  private CheckBox mAgreementCb;
  private TextView mServiceTermsTv;
  private TextView mPrivacyPolicyTv;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The layout is set before super.onCreate, so any view lookups the base class makes during its
    // onCreate can find these views.
    setContentView(R.layout.layout_register);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void findViews()
  {
    mPwd1Et = (EditText) findViewById(R.id.register_pwd1_et);
    mPwd2Et = (EditText) findViewById(R.id.register_pwd2_et);
    mAuthCodeEt = (EditText) findViewById(R.id.register_auth_code_et);
    mAuthCodeTv = (TextView) findViewById(R.id.register_auth_code_tv);
    mSure = (ImageButton) findViewById(R.id.register_go);

    mAgreementCb = (CheckBox) findViewById(R.id.user_protocol_cb);
    mServiceTermsTv = (TextView) findViewById(R.id.user_protocol_service);
    mPrivacyPolicyTv = (TextView) findViewById(R.id.user_protocol_protocol);

  }

  @Override
  public void init()
  {
    timer = new Timer();
    // A TimerTask cannot be scheduled again once it has been cancelled, so a fresh one is created
    // here and again for each countdown restart in the handler.
    timerTask = getTimerTask(); // 验证码倒计时定时任务
    // First tick comes after 1 s, then one every second at a fixed rate on the timer's own thread.
    timer.scheduleAtFixedRate(timerTask, 1 * 1000, 1 * 1000);

    Intent i = getIntent();
    mob = i.getStringExtra("mob");
    type = i.getIntExtra("type", -1);
  }

  @Override
  public void setListener()
  {
    mAuthCodeTv.setOnClickListener(this);

    // 使用协议点击事件
    mServiceTermsTv.setOnClickListener(this);
    mPrivacyPolicyTv.setOnClickListener(this);

    super.setListener();
  }

  @Override
  public void onClick(View v)
  {
    switch(v.getId()){
      case R.id.title_back_iv:
        finish();
        break;

      // 获取验证码
      case R.id.register_auth_code_tv:
        getAuthCode();
        break;

      // 确认注册或忘记密码
      case R.id.register_go:
        // The checks run in this order, and the first one that fails shows its toast and returns
        // before anything is sent.
        String pwd1 = TextManager.getStringByET(mPwd1Et);
        String pwd2 = TextManager.getStringByET(mPwd2Et);
        String authCode = TextManager.getStringByET(mAuthCodeEt);

        if(TextUtils.isEmpty(pwd1))
        {
          ToastManager.show(this, R.string.toast_pwd_empty);
          return;
        }

        if(!TextManager.isStandardPwdDigit(pwd1))
        {
          ToastManager.show(this, R.string.toast_pwd_lack);
          return;
        }

        if(!TextUtils.equals(pwd1, pwd2))
        {
          ToastManager.show(this, R.string.toast_pwd_diff);
          return;
        }

        if(second < 0)
        {
          ToastManager.show(this, R.string.toast_auth_code_timeout);
          return;
        }

        if(TextUtils.isEmpty(authCode))
        {
          ToastManager.show(this, R.string.toast_authcode_empty);
          return;
        }

        // The code is checked with the same digit rule as the password.
        if(!TextManager.isStandardPwdDigit(authCode))
        {
          ToastManager.show(this, R.string.toast_authcode_lack);
          return;
        }

        if (!mAgreementCb.isChecked())
        {
          ToastManager.show(this,R.string.sel_user_protocol);
          return;
        }

        // Blocks repeat submissions while a request is in flight. handleMessage re-enables it for
        // every message it receives except the one-second countdown tick.
        mSure.setEnabled(false);
        mSure.setClickable(false);

        switch(type)
        {
          case DataService.GET_AUTH_CODE_TYPE_SIGNUP: // 注册
            HashMap<String, Object> map = new HashMap<>();
            map.put("mob", mob);
            // Both requests send the password only as the SecurityManager.md5Pwd digest of the
            // first field.
            map.put("pwd", SecurityManager.md5Pwd(pwd1));
            map.put("type", 1);
            map.put("captcha", authCode);
            map.put("captchaType", DataService.GET_AUTH_CODE_TYPE_SIGNUP);
            // The server also receives this device's JPush registration id as "cid".
            map.put("cid", JPushInterface.getRegistrationID(this));
            DataService.signUp(map, this, handler);
            break;

          case DataService.GET_AUTH_CODE_TYPE_FORGET_PWD: // 找回密码
            map = new HashMap<>();
            map.put("mob", mob); // 手机号
            map.put("captcha", authCode);
            map.put("pwd", SecurityManager.md5Pwd(pwd1));
            DataService.forgetPwd(map, this, handler);
            break;
        }
        break;

      case R.id.user_protocol_service:
      case R.id.user_protocol_protocol:
        HashMap<String, Object> extras = new HashMap<>();
        // The clicked view's id tells UserProtocolActivity whether the terms or the privacy text
        // was chosen.
        extras.put("user_protocol", v.getId());
        UIManager.switcher(this, UserProtocolActivity.class, extras);
        break;
    }
  }

  /**
   * 请求服务器，获取注册验证码
   */
  private void getAuthCode()
  {
    HashMap<String, Object> map = new HashMap<>();
    map.put("mob", mob);
    // The incoming type is passed through so the server sends the matching kind of code; "manner"
    // asks for SMS delivery.
    map.put("type", type);
    map.put("manner", DataService.GET_AUTH_CODE_MANNER_SMS);
    DataService.getAuthCode(map, this, handler);
  }

  /**
   * 获取验证码定时任务
   */
  private TimerTask getTimerTask()
  {
    return new TimerTask()
    {
      @Override
      public void run()
      {
        // run executes on the Timer thread, so it only posts a message and leaves all view changes
        // to the handler on the main thread.
        handler.sendEmptyMessage(MHandler.WHAT_UPDATE_TIME);
      }
    };
  }

  private Handler handler = new MHandler(this)
  {

    public void handleMessage(Message msg)
    {
      if(msg.what != MHandler.WHAT_UPDATE_TIME)
      {
        mSure.setEnabled(true);
        mSure.setClickable(true);
      }
      super.handleMessage(msg);
      switch(msg.what)
      {
        // Marked as the registration result. It opens GenderSelActivity with the typed password,
        // number and code, then finishes so Back does not return here.
        case 1000: // 注册按钮
          HashMap<String, Object> map = new HashMap<>();
          map.put("pwd", TextManager.getStringByET(mPwd1Et));
          map.put("mob", mob);
          map.put("captcha", TextManager.getStringByET(mAuthCodeEt));
          UIManager.switcher(RegisterActivity.this, GenderSelActivity.class, map);
          finish();
          break;

        case 1001: // 获取验证码按钮
          // Puts the starting count on the label; the tick handler parses this text to decide the
          // next value.
          mAuthCodeTv.setText(R.string.auth_code_time);
          timerTask = getTimerTask();
          // Schedules the new task on the same Timer; the label stays disabled until the count
          // reaches zero.
          timer.scheduleAtFixedRate(timerTask, 1000, 1000);
          mAuthCodeTv.setEnabled(false);
          break;

        case 1002: // 找回密码
          // Overwrites the saved User with null, exits the app and relaunches SplashActivity, so
          // the user signs in again with the new password.
          app.saveObject(null, User.class.getSimpleName());
          app.exitApp();
          UIManager.switcher(RegisterActivity.this, SplashActivity.class);
          break;

        case MHandler.WHAT_UPDATE_TIME: // 倒计时
          // The label's text is the counter. Example: label "5" gives second 4 and shows "4"; when
          // the label reads "1", second becomes 0, the retry text is shown, the task is cancelled
          // and the label can be tapped again.
          second = Integer.parseInt(mAuthCodeTv.getText().toString().trim());
          second--;
          if(second == 0)
          {
            mAuthCodeTv.setText(R.string.agini_get);
            timerTask.cancel();
            mAuthCodeTv.setEnabled(true);
          }
          else{
            mAuthCodeTv.setText(String.valueOf(second));
          }
          break;
      }
    }
  };

  @Override
  protected void onDestroy()
  {
    // Both the timer and the current task are cancelled so no tick reaches the handler after the
    // views are gone.
    timer.cancel();
    timerTask.cancel();
    timerTask = null;
    timer = null;
    super.onDestroy();
  }
}
