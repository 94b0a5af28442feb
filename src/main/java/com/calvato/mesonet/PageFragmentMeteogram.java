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

/**
 * Pager page that shows the station's meteogram web page in a WebView, fitted to the screen width
 * and pinch-zoomable.
 */
public class PageFragmentMeteogram extends Fragment {
    private String mContent = "???";
    private View rootView;
    private WebView wv;
    private String mStationCode = "";
    
    /**
     * The station code is kept in the arguments Bundle, so a fragment the system recreates loads
     * the same page.
     */
    public static PageFragmentMeteogram newInstance(String content, String stationCode) {
        PageFragmentMeteogram fragmentMeteogram = new PageFragmentMeteogram();
        fragmentMeteogram.mContent = content;
        Bundle arguments = new Bundle();
        arguments.putString(StationDetailFragment.STATION_CODE, stationCode);
        fragmentMeteogram.setArguments(arguments);
        return fragmentMeteogram;
    }

    public String getContent() {
        return mContent;
    }

    /****
     * Return the Station Code
     * @return the station code
     */
    private String getStationCode() {
		return mStationCode;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStationCode = getArguments().getString(StationDetailFragment.STATION_CODE);
        // Hides the activity's indeterminate progress indicator while this page is created.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated properly.
		rootView = inflater.inflate(R.layout.detail_webpage, container, false);
		return rootView;
    }
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// Locate the WebView in detail_webpage.xml
		wv = (WebView) rootView.findViewById(R.id.webView_page);
		
		// Make the webview background transparent
	    wv.setBackgroundColor(Color.TRANSPARENT);

		/*
		 * Load the page zoomed out to fit the screen width.
		 */
		WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        
		/*
		 * Sets the ability to zoom in and out. Does not
		 * set zoom controls as on screen buttons but
		 * zooms as user manipulates.
		 */
		webSettings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from Honeycomb (API 11), so older devices skip this
		// call and keep the on-screen zoom buttons alongside pinch zoom.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}		
		
		/*
		 * Enable JavaScript on the WebView
		 * by changing webSettings
		 */		
		webSettings.setJavaScriptEnabled(true);

	    // Example: station code "ABC" gives a path ending in /meteograms/ABC.html.
	    String fullURL = "http://www.mesonet.ttu.edu/meteograms/"+getStationCode()+".html";
	    wv.loadUrl(fullURL);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //Clear WebView cache
	    if (wv != null) {
	    	wv.clearCache(true);
    	}
    }

}
