/*
 * Gives fragments the host activity, the App, the XMPP manager and the stored User once the
 * activity exists. It then calls findViews, init and setListener in that order, so subclasses have
 * their views before they use them.
 */
package cn.welvivik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.welvivik.App;
import cn.welvivik.entity.User;
import cn.welvivik.manager.XMPPManager;

public class BaseFragment extends Fragment {

	public FragmentActivity fa;
	public App app;
	public User user;
	public XMPPManager xmppManager;

	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		fa = getActivity();
		app = (App) fa.getApplication();
		xmppManager = app.getXmppManager();

		user = (User) app.readObject(User.class.getSimpleName());

		findViews();

		init();

		setListener();

	}

	public void findViews() {

	}

	public void init() {

	}

	public void setListener() {

	}

}
