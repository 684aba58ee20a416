/*
 * Hosts the advanced settings of one thermostat, passed from newIntent to the fragment as a
 * parcelable extra.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.ThermostatAdvancedSettingsFragment;

public class ThermostatAdvancedSettingsActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, Thermostat thermostat)
	{
		Intent intent = new Intent( context, ThermostatAdvancedSettingsActivity.class );
		intent.putExtra( ARG_THERMOSTAT, thermostat );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// A missing extra gives the fragment a null thermostat. The key is private, so callers
		// build the intent with newIntent.
		return ThermostatAdvancedSettingsFragment.newInstance( ( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ) );
	}

	private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
}
