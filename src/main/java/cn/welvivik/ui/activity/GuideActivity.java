/*
 * Shows a one-time guide: four pages in a ViewPager with a circle indicator, each page playing its
 * own audio clip. A stored "IS_SHOW_GUIDE" flag marks the guide as seen, and a later launch goes
 * straight to SplashActivity. The shared MediaPlayer field is created in onResume, swapped on each
 * page change, paused in onPause and released in onDestroy. The button leading to the splash
 * screen is visible only on the last page.
 */
package cn.welvivik.ui.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.welvivik.R;
import cn.welvivik.adapter.GuideAdapter;
import cn.welvivik.manager.PreferenceManager;
import cn.welvivik.manager.UIManager;
import cn.welvivik.view.CirclePageIndicator;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is true only after an earlier run of this method, so only the first launch
        // shows the guide.
        if (PreferenceManager.getBoolean(this, "IS_SHOW_GUIDE")) {
            UIManager.switcher(this, SplashActivity.class);
            finish();
        }
        // The flag is stored before the pages are built, so a later launch is redirected.
        PreferenceManager.setBoolean(this, "IS_SHOW_GUIDE", true);
        setContentView(R.layout.layout_guide);
        super.onCreate(savedInstanceState);

        final ViewPager mViewPager = (ViewPager) findViewById(R.id.guide_vp);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.guide_indicator);
        final Button mGoSplash = (Button) findViewById(R.id.go_splash);

        ArrayList<View> list = new ArrayList<>();
        list.add(View.inflate(this, R.layout.item_guide, null));
        list.add(View.inflate(this, R.layout.item_guide, null));
        list.add(View.inflate(this, R.layout.item_guide, null));
        list.add(View.inflate(this, R.layout.item_guide, null));

        mViewPager.setAdapter(new GuideAdapter(list));
        indicator.setViewPager(mViewPager);

        // With four pages, lastPage is 3.
        final int lastPage = list.size() - 1;
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change stops and releases the current clip before loading the clip
                // for the new page.
                mp.stop();
                // The old player is unusable after release, so the switch must assign a new one.
                // Its four cases match the four pages.
                mp.release();
                switch (position) {
                    case 0:
                        mp = MediaPlayer.create(GuideActivity.this, R.raw.guide1);
                        break;
                    case 1:
                        mp = MediaPlayer.create(GuideActivity.this, R.raw.guide2);
                        break;
                    case 2:
                        mp = MediaPlayer.create(GuideActivity.this, R.raw.guide3);
                        break;
                    case 3:
                        mp = MediaPlayer.create(GuideActivity.this, R.raw.guide4);
                        break;
                }
                mp.start();


                // For example, position 3 equals lastPage 3, so the button shows; swiping back to
                // page 2 hides it again.
                if (position == lastPage) {
                    mGoSplash.setVisibility(View.VISIBLE);
                } else {
                    mGoSplash.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onResume() {
        // The first resume creates and starts the first page's clip. Later resumes restart the
        // player that onPause paused.
        if (mp == null) {
            mp = MediaPlayer.create(this, R.raw.guide1);
            mp.start();
        } else {
            mp.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mp != null) {
            // The player is only paused if it is playing, so onResume continues from the same
            // point.
            if (mp.isPlaying()) mp.pause();
        }
        super.onPause();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing after the switch removes the guide from the back stack.
            case R.id.go_splash:
                UIManager.switcher(this, SplashActivity.class);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.stop();
            mp.release();
            // The field is cleared so the onPause and onDestroy checks skip the released player.
            mp = null;
        }
        super.onDestroy();
    }
}
