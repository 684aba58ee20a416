/*
 * Shows one thermostat's live status and lets the user change its mode, target temperature and
 * timeout. The status loader polls the device through ThermostatStatusExecutor, stores the reply
 * in mThermostatStatus, and updateUi copies it into the views held by mHolder. User actions edit
 * that same status object, send it with setThermostatStatus through mAsyncTaskManager, then
 * schedule a delayed reload via getStatus. Date and time pickers for timeouts pause the polling
 * loader while they are open and resume it on dismiss. SetTimeoutExecutor reads the device clock
 * before saving a timeout.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AddThermalActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
import com.sollevia.chacondio.api.model.ThermostatStatus.State;
import com.sollevia.chacondio.api.provider.EasylinkProvider.Callable;
import com.sollevia.chacondio.api.provider.EasylinkProvider.CascadeCallable;
import com.sollevia.chacondio.api.provider.EasylinkProvider.CascadeExecutor;
import com.sollevia.chacondio.loader.EasyLinkLoader;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static com.sollevia.chacondio.api.provider.EasylinkProvider.ERROR_TOKEN;
import static com.sollevia.chacondio.api.provider.EasylinkProvider.getDateTime;
import static com.sollevia.chacondio.api.provider.EasylinkProvider.getThermostat;
import static com.sollevia.chacondio.api.provider.EasylinkProvider.getThermostatStatus;
import static com.sollevia.chacondio.api.provider.EasylinkProvider.setThermostatStatus;

public class ThermostatFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    /**
     * Loader ids: the status loader is restarted by askForUpdate and looked up for pause/resume
     * under this id.
     */
    private static final int THERMOSTAT_STATUS_LOADER_ID = 0;
    private static final int THERMOSTAT_LOADER_ID = 1;

    /**
     * Bounds for the target temperature: modifyTargetTemperature clamps to them, and
     * updateTargetTemperatureUi disables the buttons when a bound is reached.
     */
    private static final float MAX_TEMPERATURE = 35.0f;
    private static final float MIN_TEMPERATURE = 5.0f;
    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    private static final String ARG_RECEIVERS = "ARG_RECEIVERS";

    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Set from the arguments in onCreate and replaced whenever the thermostat loader returns a
     * good response; its id drives every status request.
     */
    private Thermostat mThermostat;
    /**
     * Null until the first successful status load, so the actions that read it first check for
     * null or are reached only once it has loaded.
     */
    private ThermostatStatus mThermostatStatus;
    private EasyLinkLoaderCallback<ThermostatStatus> mThermostatStatusLoaderCallbacks;
    private EasyLinkLoaderCallback<Thermostat> mThermostatLoaderCallbacks;

    /**
     * Packs the thermostat and receiver list as arguments; onCreate and the edit menu read them
     * back, so instances must be built here and not with the bare constructor.
     */
    public static ThermostatFragment newInstance(Thermostat thermostat, ArrayList<CharSequence> receivers) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        args.putCharSequenceArrayList(ARG_RECEIVERS, receivers);
        final ThermostatFragment fragment = new ThermostatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // Each finished status load stops the swipe spinner and hides the host's progress,
        // whatever the result.
        mThermostatStatusLoaderCallbacks = new EasyLinkLoaderCallback<ThermostatStatus>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<ThermostatStatus>> loader, Response<ThermostatStatus> data) {
                super.onLoadFinished(loader, data);
                mHolder.mRefresh.setRefreshing(false);
                if (getActivity() instanceof ThermostatActivity) {
                    ((ThermostatActivity) getActivity()).hideProgress();
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).hideProgress();
                }
                // A failed or empty response keeps the previous status and leaves the views as
                // they were.
                if (data.data != null && data.error == 0) {
                    mThermostatStatus = data.data;
                    updateUi();
                }
            }
        };

        mThermostatLoaderCallbacks = new EasyLinkLoaderCallback<Thermostat>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(Loader<Response<Thermostat>> loader, Response<Thermostat> data) {
                super.onLoadFinished(loader, data);
                // Only a good response replaces the thermostat; otherwise the one from the
                // arguments stays in use.
                if (data.data != null && data.error == 0) {
                    mThermostat = data.data;
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scenario, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_scenario) {
            // Request code 0; the result comes back through onActivityResult, which does not check
            // the code.
            startActivityForResult(AddThermalActivity.newIntent(getActivity(), 0, mThermostat, getArguments().getCharSequenceArrayList(ARG_RECEIVERS)), 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ThermostatActivity) getActivity()).showProgress();
        Bundle thermostatStatusArgs = new Bundle();
        // The status call is wrapped with ThermostatStatusExecutor so each load also turns the
        // device timeout into a local time and a remaining delay.
        thermostatStatusArgs.putParcelable("ARG_CALLABLE", CascadeCallable.create(getThermostatStatus(mThermostat.getId()), null, ThermostatStatusExecutor.class));
        thermostatStatusArgs.putLong("ARG_AUTOREFRESH_DELAY", 2000L);
        // initLoader reuses an existing loader with this id instead of starting a new request;
        // askForUpdate uses restartLoader to force a fresh one.
        getLoaderManager().initLoader(THERMOSTAT_STATUS_LOADER_ID, thermostatStatusArgs, mThermostatStatusLoaderCallbacks);

        Bundle thermostatArgs = new Bundle();
        // No auto-refresh delay is given, so the thermostat details are loaded without the 2000 ms
        // polling that the status loader gets.
        thermostatArgs.putParcelable("ARG_CALLABLE", getThermostat(mThermostat.getId()));
        getLoaderManager().initLoader(THERMOSTAT_LOADER_ID, thermostatArgs, mThermostatLoaderCallbacks);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new Holder is built for each view; onDestroyView sets it to null.
        mHolder = new Holder();
        View root = inflater.inflate(R.layout.fragment_thermostat, container, false);
        // Paired with onStop in onDestroyView, so background tasks are bound to the view's
        // lifetime.
        mAsyncTaskManager.onStart(getActivity());
        mHolder.mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        mHolder.mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                askForUpdate();
            }
        });
        // With a sensor the readout and plus/minus buttons are used; without one the switcher
        // shows its pilot child and those four Holder fields stay null, which is why the UI
        // updates check them.
        if (mThermostat.hasSensor()) {
            mHolder.mTemperature = (TextView) root.findViewById(R.id.temp);
            mHolder.mTargetTemperature = (TextView) root.findViewById(R.id.target_temp);
            mHolder.mState = (ImageView) root.findViewById(R.id.normal_state);
            mHolder.mPlus = (Button) root.findViewById(R.id.plus);
            mHolder.mPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modifyTargetTemperature(1);
                }
            });
            mHolder.mMinus = (Button) root.findViewById(R.id.minus);
            mHolder.mMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    modifyTargetTemperature(-1);
                }
            });
        } else {
            ViewSwitcher switcher = (ViewSwitcher) root.findViewById(R.id.view_switcher);
            switcher.showNext();
            mHolder.mState = (ImageView) root.findViewById(R.id.pilot_state);
            mHolder.mPilotMode = (ImageView) root.findViewById(R.id.pilot_mode);
        }
        mHolder.mState.setVisibility(View.VISIBLE);
        mHolder.mTimeoutGroup = root.findViewById(R.id.timeout_group);
        mHolder.mTimeoutLabel = (TextView) root.findViewById(R.id.timeout_label);
        mHolder.mTimeoutButton = root.findViewById(R.id.timeout_action);
        mHolder.mTimeoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker for the current mode, so the status must already be loaded when
                // the timeout button is tapped.
                changeTimeout(mThermostatStatus.getMode());
            }
        });
        mHolder.mTimeoutText = (TextView) root.findViewById(R.id.timeout_text);
        mHolder.mModes = (RadioGroup) root.findViewById(R.id.modes);
        // Each mode becomes a radio button whose id is its ordinal and whose tag is the Mode.
        // check(mode.ordinal()) and findViewById(Mode.MANUAL.ordinal()) depend on this. A filler
        // goes between buttons but not after the last: three modes give button, filler, button,
        // filler, button.
        final Mode[] modes = Mode.thermostatValues(mThermostat);
        for (int i = 0; i < modes.length; i++) {
            Mode mode = modes[i];
            RadioButton modeButton = (RadioButton) inflater.inflate(R.layout.thermostat_mode, mHolder.mModes, false);
            modeButton.setTag(mode);
            modeButton.setId(mode.ordinal());
            modeButton.setBackgroundResource(mode.getDrawableResId());
            mHolder.mModes.addView(modeButton);
            if (i != modes.length - 1) {
                View filler = inflater.inflate(R.layout.horizontal_filler, mHolder.mModes, false);
                mHolder.mModes.addView(filler);
            }
        }
        // The listener is attached only after all buttons are added, so building the group sends
        // nothing.
        mHolder.mModes.setOnCheckedChangeListener(mCheckedChangeListener);
        return root;
    }

    /**
     * Steps the target by the given amount, clamped to [5, 35]: 34.5 + 1 gives 35.5, capped to 35;
     * 5.5 − 1 gives 4.5, raised to 5. Does nothing until a status has loaded.
     */
    private void modifyTargetTemperature(float temperature) {
        if (mThermostatStatus != null) {
            ((ThermostatActivity) getActivity()).showProgress();
            float newTemperature = Math.min(Math.max(mThermostatStatus.getTargetTemperature() + temperature, MIN_TEMPERATURE), MAX_TEMPERATURE);
            mThermostatStatus.setTargetTemperature(newTemperature);
            updateTargetTemperatureUi();
            // Sends the whole edited status object, not just the temperature.
            final Callable<Void> callable = setThermostatStatus(mThermostatStatus);
            mAsyncTaskManager.newTask(callable, null);
            // Checking MANUAL goes through mCheckedChangeListener. If the status was in another
            // mode, it is switched to MANUAL and sent again; if it was already MANUAL, nothing
            // more is sent.
            final RadioButton button = (RadioButton) mHolder.mModes.findViewById(Mode.MANUAL.ordinal());
            button.setChecked(true);
            getStatus();
        }

    }

    /**
     * Posts a reload after the heating_loop_time delay on a Handler bound to the calling thread's
     * looper. The isAdded check skips the reload if the fragment has left its activity by then.
     */
    public void getStatus() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    askForUpdate();
                }
            }
        }, getResources().getInteger(R.integer.heating_loop_time));
    }

    /**
     * restartLoader drops the current status loader and starts a new one, so swipe-to-refresh and
     * the delayed reloads always fetch fresh data.
     */
    private void askForUpdate() {
        Bundle thermostatStatusArgs = new Bundle();
        thermostatStatusArgs.putParcelable("ARG_CALLABLE", CascadeCallable.create(getThermostatStatus(mThermostat.getId()), null, ThermostatStatusExecutor.class));
        // The new loader keeps refreshing every 2000 ms, as the first one does.
        thermostatStatusArgs.putLong("ARG_AUTOREFRESH_DELAY", 2000L);
        getLoaderManager().restartLoader(THERMOSTAT_STATUS_LOADER_ID, thermostatStatusArgs, mThermostatStatusLoaderCallbacks);
    }

    private void updateTargetTemperatureUi() {
        // Skipped for the pilot layout, where the target views are null. At exactly 35 the plus
        // button is disabled; at 5 the minus button is.
        if (mHolder.mTargetTemperature != null) {
            final float targetTemperature = mThermostatStatus.getTargetTemperature();
            mHolder.mPlus.setEnabled(targetTemperature < MAX_TEMPERATURE);
            mHolder.mMinus.setEnabled(targetTemperature > MIN_TEMPERATURE);
            mHolder.mTargetTemperature.setText(getString(R.string.temperature_format, targetTemperature));
        }
    }

    private void updateUi() {
        final Mode mode = mThermostatStatus.getMode();
        final State state = mThermostatStatus.getState();

        // The sensor readout exists only in the sensor layout.
        if (mHolder.mTemperature != null) {
            mHolder.mTemperature.setText(getString(R.string.temperature_format, mThermostatStatus.getSensorTemperature()));
        }
        updateTargetTemperatureUi();
        // The state icon depends on the status's work mode as well as its state.
        mHolder.mState.setImageResource(state.getDrawableResId(mThermostatStatus.getWorkMode()));
        // Only the pilot layout has this big mode icon.
        if (mHolder.mPilotMode != null) {
            mHolder.mPilotMode.setImageResource(mode.getBigDrawableResId());
        }
        if (mode != null) {
            setDisplayedMode(mode);
        }
        updateTimeout(mThermostatStatus);
    }

    /**
     * The listener is removed around check() so showing the device's mode does not count as a user
     * choice and resend the status.
     */
    private void setDisplayedMode(Mode mode) {
        mHolder.mModes.setOnCheckedChangeListener(null);
        mHolder.mModes.check(mode.ordinal());
        mHolder.mModes.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
        mHolder = null;
    }

    /**
     * Any RESULT_OK, such as from the edit screen, is passed to the host activity, which then
     * finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Returns null if no loader with this id exists yet; the pause and resume helpers skip that
     * case.
     */
    private EasyLinkLoader<ThermostatStatus> getThermostatStatusRefreshLoader() {
        final Loader<Response<ThermostatStatus>> loader = getLoaderManager().getLoader(THERMOSTAT_STATUS_LOADER_ID);
        return (EasyLinkLoader<ThermostatStatus>) loader;
    }

    /**
     * Called before a picker opens; onDismiss calls the resume counterpart when the dialog goes
     * away.
     */
    private void pauseThermostatStatusRefreshLoader() {
        final EasyLinkLoader<ThermostatStatus> loader = getThermostatStatusRefreshLoader();
        if (loader != null) {
            loader.pause();
        }
    }

    private void resumeThermostatStatusRefreshLoader() {
        final EasyLinkLoader<ThermostatStatus> loader = getThermostatStatusRefreshLoader();
        if (loader != null) {
            loader.resume();
        }
    }

    /**
     * For HOLIDAY, the picker starts at now plus the current delay only if the thermostat is
     * already in HOLIDAY; otherwise it gets 0. For MANUAL, a delay of 5400 s gives 1 h 30 min.
     * Delays over 23 h set minutes to 59: 90000 s gives hours 25, minutes 59.
     */
    private void changeTimeout(Mode mode) {
        pauseThermostatStatusRefreshLoader();
        if (mode == Mode.HOLIDAY) {
            long selectedDate = 0;
            if (mThermostatStatus.getMode() == Mode.HOLIDAY) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, mThermostatStatus.getDelay());
                selectedDate = cal.getTimeInMillis();
            }
            final FutureDatePickerDialogFragment datePickerDialogFragment = FutureDatePickerDialogFragment.newInstance(selectedDate);
            // This fragment is set as target with request code 0 before the dialog is shown.
            datePickerDialogFragment.setTargetFragment(ThermostatFragment.this, 0);
            datePickerDialogFragment.show(getFragmentManager(), FutureDatePickerDialogFragment.TAG);
        } else if (mode == Mode.MANUAL) {
            int hours = 0;
            int minutes = 0;
            if (mThermostatStatus.getMode() == Mode.MANUAL) {
                hours = mThermostatStatus.getDelay() / (60 * 60);

                if (hours <= 23) {
                    minutes = (mThermostatStatus.getDelay() % (60 * 60)) / 60;
                } else {
                    minutes = 59;
                }

            }

            final TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(hours, minutes);
            timePickerDialogFragment.setTargetFragment(ThermostatFragment.this, 0);
            timePickerDialogFragment.show(getFragmentManager(), TimePickerDialogFragment.TAG);
        }
    }

    private void updateTimeout(ThermostatStatus thermostatStatus) {
        updateTimeout(thermostatStatus.getMode(), thermostatStatus.getDelay());
    }

    /**
     * The timeout row is shown only for modes that have a timeout; its label and text come from
     * the Mode.
     */
    private void updateTimeout(Mode mode, int delay) {
        if (mode.hasTimeout()) {
            mHolder.mTimeoutGroup.setVisibility(View.VISIBLE);
            mHolder.mTimeoutLabel.setText(mode.getTimeoutLabelResId());
            mHolder.mTimeoutText.setText(mode.formatTimeout(getActivity(), delay));
        } else {
            mHolder.mTimeoutGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Calendar.getInstance keeps the current time of day, so the delay is the seconds from now to
     * the same clock time on the chosen day. Picking tomorrow gives about 86400.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        final Calendar then = Calendar.getInstance();
        then.set(Calendar.YEAR, year);
        then.set(Calendar.MONTH, monthOfYear);
        then.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final Date now = new Date();
        final int delay = (int) ((then.getTimeInMillis() - now.getTime()) / 1000);
        saveTimeout(mThermostatStatus, Mode.HOLIDAY, delay);
    }

    /**
     * The picked hour and minute are read as a duration, not a clock time: 1:30 gives (60 + 30) ×
     * 60 = 5400 seconds.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        final int delay = ((hourOfDay * 60) + minute) * 60;
        saveTimeout(mThermostatStatus, Mode.MANUAL, delay);
    }

    /**
     * The view shows the chosen delay at once. The save runs later through SetTimeoutExecutor, and
     * a reload is scheduled to pick up the device's result.
     */
    private void saveTimeout(ThermostatStatus status, Mode mode, int delay) {
        updateTimeout(mode, delay);
        ((ThermostatActivity) getActivity()).showProgress();
        Bundle args = new Bundle();
        args.putLong("delay", delay);
        args.putSerializable("mode", mode);
        args.putParcelable("status", status);
        final CascadeCallable<DateTime, Void> cascadeCallable = CascadeCallable.create(getDateTime(), args, SetTimeoutExecutor.class);
        mAsyncTaskManager.newTask(cascadeCallable, null);
        getStatus();
    }

    /**
     * Choosing HOLIDAY in the radio group checks it before the date dialog opens, so cancelling
     * puts the check back on the status's actual mode.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        setDisplayedMode(mThermostatStatus.getMode());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        resumeThermostatStatusRefreshLoader();
    }

    /**
     * Reads the device clock first, then sets the absolute timeout to device seconds plus delay;
     * device time 1000000 with delay 5400 stores 1005400. If the clock call fails, nothing is
     * saved and null is returned.
     */
    public static class SetTimeoutExecutor implements CascadeExecutor<DateTime, Void> {
        @Override
        public Response<Void> execute(Callable<DateTime> first, Parcelable params, int connectTimeout) {
            final Bundle args = (Bundle) params;
            final Response<DateTime> dateTimeResponse = first.call(connectTimeout);
            Response<Void> response = null;
            if (dateTimeResponse.error == 0) {
                long delay = args.getLong("delay");
                final ThermostatStatus status = args.getParcelable("status");
                final Mode mode = (Mode) args.getSerializable("mode");
                status.setTimeout((int) (dateTimeResponse.data.timestampInSeconds + delay));
                status.setDelay((int) delay);
                status.setMode(mode);
                response = setThermostatStatus(status).call(connectTimeout);

            }
            return response;
        }
    }

    /**
     * For modes with a timeout, turns the device timeout into a local Calendar. The stored timeout
     * becomes local epoch seconds and the delay becomes the seconds left from local now, so a
     * timeout one hour ahead gives 3600. If the status or clock call fails, the status is returned
     * without that change.
     */
    public static class ThermostatStatusExecutor implements CascadeExecutor<ThermostatStatus, ThermostatStatus> {
        @Override
        public Response<ThermostatStatus> execute(Callable<ThermostatStatus> first, Parcelable params, int connectTimeout) {
            final Response<ThermostatStatus> status = first.call(connectTimeout);
            if (status.data != null && status.error == 0) {
                final Mode mode = status.data.getMode();
                if (mode.hasTimeout()) {
                    final Response<DateTime> dateTimeResponse = getDateTime().call(connectTimeout);
                    if (dateTimeResponse.data != null && dateTimeResponse.error == 0) {
                        final Calendar timeout = dateTimeResponse.data.toCalendar(status.data.getTimeout());
                        final Calendar now = Calendar.getInstance();
                        final int delay = (int) ((timeout.getTimeInMillis() - now.getTimeInMillis()) / 1000);
                        status.data.setTimeout((int) (timeout.getTimeInMillis() / 1000));
                        status.data.setDelay(delay);
                    }
                }
            }
            return status;
        }
    }

    /**
     * Views of the current layout; the fields for the layout not in use stay null.
     */
    private static class Holder {
        private TextView mTemperature;
        private TextView mTargetTemperature;
        private ImageView mState;
        private ImageView mPilotMode;
        private SwipeRefreshLayout mRefresh;
        private Button mMinus;
        private Button mPlus;
        private RadioGroup mModes;
        private View mTimeoutGroup;
        private View mTimeoutButton;
        private TextView mTimeoutLabel;
        private TextView mTimeoutText;
    }

    private Holder mHolder;

    /**
     * HOLIDAY always opens the date picker, even if already in HOLIDAY, and is saved only once a
     * date is set. Any other mode is sent at once, but only when it differs from the status's
     * mode.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, int checkedId) {
            if (mThermostatStatus != null) {
                final RadioButton button = (RadioButton) mHolder.mModes.findViewById(checkedId);
                final Mode mode = (Mode) button.getTag();
                if (mode == Mode.HOLIDAY) {
                    changeTimeout(mode);
                } else if (mThermostatStatus.getMode() != mode) {
                    ((ThermostatActivity) getActivity()).showProgress();
                    mThermostatStatus.setMode(mode);
                    final Callable<Void> callable = setThermostatStatus(mThermostatStatus);
                    mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                        @Override
                        public void onPostExecute(Response<Void> response) {
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    getStatus();
                                }
                            };
                            // On a token error the token is refreshed with this callable and r.
                            if (response.error == ERROR_TOKEN) {
                                EasyLinkLoaderCallback.refreshToken(getContext(), callable, r);
                            }
                            // r is posted after lightning_loop_time in every case, and getStatus
                            // waits heating_loop_time again, so the reload comes after the sum of
                            // both delays.
                            Handler handler = new Handler();
                            handler.postDelayed(r, getResources().getInteger(R.integer.lightning_loop_time));
                        }
                    });
                }
            }
        }
    };
}
