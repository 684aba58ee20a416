package com.sollevia.chacondio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.helper.PreferencesHelper;

/**
 * Shown on the first start; its button clears the first-time flag and goes on with the start.
 */
public class FirstPageActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_first_page );
		findViewById( R.id.btn_start ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				PreferencesHelper.setFirstTime( FirstPageActivity.this, false );
				SplashActivity.moveToNextScreen( FirstPageActivity.this );
			}
		} );
	}
}
