/*
 * Tests DataBaseHelper against the SQLite files that SQLOpenHelper opens. add must write a model's
 * eight fields in column order into connectdevicelist. update, del and queryAll work on the
 * history table, and queryAll lists only rows flagged "engine". A database file left at version 1,
 * holding only the device table, must still serve del.
 */
package com.kepler.weatherassistant.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kepler.weatherassistant.Models.ConnectedDeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /**
     * Robolectric gives each test a fresh application, so every test starts with no database
     * files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataBaseHelper helper = new DataBaseHelper(context);

    @Test
    public void addWritesTheModelsFields() {
        ConnectedDeviceModel model = new ConnectedDeviceModel();
        model.deviceKind = "station";
        model.MAC = "18FE34A1B2C3";
        model.name = "客厅";
        model.SSID = "KeplerLab";
        model.password = "secret88";
        model.city = "深圳";
        model.time = "4";
        model.version = "1.0";
        assertTrue(helper.add(model));
        SQLiteDatabase db = new SQLOpenHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from connectdevicelist", null);
        assertTrue(cursor.moveToFirst());
        // Columns are read by position, so this also fixes the column order of connectdevicelist.
        String[] expected = {"station", "18FE34A1B2C3", "客厅", "KeplerLab", "secret88", "深圳", "4", "1.0"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], cursor.getString(i));
        }
        cursor.close();
        db.close();
    }

    @Test
    public void historyCallsChangeAndListTheEngineRows() {
        assertTrue(helper.queryAll().isEmpty());
        SQLiteDatabase db = new SQLOpenHelper(context).getWritableDatabase();
        // Rows are inserted with plain SQL, so only the helper's read and change calls are under
        // test here: two engine rows and one phone row.
        for (String[] row : new String[][]{{"AA", "engine"}, {"BB", "engine"}, {"CC", "phone"}}) {
            ContentValues values = new ContentValues();
            values.put("deviceMac", row[0]);
            values.put("deviceFlag", row[1]);
            db.insert("history", null, values);
        }
        db.close();
        // The new MAC comes first, then the old one: AA becomes DD. The count is the number of
        // rows changed, so it is zero for the absent XX, and the same holds for del.
        assertEquals(1, helper.update("DD", "AA"));
        assertEquals(0, helper.update("EE", "XX"));
        assertEquals(1, helper.del("BB"));
        assertEquals(0, helper.del("XX"));
        // Left are DD (engine) and CC (phone), and only the engine row is listed.
        ArrayList<ConnectedDeviceModel> engines = helper.queryAll();
        assertEquals(1, engines.size());
        assertEquals("DD", engines.get(0).MAC);
    }

    @Test
    public void versionOneFileGainsHistory() {
        // The file is written before the helper's first call, so that call opens a version-1
        // database. del returning 0 instead of throwing shows that the history table was added.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("connectdevicelist"), null);
        old.execSQL("create table connectdevicelist (deviceKind text, MAC text, name text, SSID text, password text, city text, time text, version text)");
        old.setVersion(1);
        old.close();
        assertEquals(0, helper.del("AA"));
    }
}
