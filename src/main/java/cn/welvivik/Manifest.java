/*
 * Holds the name string of the app's JPush message permission.
 */
package cn.welvivik;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "cn.welvivik.permission.JPUSH_MESSAGE";
	}
}
