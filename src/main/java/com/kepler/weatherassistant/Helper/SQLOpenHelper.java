/*
 * Opens the SQLite database connectdevicelist at schema version 2 and creates the device and
 * history tables that DataBaseHelper uses.
 */
package com.kepler.weatherassistant.Helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLOpenHelper extends SQLiteOpenHelper {

    public SQLOpenHelper(Context context) {
        super(context, "connectdevicelist", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists connectdevicelist (deviceKind text, MAC text, name text, SSID text, password text, city text, time text, version text)";
        db.execSQL(sql);
        db.execSQL("create table if not exists history (deviceMac text, deviceFlag text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading reruns onCreate. Because both statements use "if not exists", existing tables
        // keep their rows and columns, and only missing tables are added.
        onCreate(db);
    }
}
