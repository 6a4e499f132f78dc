/*
 * Keeps the local Contact table in step with incoming friend data through a static ORMLite DAO
 * that init sets. createOrUpdate merges a list by phone number, inserting unknown contacts and
 * updating known ones while keeping a local role of 1. updateContact and updateToMyFriend set a
 * single contact's role to ROLE_MY_FRIEND, and the two queries read the table for one user or in
 * full.
 */
package cn.welvivik.db;

import android.content.Context;
import android.content.Intent;

import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.User;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DaoContact {
    private static Dao<Contact, Integer> daoContact;
    /**
     * Only queryAll writes this; it returns the previous contents when its query fails.
     */
    private static List<Contact> list = new ArrayList<>();

    public static void init(DBHelper dbHelper) {
        try {
            if (daoContact == null) {
                daoContact = dbHelper.getDao(Contact.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateToMyFriend(Contact c) {
        try {
            UpdateBuilder<Contact, Integer> ub = daoContact.updateBuilder();
            // Matches by contactId, so every row with that id gets ROLE_MY_FRIEND and the new
            // sortLetters.
            ub.where().eq("contactId", c.contactId);
            ub.updateColumnValue("contactRole", Contact.ROLE_MY_FRIEND);
            ub.updateColumnValue("sortLetters", c.sortLetters);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获得联系人列表
     *
     * @param user 用户个人信息
     * @return
     */
    public static List<Contact> query(User user) {
        // This local list shadows the static field, so on failure the result is a fresh empty
        // list, never null.
        List<Contact> list = new ArrayList<>();
        try {
            QueryBuilder<Contact, Integer> qb = daoContact.queryBuilder();
            qb.where().eq("userId", user.userId);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }


    public static List<Contact> queryAll() {
        try {
            TransactionManager.callInTransaction(daoContact.getConnectionSource(), new Callable<Contact>() {
                @Override
                public Contact call() throws Exception {
                    QueryBuilder<Contact, Integer> qb = daoContact.queryBuilder();
                    // No filter: contacts of every user are returned.
                    list = qb.query();
                    return null;
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return list;
    }

    /**
     * 根据Chat中的receiverId和friendRelationId更新本地Contact表的对应数据
     * @param context
     * @param chat
     * @throws Exception
     */
    public static void updateContact(Context context, Chat chat) throws Exception {
        // Exceptions reach the caller; the friend list is told to refresh by broadcast only when a
        // row with this phone actually changed.
        UpdateBuilder<Contact, Integer> ub = daoContact.updateBuilder();
        ub.where().eq("contactPhone", chat.getReceiverPhone());
        ub.updateColumnValue("contactId", chat.getReceiverId());
        ub.updateColumnValue("friendRelationId", chat.getFriendRelationId());
        ub.updateColumnValue("contactRole", Contact.ROLE_MY_FRIEND);
        if (ub.update() != 0) {
            Intent main = new Intent("MY_FRIEND_FRAGMENT_FRESH");
            context.sendBroadcast(main);
        }
    }


    public static void createOrUpdate(final List<Contact> list, final int from) {
        // Null or empty input returns before any transaction is opened.
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            // All inserts and updates share one transaction, so an exception rolls back the whole
            // batch.
            TransactionManager.callInTransaction(daoContact.getConnectionSource(), new Callable<Contact>() {
                @Override
                public Contact call() throws Exception {
                    for (Contact c : list) {
                        List<Contact> queryResult = daoContact.queryForEq("contactPhone", c.contactPhone);
                        //如果本地没有这条联系人记录
                        if (queryResult.size() == 0) {
                            daoContact.create(c);
                        } else {
                            // With several local rows for one phone, only the first decides the
                            // role checks, while the update below writes to all of them.
                            Contact contact = queryResult.get(0);
                            //本地角色为黑名单，并且服务器返回也是黑名单角色，则不进行更新
                            //当然其他得字段也都不在更新
                            if (Contact.CONTACT_FROM_MYFRIEND == from && contact.contactRole == 1) {
                                continue;
                            }
                            // Example: a local contact with role 1 and from equal to
                            // CONTACT_FROM_MYFRIEND is skipped entirely; from any other source its
                            // id, gender, relation id and sortLetters are updated but its role
                            // stays 1.
                            UpdateBuilder<Contact, Integer> ub = daoContact.updateBuilder();
                            ub.where().eq("contactPhone", c.contactPhone);
                            ub.updateColumnValue("contactId", c.contactId);
                            ub.updateColumnValue("contactGender", c.contactGender);
                            ub.updateColumnValue("friendRelationId", c.friendRelationId);
                            ub.updateColumnValue("sortLetters", c.sortLetters);
                            //服务器返回的角色无论怎么样，都进行更新，除非本地角色是黑名单
                            if (contact.contactRole != 1) {
                                ub.updateColumnValue("contactRole", c.contactRole);
                            }
                            ub.update();
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }
}
