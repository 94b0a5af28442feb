/*
 * Holds one weather station's identity, its latest conditions as display strings, and per-reading
 * history arrays, and fills them from a comma-separated feed whose rows are separated by <br> with
 * the newest row first. A station is built from a saved station line, then either fetched through
 * the inner FetchWeatherCSVData task or restored from the raw feed text stored in WeatherDB. Both
 * routes end in parseWeatherDataString, which writes into a target object and then either hands it
 * to StationListFragment or asks StationListActivity to finish its refresh. RefreshStationData
 * reuses the same fetch for an existing station. Fetched raw text is written back to WeatherDB
 * keyed by station full name, and the Parcelable methods copy every string and history array in
 * one fixed order.
 */
package com.calvato.mesonet.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.calvato.mesonet.StationListActivity;
import com.calvato.mesonet.StationListFragment;
import com.calvato.mesonet.utils.Conversions;
import com.calvato.mesonet.utils.WebUtils;

import java.util.Calendar;

public class WeatherData implements Parcelable {

    /**
     * Identity fields come from the saved station line in the constructor; the full name is also
     * the key under which raw feed text is stored in WeatherDB.
     */
    private String stationFullName = "";
	private String stationState = "";
	private String stationCode = "";
	private String stationNumber = "";

    private String stationLatitude = "";
    private String stationLongitude = "";

	/**
	 * Holds the feed's first column as text, which getWXDataReportTime multiplies by 1000 before
	 * returning it.
	 */
	private String wxDataReportTime = "";
	private String tempOAT = "";
	private String tempOATMax = "";
	private String tempOATMin = "";
	private String temp3HourOATTrend = "";
	private String tempDew = "";
	private String temp3HourDewTrend = "";
	private String humidityRH = "";
	private String humidityMaxRH = "";
	private String humidityMinRH = "";
	private String windSpeed = "";
    private String windGust = "";
	private String windDirection = "";
	private String windMaxSpeed = "";
	private String windMaxDirection = "";
	private String windMaxTime = "";
	private String pressureAltimeter = "";
	private String pressure3HourTrend = "";
	private String rainToday = "";
	private String rain1Hour = "";
	private String rain24Hours = "";
	private String solarRadiation = "";
	private String sunRiseTimeToday = "";
	private String sunSetTimeToday = "";
    private String tempOAT_2m = "";
    private String tempOAT_9m = "";
    private String pressureTendancy = "";

    /**
     * As set by parseWeatherDataString and readFromParcel, all history arrays share one length and
     * are replaced together; writeToParcel writes a single count taken from tempHistory.
     */
    private long[] timeHistory;
    private double[] tempHistory;
    private double[] dewpointHistory;
    private double[] temp2mHistory;
    private double[] temp9mHistory;
    private double[] relHumidityHistory;
    private double[] rainHistory;
    private double[] windSpeedHistory;
    private double[] windGustHistory;
    private double[] altimeterHistory;
    private double[] solarHistory;

    /**
     * Object that parsing and the fetch task write into: this instance when built from a station
     * line, or the station passed to RefreshStationData.
     */
    WeatherData mStationWeather;
    /**
     * isStationRefresh chooses between adding the parsed station to the fragment and redrawing the
     * fragment's list; isLastStationInList decides whether this object tells the activity the
     * refresh is complete.
     */
    Boolean isStationRefresh, isLastStationInList;
    Context mContext;
    StationListActivity sla;
    StationListFragment slf;

    long waitTimeMS;
    /**
     * Counts SocketTimeout results for the current fetch; reset to 0 by the constructor and by
     * RefreshStationData.
     */
    int retryNumber;
    int currentTaskNumber;

    /**
     * Column positions within one feed row; column 1 is not read.
     */
    private static final int IDX_WX_DATA_EPOCHTIME  = 0;
    public static final int IDX_WX_DATA_TEMPERATURE = 2;
    public static final int IDX_WX_DATA_DEWPOINT    = 3;
    public static final int IDX_WX_DATA_WIND_DIR    = 4;
    public static final int IDX_WX_DATA_WIND_SPD    = 5;
    public static final int IDX_WX_DATA_WIND_GUST   = 6;
    public static final int IDX_WX_DATA_ALTIMETER   = 7;
    private static final int IDX_WX_DATA_REL_HUM    = 8;
    public static final int IDX_WX_DATA_RAIN        = 9;
    private static final int IDX_WX_DATA_SOLAR_RAD  = 10;
    private static final int IDX_WX_DATA_TEMP_2M    = 11;
    private static final int IDX_WX_DATA_TEMP_9M    = 12;

    /**
     * Column positions within a saved station line; columns 3 and 6 are not read, and the line
     * needs at least eight columns or the array access in the constructor throws.
     */
    private static final int IDX_STATION_NUMBER    = 0;
    private static final int IDX_STATION_NAME      = 1;
    private static final int IDX_STATION_STATE     = 2;
    private static final int IDX_STATION_LATITUDE  = 4;
    private static final int IDX_STATION_LONGITUDE = 5;
    private static final int IDX_STATION_CODE      = 7;

