package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class AddDeviceActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context)
	{
		Intent intent = new Intent( context, AddDeviceActivity.class );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		// Devices are paired on the box itself: this screen hosts nothing.
		return null;
	}
}
