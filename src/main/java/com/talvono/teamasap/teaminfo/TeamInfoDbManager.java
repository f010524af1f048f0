/*
 * Stores team records in the SQLite table teamInfo, where a team is identified by its id together
 * with a domain. One shared manager holds a writable database opened at construction, and every
 * method runs its query, update or delete on it directly. TeamInfoParser drives a sync by calling
 * checkInsertOrUpdateTeamInfo for each team and then deleteUnusedTeams. constructTeamlistJson
 * reads the rows back into the JSON layout the parser accepts, using the parser's key constants.
 * Cursors returned by selectAllByDomain are left open for the caller.
 */
package com.talvono.teamasap.teaminfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoDbManager {
    private static final String TAG = TeamInfoDbManager.class.getSimpleName();
    private TeamInfoDbHelper      mDbHelper;
    /**
     * Opened once in the constructor and reused by every query, update and delete; no method here
     * closes it.
     */
    private SQLiteDatabase        mDatabase;
    private static TeamInfoDbManager sInstance = null;

    /**
     * Private so instances come only through the two static factories, and the first of those
     * calls is the one that opens the database.
     */
    private TeamInfoDbManager(Context context) {
        mDbHelper = new TeamInfoDbHelper(context);
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Double-checked creation under the class lock; the context is used only on the first call,
     * and later calls return the existing instance whatever context they pass.
     */
    public static TeamInfoDbManager initializeInstance(Context context) {
        if (sInstance == null) {
            synchronized (TeamInfoDbManager.class) {
                if (sInstance == null) {
                    sInstance = new TeamInfoDbManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns the shared instance; if none exists yet it logs an error and then builds one from
     * the given context, so callers still get a working manager.
     */
    public static TeamInfoDbManager getInstance(Context context) {
        if (sInstance == null) {
            Log.e(TAG, "getInstance but not initialized yet");
            sInstance = new TeamInfoDbManager(context);
        }

        return sInstance;
    }

    /**
     * Upsert keyed on the pair (id, domain): a one-column query checks whether any row matches,
     * then the same selection and arguments drive either an update of every matching row with all
     * columns or an insert. Example: team "t1" already stored under domain "d" is updated, while
     * "t1" under domain "e" is inserted as a separate row.
     */
    public void checkInsertOrUpdateTeamInfo(TeamInfo teamInfo) {
        String[] selectionArgs = {teamInfo.teamId, teamInfo.domain};
        String[] projection = {"id"};
        String selection = "id =? AND domain =? ";
        Cursor cursor = mDatabase.query("teamInfo", projection, selection, selectionArgs, null, null, null);

        boolean update = false;

        if (cursor.moveToFirst()) {
            Log.d(TAG, "update team:" + teamInfo.teamName);
            update = true;
        } else {
            Log.d(TAG, "insert team:" + teamInfo.teamName);
        }

        ContentValues values = getContentValues(teamInfo);
        if (update) {
            mDatabase.update("teamInfo", values, selection, selectionArgs);
        } else {
            mDatabase.insert("teamInfo", null, values);
        }

        // The cursor serves only the existence check, so it is closed after the write.
        cursor.close();
    }

    // Removes the teams of the domain whose ids are not in the given list
    public void deleteUnusedTeams(List<String> availableTeamIds, String domain) {
        // Builds one "id !=?" clause per kept id, then the domain clause, with arguments in the
        // same order. Example: ids ["a","b"] and domain "d" give "id !=? AND id !=? AND domain =?
        // " with ["a","b","d"]. An empty list leaves only the domain clause, so every row of that
        // domain is deleted.
        String selection = "";
        String[] selectionArgs = new String[availableTeamIds.size() + 1];
        for (int i = 0; i < availableTeamIds.size(); i++) {
            selection+= "id !=? AND ";
            selectionArgs[i] = availableTeamIds.get(i);
        }
        selection+= "domain =? ";
        selectionArgs[availableTeamIds.size()] = domain;

        mDatabase.delete("teamInfo", selection, selectionArgs);
    }

    /**
     * Matches by team name rather than team id within the domain, and returns the number of rows
     * removed, 0 when nothing matches.
     */
    public int delete(String teamName, String domain) {
        Log.d(TAG, "delete: " + teamName);
        String selection = "name =? AND domain =? ";
        String[] selectionArgs = {teamName, domain};
        return mDatabase.delete("teamInfo", selection, selectionArgs);
    }

    /**
     * Uses the table's _id row column, which is separate from the team id kept in the id column;
     * returns the count of deleted rows.
     */
    public int delete(long rowId) {
        Log.d(TAG, "delete: " + rowId);
        String selection = "_id is ? ";
        String[] selectionArgs = {String.valueOf(rowId)};

        return mDatabase.delete("teamInfo", selection, selectionArgs);
    }

    /**
     * Maps every TeamInfo field to a column, so an upsert overwrites all stored values, including
     * ones the JSON did not contain. Boolean fields land in SQLite as 0 or 1, which
     * constructTeamlistJson reads back with == 1. Column names differ from the JSON keys in
     * places, such as user_id against userId.
     */
    private ContentValues getContentValues(TeamInfo teamInfo) {
        ContentValues values = new ContentValues();
        values.put("domain", teamInfo.domain);
        values.put("bgCol", teamInfo.bgCol);
        values.put("device_id", teamInfo.deviceId);
        values.put("device_state", teamInfo.deviceState);
        values.put("download", teamInfo.download);
        values.put("hideImg", teamInfo.hideImg);
        values.put("id", teamInfo.teamId);
        values.put("initials", teamInfo.initials);
        values.put("isCurrentTeam", teamInfo.isCurrentTeam);
        values.put("name", teamInfo.teamName);
        values.put("access_token", teamInfo.accessToken);
        values.put("refresh_token", teamInfo.refreshToken);
        values.put("acquire_time", teamInfo.acquireTime);
        values.put("expires_in", teamInfo.expiresPeriod);
        values.put("state", teamInfo.tokenState);
        values.put("token_type", teamInfo.tokenType);
        values.put("thumbnail_url", teamInfo.thumbUrl);
        values.put("unread_count", teamInfo.unreadCount);
        values.put("user_name", teamInfo.userName);
        values.put("user_id", teamInfo.userId);
        values.put("displayName", teamInfo.displayName);

        return values;
    }

    /**
     * Counts the domain's rows through selectAllByDomain and closes that cursor itself; returns 0
     * when no cursor comes back.
     */
    public long teamCount(String domain) {
        long ret = 0;
        Cursor cursor = selectAllByDomain(domain);

        if (cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns an open cursor over a subset of columns for the domain's rows; the caller owns it
     * and must close it, as teamCount does.
     */
    public Cursor selectAllByDomain(String domain) {
        String[] projection = {
                "name",
                "domain",
                "access_token",
                "refresh_token",
                "device_id",
                "device_state",
                "unread_count"
        };

        String selection = "domain =? ";
        String[] selectionArgs = {domain};

        return mDatabase.query(
                "teamInfo", projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Overwrites only the access token and device state of the rows matched by team name and
     * domain; refresh token, expiry and the rest stay as stored, and nothing is inserted when no
     * row matches.
     */
    public void updateTeamInfoByTeamAndDomain(String newAccessToken, String newState, String teamName, String domain) {
        ContentValues cv = new ContentValues();
        cv.put("access_token", newAccessToken);
        cv.put("device_state", newState);

        String selection = "name =? AND domain =? ";
        String[] selectionArgs = {teamName, domain};
        mDatabase.update("teamInfo", cv, selection, selectionArgs);
    }

    /**
     * Rebuilds the JSON that TeamInfoParser.parse reads for one domain: an object keyed by team id
     * whose values hold the team fields plus a nested token object under AUTH_TOKEN. Yields "{}"
     * when the domain has no rows.
     */
    public String constructTeamlistJson(String domain) {
        String selection = "domain =? ";
        String[] selectionArgs = {domain};
        String[] projection = {
                "id",
                "name",
                "user_name",
                "user_id",

                "access_token",
                "refresh_token",
                "acquire_time",
                "expires_in",
                "device_id",
                "device_state",
                "unread_count",
                "state",
                "token_type",

                "bgCol",
                "download",
                "hideImg",
                "initials",
                "isCurrentTeam",
                "thumbnail_url",
                "displayName"
        };

        JSONObject jTeam = new JSONObject();
        Cursor cursor = mDatabase.query("teamInfo", projection, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column positions come from the projection above, so any column read here
                    // must also be listed there.
                    int id_Idx = cursor.getColumnIndex("id");
                    int name_Idx = cursor.getColumnIndex("name");
                    int uname_Idx = cursor.getColumnIndex("user_name");
                    int uid_Idx = cursor.getColumnIndex("user_id");
                    int token_Idx = cursor.getColumnIndex("access_token");
                    int refreshToken_Idx = cursor.getColumnIndex("refresh_token");
                    int tokenAcquiredTime_Idx = cursor.getColumnIndex("acquire_time");
                    int expireIn_Idx = cursor.getColumnIndex("expires_in");
                    int devId_Idx = cursor.getColumnIndex("device_id");
                    int devState_Idx = cursor.getColumnIndex("device_state");
                    int unreadCount_Idx = cursor.getColumnIndex("unread_count");
                    int tokenState_Idx = cursor.getColumnIndex("state");
                    int tokenType_Idx = cursor.getColumnIndex("token_type");
                    int bgCol_Idx = cursor.getColumnIndex("bgCol");
                    int download_Idx = cursor.getColumnIndex("download");
                    int hideImg_Idx = cursor.getColumnIndex("hideImg");
                    int initials_Idx = cursor.getColumnIndex("initials");
                    int isCurrentTeam_Idx = cursor.getColumnIndex("isCurrentTeam");
                    int thumbnailUrl_Idx = cursor.getColumnIndex("thumbnail_url");
                    int displayName_Idx = cursor.getColumnIndex("displayName");

                    String id = cursor.getString(id_Idx);
                    String name = cursor.getString(name_Idx);
                    String uname = cursor.getString(uname_Idx);
                    String uid = cursor.getString(uid_Idx);
                    String token = cursor.getString(token_Idx);
                    String refreshToken = cursor.getString(refreshToken_Idx);
                    // acquire_time is read as a double and expires_in as a long, the same types
                    // the parser reads for these token fields.
                    double tokenAcquiredTime = cursor.getDouble(tokenAcquiredTime_Idx);
                    long expireIn = cursor.getLong(expireIn_Idx);
                    String devId = cursor.getString(devId_Idx);
                    String devState = cursor.getString(devState_Idx);
                    int unreadCount = cursor.getInt(unreadCount_Idx);
                    String tokenState = cursor.getString(tokenState_Idx);
                    String tokenType = cursor.getString(tokenType_Idx);

                    String bgCol = cursor.getString(bgCol_Idx);
                    boolean download = (cursor.getInt(download_Idx) == 1);
                    boolean hideImg = (cursor.getInt(hideImg_Idx) == 1);
                    String initials = cursor.getString(initials_Idx);
                    boolean isCurrentTeam = (cursor.getInt(isCurrentTeam_Idx) == 1);
                    String thumbnailUrl = cursor.getString(thumbnailUrl_Idx);
                    String displayName = cursor.getString(displayName_Idx);

                    JSONObject jToken = new JSONObject();
                    JSONObject jBody = new JSONObject();

                    try {
                        jToken.put(TeamInfoParser.ACCESS_TOKEN, token);
                        jToken.put(TeamInfoParser.TOKEN_ACQUIRE_TIME, tokenAcquiredTime);
                        jToken.put(TeamInfoParser.TOKEN_EXPIRE_IN, expireIn);
                        jToken.put(TeamInfoParser.REFRESH_TOKEN, refreshToken);
                        jToken.put(TeamInfoParser.TOKEN_STATE, tokenState);
                        jToken.put(TeamInfoParser.TOKEN_TYPE, tokenType);

                        jBody.put(TeamInfoParser.BG_COLOR, bgCol);
                        jBody.put(TeamInfoParser.TOKEN_DEVICE_ID, devId);
                        jBody.put(TeamInfoParser.TOKEN_DEVICE_STATE, devState);
                        jBody.put(TeamInfoParser.DISPLAY_NAME, displayName);
                        // Flags are written only when true; a false flag is left out, and parse
                        // then skips that key.
                        if (download) jBody.put(TeamInfoParser.DOWNLOAD, download);
                        if (hideImg) jBody.put(TeamInfoParser.HIDE_IMG, hideImg);
                        jBody.put(TeamInfoParser.TEAM_ID, id);
                        jBody.put(TeamInfoParser.INITIALS, initials);
                        if (isCurrentTeam) jBody.put(TeamInfoParser.IS_CURRENT_TEAM, isCurrentTeam);
                        jBody.put(TeamInfoParser.TEAM_NAME, name);
                        jBody.put(TeamInfoParser.AUTH_TOKEN, jToken);
                        jBody.put(TeamInfoParser.THUMB_URL, thumbnailUrl);
                        jBody.put(TeamInfoParser.UNREAD_COUNT, unreadCount);
                        jBody.put(TeamInfoParser.USER_ID, uid);
                        jBody.put(TeamInfoParser.USER_NAME, uname);

                        // Keying by id means a later row with the same id replaces an earlier one
                        // in the output.
                        jTeam.put(id, jBody);
                    } catch (JSONException e) {
                        Log.e(TAG, "constructTeamlistJson error:" + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return jTeam.toString();
    }
}