    // Constructor for station weather data from an external source
    public WeatherData() {
    }

    // Constructor for parcelable
    public WeatherData(Parcel in){
        // Fields come back in exactly the order writeToParcel wrote them.
        readFromParcel(in);
    }

    // Constructor for generating station weather from saved csv line
    public WeatherData(StationListActivity sla, String line, StationListFragment slf, Boolean isLastStation, Boolean isFreshData) {
        // A new station targets itself, so the fetch and the parse both fill this instance.
        mStationWeather = this;
        isStationRefresh = false;
        isLastStationInList = isLastStation;

        // Store context for this class
        mContext = sla;
        // The activity is kept both as context for toasts and the database and as the object told
        // through completeRefresh when the refresh ends.
        this.sla = sla;
        waitTimeMS = 0;
        retryNumber = 0;
        currentTaskNumber = 0;

        // Split input string into a vector of strings
        String[] station = line.split(",");
        // Save station data from input string
        setStationFullName(station[IDX_STATION_NAME].trim());
        setStationState(station[IDX_STATION_STATE].trim());
        setStationNumber(station[IDX_STATION_NUMBER].trim());
        setStationLatitude(station[IDX_STATION_LATITUDE].trim());
        setStationLongitude(station[IDX_STATION_LONGITUDE].trim());
        setStationCode(station[IDX_STATION_CODE].trim());

        // slf must be set before any parse runs, because a non-refresh parse adds the station to
        // it, and on the stored-data path that parse happens right after this line.
        this.slf = slf;

        // Fresh data starts the asynchronous fetch and returns at once; parsing, the fragment
        // addition and any completeRefresh happen later in onPostExecute.
        if (isFreshData){
            // Get the station weather data from the web
            new FetchWeatherCSVData().execute(getStationNumber());
        }
        else {
            // Otherwise the raw feed text saved by an earlier fetch is looked up by full name and
            // parsed with isFromWeb false, so nothing is written back to the database.
            WeatherDB wxDB = new WeatherDB();
            WeatherDB.WeatherDataHandler wxDBHandler = wxDB.new WeatherDataHandler(mContext);
            WeatherDB.WXReport wxReport;
            if (wxDBHandler.getStationWXCount() > 0) {
                wxReport = wxDBHandler.getStationWX(getStationFullName());
                if (wxReport != null) {
                    parseWeatherDataString(mStationWeather, wxReport.getWebWeatherDataString(), false);
                }
            }
            wxDBHandler.close();
            // This runs for the last station whether or not a stored report was found; when one
            // was found, parseWeatherDataString also calls completeRefresh for the last station,
            // since isFromWeb was false.
            if (isLastStationInList) {
                sla.completeRefresh();
            }
        }

    }

