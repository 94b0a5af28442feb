package com.calvato.mesonet;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvato.mesonet.data.WeatherDB;
import com.calvato.mesonet.data.WeatherData;
import com.calvato.mesonet.map.StationMapActivity;
import com.calvato.mesonet.utils.ChangeLogDialog;
import com.calvato.mesonet.utils.WebUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * An activity representing a list of Stations. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link StationDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class StationListActivity extends AppCompatActivity
        implements StationListFragment.Callbacks {

    /**
     * Scheduling in onCreate and cancelling in cancelNotiAlarm must use this same request code, or
     * the cancel will not match the scheduled alarm.
     */
    public final static int ALARM_REQUEST_CODE = 52207;
    /**
     * Repeat interval for the notification alarm in milliseconds: 300000 ms is 5 minutes.
     */
    public static final int NOTI_REFRESH_INTERVAL = 300000;
    // Name of file for storing app preferences.
    public static final String PREFS_NAME = "PrefsFile";
    // key (attribute name) for for storing the station list in preferences.
    public static final String STATION_LIST = "savedStations";
    // key (attribute name) for for storing the notification station in preferences.
    public static final String NOTIFICATION_STATION_DATA = "notiStationData";
    // key (attribute name) for determining whether change log was already viewed.
    public static final String CHANGE_LOG_VIEWED = "changeLogViewed";
    public static final String BUILD_LAST_LOG_SHOWN = "buildLastLogShown";
    public static final String PIN_INFO_SHOWN = "wasPinInfoShown";
    // Map of the predefined weather stations, station name to station data.
    public static LinkedHashMap<String, String> mMapStationData;
    // List of the weather stations we manage
    private ArrayList<WeatherData> wxStationList = new ArrayList<WeatherData>();
    // Index of the station task currently executing.
    private int mCurrentTask;
    // Whether or not the activity is in two-pane mode, i.e. running on a tablet
    // device.
    private boolean mTwoPane;
    // Name of all stations used to populate filter list to add stations.
    private String[] mStationNames;
    // List of names from the user's saved preferences.  Provides a flag to check existence of saved stations.
    private String[] mSavedStationList;
    // TextView used for the collapsible station filtering function.
    private AutoCompleteTextView mStationFilter;
    // Adapter to populate list items in add station action view.
    private ArrayAdapter<String> stationAdapter;
    // Used to keep track of whether a station that will be added will come after the others in the list.
    private boolean isLastStationInList;
    // Reference to the refresh icon in the actionbar menu.
    private MenuItem refreshItem;
    // Used to identify the Refresh icon in the collapsed menu for animation.
    private static int REFRESH_ICON = 1;
    // Reference to the actionbar menu that will be updated as needed to show icon updates.
    private Menu actionBarMenu;
    // Reference to the saved station fragment.
    StationListFragment slf;
    // Database helper.
    WeatherDB.WeatherDataHandler db;
    WeatherDB wxDB;
    // Used to hold any current notification station info (number, name)
    String notificationStationNumberName;
    // Flag to note if status bar icon tip was shown to user
    boolean isPinInfoShown;
    // Flag indicating we should attempt to fetch new data via HTTP.
    private boolean fetchHTTPWeather;
    // Number of records in the database.
    private int recordCount;
    // Flag indicating connection to web service.
    private boolean hasDataConnection;
    // Flag indicating that the current refresh is adding a station to the list.
    private boolean isStationAddition;
    // Flag indicating a data refresh is occurring.
    private boolean isRefreshingNow;
    // Reference for showing an activity spinner during startup rather than a frozen UI.
    private ProgressDialog progressDialog;

    /**
     * Returns the Map from station name to station data.
     */
    public static LinkedHashMap<String, String> getMapStationData() {
        return mMapStationData;
    }

    /**
     * Returns the ArrayList containing the list of active weather stations.
     */
    public ArrayList<WeatherData> getWxStationList() {
        return wxStationList;
    }

    /**
     * Returns the id of the currently executing station task.
     */
    public int getCurrentTask() {
        return mCurrentTask;
    }

    /**
     * Increments the id of the currently executing station task.
     */
    public void addToCurrentTask() {
        mCurrentTask++;
    }

    /**
     * Returns the number of weather stations currently in use.
     */
    public int getSavedNumberOfStations() {
        return wxStationList.size();
    }

    /**
     * Returns a flag to indicate if a station addition process is underway.
     */
    public boolean isStationAddition() {
        return isStationAddition;
    }

    public Menu getActionBarMenu() {
        return actionBarMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved fragment state is restored, so
        // the list is rebuilt from preferences on every create.
        super.onCreate(null);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_station_list);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean changeLogViewed = settings.getBoolean(CHANGE_LOG_VIEWED, false);
        // Defaults to -1 so that any real versionCode, even 0, is greater and the change log shows
        // on first launch.
        int buildLastLogShown = settings.getInt(BUILD_LAST_LOG_SHOWN, -1);

        // Get any user saved station list.
        String savedStations = settings.getString(STATION_LIST, "");

        // See if a notification station is set.
        notificationStationNumberName = settings.getString(NOTIFICATION_STATION_DATA, "");

        // See if the status bar reminder was shown to user
        isPinInfoShown = settings.getBoolean(PIN_INFO_SHOWN, false);
        showStationPinDialog();

        // Set up the local database.
        wxDB = new WeatherDB();
        db = wxDB.new WeatherDataHandler(this);
        recordCount = db.getStationWXCount();

        // Make sure we have an internet connection.
        hasDataConnection = isNetworkAvailable();

        // Station names for autocomplete filter list.
        mStationNames = getResources().getStringArray(R.array.station_list);

        String[] mStationData = getResources().getStringArray(R.array.station_data);

        // Station names are created from the .xml file and are the keys for the Map object.
        mMapStationData = new LinkedHashMap<String, String>();
        for (int i = 0; i < mStationNames.length; i++) {
            // The key is the text before the first comma of each station_list entry, trimmed.
            // station_data must be in the same order and at least as long as station_list, or this
            // index goes out of bounds.
            mMapStationData.put(mStationNames[i].split(",")[0].trim(), mStationData[i]);
        }

        // Get reference to station list.
        slf = (StationListFragment) getSupportFragmentManager().findFragmentById(R.id.station_list);

        // Without a connection, none of the rest runs: no stations are loaded, two-pane mode stays
        // off, and no change log or alarm is set up.
        if (hasDataConnection) {
            // Fetch new data over HTTP if the stored data is missing or stale.
            if (recordCount > 0) {
                // Calculate age of most recent SQL data.
                long newestRecordEpoch = Long.parseLong(db.getStationEpochtime());
                // The stored epoch is in seconds, so it is scaled to milliseconds before
                // subtracting.
                long timeDiff = System.currentTimeMillis() - (newestRecordEpoch * 1000);
                // Data older than 480000 ms (8 minutes) is refetched. For example, a newest record
                // 600 s old gives 600000 ms, which is over the limit, so a fetch starts.
                if (timeDiff > 480000) {
                    fetchHTTPWeather = true;
                    isRefreshingNow = true;
                } else {
                    fetchHTTPWeather = false;
                    isRefreshingNow = false;
                }
            } else {
                // The database is empty, retrieve new http data.
                fetchHTTPWeather = true;
                isRefreshingNow = true;
            }

            mCurrentTask = 0;
            isStationAddition = false;

            // Retrieve saved stations.
            if (!savedStations.equalsIgnoreCase("")) {
                // Saved names are joined with commas by the add-station handler, so a station name
                // with a comma would split into two entries here.
                mSavedStationList = savedStations.split(",");
                isLastStationInList = false;

                // Display a spinner to tell the user we are working in background.
                progressDialog = ProgressDialog.show(this, "", "Fetching latest data...", true);

                for (String item : mSavedStationList) {
                    // Set up WeatherData objects for each station.
                    String stationCodeLookup = mMapStationData.get(item);
                    // Only the entry that equals the final saved name sets the last-station flag
                    // passed to WeatherData.
                    if (item.equals(mSavedStationList[mSavedStationList.length - 1])) {
                        isLastStationInList = true;
                    }
                    WeatherData wx = new WeatherData(this, stationCodeLookup, slf, isLastStationInList, fetchHTTPWeather);
                    wxStationList.add(wx);
                }
            } else {
                // No data yet.
                this.isRefreshingNow = false;
                showEmptyListDialog();
            }

            if (findViewById(R.id.station_detail_container) != null) {
                // The detail container view will be present only in the
                // large-screen layouts.
                // If this view is present, then the activity should be
                // in two-pane mode.
                mTwoPane = true;

                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                ((StationListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.station_list))
                        .setActivateOnItemClick(true);
            }

            showChangeLogDialog(settings, changeLogViewed, buildLastLogShown);

            // Start any notification alarm on app load.
            if (!notificationStationNumberName.equals("")) {
                // Set a repeating alarm starting now.
                Calendar updateTime = Calendar.getInstance();

                Intent notificationIntent = new Intent(this, AlarmReceiver.class);
                // The stored value is "number,name": index 0 is the number, index 1 is the name. A
                // value without a comma throws ArrayIndexOutOfBoundsException here.
                String stationValues[] = notificationStationNumberName.split(",");

                notificationIntent.putExtra("StationName", stationValues[1]);
                notificationIntent.putExtra("StationNum", stationValues[0]);

                // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so
                // the extras just set are the ones delivered.
                PendingIntent notificationSender = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // RTC does not wake the device. The first alarm fires now and then repeats every
                // NOTI_REFRESH_INTERVAL.
                am.setRepeating(AlarmManager.RTC, updateTime.getTimeInMillis(), NOTI_REFRESH_INTERVAL, notificationSender);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The spinner's window belongs to this activity, so it goes with it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);

        // Set custom view for the AddStation action.
        MenuItem menuItem = menu.findItem(R.id.menu_addStation);
        menuItem.setActionView(R.layout.collapsible_autocompletetextview);

        // The remove-notification item is only usable while a notification station is stored.
        if (notificationStationNumberName.equals("")) {
            menu.findItem(R.id.menu_remove_noti).setEnabled(false);
        } else {
            menu.findItem(R.id.menu_remove_noti).setEnabled(true);
        }

        // Keep a reference around for animating the refresh icon.
        actionBarMenu = menu;

        // The menu is created after onCreate, so fetchHTTPWeather from there decides whether the
        // icon starts spinning.
        if (wxStationList.size() > 0) {
            if (fetchHTTPWeather) {
                startRefreshIconRotation();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_addStation:
                // isNetworkAvailable already shows a toast, so the event is just consumed here.
                if (!isNetworkAvailable()) {
                    return true;
                } else {
                    expandStationFilter(item);
                    return true;
                }
            case R.id.menu_about:
                showAboutDialog();
                return true;
            case R.id.menu_rate_app:
                Intent rateIntent = new Intent(android.content.Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.calvato.mesonet"));
                startActivity(rateIntent);
                return true;
            case R.id.menu_community:
                String targetCommunityURL = "https://community.example/weather";
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetCommunityURL));
                startActivity(shareIntent);
                return true;
            case R.id.menu_feedback:
                String subject = Uri.encode("West Texas Mesonet Feedback");
                String uriText = "mailto:" + Uri.encode("feedback@weatherapp.example") +
                        "?subject=" + subject;

                Intent sentFeedback = new Intent(Intent.ACTION_SENDTO);
                sentFeedback.setData(Uri.parse(uriText));
                startActivity(Intent.createChooser(sentFeedback, "Send mail..."));
                return true;
            case R.id.menu_refreshStation:
                if (!isNetworkAvailable()) {
                    return true;
                } else {
                    if (wxStationList.size() == 0) {
                        Toast.makeText(this, "Nothing to refresh!", Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        // Prepare to start animation of the refresh icon in actionbar.
                        refreshItem = item;

                        refresh();
                        isLastStationInList = false;
                        // Each refresh run restarts the task index from 0.
                        mCurrentTask = 0;
                        int counter = 0;

                        for (WeatherData station : wxStationList) {
                            counter++;
                            // Only the final station gets isLastStationInList true. With 3
                            // stations, the flag turns true on the third pass.
                            if (counter == wxStationList.size()) {
                                isLastStationInList = true;
                            }

                            station.RefreshStationData(this, station, isLastStationInList);
                        }
                        return true;
                    }
                }

            case R.id.menu_station_map:
                Intent i = new Intent(this, StationMapActivity.class);
                startActivity(i);
                return true;

            case R.id.menu_remove_noti:
                cancelNotiAlarm();

                // Dismiss any existing notification.
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // This id must equal the id the notification was posted with, or the cancel has no
                // effect.
                mNotificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Apply to preferences.
                settings.edit().putString(NOTIFICATION_STATION_DATA, "").commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * AlarmManager.cancel matches by Intent.filterEquals, which ignores extras, so a bare intent
     * to AlarmReceiver with the same request code is enough.
     */
    public void cancelNotiAlarm() {
        Intent notificationIntent = new Intent(this, AlarmReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pIntent);
    }

    /**
     * Trigger creation of the detail fragments or activity for the tapped item.
     */
    @Override
    public void onItemSelected(WeatherData wd, int selectedItemIndex) {
        // Taps are ignored while a refresh is running.
        if (isRefreshingNow) {
            return;
        } else {
            ArrayList<WeatherData> wxData = new ArrayList<WeatherData>();

            // The detail screens receive a one-element list holding only the tapped station.
            wxData.add(wd);

            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                arguments.putInt(StationDetailFragment.ARG_ITEM_ID, selectedItemIndex);
                arguments.putParcelableArrayList("weather_station_data", wxData);
                arguments.putString(StationDetailFragment.STATION_NAME, wd.getStationFullName());
                arguments.putString(StationDetailFragment.STATION_CODE, wd.getStationCode());
                arguments.putString(StationDetailFragment.STATION_LATITUDE, wd.getStationLatitude());
                arguments.putString(StationDetailFragment.STATION_LONGITUDE, wd.getStationLongitude());
                StationDetailFragment fragment = new StationDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.station_detail_container, fragment)
                        .commit();
            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID.
                Intent detailIntent = new Intent(this, StationDetailActivity.class);
                detailIntent.putParcelableArrayListExtra("weather_station_data",
                        wxData);
                detailIntent.putExtra(StationDetailFragment.ARG_ITEM_ID, selectedItemIndex);
                detailIntent.putExtra(StationDetailFragment.STATION_NAME, wd.getStationFullName());
                detailIntent.putExtra(StationDetailFragment.STATION_CODE, wd.getStationCode());
                detailIntent.putExtra(StationDetailFragment.STATION_LATITUDE, wd.getStationLatitude());
                detailIntent.putExtra(StationDetailFragment.STATION_LONGITUDE, wd.getStationLongitude());
                startActivity(detailIntent);
            }
        }
    }

    public void refresh() {
        // Replace the refresh item's view with a spinning icon.
        ImageView iv = (ImageView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_action_view, null);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
        // The spin has no end of its own. It stops only when completeRefresh clears the action
        // view.
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
    }

    private void startRefreshIconRotation() {
        // Does nothing before onCreateOptionsMenu has stored the menu.
        if (actionBarMenu != null) {
            // REFRESH_ICON is a position in actionbar_menu, not an item id, so reordering the menu
            // changes which item spins.
            refreshItem = actionBarMenu.getItem(REFRESH_ICON);
            refresh();
        }
    }

    public void completeRefresh() {
        // Get our refresh item from the menu.
        if (refreshItem != null) {
            View actView = refreshItem.getActionView();

            if (actView != null) {
                actView.clearAnimation();
                // Removing the action view restores the item's normal icon.
                refreshItem.setActionView(null);
            }
        }

        // Re-enables list taps and marks any station addition as finished.
        this.isRefreshingNow = false;
        this.isStationAddition = false;

        try {
            // progressDialog is null when no saved stations were loaded or after an earlier
            // dismissal. The resulting exception is swallowed here.
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception e) {
            // Do nothing (the dialog may not exist).
        }
    }

    /**
     * position must be a valid index into wxStationList, or remove throws
     * IndexOutOfBoundsException.
     */
    public void removeStationFromList(int position) {
        if (wxStationList != null) {
            wxStationList.remove(position);
        }
    }


    // Add station, collapsible menu item with visible edittext and autocompletion.
    private void expandStationFilter(MenuItem item) {
        item.setActionView(R.layout.collapsible_autocompletetextview);
        mStationFilter = (AutoCompleteTextView) item.getActionView().findViewById(R.id.station_names);
        // Suggestions appear after a single typed character.
        mStationFilter.setThreshold(1);
        mStationFilter.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Posted so that focus, the dropdown and the keyboard are requested after the new action
        // view is attached.
        mStationFilter.post(new Runnable() {
            @Override
            public void run() {
                mStationFilter.requestFocus();
                mStationFilter.showDropDown();
                // Show keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mStationFilter, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        mStationFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an adapter index. Subtracting the first visible position gives
                // the on-screen child row whose text is read.
                View selectedView = parent.getChildAt(position - parent.getFirstVisiblePosition());
                TextView tv = (TextView) selectedView;
                CharSequence station = tv.getText();

                // Only the text before the first comma is used as the map key.
                String stationName = station.toString().split(",")[0];
                String mapStationCode = mMapStationData.get(stationName);

                // Set when the station is already in the list, and in that case nothing is added.
                Boolean isAlreadyListed = false;

                // Now check to ensure the station isn't already in the list.
                for (WeatherData wxs : wxStationList) {
                    // The duplicate check is case-insensitive on the full station name.
                    if (wxs.getStationFullName().equalsIgnoreCase(stationName)) {
                        isAlreadyListed = true;
                        break;
                    }
                }
                if (isAlreadyListed) {
                    Toast.makeText(StationListActivity.this, "Selected station is already listed and will not be added.", Toast.LENGTH_LONG).show();
                } else {
                    // This is a new station.
                    StationListFragment slf = (StationListFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.station_list);
                    startRefreshIconRotation();
                    isStationAddition = true;

                    // An added station always goes at the end and always fetches over HTTP, so it
                    // is flagged as last.
                    WeatherData wx = new WeatherData(StationListActivity.this, mapStationCode, slf, true, true);
                    wxStationList.add(wx);

                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Stored as a comma-joined list in the order the stations were added, which is
                    // the format onCreate splits.
                    if (settings.getString(STATION_LIST, "").equals("")) {
                        editor.putString(STATION_LIST, wx.getStationFullName()).apply();
                    } else {
                        editor.putString(STATION_LIST, settings.getString(STATION_LIST, "") + "," + wx.getStationFullName()).apply();
                    }
                }
                if (actionBarMenu != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStationFilter.getWindowToken(), 0);
                    // Position 0 is assumed to be the add-station item, so reordering the menu
                    // changes which item collapses.
                    MenuItemCompat.collapseActionView(actionBarMenu.getItem(0));  // add station menu item
                }
            }
        });
        if (mStationNames != null) {
            stationAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_list, mStationNames);
            mStationFilter.setAdapter(stationAdapter);
        }
    }

    /**
     * Besides returning the state, a failed check clears hasDataConnection and shows a toast.
     */
    private Boolean isNetworkAvailable() {
        Boolean isNetworkAvailable = WebUtils.HaveNetworkConnection(this);

        if (isNetworkAvailable) {
            return true;
        } else {
            // Currently we have no data connection.
            hasDataConnection = false;
            Toast.makeText(this, "No connection to internet detected. Data will not be shown.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void showEmptyListDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.empty_list_message)
                .setTitle(R.string.empty_list_title)
                .setIcon(R.drawable.ic_info);

        builder.setNegativeButton(R.string.close_button, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showStationPinDialog() {
        String msg;

        if (!isPinInfoShown) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            msg = getString(R.string.msg_pin_station);

            builder.setTitle("Pin Station to Status Bar")
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_info);

            builder.setNegativeButton(R.string.close_button, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // The flag is committed before the dialog is shown, so the tip appears only once
            // however it is dismissed.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Apply to preferences.
            settings.edit().putBoolean(PIN_INFO_SHOWN, true).commit();

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        try {
            // versionName is only for the title. If the package lookup fails, the plain app name
            // is used.
            String versionName = getPackageManager().getPackageInfo("com.calvato.mesonet", 0).versionName;
            builder.setTitle(getResources().getString(R.string.app_name) + " - " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            builder.setTitle(R.string.app_name);
        }
        builder.setIcon(R.drawable.ic_launcher);

        // Create the HTML webview.
        WebView wv = new WebView(this);
        wv.loadUrl("file:///android_asset/about.html");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links in the about page open inside the same WebView instead of leaving the
                // dialog.
                view.loadUrl(url);

                return true;
            }
        });
        builder.setView(wv);

        builder.setNegativeButton(R.string.close_button, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    private void showChangeLogDialog(SharedPreferences settings, boolean changeLogViewed, int buildLogShown) {
        // Stays 0 if the package lookup fails.
        int myLastBuild = 0;
        try {
            myLastBuild = getPackageManager().getPackageInfo("com.calvato.mesonet", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never get here, we are looking ourselves.
            e.printStackTrace();
        }
        // With an unknown build, completeRefresh ends any refresh state. A build of 0 is still
        // greater than the default -1, so the change log shows on first launch.
        if (myLastBuild == 0) {
            // Can't determine our app build.
            completeRefresh();
        }
        // Shown once for each new versionCode. Both keys are committed so the same build does not
        // show it again.
        if (myLastBuild > buildLogShown) {
            ChangeLogDialog cld = new ChangeLogDialog(this);
            cld.show();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(CHANGE_LOG_VIEWED, true).commit();
            // Make record of this build showing dialog.
            editor.putInt(BUILD_LAST_LOG_SHOWN, myLastBuild).commit();
        } else {
            // Shows the log again when the build was recorded but the viewed flag was never set.
            if (!changeLogViewed) {
                // Covers the case when the change log was not marked as viewed.
                ChangeLogDialog cld = new ChangeLogDialog(this);
                cld.show();
            }
        }

    }
}
