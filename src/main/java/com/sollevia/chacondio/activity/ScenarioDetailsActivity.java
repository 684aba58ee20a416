/*
 * Shows one scenario's details in its fragment and, as the fragment's change listener, keeps the
 * toolbar title on the scenario's current name.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.fragment.ScenarioDetailsFragment;

public class ScenarioDetailsActivity extends FragmentHostActivity implements ScenarioDetailsFragment.OnScenarioChangedListener {

	public static Intent newIntent(Context context, ScenarioDetail scenario)
	{
		Intent intent = new Intent( context, ScenarioDetailsActivity.class );
		intent.putExtra( ARG_SCENARIO, scenario );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		return ScenarioDetailsFragment.newInstance( ( ScenarioDetail ) getIntent().getParcelableExtra( ARG_SCENARIO ) );
	}

	private static final String ARG_SCENARIO = "ARG_SCENARIO";

	@Override
	public void onChange(ScenarioDetail scenario)
	{
		// Each reported change rewrites the title, so a renamed scenario shows its new name at
		// once.
		getSupportActionBar().setTitle( scenario.getName() );
	}
}
