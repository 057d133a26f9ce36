/*
 * Lists the account's devices. Each row shows the device's name, its ID with the last connection
 * time, and whether it is verified. Rows for other devices get a revoke button, plus a verify
 * button if the device is unknown; tapping either shows a progress popup and then calls the
 * device's own method. The list can be emptied and refilled through clear and addAll, and neither
 * notifies the RecyclerView, so the caller has to do that.
 */
package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxDevices;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MtrxDevicesRecyclerViewAdapter extends RecyclerView.Adapter<MtrxDevicesRecyclerViewAdapter.DevicesViewHolder> {

    /**
     * The list passed in is kept by reference, not copied, so clear and addAll change the caller's
     * list as well.
     */
    private MtrxDevices.DevicesList mtrxDevicesList;


    /**
     * The pattern is resolved once for the class from the default locale. getBestDateTimePattern
     * reorders the requested year, month, day and time fields into that locale's usual order.
     */
    private static final String PATTERN = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MMM dd HH:mm:ss");
    SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.getDefault());

    /**
     * This activity is the owner of the progress popup shown when the verify or revoke button is
     * tapped.
     */
    private Activity parent;

    public MtrxDevicesRecyclerViewAdapter(@Nullable MtrxDevices.DevicesList deviceList
            , @NonNull Activity parent) {
        this.mtrxDevicesList = (deviceList == null) ? new MtrxDevices.DevicesList() : deviceList;
        this.parent = parent;
    }

    @NonNull
    @Override
    public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_devices, parent, false);
        return new DevicesViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull DevicesViewHolder holder, int position) {
        MtrxDevices.MtrxDevice device = mtrxDevicesList.get(position);
        // A null entry leaves the row as it was bound before, which may be content from a recycled
        // row.
        if (device == null) {
            Logger.d("device is null");
            return;
        }
        // java.util.Date reads the timestamp as milliseconds since the epoch. The ID line becomes
        // the device ID followed by the formatted time in parentheses.
        Date date = new Date(device.lastConnectionTimestamp);
        String deviceId = device.deviceID + " (" + sdf.format(date) + ")";
        holder.deviceName.setText(device.displayName == null ? "N/A" : device.displayName);
        holder.deviceId.setText(deviceId);
        holder.device_state.setText(device.isVerified ?
                R.string.mtrx_device_verified_text : R.string.mtrx_device_unknown_text);
        // The user's own device cannot be verified or revoked from here, so both buttons are
        // hidden.
        if (device.isMine) {
            holder.verifiedButton.setVisibility(View.GONE);
            holder.revokeButton.setVisibility(View.GONE);
        }
        else {
            // Verify appears only for unknown devices, while revoke appears on every device that
            // is not the user's own.
            holder.verifiedButton.setVisibility(device.isUnknown ? View.VISIBLE : View.GONE);
            holder.verifiedButton.setOnClickListener(v -> {
                PopupLoadInProgress.showSimple(parent);
                device.verify();
            });
            holder.revokeButton.setVisibility(View.VISIBLE);
            holder.revokeButton.setOnClickListener(v -> {
                PopupLoadInProgress.showSimple(parent);
                device.revoke();
            });
        }

    }

    @Override
    public int getItemCount() {
        return mtrxDevicesList.size();
    }

    public void clear() {
        mtrxDevicesList.clear();
    }

    public void addAll(MtrxDevices.DevicesList deviceLst) {
        mtrxDevicesList.addAll(deviceLst);
    }


    class DevicesViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        TextView deviceId;
        TextView device_state;
        Button revokeButton;
        Button verifiedButton;

        DevicesViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceId = itemView.findViewById(R.id.device_id);
            device_state = itemView.findViewById(R.id.device_state);
            revokeButton = itemView.findViewById(R.id.revoke_button);
            verifiedButton = itemView.findViewById(R.id.verified_button);
        }

    }
}
