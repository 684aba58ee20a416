/*
 * Finds Easylink boxes through a cloud device loader and local network discovery, and merges both
 * sources into one list keyed by MAC address. It connects to the box the user picks, or to the one
 * whose id is saved in preferences. Cloud results and local discovery callbacks both go through
 * onEasylinkDiscovered, which either connects the saved box once or updates the map and rebuilds
 * the adapter. A view switcher shows either the list or a connection page, and the list controls
 * are enabled only on the list page. After a successful connection to a box reached only through
 * the cloud, one of two one-time dialogs may appear before MainActivity opens; a failed connection
 * sends the user back to login.
 */
package com.sollevia.chacondio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.LoginActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.LocalEasylink;
import com.sollevia.chacondio.api.provider.BroadcastDiscovery;
import com.sollevia.chacondio.api.provider.EasylinkDiscovery;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.cloud.loader.GetDevicesLoader;
import com.sollevia.chacondio.cloud.model.GetDeviceResponse;
import com.sollevia.chacondio.cloud.model.RemoteEasylink;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.service.MailService;

import java.util.HashMap;

public class DiscoveryFragment extends Fragment {

    private static final int VIEW_SWITCHER_LIST = 0;
    private static final int VIEW_SWITCHER_CONNECTION = 1;


    /**
     * Holds the views from onCreateView; onDestroyView sets it to null. The methods that touch
     * views check for null, so discovery and loader callbacks arriving without a view only update
     * the map.
     */
    private static class Holder {
        ListView list;
        View emptyView;
        ViewSwitcher viewSwitcher;
        Button connectButton;
        Button rescanButton;
    }

    private Holder mHolder;
    /**
     * Created in onCreate rather than with the view, so the same adapter instance serves each view
     * that onCreateView builds.
     */
    private ArrayAdapter<Easylink> mDevicesAdapter;

    private static final int GET_DEVICES_LOADER_ID = 0;

    private EasylinkDiscovery mEasylinkDiscovery;
    /**
     * Every box seen so far, keyed by MAC address, so the same box reported by the cloud and by
     * the LAN is one entry; the adapter rows are rebuilt from its values.
     */
    private HashMap<String, Easylink> mMap;
    /**
     * The box whose id matches the saved one; it is set on the first match so it is connected only
     * once, and the connect button falls back to it when no row is checked.
     */
    private Easylink mEasylinkFromConfig;

    private String HALLOWEEN_ORANGE = "#FF7F27";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the logout item.
        setHasOptionsMenu(true);

        mMap = new HashMap<>();
        mDevicesAdapter = new ArrayAdapter<Easylink>(getActivity(), R.layout.item_easylink);

