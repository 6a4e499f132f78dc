package cn.welvivik.adapter;

import android.media.MediaPlayer;
import android.os.Handler;

import cn.welvivik.entity.Chat;

/**
 * 用于实时更新播放语音的跳动频率
 */
public interface UpdateCallback {

    /**
     * Receives the list position of the row that was removed.
     */
    void change(int position);

    void startProgress(Chat chat, MediaPlayer player, int position, Handler handler);
}
