package com.calvato.mesonet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvato.mesonet.data.WeatherData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A list fragment representing a list of Stations. List items can be given an 'activated'
 * state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class StationListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the activated item
     * position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The adapter wraps this exact list. Index i here must match entry i of the comma-separated
     * "savedStations" preference, since removal and notification lookups use one position for
     * both.
     */
    public ArrayList<WeatherData> stationList = new ArrayList<WeatherData>();
    StationListAdapter slAdapter;
    ListView stationListView;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when
     * this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(WeatherData weatherData, int currentOrder) {
        }
    };

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The fragment's current callback object, which is notified of list item clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * A callback interface that all activities containing this fragment must implement. This
     * mechanism allows activities to be notified of item selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(WeatherData weatherData, int currentOrder);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon
     * screen orientation changes).
     */
    public StationListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter shares stationList by reference, so addStation only needs
        // notifyDataSetChanged().
        slAdapter = new StationListAdapter(getActivity(),
                R.layout.current_weather_panel2, stationList);

        setListAdapter(slAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
        stationListView = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // stationListView is assigned in onViewCreated, which runs before this, so it is non-null
        // here.
        registerForContextMenu(stationListView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails fast on attach so that mCallbacks never silently stays the dummy while
            // attached.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.cmenu_removeStation:
                // The in-memory list, the preference string and the activity's own list are each
                // shortened at the same position. All three must stay in the same order.
                stationList.remove(info.position);
                slAdapter.notifyDataSetChanged();
                removeStationFromPrefsString(info.position);
                stationListView.invalidateViews();
                if (getActivity() != null) {
                    StationListActivity sl = (StationListActivity) getActivity();
                    sl.removeStationFromList(info.position);
                }
                return true;
            case R.id.cmenu_notiStation:
                if (getActivity() != null) {
                    StationListActivity sl = (StationListActivity) getActivity();

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(StationListActivity.PREFS_NAME, Context.MODE_PRIVATE);
                    // Only one station can have notifications. Any existing one has its alarm and
                    // notification cleared before the new station is stored.
                    if (!sharedPreferences.getString(StationListActivity.NOTIFICATION_STATION_DATA, "").equals("")) {
                        sl.cancelNotiAlarm();
                        NotificationManager notificationManager = (NotificationManager) sl.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);
                        sharedPreferences.edit().putString(StationListActivity.NOTIFICATION_STATION_DATA, "").commit();
                    }
                    // Position indexes the comma-separated saved station names, relying on the
                    // same order as stationList.
                    String stationName = sharedPreferences.getString(StationListActivity.STATION_LIST, "").split(",")[info.position];
                    String stationData = StationListActivity.getMapStationData().get(stationName);
                    String[] stationParts = stationData.split(",");
                    if (stationParts != null) {
                        // Stored as "stationNum,stationName", which is the first field of the
                        // station's map entry plus the name.
                        sharedPreferences.edit().putString(StationListActivity.NOTIFICATION_STATION_DATA, stationParts[0] + "," + stationName).commit();

                        //Set up the intent and notification alarm
                        Intent notiAlarmIntent = new Intent(sl, AlarmReceiver.class);
                        notiAlarmIntent.putExtra("StationName", stationName);
                        notiAlarmIntent.putExtra("StationNum", stationParts[0]);
                        AlarmManager alarmManager = (AlarmManager) sl.getSystemService(Context.ALARM_SERVICE);
                        // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier
                        // pending intent for this alarm, so extras always reflect the latest
                        // station.
                        PendingIntent notiPendingIntentService = PendingIntent.getBroadcast(sl, StationListActivity.ALARM_REQUEST_CODE, notiAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        long firstTime = Calendar.getInstance().getTimeInMillis();
                        // Schedule the alarm!
                        alarmManager.setRepeating(AlarmManager.RTC, firstTime, 5 * DateUtils.MINUTE_IN_MILLIS, notiPendingIntentService);
                        sl.getActionBarMenu().findItem(R.id.menu_remove_noti).setEnabled(true);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(stationList.get(position), position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the
     * 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    public void addStation(WeatherData stationData) {
        stationList.add(stationData);
        slAdapter.notifyDataSetChanged();
    }

    public void refreshStationList() {
        slAdapter.notifyDataSetChanged();
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the previously activated row rather than checking a new
            // one.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private void removeStationFromPrefsString(int position) {
        SharedPreferences savedStationPrefs = getActivity().getSharedPreferences(
                StationListActivity.PREFS_NAME, Context.MODE_PRIVATE);
        String strAllStations = savedStationPrefs.getString(StationListActivity.STATION_LIST, "");
        String[] arrAllStations = strAllStations.split(",");
        String newList = "";

        // Example: "A,B,C" with position 1 builds "A,C," and the trailing comma is then trimmed to
        // "A,C". Removing the only entry leaves "".
        for (int i = 0; i < arrAllStations.length; i++) {
            if (i != position) {
                newList += arrAllStations[i] + ",";
            }
        }
        if (newList.length() > 0) {
            newList = newList.substring(0, newList.length() - 1);
        }
        savedStationPrefs.edit().putString(StationListActivity.STATION_LIST, newList).commit();
    }

}
