/*
 * Supplies the cells of one emoji page grid: each position holds an emoji name from the page list,
 * getItem maps that name through the shared name-to-drawable table, and getView shows the
 * drawable.
 */
package cn.welvivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.welvivik.R;
import cn.welvivik.manager.UIManager;

import java.util.List;
import java.util.Map;

/**
 * 一页表情GridView的适配器，getItem返回表情图片的资源id。
 */
public class FaceGVAdapter extends BaseAdapter {

	private Context context;
	/**
	 * 本页的表情名
	 */
	private List<String> list;
	/**
	 * This is the shared table from UIManager, keyed by bracketed names. A name missing from it
	 * makes getItem return null, and getView then throws when it unboxes that null.
	 */
	private Map<String, Integer> faceMap;

	public FaceGVAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
		faceMap = UIManager.getFacesIdByName();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return faceMap.get(list.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled cell is reused as is; only its image is reset for the new position.
		if (view == null) {
			view = View.inflate(context, R.layout.item_face, null);
		}
		((ImageView) view.findViewById(R.id.item_face_iv)).setImageResource((Integer) getItem(position));
		return view;
	}
}
