/*
 * Shows a forecast web page for a station's coordinates in a WebView. newInstance stores latitude
 * and longitude in the arguments under StationDetailFragment's keys, onCreate copies them into
 * fields, and onCreateView inflates the layout. onActivityCreated then configures the WebView and
 * loads a page whose query carries the coordinates, and onDetach clears the WebView's cache.
 */
package com.calvato.mesonet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PageFragmentForecastWX extends Fragment {

	private WebView wv;
	private View rootView;
    private String mContent = "???";
	/**
	 * Empty until onCreate runs; getString then sets them to null if a key is absent.
	 */
	private String mLatitude = "";
	private String mLongitude = "";
	

    public static PageFragmentForecastWX newInstance(String content, String latitude, String longitude) {
    	PageFragmentForecastWX fragment = new PageFragmentForecastWX();

    	fragment.mContent = content;
    	// Kept in the arguments, so a fragment the system recreates still has the coordinates.
    	Bundle arguments = new Bundle();
    	arguments.putString(StationDetailFragment.STATION_LATITUDE, latitude);
    	arguments.putString(StationDetailFragment.STATION_LONGITUDE, longitude);
    	fragment.setArguments(arguments);

    	return fragment;
    }

    public String getContent() {
    	return mContent;
    }
    
    public String getLatitude() {
    	return mLatitude;
    }
    
    public String getLongitude() {
    	return mLongitude;
    }

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mLatitude = getArguments().getString(StationDetailFragment.STATION_LATITUDE);
    	mLongitude = getArguments().getString(StationDetailFragment.STATION_LONGITUDE);
    	getActivity().setProgressBarIndeterminateVisibility(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.detail_webpage, rootContainer, false);
        
    	return rootView;
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        wv = (WebView) rootView.findViewById(R.id.webView_page);
        // The WebView background is transparent, so the layout behind it shows until the page
        // paints.
        wv.setBackgroundColor(Color.TRANSPARENT);
        WebSettings wvSettings = wv.getSettings();
        // Together with the wide viewport, this scales a wide page to fit the screen width when it
        // loads.
        wvSettings.setLoadWithOverviewMode(true);
        wvSettings.setUseWideViewPort(true);
        wvSettings.setBuiltInZoomControls(true);
        wvSettings.setJavaScriptEnabled(true);
        // setDisplayZoomControls exists only from API 11, hence the guard; pinch zoom stays on
        // while the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	wvSettings.setDisplayZoomControls(false);
        }
        
		// Coordinates are inserted as given, with no URL encoding.
		String targetURL = "http://mobile.weather.gov/index.php?lat="+getLatitude()+"&lon="+getLongitude();
	    wv.loadUrl(targetURL);
    }
    
    @Override
	public void onDetach() {
    	super.onDetach();
    	// wv is null if onActivityCreated never ran; true also removes the cache's disk files.
    	if (wv!=null)
    		wv.clearCache(true);
    }
}
