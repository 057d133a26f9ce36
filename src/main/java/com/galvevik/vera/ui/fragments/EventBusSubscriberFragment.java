package com.galvevik.vera.ui.fragments;

import androidx.fragment.app.Fragment;

import com.galvevik.vera.utils.AnnotationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A fragment that receives the bus events while it is started: it registers in onStart, so the
 * sticky events of its @Subscribe(sticky = true) methods arrive at once, and unregisters in
 * onStop. A subclass without @Subscribe method (EventBus refuses it) is not registered.
 */
public abstract class EventBusSubscriberFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this) && AnnotationUtils.isAnnotationPresent(this, Subscribe.class)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
