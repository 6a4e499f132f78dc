/*
 * Lets a user sign in with the phone number passed in the "mob" extra and a typed password, or
 * start the forgotten-password flow for that number. onClick checks the password and sends its
 * SecurityManager.md5Pwd form through DataService.signIn, or asks DataService.getAuthCode for an
 * SMS code. Both calls are given the shared handler. Its case 1000 picks the next screen from the
 * stored User, and its case 1001 opens RegisterActivity with the same number. mob is read once in
 * init and reused by both click paths and by case 1001.
 */
package cn.welvivik.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;
import cn.welvivik.manager.TextManager;
import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;

import java.util.HashMap;

public class LoginInputPwdActivity extends BaseActivity{
	
	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				 case 1000:
					 // The stored User picks the next screen: a userGender of 0 goes to
					 // GenderSelActivity, while any other value, or no stored user, goes to
					 // MainActivity.
					 User user = (User) app.readObject(User.class.getSimpleName());
					 if(user!=null){
						 if(user.userGender==0){UIManager.switcher(LoginInputPwdActivity.this, GenderSelActivity.class);
						 }else {UIManager.switcher(LoginInputPwdActivity.this, MainActivity.class);}
					 }else UIManager.switcher(LoginInputPwdActivity.this, MainActivity.class);
					 
					 // Finishing here means going back from the next screen does not return to
					 // this password form.
					 finish();
				       break;
				 case 1001:
					 HashMap<String, Object> map1 = new HashMap<String, Object>();
					 // Carries the same forget-password type and phone number that were used for
					 // the auth-code request in onClick.
					 map1.put("type", DataService.GET_AUTH_CODE_TYPE_FORGET_PWD);
					 map1.put("mob", mob);
					 UIManager.switcher(LoginInputPwdActivity.this, RegisterActivity.class, map1);
					 
					 break;
			default:
				break;
			}
		};
	}; 
	private EditText mPwd1Et;
	private String mob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_login_input_pwd);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void findViews() {
		mPwd1Et = (EditText) findViewById(R.id.login_input_pwd_et);
		super.findViews();
	}
	
	@Override
	public void init() {
		// With no "mob" extra, mob stays null and the request maps carry null.
		mob = getIntent().getStringExtra("mob");
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back_iv:
					finish();
				break;
			case R.id.login_input_pwd_finish_bt:
				String pwd1 = TextManager.getStringByET(mPwd1Et);
				// Empty input and input failing TextManager.isStandardPwdDigit each show their own
				// toast and stop before any request is made.
				if(TextUtils.isEmpty(pwd1)){
					ToastManager.show(this, R.string.toast_pwd_empty);
					break;
				}else if(!TextManager.isStandardPwdDigit(pwd1)){
					ToastManager.show(this, R.string.toast_pwd_lack);
					break;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("type", DataService.SIGNIN_TYPE_SYSTEM);
				map.put("mob", mob);
				// The password is sent as SecurityManager.md5Pwd returns it, not as typed.
				map.put("pwd", cn.welvivik.manager.SecurityManager.md5Pwd(pwd1));
				//网络请求
				DataService.signIn(map,this,handler);
				break;
			case R.id.login_input_pwd_forget_pwd_tv:
				 HashMap<String, Object> map1 = new HashMap<String, Object>();
				 map1.put("mob", mob);
				 map1.put("type", DataService.GET_AUTH_CODE_TYPE_FORGET_PWD);
				 // The screen switch for this path happens later, in the handler's case 1001, not
				 // here.
				 map1.put("manner", DataService.GET_AUTH_CODE_MANNER_SMS);
				 
				//网络请求
				 DataService.getAuthCode(map1,this,handler);
				
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
}