    // Class Getters and Setters
	public String getStationFullName() { return stationFullName; }
	public void setStationFullName(String name) { stationFullName = name; }
	public String getStationState() { return stationState; }
	public void setStationState(String state) { stationState = state; }
	public String getStationCode() { return stationCode; }
	public void setStationCode(String code) { stationCode = code; }
	public String getStationNumber() { return stationNumber; }
	public void setStationNumber(String number) { stationNumber = number; }
    public String getStationLatitude() { return stationLatitude; }
    public void setStationLatitude(String number) { stationLatitude = number; }
    public String getStationLongitude() { return stationLongitude; }
    public void setStationLongitude(String number) { stationLongitude = number; }
	/**
	 * Multiplies the stored value by 1000 and returns it as text, e.g. "1500" gives "1500000". A
	 * value that is not a whole number, including the initial empty string, returns the current
	 * clock time instead of throwing.
	 */
	public String getWXDataReportTime() {
        String returnTime = String.valueOf(0L);
        try {
            long reportTime = Long.parseLong(wxDataReportTime) * 1000;
            returnTime = String.valueOf(reportTime);
        } catch (NumberFormatException e){
            returnTime = String.valueOf(System.currentTimeMillis());
        } finally {
            return returnTime;
        }
    }
	public void setWXDataReportTime(String time) { wxDataReportTime = time; }
	public String getTempOAT() { return tempOAT; }
	public void setTempOAT(String temp) { tempOAT = temp; }
	public String getTempOATMax() { return tempOATMax; }
	public void setTempOATMax(String temp) { tempOATMax = temp; }
	public String getTempOATMin() { return tempOATMin; }
	public void setTempOATMin(String temp) { tempOATMin = temp; }
	public String getTemp3HourOATTrend() { return temp3HourOATTrend; }
	public void setTemp3HourOATTrend(String trend) { temp3HourOATTrend = trend; }
	public String getTempDew() { return tempDew; }
	public void setTempDew(String temp) { tempDew = temp; }
	public String getTemp3HourDewTrend() { return temp3HourDewTrend; }
	public void setTemp3HourDewTrend(String trend) { temp3HourDewTrend = trend; }
	public String getHumidityRH() { return humidityRH; }
	public void setHumidityRH(String rh) { humidityRH = rh; }
	public String getHumidityMaxRH() { return humidityMaxRH; }
	public void setHumidityMaxRH(String rh) { humidityMaxRH = rh; }
	public String getHumidityMinRH() { return humidityMinRH; }
	public void setHumidityMinRH(String rh) { humidityMinRH = rh; }
	public String getWindSpeed() { return windSpeed; }
	public void setWindSpeed(String wspd) { windSpeed = wspd; }
    public String getWindGust() { return windGust; }
    public void setWindGust(String gust) { windGust = gust; }
    public String getWindDirection() { return windDirection; }
	public void setWindDirection(String wdir) { windDirection = wdir; }
	public String getWindMaxSpeed() { return windMaxSpeed; }
	public void setWindMaxSpeed(String wspd) { windMaxSpeed = wspd; }
	public String getWindMaxDirection() { return windMaxDirection; }
	public void setWindMaxDirection(String wdir) { windMaxDirection = wdir; }
	/**
	 * Also multiplies by 1000 but has no fallback, so windMaxTime must hold a whole number or
	 * Long.parseLong throws NumberFormatException.
	 */
	public String getWindMaxTime() {
        return String.valueOf(Long.parseLong(windMaxTime) * 1000);
    }
	public void setWindMaxTime(String wtime) { windMaxTime = wtime; }
	public String getPressureAltimeter() { return pressureAltimeter; }
	public void setPressureAltimeter(String pressure) {	pressureAltimeter = pressure; }
	public String getPressure3HourTrend() { return pressure3HourTrend; }
	public void setPressure3HourTrend(String trend) { pressure3HourTrend = trend; }
	public String getRainToday() { return rainToday; }
	public void setRainToday(String rain) {	rainToday = rain; }
	public String getRain1Hour() { return rain1Hour; }
	public void setRain1Hour(String rain) {	rain1Hour = rain; }
	public String getRain24Hours() { return rain24Hours; }
	public void setRain24Hours(String rain) { rain24Hours = rain; }
	public String getSolarRadiation() {	return solarRadiation; }
	public void setSolarRadiation(String solar) { solarRadiation = solar; }
	public String getSunRiseTimeToday() { return sunRiseTimeToday; }
	public void setSunRiseTimeToday(String risetime) { sunRiseTimeToday = risetime; }
	public String getSunSetTimeToday() { return sunSetTimeToday; }
	public void setSunSetTimeToday(String settime) { sunSetTimeToday = settime; }
    public String getTempOAT_2m() { return tempOAT_2m; }
    public void setTempOAT_2m(String temp) { tempOAT_2m = temp; }
    public String getTempOAT_9m() { return tempOAT_9m; }
    public void setTempOAT_9m(String temp) { tempOAT_9m = temp; }
    public long[] getTimeHistory() { return timeHistory; }
    public void setTimeHistory(long[] time) { timeHistory = time; }
    public double[] getTempHistory() { return tempHistory; }
    public void setTempHistory(double[] temp) { tempHistory = temp; }
    public double[] getDewpointHistory() { return dewpointHistory; }
    public void setDewpointHistory(double[] dewpoint) { dewpointHistory = dewpoint; }
    public double[] getTemp2mHistory() { return temp2mHistory; }
    public void setTemp2mHistory(double[] temp2m) { temp2mHistory = temp2m; }
    public double[] getTemp9mHistory() { return temp9mHistory; }
    public void setTemp9mHistory(double[] temp9m) { temp9mHistory = temp9m; }
    public double[] getRelHumidityHistory() { return relHumidityHistory; }
    public void setRelHumidityHistory(double[] humidity) { relHumidityHistory = humidity; }
    public double[] getRainHistory() { return rainHistory; }
    public void setRainHistory(double[] rain) { rainHistory = rain; }
    public double[] getWindSpeedHistory() { return windSpeedHistory; }
    public void setWindSpeedHistory(double[] windSpeed) { windSpeedHistory = windSpeed; }
    public double[] getWindGustHistory() { return windGustHistory; }
    public void setWindGustHistory(double[] windGust) { windGustHistory = windGust; }
    public double[] getAltimeterHistory() { return altimeterHistory; }
    public void setAltimeterHistory(double[] altimeter) { altimeterHistory = altimeter; }
    public double[] getSolarHistory() { return solarHistory; }
    public void setSolarHistory(double[] solar) { solarHistory = solar; }
    public String getPressureTendancy() { return pressureTendancy; }
    public void setPressureTendancy(String tendency) { pressureTendancy = tendency; }

