// A plain stand-in for the JPush SDK's TagAliasCallback (responseCode 0 means success).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
