/*
 * Main screen with a navigation drawer. Each Section value maps a drawer position to a fragment
 * class, a title and optional arguments. onNavigationDrawerItemSelected swaps that fragment into
 * the container and keeps earlier ones detached for reuse. The activity also owns an
 * AsyncTaskManager tied to onStart/onStop, and shows a progress bar on request. Device status
 * results from child screens are sent to StatusUpdateService.
 */
package com.sollevia.chacondio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.sollevia.chacondio.ChaconDioApplication;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.adapter.HeatingDashboardAdapter;
import com.sollevia.chacondio.adapter.LightningDashboardAdapter;
import com.sollevia.chacondio.adapter.ScenariiDashboardAdapter;
import com.sollevia.chacondio.adapter.ShutterDashboardAdapter;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.fragment.HomeFragment;
import com.sollevia.chacondio.fragment.InfoFragment;
import com.sollevia.chacondio.fragment.NavigationDrawerFragment;
import com.sollevia.chacondio.fragment.RoomsFragment;
import com.sollevia.chacondio.fragment.ScenariiFragment;
import com.sollevia.chacondio.fragment.StatusFragment;
import com.sollevia.chacondio.fragment.ThermostatsFragment;
import com.sollevia.chacondio.interfaces.OnLoadingCallback;
import com.sollevia.chacondio.interfaces.ProgressInterface;
import com.sollevia.chacondio.service.StatusUpdateService;

import java.util.ArrayList;

