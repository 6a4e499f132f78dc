/*
 * Makes a file-descriptor image decode in tests go through the stream decoder: the descriptor is
 * wrapped in a FileInputStream and handed to ShadowImageDecoder's stream path.
 */
package cn.welvivik;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * The host decodes a picture file the way ImageView.setImageURI(file) asks it to: Robolectric 4.18.1 has no
 * stand-in for Android 15's native decoder of a file descriptor (it returns null and the view's measure fails),
 * so it is read as a stream, which Robolectric decodes. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
	@Implementation(minSdk = 35)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
			throws IOException {
		// The 4096-byte array is the buffer the stream decoder reads through.
		return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
	}
}
