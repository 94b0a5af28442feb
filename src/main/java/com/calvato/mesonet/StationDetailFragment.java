package com.calvato.mesonet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvato.mesonet.data.WeatherData;

import java.util.ArrayList;

/**
 * A fragment representing a single Station detail screen.
 */
public class StationDetailFragment extends Fragment {

	/*
	 * Argument keys passed to this fragment.
	 */
	public static final String ARG_ITEM_ID = "list_number_selected";
	/**
	 * StationDetailActivity stores its intent extras in the arguments under these same keys, so
	 * both classes must use these constants.
	 */
	public static final String STATION_NAME = "station_name";
	public static final String STATION_CODE = "station_code";
	public static final String STATION_LATITUDE = "station_latitude";
	public static final String STATION_LONGITUDE = "station_longitude";
	private int mItem;
	private String mStationCode;
	private String mStationLatitude;
	private String mStationLongitude;
	private ArrayList<WeatherData> stationWXData;
	/**
	 * Order sets the pager titles by position: 0 current weather, 1 meteogram, 2 forecast. It
	 * matches the adapter's getItem switch.
	 */
	private static final String[] PAGES = { "Now & Last 24H", "24H Charts",
			"NWS Forecast" };

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public StationDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read the selected station's details from the arguments.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Fields are filled only when ARG_ITEM_ID is present and otherwise stay null.
			// getArguments() must be non-null here.
			mItem = getArguments().getInt(ARG_ITEM_ID);
			mStationCode = getArguments().getString(STATION_CODE);
			mStationLatitude = getArguments().getString(STATION_LATITUDE);
			mStationLongitude = getArguments().getString(STATION_LONGITUDE);

			// Retrieve the weather data passed in by the activity
			stationWXData = getArguments().getParcelableArrayList(
					"weather_station_data");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Declare the Fragment view
		View rootView = inflater.inflate(R.layout.fragment_station_detail,
				container, false);

		// Check to make sure the station code data has been retrieved before
		// creating the pages.
		if (!mStationCode.equals("")) {
			// Create each fragment, the position is zero based.
			Fragment pageOne = PageFragmentCurrentWX.newInstance(
					PAGES[0], mItem, stationWXData.get(0));
			Fragment pageTwo = PageFragmentMeteogram.newInstance(
					PAGES[0], mStationCode);
			Fragment pageThree = PageFragmentForecastWX.newInstance(
					PAGES[1], mStationLatitude, mStationLongitude);

			/*
			 * Create the Adapter for the Fragments calling it to which Fragment
			 * Manager the fragment is to be associated. Pass it a list of
			 * strings for the page names for the pager. Pass each fragment to
			 * be added.
			 */
			StationDetailPagerAdapter adapter = new StationDetailPagerAdapter(
					getChildFragmentManager(), PAGES,
					mStationCode, mStationLatitude, mStationLongitude,
					stationWXData.get(0));
			// Add each fragment being used
			adapter.addFragment(pageOne, mItem);
			// Each call raises the adapter's count by one. getItem builds new fragments for each
			// position, so these three set how many pages there are, not which instances are
			// shown.
			adapter.addFragment(pageTwo);
			adapter.addFragment(pageThree);

			// Get reference to the ViewPager in fragment_station_detail.xml
			ViewPager pager = (ViewPager) rootView
					.findViewById(R.id.fragment_detail_pager);
			// A limit of 2 keeps up to two pages alive on each side of the current one. With three
			// pages none is destroyed while swiping, so the meteogram WebView keeps its loaded
			// page.
			pager.setOffscreenPageLimit(2);
			pager.setCurrentItem(0);
			// Add the Adapter with its fragments to the pager.
			pager.setAdapter(adapter);
		}

		// Pages are built only for a non-empty station code, and stationWXData must then hold at
		// least one entry. Otherwise no adapter is set and the pager stays empty.
		return rootView;
	}
}
