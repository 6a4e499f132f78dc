/*
 * Shows either the service terms or the protocol page in a WebView, picked by the int extra
 * "user_protocol", which holds a view id, and sets the title to match; the back icon finishes the
 * activity.
 */
package cn.welvivik.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.R;

/**
 * 用户协议和隐私条例
 * 
 */
public class UserProtocolActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_user_protocol);

		Intent intent = getIntent();
		// With no extra the value is -1, which matches neither case, so the title stays as laid
		// out and nothing is loaded.
		int user_protocol = intent.getIntExtra("user_protocol", -1);

		WebView wv = (WebView) findViewById(R.id.webView);

		TextView tv = (TextView) findViewById(R.id.title_name);
		ImageView back = (ImageView) findViewById(R.id.title_back_iv);

		switch (user_protocol) {
		case R.id.user_protocol_service:
			tv.setText(R.string.user_protocol2);
			wv.loadUrl("http://app.sample-host.example/html/service-terms.html");
			break;
		case R.id.user_protocol_protocol:
			tv.setText(R.string.user_protocol4);
			wv.loadUrl("http://app.sample-host.example/html/protocol.html");
		default:
			break;
		}

		// 返回点击事件
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
