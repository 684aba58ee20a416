/*
 * Hosts the devices list and lets its fragment handle Back first.
 */
package com.sollevia.chacondio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.fragment.DevicesFragment;

public class DevicesActivity extends FragmentHostActivity {

	public static Intent newIntent(Context context)
	{
		return new Intent( context, DevicesActivity.class );
	}

	@Override
	protected Fragment createFragment()
	{
		return DevicesFragment.newInstance();
	}

	@Override
	public void onBackPressed()
	{
		// The fragment is looked up in the R.id.content container. When it is absent, or its
		// onBackPressed returns false, the activity goes back as usual.
		DevicesFragment fragment = ( DevicesFragment ) getSupportFragmentManager().findFragmentById( R.id.content );
		if ( fragment == null || !fragment.onBackPressed() ) {
			super.onBackPressed();
		}
	}
}
