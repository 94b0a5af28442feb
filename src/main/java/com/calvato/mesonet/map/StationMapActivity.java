package com.calvato.mesonet.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvato.mesonet.R;
import com.calvato.mesonet.StationListActivity;
import com.calvato.mesonet.utils.WebUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * Shows each mesonet station as a coloured text label at its coordinates, with an optional radar
 * image over the region. Nothing is fetched until the map is ready.
 */
public class StationMapActivity extends AppCompatActivity implements OnMapReadyCallback {
	// Station data array indices
	final static int
	COL_EPOCH				= 0,
	COL_ID					= 1,
	COL_NAME				= 2,
	COL_OAT					= 3,
	COL_DEWP				= 4,
	COL_RH					= 5,
	COL_WIND_DIR			= 6,
	COL_WIND_SPD			= 7,
	COL_WIND_GUST			= 8,
	COL_BARO				= 16,
	COL_RAIN				= 18;
	/**
	 * One comma-separated record per station. The COL_* constants index the fields after splitting
	 * on ",", so a record needs at least 19 fields.
	 */
	private String[] mWXStations; // array of stations
	Bitmap latestRadar;
	GoogleMap map;
	GroundOverlay imageOverlay;
	DisplayMetrics mMetrics;
	/**
	 * Maps a station id (field 0 of each station_data entry) to "lat,lon" (fields 4 and 5). A
	 * duplicate id keeps the last entry's coordinates.
	 */
	LinkedHashMap<String, String> mMapStationData; // locations for displaying WX data on map
	LatLng westTexas = new LatLng(32.6401368, -100.796447);
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_map);
		
		mMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    mMapStationData = new LinkedHashMap<String, String>();
	    String[] stationEntries = getResources().getStringArray(R.array.station_data);
		// Each resource entry must have at least six comma fields, or the split lookup throws.
		for(int station = 0; station < stationEntries.length; station++){
			// split string
			String[] fields = stationEntries[station].split(",");
			// put into map: station id -> "lat,lon"
			mMapStationData.put(fields[0], fields[4] + "," + fields[5]);
		}
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
	            .findFragmentById(R.id.map);
		// map stays null until onMapReady, which also starts the first data refresh.
		mapFragment.getMapAsync(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
	        // activity, the Up button is shown. Use NavUtils to allow users
	        // to navigate up one level in the application structure.
	        NavUtils.navigateUpTo(this, new Intent(this, StationListActivity.class));
	        return true;
		// Refresh mesonet data
		case R.id.menu_map_refresh:
			RefreshData();
			return true;
		/*******************************************/
		//			Pick overlay data				//
		// Wind Speed (mph)
		case R.id.menu_mapWindSpeed:
			// clear() removes every marker and the radar overlay. The radar is only re-added if
			// latestRadar holds a bitmap. Before the map is ready there is nothing to clear.
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Wind Speed (mph)");
			plotStationData(COL_WIND_SPD);
			return true;
		case R.id.menu_mapWindGust:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Wind Gust (mph)");
			plotStationData(COL_WIND_GUST);
			return true;
		// Temperature (F)
		case R.id.menu_mapOAT:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Temperature (\u00B0F)");
			plotStationData(COL_OAT);
			return true;
		// Dewpoint (F)
		case R.id.menu_mapDew:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Dew Point (\u00B0F)");
			plotStationData(COL_DEWP);
			return true;
		// Relative humidity (%)
		case R.id.menu_mapRH:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Rel Humidity (%)");
			plotStationData(COL_RH);
			return true;	
		// Barometer reading (inHg)
		case R.id.menu_mapBaro:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Pressure (inHg)");
			plotStationData(COL_BARO);
			return true;
		// Rainfall today (inches)
		case R.id.menu_mapRainToday:
			if (map != null)
				map.clear();
			getSupportActionBar().setTitle("Rain Today (in)");
			plotStationData(COL_RAIN);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A null result covers both a failed download and an undecodable image.
	 */
	private class FetchRadarOverlay extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			return getBitmapFromURL(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null){
				Toast.makeText(StationMapActivity.this, "Failed to download radar overlay.", Toast.LENGTH_SHORT).show();
			}
			else if (map == null){
				Toast.makeText(StationMapActivity.this, "Error loading map.", Toast.LENGTH_SHORT).show();
			}
			else{
				// Kept so that plotStationData lays it again after a variable switch clears the map.
				latestRadar = result;
				// plot to googlemap
				addRadarOverlay(result);
			}
		}
	}
	
	/**
	 * Returns null for replies shorter than four characters or starting with "Atmo" (any case);
	 * they are treated as error text. onPostExecute then does nothing, so no toast appears.
	 */
	private class FetchStationData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// get station data array
			String CSV = WebUtils.GetCSVFromURL(urls[0],true);
			CSV = CSV.trim();

			// determine if error message or good data
			if (CSV.length() >= 4){
				if ((CSV.substring(0, 4)).equalsIgnoreCase("Atmo")){
					return null;
				}
			}
			else{
				return null;
			}
			return CSV;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null){
				// The literal reply "SocketTimeout" is reported as a failed download instead of
				// being plotted.
				if (result.equalsIgnoreCase("SocketTimeout")){
					Toast.makeText(StationMapActivity.this, "Failed to download station data.", Toast.LENGTH_SHORT).show();}
				else{
					// The pipe must be escaped because split takes a regex; an unescaped "|" would
					// split between every character. Trailing empty records are dropped by split.
					mWXStations = result.split("\\|");
					getSupportActionBar().setTitle("Temperatures (\u00B0F)");
					if (mWXStations != null)
						plotStationData(COL_OAT);
					else
						Toast.makeText(StationMapActivity.this, "Station data could not be fetched. Try refreshing data later.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

//*********************************************** Misc functions **************************************************************************
	
	// refresh station data and radar overlay
	private void RefreshData(){
		// Clearing first keeps new markers from stacking on the previous set.
		if (map != null)
			map.clear();
		latestRadar = null;
		
		// fetch station data
		FetchStationData stationData = new FetchStationData();
		stationData.execute("http://rain.ttu.edu/tech/1-output/mesonetcsv.php");
		
		// fetch radar overlay
		FetchRadarOverlay radar = new FetchRadarOverlay();
		radar.execute("https://radar.weather.gov/ridge/Conus/RadarImg/southplains_radaronly.gif");
	}
	
	/**
	 * textSize is in dp and scaled by screen density, e.g. 14 at density 2.0 gives 28 px. The
	 * baseline is the rounded ascent, so glyph tops start at y=0, and the height adds the descent.
	 * createBitmap rejects a zero width, so empty text gives a blank label 1 px wide.
	 */
	private Bitmap textAsBitmap(String text, float textSize, int textColor) {
		Paint paint = new Paint();
		paint.setTextSize(textSize * mMetrics.density);
		paint.setTypeface(Typeface.createFromAsset(getAssets(), "RobotoSlab-Bold.ttf")); // get the typeface file from assets
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = (int) (-paint.ascent() + 0.5f); // round
		int width = Math.max(1, (int) (paint.measureText(text) + 0.5f)); // round
		int height = (int) (baseline + paint.descent() + 0.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, paint);
		return image;
	}
	
	// plot data specific for each station at its coordinate
	private void plotStationData(int varIndex){
		// Declared outside the loop and only reassigned for OAT, dew point, wind, rain and RH.
		// Pressure labels therefore stay black.
		int varColor = Color.BLACK;
		
		if (mWXStations != null){
			for(int i = 0; i < mWXStations.length; i++){
				// Skips blank records and stray separators. Stations with no entry in
				// mMapStationData are skipped further down.
				if (!mWXStations[i].equals("") && !mWXStations[i].equals("|")){
					// split string into array
					String[] values = mWXStations[i].split(",");
					// get station coordinates
					String location = mMapStationData.get(values[COL_ID]);
					// get color
					if (varIndex == COL_OAT || varIndex == COL_DEWP) // handle temps
						varColor = getOATColor(values[varIndex]);
					else if (varIndex == COL_WIND_SPD || varIndex == COL_WIND_GUST)
						varColor = getWindSpeedColor(values[varIndex]);
					else if (varIndex == COL_RAIN)
						varColor = getRainColor(values[varIndex]);
					else if (varIndex == COL_RH)
						varColor = getRHColor(values[varIndex]);
					// get snippet text
					String snippetText = getWXSnippet(values);
					// get coordinates
					if (location != null){
						// Anchor (0,0) puts the label's top-left corner on the station position
						// rather than centring it.
						if (map != null){
							map.addMarker(new MarkerOptions()
									.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(values[varIndex],14,varColor)))
									.anchor(0.0f, 0.0f)
				               		.position(new LatLng(
				               				Double.parseDouble(location.split(",")[0]),
				               				Double.parseDouble(location.split(",")[1])))
				               		.title(values[COL_NAME])
				               		.snippet(snippetText));
							
							map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
						}
					}
				}
			}
		}
		
		// Add radar
		if (latestRadar != null && map != null)
			addRadarOverlay(latestRadar);
	}
	
	// add radar overlay to map
	private void addRadarOverlay(Bitmap bmpRadar){
		// plot radar
		LatLngBounds radarBounds = new LatLngBounds(
				new LatLng(24.348233,-107.49251371), // sw: lat, lon
				new LatLng(38.72527799,-92.39661735) // ne: lat, lon
		);
		
		// The image is stretched to radarBounds. Transparency 0.7 leaves the base map and labels
		// visible underneath.
		GroundOverlayOptions imageSWTX = new GroundOverlayOptions()
		.image(BitmapDescriptorFactory.fromBitmap(bmpRadar))
		.transparency(0.7f)
		.positionFromBounds(radarBounds);
		imageOverlay = map.addGroundOverlay(imageSWTX);
	}
	
	// create string to be used in info popup window
	private String getWXSnippet(String[] values){
		String retVal;
		String WXtime = "N/A";
		
		// convert epoch to relative time
		try{
			// Epoch is in seconds and DateUtils wants milliseconds, e.g. 1,000 s becomes 1,000,000
			// ms. Any parse failure leaves "N/A".
			WXtime = DateUtils.getRelativeTimeSpanString(
					Long.parseLong(values[COL_EPOCH])*1000).toString();
		}
		catch(Exception e){}
		// prepare the wx info to show
		retVal = "Report: " + WXtime
				+ "\nTemp: " + values[COL_OAT] + "\u00B0F"
				+ "\nDew: " + values[COL_DEWP] + "\u00B0F"
				+ "\nRH: " + values[COL_RH] + "\u0025"
				+ "\nWind: " + values[COL_WIND_SPD] + " " + values[COL_WIND_DIR] + " G" + values[COL_WIND_GUST]
				+ "\nBaro: " + values[COL_BARO] + " inHg"
				+ "\nRain Today: " + values[COL_RAIN] + " in"
				+"\n";
		
		return retVal;
	}
	
	// get station dot color for OAT/Dewpoint
	private int getOATColor(String temper){
		int retVal = Color.BLACK;
		
		try{
			int t = Integer.parseInt(temper);
			// Only whole numbers parse; "72.5" or "M" fall to the catch and stay black. 32 counts
			// as freezing, and 50, 70 and 90 start the next band.
			if (t <= 32)
				retVal = Color.BLUE;
			else if(t < 50)
				retVal = Color.rgb(0, 170, 170); // cyan
			else if(t < 70)
				retVal = Color.rgb(32, 144, 32); // green
			else if(t < 90)
				retVal = Color.rgb(201, 114, 33); // orange
			else
				retVal = Color.RED;
		}
		catch(Exception e){}
		
		return retVal;
	}
	
	// get station dot color for Wind speed
	private int getWindSpeedColor(String winds){
		int retVal = Color.BLACK;
		
		try{
			int w = Integer.parseInt(winds);
			// Bands are lower-inclusive, e.g. 20 mph is already blue. Non-integer text stays
			// black.
			if (w < 20)
				retVal = Color.rgb(95, 29, 209); // purple
			else if(w < 40)
				retVal = Color.BLUE;
			else if(w < 60)
				retVal = Color.rgb(201, 114, 33); // orange
			else
				retVal = Color.RED;
		}
		catch(Exception e){}
		
		return retVal;
	}
	
	// get station dot color for rainfall since 0000
	private int getRainColor(String rainIn){
		int retVal = Color.GRAY;
		
		try{
			float r = Float.parseFloat(rainIn);
			// Only exactly zero is grey; unparseable text is also grey. Bands are lower-inclusive,
			// e.g. 0.3 in is light green, not blue.
			if (r == 0.00){ // no rain
				retVal = Color.GRAY;
			}
			else if(r < 0.1){ // trace
				retVal = Color.rgb(106, 219, 235); // light blue
			}
			else if(r < 0.3){ // blue
				retVal = Color.BLUE;
			}
			else if(r < 0.5){ // light green
				retVal = Color.rgb(91, 222, 102);
			}
			else if(r < 0.7){ // green
				retVal = Color.rgb(51, 189, 51);
			}
			else if(r < 1.0){ // dark green
				retVal = Color.rgb(13, 110, 21);
			}
			else if(r < 1.5){ // yellow
				retVal = Color.rgb(186, 171, 7);
			}
			else if(r < 2.0){ // orange
				retVal = Color.rgb(232, 130, 21);
			}
			else
				retVal = Color.RED;
		}
		catch(Exception e){}
		
		return retVal;
	}
	
	// get station dot color for relative humdity
	private int getRHColor(String rhdum){
		int retVal = Color.BLACK;
		
		try{
			int rh = Integer.parseInt(rhdum);
			
			// Each band spans 10 points with the lower edge inclusive; 100 or more gets the last
			// colour. Non-integer text stays black.
			if (rh < 20)
				retVal = Color.rgb(106, 219, 235); // light blue
			else if(rh < 30)
				retVal = Color.BLUE;
			else if(rh < 40)
				retVal = Color.rgb(0, 170, 170); // cyan
			else if(rh < 50)
				retVal = Color.rgb(91, 222, 102);
			else if(rh < 60)
				retVal = Color.rgb(51, 189, 51);
			else if(rh < 70)
				retVal = Color.rgb(13, 110, 21);
			else if(rh < 80)
				retVal = Color.rgb(186, 171, 7);
			else if(rh < 90)
				retVal = Color.rgb(232, 130, 21);
			else if(rh < 100)
				retVal = Color.RED;
			else
				retVal = Color.rgb(240, 14, 221);
		}
		catch(Exception e){}
		
		return retVal;
	}
	
	@Override
	public void onMapReady(GoogleMap g) {
		map = g;
		// Zoom 6 centred on westTexas.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(westTexas, 6));

		// Refresh data
		RefreshData();
	}
	
	/**
	 * Blocking network read, so it must run off the main thread, as FetchRadarOverlay does.
	 * Returns null on IOException, and decodeStream also yields null when the bytes are not an
	 * image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			return null;
		}
	}
}
