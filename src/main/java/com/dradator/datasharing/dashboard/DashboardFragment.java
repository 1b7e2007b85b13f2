/*
 * Shows the tethering dashboard: it binds to TetherService, registers a callback with it, and
 * turns the service's events into the stats pages, the interface buttons and the client lists. The
 * binder callbacks post their view work to a main-looper handler. tetherState, tetherStats and
 * statsTimestamp are shared with those callbacks, and the statsRunnable tick reads them under a
 * lock. Call order matters: onCreate binds the service, onCreateView finds the views, and
 * onActivityCreated builds the three DataUsageFragment pages and the pager adapter. Stats updates
 * are dropped until the pages exist. onDestroy cancels every handler task, unregisters the
 * callback and unbinds.
 */
package com.dradator.datasharing.dashboard;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.providers.ClientStat;
import com.dradator.datasharing.telephony.SimInfo;
import com.dradator.datasharing.tether.TetherAggregatedStats;
import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.tether.TetherEventsCallback;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.tether.TetherServiceApi;
import com.dradator.datasharing.tether.TetherStatus;
import com.dradator.datasharing.ui.ClientDeviceAdapter;
import com.dradator.datasharing.ui.ClingDialogFragment;
import com.dradator.datasharing.ui.LastSessionsAdapter;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.SimIconRenderer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.pixelcan.inkpageindicator.InkPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Three of the implemented listeners feed the screen. App bar offset changes scale the stats pager
 * and swap the titles. Clicks on the floating buttons start or stop tethering. Billing status
 * changes arrive through onStatusChanged and decide whether the SIM icon is shown.
 */
