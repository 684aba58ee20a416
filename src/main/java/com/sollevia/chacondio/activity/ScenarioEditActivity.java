/*
 * Edits one scenario passed in the Intent. Its name titles the action bar, and its id creates
 * ScenarioEditFragment. Up walks back through the fragment back stack before it finishes the
 * activity. Progress calls toggle the shared progress bar on the UI thread.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.fragment.ScenarioEditFragment;
import com.sollevia.chacondio.interfaces.ProgressInterface;

public class ScenarioEditActivity extends BaseEasylinkActivity implements ProgressInterface {

	private static final String ARG_SCENARIO = "ARG_SCENARIO";
	private ProgressBar mProgressBar;

	public static Intent newIntent(Context context, Scenario scenario)
	{
		Intent i = new Intent( context, ScenarioEditActivity.class );
		i.putExtra( ARG_SCENARIO, scenario );
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_fragment );
		mProgressBar = ( ProgressBar ) findViewById( R.id.progress_bar );

		Toolbar toolbar = ( Toolbar ) findViewById( R.id.my_awesome_toolbar );
		setSupportActionBar( toolbar );

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled( true );

		// The scenario extra is required. Its name and id are read right away, with no null check.
		Scenario scenario = getIntent().getParcelableExtra( ARG_SCENARIO );
		bar.setTitle( scenario.getName() );

		// The title is set on every create, but the fragment is added only on a fresh start,
		// because after recreation the manager restores it.
		if ( savedInstanceState == null ) {

			ScenarioEditFragment fragment = ScenarioEditFragment.newInstance( scenario.getId() );
			getSupportFragmentManager().beginTransaction()
				.add( R.id.content, fragment )
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch ( item.getItemId() ) {
			case android.R.id.home:
				// With entries on the back stack, up pops one screen, for example back from a
				// nested fragment. With an empty stack it closes the activity.
				if ( getSupportFragmentManager().getBackStackEntryCount() >= 1 ) {
					getSupportFragmentManager().popBackStack();
				}
				else {
					finish();
				}
				break;

			default:
				consumed = false;
				break;
		}

		return consumed;
	}

	@Override
	public void showProgress() {
		// Runs on the UI thread, so fragments may call it from a background task.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility( View.VISIBLE );
			}
		} );
	}

	@Override
	public void hideProgress() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility( View.GONE );
			}
		} );
	}
}
