/*
 * Stores connected-device records in SQLite through SQLOpenHelper. add inserts one
 * ConnectedDeviceModel into connectdevicelist, while del, update and queryAll work on the history
 * table, matched by deviceMac. Each method opens a handle from the shared helper and closes it
 * before returning, so no connection stays open between calls.
 */
package com.kepler.weatherassistant.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kepler.weatherassistant.Models.ConnectedDeviceModel;

import java.util.ArrayList;

public class DataBaseHelper {

    private SQLOpenHelper sqlOpenHelper;

    public DataBaseHelper(Context context) {
        sqlOpenHelper = new SQLOpenHelper(context);
    }

    public boolean add(ConnectedDeviceModel deviceModel) {
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("deviceKind", deviceModel.deviceKind);
        contentValues.put("MAC", deviceModel.MAC);
        contentValues.put("name", deviceModel.name);
        contentValues.put("SSID", deviceModel.SSID);
        contentValues.put("password", deviceModel.password);
        contentValues.put("city", deviceModel.city);
        contentValues.put("time", deviceModel.time);
        contentValues.put("version", deviceModel.version);
        // insert returns the new row id, or -1 when the row could not be stored; the boolean
        // result checks only for that -1.
        long insert = db.insert("connectdevicelist", null, contentValues);
        db.close();
        return insert != -1L;
    }

    /**
     * 删除一个数据
     *
     * @param deviceMac 引擎Mac
     */
    public int del(String deviceMac) {
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
        // Removes every history row whose deviceMac equals the argument, so duplicate entries go
        // together; the count is 0 when nothing matched.
        int delete = db.delete("history", "deviceMac = ?", new String[]{deviceMac});
        db.close();
        return delete;
    }

    /**
     * 修改数据
     *
     * @param newMac 需要填入的Mac地址
     * @param oldMac 原来的引擎Mac地址
     * @return 返回修改路数
     */
    public int update(String newMac, String oldMac) {
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("deviceMac", newMac);
        // Every row holding oldMac is rewritten, not just the first; the returned count says how
        // many.
        int update = db.update("history", contentValues, "deviceMac = ?", new String[]{oldMac});
        db.close();
        return update;
    }

    //查询所有符合条件的数据

    /**
     * 查询所有的曾连接过的引擎
     *
     * @return ArrayList
     */
    public ArrayList<ConnectedDeviceModel> queryAll() {
        ArrayList<ConnectedDeviceModel> historyList = new ArrayList<>();
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
        // Only the deviceMac column of rows flagged "engine" is read, so each returned model has
        // MAC set and all its other fields left null.
        Cursor cursor = db.rawQuery("select deviceMac from history where deviceFlag = ?;", new String[]{"engine"});
        // When no row matches, the method returns an empty list rather than null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String deviceMac = cursor.getString(0);
                ConnectedDeviceModel deviceModel = new ConnectedDeviceModel();
                deviceModel.MAC = deviceMac;
                historyList.add(deviceModel);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return historyList;
    }

}
