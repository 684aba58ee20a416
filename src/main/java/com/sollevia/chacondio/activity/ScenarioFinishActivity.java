/*
 * Shows the scenario-finish layout behind the usual Easylink check.
 */
package com.sollevia.chacondio.activity;

import android.os.Bundle;

import com.sollevia.chacondio.R;

public class ScenarioFinishActivity extends BaseEasylinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_scenario_finish);
    }
}
