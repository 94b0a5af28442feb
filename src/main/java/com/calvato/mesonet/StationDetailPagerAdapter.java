/*
 * Supplies station detail pages to a ViewPager. The page count is the number of fragments added,
 * but each page is built fresh in getItem from the station code, coordinates, weather data and
 * item stored in the adapter, chosen by position. Titles come from the page name array at the same
 * position.
 */
package com.calvato.mesonet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calvato.mesonet.data.WeatherData;

import java.util.ArrayList;

/**
 * Provides the appropriate {@link android.support.v4.app.Fragment} for a view
 * pager.
 */
public class StationDetailPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Only this list's size is read, by getCount; notifyDataSetChanged after each add lets the
	 * pager see the new count.
	 */
	private final ArrayList<Fragment> mFragments = new ArrayList<>();
	private String[] mPageNames = null;
	// Stored for Meteograms passed to fragment
	private String mStationCode;
	// Stored for Forecasts passed to fragment
	private String mStationLatitude;
	private String mStationLongitude;

	// Stored for Current Weather passed to fragment
	private WeatherData mStationWeatherData;
	private int mStationItem;


	public StationDetailPagerAdapter(FragmentManager fm, String[] pageNames) {
		super(fm);
		mPageNames = pageNames;
	}

	public StationDetailPagerAdapter(FragmentManager fm, String[] pageNames, String stationCode, String stationLatitude, String stationLongitude, WeatherData stationWeatherData) {
		super(fm);
		mPageNames = pageNames;
		mStationCode = stationCode;
		mStationLatitude = stationLatitude;
		mStationLongitude = stationLongitude;
		mStationWeatherData = stationWeatherData;
	}

	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
		notifyDataSetChanged();
	}

	public void addFragment(Fragment fragment, int stationItem) {
		mFragments.add(fragment);
		// getItem reads this when building position 0, so it must be set before that page is
		// created.
		mStationItem = stationItem;
		notifyDataSetChanged();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Needs pageNames to have at least getCount() entries; three names with three added
		// fragments give positions 0 to 2.
		return mPageNames[position];
	}

	@Override
	public Fragment getItem(int position) {
		Fragment page = null;
		
		switch (position) {
		case 0:
			page = PageFragmentCurrentWX.newInstance(
					mPageNames[position], mStationItem, mStationWeatherData);
			break;
		case 1:
			page = PageFragmentMeteogram.newInstance(
					mPageNames[position], mStationCode);
			break;
		case 2:
			page = PageFragmentForecastWX.newInstance(
					mPageNames[position], mStationLatitude, mStationLongitude);
			break;
		default:
			break;
		}
		return page;
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
