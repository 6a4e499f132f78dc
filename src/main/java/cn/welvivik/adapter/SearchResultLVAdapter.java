/*
 * Binds contact search results to list rows. A row view is inflated once for each new slot, and
 * each row shows the contact's name and phone number joined by two spaces.
 */
package cn.welvivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.entity.Contact;

import java.util.List;

/**
 * 搜索联系人结果列表的适配器，每行显示名字和手机号。
 */
public class SearchResultLVAdapter extends BaseAdapter {

	private Context context;
	private List<Contact> list;

	/**
	 * @param key 搜索关键字，调用方都传null，暂未使用
	 */
	public SearchResultLVAdapter(Context context, List<Contact> list, String key) {
		this.context = context;
		this.list = list;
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
		// The position doubles as the row id, so ids stay stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The view is null only for a new row; otherwise the row is reused and its text is
		// overwritten.
		if (view == null) {
			view = View.inflate(context, R.layout.item_search_result, null);
		}
		Contact contact = list.get(position);
		((TextView) view.findViewById(R.id.search_result_tv)).setText(contact.contactName + "  " + contact.contactPhone);
		return view;
	}
}
