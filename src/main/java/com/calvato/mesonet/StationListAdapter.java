/*
 * Binds a shared list of WeatherData to rows built from the current_weather_panel2 layout, one
 * station per row. getView reuses a recycled row or inflates a new one, then fills its text views
 * with the station name, rounded temperatures, humidity, wind, pressure, rain, a pressure-trend
 * arrow, today's sunrise and sunset in the station's time zone, and how long ago the report was
 * made. The list passed to the constructor is the same object given to the ArrayAdapter superclass
 * and read by getView, so a caller that changes it and calls notifyDataSetChanged sees the rows
 * follow. Any exception while binding is printed, and the row is still returned.
 */
package com.calvato.mesonet;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvato.mesonet.data.WeatherData;
import com.calvato.mesonet.utils.SunriseSunset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StationListAdapter extends ArrayAdapter<WeatherData> {

    /**
     * Appended to each rounded temperature, so "72.5" is shown as 73°F.
     */
    private String degreeF = "\u00B0F";
    /**
     * The double quote, used as the inches mark after pressure and rain values.
     */
    private String inchSymbol = "\"";
    /**
     * The same reference given to super, so getView and the superclass index one list.
     */
    private final ArrayList<WeatherData> stationData;

    public StationListAdapter(Context context, int textViewResourceId, ArrayList<WeatherData> stationData) {
        super(context, textViewResourceId, stationData);

        this.stationData = stationData;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        Date theSunrise, theSunset;

        View view = convertview;
        // A recycled row keeps every value from the station it showed before until each field is
        // set again below.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.current_weather_panel2, null);
        }

        // A null entry skips all binding and returns the row unchanged.
        WeatherData weatherData = stationData.get(position);
        if (weatherData != null) {
            // An exception from any step stops binding there: fields set before it show this
            // station, and later ones keep what the recycled row held.
            try {

                TextView textView = (TextView) view.findViewById(R.id.stationFullName);
                // Upper-casing with Locale.US keeps the result the same on devices whose default
                // locale changes letter case, such as Turkish.
                textView.setText(weatherData.getStationFullName().toUpperCase(Locale.US) + ", " + weatherData.getStationState());

                textView = (TextView) view.findViewById(R.id.tempOAT);
                textView.setText(roundToNearestInteger(weatherData.getTempOAT()) + degreeF);

                textView = (TextView) view.findViewById(R.id.tempOATMin);
                textView.setText(roundToNearestInteger(weatherData.getTempOATMin()) + degreeF);

                textView = (TextView) view.findViewById(R.id.tempOATMax);
                textView.setText(roundToNearestInteger(weatherData.getTempOATMax()) + degreeF);

                textView = (TextView) view.findViewById(R.id.tempDew);
                textView.setText(roundToNearestInteger(weatherData.getTempDew()) + degreeF);

                textView = (TextView) view.findViewById(R.id.humidityRH);
                // Humidity is shown as given, without rounding.
                textView.setText("RH " + weatherData.getHumidityRH() + "%");

                textView = (TextView) view.findViewById(R.id.windSpeed);
                textView.setText(weatherData.getWindSpeed());

                textView = (TextView) view.findViewById(R.id.windDirectionCompass);
                textView.setText(weatherData.getWindDirection());

                textView = (TextView) view.findViewById(R.id.windGust);
                // A gust of "25" is shown as "G25".
                textView.setText("G" + weatherData.getWindGust());

                textView = (TextView) view.findViewById(R.id.pressureAltimeter);
                // A reading of "30.02" is shown as 30.02".
                textView.setText(weatherData.getPressureAltimeter() + inchSymbol);

                textView = (TextView) view.findViewById(R.id.rainToday);
                textView.setText(weatherData.getRainToday() + inchSymbol);

                ImageView image = (ImageView) view.findViewById(R.id.pressureTrendIcon);
                // Only st, f, r, fr and rr show an arrow. Any other code clears the recycled
                // view's previous one.
                if (weatherData.getPressureTendancy().equalsIgnoreCase("st")) {
                    image.setImageResource(R.drawable.ic_trend_arrow_hold);
                } else if (weatherData.getPressureTendancy().equalsIgnoreCase("f")) {
                    image.setImageResource(R.drawable.ic_trend_arrow_45_down);
                } else if (weatherData.getPressureTendancy().equalsIgnoreCase("r")) {
                    image.setImageResource(R.drawable.ic_trend_arrow_45_up);
                } else if (weatherData.getPressureTendancy().equalsIgnoreCase("fr")) {
                    image.setImageResource(R.drawable.ic_trend_arrow_down);
                } else if (weatherData.getPressureTendancy().equalsIgnoreCase("rr")) {
                    image.setImageResource(R.drawable.ic_trend_arrow_up);
                } else {
                    image.setImageDrawable(null);
                }

                TextView sunRise = (TextView) view.findViewById(R.id.sunRiseTime);
                TextView sunSet = (TextView) view.findViewById(R.id.sunSetTime);

                TimeZone tz;
                String tzString;
                // Only TX gets Central time; every other state gets Mountain time. The letter C or
                // M is later joined with DT or ST.
                if (weatherData.getStationState().equalsIgnoreCase("TX")) {
                    tz = TimeZone.getTimeZone("America/Chicago");
                    tzString = " C";
                } else {
                    tz = TimeZone.getTimeZone("America/Denver");
                    tzString = " M";
                }

                // Latitude and longitude text is parsed here; text that is not a number throws
                // NumberFormatException, which the catch below handles. Both times are for the
                // current date in the chosen zone.
                theSunrise = SunriseSunset.getSunrise(Double.valueOf(weatherData.getStationLatitude()), Double.valueOf(weatherData.getStationLongitude()),
                        new Date(), tz);
                theSunset = SunriseSunset.getSunset(Double.valueOf(weatherData.getStationLatitude()), Double.valueOf(weatherData.getStationLongitude()),
                        new Date(), tz);

                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                // Formatting in the station's zone gives its wall-clock time, whatever zone the
                // device is in.
                sdf.setTimeZone(tz);

                TextView lastUpdate = (TextView) view.findViewById(R.id.lastUpdateTime);

                // Daylight time is decided at the sunrise instant. In that case the full offset
                // minus the raw offset is added to both instants before formatting; for these
                // zones this is one hour, or 3,600,000 ms.
                if (tz.inDaylightTime(theSunrise)) {
                    int offset = tz.getOffset(theSunrise.getTime());
                    sunRise.setText("Sunrise time: " + sdf.format(theSunrise.getTime() + (offset - tz.getRawOffset())) + tzString + "DT");
                    sunSet.setText("Sunset time: " + sdf.format(theSunset.getTime() + (offset - tz.getRawOffset())) + tzString + "DT");
                    // The report time must be epoch milliseconds. It is shown relative to now at
                    // minute resolution, such as "5 minutes ago".
                    lastUpdate.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(weatherData.getWXDataReportTime()), System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS));
                } else {
                    sunRise.setText("Sunrise time: " + sdf.format(theSunrise.getTime()) + tzString + "ST");
                    sunSet.setText("Sunset time: " + sdf.format(theSunset.getTime()) + tzString + "ST");
                    lastUpdate.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(weatherData.getWXDataReportTime()), System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS));
                }
            } catch (Exception e) {
                // The error is only printed; the partly filled row is still returned to the list.
                e.printStackTrace();
            }
        }

        // the view must be returned to the list
        return view;
    }

    /**
     * Rounds half up: "72.5" gives 73 and "-3.5" gives -3. Text that is not a number, such as the
     * feed's "M" for missing, is returned as given.
     */
    private String roundToNearestInteger(String sTemp) {
        try {
            // Float.parseFloat allows surrounding whitespace, so " 72.4" gives 72.
            return String.valueOf(Math.round(Float.parseFloat(sTemp)));
        } catch (NumberFormatException e) {
            return sTemp;
        }
    }


}
