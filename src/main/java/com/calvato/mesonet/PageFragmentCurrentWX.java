/*
 * Displays one station's current readings from a WeatherData object as labeled text rows, each
 * with a line graph of its history. newInstance puts the data into the fragment's arguments,
 * onCreate reads it into mWXData, onCreateView inflates the layout into rootView, and
 * onActivityCreated fills the temperature, height-difference, humidity, rain, wind, pressure and
 * solar rows in that order. Every graph plots its history arrays against the shared timeStamps
 * array, with X values in epoch milliseconds labeled as clock times. If mWXData is null, the
 * layout is shown unfilled.
 */
package com.calvato.mesonet;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvato.mesonet.data.WeatherData;
import com.calvato.mesonet.utils.Conversions;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PageFragmentCurrentWX extends Fragment {

	/**
	 * Set in onCreate from the arguments; when it is null, onActivityCreated returns before
	 * filling anything.
	 */
	private WeatherData mWXData;
	/**
	 * Kept from onCreateView so that onActivityCreated can look up rows in the inflated layout.
	 */
	private View rootView;
    /**
     * Set only by newInstance and not stored in the arguments, so a fragment the system recreates
     * returns "???" from getContent.
     */
    private String mContent = "???";

    /**
     * The data is kept in the arguments, so a fragment the system recreates shows it again.
     */
    public static PageFragmentCurrentWX newInstance(String content, int location, WeatherData data) {
    	PageFragmentCurrentWX fragment = new PageFragmentCurrentWX();

    	fragment.mContent = content;
    	Bundle arguments = new Bundle();
    	// WeatherData is stored as a Parcelable under the same key that onCreate reads.
    	arguments.putParcelable("weather_station_data", data);
    	fragment.setArguments(arguments);

    	return fragment;
    }

    public String getContent() {
    	return mContent;
    }

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Runs before onCreateView and onActivityCreated, so mWXData is ready for them;
    	// getParcelable returns null if the key is absent.
    	mWXData = getArguments().getParcelable("weather_station_data");
    	// Turns off the activity's indeterminate progress indicator.
    	getActivity().setProgressBarIndeterminateVisibility(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.detail_current_wx, rootContainer, false);
        
    	return rootView;
    }
    
    /**
     * Runs after onCreateView, so rootView is already inflated. Each block below finds one
     * TableRow by ID and then finds its text views by IDs that every row shares, which is why the
     * lookups go through tr and not rootView. Each block then adds a graph to that row's
     * chart_view.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        //Bail if no data is available yet..
        if (mWXData == null)
        	return;

        TableRow tr;
        TextView l1, l2, l3;
        
        //Temperature row
        tr = (TableRow) rootView.findViewById(R.id.temperatureRow); 
        l1 = (TextView) tr.findViewById(R.id.line1Item1);
        l2 = (TextView) tr.findViewById(R.id.line1Item2);
        TextView l2b = (TextView) tr.findViewById(R.id.line2Item1);
        TextView l2c = (TextView) tr.findViewById(R.id.line2Item2);
        TextView l3b = (TextView) tr.findViewById(R.id.line3Item1);
        l3 = (TextView) tr.findViewById(R.id.line3Item2);
        l1.setText("Temperature");
        l2.setText(mWXData.getTempOAT());
        l2.setTextColor(Color.RED);
        l2b.setText("Dewpoint");
        l2c.setText(mWXData.getTempDew());
        l2c.setTextColor(getResources().getColor(R.color.dark_green));
        l3b.setText("Min/Max Temp");
        // Min and max are joined as text, for example "41.2 / 73.9".
        l3.setText( mWXData.getTempOATMin() + " / " + mWXData.getTempOATMax() );
        
        // Every history is indexed with the same i as timeStamps, so no history array may be
        // longer than timeStamps; dewSeries is sized by tempHistory, so dewHistory must be at
        // least as long as tempHistory.
        double[] tempHistory = mWXData.getTempHistory();
        double[] dewHistory = mWXData.getDewpointHistory();
        long[] timeStamps = mWXData.getTimeHistory();
        GraphViewData[] tempSeries = new GraphViewData[tempHistory.length];
        GraphViewData[] dewSeries = new GraphViewData[tempHistory.length];
        for (int i=0; i<tempHistory.length; i++) {
        	// X is the timestamp in epoch milliseconds, which formatLabel turns back into a Date;
        	// Y is the reading itself.
        	tempSeries[i] = new GraphViewData( timeStamps[i], tempHistory[i] );
        	dewSeries[i] = new GraphViewData( timeStamps[i], dewHistory[i] );
        }

        // Red line for the temperature and the same dark green as the dewpoint text, each two
        // units thick.
        GraphViewSeries.GraphViewSeriesStyle tempStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 2);
        GraphViewSeries.GraphViewSeriesStyle dewStyle = new GraphViewSeries.GraphViewSeriesStyle( getResources().getColor(R.color.dark_green), 2);
        GraphViewSeries tempGraphSeries = new GraphViewSeries("6ft Temp", tempStyle, tempSeries);
        GraphViewSeries dewGraphSeries = new GraphViewSeries("Dewpoint", dewStyle, dewSeries);
        // The anonymous subclass changes only the X-axis labels, to a clock time such as "2:05
        // PM"; Y labels keep the library's format. Each graph below repeats the same override.
        LineGraphView graphView = new LineGraphView(getActivity(), "") {
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        // Labels and grid use the same dark gray in every graph on this page.
        graphView.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        graphView.addSeries(tempGraphSeries); // data
        graphView.addSeries(dewGraphSeries); // data
        LinearLayout ll1 = (LinearLayout)tr.findViewById(R.id.chart_view); 
        // The row's chart_view layout holds the graph, which is created here at run time.
        ll1.addView(graphView);


        //Temperature @ different heights
        tr = (TableRow) rootView.findViewById(R.id.temperatureHeightRow); 
        l1 = (TextView) tr.findViewById(R.id.line1Item1);
        l2 = (TextView) tr.findViewById(R.id.line1Item2);
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        l3b = (TextView) tr.findViewById(R.id.line3Item1);
        l3 = (TextView) tr.findViewById(R.id.line3Item2);
        l1.setText("30 ft Temp.");
        // Trimmed for display, while the untrimmed strings go to parseFloat below.
        l2.setText(mWXData.getTempOAT_9m().trim());
        l2b.setText("6.5 ft Temp.");
        l2c.setText(mWXData.getTempOAT_2m().trim());
        l3b.setText("Delta T (6.5'-30')");
        // Both heights must parse as floats, or a NumberFormatException propagates out of
        // onActivityCreated. Example: 6.5 ft "71.3" minus 30 ft "69.8" gives 1.5, shown as "1.5".
        float deltaOAT = Float.parseFloat(mWXData.getTempOAT_2m()) - Float.parseFloat(mWXData.getTempOAT_9m());
        l3.setText(String.format("%.1f",deltaOAT).trim());
        l3.setTextColor(Color.BLUE);
        
        // Indexed alongside timeStamps, so both arrays must be at least as long as temp2mHistory.
        double[] temp2mHistory = mWXData.getTemp2mHistory();
        double[] temp9mHistory = mWXData.getTemp9mHistory();

        GraphViewData[] deltaSeries = new GraphViewData[temp2mHistory.length];
        for (int i=0; i<temp2mHistory.length; i++) {
        	// Same sign as the text value above: positive when the 6.5 ft sensor reads warmer than
        	// the 30 ft one.
        	deltaSeries[i]=new GraphViewData(timeStamps[i], temp2mHistory[i] - temp9mHistory[i]);
        }

        GraphViewSeries.GraphViewSeriesStyle deltaStyle = new GraphViewSeries.GraphViewSeriesStyle( Color.BLUE, 2);
        GraphViewSeries deltaGraphSeries = new GraphViewSeries("Delta Temp", deltaStyle, deltaSeries);
        LineGraphView deltaGraph = new LineGraphView(getActivity() , "") { 
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        deltaGraph.setVerticalLabels(null);
        deltaGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        deltaGraph.addSeries(deltaGraphSeries); // data
        ll1 = (LinearLayout) tr.findViewById(R.id.chart_view);
        ll1.addView(deltaGraph);
       
        //Moisture row
        tr = (TableRow) rootView.findViewById(R.id.moistureRow); 
        l1 = (TextView) tr.findViewById(R.id.line1Item1);
        l2 = (TextView) tr.findViewById(R.id.line1Item2);
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        l1.setText("Current RH");
        l2.setText(mWXData.getHumidityRH());
        l2.setTextColor(getResources().getColor(R.color.dark_green));
        l2b.setText("Min/Max RH");
        // Joined the same way as the temperature min and max, for example "31 / 88".
        l2c.setText(mWXData.getHumidityMinRH() + " / " + mWXData.getHumidityMaxRH());

        double[] rhHistory = mWXData.getRelHumidityHistory();
        GraphViewData[] rhSeries = new GraphViewData[rhHistory.length];
        for (int i=0; i<rhHistory.length; i++) {
        	rhSeries[i]=new GraphViewData(timeStamps[i], rhHistory[i]);
        }

        GraphViewSeries.GraphViewSeriesStyle rhStyle = new GraphViewSeries.GraphViewSeriesStyle( getResources().getColor(R.color.dark_green), 2);
        GraphViewSeries rhGraphSeries = new GraphViewSeries("RH", rhStyle, rhSeries);
        LineGraphView rhGraph = new LineGraphView(getActivity() , "") { 
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        rhGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        rhGraph.addSeries(rhGraphSeries); // data
        ll1 = (LinearLayout) tr.findViewById(R.id.chart_view);
        ll1.addView(rhGraph);

        
        //Rain row
        tr = (TableRow) rootView.findViewById(R.id.rainfallRow); 
        l1 = (TextView) tr.findViewById(R.id.line1Item1);
        l2 = (TextView) tr.findViewById(R.id.line1Item2);
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        l3b = (TextView) tr.findViewById(R.id.line3Item1);
        l3 = (TextView) tr.findViewById(R.id.line3Item2);
        l1.setText("Last Hour");
        l2.setText(mWXData.getRain1Hour());
        l2b.setText("Since Midnight");
        l2c.setText(mWXData.getRainToday());
        l3b.setText("24 Hours");
        l3.setText(mWXData.getRain24Hours());
        l3.setTextColor(Color.BLUE);
        
        // Plotted point by point, with the same X timestamps as the other graphs.
        double[] rainHistory = mWXData.getRainHistory();
        GraphViewData[] rainSeries = new GraphViewData[rainHistory.length];

        for (int i=0; i<rainHistory.length; i++) {
        	rainSeries[i]=new GraphViewData(timeStamps[i], rainHistory[i]);
        }

        GraphViewSeries.GraphViewSeriesStyle rainStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 2);
        GraphViewSeries rainGraphSeries = new GraphViewSeries("Rain Total", rainStyle, rainSeries);
        LineGraphView rainGraph = new LineGraphView(getActivity() , "") { 
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        rainGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        rainGraph.addSeries(rainGraphSeries); // data
        ll1 = (LinearLayout) tr.findViewById(R.id.chart_view);
        ll1.addView(rainGraph);

        
        //Wind row
        tr = (TableRow) rootView.findViewById(R.id.windRow); 
        l1 = (TextView) tr.findViewById(R.id.line1Item1);
        l2 = (TextView) tr.findViewById(R.id.line1Item2);
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        l3b = (TextView) tr.findViewById(R.id.line3Item1);
        l3 = (TextView) tr.findViewById(R.id.line3Item2);
        l1.setText("Speed/Gust");
        // Speed and gust are joined as text, for example "12 / 18".
        l2.setText(mWXData.getWindSpeed() + " / " + mWXData.getWindGust());
        l2b.setText("From");
        l2c.setText(mWXData.getWindDirection());
        l3b.setText("Max");
        // Same pattern as the graph axis labels, so the time of the max matches their style.
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a", Locale.US);
        // getWindMaxTime must be a numeric string of epoch milliseconds: it is parsed to a long,
        // which DateFormat.format accepts as a Number, and a non-numeric value throws. The "\n"
        // puts the time on its own line below the speed and compass direction.
        l3.setText(mWXData.getWindMaxSpeed() + " " + 
        		Conversions.BearingToCompass(mWXData.getWindMaxDirection()) + " @\n" + 
        		sdfTime.format(Long.parseLong(mWXData.getWindMaxTime())));
        
        double[] speedHistory = mWXData.getWindSpeedHistory();
        double[] gustHistory = mWXData.getWindGustHistory();
        GraphViewData[] speedSeries = new GraphViewData[speedHistory.length];
        GraphViewData[] gustSeries = new GraphViewData[speedHistory.length];
        for (int i=0; i<speedHistory.length; i++) {
        	speedSeries[i] = new GraphViewData( timeStamps[i], speedHistory[i] );
        	gustSeries[i] = new GraphViewData( timeStamps[i], gustHistory[i] );
        }

        GraphViewSeries.GraphViewSeriesStyle speedStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 2);
        GraphViewSeries.GraphViewSeriesStyle gustStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.BLACK, 2);
        GraphViewSeries speedGraphSeries = new GraphViewSeries("Wind Speed", speedStyle, speedSeries);
        GraphViewSeries gustGraphSeries = new GraphViewSeries("Wind Gust", gustStyle, gustSeries);
        LineGraphView windGraph = new LineGraphView(getActivity(), "") {
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        windGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        windGraph.addSeries(speedGraphSeries); // data
        windGraph.addSeries(gustGraphSeries); // data
        ll1 = (LinearLayout)tr.findViewById(R.id.chart_view); 
        ll1.addView(windGraph);

        
        //Pressure row
        tr = (TableRow) rootView.findViewById(R.id.altimeterRow); 
        // This row fills only its second line; the other text views keep whatever the layout gives
        // them.
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        l2b.setText("Latest");
        l2c.setText(mWXData.getPressureAltimeter());

        
        double[] pressureHistory = mWXData.getAltimeterHistory();
        GraphViewData[] pressureSeries = new GraphViewData[pressureHistory.length];
        for (int i=0; i<pressureHistory.length; i++) {
        	pressureSeries[i]=new GraphViewData(timeStamps[i], pressureHistory[i]);
        }

        GraphViewSeries.GraphViewSeriesStyle pressureStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.BLACK, 2);
        GraphViewSeries pressureGraphSeries = new GraphViewSeries("Altimeter", pressureStyle, pressureSeries);
        LineGraphView pressureGraph = new LineGraphView(getActivity() , "") { 
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        pressureGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        pressureGraph.addSeries(pressureGraphSeries); // data
        ll1 = (LinearLayout) tr.findViewById(R.id.chart_view);
        ll1.addView(pressureGraph);
        

        //SolarRadiation row
        tr = (TableRow) rootView.findViewById(R.id.solarRow); 
        l2b = (TextView) tr.findViewById(R.id.line2Item1);
        l2c = (TextView) tr.findViewById(R.id.line2Item2);
        // The text uses the same color as the solar graph series below.
        l2c.setTextColor(Color.parseColor("#FF8800"));
        l2b.setText("Latest");
        l2c.setText(mWXData.getSolarRadiation());
        
        double[] solarHistory = mWXData.getSolarHistory();
        GraphViewData[] solarSeries = new GraphViewData[solarHistory.length];
        for (int i=0; i<solarHistory.length; i++) {
        	solarSeries[i]=new GraphViewData(timeStamps[i], solarHistory[i]);
        }

        GraphViewSeries.GraphViewSeriesStyle solarStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor("#FF8800"), 2);
        GraphViewSeries solarGraphSeries = new GraphViewSeries("Solar Radiation", solarStyle, solarSeries);
        LineGraphView solarGraph = new LineGraphView(getActivity() , "") { 
            protected String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                	return new SimpleDateFormat("h:mm a", Locale.US).format(new Date((long)value));
                } else {
                	return super.formatLabel(value, isValueX);
                }
            }
        };
        solarGraph.setGraphViewStyle(new GraphViewStyle(Color.DKGRAY, Color.DKGRAY, Color.DKGRAY));
        solarGraph.addSeries(solarGraphSeries); // data
        ll1 = (LinearLayout) tr.findViewById(R.id.chart_view);
        ll1.addView(solarGraph);

        
    }

    /**
     * Adds nothing to the superclass behavior.
     */
    @Override
	public void onDetach() {
    	super.onDetach();
    }
}
