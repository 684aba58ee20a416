/*
 * Hosts the scenario-adding fragment for the scenario id passed to newIntent.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.fragment.ScenarioAddFragment;

public class ScenarioAddActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, int scenarioId)
	{
		Intent intent = new Intent( context, ScenarioAddActivity.class );
		intent.putExtra( ARG_SCENARIO_ID, scenarioId );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// Without the extra the fragment gets id 0. The key is private to this class, so callers
		// go through newIntent.
		return ScenarioAddFragment.newInstance( getIntent().getIntExtra( ARG_SCENARIO_ID, 0 ) );
	}

	private static final String ARG_SCENARIO_ID = "ARG_SCENARIO_ID";
}
