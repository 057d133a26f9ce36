/*
 * Supplies the history screen's pages to a ViewPager2: position 0 shows call logs and position 1
 * shows voicemails. Each fragment is created on first request and cached in a field. The page
 * count comes from the caller.
 */
package com.galvevik.vera.ui.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galvevik.vera.ui.fragments.CallLogsFragment;
import com.galvevik.vera.ui.fragments.VoiceMailsFragment;
import com.galvevik.vera.utils.Logger;

public class HistoryPagerAdapter extends FragmentStateAdapter {
    /**
     * Only positions 0 and 1 produce fragments, so a value above 2 makes the extra pages reach the
     * default branch.
     */
    private int mNumOfTabs;
    private CallLogsFragment callLogsFragment = null;
    private VoiceMailsFragment voiceMailsFragment = null;

    public HistoryPagerAdapter(FragmentManager fm, Lifecycle lifecycle, int numOfTabs) {
        super(fm, lifecycle);
        this.mNumOfTabs = numOfTabs;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position){
            case 0:
                if (callLogsFragment == null)
                    callLogsFragment = new CallLogsFragment();
                fragment = callLogsFragment;
                break;
            case 1:
                if (voiceMailsFragment == null)
                    voiceMailsFragment = new VoiceMailsFragment();
                fragment = voiceMailsFragment;
                break;
            default:
                fragment = null;
                // An unexpected position is logged and returns null instead of a fragment.
                Logger.w("WT? History adapter position "+ position + "unknown.");
                break;
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mNumOfTabs;
    }
}
