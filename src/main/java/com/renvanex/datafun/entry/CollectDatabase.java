/*
 * Keeps collected events in a local SQLite table until they are uploaded. Events are inserted one
 * by one, read back in batches with a row limit, deleted by their row ids once sent, and pruned by
 * age. Every public operation holds one static lock, opens the database, works inside a
 * transaction when it writes, and closes the database when done, so calls from several threads run
 * one after another.
 */
package com.renvanex.datafun.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvanex.datafun.protocol.base.DataPackable;
import com.renvanex.datafun.protocol.entity.EventInfo;

import java.util.ArrayList;
import java.util.List;

public class CollectDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "datafun.db";

    public static final int TYPE_EVENT = 0;

    /**
     * Tables are indexed by type; TYPE_EVENT (0) selects "events" here and its column list in
     * COLUMNS.
     */
    private static final String[] TABLE_NAMES = {"events",};
    /**
     * Column order matters: insert, select and delete address columns by index, so cid must stay
     * first and the order must match the table created from it.
     */
    private static final String[][][] COLUMNS = {
            {
                    {"cid", "INTEGER PRIMARY KEY autoincrement"},
                    {"eid", "TEXT NOT NULL"},
                    {"ext", "TEXT"},
                    {"map", "BLOB"},
                    {"time", "LONG"}
            }
    };

    private static final Object lock = new Object();

    private Context context;

    public CollectDatabase(Context context) {
        // When the stored schema version is lower than this one, onUpgrade drops every table and
        // recreates it, which discards all stored events.
        super(context, DATABASE_NAME, null, 2000);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }


    public int getType(DataPackable packable) {
        // Only EventInfo has a type; any other packable gets -1 and has no table.
        if (packable instanceof EventInfo) {
            return TYPE_EVENT;
        } else {
            return -1;
        }
    }

    public String getTableName(DataPackable packable) {
        final int type = getType(packable);
        return TABLE_NAMES[type];
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql_command_builder = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++) {
            sql_command_builder.setLength(0);
            for (int j = 0; j < COLUMNS[i].length; j++) {
                // Each column adds a leading comma, e.g. ",cid INTEGER PRIMARY KEY
                // autoincrement,eid TEXT NOT NULL,..."; substring(1) below drops the first comma.
                sql_command_builder.append(String.format(",%s %s", COLUMNS[i][j][0],
                        COLUMNS[i][j][1]));
            }
            String table_command = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                    TABLE_NAMES[i], sql_command_builder.substring(1));
            try {
                // IF NOT EXISTS and the empty catch let a repeated create pass without error.
                db.execSQL(table_command);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = 0; i < TABLE_NAMES.length; i++) {
            try {
                String sql = String.format("DROP TABLE IF EXISTS %s", TABLE_NAMES[i]);
                db.execSQL(sql);
            } catch (Exception e) {
            }
        }
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long insert(EventInfo eventInfo) {
        ContentValues cv = new ContentValues();
        final String[][] columns = COLUMNS[TYPE_EVENT];
        cv.put(columns[1][0], eventInfo.eid);
        cv.put(columns[2][0], eventInfo.ext);
        cv.put(columns[3][0], eventInfo.mapToBytes());
        cv.put(columns[4][0], eventInfo.time);
        // The new row id, or -1 on failure, is stored in eventInfo.cid and returned, so a later
        // delete can target this row.
        return eventInfo.cid = insert(cv, TABLE_NAMES[TYPE_EVENT]);
    }

    public long insert(ContentValues cv, String table) {
        synchronized (lock) {
            // If an exception skips setTransactionSuccessful, endTransaction rolls the insert back
            // and -1 is returned once the lock is released.
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                long ret = db.insert(table, null, cv);
                db.setTransactionSuccessful();
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return -1;
    }

    private List<DataPackable> select(int type, int limit) {
        List<DataPackable> list = new ArrayList<>();
        // SELECT * returns columns in creation order, which the index reads below rely on; limit
        // caps the batch, e.g. 50 from getEventSet.
        String sql = String.format("SELECT * FROM %s limit %d", TABLE_NAMES[type], limit);
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    switch (type) {
                        case TYPE_EVENT:
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.cid = cursor.getInt(0);
                            eventInfo.eid = cursor.getString(1);
                            eventInfo.ext = cursor.getString(2);
                            eventInfo.map = EventInfo.bytesToMap(cursor.getBlob(3));
                            eventInfo.time = cursor.getLong(4);
                            list.add(eventInfo);
                            break;
                        default:
                            break;
                    }
                }
                // On an exception while reading, the events gathered so far are still returned.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return list;
    }

    public List<EventInfo> selectEvents(int limit) {
        List<EventInfo> list = new ArrayList<>();
        List<DataPackable> infos = select(TYPE_EVENT, limit);
        if (infos != null) {
            for (DataPackable info : infos) {
                list.add((EventInfo) info);
            }
        }
        return list;
    }

    private void delete(int type, String cids) {
        // cids is placed as is inside IN (...), so it must already be a comma-separated id list
        // such as "3,4,5"; the id column is the first entry of COLUMNS.
        String sql = String.format("DELETE FROM %s WHERE %s IN (%s)", TABLE_NAMES[type],
                COLUMNS[type][0][0], cids);
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    public void deleteEvents(String cids) {
        delete(TYPE_EVENT, cids);
    }

    /**
     * 清理7天前数据
     */
    public void clearOverdueData() {
        // Seven days in seconds: 7 * 24 * 60 * 60 = 604800.
        this.clearOverdueData(7 * 24 * 60 * 60);
    }

    /**
     * 清理N秒前数据
     *
     * @param second 具体时间
     */
    public void clearOverdueData(long second) {
        //当前时间距离time的秒数
        String overdue = "(strftime('%s','now')-time/1000) > " + second;
        // time holds milliseconds, so it is divided by 1000 to compare with the current Unix
        // seconds from strftime; an event 8 days old gives 691200 > 604800 and is deleted.
        String sql = String.format("DELETE FROM %s WHERE %s", TABLE_NAMES[TYPE_EVENT], overdue);
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }


}
