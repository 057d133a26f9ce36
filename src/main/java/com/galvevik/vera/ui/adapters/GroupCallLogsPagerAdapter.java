/*
 * Feeds two pages of group call logs to a ViewPager2, and both pages are GroupCallLogsFragment
 * instances. Each page gets a Bundle whose BUNDLE_POSITION entry holds the filter for that page:
 * not processed for page 0, all calls for page 1. Each fragment is built on first request and kept
 * in a field, so later requests for the same position return the same instance.
 */
package com.galvevik.vera.ui.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.fragments.GroupCallLogsFragment;
import com.galvevik.vera.utils.Logger;

public class GroupCallLogsPagerAdapter extends FragmentStateAdapter {
    /**
     * These fields are null until createFragment first asks for their position.
     */
    private GroupCallLogsFragment notProcessedFragment;
    private GroupCallLogsFragment allCallsFragment;

    public GroupCallLogsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position){
            case 0:
                if (notProcessedFragment == null) {
                    Bundle args = new Bundle();
                    args.putInt(GroupCallLogsActivity.BUNDLE_POSITION, GroupCallLogsActivity.FILTER_NOT_PROCESSED);
                    notProcessedFragment = new GroupCallLogsFragment();
                    notProcessedFragment.setArguments(args);
                }
                fragment = notProcessedFragment;
                break;
            case 1:
                if (allCallsFragment == null) {
                    Bundle args = new Bundle();
                    args.putInt(GroupCallLogsActivity.BUNDLE_POSITION, GroupCallLogsActivity.FILTER_ALL);
                    allCallsFragment = new GroupCallLogsFragment();
                    allCallsFragment.setArguments(args);
                }
                fragment = allCallsFragment;
                break;
            // Any other position logs a warning and yields null. getItemCount returning 2 keeps
            // ViewPager2 requests to positions 0 and 1.
            default:
                fragment = null;
                Logger.w("WT? adapter position "+ position + "unknown.");
                break;
        }
        return fragment;
    }


    @Override
    public int getItemCount() {
        // The fixed count of 2 matches the two positions handled in createFragment.
        return 2;
    }
}
