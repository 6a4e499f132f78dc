/*
 * Reads and writes Chat rows through a static ORMLite DAO that init sets once and the other
 * methods use. The resend update, the time-window query, updateReadTime and updateChat run on the
 * calling thread, while save, updateChatStatus, deleteChatById and updateMsgStatus wrap their work
 * in a Thread handed to ThreadManager, and batchDeleteChats starts its own thread. The query and
 * the batch delete share BURN_AFTER_READING_TIME_RECEIVER_NOT_READ as cutoff; at one instant a row
 * is either returned by the query or removed by the delete, never both.
 */
package cn.welvivik.db;

import android.content.Context;
import android.content.Intent;

import cn.welvivik.entity.Chat;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.LogManager;
import cn.welvivik.manager.ThreadManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 操作消息表的类
 */
public class DaoChat {
    /**
     * Package-private so classes in this package can use the same DAO; null until init succeeds.
     */
    static Dao<Chat, Integer> daoChat;

    public static void init(DBHelper dbHelper) {
        try {
            if (daoChat == null) {
                daoChat = dbHelper.getDao(Chat.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 在重发的消息收到回复后，更新数据库中这条消息的状态
     *
     * @param oldId   消息没有发送成功时的id
     * @param newId   服务器回复重发成功消息携带过来的id
     * @param context
     */
    public static void updateReSendMessageSuccess(String oldId, String newId, Context context) {

        try {
            // Only a row still holding oldId and the failed status changes, so a second reply for
            // the same resend matches nothing; status and id change in the same UPDATE.
            UpdateBuilder<Chat, Integer> ub = daoChat.updateBuilder();
            //根据重发消息的id,来确定修改数据库中的哪一条消息的状态
            ub.where().eq("msgId", oldId).and().eq("msgStatus", Chat.STATUS_SEND_FAIL);
            ub.updateColumnValue("msgStatus", Chat.STATUS_SEND_SUCCESS);
            ub.updateColumnValue("msgId", newId);
            ub.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据好友电话和最近往来编号,查询本地所有的聊天记录（仅限于24小时内）
     *
     * @param chat
     * @return 返回当前好友和当前用户之间所有的聊天列表
     */
    public static List<Chat> queryAll(Chat chat) {
        // Stays null if the query throws, so callers get null rather than an empty list.
        List<Chat> list = null;
        try {
            QueryBuilder<Chat, Integer> qb = daoChat.queryBuilder();
            // The timestamp test is strictly greater, so a row exactly at the cutoff is left out,
            // the same row batchDeleteChats removes with le.
            qb.where().eq("receiverPhone", chat.getReceiverPhone()).and().eq("friendRelationId", chat.getFriendRelationId())
                    .and().gt("timestamp", System.currentTimeMillis() - ConstantManager.BURN_AFTER_READING_TIME_RECEIVER_NOT_READ);
            list = qb.query();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * 批量删除24小时以前的消息记录
     */
    public static void batchDeleteChats() {

        new Thread() {
            @Override
            public void run() {
                try {
                    // The delete runs in a transaction on a fresh thread, so the caller returns at
                    // once and the rows disappear some time later.
                    TransactionManager.callInTransaction(daoChat.getConnectionSource(), new Callable<Chat>() {
                        @Override
                        public Chat call() throws Exception {
                            DeleteBuilder<Chat, Integer> qb = daoChat.deleteBuilder();
                            long value = System.currentTimeMillis() - ConstantManager.BURN_AFTER_READING_TIME_RECEIVER_NOT_READ;
                            qb.where().le("timestamp", value);
                            qb.delete();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.

                start();
    }

    /**
     * 更新聊天记录的查看时间
     *
     * @param chat
     */
    public static void updateReadTime(final Chat chat) {

        try {
            TransactionManager.callInTransaction(daoChat.getConnectionSource(), new Callable<Chat>() {
                @Override
                public Chat call() throws Exception {
                    UpdateBuilder<Chat, Integer> ub = daoChat.updateBuilder();
                    // Matching receiverReadTime 0 keeps the first read time: a later call finds no
                    // row still at 0 and changes nothing.
                    ub.where().eq("msgId", chat.getMsgId()).and().eq("receiverReadTime", 0);
                    ub.updateColumnValue("receiverReadTime", System.currentTimeMillis());
                    ub.update();
                    return null;
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }


    /**
     * 更新聊天记录的查看时间
     */
    public static void updateChatStatus(final String msgId) {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    // Unlike updateReadTime, this overwrites receiverReadTime on every call with
                    // no check for an earlier value.
                    UpdateBuilder<Chat, Integer> ub = daoChat.updateBuilder();
                    ub.where().eq("msgId", msgId);
                    ub.updateColumnValue("receiverReadTime", System.currentTimeMillis());
                    ub.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        });
    }

    /**
     * 根据msgId删除一条数据
     *
     * @param chat
     */
    public synchronized static void deleteChatById(final Chat chat) {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    DeleteBuilder<Chat, Integer> db = daoChat.deleteBuilder();
                    // Matches on msgId alone, so every row with that id is removed.
                    db.where().eq("msgId", chat.getMsgId());
                    db.delete();
                    LogManager.e("delete", "fuck ===   我被删除了         " + chat.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 根据电话号码和最近往来编号来更改这个聊天记录的接收人id和最近往来编号
     *
     * @param context 上下文
     * @param chat    传过来的聊天对象（包含接收者的id和最近往来编号）
     */
    public static void updateChat(Context context, Chat chat) {

        try {
            UpdateBuilder<Chat, Integer> ub = daoChat.updateBuilder();
            // Only rows for this phone still at friendRelationId 0 are filled; once updated they
            // stop matching, so repeating the call changes nothing and sends no broadcast unless
            // the new relation id is itself 0.
            ub.where().eq("receiverPhone", chat.getReceiverPhone()).and().eq("friendRelationId", 0);
            ub.updateColumnValue("receiverId", chat.getReceiverId());
            ub.updateColumnValue("friendRelationId", chat.getFriendRelationId());
            if (ub.update() != 0) {   //如果有更新记录，则发出广播，去刷新最新消息列表
                Intent chatting = new Intent("chatting_freshReceiver");
                context.sendBroadcast(chatting);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存一条聊天记录
     *
     * @param context
     * @param chat
     */
    public static void save(Context context, final Chat chat) {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    // The insert runs inside the queued Thread's run rather than on the caller's
                    // thread; a failure is only printed.
                    daoChat.create(chat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        });
    }


    /**
     * 更新消息状态
     *
     * @param context
     * @param chat
     */
    public static void updateMsgStatus(Context context, final Chat chat) {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    UpdateBuilder<Chat, Integer> ub = daoChat.updateBuilder();
                    // The passed chat's status is written to every row with its msgId.
                    ub.where().eq("msgId", chat.getMsgId());
                    ub.updateColumnValue("msgStatus", chat.getMsgStatus());
                    ub.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        });

    }

}
