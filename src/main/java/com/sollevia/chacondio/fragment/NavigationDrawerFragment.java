/*
 * Fills a ListView with the MainActivity.Section values and reports the chosen position to the
 * host activity through NavigationDrawerCallbacks. The chosen position lives in
 * mCurrentSelectedPosition, which is saved and restored across recreation. The host must implement
 * the callbacks and call setUp with the drawer layout, which wires the drawer and its action-bar
 * toggle. Opening, closing and options handling act on the drawer only after that call.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.MainActivity;

/**
 * The drawer that lists the sections; it reports the chosen one (the first, HOME, at start) to
 * its activity.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String STATE_SELECTED_POSITION = "STATE_SELECTED_POSITION";

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * This is a list position, which equals a Section ordinal because the adapter lists
     * Section.values() in order. The value 0 selects the first section.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // NavigationDrawerCallbacks, so every host must implement it.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a selection after detach is not reported to the old activity; selectItem
        // skips the callback when this is null.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // Without this, onOptionsItemSelected is never called, and the drawer toggle cannot handle
        // the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_navigation_drawer,
                android.R.id.text1, MainActivity.Section.values()));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity fills its container from this report; a restored one keeps its fragment.
        if (savedInstanceState == null) {
            selectItem(mCurrentSelectedPosition);
        } else {
            // Only the checked row is restored here; the callback is not called again.
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the view that holds this fragment inside the drawer layout.
        // isDrawerOpen and closeDrawer pass that view to the DrawerLayout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The host must be an ActionBarActivity with a support action bar, or the cast or the
        // calls that follow fail.
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating the options menu when the drawer opens or closes makes the activity
                // rebuild its menu for the drawer's new state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toggle's indicator match whether the drawer is open at this moment.
        mDrawerToggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp instead of failing, because the drawer layout is still null
        // then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        // Unlike isDrawerOpen, this has no null check, so it must only run after setUp.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void selectSection(MainActivity.Section section) {
        // Using the ordinal as the list position works only while the adapter lists
        // Section.values() in declaration order.
        selectItem(section.ordinal());
    }

    /**
     * Each step is guarded, so a call before the view exists, before setUp, or after detach still
     * records the position and does the parts it can.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            // Closes the drawer at the start edge by gravity rather than by the container view, so
            // it needs no mFragmentContainerView.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees the item first. It returns true when it handled the home button by
        // opening or closing the drawer.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
