/*
 * Hosts the editor for one trigger of a scenario. newIntent packs the scenario, the trigger type
 * and whether the trigger is new, and createFragment reads them back.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.fragment.ScenarioTriggerFragment;

public class ScenarioTriggerActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, ScenarioDetail scenario, int triggerType, boolean isNew)
	{
		Intent intent = new Intent( context, ScenarioTriggerActivity.class );
		intent.putExtra( ARG_SCENARIO, scenario );
		intent.putExtra( EXTRA_TRIGGER_TYPE, triggerType );
		intent.putExtra( EXTRA_IS_NEW, isNew );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// The defaults differ: a missing trigger type gives 0, but a missing isNew flag gives
		// true, so such an intent opens the trigger as new.
		return ScenarioTriggerFragment.newInstance( ( ScenarioDetail ) getIntent().getParcelableExtra( ARG_SCENARIO ),
			getIntent().getIntExtra( EXTRA_TRIGGER_TYPE, 0 ), getIntent().getBooleanExtra( EXTRA_IS_NEW, true ) );
	}

	private static final String ARG_SCENARIO = "ARG_SCENARIO";
	private static final String EXTRA_TRIGGER_TYPE = "EXTRA_TRIGGER_TYPE";
	private static final String EXTRA_IS_NEW = "EXTRA_IS_NEW";
}
