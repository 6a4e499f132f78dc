/*
 * Resolves this package's launcher activity from the manifest, builds it under Robolectric, and
 * prints the application class and the activity that shows.
 */
package cn.welvivik;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start: does only the host's part. Robolectric creates the application (App.onCreate),
 * this launches the launcher activity from the manifest and reports which screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The host's media: every clip the app opens plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setPackage limits the lookup to this app's own launcher activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("cn.welvivik");
		// resolveActivity gives null when nothing matches, so the manifest must declare a launcher
		// activity.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0).activityInfo.name;
		// setup runs the activity through create, start and resume until it is visible.
		Activity shown = Robolectric.buildActivity(classOf(launcher)).setup().get();
		System.out.println("Started " + shown.getApplication().getClass().getName() + ", showing "
				+ shown.getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(String name) {
		try {
			// Only a missing class fails here; the cast itself is unchecked.
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
