/*
 * Hosts the second thermostat step. newIntent stores the thermostat and two flags, and
 * createFragment passes them to the fragment under the same keys.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.AddThermalPart2Fragment;

public class AddThermalPart2Activity extends FragmentHostActivity {

	public static Intent newIntent(Context context, Thermostat thermostat, boolean typeChanged, boolean isNew)
	{
		Intent intent = new Intent( context, AddThermalPart2Activity.class );
		intent.putExtra( ARG_THERMOSTAT, thermostat );
		intent.putExtra( ARG_TYPE_CHANGED, typeChanged );
		intent.putExtra( ARG_IS_NEW, isNew );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// An intent built without newIntent gives the fragment a null thermostat and false for
		// both typeChanged and isNew.
		return AddThermalPart2Fragment.newInstance( ( Thermostat ) getIntent().getParcelableExtra( ARG_THERMOSTAT ),
			getIntent().getBooleanExtra( ARG_TYPE_CHANGED, false ), getIntent().getBooleanExtra( ARG_IS_NEW, false ) );
	}

	private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
	private static final String ARG_TYPE_CHANGED = "ARG_TYPE_CHANGED";
	private static final String ARG_IS_NEW = "ARG_IS_NEW";
}
