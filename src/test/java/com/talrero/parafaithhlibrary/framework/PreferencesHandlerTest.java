/*
 * Checks PreferencesHandler over the app's preferences file: a saved value reads back through a
 * new handler and through the full map, and clears to ''. Values written under an older key layout
 * move to their new ids once, when a handler is built.
 */
package com.talrero.parafaithhlibrary.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPreferenceReadsBackAndClearedReadsEmpty() throws Exception {
        PreferencesHandler preferences = new PreferencesHandler(context);
        preferences.saveSharedPrefProperty(PreferencesHandler.COMPANY_NAME, "Lakeshore");
        assertEquals("Lakeshore", new PreferencesHandler(context).getSharedPreferenceValue(114));
        assertEquals("Lakeshore", preferences.getAllSavedPreferences().get("companyName"));
        preferences.clearSharedPreferenceValue(114);
        assertEquals("", preferences.getSharedPreferenceValue(114));
    }

    @Test
    public void olderLayoutValuesMoveOnePlaceFromId84Once() throws Exception {
        SharedPreferences file = context.getSharedPreferences(PreferencesHandler.PREFS_NAME, 0);
        // Seeds keys as the older layout wrote them; after loading, 83 still reads m83, 'N' reads
        // at 84, and each later value sits one id higher: v84 at 85, v85 at 86, v182 at 183.
        file.edit().putString("ignoreError", "N").putString("mercurySoapAddress", "m83").putString("imageDirPath", "v84")
                .putString("autoPrintReceipt", "v85").putString("posEnabledReports", "v182").commit();
        PreferencesHandler preferences = new PreferencesHandler(context);
        String[] expected = {"m83", "N", "v84", "v85"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], preferences.getSharedPreferenceValue(83 + i));
        }
        assertEquals("v182", preferences.getSharedPreferenceValue(183));
        assertFalse(file.contains("ignoreError"));

        // A second handler finds the same ids, so the shift is applied only once.
        preferences = new PreferencesHandler(context);
        assertEquals("v84", preferences.getSharedPreferenceValue(85));
        assertEquals("v182", preferences.getSharedPreferenceValue(183));
    }
}
