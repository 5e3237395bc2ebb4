/*
 * Reads and writes the Users table through a caller-supplied database handle. query returns all
 * users with the highest index first, and each write runs in a transaction so its statements
 * commit together or not at all. UpdateUser clears the selected flag on other users when marking
 * one as selected, and DeleteUser removes the user's Records rows along with the user.
 */
package com.priveren.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserManage {

    private SQLiteDatabase mDB;

    public UserManage(SQLiteDatabase DB) {
        this.mDB = DB;
    }

    /*
     * query
     */
    public List<UserInfo> query(){
        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
        Cursor c = mDB.rawQuery("SELECT * FROM Users ORDER BY [index] DESC", null);
        while (c.moveToNext()) {
            UserInfo item = new UserInfo();
            item.Index = c.getInt(c.getColumnIndex("index"));
            item.Selected = c.getInt(c.getColumnIndex("selected"));
            item.Photo = c.getString(c.getColumnIndex("photo"));
            item.Name = c.getString(c.getColumnIndex("name"));
            item.Sex = c.getInt(c.getColumnIndex("sex"));
            item.Height = c.getInt(c.getColumnIndex("height"));
            item.Weight = c.getInt(c.getColumnIndex("weight"));
            item.Birthday = c.getString(c.getColumnIndex("birthday"));
            item.Phone = c.getString(c.getColumnIndex("phone"));
            list.add(item);
        }
        c.close();

        return list;
    }

    /*
     * add user
     */
    public void AddUser(UserInfo user){
        // Null fills the first column; the eight values that follow must match the remaining
        // column order of Users.
        mDB.beginTransaction();
        try {
            //执行数据库添加语句
            mDB.execSQL("INSERT INTO Users VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{user.Selected, user.Photo, user.Name, user.Sex, user.Height, user.Weight, user.Birthday, user.Phone});
            //设置事务标志为成功，当结束事务时就会提交事务
            mDB.setTransactionSuccessful();
        } finally {
            //结束事务
            mDB.endTransaction();
        }
    }

    /*
     * UpdateUser
     */
    public void UpdateUser(UserInfo user){
        mDB.beginTransaction();
        try {
            // Clearing every other row first leaves this user as the only selected one once the
            // update below runs.
            if (user.Selected == 1) {
                mDB.execSQL("UPDATE Users SET [selected] = 0 WHERE [index] <> " + user.Index);
            }

            // Numeric fields are concatenated while the four text fields are bound as parameters;
            // no row changes if user.Index matches none.
            mDB.execSQL("UPDATE Users SET [selected] = " + user.Selected + ", [photo] = ?, [name] = ?, [sex] = " + user.Sex + ", [height] = " + user.Height + ", [weight] = " + user.Weight + ", [birthday] = ?, [phone] = ? WHERE [index] = " + user.Index, new Object[]{user.Photo, user.Name, user.Birthday, user.Phone});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /*
     * DeleteUser
     */
    public void DeleteUser(UserInfo user){
        mDB.beginTransaction();
        try {
            // Records go first, in the same transaction as the user row, so a failure leaves both
            // tables unchanged.
            mDB.execSQL("DELETE FROM Records WHERE [user_index] = " + user.Index);
            mDB.execSQL("DELETE FROM Users WHERE [index] = " + user.Index);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }
}
