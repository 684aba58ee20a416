/*
 * Hosts the weather-trigger editor of a scenario, passing it the scenario and the weather type
 * given to newIntent.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.fragment.ScenarioTriggerWeatherFragment;

public class ScenarioTriggerWeatherActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, ScenarioDetail scenario, int weatherType)
	{
		Intent intent = new Intent( context, ScenarioTriggerWeatherActivity.class );
		intent.putExtra( ARG_SCENARIO, scenario );
		intent.putExtra( ARG_WEATHER_TYPE, weatherType );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// Without extras the fragment gets a null scenario and weather type 0. The keys are
		// private, so callers go through newIntent.
		return ScenarioTriggerWeatherFragment.newInstance( ( ScenarioDetail ) getIntent().getParcelableExtra( ARG_SCENARIO ),
			getIntent().getIntExtra( ARG_WEATHER_TYPE, 0 ) );
	}

	private static final String ARG_SCENARIO = "ARG_SCENARIO";
	private static final String ARG_WEATHER_TYPE = "ARG_WEATHER_TYPE";
}
