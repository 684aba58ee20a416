/*
 * Shows the splash layout for two seconds while visible, then picks the first real screen.
 * moveToNextScreen is also used by other activities to reroute.
 */
package com.sollevia.chacondio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.common.util.DebugLog;

public class SplashActivity extends ActionBarActivity
{
	private static final long SPLASH_TIMEOUT = 2000;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_splash );
	}

	@Override
	protected void onResume()
	{
		DebugLog.d( "onResume()" );
		super.onResume();
		// The delay starts over on each resume, so the full two seconds pass again after the
		// screen returns.
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run()
			{
				moveToNextScreen( SplashActivity.this );
			}
		}, SPLASH_TIMEOUT );
	}

	@Override
	protected void onPause()
	{
		DebugLog.d( "onPause()" );
		// Dropping pending callbacks stops navigation from firing while the splash is not visible.
		mHandler.removeCallbacksAndMessages( null );
		super.onPause();
	}

	public static void moveToNextScreen(Activity activity)
	{
		DebugLog.d( "moveToNextScreen()" );
		Intent intent = new Intent();
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );

		// Checks run in order: first launch goes to FirstPageActivity, no cloud token goes to
		// LoginActivity, and otherwise DiscoveryActivity.
		if ( PreferencesHelper.isFirstTime( activity ) ) {
			intent.setClass( activity, FirstPageActivity.class );
		}
        else if( ! PreferencesHelper.hasCloudToken( activity ) ) {
            intent.setClass( activity, LoginActivity.class );
        }
        else {
			intent.setClass( activity, DiscoveryActivity.class );
		}

		activity.startActivity( intent );
		// The caller is always finished, so back does not return to the screen that redirected.
		activity.finish();
	}

}
