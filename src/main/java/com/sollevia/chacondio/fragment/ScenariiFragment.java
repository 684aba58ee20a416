/*
 * Lists the user's scenarios in a swipeable RecyclerView and handles adding, opening, playing and
 * deleting them through the EasyLink provider. loadData restarts two loaders: one fills the
 * adapter with scenario details and the other fills mDevices. It runs again on pull-to-refresh and
 * after each add, edit or delete. Adding first creates a scenario holding only the lowest free id
 * on the server, then opens the add screen, and deletes that scenario if the screen is cancelled.
 * Deleting first clears the loaded devices' triggers that point at the scenario, and removes the
 * scenario only after every one of those updates succeeds.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ScenarioAddActivity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.executor.GetScenariosDetailsExecutor;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

public class ScenariiFragment extends Fragment {

    /**
     * Upper bound for scenario ids and for the list size. Ids are searched in 1..MAX_SCENARIOS,
     * and the add item is hidden once ten scenarios are listed.
     */
    private static final int MAX_SCENARIOS = 10;
    /**
     * Request codes told apart in onActivityResult. Any return from the details screen reloads,
     * while the add screen's result decides between reloading and deleting the placeholder
     * scenario.
     */
    private static final int RC_SCENARIO = 1;
    private static final int RC_ADD_SCENARIO = 2;

    private ScenariiAdapter mScenariiAdapter;
    private EasyLinkLoaderCallback<List<ScenarioDetail>> mScenariiLoaderCallbacks;
    protected EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    /**
     * Holds only devices of the accepted models. It stays null until the first successful devices
     * load, and the trash handler does nothing while it is null.
     */
    private List<Device> mDevices;
    private AsyncTaskManager mAsyncTaskManager;
    private SwipeRefreshLayout mRefresh;
    /**
     * Counters for a delete in progress: the number of device updates started and the number that
     * succeeded. The scenario is deleted when the two meet.
     */
    private int mTasksToAchieve;
    private int mTasksAchieved;
    /**
     * Id of the placeholder scenario created on the server before the add screen opens, kept so
     * that a cancelled add can delete it.
     */
    private int mAddingScenarioId;

    /**
     * Runs after onCreate, so both loader callbacks exist by the time loadData hands them to the
     * loader manager.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        setHasOptionsMenu(true);
    }

    /**
     * Restarting rather than initialising the loaders discards any earlier result, so each call
     * fetches fresh data. Loader 0 carries scenarios and loader 1 carries devices.
     */
    private void loadData() {
        Log.i("SLR", "load data");
        Bundle args = new Bundle();
        // The scenario request is chained through a cascade callable with
        // GetScenariosDetailsExecutor, and the loader result is a list of ScenarioDetail, as its
        // callback type shows.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), null, GetScenariosDetailsExecutor.class));
        getLoaderManager().restartLoader(0, args, mScenariiLoaderCallbacks);
        Bundle devicesArgs = new Bundle();
        devicesArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().restartLoader(1, devicesArgs, mDevicesLoaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stable ids come from getItemId, which returns each scenario's own id.
        mScenariiAdapter = new ScenariiAdapter(getActivity());
        mScenariiAdapter.setHasStableIds(true);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        mScenariiLoaderCallbacks = new EasyLinkLoaderCallback<List<ScenarioDetail>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
                super.onLoadFinished(responseLoader, response);
                // The spinner stops on every result, success or error, so a failed refresh does
                // not leave it spinning.
                mRefresh.setRefreshing(false);
                if (response != null && response.error == 0) {
                    mScenariiAdapter.setScenarii(response.data);
                    // Rebuilding the options menu reruns onCreateOptionsMenu, which checks again
                    // whether another scenario can be added.
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);
                if (response.data != null && response.error == 0) {
                    // The list is rebuilt from scratch on each successful load. Devices whose
                    // model id is one of the listed cases are kept and all others are dropped.
                    mDevices = new ArrayList<>();
                    for(Device device:response.data){
                        switch(device.getModel().getId()){
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 17:
                            case 67:
                                mDevices.add(device);
                                break;
                            default:
                                break;

                        }
                    }
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the onStart call in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_scenarii, container, false);
        RecyclerView scenariiList = (RecyclerView) root.findViewById(R.id.scenarii_list);
        scenariiList.setAdapter(mScenariiAdapter);
        scenariiList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Binds the task manager to the activity each time the view is created; onDestroyView
        // releases it.
        mAsyncTaskManager.onStart(getActivity());
        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads both scenarios and devices.
                loadData();
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Assumes the host is MainActivity. While its drawer is open, the fragment adds no menu
        // items.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!mainActivity.isDrawerOpen()) {
            inflater.inflate(R.menu.scenarii, menu);
            // The first item of the inflated menu is hidden when no id in 1..10 is free or when
            // ten or more scenarios are listed. Before the first load the list is null, so
            // findNewScenarioId returns 1 and the item shows.
            if (findNewScenarioId() == -1 || (mScenariiAdapter.getScenarii() != null && mScenariiAdapter.getScenarii().size() > MAX_SCENARIOS - 1)) {
                menu.getItem(0).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_scenario) {
            // The id is stored in a field because the add screen's result arrives later, in
            // onActivityResult.
            mAddingScenarioId = findNewScenarioId();
            if (mAddingScenarioId != -1) {
                ScenarioDetail scenarioDetail = new ScenarioDetail();
                scenarioDetail.setId(mAddingScenarioId);
                // The server receives a scenario holding only its id. The add screen opens only if
                // that call succeeds; otherwise an error dialog is shown.
                mAsyncTaskManager.newTask(EasylinkProvider.addScenario(scenarioDetail), new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result != null && result.error == 0) {
                            startActivityForResult(ScenarioAddActivity.newIntent(getActivity(), mAddingScenarioId), RC_ADD_SCENARIO);
                        } else {
                            ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                        }
                    }
                });
            } else {
                // Reached only when ids 1 to 10 are all taken.
                Log.i("INFO", "Too many scenarii");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the lowest id in 1..MAX_SCENARIOS that no listed scenario uses, or -1 if all are
     * taken. For listed ids 1, 2 and 4, the loop finds 1 and 2 taken and stops at 3. With ids 1 to
     * 10 all present, it ends with id null and returns -1.
     */
    private int findNewScenarioId() {
        SparseArray<Boolean> scenariosId = new SparseArray<>();
        List<ScenarioDetail> scenarios = mScenariiAdapter.getScenarii();
        if (scenarios != null) {
            for (int index = 0; index < scenarios.size(); index++) {
                Scenario scenario = scenarios.get(index);
                scenariosId.put(scenario.getId(), true);
            }
        }
        Integer id = null;
        for (int candidateId = 1; candidateId <= MAX_SCENARIOS; candidateId++) {
            boolean taken = scenariosId.get(candidateId, false);
            id = taken ? null : candidateId;
            if (!taken) {
                break;
            }
        }
        return id == null ? -1 : id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the details screen reloads, since the scenario may have been edited. An
        // add screen returning OK reloads to show the new scenario.
        if (requestCode == RC_SCENARIO || (requestCode == RC_ADD_SCENARIO && resultCode == Activity.RESULT_OK)) {
            loadData();
        } else if (requestCode == RC_ADD_SCENARIO && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled add leaves the placeholder created in onOptionsItemSelected on the
            // server. It is deleted by its stored id, and the list reloads only if that delete
            // succeeds.
            mAsyncTaskManager.newTask(EasylinkProvider.deleteScenario(mAddingScenarioId), new AsyncTaskManager.OnPostExecute<Void>() {
                @Override
                public void onPostExecute(Response<Void> result) {
                    if (result != null && result.error == 0) {
                        Log.i("SLR","wouhou");
                        loadData();
                    }
                }
            });
        }
    }

    /**
     * Binds scenarios to swipeable rows. Swiping a row open reveals a trash button, and while a
     * row is open its tap and long press are ignored.
     */
    private class ScenariiAdapter extends RecyclerView.Adapter<ScenariiAdapter.ViewHolder> {

        private List<ScenarioDetail> mScenarii;
        private LayoutInflater mInflater;
        /**
         * One flag per scenario, at the same index as in mScenarii, reset to all true whenever the
         * list is replaced.
         */
        private ArrayList<Boolean> mScenarioCanBeClicked;
        /**
         * Points at the trash button of the most recently created row, and after a trash tap at
         * the tapped one, so the delete callbacks can enable it again.
         */
        private ImageView mTrash;

        @Override
        public ScenariiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_scenario, parent, false);
            final ViewHolder holder = new ViewHolder(view);

            SwipeLayout swipeLayout = (SwipeLayout) view;
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.bottom_wrapper));
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
                         {
                             @Override
                             public void onStartOpen(SwipeLayout swipeLayout)
                             {
                                 // Blocks tap and long press from the moment the row starts
                                 // opening until it has fully closed.
                                 mScenarioCanBeClicked.set(holder.getAdapterPosition(), false);
                             }
                             @Override
                             public void onOpen(SwipeLayout swipeLayout)
                             {
                             }
                             @Override
                             public void onStartClose(SwipeLayout swipeLayout)
                             {
                             }
                             @Override
                             public void onClose(SwipeLayout swipeLayout)
                             {
                                 mScenarioCanBeClicked.set(holder.getAdapterPosition(), true);
                             }
                             @Override
                             public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset)
                             {
                             }
                             @Override
                             public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel)
                             {
                             }
                         }
            );

            mTrash = (ImageView) view.findViewById(R.id.trash);
            mTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The devices whose triggers may point at the scenario must be known first.
                    if (mDevices == null) return;
                    // The tapped row's trash is the one disabled until the delete ends.
                    mTrash = (ImageView) v;
                    // Blocks repeat taps until the delete finishes or a device update fails.
                    mTrash.setClickable(false);
                    final int scenarioID = mScenarii.get(holder.getAdapterPosition()).getId();
                    // Clears the matching triggers on the loaded Device objects themselves and
                    // returns the changed devices. Each one is then sent to the server in its own
                    // task.
                    List<Device> devices = devicesToUpdate(scenarioID);
                    int size = devices.size();
                    // If two devices point at the scenario, mTasksToAchieve is 2 and the delete
                    // starts only after the second success. A failed update shows an error and
                    // re-enables the trash, and the scenario is kept.
                    mTasksToAchieve = size;
                    mTasksAchieved = 0;
                    for (int i = 0; i < size; ++i){
                        Device device = devices.get(i);
                        Log.i("SLR","trying to update device " + device.getId());
                        mAsyncTaskManager.newTask(EasylinkProvider.updateDevice(device), new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> result) {
                                if (result != null && result.error == 0) {
                                    ++mTasksAchieved;
                                    Log.i("SLR","Device updated " + mTasksAchieved + "/" + mTasksToAchieve);
                                    if (mTasksAchieved >= mTasksToAchieve){
                                        deleteScenario(scenarioID);
                                    }
                                } else {
                                    Log.i("SLR","request failed");
                                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                                    mTrash.setClickable(true);
                                }
                            }
                        });
                    }

                    // With no device to update, no callback would ever reach the counter check, so
                    // the scenario is deleted at once.
                    if (size == 0){
                        deleteScenario(scenarioID);
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag stops a tap on a swiped-open row from opening the details screen.
                    if (mScenarioCanBeClicked.get(holder.getAdapterPosition())) {
                        ScenarioDetail scenario = mScenarii.get(holder.getAdapterPosition());
                        Intent i = ScenarioDetailsActivity.newIntent(getActivity(), scenario);
                        startActivityForResult(i, RC_SCENARIO);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press plays the scenario and ignores the result. Returning true
                    // consumes the press, so the click does not also open the details.
                    if (mScenarioCanBeClicked.get(holder.getAdapterPosition())) {
                        Scenario scenario = mScenarii.get(holder.getAdapterPosition());
                        mAsyncTaskManager.newTask(EasylinkProvider.playScenario(scenario.getId()), null);
                    }
                    return true;
                }
            });
            return holder;
        }

        /**
         * Collects the devices whose low or high trigger uses the given scenario and zeroes the
         * action and value of each matching trigger, leaving the other trigger untouched. The
         * changes are made on the objects held in mDevices, so they remain even if a later update
         * fails.
         */
        private List<Device> devicesToUpdate(int scenarioID) {
            List <Device> devices = new ArrayList<>();
            int size = mDevices.size();
            for (int i = 0; i < size; ++i){
                Device device = mDevices.get(i);
                if (device.getTriggerLowScenarioId() == scenarioID || device.getTriggerHighScenarioId() == scenarioID){
                    if (device.getTriggerLowScenarioId() == scenarioID){
                        device.setTriggerLowAction(0);
                        device.setTriggerLowValue(0);
                    }
                    if (device.getTriggerHighScenarioId() == scenarioID){
                        device.setTriggerHighAction(0);
                        device.setTriggerHighValue(0);
                    }
                    devices.add(device);
                }
            }
            return devices;
        }

        /**
         * On success or failure alike, the list reloads and the trash is enabled again, so the
         * rows show what the server holds.
         */
        private void deleteScenario(int scenarioID) {
            Log.i("SLR", "Try to delete scenario");
            mAsyncTaskManager.newTask(EasylinkProvider.deleteScenario(scenarioID), new AsyncTaskManager.OnPostExecute<Void>() {
                @Override
                public void onPostExecute(Response<Void> result) {
                    if (result != null && result.error == 0) {
                        Log.i("SLR","Scenario deleted !!!");
                        loadData();
                    } else {
                        Log.i("SLR","request failed");
                        ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                        loadData();
                    }
                    mTrash.setClickable(true);
                }
            });
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ScenarioDetail scenario = mScenarii.get(position);
            viewHolder.name.setText(scenario.getName());
            // Each icon is shown only when its setting is active: weather not OFF, at least one
            // day set, or time enabled.
            viewHolder.weather.setVisibility(scenario.getWeather() == ScenarioDetail.Weather.OFF ? View.GONE : View.VISIBLE);
            viewHolder.calendar.setVisibility(scenario.hasDays() ? View.VISIBLE : View.GONE);
            viewHolder.hours.setVisibility(!scenario.isTimeEnabled() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mScenarii != null ? mScenarii.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The scenario id doubles as the stable item id, which requires ids to be unique
            // within the list.
            Scenario scenario = mScenarii.get(position);
            return scenario.getId();
        }

        public ScenariiAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Replacing the list resets every row's click flag to true, including rows that were
         * swiped open.
         */
        public void setScenarii(List<ScenarioDetail> scenarii) {
            mScenarii = scenarii;
            mScenarioCanBeClicked = new ArrayList<>();
            for (int i = 0; i < mScenarii.size(); i++) {
                mScenarioCanBeClicked.add(true);
            }
            notifyDataSetChanged();
        }

        public List<ScenarioDetail> getScenarii() {
            return mScenarii;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            private ImageView weather, calendar, hours;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                weather = (ImageView) itemView.findViewById(R.id.weather);
                calendar = (ImageView) itemView.findViewById(R.id.calendar);
                hours = (ImageView) itemView.findViewById(R.id.hours);
            }
        }
    }
}
