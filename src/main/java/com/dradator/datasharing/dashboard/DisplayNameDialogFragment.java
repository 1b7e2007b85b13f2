/*
 * Shows a dialog for editing the display name of the client identified by a MAC address. The MAC
 * and current name arrive as arguments; buildDialogView inflates the layout, prefills the text
 * field and stores the fields that the OK handler reads. OK returns the MAC and edited name in an
 * Intent through the parent fragment's onActivityResult with request code 10001, while Cancel
 * sends nothing. When the fragment is not shown as a dialog, the same view is returned from
 * onCreateView instead.
 */
package com.dradator.datasharing.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;

public class DisplayNameDialogFragment extends DialogFragment {
    private TextView nameView;
    private String mac;
    /**
     * Kept from onCreateView so buildDialogView can receive it when the dialog builds its content.
     */
    private ViewGroup container;

    public static DisplayNameDialogFragment newInstance(String mac, String displayName) {
        DisplayNameDialogFragment fragment = new DisplayNameDialogFragment();
        Bundle extras = new Bundle();

        extras.putString("mac", mac);
        extras.putString("display_name", displayName);
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        // As a dialog, the content comes from setView in onCreateDialog; when embedded, the view
        // is built here directly.
        return getShowsDialog() ?
                super.onCreateView(inflater, container, savedInstanceState)
                : buildDialogView(inflater, container);
    }

    private View buildDialogView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.display_name_dialog, container, false);
        // Besides building the view, this sets mac and nameView, which the OK handler reads.
        mac = getArguments().getString("mac");
        String displayName = getArguments().getString("display_name");

        nameView = (TextView) view.findViewById(R.id.display_name);
        // The text style follows the app's dark or light theme so the text stays readable on the
        // dialog background.
        nameView.setTextAppearance(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppTheme_TextMedium_Negative : R.style.AppTheme_TextMedium);
        nameView.setText(displayName);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppThemeDark_AlertDialog :
                R.style.AppTheme_AlertDialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.putExtra("mac", mac);
                        intent.putExtra("display_name", nameView.getText().toString());
                        // The result reaches only a parent fragment, which identifies it by
                        // request code 10001; with no parent fragment the edit is dropped.
                        if (getParentFragment() != null) {
                            getParentFragment().onActivityResult(10001,
                                    Activity.RESULT_OK, intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(R.string.display_name_title)
                .setCancelable(false)
                .setView(buildDialogView(LayoutInflater.from(getContext()), container))
                .create();
    }
}
