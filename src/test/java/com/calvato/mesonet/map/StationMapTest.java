/*
 * Opens StationMapActivity under Robolectric with native graphics, so marker label bitmaps hold
 * real pixels. The SampleFeed rule serves the all-stations feed, which serve builds from short
 * specs, and the radar image. openMap waits until the map has markers and a ground overlay. The
 * tests read marker titles, snippets and info windows, switch the plotted variable through menu
 * items, and compare label colours, found by labelColour, against each variable's bands. The last
 * test points both proxy ports at dead sockets to get the two failure toasts.
 */
package com.calvato.mesonet.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvato.mesonet.R;
import com.calvato.mesonet.SampleFeed;
import com.calvato.mesonet.Screen;
import com.calvato.mesonet.utils.WebUtils;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/**
 * The station map, with the feed stand-in serving the all-stations feed and the radar image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationMapTest {

    @Rule
    public final SampleFeed feed = new SampleFeed();

    /** One reading a minute old for each station number, with these temperature, RH, speed and rain. */
    private void serve(String... stations) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String station : stations) {
            // Each spec is "number temperature RH speed rain", split on spaces. In the feed line,
            // RH goes after the fixed pressure 29.92, and the dew point 30.4, direction 205 and
            // gust 25.0 are fixed.
            String[] v = station.split(" ");
            lines.add(v[0] + ",Station " + v[0] + ",now-60,CODE," + v[1] + ",30.4,205," + v[3] + ",25.0,29.92," + v[2] + "," + v[4] + ",300,50,50");
        }
        feed.replace(lines);
    }

    private static StationMapActivity openMap() {
        StationMapActivity activity = Robolectric.buildActivity(StationMapActivity.class).setup().get();
        // map is read before its fields, since it stays null until the map is ready.
        Screen.waitUntil(() -> activity.map != null && !activity.map.getMarkers().isEmpty() && !activity.map.getGroundOverlays().isEmpty());
        return activity;
    }

    /** The label's colour: its fully opaque pixels. */
    private static int labelColour(Marker marker) {
        Bitmap label = marker.getIcon().getBitmap();
        // Scans column by column and returns the first fully opaque pixel. Partly transparent edge
        // pixels are skipped. If none is opaque, 0 is returned.
        for (int x = 0; x < label.getWidth(); x++) {
            for (int y = 0; y < label.getHeight(); y++) {
                if (Color.alpha(label.getPixel(x, y)) == 255) {
                    return label.getPixel(x, y);
                }
            }
        }
        return 0;
    }

    @Test
    public void stationsArePlottedWithPopupsAndTheRadarStaysAfterASwitch() throws IOException {
        serve("102 71.6 34.5 12.4 0.07", "106 66.4 30.4 17.3 0.00", "999 50.0 50.0 5.0 0.00");
        StationMapActivity activity = openMap();

        assertEquals("Temperatures (\u00B0F)", activity.getSupportActionBar().getTitle());
        assertEquals(32.6401368, activity.map.getCamera().target.latitude, 1e-9);
        // Station 999 has no entry in station_data and is left out.
        List<Marker> markers = activity.map.getMarkers();
        // Three stations are served but only two are plotted.
        assertEquals(2, markers.size());
        assertEquals("Station 102", markers.get(0).getTitle());
        assertEquals(33.5779, markers.get(0).getPosition().latitude, 1e-9);
        // The report's age is measured on Robolectric's own clock, so only its label is checked.
        assertEquals("Report: \nTemp: 72\u00B0F\nDew: 30\u00B0F\nRH: 35%\nWind: 12 205 G25\nBaro: 29.92 inHg\nRain Today: 0.07 in\n",
                markers.get(0).getSnippet().replaceFirst(": .*\n", ": \n"));
        List<String> popup = new ArrayList<>();
        // The info window shows the marker's title and then its snippet, as two texts.
        Screen.collectTexts(activity.map.getInfoWindowAdapter().getInfoContents(markers.get(1)), popup);
        assertEquals(Arrays.asList("Station 106", markers.get(1).getSnippet()), popup);

        // Switching to wind gust redraws the markers but keeps a single radar overlay, with the
        // same bounds and 0.7 transparency.
        shadowOf(activity).clickMenuItem(R.id.menu_mapWindGust);
        assertEquals("Wind Gust (mph)", activity.getSupportActionBar().getTitle());
        assertEquals(2, activity.map.getMarkers().size());
        assertEquals(1, activity.map.getGroundOverlays().size());
        GroundOverlay radar = activity.map.getGroundOverlays().get(0);
        assertEquals(24.348233, radar.getBounds().southwest.latitude, 1e-9);
        assertEquals(-92.39661735, radar.getBounds().northeast.longitude, 1e-9);
        assertEquals(0.7f, radar.getTransparency(), 1e-6);
    }

    @Test
    public void aMissingValueIsPlottedAsGivenInBlack() throws Exception {
        // Station 102's temperature, RH and rain are missing ("M") and its gust is empty.
        feed.replace(Arrays.asList("102,Station 102,now-60,CODE,M,30.4,205,12.4,,29.92,M,M,300,50,50",
                "106,Station 106,now-60,CODE,66.4,30.4,205,17.3,25.0,29.92,30.4,0.00,300,50,50"));
        StationMapActivity activity = openMap();

        List<Marker> markers = activity.map.getMarkers();
        assertEquals(2, markers.size());
        // textAsBitmap is private, so it is reached by reflection. The marker's bitmap must equal
        // "M" drawn at size 14 in black.
        Method label = StationMapActivity.class.getDeclaredMethod("textAsBitmap", String.class, float.class, int.class);
        label.setAccessible(true);
        assertTrue(markers.get(0).getIcon().getBitmap().sameAs((Bitmap) label.invoke(activity, "M", 14, Color.BLACK)));
        assertEquals(Color.BLACK, labelColour(markers.get(0)));
        List<String> popup = new ArrayList<>();
        Screen.collectTexts(activity.map.getInfoWindowAdapter().getInfoContents(markers.get(0)), popup);
        assertTrue(popup.get(1), popup.get(1).contains("\nTemp: M\u00B0F\n"));
        // A missing rain value shows as 0.00 in the popup, while a missing temperature shows as
        // "M".
        assertTrue(popup.get(1), popup.get(1).endsWith("\nRain Today: 0.00 in\n"));

        shadowOf(activity).clickMenuItem(R.id.menu_mapWindGust);
        // An empty gust still plots both stations.
        assertEquals(2, activity.map.getMarkers().size());
    }

    @Test
    public void aVariablePickedBeforeTheMapIsReadyLeavesTheTemperaturesToLoad() throws IOException {
        serve("102 71.6 34.5 12.4 0.07");
        ActivityController<StationMapActivity> controller = Robolectric.buildActivity(StationMapActivity.class).create();
        // The menu item is clicked after create only, before start and resume, while the map is
        // not ready.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_mapRH);

        StationMapActivity activity = controller.start().resume().get();
        Screen.waitUntil(() -> activity.map != null && !activity.map.getMarkers().isEmpty());
        assertEquals("Temperatures (\u00B0F)", activity.getSupportActionBar().getTitle());
    }

    /** Each station's label colour after switching to the variable. */
    private static List<Integer> colours(StationMapActivity activity, int menuItem) {
        // Clicks the menu item and then reads the colours in the map's marker order.
        shadowOf(activity).clickMenuItem(menuItem);
        List<Integer> colours = new ArrayList<>();
        for (Marker marker : activity.map.getMarkers()) {
            colours.add(labelColour(marker));
        }
        return colours;
    }

    @Test
    public void labelColoursFollowEachVariablesBands() throws IOException {
        serve("101 32 19 19.0 0.00", "102 33 20 20.0 0.05", "103 49 39 39.0 0.10", "104 50 99 40.0 0.29", "105 70 100 60.0 0.99", "106 90 29 59.0 2.00");
        StationMapActivity activity = openMap();

        // Adjacent values show the edges: 32 is BLUE and 33 is (0,170,170); 49 is (0,170,170) and
        // 50 is (32,144,32).
        assertEquals(Arrays.asList(Color.BLUE, Color.rgb(0, 170, 170), Color.rgb(0, 170, 170), Color.rgb(32, 144, 32), Color.rgb(201, 114, 33), Color.RED),
                colours(activity, R.id.menu_mapOAT));
        // RH edges: 19 and 20 differ, as do 99 and 100. 29 falls in the same band as 20.
        assertEquals(Arrays.asList(Color.rgb(106, 219, 235), Color.BLUE, Color.rgb(0, 170, 170), Color.RED, Color.rgb(240, 14, 221), Color.BLUE),
                colours(activity, R.id.menu_mapRH));
        // Wind speed: 19.0 and 20.0 differ, 39.0 and 40.0 differ, and 59.0 and 60.0 differ.
        assertEquals(Arrays.asList(Color.rgb(95, 29, 209), Color.BLUE, Color.BLUE, Color.rgb(201, 114, 33), Color.RED, Color.rgb(201, 114, 33)),
                colours(activity, R.id.menu_mapWindSpeed));
        // Rain: 0.00 is GRAY, 0.05 is (106,219,235), and 0.10 and 0.29 share BLUE.
        assertEquals(Arrays.asList(Color.GRAY, Color.rgb(106, 219, 235), Color.BLUE, Color.BLUE, Color.rgb(13, 110, 21), Color.RED),
                colours(activity, R.id.menu_mapRainToday));
        // Pressure labels stay black.
        assertEquals(Arrays.asList(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
                colours(activity, R.id.menu_mapBaro));
    }

    @Test
    public void aTimedOutFeedAndAFailedRadarEachGiveTheirToast() throws IOException {
        // LARGE_READ_TIMEOUT_MS is a mutable static. It is lowered so the feed read times out
        // quickly, and it is restored in the finally block.
        int readTimeout = WebUtils.LARGE_READ_TIMEOUT_MS;
        WebUtils.LARGE_READ_TIMEOUT_MS = 200;
        try (ServerSocket silent = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
            // Closing this socket leaves its port refusing connections, so the radar download over
            // the HTTPS proxy fails at once. The silent socket makes the feed read time out.
            closed.close();
            Robolectric.buildActivity(StationMapActivity.class).setup();
            Screen.waitUntil(() -> Screen.toasts().size() == 2);
        } finally {
            WebUtils.LARGE_READ_TIMEOUT_MS = readTimeout;
        }
        List<String> toasts = Screen.toasts();
        // Sorted so the check does not depend on which failure is reported first.
        Collections.sort(toasts);
        assertEquals(Arrays.asList("Failed to download radar overlay.", "Failed to download station data."), toasts);
    }
}
