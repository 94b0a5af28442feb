/*
 * Robolectric tests of the list screen's menu. The About item must open a dialog titled with the
 * app name and version whose view is a WebView loading the bundled about page. The rate, community
 * and feedback items must each start a matching intent. Each test builds its own activity, so
 * every menu click starts from a fresh screen.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLinksTest {

    @Test
    public void aboutShowsTheVersionAndLoadsAboutHtml() {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);

        // The dialog is read straight after the click with no looper wait, so the About handler
        // has to show it synchronously.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("West Texas Mesonet - 1.0", shadowOf(about).getTitle().toString());
        WebView page = (WebView) shadowOf(about).getView();
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rateCommunityAndFeedbackStartTheirIntents() {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // getNextStartedActivity takes started intents one at a time in order, so each click is
        // checked before the next one is made.
        screen.clickMenuItem(R.id.menu_rate_app);
        Intent rate = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvato.mesonet", rate.getDataString());

        screen.clickMenuItem(R.id.menu_community);
        Intent community = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertEquals("https://community.example/weather", community.getDataString());

        screen.clickMenuItem(R.id.menu_feedback);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback goes through a chooser, and the mail intent it wraps is carried in
        // EXTRA_INTENT, with the address and subject URL-encoded in its mailto data.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback%40weatherapp.example?subject=West%20Texas%20Mesonet%20Feedback", mail.getDataString());
    }
}
