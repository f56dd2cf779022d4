/*
 * Feeds a RecyclerView from a DevicesLiveData. The constructor observes it for the given lifecycle
 * owner, and each published list replaces the adapter's list outright and redraws every row. Rows
 * inflate device_item and show the name, the address and the RSSI with a " dBm" suffix. A click
 * hands the bound device to the listener set through setOnItemClickListener.
 */
package com.quavilio.InteractiveFirmwareUpdate.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.quavilio.InteractiveFirmwareUpdate.R;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.DevicesLiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner list: one row for each device found, with its name, address and signal.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until the first list is published; after that it is the
     * very list the LiveData published.
     */
    private List<DiscoveredBluetoothDevice> devices = new ArrayList<>();
    /**
     * Read when a row is clicked, not when it is bound, so a listener set after binding still
     * receives clicks.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(DiscoveredBluetoothDevice device);
    }

    public DevicesAdapter(LifecycleOwner owner, DevicesLiveData devicesLiveData) {
        devicesLiveData.observe(owner, newDevices -> {
            devices = newDevices;
            // Redraws all rows because a new list arrives without any details of what changed.
            notifyDataSetChanged();
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DiscoveredBluetoothDevice device = devices.get(position);
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        // An RSSI of -40 shows as "-40 dBm".
        holder.rssi.setText(device.getRssi() + " dBm");
        // Uses the device captured at bind time, so a click reports the device that the row
        // showed.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(device));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, address, rssi;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.device_name);
            address = view.findViewById(R.id.device_address);
            rssi = view.findViewById(R.id.rssi);
        }
    }
}
