/*
 * Shows a list of Bluetooth devices, one row per device with its name, its address and a tinted
 * icon, and passes the device of a tapped row to a DeviceSelectListener. Callers fill the list
 * through addDevice and clear, and both redraw the whole list. RecyclerView's create and bind
 * callbacks go straight to inflateViewHolder and bindDevice, which fill a DeviceViewHolder from
 * the device at that position.
 */
package com.ixretra.gofree.track.ux.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.ux.common.DeviceSelectListener;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Insertion order is display order, and addDevice keeps the entries distinct.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    private final DeviceSelectListener listener;


    public BLEDeviceRecyclerViewAdapter(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Reads holder.device at tap time, so a recycled holder reports the device it shows now. With
     * a null listener, taps do nothing.
     */
    private void onItemClicked(DeviceViewHolder holder, View v) {
        if (listener != null) {
            listener.onDeviceSelected(holder.device);
        }
    }

    public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view, parent.getContext());
    }

    /**
     * Clear everything
     */
    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * A device already in the list, by BluetoothDevice equality, is ignored. Any other device is
     * appended and the whole list is redrawn.
     */
    public void addDevice(BluetoothDevice device, int rssi) {
        if (devices.contains(device))
            return;

        devices.add(device);
        notifyDataSetChanged();
    }

    public void bindDevice(DeviceViewHolder holder, int position) {
        // Get device from the list
        holder.device = devices.get(position);
        holder.bind();

        // The click listener is set again on every bind, so each recycled row points at the holder
        // that now owns it.
        holder.rowView.setOnClickListener(v -> onItemClicked(holder, v));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions. Devices are only appended or cleared, so a device keeps its id
        // until the next clear.
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindDevice((DeviceViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public final View rowView;
        @BindView(R.id.text_device_name)
        public TextView mDeviceName;
        @BindView(R.id.text_device_address)
        public TextView mDeviceAddress;
        @BindView(R.id.image_device_icon)
        public ImageView mImageIcon;
        BluetoothDevice device;

        public DeviceViewHolder(View v, Context context) {
            super(v);
            rowView = v;
            this.context = context;
            ButterKnife.bind(this, v);
        }

        public void bind() {
            String name = device.getName();
            // TextUtils.isEmpty is true for both null and "" names, and either case shows the
            // unknown_device string.
            if (TextUtils.isEmpty(name)) {
                mDeviceName.setText(R.string.unknown_device);

            } else {
                mDeviceName.setText(name);
            }

            mDeviceAddress.setText(device.getAddress());
            // Resolves darkTeal to a color int, writes it as hex and parses it back. For example
            // 0xFF336699 becomes "#ff336699", which parses to the same int, and that value tints
            // the icon.
            mImageIcon.setColorFilter(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(context, R.color.darkTeal))));
        }

    }

}
