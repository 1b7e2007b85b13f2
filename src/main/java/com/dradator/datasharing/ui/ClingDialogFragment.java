/*
 * Shows a two-page help overlay for the dashboard without a title bar. The next button moves from
 * the first page to the second, and the exit button closes the overlay. Tapping anywhere else
 * shakes the button that is currently visible. Closing through the exit button or by cancelling
 * records that the help has been shown.
 */
package com.dradator.datasharing.ui;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;

public class ClingDialogFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private TextView nextButton, exitButton;
    public static ClingDialogFragment newInstance() {
        return new ClingDialogFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ClingTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_cling_layout, container, false);
        nextButton = rootView.findViewById(R.id.button_next_help);
        exitButton = rootView.findViewById(R.id.button_exit_help);
        nextButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        rootView.findViewById(R.id.cling_screen).setOnClickListener(this);
        return rootView;
    }

    /**
     * Cancelling by back press or an outside touch also marks the help as shown. The context check
     * skips this when the fragment is no longer attached.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getContext() != null) {
            AppPreferences.setDashboardClingShown(getContext());
        }
    }

    @Override
    public void onClick(View view) {
        // Both pages are looked up on every click, because the shake target depends on which page
        // is currently visible.
        View helpView1 = rootView.findViewById(R.id.cling_view_1);
        View helpView2 = rootView.findViewById(R.id.cling_view_2);
        switch (view.getId()) {
            case R.id.button_next_help:
                helpView1.setVisibility(View.GONE);
                helpView2.setVisibility(View.VISIBLE);
                break;
            case R.id.button_exit_help:
                dismiss();
                AppPreferences.setDashboardClingShown(getContext());
                break;
            case R.id.cling_screen:
                // Shake the visible button
                ObjectAnimator.ofFloat((helpView1.getVisibility() == View.VISIBLE) ? nextButton : exitButton, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(300).start();
                break;
        }
    }
}