public class MainActivity
	extends BaseEasylinkActivity
	implements NavigationDrawerFragment.NavigationDrawerCallbacks, AsyncTaskManagerActivity, ProgressInterface
{

	public static final int BASE_DASHBOARD_LOADER_ID = 1000;
	private static final String ARG_DEVICE = "ARG_DEVICE";
	/**
	 * onActivityResult uses these request codes to choose between a plain-device update and a
	 * thermostat update.
	 */
	public static final int REQUEST_STATUS = 8;
	public static final int REQUEST_STATUS_THERMOSTAT = 9;
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Created in onCreate and told about onStart/onStop, so it only works with an activity that is
	 * visible.
	 */
	private AsyncTaskManager mAsyncTaskManager;
	private ProgressBar mProgressBar;

	@Override
	public AsyncTaskManager getAsyncTaskManager()
	{
		return mAsyncTaskManager;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		// The returned device is wrapped in a one-item list because the service reads an array.
		// UPDATE_LIGHTNING is used for plain devices and UPDATE_HEATING for thermostats.
		if ( requestCode == REQUEST_STATUS ) {
			// When the result has no data or no device, nothing is started.
			if ( data != null && data.getParcelableExtra( ARG_DEVICE ) != null ) {
				ArrayList< Device > devices = new ArrayList< Device >();
				devices.add( ( Device ) data.getParcelableExtra( ARG_DEVICE ) );
				Intent intent = new Intent( this, StatusUpdateService.class );
				intent.putExtra( "UPDATE_TYPE", StatusUpdateService.UPDATE_LIGHTNING );
				intent.putExtra( "ARG_DEVICES_ARRAY", devices );
				startService( intent );
			}
		}
		else if ( requestCode == REQUEST_STATUS_THERMOSTAT ) {
			if ( data != null && data.getParcelableExtra( ARG_DEVICE ) != null ) {
				ArrayList< Thermostat > thermostats = new ArrayList< Thermostat >();
				thermostats.add( ( Thermostat ) data.getParcelableExtra( ARG_DEVICE ) );
				Intent intent = new Intent( this, StatusUpdateService.class );
				intent.putExtra( "UPDATE_TYPE", StatusUpdateService.UPDATE_HEATING );
				intent.putExtra( "ARG_DEVICES_ARRAY", thermostats );
				startService( intent );
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		mProgressBar = ( ProgressBar ) findViewById( R.id.progress_bar );

		Toolbar toolbar = ( Toolbar ) findViewById( R.id.my_awesome_toolbar );

		setSupportActionBar( toolbar );

		mNavigationDrawerFragment = ( NavigationDrawerFragment ) getSupportFragmentManager().findFragmentById(
			R.id.navigation_drawer );
		mNavigationDrawerFragment.setUp( R.id.navigation_drawer, ( DrawerLayout ) findViewById( R.id.drawer_layout ) );

		mAsyncTaskManager = new AsyncTaskManager( getSupportFragmentManager() );
	}

    @Override
    public void showProgress() {
		// Posted to the UI thread, so callers on worker threads may call this.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility( View.VISIBLE );
			}
		} );
	}

	@Override
    public void hideProgress() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility( View.GONE );
			}
		} );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mAsyncTaskManager.onStart( this );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mAsyncTaskManager.onStop( this );
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer, and only leaves the screen when the drawer is already
		// closed.
		if ( mNavigationDrawerFragment.isDrawerOpen() ) {
			mNavigationDrawerFragment.closeDrawer();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position)
	{

		// The drawer position is used directly as the enum ordinal, so the drawer items must
		// follow the declaration order of Section. For example, position 3 gives HEATING. A
		// position past the last value throws ArrayIndexOutOfBoundsException.
		final Section section = Section.values()[ position ];

		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById( R.id.container );
		Fragment f2 = null;

		final Class< ? > fragmentClass = section.getFragmentClass();
		// f is null only when the container is still empty, as on the first selection.
		if ( f != null ) {

			// Only switch when the selected section isn't already shown
			if ( !section.name().equals( f.getTag() ) ) {

				// The current fragment is detached rather than removed, so it stays in the manager
				// under its tag and can be reattached with its state later.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.detach( f );

				// Each fragment is tagged with section.name(). SHUTTERS, LIGHTNING and STATUS
				// share StatusFragment but each still gets its own instance.
				f2 = fm.findFragmentByTag( section.name() );
				if ( f2 == null ) {
					f2 = Fragment.instantiate( this, fragmentClass.getName(), section.getFragmentArgs() );
					ft.add( R.id.container, f2, section.name() );
				} else {
					ft.attach( f2 );
				}
				ft.commit();
			}
		} else {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			f2 = Fragment.instantiate( this, fragmentClass.getName(), section.getFragmentArgs() );
			ft.add( R.id.container, f2, section.name() );
			ft.commit();
		}

		// The title is set even when the chosen section was already showing.
		getSupportActionBar().setTitle( section.mTitleId );
	}

	public void changeSection(Section section)
	{
		// Selection goes through the drawer fragment, not through this activity's fragment
		// switching.
		mNavigationDrawerFragment.selectSection( section );
	}

	public boolean isDrawerOpen()
	{
		return mNavigationDrawerFragment.isDrawerOpen();
	}

	/**
	 * Base for the adapters a section provides to the home dashboard. setParentAdapter must be
	 * called before removeFromParent, or the parent reference is still null.
	 */
	public static abstract class SectionDashboardAdapter extends RecyclerView.Adapter {

		protected OnLoadingCallback mLoadingListener;
		private HomeFragment.DashboardAdapter mParentAdapter;
		private Section mSection;

		public void setParentAdapter(HomeFragment.DashboardAdapter parent, Section section)
		{
			mSection = section;
			mParentAdapter = parent;
		}

		public void setLoadingListener(OnLoadingCallback listener) {
			mLoadingListener = listener;
		}

		protected void removeFromParent() {
			mParentAdapter.removeFromParent( mSection );
		}

		public abstract void registerLoadingFinishBroadcast();

		public abstract void unRegisterLoadingFinishBroadcast();

		public abstract void updateDeviceStatus(LoaderManager loaderManager, FragmentManager fm);

		public abstract void loadData(LoaderManager loaderManager, FragmentManager fragmentManager);
	}

	/**
	 * Declaration order is part of the contract, because drawer positions are read as ordinals.
	 * Constant bodies override getFragmentArgs or getDashboardAdapter where a section needs them.
	 * HOME, ROOMS, STATUS and INFOS keep the defaults: null args and no dashboard adapter.
	 */
	public enum Section
	{
		HOME( R.string.title_section6, HomeFragment.class, false ),
		SCENARII( R.string.title_section2, ScenariiFragment.class, true )
		{
			@Override
			public SectionDashboardAdapter getDashboardAdapter(Activity activity)
			{
				return new ScenariiDashboardAdapter( activity );
			}

		},
		ROOMS( R.string.title_section1, RoomsFragment.class, false ),
		HEATING( R.string.title_section4, ThermostatsFragment.class, true )
		{
			@Override
			public SectionDashboardAdapter getDashboardAdapter(Activity activity)
			{
				return new HeatingDashboardAdapter( activity );
			}

		},
		SHUTTERS( R.string.title_section5, StatusFragment.class, true )
		{
			@Override
			public Bundle getFragmentArgs()
			{
				// StatusFragment is narrowed to shutter devices here. STATUS uses the same class
				// with null args.
				return StatusFragment.makeArgs( Device.Feature.SHUTTER );
			}

			@Override
			public SectionDashboardAdapter getDashboardAdapter(Activity activity)
			{
				return new ShutterDashboardAdapter( activity );
			}
		},
		LIGHTNING( R.string.title_section7, StatusFragment.class, true )
		{
			@Override
			public Bundle getFragmentArgs()
			{
				return StatusFragment.makeArgs( Device.Feature.LIGHT );
			}

			@Override
			public SectionDashboardAdapter getDashboardAdapter(Activity activity)
			{
				return new LightningDashboardAdapter( activity );
			}
		},
		STATUS( R.string.title_section3, StatusFragment.class, false ),
		INFOS( R.string.title_section8, InfoFragment.class, false );

		private int mTitleId;
		private Class mFragmentClass;
		private boolean mCanBeChecked;

		Section(int titleId, Class fragmentClass, boolean canBeChecked)
		{
			mTitleId = titleId;
			mFragmentClass = fragmentClass;
			mCanBeChecked = canBeChecked;
		}

		public Class getFragmentClass()
		{
			return mFragmentClass;
		}

		public Bundle getFragmentArgs()
		{
			return null;
		}

		public boolean canBeChecked()
		{
			return mCanBeChecked;
		}

		@Override
		public String toString()
		{
			// Reads the title through the static Application, so it only works after
			// ChaconDioApplication.onCreate has run.
			return ChaconDioApplication.getApplication().getString( mTitleId );
		}

		public SectionDashboardAdapter getDashboardAdapter(Activity context)
		{
			return null;
		}
	}
}
