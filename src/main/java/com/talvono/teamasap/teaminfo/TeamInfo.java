/*
 * Plain mutable record of one team: account and token data, fields from the server, and UI state,
 * all public and with no logic. The nested TeamEntry gives the table and column names that
 * TeamInfoDbHelper uses to build its table, with one column per field.
 */
package com.talvono.teamasap.teaminfo;

import android.provider.BaseColumns;

/**
 * Team data and the contract of its SQL table.
 */
public final class TeamInfo {

    public String deviceId;
    public String deviceState;
    /**
     * Stored in the expires_in column, which is declared LONG with default 0.
     */
    public long expiresPeriod;
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    /**
     * Kept as a double to match the DOUBLE acquire_time column.
     */
    public double acquireTime;
    public String tokenState;

    // inherent in team
    public String teamName;
    public String userId;
    public String initials;
    public String displayName;
    public String domain;
    public String userName;
    public String bgCol;
    public String thumbUrl;
    /**
     * Team id as text, stored in the id column and separate from the _id row key that BaseColumns
     * adds.
     */
    public String teamId;

    // global var for UI
    public int unreadCount;
    /**
     * These UI flags are stored in BOOLEAN columns that default to false, and the unread count
     * column defaults to 0.
     */
    public boolean isCurrentTeam;
    public boolean hideImg;
    public boolean download;

    /**
     * Leaves every string null, every number 0 and every flag false.
     */
    public TeamInfo() {}

    /**
     * Inner class to define the SQL table contract.
     */
    public static abstract class TeamEntry implements BaseColumns {
        /**
         * TeamEntry implements BaseColumns, which supplies the _ID column name used as the primary
         * key.
         */
        public static final String TABLE_NAME = "teamInfo";

        // From server API
        public static final String COLUMN_NAME_TEAM_NAME = "name";
        /**
         * Column names differ from field names in places: teamName maps to name, thumbUrl to
         * thumbnail_url, expiresPeriod to expires_in, acquireTime to acquire_time and tokenState
         * to state.
         */
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_INITIALS = "initials";
        public static final String COLUMN_NAME_DISPLAY_NAME = "displayName";
        public static final String COLUMN_NAME_DOMAIN_NAME = "domain";
        public static final String COLUMN_NAME_USER_NAME = "user_name";
        public static final String COLUMN_NAME_BG_COLOR = "bgCol";
        public static final String COLUMN_NAME_THUMB_URL = "thumbnail_url";
        public static final String COLUMN_NAME_TEAM_ID = "id";

        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_NAME_DEVICE_STATE = "device_state";
        public static final String COLUMN_NAME_TOKEN_EXPIRE_IN = "expires_in";
        public static final String COLUMN_NAME_ACCESS_TOKEN = "access_token";
        public static final String COLUMN_NAME_REFRESH_TOKEN = "refresh_token";
        public static final String COLUMN_NAME_TOKEN_TYPE = "token_type";
        public static final String COLUMN_NAME_TOKEN_ACQUIRE_TIME = "acquire_time";
        public static final String COLUMN_NAME_TOKEN_STATE = "state";

        // global var for UI
        public static final String COLUMN_NAME_UNREAD_COUNT = "unread_count";
        public static final String COLUMN_NAME_IS_CURRENT_TEAM = "isCurrentTeam";
        public static final String COLUMN_NAME_HIDE_IMAGE = "hideImg";
        public static final String COLUMN_NAME_DOWNLOAD = "download";
    }
}
