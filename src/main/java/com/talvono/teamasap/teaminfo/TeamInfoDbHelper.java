/*
 * Opens the SQLite database that holds team records and defines its single table from the
 * TeamEntry names. SQLiteOpenHelper runs onCreate when the database file is first opened and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. An upgrade drops the table and
 * rebuilds it, so every stored team, tokens included, is lost whenever the version rises.
 */
package com.talvono.teamasap.teaminfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TeamInfoDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 3;
    /**
     * The file is created in the app's private databases directory on first open.
     */
    public static final String DATABASE_NAME = "teamInfo.db";

    /**
     * Each type string starts with whitespace so that appending it to a column name yields, for
     * example, unread_count  INTEGER DEFAULT 0.
     */
    private static final String INT_TYPE = "  INTEGER DEFAULT 0";
    /**
     * SQLite picks a column's affinity by substring, so DOUBLE, which contains DOUB, gets REAL
     * affinity.
     */
    private static final String DOUBLE_TYPE = " DOUBLE DEFAULT 0";
    private static final String TEXT_TYPE = " TEXT";
    /**
     * LONG matches none of SQLite's affinity substrings, so the column gets NUMERIC affinity, and
     * integer values are still stored as integers.
     */
    private static final String LONG_TYPE = " LONG DEFAULT 0";
    /**
     * BOOLEAN also gets NUMERIC affinity; SQLite has no separate boolean storage, so flags are
     * kept as numbers.
     */
    private static final String BOL_TYPE = " BOOLEAN DEFAULT false";
    /**
     * Separates the column definitions; the last column, displayName, has no separator before the
     * closing parenthesis, because a trailing comma would make the statement invalid.
     */
    private static final String COMMA_SEP = ",";

    // table info:
    // 1. COLUMN_NAME_UNREAD_COUNT: INTEGER DEFAULT 0
    // 2. COLUMN_NAME_IS_CURRENT_TEAM: BOOLEAN DEFAULT false
    // 3. COLUMN_NAME_HIDE_IMAGE: BOOLEAN DEFAULT false
    // 4. COLUMN_NAME_DOWNLOAD: BOOLEAN DEFAULT false
    // 5. COLUMN_NAME_TEAM_NAME
    // 6. COLUMN_NAME_USER_ID
    // 7. COLUMN_NAME_INITIALS
    // 8. COLUMN_NAME_DISPLAY_NAME
    // 9. COLUMN_NAME_DOMAIN_NAME
    // 10. COLUMN_NAME_USER_NAME
    // 11. COLUMN_NAME_BG_COLOR
    // 12. COLUMN_NAME_DEVICE_ID
    // 13. COLUMN_NAME_DEVICE_STATE
    // 14. COLUMN_NAME_TOKEN_EXPIRE_IN
    // 15. COLUMN_NAME_THUMB_URL
    // 16. COLUMN_NAME_ACCESS_TOKEN
    // 17. COLUMN_NAME_REFRESH_TOKEN
    // 18. COLUMN_NAME_TOKEN_TYPE
    // 19. COLUMN_NAME_TOKEN_ACQUIRE_TIME
    // 20. COLUMN_NAME_TOKEN_STATE
    // 21. COLUMN_NAME_TEAM_ID

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TeamInfo.TeamEntry.TABLE_NAME + " (" +
                    // for auto increment id
                    TeamInfo.TeamEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_DOMAIN_NAME + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_BG_COLOR + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_DEVICE_ID + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_DEVICE_STATE + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_DOWNLOAD + BOL_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_HIDE_IMAGE + BOL_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TEAM_ID + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_INITIALS + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_IS_CURRENT_TEAM + BOL_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TEAM_NAME + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_ACCESS_TOKEN + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TOKEN_ACQUIRE_TIME + DOUBLE_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TOKEN_EXPIRE_IN + LONG_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_REFRESH_TOKEN + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TOKEN_STATE + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_TOKEN_TYPE + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_THUMB_URL + TEXT_TYPE + COMMA_SEP +

                    TeamInfo.TeamEntry.COLUMN_NAME_UNREAD_COUNT + INT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_USER_NAME + TEXT_TYPE + COMMA_SEP +
                    TeamInfo.TeamEntry.COLUMN_NAME_DISPLAY_NAME + TEXT_TYPE +

                    " )";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TeamInfo.TeamEntry.TABLE_NAME;

    /**
     * The null cursor factory selects the default cursor. The database file is not opened here but
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public TeamInfoDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // initial database
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID is declared INTEGER PRIMARY KEY, so it aliases the rowid and SQLite fills it in when
        // an insert leaves it out.
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // Reuses onCreate so the schema is defined in one place. oldVersion and newVersion are
        // ignored, so a move from version 1 or 2 to 3 loses data the same way.
        onCreate(db);
    }
}
