/*
 * Supplies ViewPager2 with up to two ACD tabs, supervisor first and agent second, chosen by the
 * two constructor flags. getItemCount and createFragment read the same flags, so the number of
 * pages and what each position shows stay in step.
 */
package com.galvevik.vera.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.galvevik.vera.ui.fragments.AcdAgentFragment
import com.galvevik.vera.ui.fragments.AcdSupervisorFragment

/**
 *
 * Adapter used as ViewPager adapter for showing supervisor tab and acd_agent tab in the same time.
 *
 */
class AcdGroupsPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val showSupervisorTab: Boolean,
    private val showAcdAgentTab: Boolean
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /**
     * Counts the enabled tabs: both flags give 2, one flag gives 1, and none gives 0, so the pager
     * shows nothing.
     */
    override fun getItemCount(): Int {
        return when {
            showSupervisorTab && showAcdAgentTab -> 2
            showSupervisorTab || showAcdAgentTab -> 1
            else -> 0
        }
    }

    /**
     * With both tabs, position 0 is the supervisor and 1 is the agent; with a single tab, position
     * 0 is that tab; every other case falls back to the agent fragment.
     */
    override fun createFragment(position: Int): Fragment {
        return when {
            showSupervisorTab && showAcdAgentTab && position == 0 -> AcdSupervisorFragment()
            showSupervisorTab && showAcdAgentTab && position == 1 -> AcdAgentFragment()
            showSupervisorTab && position == 0 -> AcdSupervisorFragment()
            showAcdAgentTab && position == 0 -> AcdAgentFragment()
            else -> AcdAgentFragment()
        }
    }
}
