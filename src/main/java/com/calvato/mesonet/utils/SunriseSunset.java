package com.calvato.mesonet.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a place and day, by the standard solar-position approximation (zenith
 * 90 degrees 50 minutes). The returned Date, formatted in the given zone, reads the event's local
 * standard time: the caller adds any daylight saving itself.
 */
public class SunriseSunset {

    private static final double ZENITH = 90.833;

    public static Date getSunrise(double latitude, double longitude, Date date, TimeZone timeZone) {
        return getEvent(latitude, longitude, date, timeZone, true);
    }

    public static Date getSunset(double latitude, double longitude, Date date, TimeZone timeZone) {
        return getEvent(latitude, longitude, date, timeZone, false);
    }

    private static Date getEvent(double latitude, double longitude, Date date, TimeZone timeZone, boolean isSunrise) {
        Calendar day = Calendar.getInstance(timeZone);
        day.setTime(date);

        // Approximate time of the event in days since the start of the year.
        double lngHour = longitude / 15;
        double t = day.get(Calendar.DAY_OF_YEAR) + ((isSunrise ? 6 : 18) - lngHour) / 24;

        // The sun's mean anomaly, true longitude and right ascension (in hours).
        double meanAnomaly = 0.9856 * t - 3.289;
        double trueLongitude = normalize(meanAnomaly + 1.916 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly) + 282.634, 360);
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))), 360);
        rightAscension += Math.floor(trueLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;

        // Declination and local hour angle.
        double sinDeclination = 0.39782 * sin(trueLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double cosHourAngle = (cos(ZENITH) - sinDeclination * sin(latitude)) / (cosDeclination * cos(latitude));
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        if (isSunrise) {
            hourAngle = 360 - hourAngle;
        }
        hourAngle /= 15;

        // Local mean time of the event, then UTC and local standard time in hours.
        double localMeanTime = hourAngle + rightAscension - 0.06571 * t - 6.622;
        double utcHours = localMeanTime - lngHour;
        double standardHours = normalize(utcHours + timeZone.getRawOffset() / 3600000.0, 24);

        int seconds = (int) Math.round(standardHours * 3600);
        day.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        day.set(Calendar.MINUTE, (seconds / 60) % 60);
        day.set(Calendar.SECOND, seconds % 60);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }
}
