/*
 * Builds the about screen, which shows the app version, the purchase status and three buttons that
 * open the community page, email the device log or start a translation email. The billing manager
 * comes from `MainActivity`. It is fetched in `onActivityCreated`, or in `onResume` if the first
 * fetch returned null, and this fragment registers with it as a purchase listener. `onDetach`
 * removes that listener again. Each status callback re-reads the license and shows or hides the
 * purchase action. `onStatusChanged` touches views bound in `onCreateView`, so it must not run
 * before the view exists.
 */
package com.dradator.datasharing.dashboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.dradator.datasharing.DataSharingApplication;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.util.AndroidHelper;
import com.google.android.gms.analytics.Tracker;

public class AboutUsFragment extends BaseFragment implements BillingManager.PurchaseListener {

    private TextView statusText;
    private RippleView purchaseButton;

    private RippleView gplusButton;
    private RippleView translationButton;
    private RippleView sendLogButton;

    private BillingManager purchaseManager;

    /**
     * Attached to the purchase button only while the license check fails. The null guard covers a
     * screen reached before any billing manager was obtained.
     */
    private final RippleView.OnRippleCompleteListener purchaseClickListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView view) {
            if (purchaseManager != null) {
                Tracker tracker =
                        ((DataSharingApplication) getActivity().getApplication())
                      .getPrimaryTracker();
                // The label passed with the tracker identifies this screen as the place the
                // purchase flow was started from.
                purchaseManager.showProDialog(tracker, "RequestStartPurchaseWorkflow_About", false);
            }
        }
    };

    /**
     * One listener is shared by the three buttons and tells them apart by comparing the clicked
     * view with each stored field.
     */
    private final RippleView.OnRippleCompleteListener buttonClickListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView view) {
            if (view.equals(gplusButton)) {
                try {
                    // The target address comes from a string resource, so it can change without
                    // touching code.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            getResources().getString(R.string.def_uri_google_plus))));
                } catch (ActivityNotFoundException e) {
                    // `startActivity` throws `ActivityNotFoundException` when no installed app
                    // handles the VIEW intent, so a toast is shown instead of crashing.
                    Toast.makeText(getContext(), R.string.msg_operation_failed, Toast.LENGTH_SHORT)
                        .show();
                }
            } else if (view.equals(sendLogButton)) {
                AndroidHelper.sendLogcatByEmail(getContext());
            } else if (view.equals(translationButton)) {
                AndroidHelper.sendEmail(getContext(),
                        getString(R.string.about_translate_subject));
            }
        }
    };

    public AboutUsFragment() {
        super(R.layout.fragment_about_us, R.string.menu_info_about);
    }

    @Override
    public String getTitle() {
        return "AboutFragment";
    }

    @Override
    public void onResume() {
        super.onResume();
        // This retries only when `onActivityCreated` got no manager. The `purchaseManager == null`
        // check stops this fragment from registering twice once a manager is held.
        if (purchaseManager == null && getActivity() != null) {
            purchaseManager = ((MainActivity) getActivity()).getBillingManager();
            if (purchaseManager != null) {
                purchaseManager.addPurchaseListener(this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering keeps the manager from calling `onStatusChanged` on a detached fragment
        // whose views are gone.
        if (purchaseManager != null) {
            purchaseManager.removePurchaseListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = inflater.getContext();

        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // TextView content
            final TextView version = (TextView) v.findViewById(R.id.version);
            // The version string resource is a format that takes the version name reported by the
            // package manager helper.
            version.setText(ctx.getResources().getString(R.string.about_version,
                    AndroidHelper.getAppVersionName(ctx)));

            // Status
            statusText = (TextView) v.findViewById(R.id.purchase_status);
            purchaseButton = (RippleView) v.findViewById(R.id.purchase_status_button);

            // Buttons
            gplusButton = (RippleView) v.findViewById(R.id.gplus_community_button);
            gplusButton.setOnRippleCompleteListener(buttonClickListener);
            sendLogButton = (RippleView) v.findViewById(R.id.send_log_button);
            sendLogButton.setOnRippleCompleteListener(buttonClickListener);
            translationButton = (RippleView) v.findViewById(R.id.translation_button);
            translationButton.setOnRippleCompleteListener(buttonClickListener);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        purchaseManager = ((MainActivity) getActivity()).getBillingManager();
        if (purchaseManager != null) {
            purchaseManager.addPurchaseListener(this);
        }
        // Draws the initial status right after registering, because no callback has arrived yet.
        onStatusChanged();
    }

    @Override
    public void onStatusChanged() {
        // A missing billing manager is treated as not purchased.
        boolean purchased = purchaseManager != null &&
                purchaseManager.checkLicense();
        statusText.setText(purchased ? R.string.purchase_status_purchased :
                R.string.purchase_status_not_purchased);
        // When purchased, both removing the listener and disabling the button make taps do
        // nothing.
        purchaseButton.setOnRippleCompleteListener(purchased ? null : purchaseClickListener);
        purchaseButton.setEnabled(!purchased);
    }

}
