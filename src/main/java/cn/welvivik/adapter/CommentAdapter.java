/*
 * Adapts a flat list of comments and replies for a moment's detail page. setList flattens each
 * top-level comment followed by its replies, addComment puts a new reply after its parent or a new
 * top-level comment at the end, and getView renders each row as one text line beside a rotating
 * avatar colour. Neither mutator refreshes the view, so callers must call notifyDataSetChanged.
 */
package cn.welvivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.User;
import cn.welvivik.manager.UIManager;

import java.util.List;
import java.util.Map;

/**
 *	朋友圈动态详情评论列表适配器类。
 *	
 */
public class CommentAdapter extends BaseAdapter {

	/**
	 * 评论列表。
	 */
	private List<Comment> list;
	/**
	 * 上下文。
	 */
	private Context context;
	
	/**
	 * 用户对象。
	 */
	private User user;
	
	/**
	 * 表情名称与资源id的Map集合。
	 */
	private Map<String, Integer> faceMap;
	
	/**
	 * 头像的颜色(背景图片)。
	 */
	private int[] colors = { R.drawable.color1, R.drawable.color2,
			R.drawable.color3, R.drawable.color4, R.drawable.color5 };

	/**
	 * 构造方法。
	 * @param context
	 * @param list
	 */
	public CommentAdapter(Context context, List<Comment> list) {
		this.context = context;
		this.faceMap = UIManager.getFacesIdByName();
		this.list = list;
		App app = (App) context.getApplicationContext();
		user = (User) app.readObject(User.class.getSimpleName());
	}
	
	/**
	 * 获取评论列表。
	 * @return
	 */
	public List<Comment> getList() {
		return list;
	}

	/**
	 * 添加第一次评论的List中的元素和该元素回复列表中的元素。
	 * @param list
	 */
	public void setList(List<Comment> list) {
		// Each top-level comment is followed directly by its replies, after the existing entries:
		// A with a1, a2, then B, becomes A, a1, a2, B.
		if(list == null || list.size() == 0) return;
		for (Comment c : list) { //1级回复
			this.list.add(c);
			List<Comment> commentList = c.getReplyList(); //对应2级回复列表
			if (null != commentList && commentList.size() != 0) {
				this.list.addAll(commentList); //加数据
			}
		} 
	}
	
	/**
	 * 添加新的一级或二级评论。
	 * @param c
	 */
	public void addComment(Comment c) {
		if (null != list) {
			String receiverName = c.getReceiverName();
			int receiverId = c.getReceiverId();
			// The parent is found by indexOf on a probe holding only a commentId, so this relies
			// on Comment.equals comparing that id. The reply lands right after the parent, ahead
			// of older replies, and at index 0 if nothing matches.
			if (!TextUtils.isEmpty(receiverName) || receiverId > 0) { //有接收者说明添加的是回复类型，则以集合中的replyId找到指定评论的索引
				Comment temp = new Comment();
				temp.setCommentId(c.getCommentIdByReplyId());
				int index = list.indexOf(temp); //索引
				list.add(index + 1, c);
			} else {
				list.add(getCount(), c); //添加在最后一个评论的索引（最下面）
			} 
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_comment, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.item_comment_iv);
			holder.tv = (TextView) convertView.findViewById(R.id.item_comment_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Avatar colours cycle by row position, not by commenter: position 7 gives color3.
		holder.iv.setBackgroundResource(colors[position % 5]);

		Comment comment = (Comment) getItem(position);
		//一级评论
		String receiverName = comment.getReceiverName();
		int receiverId = comment.getReceiverId();
		// A top-level row needs both an empty receiver name and a receiver id of zero or less, and
		// the user's own comments are named 我. A reply prints receiverName even when only the id
		// was set.
		if (TextUtils.isEmpty(receiverName) && receiverId <= 0) {
			String name = comment.getCommenterName();
			if (comment.getCommenterId() == user.userId) {
				name = "我";
			}
			String commentStr = name + "：" + comment.getContent();
			// The whole line, name included, passes through UIManager.handleTextInImg with the
			// face map.
			holder.tv.setText(UIManager.handleTextInImg(faceMap, context, commentStr));
		} else {
			//二级评论
			String commentStr = comment.getCommenterName() + " 回复 " + receiverName + "："
					+ comment.getContent();
			holder.tv.setText(UIManager.handleTextInImg(faceMap, context, commentStr));
		}

		return convertView;
	}

	/**
	 * 缓存内存。
	 */
	private static class ViewHolder {
		ImageView iv;
		TextView tv;
	}
	
}
