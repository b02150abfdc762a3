/*
 * Creates and migrates the app's local SQLite database, which holds measured locations, groups,
 * group members and the SSIDs linked to groups. SQLiteOpenHelper calls onCreate when no database
 * file exists, and that builds all four tables at the current schema. It calls onUpgrade when the
 * stored version is below DATABASE_VERSION, and that applies each missing step in turn. The table
 * and column names are public constants so other code can build queries on the same names. Both
 * callbacks show a Toast through the context kept at construction.
 */
package com.galvevo.wificoverage.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class MyDBHandler extends SQLiteOpenHelper {

    public static final String TAG = "MyDBHandler";
    private static final String DATABASE_NAME = "wifiCoverageDB.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so onUpgrade needs
     * a matching case for the new number.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Used as the primary key name in all four tables.
     */
    public static final String COLUMN_ID = "_id";

    public static final String TABLE_LOCATIONS = "locations";

    public static final String COLUMN_key = "key";

    public static final String COLUMN_ssid = "ssid";
    public static final String COLUMN_bssid = "bssid";

    public static final String COLUMN_count = "count";

    public static final String COLUMN_latitude = "latitude";
    public static final String COLUMN_longitude = "longitude";

    public static final String COLUMN_distance = "distance";

    public static final String COLUMN_level = "level";
    public static final String COLUMN_frequency = "frequency";

    public static final String COLUMN_type = "type";
    public static final String COLUMN_provider = "provider";

    public static final String COLUMN_email = "email";
    public static final String COLUMN_updated = "updated";

    public static final String COLUMN_security = "security";
    public static final String COLUMN_place = "place";

    public static final String TABLE_GROUPS = "groups";

    public static final String COLUMN_GROUP_id = "group_id";
    public static final String COLUMN_GROUP_name = "name";

    public static final String COLUMN_GROUP_owner = "owner";
    public static final String COLUMN_GROUP_enabled = "enabled";

    /**
     * Same column name as COLUMN_updated in the locations table.
     */
    public static final String COLUMN_GROUP_updated = "updated";


    public static final String TABLE_GROUP_MEMBERS = "group_members";

    /**
     * Holds "owner", so in group_members a member's email is stored in a column named owner.
     */
    public static final String COLUMN_GROUP_email = "owner";
    public static final String COLUMN_GROUP_access = "access";


    public static final String TABLE_GROUP_SSID = "group_ssid";

    public static final String COLUMN_GROUP_ssid = "ssid";


    /**
     * Each of the four tables has this column, declared NOT NULL.
     */
    public static final String COLUMN_SHARED_ref = "ref";

    /**
     * Kept only for showing Toasts from the schema callbacks.
     */
    private Context context;

    public MyDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declares every column up to the current version, including security and place, which
        // onUpgrade adds separately to older databases.
        String query = "CREATE TABLE  IF NOT EXISTS " + TABLE_LOCATIONS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SHARED_ref + " INTEGER NOT NULL, "
                + COLUMN_key + " TEXT NOT NULL, "
                + COLUMN_ssid + " TEXT NOT NULL, "
                + COLUMN_bssid + " TEXT NOT NULL, "
                + COLUMN_type + " TEXT NOT NULL, "
                + COLUMN_latitude + " REAL NOT NULL, "
                + COLUMN_longitude + " REAL NOT NULL, "
                + COLUMN_distance + " REAL NOT NULL, "
                + COLUMN_level + " INTEGER NOT NULL, "
                + COLUMN_frequency + " INTEGER NOT NULL, "
                + COLUMN_provider + " TEXT , "
                + COLUMN_count + " INTEGER NOT NULL, "
                + COLUMN_email + " TEXT, "
                + COLUMN_security + " VARCHAR(100), "
                + COLUMN_place + " TEXT, "
                + COLUMN_updated + " INTEGER  "
                + ");";


        db.execSQL(query);

        // The unique index on key makes a second insert with an existing key fail rather than add
        // a duplicate row.
        query = "CREATE UNIQUE INDEX IF NOT EXISTS index_locations_1 ON " + TABLE_LOCATIONS + " (" + COLUMN_key + " ASC)";
        db.execSQL(query);

        String query_groups = "CREATE TABLE  IF NOT EXISTS " + TABLE_GROUPS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SHARED_ref + " INTEGER NOT NULL, "
                + COLUMN_GROUP_name + " TEXT NOT NULL, "
                + COLUMN_GROUP_owner + " VARCHAR(100) NOT NULL, "
                + COLUMN_GROUP_enabled + " INTEGER NOT NULL, "
                + COLUMN_GROUP_updated + " INTEGER "
                + ");";


        db.execSQL(query_groups);

        // Enforces unique group names across the groups table.
        String query_index =     "CREATE UNIQUE INDEX IF NOT EXISTS " + "TABLE_GROUP_index1" + " ON " + TABLE_GROUPS + " (" + COLUMN_GROUP_name + " ASC)";
        db.execSQL(query_index);




        // group_id references groups._id; with NO ACTION, the reference is only checked when
        // SQLite foreign key enforcement is switched on for the connection.
        String query_group_members = "CREATE TABLE  IF NOT EXISTS " + TABLE_GROUP_MEMBERS + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SHARED_ref + " INTEGER NOT NULL , "
                + COLUMN_GROUP_id + " INTEGER NOT NULL, "
                + COLUMN_GROUP_name + " TEXT NOT NULL, "
                + COLUMN_GROUP_email + " VARCHAR(100) NOT NULL, "
                + COLUMN_GROUP_access + " VARCHAR(100), "
                + " CONSTRAINT fk_group_members_1 "
                + " FOREIGN KEY( " + COLUMN_GROUP_id + " ) REFERENCES " + TABLE_GROUPS + " ( " + COLUMN_ID + " ) "
                + " ON DELETE NO ACTION ON UPDATE NO ACTION );";


        db.execSQL(query_group_members);

        // Indexes group_id so finding a group's members does not scan the whole table.
        String query_index1 =     "CREATE INDEX fk_group_members_1 ON"
                + " group_members "
                + " (group_id ASC);";
        db.execSQL(query_index1);



        // Links SSIDs to groups, with the same foreign key rule as group_members.
        String query_group_ssid = "CREATE TABLE  IF NOT EXISTS " + TABLE_GROUP_SSID + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_SHARED_ref + " INTEGER NOT NULL, "
                + COLUMN_GROUP_id + " INTEGER NOT NULL, "
                + COLUMN_GROUP_ssid + " VARCHAR(100) NOT NULL, "
                + " CONSTRAINT fk_group_ssid_1 "
                + " FOREIGN KEY( " + COLUMN_GROUP_id + " ) REFERENCES " + TABLE_GROUPS + " ( " + COLUMN_ID + " )"
                + " ON DELETE NO ACTION ON UPDATE NO ACTION );";


        db.execSQL(query_group_ssid);
        String query_index2 =     "CREATE INDEX fk_group_ssid_1 ON"
                + " group_ssid "
                + " (group_id ASC);";
        db.execSQL(query_index2);


        // Reached only after every table and index statement above has run without throwing.
        Toast.makeText(context, TAG + " onCreate.done" + "." + "end", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // Runs each step from the version after oldVersion up to newVersion, in order. A database
        // at version 2 upgraded to 5 runs cases 3, 4 and 5, and each column is added once. A
        // number with no case does nothing.
        for(int i = oldVersion + 1; i <= newVersion; i++) {
            Toast.makeText(context, TAG + " db." + "upgrading" + "." + "from: " + i + " to." + "version: " + newVersion, Toast.LENGTH_LONG).show();

            switch (i) {

                // Each case adds the column introduced at that version. The break stops it from
                // falling into later cases, which the loop will run on its own.
                case 2: {

                    String query = "ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN " + COLUMN_security + " VARCHAR(100) ";
                    db.execSQL(query);
                }
                break;

                case 3: {

                    // Adds the group name to member rows in databases older than version 3.
                    String query = "ALTER TABLE " + TABLE_GROUP_MEMBERS + " ADD COLUMN " + COLUMN_GROUP_name + " VARCHAR(100) ";
                    db.execSQL(query);
                }
                break;
                case 4: {

                    String query = "ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN " + COLUMN_place + " TEXT ";
                    db.execSQL(query);
                }
                break;
                case 5: {

                    // Adds the updated timestamp to groups in databases older than version 5.
                    String query = "ALTER TABLE " + TABLE_GROUPS + " ADD COLUMN " + COLUMN_GROUP_updated + " INTEGER ";
                    db.execSQL(query);
                }
                break;

            }



        }
    }



}
