/*
 * Base for the single-screen activities. onCreate sets the shared layout, toolbar and progress
 * bar, then adds whatever createFragment gives. Up is routed to onBackPressed, and the progress
 * calls switch the bar's visibility on the UI thread, so worker threads may call them.
 */
package com.sollevia.chacondio.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.interfaces.ProgressInterface;

/**
 * A box screen that hosts one fragment in activity_fragment, with Up and a progress bar.
 */
public abstract class FragmentHostActivity extends BaseEasylinkActivity implements ProgressInterface {

	private ProgressBar mProgressBar;

	/** The hosted fragment, built from the intent's extras; null hosts none. */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_fragment );
		mProgressBar = ( ProgressBar ) findViewById( R.id.progress_bar );
		setSupportActionBar( ( Toolbar ) findViewById( R.id.my_awesome_toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		Fragment fragment = createFragment();
		// createFragment runs on every creation, but its fragment is added only on a fresh start.
		// After a restore the fragment manager brings the old fragment back, and adding another
		// would stack two.
		if ( savedInstanceState == null && fragment != null ) {
			getSupportFragmentManager().beginTransaction().add( R.id.content, fragment ).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item.getItemId() == android.R.id.home ) {
			// Up acts as Back, so a subclass that overrides onBackPressed handles both.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void showProgress()
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				mProgressBar.setVisibility( View.VISIBLE );
			}
		} );
	}

	@Override
	public void hideProgress()
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				mProgressBar.setVisibility( View.GONE );
			}
		} );
	}
}
