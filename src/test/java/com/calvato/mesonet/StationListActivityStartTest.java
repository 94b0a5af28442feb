/*
 * Robolectric tests of the list screen's first start. With no saved preferences, a new user sees
 * three dialogs in order: the pin tip, the empty list and the change log. A second start shows
 * only the empty-list dialog. With stations saved but no active network, only a toast shows and no
 * station is loaded.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityStartTest {

    @Test
    public void newUserSeesThePinTipTheEmptyListAndTheChangeLogOnce() {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // One looper pass lets the dialogs posted during start-up show before they are read.
        Screen.waitUntil(() -> true);

        assertEquals(Arrays.asList(
                "Pin Station to Status Bar: " + activity.getString(R.string.msg_pin_station),
                activity.getString(R.string.empty_list_title) + ": " + activity.getString(R.string.empty_list_message),
                activity.getString(R.string.changelog_title) + ": " + activity.getString(R.string.changelog)),
                Screen.dialogs());
        assertTrue(Screen.rows(activity).isEmpty());

        // The next start of the same version shows only the empty-list dialog again.
        Robolectric.buildActivity(StationListActivity.class).setup();
        Screen.waitUntil(() -> true);
        // ShadowDialog keeps every dialog shown in this test, so the count grows from three to
        // four, and the new dialog matches the earlier empty-list one.
        assertEquals(4, Screen.dialogs().size());
        assertEquals(Screen.dialogs().get(1), Screen.dialogs().get(3));
    }

    @Test
    public void withoutAConnectionOnlyTheToastShowsAndNothingLoads() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(StationListActivity.PIN_INFO_SHOWN, true)
                .putString(StationListActivity.STATION_LIST, "Lubbock").commit();
        // A null active network is what HaveNetworkConnection reports as no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        Screen.waitUntil(() -> true);

        assertEquals(Collections.singletonList("No connection to internet detected. Data will not be shown."), Screen.toasts());
        assertTrue(Screen.dialogs().isEmpty());
        assertTrue(Screen.rows(activity).isEmpty());
        // Not only the drawn rows but the activity's own station list stays empty.
        assertTrue(activity.getWxStationList().isEmpty());
    }
}
