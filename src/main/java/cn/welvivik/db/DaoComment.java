/*
 * Saves, lists and clears a user's Comment rows through a static ORMLite DAO set by init, each
 * operation inside its own transaction. query stores its result in a private static list and
 * returns that list, so a failed query hands back the previous result.
 */
package cn.welvivik.db;

import cn.welvivik.entity.Comment;
import cn.welvivik.entity.User;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 龙话的评论
 */
public class DaoComment {

    private static Dao<Comment, Integer> daoComment;
    /**
     * Starts empty, so a query that fails before any success returns an empty list.
     */
    private static List<Comment> list = new ArrayList<>();

    public static void init(DBHelper dbHelper) {
        try {
            if (daoComment == null) {
                daoComment = dbHelper.getDao(Comment.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save(final List<Comment> list) {
        try {
            // All inserts share one transaction; if one fails, the earlier inserts of this call
            // are rolled back and the SQLException is printed.
            TransactionManager.callInTransaction(daoComment.getConnectionSource(), new Callable<Comment>() {
                @Override
                public Comment call() throws Exception {
                    for (Comment c : list) {
                        daoComment.create(c);
                        System.out.println("评论保存到数据库啊===" + c);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Comment> query(final User user) {
        try {
            TransactionManager.callInTransaction(daoComment.getConnectionSource(), new Callable<Comment>() {
                @Override
                public Comment call() throws Exception {
                    QueryBuilder<Comment, Integer> qb = daoComment.queryBuilder();
                    qb.where().eq("userId", user.userId);
                    //根据评论生成时间从大到小进行排序，时间越近的排越前边
                    qb.orderBy("commentTime", false);
                    // Example: comments with commentTime 300, 100 and 200 come back as 300, 200,
                    // 100.
                    list = qb.query();
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void deleteAll(final User user) {
        try {
            TransactionManager.callInTransaction(daoComment.getConnectionSource(), new Callable<Comment>() {
                @Override
                public Comment call() throws Exception {
                    DeleteBuilder<Comment, Integer> db = daoComment.deleteBuilder();
                    // Removes every comment with this userId, with no time filter.
                    db.where().eq("userId", user.userId);
                    db.delete();
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
