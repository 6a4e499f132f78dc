/*
 * Lets the user pick a gender from a radio group, then opens the main screen. In init, a task
 * queued on ThreadManager logs in through xmppManager off the main thread. Picking an option sends
 * the user's id and a sex code through DataService when a user is present, switches to
 * MainActivity and finishes this screen.
 */
package cn.welvivik.ui.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.manager.ThreadManager;
import cn.welvivik.manager.UIManager;

import java.util.HashMap;

public class GenderSelActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mrg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.layout_gender);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void findViews() {
        mrg = (RadioGroup) findViewById(R.id.gender_rg);

        super.findViews();
    }

    @Override
    public void init() {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                xmppManager.login(user);
            }
        });
        super.init();
    }

    @Override
    public void setListener() {
        mrg.setOnCheckedChangeListener(this);

        super.setListener();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // With no user, no gender is sent, but the switch to the main screen below still happens.
        if (user != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("userId", user.userId);
            // The man button maps to 1; any other checked id maps to 2.
            map.put("sex", checkedId == R.id.gender_man_rb ? 1 : 2);
            DataService.setUserGender(map, this);
        }

        // 跳转至主界面
        UIManager.switcher(this, MainActivity.class);
        finish();
    }

    /**
     * Leaving the body empty ignores the back key, so choosing a gender is the only way off this
     * screen.
     */
    @Override
    public void onBackPressed() {
        //禁用物理按键返回
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
