/*
 * Hosts the general thermostat settings. The fragment takes no arguments, so it is built directly
 * and newIntent adds no extras.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.fragment.ThermostatSettingsFragment;

public class ThermostatSettingsActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context)
	{
		return new Intent( context, ThermostatSettingsActivity.class );
	}

	@Override
	protected Fragment createFragment()
	{
		return new ThermostatSettingsFragment();
	}
}
