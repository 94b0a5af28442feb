/*
 * Builds an ongoing status-bar notification with one station's latest readings when a broadcast
 * arrives. onReceive stores the context, a tap intent and the station name in fields, then starts
 * FetchSingleStationTemp with the station number. doInBackground fetches the station's CSV off the
 * main thread, and onPostExecute reads those fields on the main thread to build and post the
 * notification. Every posted notification reuses NOTIFICATION_ID, so each one replaces the
 * previous one.
 */
package com.calvato.mesonet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvato.mesonet.data.WeatherData;
import com.calvato.mesonet.utils.Conversions;
import com.calvato.mesonet.utils.WebUtils;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Fixed ID, so each notify replaces this receiver's earlier notification instead of adding
	 * another one.
	 */
	public final static int NOTIFICATION_ID = 9;
	Context mContext;
	PendingIntent mContentIntent;
	String mStationName;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// Tapping the notification opens StationListActivity; FLAG_CANCEL_CURRENT cancels any
		// earlier matching PendingIntent and creates a new one.
		mContentIntent = PendingIntent.getActivity(mContext, 0,new Intent(mContext, StationListActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
		
		mStationName = intent.getStringExtra("StationName");
		// Both extras come from the broadcasting intent; the station number is used only to build
		// the request.
		String pendingStationNum = intent.getStringExtra("StationNum");
		new FetchSingleStationTemp().execute(pendingStationNum);
	}
	
	private class FetchSingleStationTemp extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... stationNum) {
			String dataResponse = WebUtils.GetCSVFromURL("http://rain.ttu.edu/tech/1-output/csvsite24.php?id=" + stationNum[0] + "&v=1", false);
			// A reply shorter than four characters is logged with the station number and yields
			// null, as does one starting with "Atmo" in any case; a null result posts nothing, so
			// the previous notification stays.
			if (dataResponse.length() >= 4) {
				if (dataResponse.substring(0,4).equalsIgnoreCase("Atmo")) {
					return null;
				} else {
					return dataResponse;
				}
			} else {
				Log.e("Requested station", stationNum[0]);
				return null;
			}
		}
		
	    @Override
	    protected void onPostExecute(String result) {
			if (result != null) {
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext);
				// A result equal to "SocketTimeout" gets the fixed error text instead of being
				// parsed.
				if (result.equalsIgnoreCase("SocketTimeout") ) {
					//Show error message notification
					notification.setContentIntent(mContentIntent)
					.setContentTitle(mStationName)
					.setContentText("Unable to retrieve data")
					.setSmallIcon(R.drawable.temp_icon_list,157)
					.setOngoing(true);
				} else {
					// Only the first record before "<br>" is read, in WeatherData's field order, and
					// more than 10 fields are required.
					String[] details = result.split("<br>")[0].split(",");
					// -99 marks a missing temperature: it stays when the record has 10 fields or
					// fewer or the temperature won't parse, and it selects the error notification
					// below.
					int tempAsInt = -99;
					String msgContent = "";
					if (details.length > 10) {
						String temp = details[WeatherData.IDX_WX_DATA_TEMPERATURE].trim();
						String dewp = details[WeatherData.IDX_WX_DATA_DEWPOINT].trim();
						// Only the whole part is shown, so "12.7" becomes "12"; the gust is cut
						// the same way.
						String wind = details[WeatherData.IDX_WX_DATA_WIND_SPD].trim().split("\\.")[0];
						String bearing = details[WeatherData.IDX_WX_DATA_WIND_DIR].trim();
						// Only a three-character bearing is converted; any other length shows N/A.
						if (bearing.length()==3) {
							bearing = Conversions.BearingToCompass(details[WeatherData.IDX_WX_DATA_WIND_DIR].trim());
						} else {
							bearing = "N/A";
						}
						String gust = details[WeatherData.IDX_WX_DATA_WIND_GUST].trim().split("\\.")[0];
						String rain = details[WeatherData.IDX_WX_DATA_RAIN].trim();
						// Example: temp 72.4, dewpoint 55.1, wind 12, bearing N/A, gust 18 and
						// rain 0.00 give 72.4℉/55.1℉, 12 N/A G18, 0.00"; an empty gust drops the "
						// G18" part.
						if (!gust.isEmpty()) {
							//Show notification with all fields
							msgContent = temp + "\u2109/" + dewp + "\u2109, " + wind + " " + bearing + " G" + gust + ", " + rain + "\"";
						} else {
							//Show notification with ignored gust field
							msgContent = temp + "\u2109/" + dewp + "\u2109, " + wind + " " + bearing + ", " + rain + "\"";
						}
						try {
							// The rounded value also sets the icon level, so "72.4" gives 72 and
							// level 103.
							tempAsInt = Math.round(Float.parseFloat(temp));
						} catch (Exception ex1) {
							//Unparseable temperature keeps the -99 marker
						}
					}
					
					if (tempAsInt != -99) {
						notification.setContentIntent(mContentIntent)
						.setContentTitle(mStationName)
						.setContentText(msgContent)
				        .setSmallIcon(R.drawable.temp_icon_list,tempAsInt+31)
				        .setOngoing(true);
					} else {
						//Show error message notification
						notification.setContentIntent(mContentIntent)
						.setContentTitle(mStationName)
						.setContentText("Error fetching data for this station.")
						.setSmallIcon(R.drawable.ic_info)
						.setOngoing(true);
					}
				}
				nm.notify(NOTIFICATION_ID, notification.build());
			}

	    }
	}


}
