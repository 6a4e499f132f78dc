/*
 * Shows contacts grouped under first-letter headers and implements SectionIndexer for letter
 * lookups. The constructor sorts the caller's list in place with PinyinComparator, then moves
 * every entry whose sort letter is "*" to the top, new friends first. getView shows a header only
 * on the first row of each letter group, found by comparing the row with the first index of its
 * letter, and shows an icon on new-friend rows.
 */
package cn.welvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.entity.Contact;
import cn.welvivik.view.index.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ContactLVAdapter extends BaseAdapter implements SectionIndexer {

	public static final String tag = "ContactLVAdapter";
	
	/**
	 * 联系人列表。
	 */
	private List<Contact> list = null;
	
	/**
	 * 当前调用本方法的Activity。
	 */
	private Context context = null;
	
	/**
	 * 构造方法。
	 * @param context
	 * @param list
	 */
	public ContactLVAdapter(Context context, List<Contact> list) {
		this.context = context;
		
		//Android中 排序算法的变更
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		// The legacy merge sort property is set just before sorting, and the sort is done on the
		// caller's own list, which stays reordered.
		Collections.sort(list, new PinyinComparator());
		sortNewFriends(list);
		this.list = list;
	}
	
	/**
	 * 将新朋友放在好友列表的前面。
	 * @param list
	 */
	public void sortNewFriends(List<Contact> list) {
		// Only "*" entries move: new friends first, then other starred contacts, each group
		// keeping its sorted order, so A, *x, B, *n (new) becomes *n, *x, A, B. removeAll matches
		// by Contact.equals, and every sortLetters must be non-null.
		ArrayList<Contact> newFriendList = new ArrayList<Contact>();
		ArrayList<Contact> myFriendList = new ArrayList<Contact>();
		for (Contact contactBean : list) {
			String contactLetter = contactBean.sortLetters;
			if (contactLetter.equals("*")) {
				if (contactBean.contactRole == Contact.ROLE_NEW_FRIEND) {
					newFriendList.add(contactBean);
				} else {
					myFriendList.add(contactBean);
				}
			}
		}
		list.removeAll(myFriendList);
		list.removeAll(newFriendList);
		list.addAll(0, myFriendList);
		list.addAll(0, newFriendList);
	}
	
	/**
	 * 获取联系人列表。
	 * @return
	 */
	public List<Contact> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		//复用view，优化性能
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.item_contact, null);
			holder.name = (TextView) view.findViewById(R.id.item_contact_name_tv);
			holder.chater = (TextView) view.findViewById(R.id.item_contact_chater_tv);
			holder.chaterRoot = view.findViewById(R.id.item_contact_chater_ll);
			holder.newFriendIcon = (ImageView) view.findViewById(R.id.item_new_contact_iv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Contact contact = list.get(position);
		String name = contact.contactName;
		holder.name.setText(name);
		/**
		 * 根据联系人角色显示或隐藏新朋友图标
		 */
		switch (contact.contactRole) {
		case Contact.ROLE_NEW_FRIEND:
            holder.newFriendIcon.setVisibility(View.VISIBLE);
			break;
		case Contact.ROLE_CONTACTS:
		case Contact.ROLE_MY_FRIEND:
			// Roles outside these three leave the icon as the recycled row had it.
			holder.newFriendIcon.setVisibility(View.INVISIBLE);
			break;
		}

		/**
		 * 显示分组标题 
		 */
		int section = getSectionForPosition(position); //返回首字母所在ASCII码值
		
		// A header appears only when this row is the first with its letter, and "*" groups are
		// titled with the new_friend string.
		if (position == getPositionForSection(section)) {
			String sortLetter = contact.sortLetters;
			if (sortLetter.equals("*")) {
				holder.chater.setText(R.string.new_friend);
			} else {
				holder.chater.setText(sortLetter);
			}
			holder.chaterRoot.setVisibility(View.VISIBLE);
		} else {
			holder.chaterRoot.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * 根据位置获取该项首字母的编码。
	 * @param position
	 * @return
	 */
	@Override
	public int getSectionForPosition(int position) {
		// The section is the raw char code of the first sort letter, so 'B' gives 66.
		return list.get(position).sortLetters.charAt(0);
	}

	/**
	 * 根据首字母的编码获取该字母第一次出现的位置。
	 * @param section 当前分组中的Unicode编码
	 * @return
	 */
	@SuppressLint("DefaultLocale") 
	@Override
	public int getPositionForSection(int section) {
		// A linear scan on each call that uppercases each letter before comparing and returns the
		// first match or -1; getView calls it for every bound row.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).sortLetters; //获取该位置的首字母
			char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0); //获取它首字母的ASCII码值并转大写
			if (firstChar == section) { //相等就返回当前位置
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied, so grouping relies only on the two lookup methods.
		return null;
	}


	/**
	 * 缓存内存。
	 */
	final static class ViewHolder {
		TextView chater;
		View chaterRoot;
		TextView name;
		ImageView newFriendIcon; //显示新朋友图标
	}

}
