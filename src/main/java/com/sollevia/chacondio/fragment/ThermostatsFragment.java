/*
 * Shows the user's thermostats in a swipeable list, applies one mode to all of them at once, and
 * lets each thermostat be opened, added or deleted. loadData starts the thermostats loader. When
 * it finishes, the used thermostats go to the adapter and to StatusUpdateService, and the
 * scenarios loader is chained after it. Each visible row registers a receiver with the service;
 * incoming statuses are stored in mThermostatsStatus, which the mode group and the holiday date
 * picker read when they send new statuses. mLoadingCount counts outstanding work so the activity's
 * progress indicator appears on the first start and disappears when the count returns to zero.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AddThermalActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.activity.ThermostatSettingsActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.executor.GetScenariosDetailsExecutor;
import com.sollevia.chacondio.interfaces.ProgressInterface;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.service.StatusUpdateService;
import com.sollevia.chacondio.widget.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThermostatsFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    public static final String ARG_DEVICE = "ARG_DEVICE";

    /**
     * Request code for both ThermostatActivity and AddThermalActivity; any result with it reloads
     * the list.
     */
    public final static int REQUEST_ADD_OR_EDIT = 0;
    /**
     * Settings request code; onActivityResult takes no action for it.
     */
    public static final int REQUEST_SETTINGS = 1;

    /**
     * Separate ids keep the two chained loaders apart in the loader manager.
     */
    private static final int THERMOSTATS_LOADER_ID = 0;
    private static final int SCENARII_LOADER_ID = 1;

    /**
     * Thermostat ids run from 0 to MAX_THERMOSTATS - 1; findNewThermostatId searches only this
     * range.
     */
    private static final int MAX_THERMOSTATS = 4;
    /**
     * True while a swipe or a returning edit drives the load, so onStartLoading leaves the
     * activity progress hidden; onStopLoading clears it.
     */
    private boolean mIsRefreshing = false;

    private SwipeRefreshLayout mRefresh;
    private ThermostatAdapter mThermostatAdapter;
    private RadioGroup mModes;
    private AsyncTaskManager mAsyncTaskManager;
    private EasyLinkLoaderCallback<List<Thermostat>> mThermostatsLoaderCallbacks;
    private EasyLinkLoaderCallback<List<ScenarioDetail>> mScenariiLoaderCallbacks;

    /**
     * Latest status per thermostat id, written by the row receivers on the main thread and read by
     * the mode command's worker thread, hence a concurrent map.
     */
    private Map<Integer, ThermostatStatus> mThermostatsStatus = new ConcurrentHashMap<>();

    /**
     * Trash icon of the row whose delete is in progress; onCreateViewHolder also reassigns it for
     * every new row.
     */
    private ImageView mTrash;
    /**
     * Number of scenario updates a delete must finish before the thermostat itself is deleted;
     * mTasksAchieved counts the successful ones.
     */
    private int mTasksToAchieve;
    private int mTasksAchieved;
    /**
     * Scenarios from the last successful scenarios load; while null, the trash icon does nothing.
     */
    private List<ScenarioDetail> mScenarii;


    /**
     * Outstanding loads; progress shows on the 0 to 1 step and hides when the count drops back
     * below 1.
     */
    private int mLoadingCount;
    /**
     * Created anew on every onResume and unregistered in onPause.
     */
    private LoadingFinishBroadcastReceiver receiverFinish;


    /**
     * Builds the adapter and both loader callbacks once; the views and the first load come in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThermostatAdapter = new ThermostatAdapter(getActivity());
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        mThermostatsLoaderCallbacks = new EasyLinkLoaderCallback<List<Thermostat>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Thermostat>>> responseLoader, Response<List<Thermostat>> response) {
                super.onLoadFinished(responseLoader, response);
                // Only error 0 counts as success; on success the load is not ended here but by the
                // service's finish broadcast, or by setThermostats when the list is empty.
                if (response != null && response.error == 0) {

                    // With no data the list is cleared, and setThermostats then sees zero items
                    // and ends the load itself.
                    if (response.data == null) {
                        mThermostatAdapter.setThermostats(null);
                    } else {
                        // Slots that are not in use are dropped; for example, four returned
                        // thermostats with two used give a list of two rows.
                        ArrayList<Thermostat> thermostatList = new ArrayList<Thermostat>();
                        for (Thermostat thermostat : response.data) {
                            if (thermostat.isUsed()) {
                                thermostatList.add(thermostat);
                            }
                        }
                        mThermostatAdapter.setThermostats(thermostatList);

                        // The status service gets the filtered list, sends one status per
                        // thermostat to the row receivers, and then sends the finish broadcast
                        // that releases this load.
                        updateDeviceStatus(thermostatList);
                        // Rebuilds the options menu so the add icon reflects whether a free id
                        // remains.
                        getActivity().invalidateOptionsMenu();

                    }
                } else {
                    // An error code (or nothing received) ends this load; the callback has already
                    // handled a login or token error, and the scenarios load below reports a
                    // missing connection.
                    onStopLoading();
                }

                //----------- Scenarii loader -------
                Bundle devBundle = new Bundle();
                // The scenarios load runs after every thermostats result, successful or not, and
                // restartLoader makes each run issue a fresh request.
                devBundle.putParcelable("ARG_CALLABLE",
                        EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), null, GetScenariosDetailsExecutor.class));
                getLoaderManager().restartLoader(SCENARII_LOADER_ID, devBundle, mScenariiLoaderCallbacks);

            }
        };
        mScenariiLoaderCallbacks = new EasyLinkLoaderCallback<List<ScenarioDetail>>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
                super.onLoadFinished(responseLoader, response);

                // Any response stops the swipe spinner, but only an error-free one with data
                // replaces mScenarii, so a failed load keeps the previous list.
                if (response != null) {
                    mRefresh.setRefreshing(false);
                    if (response.data != null && response.error == 0) {
                        mScenarii = response.data;
                    }
                } else {
                    // A null response is treated as no connection; the dialog's button restarts
                    // the whole chain from the thermostats load.
                    showConnectionErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadData();
                        }
                    });
                }
            }
        };
    }

    /**
     * Shows at once an alert whose single positive button runs onRetry; static so other screens
     * can show the same dialog.
     */
    public static void showConnectionErrorDialog(Context context, DialogInterface.OnClickListener onRetry){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.connectivity_title_dialog);
        builder.setMessage(R.string.connectivity_message_dialog_no_retry);
        builder.setPositiveButton(R.string.connectivity_ok_button, onRetry);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thermostats, container, false);

        // Paired with mAsyncTaskManager.onStop in onDestroyView.
        mAsyncTaskManager.onStart(getActivity());
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a load only hides the spinner and starts no second load, so
                // mLoadingCount is not raised twice.
                if (mLoadingCount > 0) {
                    mRefresh.setRefreshing(false);
                } else {
                    // Set before loadData so onStartLoading relies on the swipe spinner instead of
                    // the activity progress.
                    mIsRefreshing = true;
                    loadData();
                }
            }
        });

        RecyclerView statusList = (RecyclerView) view.findViewById(R.id.thermostats_list);
        statusList.setAdapter(mThermostatAdapter);
        statusList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        statusList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        mModes = (RadioGroup) view.findViewById(R.id.modes);

        {
            // Each button's id is its mode's ordinal and its tag the mode itself, so the
            // checked-change listener can map a checked id back to a mode.
            ThermostatStatus.Mode[] modes = ThermostatStatus.Mode.multiSelectionValues();

            for (int i = 0; i < modes.length; i++) {

                ThermostatStatus.Mode mode = modes[i];

                RadioButton modeView = (RadioButton) inflater.inflate(R.layout.thermostat_mode, mModes, false);

                modeView.setTag(mode);
                modeView.setId(mode.ordinal());
                modeView.setBackgroundResource(mode.getDrawableResId());
                // Keeps the framework from saving and restoring the checked button with the view
                // state.
                modeView.setSaveEnabled(false);

                mModes.addView(modeView);

                // Fillers go between buttons only; three modes give button, filler, button,
                // filler, button.
                if (i != modes.length - 1) {
                    View filler = inflater.inflate(R.layout.horizontal_filler, mModes, false);
                    mModes.addView(filler);
                }
            }
        }

        mModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Works because each button's id was set to its mode's ordinal when the group was
                // built.
                RadioButton radioButton = (RadioButton) ThermostatsFragment.this.mModes.findViewById(checkedId);
                final ThermostatStatus.Mode mode = (ThermostatStatus.Mode) radioButton.getTag();
                // Holiday needs an end date, so the picker opens, and onDateSet sends the statuses
                // instead of this listener.
                if (mode == ThermostatStatus.Mode.HOLIDAY) {
                    FutureDatePickerDialogFragment datePickerDialogFragment = new FutureDatePickerDialogFragment();
                    datePickerDialogFragment.setTargetFragment(ThermostatsFragment.this, 0);
                    datePickerDialogFragment.show(getFragmentManager(), FutureDatePickerDialogFragment.TAG);
                } else {

                    // Counts this command; the finish broadcast from the delayed status refresh
                    // below releases it.
                    onStartLoading();

                    //First part: send the change to the thermostats
                    final int sleepTime = getResources().getInteger(R.integer.group_command_sleep_time);
                    // A worker thread, since it sleeps between the commands.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Thermostats with no received status are skipped, with neither a
                            // command nor a pause.
                            for (Thermostat thermostat : mThermostatAdapter.getThermostats()) {

                                ThermostatStatus status = getThermostatStatus(thermostat.getId());

                                if (status != null) {

                                    // Changes the stored status object in place, so the map holds
                                    // the new mode before the device confirms it.
                                    status.setMode(mode);

                                    final EasylinkProvider.Callable callable = EasylinkProvider.setThermostatStatus(status);

                                    mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                                    @Override
                                        public void onPostExecute(Response<Void> result) {
                                            // On a token error, the same callable is handed to
                                            // refreshToken.
                                            if (result.error == EasylinkProvider.ERROR_TOKEN) {
                                                EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                                            }
                                        }
                                    });

                                    try {
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }).start();

                    //Second part: refresh the statuses after a delay
                    Handler updateDeviceStatusHandler = new Handler();
                    // After heating_loop_time the statuses are queried again; that run's finish
                    // broadcast balances the onStartLoading call above.
                    updateDeviceStatusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            updateDeviceStatus(mThermostatAdapter.getThermostats());

                        }

                    }, getResources().getInteger(R.integer.heating_loop_time));
                }
            }
        });

        // Every new view starts a fresh load.
        loadData();

        return view;
    }

    /**
     * Starts a heating-type run of StatusUpdateService for the given list; the service answers
     * with per-thermostat status broadcasts and then a finish broadcast.
     */
    private void updateDeviceStatus(ArrayList<Thermostat> thermostatList) {
        Intent intent = new Intent(getActivity(), StatusUpdateService.class);
        intent.putExtra("UPDATE_TYPE", StatusUpdateService.UPDATE_HEATING);
        intent.putExtra("ARG_DEVICES_ARRAY", thermostatList);
        getActivity().startService(intent);
    }

    /**
     * Null until a status for that id has arrived through a row receiver.
     */
    private ThermostatStatus getThermostatStatus(int id) {
        return mThermostatsStatus != null ? mThermostatsStatus.get(id) : null;
    }

    @Override
    public void onDestroyView() {
        // Removing the rows unregisters their status receivers.
        ((RecyclerView) getView().findViewById(R.id.thermostats_list)).setAdapter(null);
        super.onDestroyView();
        // Ends the task manager session that onCreateView started.
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needed so the finish broadcast of a status run can release the pending load.
        mThermostatAdapter.registerLoadingFinishBroadcast();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the service's update flag so a running status loop stops.
        mThermostatAdapter.stopPendingUpdate();
        mThermostatAdapter.unRegisterLoadingFinishBroadcast();

        // Once the finish receiver is unregistered no broadcast can release a pending load, so it
        // is released here.
        if (mLoadingCount > 0) {
            onStopLoading();
        }
    }

    /**
     * Counts the load, then restarts the thermostats loader; its callback continues with the
     * status run and the scenarios load.
     */
    private void loadData() {
        onStartLoading();

        Bundle devBundle = new Bundle();
        devBundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getThermostats());
        getLoaderManager().restartLoader(THERMOSTATS_LOADER_ID, devBundle, mThermostatsLoaderCallbacks);

    }

    /**
     * The host activity must implement ProgressInterface; progress shows only when the first load
     * starts outside a swipe refresh.
     */
    private void onStartLoading() {
        ++mLoadingCount;
        if (mLoadingCount == 1 && !mIsRefreshing) {
            ((ProgressInterface) getActivity()).showProgress();
        }
    }

    private void onStopLoading() {
        --mLoadingCount;
        // If we get a value lesser than zero, it's
        // suspicious but we are so nice that we
        // will accept it.
        if (mLoadingCount < 1) {
            mLoadingCount = 0; // Let's reset that value now.

            // The swipe spinner, the refresh flag and the activity progress are all reset together
            // once nothing is outstanding.
            mRefresh.setRefreshing(false);
            mIsRefreshing = false;
            ((ProgressInterface) getActivity()).hideProgress();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables this fragment's options menu once the host activity exists.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host must be a MainActivity; nothing is added while its drawer is open.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!mainActivity.isDrawerOpen()) {
            inflater.inflate(R.menu.thermostats, menu);

            /* hide add thermostat icon if there is no new id to use */
            if (findNewThermostatId(mThermostatAdapter.getThermostats()) == -1) {
                // Hides the item at position 1 of the thermostats menu resource when all ids are
                // taken.
                menu.getItem(1).setVisible(false);
            }
        }
    }

    /* method to get a free id for a new thermostat, -1 if none is left */
    public static int findNewThermostatId(List<Thermostat> thermostats) {
        // Ids {0, 2} return 1, ids {0, 1, 2, 3} return -1, and a null or empty list returns 0; ids
        // outside 0 to 3 are recorded but never matched.
        SparseArray<Boolean> thermostatsId = new SparseArray<>();
        if (thermostats != null) {
            for (int i = 0; i < thermostats.size(); ++i) {
                Thermostat thermostat = thermostats.get(i);
                thermostatsId.put(thermostat.getId(), true);
            }
        }

        for (int i = 0; i < MAX_THERMOSTATS; ++i) {
            if (!thermostatsId.get(i, false)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change, so the target keeps the current time of day; a date three
        // days ahead gives 259200000 ms, sent as 259200 s.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


        Date today = new Date();

        long delayInMillis = calendar.getTimeInMillis() - today.getTime();

        // Each thermostat with a known status gets its own task; thermostats without one are left
        // unchanged.
        for (Thermostat thermostat : mThermostatAdapter.getThermostats()) {

            ThermostatStatus status = getThermostatStatus(thermostat.getId());

            if (status != null) {
                Bundle args = new Bundle();
                args.putLong("delay", delayInMillis / 1000);
                args.putParcelable("status", status);

                // The task first reads the device's date and time, then SetTimeoutExecutor works
                // out the end from the device clock instead of the phone's.
                EasylinkProvider.CascadeCallable<DateTime, Void> cascadeCallable =
                        EasylinkProvider.CascadeCallable.create(EasylinkProvider.getDateTime(), args, SetTimeoutExecutor.class);

                mAsyncTaskManager.newTask(cascadeCallable, null);
            }
        }
    }

    /**
     * Second stage of the holiday cascade: it receives the date/time call and the Bundle built in
     * onDateSet, and returns null when the date/time call reports an error.
     */
    public static class SetTimeoutExecutor implements EasylinkProvider.CascadeExecutor<DateTime, Void> {

        @Override
        public Response<Void> execute(EasylinkProvider.Callable<DateTime> first, Parcelable params, int socketTimeout) {
            Response<Void> ret = null;

            Bundle args = (Bundle) params;

            Response<DateTime> response = first.call(socketTimeout);

            if (response.error == 0) {
                long delayInS = args.getLong("delay");
                ThermostatStatus status = args.getParcelable("status");
                // Timeout is the device time plus the delay, in seconds; a device time of 1000000
                // and a delay of 259200 give 1259200.
                status.setTimeout((int) (response.data.timestampInSeconds + delayInS));
                status.setDelay((int) delayInS);
                status.setMode(ThermostatStatus.Mode.HOLIDAY);
                EasylinkProvider.Callable<Void> setThermostatStatus = EasylinkProvider.setThermostatStatus(status);
                // The status is sent with the same socket timeout, and its response becomes the
                // cascade's result.
                ret = setThermostatStatus.call(socketTimeout);
            }
            return ret;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        // Passes the first free id and the receivers already in use to the add screen.
        if (id == R.id.action_add_thermostat) {
            startActivityForResult(AddThermalActivity.newIntent(getActivity(), findNewThermostatId(mThermostatAdapter.getThermostats()),
                    null, receiversList()), REQUEST_ADD_OR_EDIT);
        } else if (id == R.id.action_thermostat_settings) {
            startActivityForResult(ThermostatSettingsActivity.newIntent(getActivity()), REQUEST_SETTINGS);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* method to get the list of receivers */
    private ArrayList<CharSequence> receiversList() {
        ArrayList<CharSequence> receiversList = new ArrayList<>();
        ArrayList<Thermostat> thermostats = mThermostatAdapter.getThermostats();
        // No list yet (not loaded, or nothing received): no receiver is in use.
        if (thermostats == null) return receiversList;

        /* browse all thermostats */
        for (int i = 0; i < thermostats.size(); i++) {
            /* add each receiver of the thermostat only once */
            for (int j = 0; j < thermostats.get(i).getReceivers().size(); j++) {
                // Equality on the CharSequence values keeps first-seen order; receivers [A, B] and
                // [B, C] give [A, B, C].
                if (!receiversList.contains(thermostats.get(i).getReceivers().get(j))) {
                    receiversList.add(thermostats.get(i).getReceivers().get(j));
                }
            }
        }
        return receiversList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code for add or edit reloads with the swipe spinner showing, so the activity
        // progress stays hidden.
        if (requestCode == REQUEST_ADD_OR_EDIT) {
            mRefresh.setRefreshing(true);
            mIsRefreshing = true;
            loadData();
        }
    }

    /**
     * Implemented by both view holders; the adapter stores each row's receiver through it and the
     * receiver sends statuses back through it.
     */
    private interface OnStatusUpdate {
        void onStatusUpdated(int id, ThermostatStatus status);

        void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver);

        BroadcastReceiver getBroadcastReceiver();
    }

    /**
     * One receiver per attached row; it stores every status it gets under its id, even another
     * row's, and lets its holder decide whether to display it.
     */
    private class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private OnStatusUpdate viewHolder;

        public StatusUpdateBroadcastReceiver(OnStatusUpdate viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra reads as 0.
            final int id = intent.getIntExtra("ARG_THERMOSTAT_ID", 0);
            final ThermostatStatus status = intent.getParcelableExtra("ARG_THERMOSTAT_STATUS");

            mThermostatsStatus.put(id, status);
            viewHolder.onStatusUpdated(id, status);
        }

    }

    /**
     * Rows come in two layouts chosen by thermostat type; mThermostatCanBeClicked keeps one flag
     * per row, indexed by the same positions as mThermostats.
     */
    private class ThermostatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity mActivity;
        private LayoutInflater mInflater;

        private static final int NORMAL_VIEW_TYPE = 0;
        private static final int PILOT_VIEW_TYPE = 1;

        private ArrayList<Thermostat> mThermostats;
        private ArrayList<Boolean> mThermostatCanBeClicked;

        public ThermostatAdapter(Activity activity) {
            mActivity = activity;
            mInflater = LayoutInflater.from(activity);
        }

        public void registerLoadingFinishBroadcast() {
            receiverFinish = new LoadingFinishBroadcastReceiver();
            // The fragment field receiverFinish keeps the receiver so
            // unRegisterLoadingFinishBroadcast can remove it.
            StatusUpdateService.registerLoadingFinishReceiver(receiverFinish);
        }

        public void unRegisterLoadingFinishBroadcast() {
            StatusUpdateService.unRegisterLoadingFinishReceiver(receiverFinish);
        }

        private void stopPendingUpdate() {
            StatusUpdateService.mUpdateDevices.set(false);
        }

        public void setThermostats(ArrayList<Thermostat> thermostats) {
            mThermostats = thermostats;
            // All rows start clickable; the flags list is rebuilt on every new list.
            mThermostatCanBeClicked = new ArrayList<>();
            if (mThermostats != null) {
                for (int i = 0; i < mThermostats.size(); i++) {
                    mThermostatCanBeClicked.add(true);
                }
            }

            // With no rows no status will arrive, so the load ends here and the finish receiver is
            // removed to stop a second release.
            if (getItemCount() == 0) {
                onStopLoading();
                unRegisterLoadingFinishBroadcast();
            }

            notifyDataSetChanged();
        }

        public ArrayList<Thermostat> getThermostats() {
            return mThermostats;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder tmpViewHolder = null;
            View v = null;

            switch (viewType) {
                case NORMAL_VIEW_TYPE:
                    v = mInflater.inflate(R.layout.item_normal_thermostat, parent, false);
                    tmpViewHolder = new NormalViewHolder(v);
                    break;
                case PILOT_VIEW_TYPE:
                    v = mInflater.inflate(R.layout.item_pilot_thermostat, parent, false);
                    tmpViewHolder = new PilotViewHolder(v);
                    break;
                default:
                    break;
            }

            final RecyclerView.ViewHolder viewHolder = tmpViewHolder;

            // Both row layouts have a SwipeLayout root; the default branch would leave v null.
            SwipeLayout swipeLayout = (SwipeLayout) v;

            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

            // Dragging from the left edge pulls out the bottom_wrapper panel holding the trash
            // icon.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.bottom_wrapper));
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // A row that is opening is not clickable, so a swipe does not also open the
                    // details; closing makes it clickable again.
                    mThermostatCanBeClicked.set(viewHolder.getAdapterPosition(), false);
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {
                    mThermostatCanBeClicked.set(viewHolder.getAdapterPosition(), true);
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }

            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details only when the row is fully closed; the result reloads
                    // through REQUEST_ADD_OR_EDIT.
                    if (mThermostatCanBeClicked.get(viewHolder.getAdapterPosition())) {
                        Thermostat thermostat = getThermostat(viewHolder.getAdapterPosition());
                        startActivityForResult(ThermostatActivity.newIntent(getActivity(), thermostat, receiversList()), REQUEST_ADD_OR_EDIT);
                    }
                }
            });

            // Every new row points mTrash at its own icon; the click handler below resets it to
            // the tapped one.
            mTrash = (ImageView) v.findViewById(R.id.trash);

            mTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scenarios that may use this zone must be known first.
                    if (mScenarii == null) return;
                    // The tapped row's trash is the one disabled until the delete ends.
                    mTrash = (ImageView) v;
                    mTrash.setClickable(false);

                    final Thermostat thermostat = mThermostats.get(viewHolder.getAdapterPosition());

                    final List<ScenarioDetail> scenariiToUpdate = new ArrayList<>();

                    // Search in scenarii if they have that thermostat id in their actions.
                    for (int i = 0; i < mScenarii.size(); i++) {
                        // Scenario actions refer to a thermostat through fakeThermostatDeviceID of
                        // its id.
                        if (mScenarii.get(i).hasActionForDevice(ScenarioMasterEditFragment.fakeThermostatDeviceID(thermostat.getId()))) {
                            scenariiToUpdate.add(mScenarii.get(i));
                        }
                    }

                    final int scenariiToUpdateSize = scenariiToUpdate.size();

                    // Counters restart for this delete; each successful scenario update below
                    // advances mTasksAchieved.
                    mTasksToAchieve = scenariiToUpdateSize;

                    mTasksAchieved = 0;

                    // For those scenarii remove the action and launch an update.
                    for (int i = 0; i < scenariiToUpdateSize; i++) {
                        ScenarioDetail scenario = scenariiToUpdate.get(i);
                        // The action is removed from the cached scenario before the update is
                        // sent.
                        scenario.removeAction(ScenarioMasterEditFragment.fakeThermostatDeviceID(thermostat.getId()));
                        Log.i("SLR", "trying to update scenario " + scenario.getId());
                        mAsyncTaskManager.newTask(EasylinkProvider.updateScenario(scenario), new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> result) {
                                // On a failure the thermostat is not deleted and the trash icon
                                // becomes clickable again.
                                if (result == null || result.error != 0) {
                                    Log.i("SLR", "request failed");
                                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                                    mTrash.setClickable(true);
                                } else {
                                    mTasksAchieved++;
                                    Log.i("SLR", "scenario updated " + mTasksAchieved + "/" + mTasksToAchieve);
                                    // The last success triggers the delete; with two scenarios,
                                    // the second success gives 2 >= 2.
                                    if (mTasksAchieved >= mTasksToAchieve) {

                                        deleteThermostat(thermostat.getId());
                                    }
                                }
                            }
                        });
                    }

                    // When no scenario uses the thermostat, it is deleted directly.
                    if(scenariiToUpdateSize == 0){
                        deleteThermostat(thermostat.getId());
                    }
                }
            });

            return viewHolder;
        }

        /**
         * Success reloads the list; either way the trash icon is made clickable again.
         */
        private void deleteThermostat(int thermostatId) {
            // Finally delete the thermostat.
            mAsyncTaskManager.newTask(EasylinkProvider.deleteThermostat(thermostatId), new AsyncTaskManager.OnPostExecute<Void>() {
                @Override
                public void onPostExecute(Response<Void> result) {
                    if (result == null || result.error != 0) {
                        ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                    } else {
                        loadData();
                    }
                    mTrash.setClickable(true);
                }
            });
        }

        /**
         * Only the name is bound here; temperature, mode and state are filled in by the status
         * receivers.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Thermostat thermostat = mThermostats.get(position);

            int viewType = getItemViewType(position);
            switch (viewType) {
                case NORMAL_VIEW_TYPE:
                    NormalViewHolder normalViewHolder = (NormalViewHolder) holder;

                    normalViewHolder.setName(thermostat.getName());

                    break;
                case PILOT_VIEW_TYPE:
                    PilotViewHolder pilotViewHolder = (PilotViewHolder) holder;

                    pilotViewHolder.setName(thermostat.getName());

                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            Thermostat thermostat = mThermostats.get(position);

            // Any type other than NORMAL uses the pilot layout.
            return thermostat.getType() == Thermostat.Type.NORMAL ? NORMAL_VIEW_TYPE : PILOT_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return mThermostats != null ? mThermostats.size() : 0;
        }

        public Thermostat getThermostat(int position) {
            return mThermostats.get(position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Each attached row gets a fresh receiver, kept in its holder so
            // onViewDetachedFromWindow can unregister it.
            StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((OnStatusUpdate) holder);
            StatusUpdateService.registerThermostatStatusUpdateReceiver(receiver);
            ((OnStatusUpdate) holder).setBroadcastReceiver(receiver);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            BroadcastReceiver receiver = ((OnStatusUpdate) holder).getBroadcastReceiver();
            StatusUpdateService.unregisterThermostatStatusUpdateReceiver(receiver);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Each view is looked up on first use and then cached in its field.
         */
        public class NormalViewHolder extends RecyclerView.ViewHolder implements OnStatusUpdate {

            private TextView mName;
            private TextView mTemperature;
            private ImageView mMode;
            private ImageView mState;
            private TextView mTargetTemperature;

            private StatusUpdateBroadcastReceiver receiver;

            public NormalViewHolder(View itemView) {
                super(itemView);
            }

            public void setName(String name) {
                if (mName == null) {
                    mName = (TextView) itemView.findViewById(R.id.name);
                }
                mName.setText(name);
            }

            public void setTemperature(String temperature) {
                if (mTemperature == null) {
                    mTemperature = (TextView) itemView.findViewById(R.id.temp);
                }
                mTemperature.setText(temperature);
            }

            public void setMode(int modeResId) {
                if (mMode == null) {
                    mMode = (ImageView) itemView.findViewById(R.id.mode);
                }
                mMode.setImageResource(modeResId);
            }

            public void setState(int stateResId) {
                if (mState == null) {
                    mState = (ImageView) itemView.findViewById(R.id.state);
                    // The state icon is made visible the first time a state is set.
                    mState.setVisibility(View.VISIBLE);
                }
                mState.setImageResource(stateResId);
            }

            public void setTargetTemperature(String targetTemperature) {
                if (mTargetTemperature == null) {
                    mTargetTemperature = (TextView) itemView.findViewById(R.id.target_temp);
                }
                mTargetTemperature.setText(targetTemperature);
            }

            @Override
            public void onStatusUpdated(int id, ThermostatStatus status) {
                // Every row receiver hears every broadcast, so only the status whose id matches
                // this row's thermostat is displayed; a null status is ignored.
                final Thermostat thermostat = getThermostat(getAdapterPosition());

                if (thermostat.getId() == id) {

                    if (status != null) {

                        setTemperature(mActivity.getString(R.string.temperature_format, status.getSensorTemperature()));
                        setMode(status.getMode().getDrawableResId());
                        setState(status.getState().getDrawableResId(status.getWorkMode()));

                        // Both temperatures are formatted through string resources.
                        setTargetTemperature(mActivity.getString(R.string.target_temperature_format, status.getTargetTemperature()));
                    }
                }
            }

            @Override
            public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public BroadcastReceiver getBroadcastReceiver() {
                return receiver;
            }
        }

        /**
         * Same as the normal row but without temperatures; only mode and state are displayed.
         */
        public class PilotViewHolder extends RecyclerView.ViewHolder implements OnStatusUpdate {

            private TextView mName;
            private ImageView mMode;
            private ImageView mState;

            private StatusUpdateBroadcastReceiver receiver;

            public PilotViewHolder(View itemView) {
                super(itemView);

            }

            public void setName(String name) {
                if (mName == null) {
                    mName = (TextView) itemView.findViewById(R.id.name);
                }
                mName.setText(name);
            }

            public void setMode(int modeResId) {
                if (mMode == null) {
                    mMode = (ImageView) itemView.findViewById(R.id.mode);
                }
                mMode.setImageResource(modeResId);
            }

            public void setState(int stateResId) {
                if (mState == null) {
                    mState = (ImageView) itemView.findViewById(R.id.state);
                    mState.setVisibility(View.VISIBLE);
                }
                mState.setImageResource(stateResId);
            }

            @Override
            public void onStatusUpdated(int id, ThermostatStatus status) {
                final Thermostat thermostat = getThermostat(getAdapterPosition());

                if (thermostat.getId() == id) {

                    if (status != null) {
                        setMode(status.getMode().getDrawableResId());
                        setState(status.getState().getDrawableResId(status.getWorkMode()));
                    }
                }
            }

            @Override
            public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public BroadcastReceiver getBroadcastReceiver() {
                return receiver;
            }
        }

    }

    private class LoadingFinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // A missing type reads as -1 and matches no update type.
                int type = intent.getIntExtra("ARG_DEVICE_TYPE", -1);

                // UPDATE_HEATING matches the UPDATE_TYPE that updateDeviceStatus sends to the service,
                // so only a finished thermostat status run releases a load here.
                if (type == StatusUpdateService.UPDATE_HEATING) {
                    onStopLoading();
                }
            }
        }
    }
}
