/*
 * Defines the SQLite schema for a single table of tracked events, each row holding an event text,
 * a time and a time-zone value under an autoincrementing id. SQLiteOpenHelper calls onCreate only
 * when the tracking.db file does not exist yet.
 */
package com.altetra.insight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

class TrackingDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tracking.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so any
     * schema change needs migration code there.
     */
    private static final int DATABASE_VERSION = 1;

    public TrackingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing ids of deleted rows, so each new row gets a
        // larger id.
        db.execSQL(
            "CREATE TABLE " + Tables.EVENTS +
            " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            Events.EVENT + " TEXT," +
            Events.TIME + " INTEGER," +
            Events.TIME_ZONE + " INTEGER)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists, so there is nothing to migrate.
    }

    public interface Tables {
        String EVENTS = "events";
    }

    public static class Events implements BaseColumns {
        public static final String EVENT = "event";
        public static final String TIME = "time";
        public static final String TIME_ZONE = "time_zone";
    }
}
