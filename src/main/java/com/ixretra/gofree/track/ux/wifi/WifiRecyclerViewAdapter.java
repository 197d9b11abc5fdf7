/*
 * Keeps a sorted list of Wi-Fi networks with no repeats and shows each one as a row. A row shows
 * the network's SSID, or a fallback label when there is none. Tapping the row or its arrow opens
 * WifiPasswordActivity with that network as the "WIFI_INFO" extra. add and clear rebuild the whole
 * view through notifyDataSetChanged. Each DeviceViewHolder keeps the network it shows, so its
 * click handlers always read the item from the latest bind.
 */
package com.ixretra.gofree.track.ux.wifi;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.widget.IconTextView;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.ux.common.DeviceSelectListener;

import java.util.ArrayList;
import java.util.Collections;

public class WifiRecyclerViewAdapter extends RecyclerView.Adapter {
    private final DeviceSelectListener listener;
    /**
     * The list is kept sorted by SSID after every add, so a position matches the row shown.
     */
    private final ArrayList<BrutoDeviceInfo> networks = new ArrayList<>();

    public WifiRecyclerViewAdapter(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Case-sensitive String order; a null SSID sorts as an empty one, first.
     */
    private static int compareBySsid(BrutoDeviceInfo a, BrutoDeviceInfo b) {
        return (a.ssid == null ? "" : a.ssid).compareTo(b.ssid == null ? "" : b.ssid);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindDevice((DeviceViewHolder) holder,position);
    }


    @Override
    public int getItemCount() {
        return networks.size();
    }

    public void clear() {
        networks.clear();
        notifyDataSetChanged();
    }

    public void add(BrutoDeviceInfo network) {
        // Duplicates are checked with equals on BrutoDeviceInfo, and a duplicate leaves the list
        // and the view unchanged.
        if (!networks.contains(network)) {
            networks.add(network);
            // The whole list is re-sorted on every add. For example, adding "b" and then "A" gives
            // ["A", "b"], because uppercase letters sort before lowercase ones.
            Collections.sort(networks, (a, b) -> compareBySsid(a, b));
            notifyDataSetChanged();
        }
    }

    public void bindDevice(DeviceViewHolder holder, int position) {
        BrutoDeviceInfo deviceInfo = networks.get(position);
        holder.network = deviceInfo;
        holder.bindName();
        // The listener is set again on every bind because holders are reused for other positions.
        holder.rootView.setOnClickListener((view) -> openPasswordActivity(holder, view));
    }

    private void openPasswordActivity(DeviceViewHolder holder, View view) {
        // The intent starts only when the adapter was built with a non-null listener.
        if (listener != null) {
            Intent wifiPasswordActivity = new Intent(view.getContext(), WifiPasswordActivity.class);
            wifiPasswordActivity.putExtra("WIFI_INFO", holder.network);
            // The activity starts from the context saved when the holder was made, which is the
            // parent's context.
            holder.context.startActivity(wifiPasswordActivity);
        }
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_network, parent, false);
        return new DeviceViewHolder(view, parent.getContext());
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        private final Context context;
        @BindView(R.id.text_wifi_name)
        public TextView mWifiName;
        @BindView(R.id.txvArrow)
        public IconTextView txvArrow;
        @BindView(R.id.txvWifi)
        public IconTextView txvWifi;
        @BindView(R.id.txvLock)
        public IconTextView txvLock;
        BrutoDeviceInfo network;

        public DeviceViewHolder(View rootView, Context context) {
            super(rootView);
            this.rootView = rootView;
            this.context = context;
            // Views must be bound before bindIcons and setOnClickListener use them, or those
            // fields are still null.
            ButterKnife.bind(this,rootView);
            bindIcons();
            // The arrow gets its own listener here, once per holder, and reads network when it is
            // tapped.
            txvArrow.setOnClickListener((view) -> onArrowClicked(view));
        }

        /**
         * Like a row click, this intent carries the row's network as WIFI_INFO.
         */
        private void onArrowClicked(View view) {
            Intent wifiPasswordActivity = new Intent(view.getContext(), WifiPasswordActivity.class);
            wifiPasswordActivity.putExtra("WIFI_INFO", network);
            context.startActivity(wifiPasswordActivity);
        }

        private void bindIcons() {
            txvWifi.setText(context.getString(R.string.wifi_image_wifi));
            txvLock.setText(context.getString(R.string.wifi_image_lock));
            txvArrow.setText(context.getString(R.string.wifi_image_arrow));
        }

        public void bindName() {
            String name = network.ssid;
            // isEmpty catches both a null SSID and an empty one.
            if (TextUtils.isEmpty(name))
                mWifiName.setText(R.string.unknown_device);
            else
                mWifiName.setText(name);
        }
    }
}
