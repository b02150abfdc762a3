/*
 * Checks MyDBHandler's schema both on a fresh install and when it opens a version-1 database that
 * lacks the later columns.
 */
package com.galvevo.wificoverage.app.dao;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDBHandlerTest {

    Context context = RuntimeEnvironment.getApplication();

    static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    static void assertLatestSchema(SQLiteDatabase db) {
        // Only checks that these columns exist, not their order or types.
        assertTrue(columns(db, "locations").containsAll(List.of("key", "ssid", "bssid", "security", "place")));
        assertTrue(columns(db, "group_members").contains("name"));
        assertTrue(columns(db, "groups").contains("updated"));
    }

    @Test
    public void freshInstallHasTheWholeSchema() {
        SQLiteDatabase db = new MyDBHandler(context).getWritableDatabase();
        assertLatestSchema(db);
        assertTrue(columns(db, "group_ssid").contains("group_id"));
    }

    @Test
    public void olderDatabaseGetsTheColumnsOfEachLaterVersion() {
        // Uses the file name the handler opens, so the handler finds these tables at version 1 and
        // upgrades them.
        SQLiteDatabase old = context.openOrCreateDatabase("wifiCoverageDB.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, key TEXT, ssid TEXT, bssid TEXT)");
        old.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY, group_id INTEGER)");
        old.setVersion(1);
        old.close();
        assertLatestSchema(new MyDBHandler(context).getWritableDatabase());
    }
}
