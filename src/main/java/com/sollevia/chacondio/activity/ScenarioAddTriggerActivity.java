/*
 * Hosts the trigger-adding step of a scenario. The ScenarioDetail goes from newIntent to the
 * fragment as a parcelable extra under ARG_SCENARIO.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.fragment.ScenarioAddTriggerFragment;

public class ScenarioAddTriggerActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, ScenarioDetail scenario)
	{
		Intent intent = new Intent( context, ScenarioAddTriggerActivity.class );
		intent.putExtra( ARG_SCENARIO, scenario );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// A missing extra reaches the fragment as a null scenario.
		return ScenarioAddTriggerFragment.newInstance( ( ScenarioDetail ) getIntent().getParcelableExtra( ARG_SCENARIO ) );
	}

	private static final String ARG_SCENARIO = "ARG_SCENARIO";
}
