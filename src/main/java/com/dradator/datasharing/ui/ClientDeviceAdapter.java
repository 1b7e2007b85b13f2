/*
 * Shows tethered client devices in a RecyclerView as a flat list of rows: a header row, then that
 * group's devices, for active and then inactive clients. updateDevices rebuilds the shared row
 * list under its lock and tells the view to rebind. getItemViewType picks a layout from each row,
 * and onBindViewHolder fills headers and device rows from the same list. Each device row has a
 * holder that waits for its ripple to finish, then posts a click or long-click callback carrying
 * the row's current adapter position.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;
import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.util.AndroidHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Rows live in one synchronized list, and every compound read or rebuild locks on it, so a bind
 * never sees a half-built list. The three listeners are handed to each device holder when it is
 * created, so setting a listener later reaches only holders created afterwards.
 */
public class ClientDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final Handler handler;
    private final List<DeviceItem> items;
    private final PrettyTime timeFormatter;
    private ItemLongClickListener longClickListener;
    private ItemClickListener clickListener;
    private View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Written by a device holder on long press and read back through getLongPressedPosition, so
     * callers such as a context-menu handler can tell which row was pressed.
     */
    private int longPressedPosition;

    public ClientDeviceAdapter(Context context) {
        this.context = context;
        // Click callbacks are posted through this handler, which is bound to the looper of the
        // thread that builds the adapter.
        handler = new Handler();
        items = Collections.synchronizedList(new ArrayList<>());
        // Formats each device's last-seen time as relative text in the locale the app is
        // configured to use.
        timeFormatter = new PrettyTime(AndroidHelper.getConfiguredLocale(context));
    }

    public void setLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setContextMenuListener(View.OnCreateContextMenuListener listener) {
        contextMenuListener = listener;
    }

    /**
     * The viewType values come from getItemViewType: 0 is a header, 1 a device and 2 an empty
     * placeholder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder vh = null;

        if (viewType == 0) {
            View v = inflater.inflate(R.layout.header_client_device, parent, false);
            vh = new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = inflater.inflate(R.layout.empty_client_device, parent, false);
            vh = new EmptyViewHolder(v);
        } else if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_client_device, parent, false);
            vh = new DeviceViewHolder(handler, v, longClickListener, clickListener, contextMenuListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceItem item;
        // The item is read under the list lock so that updateDevices cannot clear the list between
        // the size check and the read.
        synchronized (items) {
            item = items.get(position);
        }

        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).label.setText(item.active ? R.string.client_list_header_active : R.string.client_list_header_inactive);
        } else {
            DeviceViewHolder viewHolder = (DeviceViewHolder) holder;

            viewHolder.typeIcon.setBackground(ContextCompat.getDrawable(context, item.active ? R.drawable.circle_green : R.drawable.circle_grey));

            // Type 1 shows a phone icon, type 2 a PC icon, and any other value an unknown-device
            // icon.
            switch (item.device.getType()) {
                case 1:
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_device_type_mobile);
                    break;
                case 2:
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_device_type_pc);
                    break;
                default:
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_device_type_unknown);
                    break;
            }

            // Interfaces 1, 2 and 4 map to the USB, Wi-Fi hotspot and Bluetooth icons. Any other
            // value hides the icon with GONE, so it takes no space in the row.
            switch (item.device.getIface()) {
                case 1:
                    viewHolder.interfaceIcon.setImageResource(R.drawable.ic_tether_usb_on);
                    viewHolder.interfaceIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewHolder.interfaceIcon.setImageResource(R.drawable.ic_tether_wifiap_on);
                    viewHolder.interfaceIcon.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    viewHolder.interfaceIcon.setImageResource(R.drawable.ic_tether_bluetooth_on);
                    viewHolder.interfaceIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    viewHolder.interfaceIcon.setVisibility(View.GONE);
                    break;
            }

            // A preference of 0 labels the row by name: the display name, or the host name when
            // the display name is empty. Any other value labels it by IP address.
            if (AppPreferences.getIdentifierDevice(context) == 0) {
                viewHolder.nameText.setText(TextUtils.isEmpty(item.device.getDisplayName()) ? item.device.getHostName() : item.device.getDisplayName());
            } else {
                viewHolder.nameText.setText(item.device.getIpAddress());
            }
            viewHolder.macText.setText(item.device.getMacAddress());
            viewHolder.uptimeText.setText(timeFormatter.format(item.device.getLastSeen()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        DeviceItem item;
        synchronized (items) {
            item = items.get(position);
        }
        // A row with a device is type 1. A row without one is type 2 if flagged empty, otherwise a
        // type 0 header.
        return item.device == null ? item.empty ? 2 : 0 : 1;
    }

    @Override
    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    /**
     * Returns null for an out-of-range position and for header rows, since their device is null.
     */
    public TetherClient getTetherDevice(int position) {
        synchronized (items) {
            if (position >= 0 && position < items.size()) {
                return items.get(position).device;
            } else {
                return null;
            }
        }
    }

    public DeviceItem getItem(int position) {
        synchronized (items) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }
    }

    /**
     * Both the adapter monitor and the list lock are held while the list is rebuilt. First, any
     * client equal to one in active is removed from the caller's inactive list, so each device
     * appears only once. Example: active [A, B] and inactive [B, C] give rows: active header, A,
     * B, inactive header, C, which is five rows. A group with no devices gets no header.
     */
    public synchronized void updateDevices(List<TetherClient> active, List<TetherClient> inactive) {
        inactive.removeAll(active);

        synchronized (items) {
            items.clear();

            // Active devices
            if (!active.isEmpty()) items.add(new DeviceItem(true, false, null));
            for (TetherClient device : active) {
                items.add(new DeviceItem(true, false, device));
            }

            // Inactive devices
            if (!inactive.isEmpty()) items.add(new DeviceItem(false, false, null));
            for (TetherClient device : inactive) {
                items.add(new DeviceItem(false, false, device));
            }
        }
        // Called once the lock is released, so every row, including its position and type, is
        // rebound from the new list.
        notifyDataSetChanged();
    }

    public int getLongPressedPosition() {
        return longPressedPosition;
    }

    private void setLongPressedPosition(int position) {
        longPressedPosition = position;
    }

    /**
     * Sends each tap through the row's RippleView. The click fires only when the ripple completes,
     * and a long press before that turns the completed ripple into a long-click callback.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, RippleView.OnRippleCompleteListener {
        public final ImageView typeIcon, interfaceIcon;
        public final TextView nameText, macText, uptimeText;
        public final RippleView ripple;
        private final ItemClickListener clickListener;
        private final ItemLongClickListener longClickListener;
        private final Handler handler;
        private boolean longPressed = false;

        public DeviceViewHolder(Handler handler, View itemView, ItemLongClickListener longClickListener,
                                final ItemClickListener clickListener,
                                View.OnCreateContextMenuListener contextMenuListener) {
            super(itemView);
            this.handler = handler;

            typeIcon = itemView.findViewById(R.id.type);
            interfaceIcon = itemView.findViewById(R.id.iface);
            nameText = itemView.findViewById(R.id.name);
            macText = itemView.findViewById(R.id.mac_address);
            uptimeText = itemView.findViewById(R.id.uptime);
            ripple = itemView.findViewById(R.id.ripple);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;

            ripple.setOnRippleCompleteListener(this);
            ripple.setOnCreateContextMenuListener(contextMenuListener);
            // The long-click listener sits on the row's root view and the ripple listener on the
            // ripple view. Together they let onComplete tell the two gestures apart.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = true;
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                setLongPressedPosition(position);
                longPressed = true;
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onComplete(final RippleView rippleView) {
            // A flagged long press goes to the long-click listener and anything else to the click
            // listener. Either one plays the click sound and is posted, not called directly.
            if (longPressed) {
                if (longClickListener != null) {
                    rippleView.playSoundEffect(SoundEffectConstants.CLICK);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The position is read again when the posted task runs, because the
                            // list may have been rebuilt after the ripple finished. A row no
                            // longer in the adapter gets no callback.
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                longClickListener.onItemLongClick(rippleView, position);
                            }
                        }
                    });
                }
            } else {
                if (clickListener != null) {
                    rippleView.playSoundEffect(SoundEffectConstants.CLICK);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                clickListener.onItemClick(rippleView, position);
                            }
                        }
                    });
                }
            }
            // Cleared after every completed ripple, even if no listener was set, so the next plain
            // tap is not taken for a long press.
            longPressed = false;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView label;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            // The inflated header layout must itself be a TextView, because the root view is cast
            // straight to TextView.
            label = (TextView) itemView;
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final TextView label;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView;
        }
    }

    /**
     * An immutable list row. A null device marks a header or placeholder row, active picks the
     * group and its label, and empty marks the placeholder type.
     */
    public static class DeviceItem {
        public final boolean active;
        public final boolean empty;
        public final TetherClient device;

        public DeviceItem(boolean active, boolean empty, TetherClient device) {
            this.active = active;
            this.empty = empty;
            this.device = device;
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
