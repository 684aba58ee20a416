/*
 * Shows one scenario's details, fetched by id, and lets the user play it, switch its planning on
 * or off, or open the editor. The scenario id travels in the fragment arguments. loadData restarts
 * loader 0 with a getScenario callable, and the loader callback stores the reply in
 * mScenarioDetail and calls updateUI. updateUI sets the toggles and section visibilities and
 * reports the detail to the host activity's OnScenarioChangedListener. Play and planning requests
 * go through an AsyncTaskManager that is attached to the activity in onCreateView and detached in
 * onDestroyView.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioEditActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

public class ScenarioDetailsFragment extends Fragment {

    /**
     * Request code for the edit screen; onActivityResult reacts only to results carrying it.
     */
    private static final int RC_EDIT_SCENARIO = 0;
    /**
     * Only the id is kept in the arguments, so the full detail is always refetched by loadData
     * rather than taken from newInstance.
     */
    private static final String ARG_SCENARIO_ID = "ARG_SCENARIO_ID";
    private View mPlay;
    private View mEnabled;
    private View mDisabled;
    private View mCalendar;
    private View mHours;
    private View mWeather;
    private SwipeRefreshLayout mRefresh;

    /**
     * Last successfully loaded detail; null until the first load succeeds, and updateUI does
     * nothing while it is null.
     */
    private ScenarioDetail mScenarioDetail;
    private EasyLinkLoaderCallback<ScenarioDetail> mScenarioLoaderCallbacks;
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * The host activity, cast in onAttach; updateUI calls it after each successful load.
     */
    OnScenarioChangedListener mCallback;

    /**
     * Stores only scenarioDetail.getId(), so the argument must not be null.
     */
    public static ScenarioDetailsFragment newInstance(final ScenarioDetail scenarioDetail) {
        final ScenarioDetailsFragment fragment = new ScenarioDetailsFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_SCENARIO_ID, scenarioDetail.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // CREATE THE CALLBACKS
        mScenarioLoaderCallbacks = new EasyLinkLoaderCallback<ScenarioDetail>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(final Loader<Response<ScenarioDetail>> responseLoader, final Response<ScenarioDetail> response) {
                super.onLoadFinished(responseLoader, response);

                // The refresh spinner stops whether or not the load succeeded.
                mRefresh.setRefreshing(false);

                // A null response or a nonzero error code leaves the previous detail and the
                // current UI untouched.
                if (response != null && response.error == 0) {
                    // GET THE SCENARIO DATA AND UPDATE THE UI
                    mScenarioDetail = response.data;
                    updateUI();
                }
            }
        };

        // Built on the child fragment manager so the task manager's state belongs to this
        // fragment.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // INFLATE THE VIEW
        final View root = inflater.inflate(R.layout.fragment_scenario_details, container, false);

        // GET THE VIEWS
        mPlay = root.findViewById(R.id.play);
        mEnabled = root.findViewById(R.id.enabled);
        mDisabled = root.findViewById(R.id.disabled);
        mCalendar = root.findViewById(R.id.calendar);
        mHours = root.findViewById(R.id.hours);
        mWeather = root.findViewById(R.id.weather);
        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);

        // REFRESH
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe re-runs loadData, which restarts the loader and so issues a new request
                // instead of reusing the last result.
                loadData();
            }
        });

        // PLAY THE SCENARIO
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Play request by id; the null callback means its result is not observed here.
                mAsyncTaskManager.newTask(EasylinkProvider.playScenario(getArguments().getInt(ARG_SCENARIO_ID)), null);
            }
        });

        // ENABLE THE SCENARIO PLANNING
        mEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The activated states flip at once, before the request completes, and the null
                // callback means the outcome is not read here; the next successful load resets
                // them from the server's value.
                mAsyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(getArguments().getInt(ARG_SCENARIO_ID), true), null);
                mEnabled.setActivated(true);
                mDisabled.setActivated(false);
            }
        });

        // DISABLE THE SCENARIO PLANNING
        mDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mAsyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(getArguments().getInt(ARG_SCENARIO_ID), false), null);
                mEnabled.setActivated(false);
                mDisabled.setActivated(true);
            }
        });

        // ATTACH THE ASYNC TASK MANAGER TO THE ACTIVITY
        mAsyncTaskManager.onStart(getActivity());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the task manager, paired with the onStart call in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.scenario, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();

        switch (id) {
            case R.id.action_edit_scenario:
                // Passes the last loaded detail to the editor; its result returns with
                // RC_EDIT_SCENARIO.
                startActivityForResult(ScenarioEditActivity.newIntent(getActivity(), mScenarioDetail), RC_EDIT_SCENARIO);
                break;
        }

        // Returns the superclass result even after handling the edit item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result from the editor, whether it carries EXTRA_FROM_DELETE from a delete or
        // comes from a save, sets RESULT_OK on the host activity and finishes it.
        if (requestCode == RC_EDIT_SCENARIO && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("EXTRA_FROM_DELETE", false)) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initial fetch; later fetches come only from pull-to-refresh.
        loadData();
    }

    private void loadData() {
        final Bundle args = new Bundle();
        // The loader receives the getScenario callable through its Bundle under the key
        // ARG_CALLABLE.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getScenario(getArguments().getInt(ARG_SCENARIO_ID)));
        // restartLoader with id 0 discards any earlier result for that id, so every call starts a
        // fresh load delivered to mScenarioLoaderCallbacks.
        getLoaderManager().restartLoader(0, args, mScenarioLoaderCallbacks);
    }

    /**
     * Mirrors the detail onto the views: exactly one of enabled and disabled is activated, the
     * calendar shows when hasDays is true, hours when time is enabled, and weather whenever it is
     * not OFF; for example, planning off with weather OFF activates disabled and hides weather.
     */
    public void updateUI(){
        if(mScenarioDetail != null) {
            mEnabled.setActivated(mScenarioDetail.isPlanningEnabled());
            mDisabled.setActivated(!mScenarioDetail.isPlanningEnabled());
            mCalendar.setVisibility(mScenarioDetail.hasDays() ? View.VISIBLE : View.GONE);
            mHours.setVisibility(mScenarioDetail.isTimeEnabled() ? View.VISIBLE : View.GONE);
            mWeather.setVisibility(mScenarioDetail.getWeather() != ScenarioDetail.Weather.OFF ? View.VISIBLE : View.GONE);

            // The listener is notified on every successful load, refreshes included.
            mCallback.onChange(mScenarioDetail);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            mCallback = (OnScenarioChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScenarioChangedListener");
        }
    }

    public interface OnScenarioChangedListener {
        void onChange(ScenarioDetail scenarioDetail);
    }

}
