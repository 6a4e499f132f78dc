/*
 * Stores and reads a user's Article rows through a static ORMLite DAO that init must set before
 * any other call. save replaces the user's stored articles with a new list, and query fetches that
 * user's articles younger than ARTICLE_DESTROY_TIME into the public static list, which it also
 * returns.
 */
package cn.welvivik.db;

import cn.welvivik.entity.Article;
import cn.welvivik.entity.User;
import cn.welvivik.manager.ConstantManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 操作龙话表
 */
public class DaoArticle {

    private static Dao<Article, Integer> daoArticle;
    /**
     * Holds the result of the last successful query; a failed query returns whatever this held
     * before.
     */
    public static List<Article> list = new ArrayList<>();

    public static void init(DBHelper dbHelper) {
        try {
            // Repeated init calls keep the first DAO.
            if (daoArticle == null) {
                daoArticle = dbHelper.getDao(Article.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void save(final User user, final List<Article> list) {
        try {
            // The delete and the inserts run in one transaction, so a failed insert rolls back the
            // delete too and the user's old rows stay.
            TransactionManager.callInTransaction(daoArticle.getConnectionSource(), new Callable<Article>() {
                @Override
                public Article call() throws Exception {
                    deleteAll(user);
                    for (Article a : list) {
                        daoArticle.create(a);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 先从本地数据库就行清除
     * @param user
     */
    private static void deleteAll(User user) throws SQLException {
        DeleteBuilder<Article, Integer> db = daoArticle.deleteBuilder();
        db.where().eq("userId", user.userId);
        db.delete();
    }


    public static List<Article> query(final User user) {
        try {
            TransactionManager.callInTransaction(daoArticle.getConnectionSource(), new Callable<Article>() {
                @Override
                public Article call() throws Exception {
                    // The age filter is strict: with ARTICLE_DESTROY_TIME as D, an article created
                    // exactly at now minus D is left out.
                    QueryBuilder<Article, Integer> qb = daoArticle.queryBuilder();
                    //当前用户，龙话生成时间在24个小时以内
                    qb.where().eq("userId", user.userId).and().gt("createTime", System.currentTimeMillis() - ConstantManager.ARTICLE_DESTROY_TIME);
                    list = qb.query();
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
}
