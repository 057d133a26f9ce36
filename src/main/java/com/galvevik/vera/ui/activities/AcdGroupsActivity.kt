/*
 * Opens the ACD groups screen with a supervisor tab, an agent tab or both, depending on the
 * current user's roles. Without a signed-in user it finishes at once. Otherwise the same two flags
 * drive the pager adapter, the starting page and the tab titles, so all three must stay in
 * agreement.
 */
package com.galvevik.vera.ui.activities

import android.os.Bundle

import androidx.viewpager2.widget.ViewPager2

import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.ApplicationCapabilities
import com.galvevik.vera.core.models.UserProfile
import com.galvevik.vera.ui.adapters.AcdGroupsPagerAdapter
import com.galvevik.vera.utils.Ui
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class AcdGroupsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_acd_groups)

        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.acd_groups_activity_toolbar_title)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        val user = UserProfile.getCurrent()

        user ?: run {
            finish()
            return
        }

        // Show the supervisor tab only if the domain's application capabilities support it
        val showSupTab: Boolean =
            user.user.isACDSupervisor && ApplicationCapabilities(App.getAppContext()).isACDGroupSupervisorSupported()

        val isACDAgent = user.isACDAgent()

        viewPager.adapter =
            AcdGroupsPagerAdapter(
                supportFragmentManager,
                lifecycle,
                showSupTab,
                isACDAgent
            )

        val data = intent.extras
        val tabSelected = data?.getString(openTabKey)

        // The starting tab is chosen only when both tabs exist: "supervisor" in the tab extra
        // opens page 0, and any other value, or none, opens page 1.
        if (showSupTab && isACDAgent) {
            if (tabSelected == keySupervisor) viewPager.setCurrentItem(0) else viewPager.setCurrentItem(1)
        }

        // Titles follow the same layout: with both roles, position 0 is supervisor and position 1
        // is agent; with one role, its title goes on position 0; with neither role, no title is
        // set.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            if (showSupTab && isACDAgent) {
                when(position)
                {
                    0 -> tab.text = getString(R.string.acd_groups_supervisor_tab)
                    1 -> tab.text = getString(R.string.acd_groups_agent_tab)
                }
            }
            else if (showSupTab) {
                if (position == 0) {
                    tab.text = getString(R.string.acd_groups_supervisor_tab)
                }
            }
            else {
                if (isACDAgent) {
                    if (position == 0) {
                        tab.text = getString(R.string.acd_groups_agent_tab)
                    }
                }
            }
        }.attach()
    }

    companion object {
        /**
         * Name of the extra read above, followed by its expected values.
         */
        const val openTabKey: String = "tab"
        const val keySupervisor: String = "supervisor"
        const val keyAgent: String = "agent"
    }
}
