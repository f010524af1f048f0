/*
 * Turns a JSON team list for one domain into TeamInfo records and syncs them into the database
 * through the shared TeamInfoDbManager. parse walks the top-level object, where each key is a team
 * id and each value that team's fields, copies the fields that are present, upserts each team, and
 * then deletes the domain's rows whose ids were not in the list. The key constants are shared with
 * TeamInfoDbManager.constructTeamlistJson, so the JSON it writes can be read back here. A single
 * instance is created by initializeInstance.
 */
package com.talvono.teamasap.teaminfo;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoParser {
    private static final String TAG = TeamInfoParser.class.getSimpleName();

    /**
     * Keys of one team entry; the keys from ACCESS_TOKEN on belong to the nested token object
     * stored under AUTH_TOKEN.
     */
    public static final String BG_COLOR                 = "bgCol";
    public static final String DOWNLOAD                 = "download";
    public static final String HIDE_IMG                 = "hideImg";
    public static final String INITIALS                 = "initials";
    public static final String IS_CURRENT_TEAM          = "isCurrentTeam";
    public static final String THUMB_URL                = "thumbnail_url";
    public static final String TEAM_ID                  = "id";
    public static final String TEAM_NAME                = "name";
    public static final String USER_NAME                = "username";
    public static final String USER_ID                  = "userId";
    public static final String TOKEN_DEVICE_ID          = "deviceClientId";
    public static final String TOKEN_DEVICE_STATE       = "deviceState";
    public static final String DISPLAY_NAME             = "displayname";
    public static final String UNREAD_COUNT             = "unreadCount";
    public static final String AUTH_TOKEN               = "oauth2Token";
    public static final String ACCESS_TOKEN             = "access_token";
    public static final String REFRESH_TOKEN            = "refresh_token";
    public static final String TOKEN_ACQUIRE_TIME       = "clientAcquiredTime";
    public static final String TOKEN_EXPIRE_IN          = "expires_in";
    public static final String TOKEN_STATE              = "state";
    public static final String TOKEN_TYPE               = "token_type";

    private TeamInfoDbManager                   mDbManager;
    private static TeamInfoParser               sInstance = null;

    /**
     * TeamInfoDbManager.getInstance builds the database manager from this context if it was not
     * initialized first.
     */
    private TeamInfoParser(Context context) {
        mDbManager = TeamInfoDbManager.getInstance(context);
    }

    /**
     * Double-checked creation under the class lock; only the first call's context is used.
     */
    public static TeamInfoParser initializeInstance(Context context) {
        if (sInstance == null) {
            synchronized (TeamInfoParser.class) {
                if (sInstance == null) {
                    sInstance = new TeamInfoParser(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Unlike the database manager, this returns null, after logging an error, when
     * initializeInstance has not run.
     */
    public static TeamInfoParser getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance but not initialized yet");
        }

        return sInstance;
    }

    /**
     * Stops at the first JSONException, such as malformed input or a team value that is not an
     * object; teams already written stay in the database and the stale-team deletion does not run.
     */
    public void parse(String teamList, String domain) {
        List<String> availableTeamIds = new ArrayList<>();
        try {
            JSONObject jsonParser = new JSONObject(teamList);
            Iterator<String> iter = jsonParser.keys();

            while (iter.hasNext()) {
                TeamInfo teamInfo = new TeamInfo();
                // Each top-level key is a team id, collected so that rows for other ids in the
                // domain can be removed afterwards.
                teamInfo.teamId = iter.next();
                availableTeamIds.add(teamInfo.teamId);

                JSONObject body = jsonParser.getJSONObject(teamInfo.teamId);

                // A field is copied only when its key is present; because the upsert writes every
                // column, a missing key still replaces the stored value with whatever the TeamInfo
                // field holds.
                if (body.has(BG_COLOR)) {
                    teamInfo.bgCol = body.getString(BG_COLOR);
                }

                if (body.has(DOWNLOAD)) {
                    teamInfo.download = body.getBoolean(DOWNLOAD);
                }

                if (body.has(HIDE_IMG)) {
                    teamInfo.hideImg = body.getBoolean(HIDE_IMG);
                }

                if (body.has(IS_CURRENT_TEAM)) {
                    teamInfo.isCurrentTeam = body.getBoolean(IS_CURRENT_TEAM);
                }

                if (body.has(INITIALS)) {
                    teamInfo.initials = body.getString(INITIALS);
                }

                if (body.has(THUMB_URL)) {
                    teamInfo.thumbUrl = body.getString(THUMB_URL);
                }

                if (body.has(TEAM_NAME)) {
                    teamInfo.teamName = body.getString(TEAM_NAME);
                }

                if (body.has(USER_NAME)) {
                    teamInfo.userName = body.getString(USER_NAME);
                }

                if (body.has(USER_ID)) {
                    teamInfo.userId = body.getString(USER_ID);
                }

                if (body.has(TOKEN_DEVICE_ID)) {
                    teamInfo.deviceId = body.getString(TOKEN_DEVICE_ID);
                }

                if (body.has(TOKEN_DEVICE_STATE)) {
                    teamInfo.deviceState = body.getString(TOKEN_DEVICE_STATE);
                }

                if (body.has(UNREAD_COUNT)) {
                    teamInfo.unreadCount = body.getInt(UNREAD_COUNT);
                }

                if (body.has(DISPLAY_NAME)) {
                    teamInfo.displayName = body.getString(DISPLAY_NAME);
                }

                if (body.has(AUTH_TOKEN)) {
                    // getString turns a nested object into its JSON text, so the token is accepted
                    // either as an object or as a JSON-encoded string and is parsed again here.
                    String authToken = body.getString(AUTH_TOKEN);
                    if (authToken != null) {
                        JSONObject jsonAuthToken = new JSONObject(authToken);

                        if (jsonAuthToken.has(ACCESS_TOKEN)) {
                            teamInfo.accessToken = jsonAuthToken.getString(ACCESS_TOKEN);
                        }

                        if (jsonAuthToken.has(REFRESH_TOKEN)) {
                            teamInfo.refreshToken = jsonAuthToken.getString(REFRESH_TOKEN);
                        }

                        if (jsonAuthToken.has(TOKEN_ACQUIRE_TIME)) {
                            teamInfo.acquireTime = jsonAuthToken.getDouble(TOKEN_ACQUIRE_TIME);
                        }

                        if (jsonAuthToken.has(TOKEN_EXPIRE_IN)) {
                            teamInfo.expiresPeriod = jsonAuthToken.getLong(TOKEN_EXPIRE_IN);
                        }

                        if (jsonAuthToken.has(TOKEN_STATE)) {
                            teamInfo.tokenState = jsonAuthToken.getString(TOKEN_STATE);
                        }

                        if (jsonAuthToken.has(TOKEN_TYPE)) {
                            teamInfo.tokenType = jsonAuthToken.getString(TOKEN_TYPE);
                        }
                    }
                }

                // The domain comes from the argument, not the JSON, and forms the upsert key
                // together with the team id.
                teamInfo.domain = domain;
                mDbManager.checkInsertOrUpdateTeamInfo(teamInfo);
            }

            // Runs once after every team has been upserted; an input of "{}" deletes all teams of
            // the domain.
            mDbManager.deleteUnusedTeams(availableTeamIds, domain);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }
}