    // Class function to grab new weather data from the web
    public void RefreshStationData(StationListActivity sla, WeatherData thisStation, Boolean isLastStation) {
        // Flag this as a refresh of an existing station
        isStationRefresh = true;
        isLastStationInList = isLastStation;
        mContext = sla;
        // The fetched feed is parsed into thisStation, which need not be this object; the activity
        // is stored only as mContext, so completeRefresh still goes to the sla kept from
        // construction.
        this.mStationWeather = thisStation;
        // Initialize the wait time and retry numbers
        waitTimeMS = 0;
        retryNumber = 0;
        // Get the new data from the web
        new FetchWeatherCSVData().execute(mStationWeather.getStationNumber());
    }

	// Function to parse weather data into the class parameters
    public void parseWeatherDataString(WeatherData thisStation, String weatherData, Boolean isFromWeb) {
	    // Split down the "rows" in the CSV file by the html line break character
	    String[] rows = weatherData.split("<br>");
        // Note - first row is the most recent data

        String[] dataValues = rows[0].split(",");
        // A newest row without every field up to the 9 m temperature is treated as a non-data page
        // rather than weather data.
        if (dataValues.length <= IDX_WX_DATA_TEMP_9M) {
            // No field is changed, and the activity's refresh is ended here even when this station
            // is not the last in the list.
            Toast.makeText(mContext, "Unexpected weather data format. Please check if you need to sign in for internet access before requesting weather data.", Toast.LENGTH_LONG).show();
            sla.completeRefresh();
            return;
        }

        // Fill the class fields with the most recent data
        thisStation.setWXDataReportTime(dataValues[IDX_WX_DATA_EPOCHTIME].trim());
        // Current values come only from row 0, the newest, and are written to thisStation rather
        // than this so a refresh can target another object.
        thisStation.setTempOAT(dataValues[IDX_WX_DATA_TEMPERATURE].trim());
        thisStation.setTempDew(dataValues[IDX_WX_DATA_DEWPOINT].trim());
        // Only a three-character bearing is passed to Conversions.BearingToCompass; any other
        // length, such as "90" or an empty field, shows N/A.
        if (dataValues[IDX_WX_DATA_WIND_DIR].trim().length() == 3) {
            thisStation.setWindDirection(Conversions.BearingToCompass(dataValues[IDX_WX_DATA_WIND_DIR].trim()));
        } else {
            thisStation.setWindDirection("N/A");
        }
        // Speeds are cut at the decimal point, not rounded: "12.7" becomes "12".
        String sWind = dataValues[IDX_WX_DATA_WIND_SPD].trim().split("\\.")[0];
        thisStation.setWindSpeed(sWind);
        sWind = dataValues[IDX_WX_DATA_WIND_GUST].trim().split("\\.")[0];
        thisStation.setWindGust(sWind);
        thisStation.setPressureAltimeter(dataValues[IDX_WX_DATA_ALTIMETER].trim());
        // Humidity is truncated the same way: "54.9" gives "54".
        String sHumidity = dataValues[IDX_WX_DATA_REL_HUM].trim().split("\\.")[0];
        thisStation.setHumidityRH(sHumidity);
        thisStation.setRainToday(dataValues[IDX_WX_DATA_RAIN].trim());
        thisStation.setTempOAT_2m(dataValues[IDX_WX_DATA_TEMP_2M].trim());
        thisStation.setTempOAT_9m(dataValues[IDX_WX_DATA_TEMP_9M].trim());
        thisStation.setSolarRadiation(dataValues[IDX_WX_DATA_SOLAR_RAD].trim());

        // Cleared before the loop because the 3-hour check below sets a value only while the
        // tendency is still empty.
        thisStation.setPressureTendancy("");

        // Loop through the other rows to find max and min weather values
        float tmpMin = 190, tmpMax = -90, sHum, sRain, tmpSpeed, tmpGust, maxGust = -1;
        // Rain is the per-row rain column summed. rainEarlier collects rows before local midnight,
        // so the rain history restarts from zero after midnight: three rows of 0.01, the first
        // before midnight, give history 0.01, 0.01, 0.02.
        float rainSinceMidnight = 0;
        float rainEarlier = 0;
        float rain24 = 0;
        float rain1hour = 0;
        // -1 means no pressure reference taken yet; each reference is taken at most once, from the
        // oldest row inside its window.
        double altimeter20min = -1, altimeter3hour = -1;
        String maxGustTime = "", maxGustDir = "";
        // If no row passes the length test, these start values are stored unchanged, e.g. "-90.0"
        // for the maximum temperature and "-1" for the maximum wind.
        int maxHumidity = -1, minHumidity = 101;
        int historyIndex = 0;

        // History arrays hold at most rows.length-1 entries and are filled oldest first, because
        // the loop walks the rows from the end back to row 0. Min, max and gust are updated before
        // the history-full break, so the newest row still counts toward them even when history is
        // full.
        // Rows skipped as too short leave zeros at the tail of every array.
        double[] tmpHist = new double[rows.length-1];
        double[] dwHist = new double[rows.length-1];
        double[] t2mHist = new double[rows.length-1];
        double[] t9mHist = new double[rows.length-1];
        long[] tmHist = new long[rows.length-1];
        double[] relHumHist = new double[rows.length-1];
        double[] rainHist = new double[rows.length-1];

        double[] windHist = new double[rows.length-1];
        double[] gustHist = new double[rows.length-1];
        double[] altHist = new double[rows.length-1];
        double[] solarHist = new double[rows.length-1];

        // Report time of the most recent data in ms
        long timeNow = Long.parseLong(thisStation.getWXDataReportTime());
        // Find the time of last midnight in ms
        long lastMidnight = lastMidnightInMillis();
        // Find time one hour ago for rain in last hour
        long time1hrAgo = timeNow - 60 * 60 * 1000;
        // Loop through station records from the end
        for (int index = (rows.length - 1); index >= 0; index--) {
            // Check if length of the row is greater than 10 characters. If it is not, ignore this row. Also, provide a stop for the weather history arrays that are shorter than the data returned.
            if (rows[index].length() > 10) {
                // Split the row by commas
                String[] dataRow = rows[index].split(",");
                // Get and check high and low values of temperature
                float sTmp = Float.parseFloat(dataRow[IDX_WX_DATA_TEMPERATURE]);
                // Min and max include every row that passes the length test, row 0 included.
                if (sTmp > tmpMax){
                    tmpMax = sTmp;
                }
                if (sTmp < tmpMin){
                    tmpMin = sTmp;
                }
                // Get and check high and low values of humidity
                sHum = Float.parseFloat(dataRow[IDX_WX_DATA_REL_HUM]);
                // Humidity extremes are kept as whole numbers: a reading of 87.6 against a maximum
                // of 80 stores 87.
                if (sHum > maxHumidity){
                    maxHumidity = (int)sHum;
                }
                if (sHum < minHumidity){
                    minHumidity = (int)sHum;
                }
                // Get and check wind
                tmpSpeed = Float.parseFloat(dataRow[IDX_WX_DATA_WIND_SPD]);
                tmpGust = Float.parseFloat(dataRow[IDX_WX_DATA_WIND_GUST]);
                // Strictly greater keeps the oldest of several equal gusts, because rows are
                // visited oldest first; the time and direction are copied raw from that row.
                if (tmpGust > maxGust){
                    maxGust = tmpGust;
                    maxGustTime = dataRow[IDX_WX_DATA_EPOCHTIME];
                    maxGustDir = dataRow[IDX_WX_DATA_WIND_DIR];
                }
                // Save history arrays
                if (historyIndex == tmpHist.length) {
                    break;
                }
                tmpHist[historyIndex] = sTmp;
                // History times are kept in milliseconds so they compare directly with timeNow,
                // lastMidnight and time1hrAgo.
                tmHist[historyIndex] = Long.parseLong(dataRow[IDX_WX_DATA_EPOCHTIME]) * 1000;
                dwHist[historyIndex] = Float.parseFloat(dataRow[IDX_WX_DATA_DEWPOINT]);
                t2mHist[historyIndex] = Float.parseFloat(dataRow[IDX_WX_DATA_TEMP_2M]);
                t9mHist[historyIndex] = Float.parseFloat(dataRow[IDX_WX_DATA_TEMP_9M]);
                relHumHist[historyIndex] = sHum;
                windHist[historyIndex] = tmpSpeed;
                gustHist[historyIndex] = tmpGust;
                altHist[historyIndex] = Float.parseFloat(dataRow[IDX_WX_DATA_ALTIMETER]);
                solarHist[historyIndex] = Float.parseFloat(dataRow[IDX_WX_DATA_SOLAR_RAD]);

                // rain24 sums every stored row regardless of its time, so it covers whatever span
                // the feed returned.
                sRain = Float.parseFloat(dataRow[IDX_WX_DATA_RAIN]);
                rain24 += sRain;
                // Midnight comes from the device clock, not from the report time.
                if (tmHist[historyIndex] >= lastMidnight) {
                    rainSinceMidnight += sRain;
                    rainHist[historyIndex] = rainSinceMidnight;
                } else {
                    rainEarlier += sRain;
                    rainHist[historyIndex] = rainEarlier;
                }
                // A row exactly one hour older than the newest report still counts, since the test
                // is >=.
                if (tmHist[historyIndex] >= time1hrAgo) {
                    rain1hour += sRain;
                }
                // The 20-minute reference is the oldest row less than 20 minutes before the
                // newest; a change of at least 0.025 either way becomes "fr" or "rr", otherwise
                // the 3-hour value stays. Example: current 29.92 against 29.89 gives +0.03, so
                // "rr".
                if ((timeNow - tmHist[historyIndex]) < (20 * 60 * 1000)) {
                    if (altimeter20min == -1) {
                        altimeter20min = altHist[historyIndex];
                        double altTendancy = (Double.valueOf(thisStation.getPressureAltimeter()) - altimeter20min);
                        if (altTendancy <= -0.025){
                            thisStation.setPressureTendancy("fr");
                        } else if (altTendancy >= 0.025) {
                            thisStation.setPressureTendancy("rr");
                        }
                    }
                }
                // Rows are visited oldest first, so this 3-hour check sees its reference row
                // before the 20-minute check above sees any row. It sets "f", "r" or "st" once. A
                // later 20-minute result of "fr" or "rr" then replaces it. Example: current 29.90,
                // 3-hour reference 29.95 gives -0.05, so the value is "f".
                if ((timeNow - tmHist[historyIndex]) < (3 * 60 * 60 * 1000)) {
                    // The empty-string test reads thisStation's tendency, which was reset before
                    // the loop.
                    if ((altimeter3hour == -1) && (thisStation.getPressureTendancy().equals(""))){
                        altimeter3hour = altHist[historyIndex];
                        double altTendancy = (Double.valueOf(thisStation.getPressureAltimeter()) - altimeter3hour);
                        if (altTendancy <= -0.03){
                            thisStation.setPressureTendancy("f");
                        } else if (altTendancy >= 0.03) {
                            thisStation.setPressureTendancy("r");
                        } else {
                            thisStation.setPressureTendancy("st");
                        }
                    }
                }

                // Only rows that passed the length test advance the index, so skipped rows leave
                // no gap in the middle of the arrays.
                historyIndex += 1;
            }
        }
        // Save the min, max values and rain values into the station object
        thisStation.setTempOATMax(String.valueOf(tmpMax));
        thisStation.setTempOATMin(String.valueOf(tmpMin));
        thisStation.setHumidityMinRH(String.valueOf(minHumidity));
        thisStation.setHumidityMaxRH(String.valueOf(maxHumidity));
        // The maximum wind reported is the largest gust seen, truncated to a whole number.
        thisStation.setWindMaxSpeed(String.valueOf((int)maxGust));
        thisStation.setWindMaxDirection(maxGustDir);
        thisStation.setWindMaxTime(maxGustTime);
        thisStation.setTimeHistory(tmHist);
        thisStation.setTempHistory(tmpHist);
        thisStation.setDewpointHistory(dwHist);
        thisStation.setTemp2mHistory(t2mHist);
        thisStation.setTemp9mHistory(t9mHist);
        thisStation.setRelHumidityHistory(relHumHist);
        thisStation.setRainHistory(rainHist);
        // The row-0 rain value set earlier is replaced by the since-midnight total, formatted to
        // two decimals, e.g. 0.1 becomes "0.10".
        thisStation.setRainToday(String.format("%.2f", rainSinceMidnight));
        thisStation.setRain1Hour(String.format("%.2f", rain1hour));
        thisStation.setRain24Hours(String.format("%.2f", rain24));
        thisStation.setWindSpeedHistory(windHist);
        thisStation.setWindGustHistory(gustHist);
        thisStation.setAltimeterHistory(altHist);
        thisStation.setSolarHistory(solarHist);

        // isStationRefresh and isLastStationInList are read from this object, not from
        // thisStation. A new station is added to the fragment; a refresh is redrawn later by
        // onPostExecute through refreshStationList.
        if (!isStationRefresh) {
            slf.addStation(thisStation);
        }
        // Web results leave completeRefresh to onPostExecute, which decides it after saving the
        // raw text to the database.
        if ((!isFromWeb)&&isLastStationInList){
            sla.completeRefresh();
        }

    }

