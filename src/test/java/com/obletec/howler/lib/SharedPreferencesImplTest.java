/*
 * Checks the two preference stores against the XML files Android writes under shared_prefs.
 * Settings go to "HowlerSettings" and the keychain to "keychain", so the access token never
 * appears in the settings file. New SharedPreferencesImpl and KeychainImpl instances over the same
 * Context stand in for a restart. sync is called before the files are read so that the XML is on
 * disk.
 */
package com.obletec.howler.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedPreferencesImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the raw XML of the named preference file; reading throws if that file has not been
     * written yet.
     */
    private String fileText(String name) throws Exception {
        File file = new File(context.getDataDir(), "shared_prefs/" + name + ".xml");
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void settingsAndTokenAreKeptAcrossARestart() throws Exception {
        SharedPreferences preferences = new SharedPreferencesImpl(context);
        // Written without sync, as the settings screen does: seen at once by any reader.
        preferences.put(SharedPreferences.PREF_FAST_PLAYBACK, true);
        // A second instance sees the value before any sync, so unsynced writes are visible to
        // every reader in the process.
        assertTrue(new SharedPreferencesImpl(context).getBoolean(SharedPreferences.PREF_FAST_PLAYBACK));
        preferences.put("LAST_EVENT_TIME_KEY", 1500000000123L);
        preferences.put("ASSET_VERSION_PREFERENCE_KEY", 3.0f);
        preferences.put("user_id", "5a1b");
        preferences.sync();
        Keychain keychain = new KeychainImpl(context);
        keychain.put("access_token", "c0ffee");
        keychain.sync();

        // On disk, each in its own file.
        String settings = fileText("HowlerSettings");
        // In Android's format a long is written as a value attribute and a string as element text,
        // so these checks match each type's own form.
        assertTrue(settings.contains("name=\"LAST_EVENT_TIME_KEY\" value=\"1500000000123\""));
        assertTrue(settings.contains("name=\"user_id\">5a1b<"));
        // The token must not appear anywhere in the settings file, only in the keychain file.
        assertFalse(settings.contains("c0ffee"));
        assertTrue(fileText("keychain").contains("name=\"access_token\">c0ffee<"));

        SharedPreferences restarted = new SharedPreferencesImpl(context);
        // Each value comes back with its own type, including the float with no rounding.
        assertEquals(1500000000123L, restarted.getLong("LAST_EVENT_TIME_KEY"));
        assertEquals(3.0f, restarted.getFloat("ASSET_VERSION_PREFERENCE_KEY"), 0f);
        assertEquals("5a1b", restarted.getString("user_id"));
        assertEquals("c0ffee", new KeychainImpl(context).getString("access_token"));
    }

    @Test
    public void missingKeysReadAsEmptyAndClearingSettingsKeepsTheToken() {
        SharedPreferences preferences = new SharedPreferencesImpl(context);
        // Missing keys read as null, false, 0 and 0L, while getLong with a default returns that
        // default.
        assertNull(preferences.getString("user_id"));
        assertFalse(preferences.getBoolean("registered_remote_notification"));
        assertEquals(0f, preferences.getFloat("ASSET_VERSION_PREFERENCE_KEY"), 0f);
        assertEquals(0L, preferences.getLong("LAST_EVENT_TIME_KEY"));
        assertEquals(7L, preferences.getLong("LAST_EVENT_TIME_KEY", 7));
        assertNull(new KeychainImpl(context).getString("access_token"));

        preferences.put("user_id", "5a1b");
        Keychain keychain = new KeychainImpl(context);
        keychain.put("access_token", "c0ffee");
        // clear empties only the settings store; the keychain file is untouched, so the token
        // survives.
        preferences.clear();
        preferences.sync();
        assertNull(new SharedPreferencesImpl(context).getString("user_id"));
        assertEquals("c0ffee", new KeychainImpl(context).getString("access_token"));

        // Removing the key and syncing leaves a later keychain instance reading null.
        keychain.remove("access_token");
        keychain.sync();
        assertNull(new KeychainImpl(context).getString("access_token"));
    }
}
