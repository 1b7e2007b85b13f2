/*
 * Abstract base for the dashboard screens. It inflates the layout given to the constructor,
 * installs that layout's toolbar as the action bar with the title resource and navigation icon,
 * and applies translucent system bars on Lollipop and later. On attach it sends an analytics
 * screen view named by `getTitle`, and on detach it clears the screen name. `onCreateView` must
 * run before `onActivityCreated`, because the toolbar is looked up in the stored root view. The
 * layout must contain a view with id `toolbar`.
 */
package com.dradator.datasharing.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dradator.datasharing.DataSharingApplication;
import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A base {@link Fragment} subclass.
 */
public abstract class BaseFragment extends Fragment implements Titled {

    private final int layoutResId;
    private final int titleResId;

    private Bundle savedState;

    private Tracker analyticsTracker;

    private View rootView;

    /**
     * Both resource ids are fixed for the fragment's lifetime. A title id of 0 shows no title.
     */
    public BaseFragment(int layoutResId, int titleResId) {
        super();
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like system back; subclasses get this by calling super in
                // their own handler.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Track the view
        analyticsTracker = ((DataSharingApplication) ((Activity) context).getApplication())
                .getPrimaryTracker();
        analyticsTracker.setScreenName(getTitle());
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (analyticsTracker != null) {
            // Clearing the screen name keeps later hits from being attributed to this screen.
            analyticsTracker.setScreenName(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutResId, container, false);
        return rootView;
    }

    public int getNavigationIconRes() {
        return R.drawable.ic_menu;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the toolbar as the action bar
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // Configure action bar
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(getNavigationIconRes());
            // A zero id sets a null title.
            actionBar.setTitle((titleResId != 0 ? getString(titleResId) : null));
        }

        // Use translucent bars
        if (AndroidHelper.isLollipopOrLater()) {
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.indigo_700_dark));
        }
    }

    /**
     * The default of false leaves back handling to the activity. Subclasses return true when they
     * consumed the event.
     */
    public boolean handleBackPressed() {
        // Return true if event was handle or false otherwise
        return false;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    /**
     * Package-private, so only code in this package can store the bundle.
     */
    void setSavedState(Bundle value) {
        savedState = value;
    }

    /**
     * Subclasses override this to supply extra state; the default contributes none.
     */
    public Bundle getExtraState() {
        return null;
    }

    public void onRestoreState(Bundle extra) {
    }

    protected Tracker getTracker() {
        return analyticsTracker;
    }

}
