/*
 * Keeps received alarms in a local SQLite table, one set of rows per user. insertTable adds new
 * rows as unread, the query method pages them in the fixed ORDER, the count methods give totals
 * and unread totals, and the update and delete methods act on one user's rows. All instances share
 * one open helper, so services and screens read and write the same database.
 */
package com.telvovex.posonline.szb.dao.poll.getpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvovex.posonline.szb.application.MyApplication;
import com.telvovex.posonline.szb.entity.PushMsgPollEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警消息表，按用户保存；同一条报警（同一 Id）只保存一次
 */
public class PushMsgPollDao {
    private static final String TABLE = "push_msg";
    // 未读在前，然后最新的在前
    private static final String ORDER = "isRead ASC, createTime DESC, _id DESC";
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private final SQLiteOpenHelper helper;

    public PushMsgPollDao(Context context) {
        // The application context is used so the shared helper never holds an activity.
        helper = getHelper(context.getApplicationContext());
    }

    // 整个进程共用一个数据库连接
    private static synchronized SQLiteOpenHelper getHelper(Context appContext) {
        // A new helper is built only when a different context arrives; the application context
        // stays the same within a process, so in practice one helper is made.
        if (appContext != sContext) {
            sContext = appContext;
            sHelper = new SQLiteOpenHelper(appContext, "push_msg.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // UNIQUE (userId, alarmId) is what lets insertTable skip repeats of the same
                    // alarm for the same user.
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, alarmId INTEGER,"
                            + " terName TEXT, alarmContent TEXT, startTime TEXT, createTime TEXT, isRead INTEGER DEFAULT 0,"
                            + " UNIQUE (userId, alarmId))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper;
    }

    // 新报警存为未读，属于当前用户
    public void insertTable(List<PushMsgPollEntity> list) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction for the whole list: an exception part-way skips
        // setTransactionSuccessful, so none of the batch is kept.
        db.beginTransaction();
        try {
            for (PushMsgPollEntity entity : list) {
                ContentValues values = new ContentValues();
                values.put("userId", MyApplication.userId);
                values.put("alarmId", entity.Id);
                values.put("terName", entity.TerName);
                values.put("alarmContent", entity.AlarmContent);
                values.put("startTime", entity.StartTime);
                values.put("createTime", entity.CreateTime);
                // A row that already exists for this user and alarm is left as is, including its
                // isRead flag, so a repeated push never turns a read alarm back to unread.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // pageIndex 从 1 开始
    public ArrayList<PushMsgPollEntity> getAllPushMsgByUserId(String userId, int pageSize, int pageIndex) {
        ArrayList<PushMsgPollEntity> list = new ArrayList<>();
        // The limit string is "offset,count": pageIndex 3 with pageSize 20 gives "40,20", rows 41
        // to 60.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, "userId = ?", new String[]{userId}, null, null,
                ORDER, (pageIndex - 1) * pageSize + "," + pageSize);
        try {
            while (c.moveToNext()) {
                PushMsgPollEntity entity = new PushMsgPollEntity();
                entity.Id = c.getLong(c.getColumnIndex("alarmId"));
                entity.TerName = c.getString(c.getColumnIndex("terName"));
                entity.AlarmContent = c.getString(c.getColumnIndex("alarmContent"));
                entity.StartTime = c.getString(c.getColumnIndex("startTime"));
                entity.CreateTime = c.getString(c.getColumnIndex("createTime"));
                entity.setIsRead(c.getInt(c.getColumnIndex("isRead")));
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public int getPushMsgNumForUserId(String userId) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, "userId = ?", new String[]{userId});
    }

    public int getPushMsgNoReadNumForUserId(String userId) {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, "userId = ? AND isRead = 0", new String[]{userId});
    }

    public void updataIsreadForUserId(String userId) {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        // Marks every row of the user as read, not just one page.
        helper.getWritableDatabase().update(TABLE, values, "userId = ?", new String[]{userId});
    }

    public void deleteByUserId(String userId) {
        helper.getWritableDatabase().delete(TABLE, "userId = ?", new String[]{userId});
    }

    // 按列表的顺序删除第 start 到第 end 条（从 0 开始，不含 end）
    public void deletePushMsgNumForUserId(String userId, int start, int end) {
        // Example: start 20, end 30 binds LIMIT 10 OFFSET 20 and removes the 21st to 30th rows of
        // the user's list; the subquery reuses ORDER so the rows match the paged query.
        helper.getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE _id IN (SELECT _id FROM " + TABLE
                + " WHERE userId = ? ORDER BY " + ORDER + " LIMIT ? OFFSET ?)", new Object[]{userId, end - start, start});
    }
}
