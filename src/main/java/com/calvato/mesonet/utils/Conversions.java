package com.calvato.mesonet.utils;

/**
 * Unit and format conversions for the feed's values.
 */
public class Conversions {

    private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * The nearest of the 16 compass points to a bearing in degrees, e.g. "045" gives "NE" and
     * "350" gives "N". Text that is not a number gives "N/A".
     */
    public static String BearingToCompass(String degrees) {
        try {
            long sector = Math.round(Double.parseDouble(degrees.trim()) / 22.5);
            return COMPASS_POINTS[(int) ((sector % 16 + 16) % 16)];
        } catch (NumberFormatException e) {
            return "N/A";
        }
    }
}
