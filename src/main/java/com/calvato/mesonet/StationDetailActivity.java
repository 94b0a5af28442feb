package com.calvato.mesonet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity representing a single Station detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link StationDetailFragment}.
 */
public class StationDetailActivity extends AppCompatActivity {

	/**
	 * Copies the intent extras into the detail fragment's arguments. On recreation the fragment
	 * manager restores the fragment itself, so it is added only once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_detail);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// This key must match the literal the fragment reads. The fragment later takes element
			// 0, so the list must be present and non-empty.
			arguments.putParcelableArrayList("weather_station_data",
					getIntent().getParcelableArrayListExtra("weather_station_data"));
			// Send the arguments to the fragment
			// Pass the currently chosen Station Item to the Detail Fragment
			arguments.putInt(StationDetailFragment.ARG_ITEM_ID, getIntent()
					.getIntExtra(StationDetailFragment.ARG_ITEM_ID, 0));
			// A missing extra arrives here as a null string; a missing item id becomes 0.
			arguments.putString(StationDetailFragment.STATION_NAME,
					getIntent().getStringExtra(StationDetailFragment.STATION_NAME));
			arguments.putString(StationDetailFragment.STATION_CODE,
					getIntent().getStringExtra(StationDetailFragment.STATION_CODE));
			arguments.putString(StationDetailFragment.STATION_LATITUDE,
					getIntent().getStringExtra(StationDetailFragment.STATION_LATITUDE));
			arguments.putString(StationDetailFragment.STATION_LONGITUDE,
					getIntent().getStringExtra(StationDetailFragment.STATION_LONGITUDE));

			StationDetailFragment fragment = new StationDetailFragment();
			fragment.setArguments(arguments);

			// Display the Station Name in the Action Bar
			getSupportActionBar().setTitle(getIntent().getStringExtra(StationDetailFragment.STATION_NAME));
			// commit() runs asynchronously, so the fragment's views do not exist yet when onCreate
			// returns.
			getSupportFragmentManager().beginTransaction().add(R.id.station_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This ID represents the Home or Up button. In the case of this
		// activity, the Up button is shown. Use NavUtils to allow users to
		// navigate up one level in the application structure.
		case android.R.id.home:
			// Up always returns to StationListActivity, whatever parent the manifest declares.
			NavUtils.navigateUpTo(this, new Intent(this, StationListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
