/*
 * Shows a dashboard. Each row of a vertical list holds a horizontally scrolling list built by that
 * section's own dashboard adapter. buildSectionsList picks which MainActivity.Section values
 * appear, and in what order, from stored preferences. DashboardAdapter keeps one
 * SectionDashboardAdapter per section in a map, and creates it and starts its load the first time
 * that row is bound. Section adapters report through onStartLoading and onStopLoading, which keep
 * mLoadingCount so that the activity progress and the swipe spinner stay up until every load has
 * ended. onResume, a swipe refresh and a queue failure rebuild the map so all sections reload,
 * while ACTION_UPDATE_DASHBOARD only rebuilds the section list.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevia.chacondio.ChaconDioApplication;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.interfaces.OnLoadingCallback;
import com.sollevia.chacondio.interfaces.ProgressInterface;
import com.sollevia.chacondio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements OnLoadingCallback{


    /**
     * Number of section loads in progress: onStartLoading raises it, onStopLoading lowers it, and
     * refresh sets it back to zero. A swipe refresh is refused while it is above zero.
     */
    private int mLoadingCount;
    SwipeRefreshLayout mRefresh;
    private DashboardAdapter mAdapter;
    /**
     * True only between onStart and onStop; the receiver ignores broadcasts while it is false.
     */
    private boolean mBound = false;
    /**
     * Set by a swipe refresh so that onStartLoading does not also show the activity progress. It
     * is cleared once the load count falls back to zero.
     */
    private boolean mIsRefreshing = false;
    private static final String ACTION_UPDATE_DASHBOARD = "ACTION_UPDATE_DASHBOARD";

    /**
     * Static, so it can be called without a fragment instance; it uses the application context. It
     * only has an effect while a HomeFragment is between onStart and onStop.
     */
    public static void updateDashboard() {
       LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication());
       bm.sendBroadcast(new Intent(ACTION_UPDATE_DASHBOARD));

    }
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuild the dashboard sections
            if (mBound) {
                // Existing map entries are kept, so sections that are already loaded are reused
                // rather than loaded again.
                mAdapter.setSections(buildSectionsList());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads every section.
        refresh();

    }

    /**
     * Existing section adapters are unregistered, then the map is dropped. The next bind
     * therefore creates and loads a new adapter for every section.
     */
    private void refresh() {
        // Reset because the loads it was counting belong to adapters that are about to be dropped.
        // Without the reset, a stale count could keep the spinner up or block a swipe refresh.
        mLoadingCount=0;
        mAdapter.unregisterAllBroadcast();
        mAdapter.resetHashmap();
        mAdapter.setSections(buildSectionsList());
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ProgressInterface)getActivity()).hideProgress();
        // Clears the static flag shared with StatusUpdateService; the adapter map is left in
        // place.
        mAdapter.stopPendingUpdate();
        mAdapter.unregisterAllBroadcast();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the receiver never outlives the
        // visible period.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver ,
                new IntentFilter(ACTION_UPDATE_DASHBOARD));
        mBound = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        mBound = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before onCreateView and onResume use it, so the same adapter and
        // its map survive when the view is recreated.
        mAdapter = new DashboardAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_open_camera:
                Intent intent = new Intent();
                // Points at an explicit activity in a separate camera app. queryIntentActivities
                // then shows whether that app is installed.
                intent.setComponent(new ComponentName("com.chacon.ipcam", "com.p2pcamera.app02hd.ActivitySplash"));
                List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // Camera app not installed: open its store page instead
                if (list.size() == 0) {
                    intent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.chacon.ipcam"));
                }
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        RecyclerView dashboard = (RecyclerView) root.findViewById(R.id.dashboard);
        dashboard.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        dashboard.setAdapter(mAdapter);

        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //We wait that all fragments inside the recycler view are no more loading to start the refresh
                if (mLoadingCount>0){
                    // The spinner is stopped at once and nothing reloads; the user has to swipe
                    // again after the current loads end.
                    mRefresh.setRefreshing(false);
                }else{
                    // Marks the refresh so onStartLoading leaves the activity progress hidden
                    // while the swipe spinner shows instead.
                    mIsRefreshing= true;
                    mAdapter.unregisterAllBroadcast();
                    // Same steps as refresh(), except that the count is not reset; it is already
                    // zero whenever this branch runs.
                    mAdapter.resetHashmap(); 
                    mAdapter.setSections(buildSectionsList());

                }

            }
        });

        return root;
    }

    private List<MainActivity.Section> buildSectionsList() {

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // remove calls below would throw on it.
        List<MainActivity.Section> sections = new ArrayList<>(Arrays.asList(MainActivity.Section.values()));


        // Store the user selection related to the sections to hide from the dashboard
        String hideDashboardPreference = PreferencesHelper.getNotShownInDashboard(getActivity());

        // Sections that cannot be checked are never shown on the dashboard
        for (MainActivity.Section section : MainActivity.Section.values()) {
            if (!section.canBeChecked()) {
                sections.remove(section);
            }
        }

        // According to the user's configuration, we remove section from the dashboard
        if (!TextUtils.isEmpty(hideDashboardPreference)) {

            // The preference holds Section ordinals separated by commas; for example, "0,2" hides
            // the first and third sections. A non-numeric entry throws NumberFormatException, and
            // an out-of-range entry throws ArrayIndexOutOfBoundsException.
            String[] indexToHide = hideDashboardPreference.split(",");

            for (String s : indexToHide) {
                // remove(Object) does nothing when the section is already gone, so duplicates and
                // sections removed above are harmless.
                sections.remove(MainActivity.Section.values()[Integer.parseInt(s)]);
            }
        }

        // A saved order, when present, replaces the enum order, and any section missing from it is
        // dropped. For example, sections [A, B, C] with saved order [C, A] give [C, A], so B is
        // not shown.
        List<MainActivity.Section> orderedSections = PreferencesHelper.getOrderedSections(getActivity());

        if (orderedSections != null) {
            List<MainActivity.Section> tmp = new ArrayList<>();
            for (MainActivity.Section section : orderedSections) {
                if (sections.contains(section)) {
                    tmp.add(section);
                }
            }
            sections = tmp;
        }

        return sections;
    }

    @Override
    public void onStartLoading() {
        //We show the progress for the first loading only, unless a swipe refresh is running
        mLoadingCount++;
        // Only the first load running at the same time shows the progress. If three sections
        // start, the count goes 1, 2, 3 and progress is shown only at 1.
        if (mLoadingCount == 1 && !mIsRefreshing) {
            ((ProgressInterface) getActivity()).showProgress();
        }

    }

    @Override
    public void onStopLoading() {
        //If one service provider has failed we reset the hashmap and reload all the components
        if(EasylinkProvider.queueFailure){
            // The static flag is cleared before refresh so that the next stop is not treated as a
            // failure again. The count is not lowered here because refresh sets it to zero.
            EasylinkProvider.queueFailure = false;
            refresh();
        }else{
            mLoadingCount--;
            // Clamped at zero in case more stops than starts arrive, so the count cannot go
            // negative.
            if(mLoadingCount<1){
                mLoadingCount=0;
                mIsRefreshing = false;
                mRefresh.setRefreshing(false);
                // A load can finish after the fragment has left its activity, so the null check
                // keeps this from throwing.
                if(getActivity()!=null)
                    ((ProgressInterface)getActivity()).hideProgress();
            }
        }
    }

    // Created sectionAdapter and add theses Adapter into the DashboardAdapter
    public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {

        private Activity mActivity;
        private List<MainActivity.Section> mSections;
        /**
         * One section adapter per section, so binding a row again reuses the loaded adapter
         * instead of starting another load.
         */
        private Map<MainActivity.Section, MainActivity.SectionDashboardAdapter> mAdapterMap;

        public DashboardAdapter(Activity activity) {
            mActivity = activity;
            mAdapterMap = new HashMap<MainActivity.Section, MainActivity.SectionDashboardAdapter>();
        }

        public void setSections(List<MainActivity.Section> sections) {
            this.mSections = sections;
            notifyDataSetChanged();
        }
        
        public void resetHashmap() {
        	// Replaces the map without unregistering the old adapters, which is why every caller
        	// runs unregisterAllBroadcast first.
        	mAdapterMap = new HashMap<MainActivity.Section, MainActivity.SectionDashboardAdapter>();
        }

        public void stopPendingUpdate() {
            StatusUpdateService.mUpdateDevices.set(false);
        }

        public void unregisterAllBroadcast(){
            Iterator<MainActivity.Section> iterator = mAdapterMap.keySet().iterator();
            while(iterator.hasNext()){
                MainActivity.SectionDashboardAdapter sectionAdapter = mAdapterMap.get(iterator.next());
                sectionAdapter.unRegisterLoadingFinishBroadcast();
            }
        }

        public void registerAllBroadcast(){
            Iterator<MainActivity.Section> iterator = mAdapterMap.keySet().iterator();
            while(iterator.hasNext()){
                MainActivity.SectionDashboardAdapter sectionAdapter = mAdapterMap.get(iterator.next());
                sectionAdapter.registerLoadingFinishBroadcast();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_dashboard, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DashboardAdapter.ViewHolder holder, int position) {

            MainActivity.Section section = mSections.get(position);

            MainActivity.SectionDashboardAdapter adapter = getAdapterForSection(section, mActivity);
            // Called on every bind, including when an adapter is reused from the map.
            adapter.setParentAdapter(this, section);
            holder.setAdapter(adapter);

            // The row title is the section's toString value.
            holder.setName(section.toString());
        }

        private MainActivity.SectionDashboardAdapter getAdapterForSection(MainActivity.Section section, Activity activity) {

            MainActivity.SectionDashboardAdapter adapter = mAdapterMap.get(section);

            if (adapter == null) {
                // Only the first bind of a section gets here. The fragment is set as loading
                // listener before loadData, so the load's callbacks reach onStartLoading and
                // onStopLoading.
                adapter = section.getDashboardAdapter(activity);
                adapter.setLoadingListener(HomeFragment.this);
                adapter.loadData(getLoaderManager(), getFragmentManager());
                mAdapterMap.put(section, adapter);
            }
            return adapter;
        }

        @Override
        public int getItemCount() {
            // Before the first setSections call the list is null, so the dashboard shows no rows.
            return mSections != null ? mSections.size() : 0;
        }

        /**
         * Removing the section from both the map and the list hides its row; a later rebuild that
         * includes it again creates and loads a new adapter.
         */
        public void removeFromParent(MainActivity.Section section) {
            mAdapterMap.remove(section);
            mSections.remove(section);
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mName;
            private RecyclerView mRecyclerView;
            private MainActivity.SectionDashboardAdapter mAdapter;

            public ViewHolder(View itemView) {
                super(itemView);
                mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
                mName = (TextView) itemView.findViewById(R.id.name);
                // Each dashboard row scrolls horizontally inside the vertical dashboard.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            }

            public void setAdapter(MainActivity.SectionDashboardAdapter adapter) {
                mAdapter = adapter;
                mRecyclerView.setAdapter(mAdapter);
            }

            public void setName(String name) {
                mName.setText(name);
            }
        }
    }
}