public class DashboardFragment extends BaseFragment
        implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, BillingManager.PurchaseListener {

    private static final String TAG = "DashboardFragment";

    // All stats
    private static final int[] statsTypes = {
            0,
            1,
            2
    };

    /**
     * Delay in milliseconds (15 s) before refreshRunnable rebinds the service. It is posted once
     * from onCreate. onServiceConnected and onDestroy both remove it, so it only fires if no
     * connection has arrived by then.
     */
    private static final long REFRESH_INTERVAL = 15000L;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton wifiFab;
    private FloatingActionButton usbFab;
    private FloatingActionButton btFab;
    private FloatingActionButton tetherOffFab;
    private ViewPager statsPager;
    private InkPageIndicator pageIndicator;

    /**
     * Null before the first connection and again after a disconnect. setupFabMenu, onResume,
     * onDestroy and notifyClientUpdated check it for null before use.
     */
    private TetherServiceApi tetherService;
    /**
     * Holds the result of the latest bindService call. onDestroy unbinds only when this is true.
     */
    private boolean serviceBound;

    private View rootView;
    private AppBarLayout wheelFrame;
    private View coordinatorLayout;
    private View devicesFrame;
    /**
     * scrollRange and wheelHeight are captured lazily on the first onOffsetChanged call. They stay
     * at zero until the app bar reports a non-zero scroll range.
     */
    private int scrollRange;
    private int wheelHeight;
    private ImageView simCardIcon;
    private View loadingView;
    /**
     * Connecting wraps the binder, sets up the floating menu and registers tetherCallback.
     * Disconnecting hides the menu, clears the cached state and schedules a rebind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A connection has arrived, so the delayed rebind scheduled from onCreate is no longer
            // needed.
            handler.removeCallbacks(refreshRunnable);
            tetherService = TetherServiceApi.Stub.asInterface(iBinder);
            setupFabMenu();
            try {
                // Every interface, usage, client and stats event below reaches this fragment
                // through this registration. If it fails, none of them arrive.
                tetherService.registerCallback(tetherCallback);
            } catch (RemoteException e) {
                // The failure path touches views, so it runs through the main-looper handler. It
                // closes and hides the menu and shows the error snackbar.
                handler.post(new Runnable() {
					@Override
                    public void run() {
                        tetherActive = false;
                        fabMenu.close(true);
                        fabMenu.hideMenu(true);
                        showErrorResource(
                                R.string.msg_not_registered_callback,
                                "Failed to register callback. Stats and operations won't be available.",
                                null);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Closes the menu, hides its button and greys it, so nothing can be tapped while no
            // service is available.
            setFabMenuState(true);
            tetherService = null;
            tetherState = null;
            tetherStats = null;
            // Checked so that the unbind in onDestroy does not lead to a fresh bind.
            if (!destroyed) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms after the disconnect. The new connection passes through
                        // onServiceConnected again, which re-registers the callback.
                        bindTetherService();
                    }
                }, 500L);
            }
        }
    };

    private TextView statsTypeTitle;
    private TextView lastSessionsTitle;
    /**
     * Records which of the two titles is showing. onOffsetChanged then fades them only when the
     * collapse crosses 70 %, not on every offset event.
     */
    private boolean titlesHidden;
    private DataUsageFragment[] fragments;
    private ClientDeviceAdapter devicesAdapter;
    private LastSessionsAdapter sessionsAdapter;
    /**
     * Set when the user taps an interface button. updateStatsRunnable reads it to choose an 800 ms
     * colour animation over an instant change, then resets it.
     */
    private boolean userToggled;
    private boolean tetherActive;
    /**
     * updateStatsRunnable and the refused-operation paths set this to false. The delayed task in
     * showErrorMessage shows the menu again only while it is false.
     */
    private boolean stateUnknown;
    /**
     * The bundle passed to onRestoreState, in the layout built by getExtraState. onCreateView,
     * onActivityCreated and initFragments read the page index and client lists from it.
     */
    private Bundle savedState;
    private StatsPagerAdapter pagerAdapter;

    /**
     * Serves a fixed array of prebuilt pages. getItem never creates a fragment, so the array must
     * be filled (by initFragments) before the adapter is set on the pager.
     */
    private static class StatsPagerAdapter extends FragmentPagerAdapter {
        private final FragmentManager fragmentManager;
        private final DataUsageFragment[] fragments;

        StatsPagerAdapter(FragmentManager fm, DataUsageFragment[] fragments) {
            super(fm);
            fragmentManager = fm;
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // position is always below getCount(), so it indexes the array directly.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        /**
         * Removes every page in one transaction, last page first. It is called from onDestroy.
         */
        void destroyFragments() {
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction()
                    .setReorderingAllowed(false);

            for (int i = fragments.length - 1; i >= 0; i--) {
                transaction.remove(fragments[i]);
            }

            try {
                // Teardown may run after the manager has saved state, so the commit allows state
                // loss and any IllegalStateException is ignored.
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException ignore) {
            }
        }
    }

    /**
     * Keeps the stats title and the background colour in step with the pager. While the user drags
     * between pages, the colour is blended between the two pages' colours.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The title array is indexed by page position, so its order must match statsTypes.
            statsTypeTitle.setText(
                    getResources().getStringArray(R.array.stats_type_titles)[position]);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The colour array is chosen by the dark-theme preference on every scroll frame, so a
            // theme change is picked up without rebuilding the listener.
            int[] colors = getResources().getIntArray(
                    AppPreferences.isAppDarkTheme(getContext()) ?
                            R.array.stats_type_colors_dark : R.array.stats_type_colors);

            // Blends toward the next page's colour by positionOffset. For example, position 0 with
            // offset 0.5 gives the colour halfway between colors[0] and colors[1].
            if (position < colors.length - 1) {
                int newColor = AndroidHelper.interpolateArgb(
                        positionOffset, colors[position],
                        colors[position + 1]);

                statsPager.setBackgroundColor(newColor);
                // devicesFrame exists only in landscape; in portrait it is null and skipped.
                if (devicesFrame != null) {
                    devicesFrame.setBackgroundColor(newColor);
                }
                coordinatorLayout.setBackgroundColor(newColor);
                wheelFrame.setBackgroundColor(newColor);

            } else {
                statsPager.setBackgroundColor(colors[colors.length - 1]);
                if (devicesFrame != null) {
                    devicesFrame.setBackgroundColor(colors[colors.length - 1]);
                }
                coordinatorLayout.setBackgroundColor(colors[colors.length - 1]);
                wheelFrame.setBackgroundColor(colors[colors.length - 1]);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // We are not interested in this event
        }
    };

    // Tether interfaces we care about.
    private final Object lock = new Object();
    /**
     * Filled by onInterfacesChanged. updateTetherState reads indices 0, 1 and 2 in the same order
     * as its USB, WiFi and Bluetooth buttons to enable or disable them.
     */
    private final boolean[] ifaceAvailable = new boolean[TetherManager.ifaceTypes.length];

    // Tether state
    private TetherStatus tetherState;
    /**
     * The latest aggregate stats from the service. statsRunnable extrapolates the displayed times
     * from this value.
     */
    private TetherAggregatedStats tetherStats;
    /**
     * Wall-clock time at which tetherStats arrived. statsRunnable adds the time passed since then.
     */
    private long statsTimestamp;

    // Last sessions and connected devices
    private ArrayList<TetherClient> activeClients = new ArrayList<>();
    /**
     * activeClients and inactiveClients mirror what the devices adapter shows. getExtraState saves
     * them, and onCreateView restores them.
     */
    private ArrayList<TetherClient> inactiveClients = new ArrayList<>();

    // Various
    private BillingManager provider;
    private boolean attached;
    private boolean destroyed;

    /**
     * Every binder callback posts to this main-looper handler before touching views. Because all
     * the runnables are scheduled here, removeCallbacks in onDestroy can cancel them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            bindTetherService();
        }
    };

    /**
     * Called from both onServiceConnected and onActivityCreated. Whichever runs second finds both
     * the service and the views present; the first one returns early. It shows the menu button,
     * sets its colours and animations, and tags each interface button with whether the service
     * supports that interface.
     */
    private void setupFabMenu() {
        Context context = getContext();
        if (getActivity() == null || tetherService == null || fabMenu == null) {
            // Might be caused by late callback
            return;
        }

        fabMenu.close(false);
        fabMenu.showMenuButton(true);
        fabMenu.setMenuButtonColorNormalResId(R.color.pink_A200);
        fabMenu.setMenuButtonColorPressedResId(R.color.pink_A100);
        fabMenu.setMenuButtonShowAnimation(
                AnimationUtils.loadAnimation(context, R.anim.fab_show_animation));
        fabMenu.setMenuButtonHideAnimation(
                AnimationUtils.loadAnimation(context, R.anim.fab_hide_animation));

        // Some of the following might fail with DeadObjectException
        try {
            usbFab.setColorDisabledResId(R.color.grey_700);
            // The fab_tag_enabled tag is what onTetherToggle reads to decide between a start/stop
            // call and the "tether unavailable" message. The USB button is tagged with flag 1,
            // WiFi with 2 and Bluetooth with 4.
            usbFab.setTag(R.id.fab_tag_enabled, tetherService.isIfaceSupported(1));
        } catch (RemoteException ignored) {
        }

        // Each query sits in its own try block, so one failing remote call does not skip tagging
        // the other buttons.
        try {
            wifiFab.setColorDisabledResId(R.color.grey_700);
            wifiFab.setTag(R.id.fab_tag_enabled, tetherService.isIfaceSupported(2));
        } catch (RemoteException ignored) {
        }

        try {
            btFab.setColorDisabledResId(R.color.grey_700);
            btFab.setTag(R.id.fab_tag_enabled, tetherService.isIfaceSupported(4));
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Posted 350 ms after each usage update. It recomputes tetherActive, refreshes the buttons for
     * the active interfaces and recolours the page text: animated when the user caused the change,
     * instant otherwise.
     */
    private final Runnable updateStatsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() == null) {
                // We are detached
                return;
            }

            // Fresh state has arrived from the service, so the delayed menu re-show in
            // showErrorMessage is allowed again.
            stateUnknown = false;

            if (tetherState != null) {
                tetherActive = tetherState.isAnyActive();
                updateTetherState(tetherState.getActiveInterfaces());
            } else {
                tetherActive = false;
                updateTetherState(0);
            }

            // animateColors also ends the loading pulse that onTetherToggle or stopAllTethering
            // started.
            animateColors(tetherActive, userToggled);
            userToggled = false;
        }
    };

    /**
     * Redraws the stats once a second while tethering is active. It extrapolates times from the
     * last service update so the clocks keep moving between updates.
     */
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {

            TetherStatus state;
            TetherAggregatedStats stats = null;
            // State and stats are read together under the lock, so the tick never pairs a new
            // state with stats from the binder thread that the lock is in the middle of changing.
            synchronized (lock) {
                state = tetherState;
                TetherAggregatedStats cachedStats = tetherStats;
                if (cachedStats != null) {
                    stats = new TetherAggregatedStats(tetherStats);
                    // Each time is recomputed from the received values plus the total elapsed
                    // time, so ticks do not add onto each other. Example: a session totalTime of
                    // 60000 ms received at T and drawn at T + 3000 shows 63000 ms.
                    long timePassed = System.currentTimeMillis() - statsTimestamp;
                    stats.session.totalTime = cachedStats.session.totalTime + timePassed;
                    stats.day.totalTime= cachedStats.day.totalTime + timePassed;
                    stats.cycle.totalTime = cachedStats.cycle.totalTime + timePassed;
                }
            }

            // We draw without a delay
            updateStatsView(stats);

            // The tick reschedules itself only while some interface is active. Once tethering
            // stops, the chain ends.
            if (state != null && state.isAnyActive()) {
                handler.postDelayed(statsRunnable, 1000);
            }
        }
    };

    /**
     * Callbacks from the tether service
     */
    private final TetherEventsCallback.Stub tetherCallback =
            new TetherEventsCallback.Stub() {

                // Interface statuses

                @Override
                public void onInterfacesChanged(boolean[] available) {
                    // Fills the fixed-size array; the number of entries copied is the length of
                    // the incoming array. The buttons are then refreshed on the main thread.
                    System.arraycopy(available, 0, ifaceAvailable, 0, available.length);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the active-interface mask, not the availability array. The
                            // availability array is read inside updateTetherState when it enables
                            // buttons.
                            updateTetherState(tetherState != null ? tetherState.getActiveInterfaces() : 0);
                        }
                    });
                }

                @Override
                public void onUsageUpdated(TetherStatus status) throws RemoteException {

                    // When tethering is inactive the stats are cleared under the lock, so
                    // statsRunnable stops extrapolating from an old session.
                    synchronized (lock) {
                        tetherState = status;
                        if (tetherState == null || !tetherState.isAnyActive()) {
                            tetherStats = null;
                        }
                    }

                    // Cancels any pending tick first, so at most one chain of statsRunnable is
                    // scheduled by this path.
                    handler.removeCallbacks(statsRunnable);
                    // When tethering is off, the final stats are fetched from the service on the
                    // callback thread and drawn once. When it is on, the one-second tick starts.
                    if (!status.isAnyActive()) {

                        // Not tethering: fetch the last stats from the service.

                        tetherStats = tetherService.getStats();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateStatsView(tetherStats);
                            }
                        });
                    } else {
                        handler.postDelayed(statsRunnable, 1000);
                    }

                    // Refresh the tether state shortly after.

                    handler.removeCallbacks(updateStatsRunnable);
                    // Rapid usage updates collapse into one state refresh, run 350 ms after the
                    // last of them.
                    handler.postDelayed(updateStatsRunnable, 350);
                }

                // Notifications

                @Override
                public void onStateChanged(int count, final int type) {
                    // Only the type value is used; it picks the SIM icon. count is ignored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (simCardIcon != null && getContext() != null) {
                                simCardIcon.setImageDrawable(SimIconRenderer.getSimIcon(getContext(), type));
                            }
                        }
                    });
                }

                @Override
                public void onClientsChanged(final List<TetherClient> clients) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Views or the adapter may be gone by the time this posted task runs,
                            // so the update is skipped.
                            if (getContext() == null || devicesAdapter == null) {
                                // device has been rotated most likely or detached
                                return;
                            }

                            // buildClientList reads the stored client records, leaving out hidden
                            // ones and sorting newest first.
                            final List<TetherClient> inactive =
                                    buildClientList();
                            // The first client list replaces the loading indicator.
                            loadingView.setVisibility(View.GONE);
                            devicesAdapter.updateDevices(clients, inactive);

                            // The 30-second row refresh runs only while at least one list has
                            // entries. When both are empty it is cancelled.
                            if (!clients.isEmpty() || !inactive.isEmpty()) {
                                handler.postDelayed(periodicRefresh, 30 * 1000);
                            } else {
                                handler.removeCallbacks(periodicRefresh);
                            }

                            // Copies are kept so getExtraState can hand them back after a rotation.
                            activeClients.clear();
                            inactiveClients.clear();
                            activeClients.addAll(clients);
                            inactiveClients.addAll(inactive);
                        }
                    });
                }

                @Override
                public void onStatsUpdated(TetherAggregatedStats stats) {
                    // The timestamp is taken under the same lock as the stats, because
                    // statsRunnable measures elapsed time from it.
                    synchronized (lock) {
                        tetherStats = stats;
                        statsTimestamp = System.currentTimeMillis();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStatsView(tetherStats);
                        }
                    });
                }

                @Override
                public void onErrorReported(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The service's text is shown as the user label. No log message or
                            // throwable is passed, so nothing is logged.
                            showErrorMessage(message, null, null);
                        }
                    });
                }
            };

    /**
     * Rebinds the device rows every 30 s and reschedules itself for as long as the adapter exists.
     * It is stopped by onClientsChanged when the lists are empty and by onDestroy.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            if (devicesAdapter != null) {
                devicesAdapter.notifyDataSetChanged();
                handler.postDelayed(periodicRefresh, 30 * 1000);
            }
        }
    };

    public DashboardFragment() {
        // The first argument is the layout that BaseFragment inflates in onCreateView.
        super(R.layout.fragment_dashboard, 0);
    }

    /**
     * Runs for billing status changes and at the end of both onCreateView and onActivityCreated. A
     * licensed user with more than one SIM gets the SIM icon and the SIM column in the sessions
     * list; otherwise both are hidden.
     */
    @Override
    public void onStatusChanged() {

        // provider is first set in onActivityCreated, so the first call from onCreateView returns
        // here. The one at the end of onActivityCreated applies the status.
        if (provider == null || getActivity() == null || simCardIcon == null) {
            return;
        }

        boolean premiumUser = provider.checkLicense();
        if (premiumUser && SimInfo.getInstance().getSimCount() > 1) {
            simCardIcon.setVisibility(View.VISIBLE);
            if (sessionsAdapter != null) {
                sessionsAdapter.setShowSim(true);
                // The adapter refresh is posted rather than run directly, so it runs after the
                // current layout pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sessionsAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            simCardIcon.setVisibility(View.GONE);
            if (sessionsAdapter != null) {
                sessionsAdapter.setShowSim(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sessionsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public String getTitle() {
        // The title is the log tag string itself.
        return TAG;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // showErrorMessage shows a snackbar only while this flag is set.
        this.attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attached = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();

        // Read before inflation. The orientation decides whether the side devices frame exists,
        // which changes the colour and resize behaviour.
        int orientation = getResources().getConfiguration().orientation;
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {
            // Menu
            fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab);

            // Menu items
            wifiFab = (FloatingActionButton) rootView.findViewById(R.id.fab_menu_wifi);
            btFab = (FloatingActionButton) rootView.findViewById(R.id.fab_menu_bt);
            usbFab = (FloatingActionButton) rootView.findViewById(R.id.fab_menu_usb);
            tetherOffFab = (FloatingActionButton) rootView.findViewById(R.id.fab_menu_tether_off);
            wifiFab.setOnClickListener(this);
            btFab.setOnClickListener(this);
            usbFab.setOnClickListener(this);
            tetherOffFab.setOnClickListener(this);

            // The menu stays hidden until a service connection runs setupFabMenu, so no button can
            // act without a service.
            setFabMenuState(false);

            wheelFrame = (AppBarLayout) rootView.findViewById(R.id.wheel_frame);
            wheelFrame.addOnOffsetChangedListener(this);

            coordinatorLayout = rootView.findViewById(R.id.coordinator_layout);
            // devicesFrame is null in portrait. onOffsetChanged relies on that to resize the
            // coordinator instead.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                devicesFrame = rootView.findViewById(R.id.devices_frame);
            }

            simCardIcon = (ImageView) rootView.findViewById(R.id.sim_card);
            statsTypeTitle = (TextView) rootView.findViewById(R.id.stats_type);
            lastSessionsTitle = (TextView) rootView.findViewById(R.id.last_sessions_title);
            statsPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            // We have a single pager up to 3 items.
            // So set that it will always keep all fragments alive.
            statsPager.setOffscreenPageLimit(statsTypes.length);
            statsPager.addOnPageChangeListener(pageChangeListener);

            // Select screen
            int position = 0;
            // The saved bundle takes priority over the creation arguments. With neither, the first
            // page is used.
            if (savedState != null) {
                position = savedState.getInt("statsType");
            } else if (getArguments() != null) {
                position = getArguments().getInt("statsType");
            }

            statsPager.setCurrentItem(position);
            // Called by hand so the title matches the chosen page now, before the pager has an
            // adapter to report a selection.
            pageChangeListener.onPageSelected(position);

            pageIndicator = (InkPageIndicator) rootView.findViewById(R.id.page_indicator);

            loadingView = rootView.findViewById(R.id.loading);

            // Setup devices recycler view
            RecyclerView devices = (RecyclerView) rootView.findViewById(R.id.devices);
            devices.setLayoutManager(new LinearLayoutManager(context));
            devices.setHasFixedSize(true);
            devicesAdapter = new ClientDeviceAdapter(context);
            // With restored lists, the devices appear at once and the loading indicator is hidden
            // instead of waiting for the service.
            if (savedState != null) {
                // We have restored state.
                loadingView.setVisibility(View.GONE);

                // These keys are written by getExtraState, which always stores both lists.
                activeClients = savedState.getParcelableArrayList("active");
                inactiveClients = savedState.getParcelableArrayList("inactive");
                devicesAdapter.updateDevices(activeClients, inactiveClients);
            }
            // Only full data-set changes are observed. Those come from updateDevices or
            // notifyDataSetChanged, and each one re-checks the empty placeholder.
            devicesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    super.onChanged();
                    updateDevicesEmptyState();
                }
            });
            devices.setAdapter(devicesAdapter);
            // Opens the client's log screen in the activity's content frame in place of the
            // dashboard. On Lollipop and later, the explode transition is used as both this
            // fragment's exit and the detail's enter transition.
            devicesAdapter.setClickListener(new ClientDeviceAdapter.ItemClickListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onItemClick(View v, int position) {
                    if (getActivity() != null) {
                        ClientLogFragment clientDetailFragment =
                                ClientLogFragment.newInstance(devicesAdapter.getTetherDevice(position));
                        // The detail fragment receives the current page and client lists as built
                        // by getExtraState.
                        clientDetailFragment.setSavedState(getExtraState());
                        if (AndroidHelper.isLollipopOrLater()) {
                            Transition slide = TransitionInflater.from(context).inflateTransition(
                                    android.R.transition.explode);
                            setExitTransition(slide);
                            clientDetailFragment.setEnterTransition(slide);
                        }

                        // Perform the fragment transaction
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm
                                .beginTransaction()
                                .setReorderingAllowed(false);

                        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(
                                "current_fragment");
                        if (currentFragment != null) {
                            ft.remove(currentFragment);
                        }
    
                        // The transaction may run after state is saved, so it allows state loss.
                        ft.replace(R.id.content_frame, clientDetailFragment, "current_fragment")
                          .show(clientDetailFragment)
                          .commitAllowingStateLoss();
                    }
                }
            });

            // A long press opens the activity context menu for the row.
            // setContextMenuListener(this) makes onCreateContextMenu here build it.
            devicesAdapter.setLongClickListener(new ClientDeviceAdapter.ItemLongClickListener() {
                @Override
                public void onItemLongClick(View v, int position) {
                    if (getActivity() != null && v != null) {
                        getActivity().openContextMenu(v);
                    }
                }
            });
            devicesAdapter.setContextMenuListener(this);

            // The sessions list toggles itself and its placeholder through
            // updateSessionsEmptyState whenever the adapter reports a full change.
            RecyclerView sessions = (RecyclerView) rootView.findViewById(R.id.last_sessions);
            sessions.setLayoutManager(new LinearLayoutManager(context));
            sessions.setHasFixedSize(true);
            sessionsAdapter = new LastSessionsAdapter(context);
            sessionsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateSessionsEmptyState();
                }
            });
            sessions.setAdapter(sessionsAdapter);
            onStatusChanged();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the SIM icon and ask the service for the clients.
        if (simCardIcon != null && getContext() != null) {
            // The icon reflects the data SIM slot at the time of resuming. Later changes arrive
            // through onStateChanged.
            simCardIcon.setImageDrawable(SimIconRenderer.getSimIcon(getContext(), SimInfo
                    .getInstance().getDataSimSlot(getContext())));
        }
        if (tetherService != null) {
            try {
                // Any remote failure here is ignored. The list then stays as it was until the next
                // client event.
                tetherService.performAction(4);
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Removes any earlier fragment tagged "dialog", then shows a fresh cling dialog under the same
     * tag.
     */
    public void showDialog() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm
                .beginTransaction()
                .setReorderingAllowed(false);

        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.commit();
        ClingDialogFragment.newInstance().show(getChildFragmentManager(), "dialog");
    }

    /**
     * Order matters here: the pages must exist before the adapter is created, and the adapter must
     * be set before a page can be selected.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the service connected before the views existed, its setupFabMenu call returned early.
        // This call finishes the setup.
        setupFabMenu();
        initFragments();

        pagerAdapter = new StatsPagerAdapter(getChildFragmentManager(), fragments);
        statsPager.setAdapter(pagerAdapter);
        // The page chosen in onCreateView is selected now: ViewPager ignores it without an adapter.
        statsPager.setCurrentItem(savedState != null ? savedState.getInt("statsType")
                : getArguments() != null ? getArguments().getInt("statsType") : 0);
        pageIndicator.setViewPager(statsPager);

        // handle billing manager
        provider = ((MainActivity) getActivity()).getBillingManager();
        if (provider != null) {
            provider.addPurchaseListener(this);
        }

        onStatusChanged();

        // Check to show cling dialog
        boolean showCling = !AppPreferences.isDashboardClingShown(getContext());
        // The cling dialog is shown until the preference records that it has been seen.
        if (showCling) {
            showDialog();
        }
    }

    /**
     * Only the placeholder is toggled. The devices list stays visible even when empty, unlike the
     * sessions list.
     */
    private void updateDevicesEmptyState() {
        View emptyList = rootView.findViewById(R.id.empty_devices_list);
        if (devicesAdapter.getItemCount() == 0) {
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the sessions list and its placeholder so exactly one of them is visible.
     */
    private void updateSessionsEmptyState() {
        View list = rootView.findViewById(R.id.last_sessions);
        View emptyList = rootView.findViewById(R.id.empty_sessions);
        if (sessionsAdapter.getItemCount() == 0) {
            emptyList.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            emptyList.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the client menu for the long-pressed row. The hide item is dropped when the stored
     * record for that MAC is already hidden.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(getString(R.string.client_options_title));
        inflater.inflate(R.menu.menu_item_client, menu);

        // remove hide menu if client is hidden
        if (ClientStat.getByMac(getContext(), devicesAdapter.getTetherDevice(devicesAdapter.getLongPressedPosition()).getMacAddress()).hidden) {
            menu.removeItem(R.id.menu_client_hide);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Acts on the row that was long-pressed. Hiding stores the flag and asks the service to
     * update, then returns the base result. Renaming opens the display-name dialog and returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        TetherClient client = devicesAdapter.getTetherDevice(devicesAdapter.getLongPressedPosition());

        if (client != null) {

            switch (item.getItemId()) {
                case R.id.menu_client_hide:
                    setClientHidden(client.getMacAddress(), true);
                    return super.onContextItemSelected(item);
                case R.id.menu_client_name:
                    FragmentManager manager = getChildFragmentManager();
                    DisplayNameDialogFragment.newInstance(client.getMacAddress(), client.getDisplayName())
                            .show(manager, "display_name");
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Back is consumed only to close an open menu whose button is showing. Everything else is left
     * to the caller.
     */
    @Override
    public boolean handleBackPressed() {
        // for fab first
        if (fabMenu != null && !fabMenu.isMenuButtonHidden()) {
            if (fabMenu.isOpened()) {
                fabMenu.close(true);
                return true;
            }
        }

        // not handled
        return false;
    }

    /**
     * Only request code 10001 with RESULT_OK is handled. An empty or missing MAC is ignored, while
     * the display name is passed on as received.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle only rename client requests
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            final String mac = data.getStringExtra("mac");
            final String displayName = data.getStringExtra("display_name");
            if (!TextUtils.isEmpty(mac)) {
                // this is a background action
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        renameClient(params[0], params[1]);
                        return null;
                    }
                }.execute(mac, displayName);
            }
        }
    }

    /**
     * Reuses any pages the child manager already holds, placing each at the index given by its
     * type, and creates the missing ones. Example: after a rotation, if the manager holds types 0
     * and 2, only slot 1 gets a new instance.
     */
    private void initFragments() {
        // Init/reconnect all the fragments
        fragments = new DataUsageFragment[statsTypes.length];
        List<Fragment> existingFragments = getChildFragmentManager().getFragments();
        if (existingFragments != null) {
            for (Fragment f : existingFragments) {
                if (f instanceof DataUsageFragment) {
                    DataUsageFragment df = (DataUsageFragment) f;
                    fragments[df.type] = df;
                }
            }
        }

        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == null) {
                fragments[i] = DataUsageFragment.newInstance(statsTypes[i]);
            }

            // Don't animate if the view pager has restored its state
            // The pager state is restored after this step so we might receive some false positives.
            fragments[i].setAnimate(savedState == null);
        }
    }

    /**
     * The service is bound before any view exists, so callbacks can arrive early. That is why
     * setupFabMenu and updateTetherState check for null views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        bindTetherService();

        // schedule refresh
        scheduleRefresh();
    }

    /**
     * destroyed is set first, so a disconnect caused by the unbind below does not schedule a
     * rebind. All pending handler tasks are removed, so none runs after teardown.
     */
    @Override
    public void onDestroy() {

        destroyed = true;
        // The billing manager is fetched from the activity again for removing this listener.
        provider = ((MainActivity) getActivity()).getBillingManager();
        if (provider != null) {
            provider.removePurchaseListener(this);
        }

        handler.removeCallbacks(refreshRunnable);
        try {
            if (tetherService != null) {
                tetherService.unregisterCallback(tetherCallback);
            }
        } catch (RemoteException ignore) {
        }

        if (serviceBound) {
            getContext().unbindService(serviceConnection);
        }

        handler.removeCallbacks(statsRunnable);
        handler.removeCallbacks(periodicRefresh);

        pagerAdapter.destroyFragments();

        super.onDestroy();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. BIND_ABOVE_CLIENT marks the service as more
     * important than this app for the system. When detached, nothing is bound and serviceBound
     * keeps its old value.
     */
    private void bindTetherService() {
        if (getContext() != null) {
            Intent serviceIntent = new Intent(getContext(), TetherService.class);
            serviceBound = getContext().bindService(
                    serviceIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
    }

    /**
     * The stop-all button ends every active interface. The other buttons each toggle their own
     * interface.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(tetherOffFab)) {
            stopAllTethering();
        } else {
            onTetherToggle(v);
        }
    }

    /**
     * Reads two tags: fab_tag_enabled, set by setupFabMenu, and fab_tag_status, set by
     * updateTetherState. Example: the WiFi button with status "off" calls startTether(2) and sends
     * the analytics label "InterfaceUp_WIFIAP"; with status "on" it calls stopTether(2). When the
     * status tag is null no call is made, so the refusal path shows an error.
     */
    private void onTetherToggle(View v) {

        // Get the state tagged on the button
        boolean enabled = (Boolean) v.getTag(R.id.fab_tag_enabled);
        String status = (String) v.getTag(R.id.fab_tag_status);

        boolean operationSucceed = false;
        boolean tetherStartTask = false;
        // Iface flags: 1 = USB, 2 = WiFi AP, 4 = Bluetooth
        int ifaceType = 0;
        String ifaceName = "NO_IFACE";
        switch (v.getId()) {
            case R.id.fab_menu_wifi:
                ifaceName = "WIFIAP";
                ifaceType = 2;
                break;
            case R.id.fab_menu_bt:
                ifaceName = "BT";
                ifaceType = 4;
                break;
            case R.id.fab_menu_usb:
                ifaceName = "USB";
                ifaceType = 1;
                break;
        }
        if (ifaceType != 0) {
            if (enabled) {
                try {
                    userToggled = true;
                    if (status != null) {
                        if (status.equals("off")) {
                            tetherStartTask = true;
                            operationSucceed = tetherService.startTether(ifaceType);
                            trackKPI(ifaceName);
                        } else {
                            operationSucceed = tetherService.stopTether(ifaceType);
                        }
                    }
                    // The menu turns grey while waiting. updateTetherState sets green or pink once
                    // the service reports the new state.
                    if (operationSucceed) {
                        fabMenu.setMenuButtonColorNormalResId(R.color.grey_700);
                    } else {
                        // The service refused the operation. Log message for analysis.
                        String message = String.format(
                                "The service returns false for %s operation for iface %d.",
                                tetherStartTask ? "startTether" : "stopTether",
                                ifaceType);
                        stateUnknown = false;
                        showErrorResource(R.string.msg_operation_failed, message, null);
                    }
                } catch (RemoteException e) {
                    showErrorResource(R.string.msg_operation_failed,
                            String.format("The %s operation for iface %d failed.",
                                    tetherStartTask ? "startTether" : "stopTether",
                                    ifaceType),
                            e);
                }
            } else {
                // An unsupported interface is reported by the activity rather than attempted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showTetherUnavailable();
                        }
                    }
                });
            }
        }

        // Close the menu if it's open
        if (!fabMenu.isMenuButtonHidden()) {
            // After a successful call the menu is also hidden. It reappears when updateTetherState
            // runs with the new state.
            fabMenu.close(true);
            if (operationSucceed) {
                fabMenu.hideMenu(true);
            }
        }

        // Pages pulse until updateStatsRunnable calls animateColors, which stops the pulse.
        setFragmentsLoading(true);

        tetherActive = operationSucceed;
    }

    /**
     * Sends an analytics event in category TetheringStats with action InterfaceUp and the
     * interface name in the label.
     */
    private void trackKPI(String tag) {
        getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory("TetheringStats")
                        .setAction("InterfaceUp")
                        .setLabel("InterfaceUp_" + tag)
                        .build());
    }

    /**
     * Sends the whole active mask to the service in one call; for example, USB plus WiFi active
     * gives stopTether(3). With no active interface it does nothing.
     */
    private void stopAllTethering() {

        if (tetherState != null && tetherState.getActiveInterfaces() != 0) {
            boolean operationSucceed = false;
            try {
                operationSucceed = tetherService.stopTether(tetherState.getActiveInterfaces());
                if (operationSucceed) {
                    fabMenu.setMenuButtonColorNormalResId(R.color.grey_700);
                } else {
                    stateUnknown = false;
                    showErrorResource(
                            R.string.msg_operation_failed, "Stop all active tethering ifaces failed.", null);
                }
            } catch (RemoteException e) {
                Snackbar.make(rootView, R.string.msg_operation_failed, Snackbar.LENGTH_SHORT).show();
                showErrorResource(R.string.msg_operation_failed,
                        "Stop all active tethering ifaces failed.", e);
            }

            if (!fabMenu.isMenuButtonHidden()) {
                fabMenu.close(true);
                if (operationSucceed) {
                    fabMenu.hideMenu(true);
                }
            }

            setFragmentsLoading(true);

            tetherActive = operationSucceed;
        }
    }

    /**
     * Closes the menu without animation, hides its button (with animation when true, as passed by
     * onServiceDisconnected) and greys it.
     */
    private void setFabMenuState(boolean enabled) {

        fabMenu.close(false);
        fabMenu.hideMenuButton(enabled);
        fabMenu.setMenuButtonColorNormalResId(R.color.grey_700);
    }

    /**
     * Callers pass the bitmask of active interfaces (1 USB, 2 WiFi, 4 Bluetooth) or 0. Example: 3
     * makes the USB and WiFi buttons green and the Bluetooth button red, turns the menu button
     * green and shows the stop-all button.
     */
    private void updateTetherState(int availableIfaces) {

        // Early binder callbacks can arrive before the views exist or after detaching, so nothing
        // is updated then.
        if (getActivity() == null || fabMenu == null) {
            // Might be caused by late callback.
            // Also if fabMenu is null (might be also causes due to a race condition)
            return;
        }

        updateFabVisibility(availableIfaces);
        boolean usbTethered = (1 & availableIfaces) == 1;
        boolean wifiTethered = (2 & availableIfaces) == 2;
        boolean bluetooth = (4 & availableIfaces) == 4;

        boolean isAnyActive = usbTethered || wifiTethered || bluetooth;
        fabMenu.setMenuButtonColorNormalResId(
                isAnyActive ? R.color.green_light_500 : R.color.pink_A200);
        fabMenu.setMenuButtonColorPressedResId(
                isAnyActive ? R.color.green_light_300 : R.color.pink_A100);

        // A successful operation hid the menu. Now that the new state has arrived, it is shown
        // again.
        if (fabMenu.isMenuHidden()) {
            fabMenu.close(false);
            updateFabVisibility(tetherState == null ? 0 : tetherState.getActiveInterfaces());
            fabMenu.showMenu(true);
        }

        // Each state change reloads the sessions list, since starting or stopping tethering
        // changes it.
        sessionsAdapter.reload();

        FloatingActionButton[] views = {
                usbFab,
                wifiFab,
                btFab
        };
        boolean[] states = {
                usbTethered,
                wifiTethered,
                bluetooth
        };

        for (int i = 0; i < views.length; i++) {
            views[i].setColorNormalResId(
                    states[i] ? R.color.green_light_500 : R.color.red_500);
            views[i].setColorPressedResId(
                    states[i] ? R.color.green_light_300 : R.color.red_light_300);

            // Tag needed for click operations
            views[i].setTag(R.id.fab_tag_status, states[i] ? "on" : "off");

            // Index i of ifaceAvailable enables the button at index i of views (USB, WiFi,
            // Bluetooth).
            views[i].setEnabled(ifaceAvailable[i]);
        }
    }

    /**
     * toColor true means tethering is active: page text blends from white to the page colour, or
     * back to white when false. Example: at fraction 0.5 the text is the midpoint colour. A
     * duration of 0 applies the final colour in a single step.
     */
    private void animateColors(final boolean toColor, boolean animated) {

        final int white = ContextCompat.getColor(getContext(), android.R.color.white);
        final int[] statsColors = getResources().getIntArray(AppPreferences.isAppDarkTheme(getContext()) ?
                R.array.stats_type_colors_dark : R.array.stats_type_colors);

        setFragmentsLoading(false);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                for (int i = 0; i < fragments.length; i++) {
                    if (fragments[i] != null) {
                        // Colours are indexed by page position, so the colour array needs at least
                        // as many entries as there are pages.
                        final int statsColor = statsColors[i];
                        int startColor = toColor ? white : statsColor;
                        int endColor = toColor ? statsColor : white;
                        int color = AndroidHelper.blendColors(startColor, endColor, fraction);
                        fragments[i].applyTextColors(color, toColor);
                    }
                }
            }
        });
        animator
                .setDuration(animated ? 800 : 0)
                .start();
    }

    /**
     * Turns the pulse on or off for every page. Pages not yet created are skipped.
     */
    private void setFragmentsLoading(boolean toLoading) {
        for (DataUsageFragment fragment : fragments) {
            if (fragment != null) {
                fragment.setPulseAnimation(getContext(), toLoading);
            }
        }
    }

    /**
     * Sets the size by installing new RelativeLayout.LayoutParams that carry only the given width
     * and height.
     */
    private void setViewSize(View v, int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        v.setLayoutParams(lp);
    }

    /**
     * Maps the app bar collapse to a percentage that drives the coordinator height, the pager zoom
     * and the title swap.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The range is read once, on the first call where it is known. A zero range skips all the
        // work below.
        if (scrollRange == 0) {
            scrollRange = appBarLayout.getTotalScrollRange();
            wheelHeight = wheelFrame.getHeight();
        }

        if (scrollRange != 0) {
            // Percent is easier to play with
            int percentage = (Math.abs(verticalOffset) * 100) / scrollRange;

            if (devicesFrame == null && coordinatorLayout != null) {
            /*
             * Without the side devices frame (portrait) the coordinator grows
             * as the app bar collapses.
             */
                int remaining = rootView.getHeight() - wheelHeight;

                // When we are totally collapsed percentage is 100.
                setViewSize(
                        coordinatorLayout,
                        coordinatorLayout.getWidth(),
                        (int) (wheelHeight + (remaining * (percentage / 100.0f))));
            }

            // We want the pager to zoom out when collapsing
            statsPager.setScaleX(1.0f - (percentage / 100.0f));
            // The scale goes from 1 when expanded to 0 when fully collapsed; at 50 % it is 0.5.
            statsPager.setScaleY(1.0f - (percentage / 100.0f));

            // The titlesHidden flag makes each swap fire once per crossing of 70 %, not on every
            // scroll event.
            if (percentage >= 70 && !titlesHidden) {
                titlesHidden = true;
                fadeView(statsTypeTitle, 500, View.GONE);
                fadeView(lastSessionsTitle, 500, View.VISIBLE);
            }

            if (percentage < 70 && titlesHidden) {
                titlesHidden = false;
                fadeView(statsTypeTitle, 500, View.VISIBLE);
                fadeView(lastSessionsTitle, 500, View.GONE);
            }
        }
    }

    /**
     * The visibility is set at once, and the alpha animation then runs from 0 to 1 for VISIBLE or
     * from 1 to 0 for any other value.
     */
    public static void fadeView(View view, long duration, int visibility) {
        AlphaAnimation anim;
        if (visibility == View.VISIBLE) {
            anim = new AlphaAnimation(0.0f, 1.0f);
        } else {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }

        anim.setDuration(duration);
        // Fill-after keeps the final alpha.
        anim.setFillAfter(true);
        view.setVisibility(visibility);
        view.startAnimation(anim);
    }

    /**
     * The message resource is resolved only while the activity and root view exist.
     */
    private void showErrorResource(int messageResId, String message, Throwable throwable) {
        if (getActivity() != null && rootView != null) {
            String userLabel = getString(messageResId);
            showErrorMessage(userLabel, message, throwable);
        }
    }

    /**
     * Hides the menu if it was showing, logs the message with its throwable when a message is
     * given, and shows a long snackbar while attached. Later it shows the menu again if it had
     * been visible.
     */
    private void showErrorMessage(String userLabel, String message, Throwable throwable) {
        if (getActivity() == null && rootView == null) {
            // on detach
            return;
        }

        // If the menu was already hidden, it is neither hidden again nor brought back afterwards.
        boolean dontAnimate = fabMenu.isMenuButtonHidden();
        if (!dontAnimate) {
            // An operation failed for the user. Don't display fabs.
            fabMenu.close(false);
            fabMenu.hideMenu(false);
        }

        if (message != null) {
            Log.e(TAG, message, throwable);
        }

        if (attached) {
            Snackbar.make(rootView, userLabel, Snackbar.LENGTH_LONG).show();
        }

        if (!dontAnimate) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show icons only if we can trust the data.
                    if (!stateUnknown) {
                        fabMenu.close(false);
                        updateFabVisibility(tetherState != null ? tetherState.getActiveInterfaces() : 0);
                        fabMenu.showMenu(true);
                    }
                }
            }, -1);
        }
    }

    /**
     * Returns every stored client that is not hidden, ordered by last-seen time with the newest
     * first. With no stored clients it returns an empty list.
     */
    private List<TetherClient> buildClientList() {
        List<ClientStat> clients = ClientStat.getAll(getContext());
        List<TetherClient> ret = new ArrayList<>(clients.size());

        for (ClientStat client : clients) {
            if (!client.hidden) {
                ret.add(new TetherClient(client));
            }
        }

        Collections.sort(ret, new Comparator<TetherClient>() {
            @Override
            public int compare(TetherClient c1, TetherClient c2) {
                // reverse sort
                return c1.getLastSeen().compareTo(c2.getLastSeen()) * -1;
            }
        });

        return ret;
    }

    /**
     * Page 0 shows the session stats, page 1 the day and page 2 the cycle. Null stats, or pages
     * not yet built in onActivityCreated, leave the pages unchanged.
     */
    private void updateStatsView(TetherAggregatedStats stats) {
        if (getActivity() == null || fragments == null || stats == null) {
            return;
        }

        fragments[0].updateSession(tetherState, stats.session, false);
        fragments[1].updateSession(tetherState, stats.day, false);
        fragments[2].updateSession(tetherState, stats.cycle, false);
    }

    /**
     * Runs on the AsyncTask worker thread. The stored display name is written first, then the
     * service is asked to update.
     */
    private void renameClient(String mac, String displayName) {
        if (getActivity() != null) {
            ClientStat.setDisplayName(getContext(), mac, displayName);
            notifyClientUpdated();
        }
    }

    /**
     * Stores the hidden flag for the MAC, then asks the service to update. The service is expected
     * to push a new client list afterwards.
     */
    private void setClientHidden(String mac, boolean hidden) {

        ClientStat.setHidden(getContext(), mac, hidden);
        notifyClientUpdated();
    }

    /**
     * With no service connected, nothing is sent and only a warning is logged.
     */
    private void notifyClientUpdated() {
        if (tetherService != null) {
            try {
                tetherService.performAction(2);
            } catch (RemoteException e) {
                Log.w(TAG, "Can't update client. Got exception.", e);
            }
        } else {
            Log.w(TAG, "Can't update client. Service isn't connected");
        }
    }

    /**
     * The bundle holds the current page index and both client lists. onCreateView reads it back
     * through onRestoreState, and the client log screen receives it too.
     */
    @Override
    public Bundle getExtraState() {
        Bundle args = new Bundle();
        args.putInt("statsType", statsPager.getCurrentItem());
        args.putParcelableArrayList("active", activeClients);
        args.putParcelableArrayList("inactive", inactiveClients);
        return args;
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        // Only stores the bundle. It affects views created after this call.
        this.savedState = savedState;
    }

    private void scheduleRefresh() {
        // Posted once from onCreate. A connection that arrives first cancels it.
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }

    /**
     * Counts the active interfaces in the mask. The stop-all button appears only when two or more
     * are active: 5 (USB and Bluetooth) shows it, 2 (WiFi alone) hides it.
     */
    private void updateFabVisibility(int ifaceList) {
        int visibleCount = 0;
        if ((ifaceList & 2) == 2) {
            visibleCount++;
        }

        if ((ifaceList & 4) == 4) {
            visibleCount++;
        }

        if ((ifaceList & 1) == 1) {
            visibleCount++;
        }

        tetherOffFab.setVisibility(visibleCount > 1 ? View.VISIBLE : View.GONE);
    }
}
