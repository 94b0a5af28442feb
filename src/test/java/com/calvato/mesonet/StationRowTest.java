/*
 * Builds the station list activity under Robolectric, fills the WeatherDB cache with made-up
 * readings for Lubbock and Clovis, and builds a WeatherData for each so that each station gets a
 * row in the list fragment. The first test reads the row texts, the pressure trend icon and a row
 * view reused for another station. The second calls SunriseSunset directly for a summer and a
 * winter day and compares each result with local standard time within two minutes. The sunrise and
 * sunset shown in a row follow the current date, so daylightOrStandard picks the zone suffix to
 * expect.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.calvato.mesonet.data.WeatherDB;
import com.calvato.mesonet.data.WeatherData;
import com.calvato.mesonet.utils.SunriseSunset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A station's row in the list, and the sunrise and sunset it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRowTest {

    /**
     * Returns "DT" or "ST" by whether the zone is in daylight time right now, so the suffix check
     * passes in either season.
     */
    private static String daylightOrStandard(String zone) {
        return TimeZone.getTimeZone(zone).inDaylightTime(new Date()) ? "DT" : "ST";
    }

    @Test
    public void rowRoundsTemperaturesShowsTheTrendAndTheStationsTimeZone() {
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        StationListFragment list = (StationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.station_list);
        // Feed times are Unix seconds, hence the division by 1000. Each row is dated back from
        // this, so the newest Lubbock row, 300 s old, reads "5 minutes ago".
        long now = System.currentTimeMillis() / 1000;
        WeatherDB db = new WeatherDB();
        WeatherDB.WeatherDataHandler cache = db.new WeatherDataHandler(activity);
        // Rows are joined by "<br>" with the newest first. Half-way temperatures round up in the
        // row: 72.5 shows as 73°F and -3.5 as -3°F.
        cache.addStationWX(db.new WXReport("Lubbock", (now - 300) + ",LUBB,72.5,30.4,045,10.6,15.2,29.90,40.2,0.00,300,72.5,72.0<br>"
                + (now - 600) + ",LUBB,-3.5,30.0,045,10.0,14.0,29.91,40.0,0.00,300,45.0,46.0<br>"
                + (now - 7200) + ",LUBB,45.0,30.0,045,10.0,14.0,29.96,40.0,0.00,300,45.0,46.0"));
        // Clovis's newest row carries "M" in the field that Lubbock's row shows as 30°F.
        cache.addStationWX(db.new WXReport("Clovis", (now - 300) + ",CLOV,60.0,M,270,10.0,14.0,29.90,40.0,0.00,300,60.0,60.0<br>"
                + (now - 600) + ",CLOV,60.0,30.0,270,10.0,14.0,29.90,40.0,0.00,300,60.0,60.0"));
        // Each WeatherData reads its station's feed from the cache just filled and adds a row to
        // the list. Lubbock is built first and is row 0.
        new WeatherData(activity, "102,Lubbock,TX,,33.5779,-101.8552,,LUBB", list, false, false);
        new WeatherData(activity, "106,Clovis,NM,,34.4048,-103.2052,,CLOV", list, true, false);

        // Screen.rows joins a row's texts with " | ", so splitting gives one field per view. The
        // first eleven fields are fixed by the feed. The sunrise, sunset and age fields are
        // checked one by one.
        String[] lubbock = Screen.rows(activity).get(0).split(" \\| ");
        assertEquals("LUBBOCK, TX | 73°F | 73°F | -3°F | 30°F | RH 40% | 10 | NE | G15 | 29.90\" | 0.00\"",
                String.join(" | ", java.util.Arrays.copyOf(lubbock, 11)));
        // Only the pattern is matched, because the times change with the date. Lubbock's times
        // carry a Central zone suffix.
        assertTrue(lubbock[11].matches("Sunrise time: \\d{1,2}:\\d\\d AM C" + daylightOrStandard("America/Chicago")));
        assertTrue(lubbock[12].matches("Sunset time: \\d{1,2}:\\d\\d PM C" + daylightOrStandard("America/Chicago")));
        assertEquals("5 minutes ago", lubbock[13]);
        // With a null convertView the adapter inflates a new row. That row is passed back below
        // for Clovis.
        View row = list.getListAdapter().getView(0, null, list.getListView());
        ImageView trend = row.findViewById(R.id.pressureTrendIcon);
        // Pressure went from 29.96 two hours back to 29.91 and then 29.90. That drop shows the
        // 45-degree down arrow.
        assertEquals(R.drawable.ic_trend_arrow_45_down, shadowOf(trend.getDrawable()).getCreatedFromResId());

        // Clovis's dew point is missing ("M"). Drawn into Lubbock's row, every field is its own.
        List<String> clovis = new ArrayList<>();
        // The Lubbock row goes back in as convertView. Every field has to be rebound, or Lubbock's
        // 30°F dew point would show where Clovis has "M".
        Screen.collectTexts(list.getListAdapter().getView(1, row, list.getListView()), clovis);
        assertEquals("CLOVIS, NM | 60°F | 60°F | 60°F | M°F | RH 40% | 10 | W | G14 | 29.90\" | 0.00\"",
                String.join(" | ", clovis.subList(0, 11)));
        // Clovis's times carry a Mountain zone suffix.
        assertTrue(clovis.get(11).endsWith(" AM M" + daylightOrStandard("America/Denver")));
    }

    /** Formatted in the zone, the times read local standard time, within two minutes. */
    private static void assertStandardTime(String expected, Date actual, String zone) throws Exception {
        // Both the expected and the actual time go through this minute-precision format in the
        // station's zone. The seconds drop out before the two are subtracted.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // The absolute difference in milliseconds divided by 60000 gives whole minutes, which must
        // be 2 or fewer.
        long minutesOff = Math.abs(format.parse(expected).getTime() - format.parse(format.format(actual)).getTime()) / 60000;
        assertTrue(expected + " but was " + format.format(actual), minutesOff <= 2);
    }

    @Test
    public void sunriseAndSunsetReadLocalStandardTimeInAndOutOfDaylightTime() throws Exception {
        TimeZone central = TimeZone.getTimeZone("America/Chicago");
        TimeZone mountain = TimeZone.getTimeZone("America/Denver");
        // Noon Central falls on the same calendar day in Central and Mountain time, so both
        // stations are computed for the same date.
        SimpleDateFormat noon = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        noon.setTimeZone(central);
        Date summer = noon.parse("2026-07-01 12:00");
        Date winter = noon.parse("2026-12-21 12:00");

        // Lubbock: 6:40 AM and 9:01 PM CDT in summer, 7:47 AM and 5:43 PM CST in winter.
        assertStandardTime("2026-07-01 5:40 AM", SunriseSunset.getSunrise(33.5779, -101.8552, summer, central), "America/Chicago");
        assertStandardTime("2026-07-01 8:01 PM", SunriseSunset.getSunset(33.5779, -101.8552, summer, central), "America/Chicago");
        assertStandardTime("2026-12-21 7:47 AM", SunriseSunset.getSunrise(33.5779, -101.8552, winter, central), "America/Chicago");
        assertStandardTime("2026-12-21 5:43 PM", SunriseSunset.getSunset(33.5779, -101.8552, winter, central), "America/Chicago");
        // Clovis: 5:44 AM and 8:09 PM MDT in summer, 6:55 AM MST in winter.
        assertStandardTime("2026-07-01 4:44 AM", SunriseSunset.getSunrise(34.4048, -103.2052, summer, mountain), "America/Denver");
        assertStandardTime("2026-07-01 7:09 PM", SunriseSunset.getSunset(34.4048, -103.2052, summer, mountain), "America/Denver");
        assertStandardTime("2026-12-21 6:55 AM", SunriseSunset.getSunrise(34.4048, -103.2052, winter, mountain), "America/Denver");
    }
}
