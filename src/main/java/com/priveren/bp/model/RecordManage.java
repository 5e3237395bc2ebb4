/*
 * Stores and reads measurement records in the Records table, keyed by a user index, through a
 * caller-supplied database handle. AddRecord writes one row in a transaction, while the read
 * methods return one user's rows, row count or newest timestamp, with rows ordered newest first.
 */
package com.priveren.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priveren.bp.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordManage {

    private SQLiteDatabase mDB;

    public RecordManage(SQLiteDatabase DB) {
        this.mDB = DB;
    }

    /*
     * add record
     */
    public void AddRecord(int user_index, RecordInfo record){
        // Null fills the first column and user_index comes next, followed by the record fields, so
        // this value order must match the table's columns.
        mDB.beginTransaction();
        try {
            //执行数据库添加语句
            mDB.execSQL("INSERT INTO Records VALUES(null, ?, ?, ?, ?, ?, ?)", new Object[]{user_index, record.DateTime, record.Sys, record.Dia, record.Pulse, record.Ihb});
            //设置事务标志为成功，当结束事务时就会提交事务
            mDB.setTransactionSuccessful();
        } finally {
            //结束事务
            mDB.endTransaction();
        }
    }

    /*
     * query
     */
    public List<RecordInfo> query(int user_index, long starttime){
        ArrayList<RecordInfo> list = new ArrayList<RecordInfo>();
        String time_where = "";
        // A starttime of 0 or less drops the time filter and returns all of the user's records; a
        // positive value keeps only rows at or after it.
        if (starttime > 0) {
            time_where = " AND [datetime] >= " + starttime;
        }
        // DESC order puts the newest record at index 0 of the returned list.
        Cursor c = mDB.rawQuery("SELECT * FROM Records WHERE [user_index] = " + user_index + time_where + " ORDER BY [datetime] DESC", null);
        while (c.moveToNext()) {
            RecordInfo item = new RecordInfo();
            item.Index = c.getInt(c.getColumnIndex("index"));
            item.DateTime = c.getLong(c.getColumnIndex("datetime"));
            item.Sys = c.getInt(c.getColumnIndex("sys"));
            item.Dia = c.getInt(c.getColumnIndex("dia"));
            item.Pulse = c.getInt(c.getColumnIndex("pulse"));
            item.Ihb = c.getInt(c.getColumnIndex("ihb"));
            list.add(item);
        }
        c.close();

        return list;
    }

    /*
     * total record count, empty when there are none
     */
    public String getTotalCount(int user_index){
        String totalcount = "";
        Cursor c = mDB.rawQuery("SELECT COUNT(*) FROM Records WHERE [user_index] = " + user_index, null);
        // COUNT(*) always yields one row, so moveToFirst succeeds even when no records match.
        if (c.moveToFirst()) {
            int count = c.getInt(0);
            if (count > 0) {
                totalcount = count + "";
            }
        }
        c.close();
        return totalcount;
    }

    /*
     * getLastTime
     */
    public String getLastTime(int user_index){
        String last_time = "";
        Cursor c = mDB.rawQuery("SELECT [datetime] FROM Records WHERE [user_index] = " + user_index + " ORDER BY [datetime] DESC", null);
        // Rows are sorted newest first, so the first row holds the latest time; with no records
        // the method returns an empty string.
        if (c.moveToFirst()) {
            last_time = DateUtil.stampToDate(c.getLong(0), "yyyy-MM-dd HH:mm");
        }
        c.close();
        return last_time;
    }
}
