/*
 * Drives StationListActivity as a user does, through the action bar search, the refresh item and a
 * row's context menu. The SampleFeed rule answers the fetches. Each test checks the shown rows,
 * the station names saved in shared preferences, the WeatherDB cache and the toasts raised. start,
 * addStation, waitForRefresh and longPressMenu wait on Screen.waitUntil so that background fetches
 * finish before assertions. The error test points the HTTP proxy port at local servers to get a
 * sign-in page and a silent connection.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.calvato.mesonet.data.WeatherDB;
import com.calvato.mesonet.utils.WebUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;


/**
 * Adding, refreshing and removing stations, and starting with saved ones, against the feed
 * stand-in serving the sample readings.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    /**
     * The rows passed to feed.add are what the next fetch returns. The refresh test relies on this
     * to see new readings.
     */
    @Rule
    public final SampleFeed feed = new SampleFeed();

    @Before
    public void tipAlreadyShown() {
        // PIN_INFO_SHOWN is set before every test. commit writes synchronously, so the value is in
        // place before start builds the activity.
        prefs().edit().putBoolean(StationListActivity.PIN_INFO_SHOWN, true).commit();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static StationListActivity start() {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // Returns only once Screen reports no loading, so the saved stations' fetches or cache
        // reads are done.
        Screen.waitUntil(() -> !Screen.isLoading());
        return activity;
    }

    /** Waits until the refresh icon has stopped spinning. */
    static void waitForRefresh(StationListActivity activity) {
        // The refresh item carries an action view while a fetch runs, as the refresh test asserts,
        // and it is cleared once all stations are done. This waits for that clearing.
        Screen.waitUntil(() -> activity.getActionBarMenu().findItem(R.id.menu_refreshStation).getActionView() == null);
    }

    /** Picks the station from the action bar search, as a user does, and waits for its fetch. */
    static void addStation(StationListActivity activity, String name) {
        MenuItem add = activity.getActionBarMenu().findItem(R.id.menu_addStation);
        activity.onOptionsItemSelected(add);
        // Selecting the add item and expanding its action view opens the search field with the
        // station names dropdown.
        add.expandActionView();
        AutoCompleteTextView filter = add.getActionView().findViewById(R.id.station_names);
        // The dropdown popup is read from AutoCompleteTextView's private mPopup field through
        // reflection. The helper then waits until the popup shows at least one child.
        ListPopupWindow dropDown = ReflectionHelpers.getField(filter, "mPopup");
        Screen.waitUntil(() -> dropDown.isShowing() && dropDown.getListView().getChildCount() > 0);
        String[] entries = activity.getResources().getStringArray(R.array.station_list);
        // Items are clicked by their index in the station_list array, so the dropdown must list
        // the array in the same order. Matching name + "," keeps a name that is a prefix of
        // another from matching. There is no break, so every match is clicked.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].startsWith(name + ",")) {
                dropDown.performItemClick(i);
            }
        }
        waitForRefresh(activity);
    }

    /** Long-presses the station's row and picks the context menu item with that title. */
    static void longPressMenu(StationListActivity activity, int position, String item) {
        ListView list = ((StationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.station_list)).getListView();
        // Waits until the list has a child at that position, since rows appear as fetches finish.
        Screen.waitUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).performLongClick();
        // Under Robolectric the row's context menu shows as the latest AlertDialog. Its adapter
        // items are MenuItems, matched here by title.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().equals(item)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    @Test
    public void addedStationIsFetchedShownSavedAndCached() {
        StationListActivity activity = start();
        addStation(activity, "Reese Center");

        assertEquals(1, Screen.rows(activity).size());
        // The fed temperature 70.2 shows as 70°F.
        assertTrue(Screen.rows(activity).get(0).startsWith("REESE CENTER, TX | 70°F | 70°F | 59°F | 40°F | RH 33% | 14 | SSW | G22 | 29.90\" | 0.01\""));
        // The saved list holds only the station name. With more stations it is comma-separated.
        assertEquals("Reese Center", prefs().getString(StationListActivity.STATION_LIST, ""));
        WeatherDB db = new WeatherDB();
        // The cache keeps the raw feed string, so the unrounded ",REES,70.2," can be found in it.
        assertTrue(db.new WeatherDataHandler(activity).getStationWX("Reese Center").getWebWeatherDataString().contains(",REES,70.2,"));

        // A second pick of the same station raises a toast and leaves both the rows and the saved
        // list unchanged.
        addStation(activity, "Reese Center");
        assertEquals("Selected station is already listed and will not be added.", Screen.toasts().get(0));
        assertEquals(1, Screen.rows(activity).size());
        assertEquals("Reese Center", prefs().getString(StationListActivity.STATION_LIST, ""));
    }

    @Test
    public void refreshFetchesEveryStationAgain() throws IOException {
        StationListActivity activity = start();
        MenuItem refresh = activity.getActionBarMenu().findItem(R.id.menu_refreshStation);
        activity.onOptionsItemSelected(refresh);
        // With no stations, refresh raises only this toast.
        assertEquals(Collections.singletonList("Nothing to refresh!"), Screen.toasts());

        addStation(activity, "Lubbock");
        addStation(activity, "Clovis");
        feed.add("102,Lubbock,now-60,LUBB,75.4,42.0,210,13.0,21.0,29.91,33.0,0.00,620,75.4,74.8",
                "106,Clovis,now-60,CLOV,68.6,35.0,250,18.0,28.0,29.87,29.0,0.00,640,68.6,68.0");

        activity.onOptionsItemSelected(refresh);
        // The spinning action view is set as soon as refresh is chosen.
        assertNotNull(refresh.getActionView());
        waitForRefresh(activity);

        // New readings are shown: 75.4 rounds to 75°F, and 210 degrees reads SSW while Clovis's
        // 250 reads WSW.
        assertTrue(Screen.rows(activity).get(0).startsWith("LUBBOCK, TX | 75°F | 75°F | 55°F | 42°F | RH 33% | 13 | SSW | G21 | 29.91\""));
        assertTrue(Screen.rows(activity).get(1).startsWith("CLOVIS, NM | 69°F | 69°F | 60°F | 35°F | RH 29% | 18 | WSW | G28 | 29.87\""));
    }

    @Test
    public void savedStationsLoadFromTheFeedThenFromAFreshCache() throws IOException {
        // Saved names are comma-separated and are loaded in this order, so Clovis is row 1.
        prefs().edit().putString(StationListActivity.STATION_LIST, "Lubbock,Clovis").commit();
        StationListActivity first = start();
        assertEquals(2, Screen.rows(first).size());
        assertTrue(Screen.rows(first).get(1).startsWith("CLOVIS, NM | 66°F"));

        // The cache is under 8 minutes old, so the next start reads it and fetches nothing.
        feed.add("106,Clovis,now-1,CLOV,80.0,35.0,250,18.0,28.0,29.87,29.0,0.00,640,80.0,80.0");
        StationListActivity second = start();
        // Still 66°F, showing that the new 80.0 reading was not fetched.
        assertTrue(Screen.rows(second).get(1).startsWith("CLOVIS, NM | 66°F"));

        // A cache whose first station's newest reading is over 8 minutes old is fetched again.
        WeatherDB db = new WeatherDB();
        WeatherDB.WeatherDataHandler cache = db.new WeatherDataHandler(second);
        WeatherDB.WXReport lubbock = cache.getStationWX("Lubbock");
        // Ten minutes back, which is past the 8-minute limit. replaceFirst with "^\\d+" replaces
        // only the leading number, the newest row's time. Only Lubbock is aged, yet Clovis's row
        // changes to 80°F, so every station is fetched again.
        long stale = System.currentTimeMillis() / 1000 - 600;
        lubbock.setWebWeatherDataString(lubbock.getWebWeatherDataString().replaceFirst("^\\d+", String.valueOf(stale)));
        cache.updateStationWX(lubbock);
        StationListActivity third = start();
        assertTrue(Screen.rows(third).get(1).startsWith("CLOVIS, NM | 80°F"));
    }

    @Test
    public void removedStationLeavesTheListAndTheSavedStations() {
        prefs().edit().putString(StationListActivity.STATION_LIST, "Lubbock,Reese Center,Clovis").commit();
        StationListActivity activity = start();

        // Removes the middle station of the three.
        longPressMenu(activity, 1, "Remove station");

        assertEquals(2, Screen.rows(activity).size());
        assertTrue(Screen.rows(activity).get(1).startsWith("CLOVIS, NM"));
        // The removed name leaves the saved list, the remaining order is kept, and the activity's
        // station list also drops to two.
        assertEquals("Lubbock,Clovis", prefs().getString(StationListActivity.STATION_LIST, ""));
        assertEquals(2, activity.getWxStationList().size());
    }

    @Test
    public void unknownStationSignInPageAndTimeoutsEachGiveTheirToast() throws Exception {
        StationListActivity activity = start();
        // A station the feed has no data for raises a toast naming the station.
        addStation(activity, "Abernathy");
        assertEquals("No data feed found for Abernathy - check www.mesonet.ttu.edu for valid data.", Screen.toasts().get(0));

        // Binding port 0 takes a free port. Every path answers 200 with an HTML page instead of
        // feed rows.
        HttpServer signIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        signIn.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to use this network</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        signIn.start();
        // Pointing the HTTP proxy port at this server makes the Plainview fetch get the HTML page,
        // which gives the sign-in toast.
        System.setProperty("http.proxyPort", String.valueOf(signIn.getAddress().getPort()));
        addStation(activity, "Plainview");
        signIn.stop(0);
        assertEquals("Unexpected weather data format. Please check if you need to sign in for internet access before requesting weather data.", Screen.toasts().get(1));

        // A server that never answers: each fetch times out, is retried twice, then given up.
        int readTimeout = WebUtils.READ_TIMEOUT_MS;
        WebUtils.READ_TIMEOUT_MS = 200;
        // The ServerSocket accepts connections through its backlog but never reads or answers, so
        // every read times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            addStation(activity, "Seminole");
        } finally {
            WebUtils.READ_TIMEOUT_MS = readTimeout;
        }
        // The first two toasts come from Abernathy and Plainview. Three retry toasts and a final
        // give-up make four attempts in all.
        assertEquals(Arrays.asList(
                "Data fetch timeout - trying each station again (1 of 3 retries).",
                "Data fetch timeout - trying each station again (2 of 3 retries).",
                "Data fetch timeout - trying each station again (3 of 3 retries).",
                "No connection established. Check your data connection and try again later."),
                Screen.toasts().subList(2, 6));
    }
}
