/*
 * Drives the first-run guide with Robolectric: it pages through the guide's four-page pager and
 * checks that only the last page shows the button to the splash. It checks that leaving a page
 * releases that page's media player, and that clicking the button opens the splash and finishes
 * the guide. It then builds the guide a second time and checks that it goes straight to the
 * splash.
 */
package cn.welvivik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.welvivik.R;
import cn.welvivik.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The first-run guide, then the next start goes straight to the splash. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Before
	public void media() {
		Servers.media();
	}

	@Test
	public void guideShowsFourPagesThenSplashAndIsSkippedNextTime() {
		ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
		GuideActivity guide = c.get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_vp);
		View go = guide.findViewById(R.id.go_splash);
		assertEquals(4, pager.getAdapter().getCount());

		pager.setCurrentItem(2);
		assertEquals(View.GONE, go.getVisibility());
		// The player in the private field mp is taken while page 2 is current, so that after the
		// move to page 3 the test can check this older player reached END, not merely that the
		// field was replaced.
		MediaPlayer third = ReflectionHelpers.getField(guide, "mp");
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, go.getVisibility());
		MediaPlayer mp = ReflectionHelpers.getField(guide, "mp");
		assertTrue(mp.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState()); // the page's clip is released

		go.performClick();
		Servers.started(guide, SplashActivity.class);
		assertTrue(guide.isFinishing());

		// Only create() is called here, not setup(): the second start is expected to start the
		// splash and finish during onCreate, before the guide would be shown.
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class).create().get();
		Servers.started(again, SplashActivity.class);
		assertTrue(again.isFinishing());
	}
}