    // Get last midnight time in milliseconds
    private long lastMidnightInMillis(){
        // Uses the device's default time zone and today's date, then zeroes every time-of-day
        // field.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // AsyncTask to retrieve and parse csv data from the selected station feed
    private class FetchWeatherCSVData extends AsyncTask<String, Void, String> {

        /**
         * The download runs off the main thread in doInBackground; parsing, database and UI work
         * run in onPostExecute on the main thread, where a null result means no usable feed.
         */
        @Override
        protected String doInBackground(String... params) {
            // Build the data url using the station number
            String baseURL = "http://rain.ttu.edu/tech/1-output/csvsite24.php?id=";
            // The request is built from the station number alone, between a fixed prefix and
            // suffix.
            String stationNumber = params[0];
            String suffixURL = "&v=1";
            String urlToString = baseURL + stationNumber + suffixURL;
            String result = WebUtils.GetCSVFromURL(urlToString, false);
            // A result shorter than four characters, one beginning with "Atmo" in any letter case,
            // or one containing an SQL syntax error message becomes null, which onPostExecute
            // reports as a missing feed.
            if (result.length() >= 4) {
                if (result.substring(0,4).equalsIgnoreCase("Atmo") || result.contains("error in your SQL syntax"))
                    result = null;
            } else {
                // Only the short-result case logs the requested station number.
                Log.e("Requested station", stationNumber);
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Make sure there was a valid file returned
            if (result != null) {
                // A timeout arrives as the text SocketTimeout in the result, not as an exception.
                // The first and second timeouts each start a new fetch; the third (retryNumber 3)
                // ends the refresh.
                if (result.equalsIgnoreCase("SocketTimeout")){
                    retryNumber += 1;
                    String toastMessage = "Data fetch timeout - trying each station again (" + String.valueOf(retryNumber) + " of 3 retries).";
                    Toast.makeText(mContext, toastMessage, Toast.LENGTH_SHORT).show();
                    if (retryNumber < 3) {
                        new FetchWeatherCSVData().execute(mStationWeather.getStationNumber());
                    } else {
                        sla.completeRefresh();
                        Toast.makeText(mContext, "No connection established. Check your data connection and try again later.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Check if this is an authentication problem html file
                    if (Build.VERSION.SDK_INT > 12 || sla.isStationAddition()) {
                        // Any result containing "html" is taken as a web page rather than data,
                        // and its raw text is not saved.
                        if (result.contains("html")) {
                            Toast.makeText(mContext, "Unexpected weather data format. Please check if you need to sign in for internet access before requesting weather data.", Toast.LENGTH_LONG).show();
                            sla.completeRefresh();
                            return;
                        }
                        // Parse the data in the file fetched
                        parseWeatherDataString(mStationWeather, result, true);
                    }

                    // Save web data to the database
                    WeatherDB wxDB = new WeatherDB();
                    // The raw text is stored even on the deferred path, because that path later
                    // re-reads every station's text from the database.
                    WeatherDB.WeatherDataHandler wxDBHandler = wxDB.new WeatherDataHandler(mContext);
                    // Reports are keyed by full name, so an existing entry is overwritten and
                    // otherwise a new one is added.
                    WeatherDB.WXReport wxReport = wxDBHandler.getStationWX(getStationFullName());
                    if (wxReport != null) {
                        wxReport.setWebWeatherDataString(result);
                        wxDBHandler.updateStationWX(wxReport);
                    } else {
                        wxReport = wxDB.new WXReport();
                        wxReport.setStationFullName(getStationFullName());
                        wxReport.setWebWeatherDataString(result);
                        wxDBHandler.addStationWX(wxReport);
                    }
                    wxDBHandler.close();

                    // If this is an older version of Android, wait for the current task number to equal the saved number of stations
                    if ((Build.VERSION.SDK_INT <= 12) && (!sla.isStationAddition())) {
                        sla.addToCurrentTask();
                        if (sla.getCurrentTask() == sla.getSavedNumberOfStations()) {
                            // Retrieve data from the wx database line by line to make sure the order is kept and the wx object matches the station object
                            String[] keyArray = sla.getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE).getString(StationListActivity.STATION_LIST, "").split(",");
                            int stationNumber = 0;
                            WeatherDB.WXReport stationReport;
                            for (String aKeyArray : keyArray) {
                                stationReport = wxDBHandler.getStationWX(aKeyArray);
                                // The last-station and refresh checks inside the parse read this
                                // task's own object, not the station being parsed.
                                parseWeatherDataString(sla.getWxStationList().get(stationNumber), stationReport.getWebWeatherDataString(), false);
                                stationNumber += 1;
                            }
                            sla.completeRefresh();
                        }
                    } else if (isLastStationInList){
                        sla.completeRefresh();
                    }

                    // A refresh redraws the fragment after the parse has updated the station in
                    // place.
                    if (isStationRefresh){
                        slf.refreshStationList();
                    }
                }
            } else {
                // Null results from doInBackground's checks end the whole refresh with a message
                // naming this station.
                Toast.makeText(mContext, "No data feed found for " + getStationFullName() + " - check www.mesonet.ttu.edu for valid data.", Toast.LENGTH_LONG).show();
                sla.completeRefresh();
            }
        }
    }

    @Override
    public int describeContents(){
        // Parcel contents are only strings, an int and primitive arrays, so no special content
        // flags are reported.
        return 0;
    }

    /**
     * Order must mirror writeToParcel exactly, including windDirection before windGust, which
     * differs from the declaration order.
     */
    public void readFromParcel(Parcel in){
        stationFullName = in.readString();
        stationState = in.readString();
        stationCode = in.readString();
        stationLatitude = in.readString();
        stationLongitude = in.readString();
        stationNumber = in.readString();
        wxDataReportTime = in.readString();
        tempOAT = in.readString();
        tempOATMax = in.readString();
        tempOATMin = in.readString();
        temp3HourOATTrend = in.readString();
        tempDew = in.readString();
        temp3HourDewTrend = in.readString();
        humidityRH = in.readString();
        humidityMaxRH = in.readString();
        humidityMinRH = in.readString();
        windSpeed = in.readString();
        windDirection = in.readString();
        windGust = in.readString();
        windMaxSpeed = in.readString();
        windMaxDirection = in.readString();
        windMaxTime = in.readString();
        pressureAltimeter = in.readString();
        pressure3HourTrend = in.readString();
        rainToday = in.readString();
        rain1Hour = in.readString();
        rain24Hours = in.readString();
        solarRadiation = in.readString();
        sunRiseTimeToday = in.readString();
        sunSetTimeToday = in.readString();
        tempOAT_2m = in.readString();
        tempOAT_9m = in.readString();
        pressureTendancy = in.readString();

        // One count sizes every history array; Parcel's readLongArray and readDoubleArray require
        // the destination length to equal the written length.
        int histCount = in.readInt();

        long[] timeArray = new long[histCount];
        in.readLongArray(timeArray);
        setTimeHistory(timeArray);

        double[] tmpHist = new double[histCount];
        in.readDoubleArray(tmpHist);
        setTempHistory(tmpHist);

        double[] dwHist = new double[histCount];
        in.readDoubleArray(dwHist);
        setDewpointHistory(dwHist);

        double[] t2mHist = new double[histCount];
        in.readDoubleArray(t2mHist);
        setTemp2mHistory(t2mHist);

        double[] t9mHist = new double[histCount];
        in.readDoubleArray(t9mHist);
        setTemp9mHistory(t9mHist);

        double[] relHumHist = new double[histCount];
        in.readDoubleArray(relHumHist);
        setRelHumidityHistory(relHumHist);

        double[] rainHist = new double[histCount];
        in.readDoubleArray(rainHist);
        setRainHistory(rainHist);

        double[] windHist = new double[histCount];
        in.readDoubleArray(windHist);
        setWindSpeedHistory(windHist);

        double[] gustHist = new double[histCount];
        in.readDoubleArray(gustHist);
        setWindGustHistory(gustHist);

        double[] altHist = new double[histCount];
        in.readDoubleArray(altHist);
        setAltimeterHistory(altHist);

        double[] solarHist = new double[histCount];
        in.readDoubleArray(solarHist);
        setSolarHistory(solarHist);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // Writes every string first, then one history length, then the eleven arrays in the order
        // readFromParcel reads them.
        dest.writeString(stationFullName);
        dest.writeString(stationState);
        dest.writeString(stationCode);
        dest.writeString(stationLatitude);
        dest.writeString(stationLongitude);
        dest.writeString(stationNumber);
        dest.writeString(wxDataReportTime);
        dest.writeString(tempOAT);
        dest.writeString(tempOATMax);
        dest.writeString(tempOATMin);
        dest.writeString(temp3HourOATTrend);
        dest.writeString(tempDew);
        dest.writeString(temp3HourDewTrend);
        dest.writeString(humidityRH);
        dest.writeString(humidityMaxRH);
        dest.writeString(humidityMinRH);
        dest.writeString(windSpeed);
        dest.writeString(windDirection);
        dest.writeString(windGust);
        dest.writeString(windMaxSpeed);
        dest.writeString(windMaxDirection);
        dest.writeString(windMaxTime);
        dest.writeString(pressureAltimeter);
        dest.writeString(pressure3HourTrend);
        dest.writeString(rainToday);
        dest.writeString(rain1Hour);
        dest.writeString(rain24Hours);
        dest.writeString(solarRadiation);
        dest.writeString(sunRiseTimeToday);
        dest.writeString(sunSetTimeToday);
        dest.writeString(tempOAT_2m);
        dest.writeString(tempOAT_9m);
        dest.writeString(pressureTendancy);
        // The count comes from tempHistory only, so the arrays must have been set together, as
        // parseWeatherDataString and readFromParcel do.
        dest.writeInt(tempHistory.length);
        dest.writeLongArray(timeHistory);
        dest.writeDoubleArray(tempHistory);
        dest.writeDoubleArray(dewpointHistory);
        dest.writeDoubleArray(temp2mHistory);
        dest.writeDoubleArray(temp9mHistory);
        dest.writeDoubleArray(relHumidityHistory);
        dest.writeDoubleArray(rainHistory);
        dest.writeDoubleArray(windSpeedHistory);
        dest.writeDoubleArray(windGustHistory);
        dest.writeDoubleArray(altimeterHistory);
        dest.writeDoubleArray(solarHistory);
    }

    /**
     * Parcelable requires this field so the platform can rebuild objects and arrays of them;
     * createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<WeatherData> CREATOR = new Parcelable.Creator<WeatherData>(){
        public WeatherData createFromParcel(Parcel in){
            return new WeatherData(in);
        }
        public WeatherData[] newArray(int size){
            return new WeatherData[size];
        }
    };
}
