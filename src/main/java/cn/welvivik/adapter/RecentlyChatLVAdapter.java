/*
 * Binds most-recent-chat entries to list rows, one row per LastChat, using the signed-in user read
 * in the constructor. getView fills each row, then hands each pending Chat in the entry's times
 * list to the supplied Handler as a delayed message. The static deleteChats list is shared by
 * every adapter instance and records which chats already have a message scheduled, so rebinding a
 * row never schedules the same chat twice.
 */
package cn.welvivik.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.LastChat;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.User;

import java.util.ArrayList;
import java.util.List;

public class RecentlyChatLVAdapter extends BaseAdapter {

    private Context context;
    private List<LastChat> list;
    private User user;
    private Handler handler;
    /**
     * Created by the first constructor call while still null; later instances reuse the same list.
     */
    public static List<Chat> deleteChats;

    public RecentlyChatLVAdapter(Context context, List<LastChat> list, Handler handler) {
        this.context = context;
        this.list = list;
        this.handler = handler;
        if (deleteChats == null) {
            deleteChats = new ArrayList<>();
        }

        //获得当前用户
        App app = (App) context.getApplicationContext();
        // User.class.getSimpleName() gives the key "User"; getView compares this user's userId
        // with each entry's originatorID.
        user = (User) app.readObject(User.class.getSimpleName());
    }

    public List<LastChat> getList() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches its four child views in a ViewHolder kept as the tag, so a recycled
        // convertView skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_recently_chat, null);
            holder.head = (ImageView) convertView.findViewById(R.id.item_recently_chat_head_iv);
            holder.point = (TextView) convertView.findViewById(R.id.item_recently_chat_read_point);
            holder.name = (TextView) convertView.findViewById(R.id.item_recently_chat_name_tv);
            holder.from = (TextView) convertView.findViewById(R.id.item_recently_chat_from_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LastChat chat = (LastChat) getItem(position);
        System.out.println("最近聊天" + chat.toString());
        //消息不是当前用户发起的，并且角色不是1或4时，显示来源
        if (chat.msgRole != 1 && chat.msgRole != 4 && chat.originatorID != user.userId) {
            holder.from.setVisibility(View.VISIBLE);
        } else {
            holder.from.setVisibility(View.GONE);
        }
        //未读条数
        int number = chat.times.size();
        // The badge shows the size of times: 0 hides it, 5 shows "5", and 99 or more, such as 150,
        // shows "99+".
        if (number <= 0) {
            holder.point.setVisibility(View.GONE);
        } else {
            holder.point.setVisibility(View.VISIBLE);
            if (number >= 99) {
                holder.point.setText("99+");
            } else {
                holder.point.setText(String.valueOf(number));
            }
        }
        // Any other status falls back to the send-success icon.
        switch (chat.msgStatus) {
            case LastChat.MSG_STATUS_SEND_SUCCESS:
                holder.head.setImageResource(R.drawable.msg_status_send_success);
                break;
            case LastChat.MSG_STATUS_REPLIED:
                holder.head.setImageResource(R.drawable.msg_status_replied);
                break;
            case LastChat.MSG_STATUS_READ:
                holder.head.setImageResource(R.drawable.msg_status_read);
                break;
            default:
                holder.head.setImageResource(R.drawable.msg_status_send_success);
                break;
        }
        if (chat.originatorID == user.userId) {
            holder.name.setText(chat.friendName);
        } else {
            holder.name.setText(chat.receiverName);
        }
        ArrayList<Chat> times = chat.times;
        // No pending chats means nothing to schedule.
        if (times.size() == 0) {
            return convertView;
        }
        for (Chat ch: times) {
            // getView runs again on every scroll and refresh, so this check schedules each Chat
            // once; the delay comes from DataService using the chat's timestamp, and the payload
            // pairs the entry with the chat.
            if (!deleteChats.contains(ch)) {
                deleteChats.add(ch);
                long delay = DataService.getDelay(ch.getTimestamp());

                Object[] obj = {chat, ch};
                MHandler.sendDelayedMsg(1000, obj, handler, delay);
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView head;
        TextView name;
        TextView point;
        TextView from;
    }

}
