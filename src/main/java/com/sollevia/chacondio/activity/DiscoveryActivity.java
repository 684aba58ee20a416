/*
 * Shows the discovery layout and nothing more. It extends ActionBarActivity directly, so it skips
 * the Easylink check.
 */
package com.sollevia.chacondio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sollevia.chacondio.R;

public class DiscoveryActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_discovery );
	}
}
