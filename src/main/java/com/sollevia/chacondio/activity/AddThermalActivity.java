/*
 * Hosts the thermostat-adding fragment. newIntent packs the new thermal id, the thermostat and the
 * receiver names into extras, and createFragment reads them back under the same private keys to
 * build the fragment.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.AddThermalFragment;

import java.util.ArrayList;

public class AddThermalActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, int newThermalId, Thermostat thermostat, ArrayList<CharSequence> receivers)
	{
		Intent intent = new Intent( context, AddThermalActivity.class );
		intent.putExtra( ARG_NEW_THERMAL_ID, newThermalId );
		intent.putExtra( ARG_THERMOSTAT, thermostat );
		intent.putCharSequenceArrayListExtra( ARG_RECEIVERS, receivers );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// Extras missing from the intent fall back to id 0, and to null for both the thermostat
		// and the receiver list.
		return AddThermalFragment.newInstance( getIntent().getIntExtra( ARG_NEW_THERMAL_ID, 0 ),
			( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ), getIntent().getCharSequenceArrayListExtra( ARG_RECEIVERS ) );
	}

	private static final String ARG_NEW_THERMAL_ID = "ARG_NEW_THERMAL_ID";
	private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
	private static final String ARG_RECEIVERS = "ARG_RECEIVERS";
}
