package com.calvato.mesonet.map;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvato.mesonet.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a station marker: its name over its several-line readings.
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater mInflater;

    public PopupAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    // Null keeps the default window frame; getInfoContents fills it.
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View popup = mInflater.inflate(R.layout.map_popup, null);
        ((TextView) popup.findViewById(R.id.popup_title)).setText(marker.getTitle());
        ((TextView) popup.findViewById(R.id.popup_snippet)).setText(marker.getSnippet());
        return popup;
    }
}
