/*
 * Checks how WeatherData reads a station's feed: the current values, the extremes, rain sums, the
 * histories, the pressure tendency, and the refusal of malformed replies. startApp builds the
 * activity and computes today's local midnight in Unix seconds. row places a feed row that many
 * seconds from midnight, and a negative offset falls on the day before. loadFromCache replaces
 * Lubbock's cached feed with the given rows, newest first, and builds WeatherData as a start from
 * a fresh cache does, which also adds or refuses a row in the list.
 */
package com.calvato.mesonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvato.mesonet.data.WeatherDB;
import com.calvato.mesonet.data.WeatherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The rules of parseWeatherDataString, on made-up feeds that a station loads from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {

    private static final String LUBBOCK = "102,Lubbock,TX,,33.5779,-101.8552,,LUBB";
    private StationListActivity activity;
    private long midnight;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Feed times are seconds. The expected times in the assertions are these seconds times
        // 1000.
        midnight = today.getTimeInMillis() / 1000;
    }

    /** A feed row at seconds after local midnight. */
    private String row(long secondsAfterMidnight, String temp, String dir, String gust, String altimeter, String rh, String rain) {
        // Field order: time, code, temperature, dew point 30.0, direction, speed 10.6, gust,
        // altimeter, RH, rain, then three fixed values.
        return (midnight + secondsAfterMidnight) + ",LUBB," + temp + ",30.0," + dir + ",10.6," + gust + "," + altimeter + "," + rh + "," + rain + ",300,45.0,46.0";
    }

    /** Loads the station as a start from a fresh cache holding this feed does. */
    private WeatherData loadFromCache(String... rows) {
        WeatherDB db = new WeatherDB();
        WeatherDB.WeatherDataHandler cache = db.new WeatherDataHandler(activity);
        // Deleting first means each call starts from only the given rows, which the pressure test
        // needs when it loads repeatedly.
        cache.deleteStationWX(db.new WXReport("Lubbock", ""));
        cache.addStationWX(db.new WXReport("Lubbock", String.join("<br>", rows)));
        StationListFragment list = (StationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.station_list);
        return new WeatherData(activity, LUBBOCK, list, true, false);
    }

    @Test
    public void extremesRainGustAndHistoriesComeFromTheOlderRows() {
        WeatherData wx = loadFromCache(
                row(10800, "48.5", "090", "15.0", "29.90", "40.2", "0.01"),
                row(9000, "50.0", "180", "25.0", "29.91", "35.9", "0.02"),
                row(3600, "45.0", "270", "25.0", "29.93", "50.0", "0.10"),
                row(-3600, "41.0", "200", "12.0", "29.95", "60.7", "0.20"),
                row(-7200, "43.0", "200", "11.0", "29.96", "55.0", "0.05"));

        assertEquals("48.5", wx.getTempOAT());
        assertEquals("E", wx.getWindDirection());
        // Speed and RH are cut, not rounded: 10.6 gives "10", 40.2 gives "40", and 35.9 and 60.7
        // below give "35" and "60".
        assertEquals("10", wx.getWindSpeed());
        assertEquals("40", wx.getHumidityRH());
        assertEquals("50.0", wx.getTempOATMax());
        // 41.0 was read an hour before midnight, so the extremes are not limited to today.
        assertEquals("41.0", wx.getTempOATMin());
        assertEquals("60", wx.getHumidityMaxRH());
        assertEquals("35", wx.getHumidityMinRH());
        // Ties keep the older row's time and direction.
        assertEquals("25", wx.getWindMaxSpeed());
        assertEquals("270", wx.getWindMaxDirection());
        assertEquals(String.valueOf((midnight + 3600) * 1000), wx.getWindMaxTime());
        // The newest row is shown but not summed: since midnight 0.10 + 0.02, in the last hour
        // 0.02, in 24 hours all four older rows.
        assertEquals("0.12", wx.getRainToday());
        assertEquals("0.02", wx.getRain1Hour());
        // 0.02 + 0.10 + 0.20 + 0.05 = 0.37.
        assertEquals("0.37", wx.getRain24Hours());
        // The histories hold the four older rows, oldest first. The newest row, at midnight +
        // 10800, is left out.
        assertArrayEquals(new long[]{(midnight - 7200) * 1000, (midnight - 3600) * 1000, (midnight + 3600) * 1000, (midnight + 9000) * 1000},
                wx.getTimeHistory());
        assertArrayEquals(new double[]{43.0, 41.0, 45.0, 50.0}, wx.getTempHistory(), 0.001);
        // Rain history is a running total that restarts at midnight: 0.05, then 0.05 + 0.20 =
        // 0.25, then 0.10, then 0.10 + 0.02 = 0.12.
        assertArrayEquals(new double[]{0.05, 0.25, 0.10, 0.12}, wx.getRainHistory(), 0.001);
        assertEquals(1, Screen.rows(activity).size());
    }

    @Test
    public void pressureTendencyComparesThreeHoursAndTwentyMinutesBack() {
        String[][] cases = {
                // three hours back, ten minutes back, now, tendency
                {"29.90", "29.91", "29.91", "st"},
                {"29.96", "29.91", "29.90", "f"},
                {"29.84", "29.89", "29.90", "r"},
                {"29.90", "29.94", "29.90", "fr"},
                {"29.90", "29.86", "29.90", "rr"}};
        for (String[] c : cases) {
            // The three rows sit 7200 s and 600 s before the newest. For example, 29.96 falling to
            // 29.90 gives "f". A return to 29.90 after 29.94 ten minutes earlier gives "fr" even
            // though the older reading is the same.
            WeatherData wx = loadFromCache(
                    row(10800, "48.5", "090", "15.0", c[2], "40.0", "0.00"),
                    row(10200, "48.0", "090", "15.0", c[1], "40.0", "0.00"),
                    row(3600, "45.0", "090", "15.0", c[0], "40.0", "0.00"));
            assertEquals(c[3], wx.getPressureTendancy());
        }
    }

    @Test
    public void aReplyThatIsNotFeedDataIsRefused() {
        // A reply with no comma-separated fields is refused.
        loadFromCache("Please sign in, then try again");
        // A newest row that stops after the rain field.
        loadFromCache(midnight + ",LUBB,48.5,30.0,090,10.6,15.0,29.90,40.0,0.00");

        String refused = "Unexpected weather data format. Please check if you need to sign in for internet access before requesting weather data.";
        // Each refused load raises the same toast and adds no row.
        assertEquals(Arrays.asList(refused, refused), Screen.toasts());
        assertTrue(Screen.rows(activity).isEmpty());
    }
}