        // setup local Easylink discovery
        mEasylinkDiscovery = new EasylinkDiscovery(getActivity(), new BroadcastDiscovery.Listener<LocalEasylink>() {
            @Override
            public void onDiscoveryStarted() {
            }

            @Override
            public void onDeviceDiscovered(LocalEasylink easylink) {
                onEasylinkDiscovered(easylink);
            }

            @Override
            public void onDiscoveryStopped() {
            }
        });
    }

    private void onEasylinkDiscovered(Easylink easylink) {

        String id = PreferencesHelper.getEasylinkId(getActivity());
        // The saved box is connected and never added to the map, so it never shows as a row; local
        // discovery is stopped once it has been found.
        if (id != null && easylink.getId().equals(id)) {

            // connect easylink, once: the LAN and the cloud may both report it
            if (mEasylinkFromConfig == null) {
                mEasylinkFromConfig = easylink;
                easylinkConnection(easylink);
            }
            mEasylinkDiscovery.stopDiscovery();
        } else {

            // A MAC already in the map is merged rather than added. A local report replaces an
            // earlier local one, or copies its host into an earlier cloud entry's local_ip. A
            // cloud report takes the host of an earlier local entry and replaces it, or replaces
            // an earlier cloud one. A cloud entry is therefore kept, carrying a local address once
            // the LAN has seen the box.
            Easylink knownEasylink = mMap.get(easylink.getMacAddress());

            if (knownEasylink != null) {
                if (easylink instanceof LocalEasylink) {
                    if (knownEasylink instanceof LocalEasylink) {
                        mMap.put(easylink.getMacAddress(), easylink);
                    } else if (knownEasylink instanceof RemoteEasylink) {
                        RemoteEasylink remoteEasylink = (RemoteEasylink) knownEasylink;
                        // Uri.getHost keeps only the host part of the local server address,
                        // dropping scheme, port and path.
                        remoteEasylink.local_ip = Uri.parse(easylink.getLocalServerAddress()).getHost();
                    }
                } else if (easylink instanceof RemoteEasylink) {
                    if (knownEasylink instanceof LocalEasylink) {
                        RemoteEasylink remoteEasylink = (RemoteEasylink) easylink;
                        remoteEasylink.local_ip = Uri.parse(knownEasylink.getLocalServerAddress()).getHost();
                        mMap.put(easylink.getMacAddress(), easylink);
                    } else if (knownEasylink instanceof RemoteEasylink) {
                        mMap.put(easylink.getMacAddress(), easylink);
                    }
                }

            } else {
                // A new MAC also turns display on, which matters after a forced rescan turned it
                // off.
                mMap.put(easylink.getMacAddress(), easylink);
                setDisplayResults(true);
            }

            refreshAdapter();
        }
    }

    /**
     * Whether the adapter lists the map at all; scan(true) turns it off before clearing, and a new
     * MAC or a cloud response with boxes turns it back on.
     */
    private boolean mDisplayResults = false;

    private void setDisplayResults(boolean value) {
        // The list is rebuilt only on a real change, so repeated calls with the same value do
        // nothing.
        if (mDisplayResults != value) {
            mDisplayResults = value;
            refreshAdapter();
        }
    }

    private void clearDevices() {
        mMap.clear();
        refreshAdapter();
    }

    private void refreshAdapter() {
        // Rows may move or go, so the check follows the checked box (by MAC), not its position.
        Easylink checked = null;
        // The checked box is remembered and the choice cleared before rebuilding, since the old
        // position may point at a different row afterwards; -1 means no row is checked.
        if (mHolder != null && mHolder.list.getCheckedItemPosition() > -1) {
            checked = mDevicesAdapter.getItem(mHolder.list.getCheckedItemPosition());
            mHolder.list.clearChoices();
        }
        mDevicesAdapter.clear();
        if (mDisplayResults) {
            // HashMap values have no fixed order, which is why the check is restored by MAC below
            // rather than by position.
            mDevicesAdapter.addAll(mMap.values());
        }
        // The loop runs only when a row was checked, which also means mHolder was non-null; the
        // row with the same MAC is checked again, or none if that box is no longer listed.
        for (int i = 0; checked != null && i < mDevicesAdapter.getCount(); i++) {
            if (mDevicesAdapter.getItem(i).getMacAddress().equals(checked.getMacAddress())) {
                mHolder.list.setItemChecked(i, true);
            }
        }
    }

    private void setDisplayedChild(int child) {
        // Controls are enabled only on the list page, so during a connection the list, connect and
        // rescan buttons cannot start another one.
        setControlsEnabled(child == VIEW_SWITCHER_LIST);
        if (mHolder != null) {
            mHolder.viewSwitcher.setDisplayedChild(child);
        }
    }

    private void setControlsEnabled(boolean value) {
        if (mHolder != null) {
            mHolder.list.setEnabled(value);
            mHolder.connectButton.setEnabled(value);
            mHolder.rescanButton.setEnabled(value);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discovery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_logout:
                LogoutConfirmationDialogFragment.showNewInstance(getFragmentManager());
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On creation the scan is not forced: initLoader reuses an existing loader and its last
        // result if there is one, as after a configuration change, while local discovery restarts
        // each time.
        scan(false);
    }

    /**
     * Scan for easylinks, using both cloud and local discovery services.
     */
    public void scan(boolean forceReload) {

        // A forced scan empties the list first, and restartLoader drops the old loader so cloud
        // results are fetched again.
        if (forceReload) {
            // clear previous easylinks & devices
            setDisplayResults(false);
            clearDevices();

            // fire loader (restart)
            getLoaderManager().restartLoader(GET_DEVICES_LOADER_ID, null, mGetDevicesLoaderCallbacks);
        } else {
            // fire loader (init)
            getLoaderManager().initLoader(GET_DEVICES_LOADER_ID, null, mGetDevicesLoaderCallbacks);
        }

        // restart local discovery
        mEasylinkDiscovery.restartDiscovery();
    }


    private LoaderManager.LoaderCallbacks<GetDeviceResponse> mGetDevicesLoaderCallbacks = new LoaderManager.LoaderCallbacks<GetDeviceResponse>() {
        @Override
        public Loader<GetDeviceResponse> onCreateLoader(int id, Bundle args) {
            return new GetDevicesLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<GetDeviceResponse> loader, GetDeviceResponse response) {
            // handle success/failure depending on response
            if(response != null) {
                // On success each cloud box goes through onEasylinkDiscovered just like a local
                // one, so the two sources merge and the saved box can be connected from either.
                if (response.error == null) {
                    if (response.boxes != null) {
                        setDisplayResults(true);
                        for (Easylink easylink : response.boxes) {
                            onEasylinkDiscovered(easylink);
                        }
                    }
                } else if(response.code == 401 || response.code == 500) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            } else {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }


        }

        @Override
        public void onLoaderReset(Loader<GetDeviceResponse> loader) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mHolder = new Holder();

        View root = inflater.inflate(R.layout.fragment_discovery, container, false);
        mHolder.list = (ListView) root.findViewById(R.id.easylink_list);
        mHolder.emptyView = root.findViewById(android.R.id.empty);
        mHolder.list.setEmptyView(mHolder.emptyView);
        mHolder.viewSwitcher = (ViewSwitcher) root.findViewById(R.id.view_switcher);
        mHolder.connectButton = (Button) root.findViewById(R.id.connect);
        mHolder.rescanButton = (Button) root.findViewById(R.id.rescan);

        mHolder.list.setAdapter(mDevicesAdapter);
        mHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mHolder.connectButton.setEnabled(true);
            }
        });
        mHolder.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press shows the box's info text and returns true, so the press is consumed
                // and does not also act as a click.
                Easylink easylink = mDevicesAdapter.getItem(position);
                android.widget.Toast.makeText(getActivity(), easylink.getInfo(), android.widget.Toast.LENGTH_LONG).show();

                return true;
            }
        });

        mHolder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked row wins; with none, the saved box found by discovery is used, and
                // with neither the click does nothing.
                final int id = mHolder.list.getCheckedItemPosition();
                Easylink easylink = null;
                if (id > -1) {
                    easylink = mDevicesAdapter.getItem(id);
                } else if (mEasylinkFromConfig != null) {
                    easylink = mEasylinkFromConfig;
                }

                if (easylink != null && mHolder != null)
                    easylinkConnection(easylink);
            }
        });

        mHolder.rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(true);
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHolder = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local discovery runs only while the fragment is resumed, matching the stop in onPause.
        mEasylinkDiscovery.startDiscovery();

    }

    @Override
    public void onPause() {
        super.onPause();
        mEasylinkDiscovery.stopDiscovery();
    }

    private void easylinkConnection(final Easylink easylink) {
        // switch view (connection in progress)
        setDisplayedChild(VIEW_SWITCHER_CONNECTION);

        // The stored cloud tokens and URL choice are copied into EasylinkProvider's static fields
        // before connecting, since setEasylink is called right after with no tokens passed.
        EasylinkProvider.accessToken = PreferencesHelper.getCloudToken(getContext());
        EasylinkProvider.refreshToken = PreferencesHelper.getRefreshToken(getContext());
        EasylinkProvider.isOldURL = PreferencesHelper.isOldURL(getContext());
        EasylinkProvider.setEasylink(getActivity(), getFragmentManager(), easylink, new EasylinkProvider.EasylinkConnectionCallback() {
            @Override
            public void onSuccess(Easylink easylink, String easylinkPin) {
                PreferencesHelper.setEasylinkId(getActivity(), easylink.getId());
                String localIp = easylink.getLocalServerAddress();
                // With no local server address the box is treated as a RemoteEasylink and its
                // firmware version is checked.
                if(localIp == null){
                    String firmwareVersion = ((RemoteEasylink) easylink).getFirmwareVersion();
                    boolean isMinimalVersion = false;

                    if(firmwareVersion != null) {
                        // The firmware text is cut at the first ';' and split on dots, and the
                        // first three numbers are compared with 2.2.0 from the left, where the
                        // first part that differs decides. For example, "2.1.5;x" matches on 2 and
                        // then has 1 < 2, so it is below the minimum, while "2.2.0" or "3.0.1" is
                        // not.
                        firmwareVersion = firmwareVersion.substring(0, firmwareVersion.indexOf(";"));

                        String[] values = firmwareVersion.split("\\.");

                        int[] minimalVersion = {2, 2, 0};
                        for (int i = 0; i < 3; i++) {
                            int part = Integer.parseInt(values[i]);
                            if (part != minimalVersion[i]) {
                                isMinimalVersion = part < minimalVersion[i];
                                break;
                            }
                        }
                    }
                    // The first-time flag is cleared before either dialog is shown, so once one of
                    // them appears neither shows again while the flag stays false.
                    if(isMinimalVersion && PreferencesHelper.isFirstTimeVersionCheck(getActivity())){
                        PreferencesHelper.setFirstTimeVersionCheck(getActivity(), false);
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.update_first_page);
                        builder.setMessage(R.string.update_first_text);
                        // Update opens the info link without going on to MainActivity, while the
                        // later choice goes straight to MainActivity.
                        builder.setPositiveButton(R.string.update_alert_update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.update_infos_link)));
                                startActivity(browserIntent);
                            }
                        });
                        builder.setNegativeButton(R.string.update_alert_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        });



                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else if (PreferencesHelper.isOldURL(getActivity()) && PreferencesHelper.isFirstTimeVersionCheck(getActivity())) {
                        PreferencesHelper.setFirstTimeVersionCheck(getActivity(), false);
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.beta_testeur_title);
                        builder.setMessage(R.string.beta_testeur_text);
                        builder.setPositiveButton(R.string.beta_testeur_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String mailTextBody = "<h1>MAC address</h1><p>" + easylink.getMacAddress() + "</p><h1>Login</h1><p>"+ PreferencesHelper.getLogin(getContext()) +"</p>";
                                        MailService mailer = new MailService("beta.feedback@mail.example", "Subject", "TextBody", mailTextBody);
                                        try {
                                            mailer.send();
                                            startActivity(new Intent(getActivity(), MainActivity.class));
                                            getActivity().finish();
                                        }catch (Exception e){
                                            System.out.println("SLR - Mail sending error => " + e.getMessage());
                                            startActivity(new Intent(getActivity(), MainActivity.class));
                                            getActivity().finish();
                                        }
                                    }

                                })).start();
                            }
                        });
                        builder.setNegativeButton(R.string.beta_testeur_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        });



                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else {
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }

                }
                else {
                    // A box with a local address skips both checks and opens MainActivity
                    // directly.
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }

            }

            @Override
            public void onFailure(Easylink easylink) {
                // On failure the list page and its controls come back, a short message names the
                // box, and the user is then sent to login.
                setDisplayedChild(VIEW_SWITCHER_LIST);
                android.widget.Toast.makeText(getActivity(), getString(R.string.easylink_connection_error2, easylink.getName()), android.widget.Toast.LENGTH_SHORT)
                        .show();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        });
    }
}
