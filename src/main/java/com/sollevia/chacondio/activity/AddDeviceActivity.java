package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class AddDeviceActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context)
	{
		return new Intent( context, AddDeviceActivity.class );
	}

	@Override
	protected Fragment createFragment()
	{
		// Devices are paired on the box itself: this screen hosts nothing.
		return null;
	}
}
