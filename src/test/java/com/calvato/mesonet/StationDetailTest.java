/*
 * Robolectric tests of the station detail screen, reached by tapping a row of the list loaded from
 * the SampleFeed rule's readings; Reese Center and Lubbock are saved, so row 1 is Lubbock. On a
 * phone the tap starts StationDetailActivity, which the test builds from the started intent. On a
 * wide landscape screen the detail fragment fills a container beside the list instead. Both paths
 * are checked through currentWeatherPage, which waits until the chart and forecast pages have
 * views and then reads them from every fragment, nested ones included.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jjoe64.graphview.LineGraphView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Tapping a station loaded from the feed stand-in: the detail screen with its three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

    @Rule
    public final SampleFeed feed = new SampleFeed();

    @Before
    public void saveStations() {
        RuntimeEnvironment.getApplication().getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(StationListActivity.PIN_INFO_SHOWN, true)
                .putString(StationListActivity.STATION_LIST, "Reese Center,Lubbock").commit();
    }

    private static ListView tapStation(StationListActivity activity, int position) {
        ListView list = ((StationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.station_list)).getListView();
        // The list loads in the background, so the wait pumps the looper until the row exists;
        // performItemClick needs the row's child view.
        Screen.waitUntil(() -> list.getChildCount() > position);
        // The position is passed as the row id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        return list;
    }

    /** The texts of each row of the current-weather page, and the charts' x labels. */
    private static List<String> currentWeatherPage(FragmentActivity activity) {
        // Pages in the ViewPager get views only once it has built them, so the wait holds until
        // both the chart and forecast pages have views.
        Screen.waitUntil(() -> page(activity, PageFragmentMeteogram.class) != null && page(activity, PageFragmentForecastWX.class) != null);
        View page = page(activity, PageFragmentCurrentWX.class).getView();
        List<String> texts = new ArrayList<>();
        for (int row : new int[]{R.id.temperatureRow, R.id.temperatureHeightRow, R.id.moistureRow, R.id.rainfallRow, R.id.windRow, R.id.altimeterRow, R.id.solarRow}) {
            List<String> rowTexts = new ArrayList<>();
            Screen.collectTexts(page.findViewById(row), rowTexts);
            LinearLayout chart = page.findViewById(row).findViewById(R.id.chart_view);
            // Each row's chart area must hold exactly one graph, so a graph added twice when the
            // page is rebuilt fails here.
            assertEquals(1, chart.getChildCount());
            // Digits in the x labels become 0, so the check does not depend on the hours the
            // labels show.
            rowTexts.add(String.join(",", ((LineGraphView) chart.getChildAt(0)).getHorizontalLabels()).replaceAll("\\d", "0"));
            // Empty texts leave doubled spaces after the join, so spaces are collapsed and the
            // result trimmed.
            texts.add(String.join(" ", rowTexts).replaceAll(" +", " ").trim());
        }
        ViewPager pager = activity.findViewById(R.id.fragment_detail_pager);
        texts.add(pager.getAdapter().getPageTitle(0) + ", " + pager.getAdapter().getPageTitle(1) + ", " + pager.getAdapter().getPageTitle(2));
        texts.add(shadowOf((WebView) page(activity, PageFragmentMeteogram.class).getView()).getLastLoadedUrl());
        texts.add(shadowOf((WebView) page(activity, PageFragmentForecastWX.class).getView()).getLastLoadedUrl());
        return texts;
    }

    private static Fragment page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : pages(activity.getSupportFragmentManager())) {
            // Only a fragment of that type that already has a view counts. Otherwise the result is
            // null, which keeps the waits polling.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** Every fragment the activity holds, with those that its fragments hold. */
    private static List<Fragment> pages(FragmentManager manager) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            pages.add(fragment);
            // Recursing into each child manager also finds pages held inside other fragments, not
            // only top-level fragments.
            pages.addAll(pages(fragment.getChildFragmentManager()));
        }
        return pages;
    }

    private static void assertLubbockPage(List<String> page) {
        // After the digits were zeroed, the row ends with three x labels, each an optional leading
        // 0, then hh:mm and AM or PM.
        assertTrue(page.get(0), page.get(0).matches("Temperature 71.6 Dewpoint 41.2 Min/Max Temp 55.2 / 71.6 (0?0:00 [AP]M,?){3}"));
        assertTrue(page.get(1), page.get(1).startsWith("30 ft Temp. 70.9 6.5 ft Temp. 71.6 Delta T (6.5'-30') 0.7 "));
        assertTrue(page.get(2), page.get(2).startsWith("Current RH 34 Min/Max RH 34 / 55 "));
        assertTrue(page.get(3), page.get(3).startsWith("Last Hour 0.00 Since Midnight "));
        assertTrue(page.get(4), page.get(4).startsWith("Speed/Gust 12 / 19 From SSW Max 19 SSW @\n"));
        assertTrue(page.get(5), page.get(5).startsWith("Latest 29.92 "));
        assertTrue(page.get(6), page.get(6).startsWith("Latest 612 "));
        // Items 7 to 9 are the three page titles and the URLs that the chart and forecast web
        // views last loaded.
        assertEquals(Arrays.asList("Now & Last 24H, 24H Charts, NWS Forecast",
                "http://www.mesonet.ttu.edu/meteograms/LUBB.html",
                "http://mobile.weather.gov/index.php?lat=33.5779&lon=-101.8552"), page.subList(7, 10));
    }

    @Test
    public void onAPhoneTheDetailActivityShowsTheThreePages() {
        StationListActivity activity = StationsTest.start();
        tapStation(activity, 1);

        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        // setup drives the detail activity through start-up with the intent the list started.
        ActivityController<StationDetailActivity> controller = Robolectric.buildActivity(StationDetailActivity.class, detailIntent).setup();
        StationDetailActivity detail = controller.get();
        assertEquals("Lubbock", detail.getSupportActionBar().getTitle());
        assertLubbockPage(currentWeatherPage(detail));

        // Turned, the screen is built again from what was saved: the same three pages.
        assertLubbockPage(currentWeatherPage(controller.recreate().get()));

        // Up navigates to the list (Robolectric keeps no record of where).
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void onAWideScreenTheDetailShowsBesideTheList() {
        StationListActivity activity = StationsTest.start();
        ListView list = tapStation(activity, 1);

        Screen.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.station_detail_container) instanceof StationDetailFragment);
        // No activity is started, because the detail goes into the container, and the tapped row
        // stays checked.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(1, list.getCheckedItemPosition());
        assertLubbockPage(currentWeatherPage(activity));

        // Another station's pages take the place of Lubbock's.
        tapStation(activity, 0);
        List<String> reese = Arrays.asList("http://www.mesonet.ttu.edu/meteograms/REES.html");
        // Waiting on containsAll gives Lubbock's pages time to go. The exact equality check after
        // it requires that only Reese Center's chart page still has a view.
        Screen.waitUntil(() -> meteograms(activity).containsAll(reese));
        assertEquals(reese, meteograms(activity));
    }

    /**
     * Collects the last URL of every chart page that has a view, so a page left over from the
     * previous station would show up here.
     */
    private static List<String> meteograms(FragmentActivity activity) {
        List<String> meteograms = new ArrayList<>();
        for (Fragment page : pages(activity.getSupportFragmentManager())) {
            if (page instanceof PageFragmentMeteogram && page.getView() != null) {
                meteograms.add(shadowOf((WebView) page.getView()).getLastLoadedUrl());
            }
        }
        return meteograms;
    }
}
