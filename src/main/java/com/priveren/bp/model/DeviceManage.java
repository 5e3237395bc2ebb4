/*
 * Reads and writes rows of the Devices table through a database handle supplied by the caller;
 * each write runs in its own transaction that commits only if the statement completes and is
 * rolled back otherwise.
 */
package com.priveren.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DeviceManage {

    private SQLiteDatabase mDB;

    public DeviceManage(SQLiteDatabase DB) {
        this.mDB = DB;
    }

    /**
     * Reads every row but returns only the first in the table's default order, or null when the
     * table is empty.
     */
    public DeviceInfo query(){
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        Cursor c = mDB.rawQuery("SELECT * FROM Devices", null);
        while (c.moveToNext()) {
            DeviceInfo item = new DeviceInfo();
            item.Index = c.getInt(c.getColumnIndex("index"));
            item.Name = c.getString(c.getColumnIndex("name"));
            item.Mac = c.getString(c.getColumnIndex("mac"));
            list.add(item);
        }
        c.close();

        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /*
     * add device
     */
    public void AddDevice(DeviceInfo device){
        mDB.beginTransaction();
        try {
            // Null goes to the first column while name and mac are bound as parameters, so this
            // value order must match the table's columns.
            mDB.execSQL("INSERT INTO Devices VALUES(null, ?, ?)", new Object[]{device.Name, device.Mac});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /*
     * UpdateDevice
     */
    public void UpdateDevice(DeviceInfo device){
        mDB.beginTransaction();
        try {
            // Only the row whose index equals device.Index changes; if none matches, nothing is
            // updated and no error is raised.
            mDB.execSQL("UPDATE Devices SET [name] = ?, [mac] = ? WHERE [index] = " + device.Index, new Object[]{device.Name, device.Mac});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /*
     * DeleteDevice()
     */
    public void DeleteDevice(){
        mDB.beginTransaction();
        try {
            // Removes every device row, not a single device.
            mDB.execSQL("DELETE FROM Devices");
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }
}
