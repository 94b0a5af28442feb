/*
 * Robolectric tests of pinning a station to the status bar. Each test gets a fresh copy of the
 * sample readings served over HTTP by the SampleFeed rule, and saveStations first marks the pin
 * tip as seen and saves two stations. The alarm's pending broadcast is sent by hand, and
 * Screen.waitUntil pumps the main looper until AlarmReceiver's background fetch posts its
 * notification. Notifications are compared as title, ": " and body.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calvato.mesonet.utils.WebUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;


/**
 * Pinning a station to the status bar: the alarm, the notification AlarmReceiver posts, and its
 * removal, with the feed stand-in serving.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * The shadows expose the scheduled alarms and posted notifications. JUnit builds a new
     * instance for each test, so these fields are set up again each time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    @Rule
    public final SampleFeed feed = new SampleFeed();

    @Before
    public void saveStations() {
        // Marking the pin tip as shown skips that first-start dialog, so the long-press menus can
        // be reached directly.
        prefs.edit().putBoolean(StationListActivity.PIN_INFO_SHOWN, true)
                .putString(StationListActivity.STATION_LIST, "Lubbock,Clovis").commit();
    }

    /** Fires the scheduled alarm, as AlarmManager does, and waits for its notification. */
    private Notification fireAlarm() throws Exception {
        // Clearing all notifications first means the wait below passes only on a newly posted one,
        // not on one left from an earlier fire.
        manager.cancelAll();
        // get(0) relies on a single alarm being scheduled, which the test checks after the second
        // pin.
        alarms.getScheduledAlarms().get(0).operation.send();
        Screen.waitUntil(() -> notifications.getNotification(AlarmReceiver.NOTIFICATION_ID) != null);
        return notifications.getNotification(AlarmReceiver.NOTIFICATION_ID);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void pinnedStationIsPostedEveryFiveMinutesUntilTheNotificationIsRemoved() throws Exception {
        StationListActivity activity = StationsTest.start();
        assertFalse(activity.getActionBarMenu().findItem(R.id.menu_remove_noti).isEnabled());
        StationsTest.longPressMenu(activity, 0, "Pin to status bar");
        fireAlarm();
        StationsTest.longPressMenu(activity, 1, "Pin to status bar");

        // The second pin replaced the first station's alarm and cleared its notification.
        assertNull(notifications.getNotification(AlarmReceiver.NOTIFICATION_ID));
        // The pinned station is saved as "number,name", and the second pin overwrote the first.
        assertEquals("106,Clovis", prefs.getString(StationListActivity.NOTIFICATION_STATION_DATA, ""));
        assertTrue(activity.getActionBarMenu().findItem(R.id.menu_remove_noti).isEnabled());
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).type);
        // The alarm repeats every 300000 ms, which is five minutes, as a plain RTC alarm that does
        // not wake the device.
        assertEquals(300000, scheduled.get(0).interval);

        Notification notification = fireAlarm();
        assertEquals("Clovis: 66.4\u2109/35.1\u2109, 17 WSW G26, 0.00\"", text(notification));
        assertEquals(66 + 31, notification.iconLevel);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(StationListActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_remove_noti);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.size());
        assertEquals("", prefs.getString(StationListActivity.NOTIFICATION_STATION_DATA, ""));

        // A start of the app with a pinned station schedules its alarm again.
        prefs.edit().putString(StationListActivity.NOTIFICATION_STATION_DATA, "102,Lubbock").commit();
        // setup runs the new activity through start-up, during which the saved pinned station gets
        // its alarm again, with its number and name as extras.
        Robolectric.buildActivity(StationListActivity.class).setup();
        Intent alarm = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Lubbock", alarm.getStringExtra("StationName"));
        assertEquals("102", alarm.getStringExtra("StationNum"));
    }

    /**
     * Sends AlarmReceiver's broadcast directly, with no alarm involved, and waits for any
     * notification; it fails after ten seconds if none is posted.
     */
    private Notification receive(String number, String name) {
        manager.cancelAll();
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("StationNum", number).putExtra("StationName", name));
        Screen.waitUntil(() -> notifications.size() > 0);
        return notifications.getNotification(AlarmReceiver.NOTIFICATION_ID);
    }

    @Test
    public void aFailedFetchPostsItsErrorAndAnUnknownStationPostsNothing() throws Exception {
        // The appended Plainview row is expected to give the per-station error text instead of
        // readings.
        feed.add("103,Plainview,now-300,PLVW,M,30.0,090,10.0,15.0,29.90,40.0,0.00,300,M,M");
        assertEquals("Plainview: Error fetching data for this station.", text(receive("103", "Plainview")));

        int readTimeout = WebUtils.READ_TIMEOUT_MS;
        // A 200 ms read limit makes the silent socket time out quickly. The old value is put back
        // in finally so the rest of the run keeps the normal limit.
        WebUtils.READ_TIMEOUT_MS = 200;
        try (ServerSocket silent = new ServerSocket(0)) {
            // The proxy port points at a listening socket that never answers, so the fetch times
            // out and the receiver posts its retrieval message.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            assertEquals("Lubbock: Unable to retrieve data", text(receive("102", "Lubbock")));
        } finally {
            WebUtils.READ_TIMEOUT_MS = readTimeout;
            // The last case needs the proxy pointed at the feed server again.
            feed.proxyAgain();
        }

        // An "Atmo" reply: once the fetch is done, nothing is posted.
        manager.cancelAll();
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("StationNum", "101").putExtra("StationName", "Abernathy"));
        // One looper pass lets the receiver start its work.
        Screen.waitUntil(() -> true);
        AtomicBoolean fetched = new AtomicBoolean();
        // Tasks on the serial executor run one at a time in order, so the flag is set only after
        // any fetch queued there before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
        Screen.waitUntil(fetched::get);
        // A last looper pass lets the fetch's result be delivered before the test checks that
        // nothing was posted.
        Screen.waitUntil(() -> true);
        assertEquals(0, notifications.size());
    }
}
