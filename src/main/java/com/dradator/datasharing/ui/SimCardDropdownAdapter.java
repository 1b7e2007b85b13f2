/*
 * Supplies the entries of a SIM choice dropdown: position 0 is an all-SIMs entry and positions 1
 * to n name each SIM, with n read once from SimInfo at construction. getView shows the label and
 * icon for a position. measureMaxWidth measures every entry and returns the widest measured width.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradator.datasharing.R;
import com.dradator.datasharing.telephony.SimInfo;
import com.dradator.datasharing.util.SimIconRenderer;

public class SimCardDropdownAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Read once, so later changes in SIM count are not seen by this adapter.
     */
    private final int simCardCount;

    public SimCardDropdownAdapter(final Context context) {
        this.context = context;
        this.simCardCount = SimInfo.getInstance().getSimCount();
    }

    public int getCount() {
        // One extra entry for the all-SIMs choice: with 2 SIMs this returns 3.
        return simCardCount + 1;
    }

    public Object getItem(int position) {
        return getSimCardLabel(position);
    }

    /**
     * Position and SIM number are the same value, with 0 meaning all SIMs.
     */
    public String getSimCardLabel(final int simCardNumber) {
        if (simCardNumber == 0) {
            return context.getResources().getString(R.string.mn_sim_card_all);
        }
        return context.getResources().getString(R.string.mn_sim_card_number, String.valueOf(simCardNumber));
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // Reuses convertView when the dropdown passes back a recycled row, inflating only when
        // there is none.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.dropdown_item, parent, false);
        } else {
            view = convertView;
        }

        final TextView item = view.findViewById(R.id.item);
        final ImageView icon = view.findViewById(R.id.icon);

        item.setText(getSimCardLabel(position));

        final Drawable simCardIcon = SimIconRenderer.getSimCardIcon(context, position, true, false);
        icon.setImageDrawable(simCardIcon);

        return view;
    }

    public int measureMaxWidth() {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        View view = null;
        int maxWidth = 0;
        final int count = getCount();
        // getView may only reuse a view of the same type, so the view is dropped when the type
        // changes; with the BaseAdapter default of one view type, one view serves every entry.
        for (int i = 0, prevType = 0; i < count; i++) {
            final int itemType = getItemViewType(i);
            if (itemType != prevType) {
                prevType = itemType;
                view = null;
            }
            view = getView(i, view, null);
            // UNSPECIFIED lets each row take its natural width instead of one limited by a parent.
            view.measure(widthSpec, heightSpec);
            final int width = view.getMeasuredWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }
}
