/*
 * Shows the scenarios section of the main dashboard, one row per scenario with its name, a
 * planning enabled label and weather and time icons. Both loadData and updateDeviceStatus run the
 * same full reload through a loader on the section's id, and the result replaces the list or
 * removes the section when empty. Tapping the label flips planning locally and sends the new
 * value, a long press plays the scenario with a short background flash, and a tap opens its
 * details. There is no loading finish broadcast here, so the register and unregister hooks do
 * nothing.
 */
package com.sollevia.chacondio.adapter;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AsyncTaskManagerActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.executor.GetScenariosDetailsExecutor;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.List;

/**
 * The activity is cast to AsyncTaskManagerActivity for every background task, so it has to
 * implement that interface.
 */
public class ScenariiDashboardAdapter extends MainActivity.SectionDashboardAdapter {

    private Activity mActivity;
    private List<ScenarioDetail> mScenarii;

    public ScenariiDashboardAdapter(Activity activity) {
        mActivity = activity;

    }

    /**
     * No status service round runs for scenarios, so there is nothing to register or unregister.
     */
    @Override
    public void registerLoadingFinishBroadcast() {

    }

    @Override
    public void unRegisterLoadingFinishBroadcast() {

    }

    /**
     * Unlike the lighting section, the loading listener is not started here.
     */
    @Override
    public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {

        LoaderManager.LoaderCallbacks<Response<List<ScenarioDetail>>> scenariiLoaderCallbacks =

                new EasyLinkLoaderCallback<List<ScenarioDetail>>(mActivity, fragmentManager) {

                    @Override
                    public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
                        super.onLoadFinished(responseLoader, response);

                        // Missing data or a nonzero error empties the list, which removes the
                        // section.
                        if (response != null && response.data != null && response.error == 0) {
                            setScenarii(response.data);
                        } else {
                            setScenarii(null);
                        }
                    }

                };

        Bundle args = new Bundle();
        // The callable chains getScenarii with GetScenariosDetailsExecutor, and the loader's
        // result is typed as a list of ScenarioDetail.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), null, GetScenariosDetailsExecutor.class));

        loaderManager.restartLoader(MainActivity.Section.SCENARII.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, scenariiLoaderCallbacks);

    }

    /**
     * Repeats loadData: scenarios have no separate status call, so a status refresh reloads
     * everything on the same loader id, and restartLoader replaces any pending load.
     */
    @Override
    public void updateDeviceStatus(LoaderManager loaderManager, FragmentManager fragmentManager) {

        LoaderManager.LoaderCallbacks<Response<List<ScenarioDetail>>> scenariiLoaderCallbacks =

                new EasyLinkLoaderCallback<List<ScenarioDetail>>(mActivity, fragmentManager) {

                    @Override
                    public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
                        super.onLoadFinished(responseLoader, response);

                        if (response != null && response.data != null && response.error == 0) {
                            setScenarii(response.data);
                        } else {
                            setScenarii(null);
                        }
                    }

                };

        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), null, GetScenariosDetailsExecutor.class));

        loaderManager.restartLoader(MainActivity.Section.SCENARII.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, scenariiLoaderCallbacks);

    }

    /**
     * A null or empty list removes the section without a redraw; otherwise all rows are redrawn.
     */
    private void setScenarii(List<ScenarioDetail> scenarii) {

        mScenarii = scenarii;

        if (getItemCount() == 0) {
            removeFromParent();
        } else {
            notifyDataSetChanged();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =  LayoutInflater.from(mActivity).inflate(R.layout.item_scenario_dashboard, parent, false);

        return new ScenarioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The position indexes mScenarii directly, which holds because getItemCount returns its
        // size.
        ScenarioDetail scenario = mScenarii.get(position);

        ScenarioViewHolder scenarioViewHolder = (ScenarioViewHolder) holder;
        scenarioViewHolder.bind(scenario);
    }

    @Override
    public int getItemCount() {
        return (mScenarii != null ? mScenarii.size() : 0);
    }

    /**
     * Listeners read scenarioDetail at click time, so after recycling they act on the scenario
     * last bound.
     */
    class ScenarioViewHolder extends RecyclerView.ViewHolder{

        private TextView name;
        private TextView enabled;
        private ImageView weather;
        private ImageView calendar;
        private ImageView hours;

        private ScenarioDetail scenarioDetail;

        public ScenarioViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);
            enabled = (TextView) itemView.findViewById(R.id.enabled);
            enabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    if (asyncTaskManager != null) {
                        // The value is flipped before the request and no callback is passed, so
                        // the row keeps the new value whatever the reply; with no task manager
                        // nothing changes.
                        scenarioDetail.setPlanningEnabled(!scenarioDetail.isPlanningEnabled());
                        enabled.setText(scenarioDetail.isPlanningEnabled() ? R.string.enabled : R.string.disabled);
                        asyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(scenarioDetail.getId(), scenarioDetail.isPlanningEnabled()), null);
                    }
                }
            });

            weather = (ImageView) itemView.findViewById(R.id.weather);
            calendar = (ImageView) itemView.findViewById(R.id.calendar);
            hours = (ImageView) itemView.findViewById(R.id.hours);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    if (asyncTaskManager != null) {
                        // The play request is sent with no callback; the flash below runs whether
                        // or not it was sent.
                        asyncTaskManager.newTask(EasylinkProvider.playScenario(scenarioDetail.getId()), null);
                    }
                    ((TransitionDrawable) itemView.getBackground()).startTransition(500);
                    itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((TransitionDrawable) itemView.getBackground()).reverseTransition(500);
                        }
                    }, 500);
                    // Returning true consumes the long press, so the click listener does not also
                    // open the details.
                    return true;
                }
            });
    
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details of the scenario currently bound to this row.
                    mActivity.startActivity(ScenarioDetailsActivity.newIntent(mActivity, scenarioDetail));
                }
            });

        }

        public void bind(ScenarioDetail details) {
            scenarioDetail = details;
            name.setText(details.getName());

            // The weather icon is hidden only for Weather.OFF, the calendar icon is always hidden,
            // and the hours icon shows when time is enabled.
            weather.setVisibility(details.getWeather() == ScenarioDetail.Weather.OFF ? View.GONE : View.VISIBLE);
            calendar.setVisibility(View.GONE);
            hours.setVisibility(details.isTimeEnabled() ? View.VISIBLE : View.GONE);

            enabled.setText(details.isPlanningEnabled() ? R.string.enabled : R.string.disabled);
        }
    }

}
