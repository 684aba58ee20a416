/*
 * Shows one device in its fragment and, from the moment it is created, holds an OK result that
 * carries the device it was launched with.
 */
package com.sollevia.chacondio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.fragment.DeviceFragment;

public class DeviceActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context, Device device)
	{
		Intent intent = new Intent( context, DeviceActivity.class );
		intent.putExtra( ARG_DEVICE, device );
		return intent;
	}

	@Override
	protected Fragment createFragment()
	{
		return DeviceFragment.newInstance( ( Device ) getIntent().getParcelableExtra( ARG_DEVICE ) );
	}

	private static final String ARG_DEVICE = "ARG_DEVICE";

	/** The caller refreshes the device's status with the returned device. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		// The result is set here rather than in finish, so Back, Up or any other way out returns
		// the same OK result. A missing extra returns a null device.
		setResult( Activity.RESULT_OK, new Intent().putExtra( ARG_DEVICE, ( Device ) getIntent().getParcelableExtra( ARG_DEVICE ) ) );
	}
}
