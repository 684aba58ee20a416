/*
 * Hosts the fragment for the third step of adding a thermostat schedule. newIntent packs the
 * thermostat, day, group, time range and mode into extras. onCreate unpacks them into
 * AddThermalPart3Fragment, and the up button closes the screen.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.AddThermalPart3Fragment;

public class AddThermalPart3Activity extends BaseEasylinkActivity {

	public final static String ARG_THERMOSTAT = "ARG_THERMOSTAT";
	public final static String ARG_DAY = "ARG_DAY";
	public final static String ARG_GROUP = "ARG_GROUP";
	public final static String ARG_MIN_TIME = "ARG_MIN_TIME";
	public final static String ARG_MAX_TIME = "ARG_MAX_TIME";
	public final static String ARG_MODE_ID = "ARG_MODE_ID";

	/**
	 * Callers should build the Intent here, so the extras use exactly the keys that onCreate reads
	 * back.
	 */
	public static Intent newIntent(Context context, Thermostat thermostat, int day, int group, int minTime, int maxTime, int modeID)
	{
		Intent i = new Intent( context, AddThermalPart3Activity.class );
		i.putExtra( ARG_THERMOSTAT, thermostat );
		i.putExtra( ARG_DAY, day );
		i.putExtra( ARG_GROUP, group );
		i.putExtra( ARG_MIN_TIME, minTime );
		i.putExtra( ARG_MAX_TIME, maxTime );
		i.putExtra( ARG_MODE_ID, modeID );
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_fragment );

		Toolbar toolbar = ( Toolbar ) findViewById( R.id.my_awesome_toolbar );
		setSupportActionBar( toolbar );

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled( true );

		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if ( savedInstanceState == null ) {
			// Missing extras fall back to day 0, group 0, min -1, max 96 and mode 1. A missing
			// thermostat comes through as null.
			AddThermalPart3Fragment fragment = AddThermalPart3Fragment.newInstance(
				( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ),
				getIntent().getIntExtra( ARG_DAY, 0 ),
				getIntent().getIntExtra( ARG_GROUP, 0 ),
				getIntent().getIntExtra( ARG_MIN_TIME, -1 ),
				getIntent().getIntExtra( ARG_MAX_TIME, 96 ),
				getIntent().getIntExtra( ARG_MODE_ID, 1 ) );

			getSupportFragmentManager().beginTransaction()
				.add( R.id.content, fragment )
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home (up) item is handled. It finishes the activity, and any other item returns
		// false so the framework goes on dispatching it.
		boolean consumed = true;
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				break;

			default:
				consumed = false;
				break;
		}

		return consumed;
	}
}
