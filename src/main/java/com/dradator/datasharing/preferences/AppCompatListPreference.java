/*
 * Replaces the list preference's click handling with an AppCompat AlertDialog whose style follows
 * the app's dark-theme setting. A tap builds a single-choice list from the entries and pre-checks
 * the stored value. This same object then receives both the list taps and the Cancel click, saving
 * a chosen entry value through the change listener before closing the dialog.
 */
package com.dradator.datasharing.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;

public class AppCompatListPreference extends ListPreference implements DialogInterface.OnClickListener {

    public AppCompatListPreference(Context context) {
        super(context);
    }

    public AppCompatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppCompatListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppCompatListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onClick() {
        // shows a themed single-choice dialog in place of the parent's
        showSingleChoiceDialog();
    }

    private void showSingleChoiceDialog() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Both arrays are checked before the dialog is built, so a preference declared without
        // them fails here rather than when an item is tapped.
        if (entries == null || entryValues == null)
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");

        // findIndexOfValue gives -1 when the stored value is not among the entry values, which
        // leaves no item checked.
        int index = findIndexOfValue(getValue());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AppPreferences.isAppDarkTheme(getContext()) ? R.style.AppThemeDark_AlertDialog : R.style.AppTheme_AlertDialog)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setNegativeButton(getNegativeButtonText(), this)
                .setSingleChoiceItems(getEntries(), index, this);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only list taps report a position of zero or more; Cancel reports a negative button
        // constant, so it skips saving and the button dismisses the dialog on its own.
        if (which >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[which].toString();
            // A listener returning false vetoes the save, but the dialog still closes below.
            if (callChangeListener(value)) {
                setValue(value);
            }
            // dialog dismiss
            dialog.dismiss();
        }
    }

}
