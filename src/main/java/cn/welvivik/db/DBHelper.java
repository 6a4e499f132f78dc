/*
 * Opens the ORMLite-backed SQLite database talk.db at schema version 2. onCreate builds all five
 * entity tables on a fresh install, while onUpgrade adds the Article and Comment tables and then
 * runs DaoLastChat's version-2 step.
 */
package cn.welvivik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.welvivik.entity.Article;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.LastChat;
import cn.welvivik.manager.LogManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private final static String tag = "DBHelper";
    private final static String DATABASE_NAME = "talk.db";
    private final static int DATABASE_VERSION = 2;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        // All five creates share one try, so an exception skips the remaining creates and is only
        // logged through LogManager.
        try {
            TableUtils.createTable(cs, Chat.class);
            TableUtils.createTable(cs, Contact.class);
            TableUtils.createTable(cs, LastChat.class);
            TableUtils.createTable(cs, Article.class);
            TableUtils.createTable(cs, Comment.class);
        } catch (Exception e) {
            LogManager.e(tag, "创建数据库有误" + e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
        //从版本2开始,增加龙话表，评论表
        if (newVersion >= 2) {
            try {
                TableUtils.createTable(cs, Article.class);
                TableUtils.createTable(cs, Comment.class);
                DaoLastChat.onUpgrade2();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
