/*
 * Base for screens that need an Easylink. When EasylinkProvider has none, onCreate reroutes
 * through SplashActivity's navigation, which finishes this activity.
 */
package com.sollevia.chacondio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class BaseEasylinkActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		// The subclass's onCreate still runs after this returns, even when a redirect was started.
		if ( EasylinkProvider.getEasylink() == null )
			SplashActivity.moveToNextScreen( this );
	}
}
