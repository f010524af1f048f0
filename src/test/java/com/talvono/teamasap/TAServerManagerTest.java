/*
 * Checks the order in which initServerUrl chooses the server. A hack_file in the app's files
 * directory comes first, then a saved TARGET_DOMAIN_AVAILABLE flag. Last comes a probe of the
 * target host, which fails here and leaves the legacy server without saving the flag. It also
 * checks that first labels "a" and "1a" are not taken as IP addresses.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.talvono.teamasap.taserver.TAServerInfo;
import com.talvono.teamasap.taserver.TAServerManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Which server the app talks to
@RunWith(RobolectricTestRunner.class)
public class TAServerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void hackFileThenSavedFlagThenProbeChooseTheServer() throws Exception {
        // only the app's own file counts, not one that another app can write
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "hack_file"))) {
            writer.write("https://other.example");
        }
        File hackFile = new File(context.getFilesDir(), "hack_file");
        try (FileWriter writer = new FileWriter(hackFile)) {
            writer.write("http://127.0.0.1:9100");
        }
        // The file's URL gives an IP host, port "9100" and scheme "http"; the external file's URL
        // is not used.
        TAServerManager.initServerUrl(context);
        TAServerInfo info = TAServerManager.getServerInfo();
        assertTrue(info.isIpAddr);
        assertEquals("9100", info.port);
        assertEquals("http", info.scheme);

        // With the file gone, the saved flag decides, giving the target domain.
        hackFile.delete();
        prefs.edit().putBoolean(TAServerManager.TARGET_DOMAIN_AVAILABLE, true).commit();
        TAServerManager.initServerUrl(context);
        assertEquals(TAServerInfo.TARGET_URL, TAServerManager.getServerInfo().domain);

        // the target host does not resolve here: the legacy server, and nothing saved
        prefs.edit().clear().commit();
        // Clearing the info makes waitForServerInfo wait for the probe rather than stop at the
        // target info set above.
        TAServerManager.setServerInfo(null);
        TAServerManager.initServerUrl(context);
        LaunchTest.waitForServerInfo();
        assertEquals(TAServerInfo.LEGACY_URL, TAServerManager.getServerInfo().domain);
        // The failed probe leaves no key at all, not even false.
        assertFalse(prefs.contains(TAServerManager.TARGET_DOMAIN_AVAILABLE));
    }

    @Test
    public void wholeFirstLabelDecidesAnIpAddress() {
        assertFalse(new TAServerInfo("https://a.example").isIpAddr);
        assertFalse(new TAServerInfo("https://1a.example").isIpAddr);
    }
}
