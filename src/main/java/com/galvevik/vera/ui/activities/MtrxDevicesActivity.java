/*
 * Shows the user's Matrix devices in a vertical RecyclerView and fetches them again on each
 * resume. Each DevicesList event replaces the adapter contents, and rebuilds the list view first
 * if onStop dropped it. A device action event hides the progress popup and fetches the devices
 * again on success. On failure it shows a warning, with a device-specific message when the error
 * is "isMine".
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxDevices;
import com.galvevik.vera.ui.adapters.MtrxDevicesRecyclerViewAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxDevicesActivity extends BaseActivity  {

    MtrxDevicesRecyclerViewAdapter adapter;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_devices);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_main_devices_menu_item);

        initializeRecyclerView();
    }

    private void initializeRecyclerView() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView = findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(linearLayoutManager);

        // With no item animator, the clear-then-insert refresh below redraws without animating
        // each row.
        recyclerView.setItemAnimator(null);

        // Init adapter
        adapter = new MtrxDevicesRecyclerViewAdapter(new MtrxDevices.DevicesList(), this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        MtrxDevices.fetch(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the list and adapter on stop; the next DevicesList event rebuilds both through
        // initializeRecyclerView.
        if (recyclerView != null) {
            recyclerView = null;
            adapter = null;
        }
    }

    ///////////////
    // Controllers

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.DevicesList devices) {
        Logger.d("RCV Devices");

        if (devices == null) {
            Logger.i("Devices null. This is unexpected!");
            return;
        }

        Logger.d("TOTAL " + devices.size());

        if (recyclerView == null)
            initializeRecyclerView();

        // clear adapter dataSet
        adapter.clear();
        // The clear is announced as a full change and the recycled views are dropped. The new
        // items are then announced as one range starting at 0, e.g. positions 0 to 2 for three
        // devices.
        adapter.notifyDataSetChanged();

        recyclerView.getRecycledViewPool().clear();

        // update adapter dataSet
        adapter.addAll(devices);
        adapter.notifyItemRangeInserted(0, devices.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.Companion.MtrxDeviceEvent event) {
        PopupLoadInProgress.hide();

        if (!event.isFailed) {
            MtrxDevices.fetch(true);
        } else {
            ErrorManager.showPopup(App.getAppContext(),
                    "isMine".equals(event.error)?R.string.mtrx_device_error_current:R.string.error_dialog_500,
                    "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
