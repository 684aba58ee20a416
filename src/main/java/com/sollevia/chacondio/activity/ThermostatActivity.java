/*
 * Hosts a thermostat's screen with the thermostat and the receiver names from newIntent. Every
 * finish returns OK with the thermostat the activity was launched with.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.ThermostatFragment;

import java.util.ArrayList;

public class ThermostatActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, Thermostat thermostat, ArrayList<CharSequence> receivers)
	{
		Intent intent = new Intent( context, ThermostatActivity.class );
		intent.putExtra( ARG_THERMOSTAT, thermostat );
		intent.putCharSequenceArrayListExtra( ARG_RECEIVERS, receivers );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		return ThermostatFragment.newInstance( ( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ),
			getIntent().getCharSequenceArrayListExtra( ARG_RECEIVERS ) );
	}

	private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
	private static final String ARG_RECEIVERS = "ARG_RECEIVERS";
	private static final String ARG_DEVICE = "ARG_DEVICE";

	/** The caller refreshes the zone's status with the returned thermostat, whatever the fragment set. */
	@Override
	public void finish()
	{
		// The result is set before super.finish, which delivers it. It goes under the key
		// ARG_DEVICE, not ARG_THERMOSTAT.
		setResult( RESULT_OK, new Intent().putExtra( ARG_DEVICE, ( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ) ) );
		super.finish();
	}
}
