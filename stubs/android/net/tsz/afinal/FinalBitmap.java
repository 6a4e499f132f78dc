// A small working replacement for afinal's FinalBitmap: it hands display on to Universal Image
// Loader, which the app has initialised, caching in memory and on disc.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true).build();

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public void display(ImageView imageView, String uri) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
