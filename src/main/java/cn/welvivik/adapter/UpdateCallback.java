package cn.welvivik.adapter;

import android.media.MediaPlayer;
import android.os.Handler;

import cn.welvivik.entity.Chat;

/**
 * 用于实时更新播放语音的跳动频率
 */
public interface UpdateCallback {

    /**
     * Receives a seconds value while a voice message plays.
     */
    void change(int sec);

    void startProgress(Chat chat, MediaPlayer player, int duration, Handler handler);
}
