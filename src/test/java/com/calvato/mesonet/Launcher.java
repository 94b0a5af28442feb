package com.calvato.mesonet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.FeedServer;

/**
 * The README's start: opens the app in Robolectric as the phone's launcher would, with the feed
 * stand-in serving, and prints what the screen shows. -Dstations="Lubbock,Clovis" starts it with
 * those stations saved from an earlier use.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        FeedServer feed = FeedServer.start(new File(System.getProperty("readings")));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(StationListActivity.STATION_LIST, System.getProperty("stations", "")).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherActivity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
        Screen.waitUntil(() -> !Screen.isLoading());

        System.out.println("== " + activity.getTitle());
        for (String dialog : Screen.dialogs()) {
            System.out.println("Dialog  " + dialog);
        }
        for (String toast : Screen.toasts()) {
            System.out.println("Toast   " + toast);
        }
        for (String row : Screen.rows((StationListActivity) activity)) {
            System.out.println("Station " + row);
        }
        feed.stop();
    }
}
