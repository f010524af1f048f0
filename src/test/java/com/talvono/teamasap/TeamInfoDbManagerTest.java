/*
 * Tests the team store against a fresh database for each test. On insert, teams are matched by id
 * and domain; on update and one delete, by name and domain; on the other delete, by row id. A team
 * list parsed by TeamInfoParser must come back the same from constructTeamlistJson. Both classes
 * are singletons, so setup clears their sInstance fields by reflection before initializing them
 * again.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.talvono.teamasap.teaminfo.TeamInfo;
import com.talvono.teamasap.teaminfo.TeamInfoDbManager;
import com.talvono.teamasap.teaminfo.TeamInfoParser;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The team store
@RunWith(RobolectricTestRunner.class)
public class TeamInfoDbManagerTest {
    private static final String DOMAIN = "legacy.example";
    private TeamInfoDbManager store;

    // the singletons outlive a test; this one starts on a new, empty database
    @Before
    public void newStore() throws Exception {
        for (Class<?> cls : new Class<?>[]{TeamInfoDbManager.class, TeamInfoParser.class}) {
            Field instance = cls.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // sInstance is static, so the target object is null.
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        store = TeamInfoDbManager.initializeInstance(context);
        // The parser writes what it parses into the store, as the JSON test shows.
        TeamInfoParser.initializeInstance(context);
    }

    private static TeamInfo team(String id, String name, String domain) {
        TeamInfo team = new TeamInfo();
        team.teamId = id;
        team.teamName = name;
        team.domain = domain;
        return team;
    }

    private String column(String column) {
        // Reads the first row for DOMAIN and closes the cursor; with no row, getString fails.
        try (Cursor cursor = store.selectAllByDomain(DOMAIN)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(column));
        }
    }

    @Test
    public void insertUpdateDeleteAndCountByIdNameAndDomain() {
        store.checkInsertOrUpdateTeamInfo(team("1", "alpha", DOMAIN));
        // Same id and domain: the row's name becomes alpha2 and no row is added.
        store.checkInsertOrUpdateTeamInfo(team("1", "alpha2", DOMAIN));
        // The same id on another domain adds a second row, counted only under other.example.
        store.checkInsertOrUpdateTeamInfo(team("1", "alpha2", "other.example"));
        assertEquals(1, store.teamCount(DOMAIN));
        assertEquals("alpha2", column("name"));

        // Sets the access token and device state on the team named alpha2 in DOMAIN.
        store.updateTeamInfoByTeamAndDomain("token2", "active", "alpha2", DOMAIN);
        assertEquals("token2", column("access_token"));
        assertEquals("active", column("device_state"));

        // Returns the number of rows removed.
        assertEquals(1, store.delete("alpha2", DOMAIN));
        assertEquals(0, store.teamCount(DOMAIN));
        assertEquals(1, store.teamCount("other.example"));
        // rows 1 and 2 of the new table; row 1 is gone already
        assertEquals(0, store.delete(1));
        assertEquals(1, store.delete(2));
        assertEquals(0, store.teamCount("other.example"));
    }

    @Test
    public void jsonRebuildReadsBackThroughTheParser() throws Exception {
        String json = "{\"1\":{\"name\":\"alpha\",\"isCurrentTeam\":true,\"unreadCount\":3,"
                + "\"oauth2Token\":{\"access_token\":\"tok\",\"expires_in\":3600,\"clientAcquiredTime\":1.5}},"
                + "\"2\":{\"name\":\"beta\",\"username\":\"bea\"}}";
        // Stores both teams under DOMAIN, including the nested oauth2Token fields.
        TeamInfoParser.getInstance().parse(json, DOMAIN);
        JSONObject rebuilt = new JSONObject(store.constructTeamlistJson(DOMAIN));
        assertEquals(2, rebuilt.length());
        JSONObject alpha = rebuilt.getJSONObject("1");
        assertTrue(alpha.getBoolean("isCurrentTeam"));
        assertEquals(3, alpha.getInt("unreadCount"));
        assertEquals(3600, alpha.getJSONObject("oauth2Token").getLong("expires_in"));
        assertEquals("bea", rebuilt.getJSONObject("2").getString("username"));

        // Parsing the rebuilt JSON under a new domain and rebuilding it gives the same text, so a
        // round trip loses or changes none of its fields.
        TeamInfoParser.getInstance().parse(rebuilt.toString(), "copy.example");
        assertEquals(rebuilt.toString(), new JSONObject(store.constructTeamlistJson("copy.example")).toString());
    }
}
