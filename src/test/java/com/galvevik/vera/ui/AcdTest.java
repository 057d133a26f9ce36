/*
 * Walks the test user through the ACD screens. Each test starts logged off; homeOfAlice logs in
 * from the launcher, groups presses the home tile and builds the groups screen from the intent the
 * home started, and page and row wait for the agent fragment and a bound list row. details builds
 * a group's details screen from the sticky Groups event, and pickReason clicks a button in the
 * pause-reason dialog. After any action that changes server state, waits call deliverPushes every
 * round so the app receives the server's notifications before the screen is checked.
 * TestServer.fresh after each test restores the data file.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.services.PushTest.deliverPushes;
import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.groups.GroupSummary;
import com.galvevik.vera.core.models.groups.Groups;
import com.galvevik.vera.ui.activities.AcdGroupDetailsActivity;
import com.galvevik.vera.ui.activities.AcdGroupsActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.fragments.AcdAgentFragment;
import com.galvevik.vera.ui.fragments.AcdGroupReasonFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ACD screens as alice (agent of the data file's two ACD groups) reaches them: the home tile, then the agent
 * tab and a group's details. The stand-in's realtime messages reach the app as pushes.
 */
public class AcdTest extends AppTest {

    @Before
    public void loggedOff() {
        // Every test begins from a logged-off app, so homeOfAlice goes through a real login.
        logOff();
    }

    @After
    public void dataFileAgain() {
        // The tests change group membership and pause state on the server; resetting keeps those
        // changes out of the next test.
        TestServer.fresh();
    }

    /** The groups screen opened from the home tile. */
    private static AcdGroupsActivity groups(MainActivity home) {
        // The tile gets its click listener only once its data is loaded, so pressing earlier would
        // open nothing.
        waitFor("tile", () -> home.findViewById(R.id.container_acdgroup).hasOnClickListeners());
        press(home, R.id.container_acdgroup);
        // Robolectric records the started intent without launching anything, so the groups screen
        // is built from that intent; visible() attaches its window so its views can be shown and
        // measured.
        Intent intent = nextStarted(home);
        assertOpens(AcdGroupsActivity.class, intent);
        return Robolectric.buildActivity(AcdGroupsActivity.class, intent).setup().visible().get();
    }

    private static <T extends Fragment> View page(AcdGroupsActivity screen, Class<T> type) {
        // ViewPager2 creates its fragments lazily; this waits both for a fragment of the type and
        // for its view, and the first matching fragment is the one returned.
        waitFor("page", () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance)
                && screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView() != null);
        return screen.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    /** The row of the list showing the group's name, once bound. */
    private static View row(RecyclerView list, String name) {
        // One-element array because the lambda can only write into an effectively final holder.
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            // Robolectric never lays views out on its own, so the RecyclerView has no child rows
            // until measured and laid out; doing it on every poll binds rows to the adapter's
            // current data, and only rows fitting in 1080x1920 get bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // contentEquals compares the CharSequence text with the name without building a
                // String.
                if (name.contentEquals(((TextView) child.findViewById(R.id.name)).getText())) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String text(Activity screen, int id) {
        // Searches from the window's decor view so the id is found anywhere on the screen.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The group's details screen, once it shows the group. */
    private static AcdGroupDetailsActivity details(AcdGroupsActivity screen, String label) {
        // the row's click opens nothing while the code holds the supervisor capability off: the intent it would start
        GroupSummary group = Arrays.stream(EventBus.getDefault().getStickyEvent(Groups.class).results)
                .filter(g -> label.equals(g.label)).findFirst().get();
        // Builds the details intent by hand with the group's id, its info URI and isSupervisor
        // false, then builds the screen from it.
        Intent intent = new Intent(screen, AcdGroupDetailsActivity.class)
                .putExtra("groupId", group.groupId).putExtra("restUri", group.restUri_GroupInfo).putExtra("isSupervisor", false);
        AcdGroupDetailsActivity details = Robolectric.buildActivity(AcdGroupDetailsActivity.class, intent).setup().get();
        // The name view matching the label shows that the screen has loaded this group.
        waitFor("details", () -> text(details, R.id.name).equals(label));
        return details;
    }

    /** Picks a reason in the reason dialog the screen shows. */
    private static void pickReason(FragmentActivity screen, String reason) {
        // The dialog is added asynchronously under this tag, so the test waits for it before
        // casting.
        waitFor("reasons", () -> screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_reason") != null);
        AcdGroupReasonFragment dialog = (AcdGroupReasonFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_reason");
        RecyclerView reasons = dialog.requireView().findViewById(R.id.acd_groups_list_reason);
        View[] button = new View[1];
        waitFor("reason " + reason, () -> {
            // Same forced measure and layout as row(), so the reason buttons exist as child views.
            reasons.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            reasons.layout(0, 0, 1080, 1920);
            for (int i = 0; i < reasons.getChildCount(); i++) {
                TextView b = reasons.getChildAt(i).findViewById(R.id.button_reason);
                if (reason.contentEquals(b.getText())) {
                    button[0] = b;
                    return true;
                }
            }
            return false;
        });
        // Clicks the reason button itself, not its row.
        button[0].performClick();
    }

    @Test
    public void theTileAndTheAgentTabListTheUsersGroups() {
        MainActivity home = homeOfAlice();
        // Waits for the home tile's login status before opening the groups screen.
        waitFor("tile", () -> text(home, R.id.ACD_operatorStatus_TextView).equals(home.getString(R.string.acd_operator_status_login)));
        AcdGroupsActivity screen = groups(home);
        // the code holds the supervisor capability off: the agent tab alone
        assertEquals(1, ((ViewPager2) screen.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        View agent = page(screen, AcdAgentFragment.class);
        RecyclerView list = agent.findViewById(R.id.acd_groups_list);
        // the hunt group of the data file is not an ACD group
        waitFor("groups", () -> list.getAdapter().getItemCount() == 2);
        // Per the data file, the user is logged in to Sales and out of Support.
        assertTrue(((SwitchCompat) row(list, "Sales queue").findViewById(R.id.switchAcd)).isChecked());
        assertFalse(((SwitchCompat) row(list, "Support queue").findViewById(R.id.switchAcd)).isChecked());
        // The header formats 1 active group out of 2.
        assertEquals(screen.getString(R.string.acd_groups_header_operator_status_active, 1, 2), text(agent, R.id.acd_groups_operatorStatus_TextView));
    }

    @Test
    public void theAgentLogsOutOfAGroupAndBackIn() {
        AcdGroupsActivity screen = groups(homeOfAlice());
        View agent = page(screen, AcdAgentFragment.class);
        RecyclerView list = agent.findViewById(R.id.acd_groups_list);
        waitFor("groups", () -> list.getAdapter().getItemCount() == 2);

        // Clicking the switch asks the server to log the agent out of the group; the server's
        // answer arrives as pushes.
        row(list, "Sales queue").findViewById(R.id.switchAcd).performClick();
        // && short-circuits: while pushes are still delivered the round counts as failed, so the
        // switch is only checked after the queue is empty.
        waitFor("logged out", () -> !deliverPushes("alice") && !((SwitchCompat) row(list, "Sales queue").findViewById(R.id.switchAcd)).isChecked());
        // With Sales off, no group is active, so the header shows the inactive status.
        waitFor("header", () -> !deliverPushes("alice") && text(agent, R.id.acd_groups_operatorStatus_TextView).equals(screen.getString(R.string.acd_groups_header_operator_status_inactive)));

        row(list, "Sales queue").findViewById(R.id.switchAcd).performClick();
        waitFor("logged in", () -> !deliverPushes("alice") && ((SwitchCompat) row(list, "Sales queue").findViewById(R.id.switchAcd)).isChecked());
    }

    @Test
    public void aPauseWithAReasonIsTakenAndEnded() {
        MainActivity home = homeOfAlice();
        AcdGroupsActivity screen = groups(home);
        View agent = page(screen, AcdAgentFragment.class);
        // The pause button is enabled only once the header has loaded.
        waitFor("header", () -> agent.findViewById(R.id.acd_groups_button_pause).isEnabled());

        agent.findViewById(R.id.acd_groups_button_pause).performClick();
        // Taking a pause opens the reason dialog, and the pause is requested once a reason is
        // picked.
        pickReason(screen, "Lunch");
        String paused = screen.getString(R.string.acd_groups_header_operator_status_pause);
        waitFor("paused", () -> !deliverPushes("alice") && text(agent, R.id.acd_groups_operatorStatus_TextView).equals(paused));
        // The cached profile's extension must show the pause too, not only the header.
        assertTrue(UserProfile.getCurrent().extension.operatorPaused);
        // The home screen, still alive behind the groups screen, refreshes its tile to the pause
        // status as well.
        waitFor("tile", () -> text(home, R.id.ACD_operatorStatus_TextView).equals(home.getString(R.string.acd_operator_status_pause)));

        // A second press ends the pause without a reason dialog, returning the header to 1 of 2
        // active.
        agent.findViewById(R.id.acd_groups_button_pause).performClick();
        waitFor("resumed", () -> !deliverPushes("alice") && text(agent, R.id.acd_groups_operatorStatus_TextView).equals(screen.getString(R.string.acd_groups_header_operator_status_active, 1, 2)));
    }

    @Test
    public void aGroupsDetailsShowItsQueueMembersAndHours() {
        AcdGroupsActivity screen = groups(homeOfAlice());
        RecyclerView list = page(screen, AcdAgentFragment.class).findViewById(R.id.acd_groups_list);
        waitFor("groups", () -> list.getAdapter().getItemCount() == 2);
        AcdGroupDetailsActivity details = details(screen, "Sales queue");
        // The counter, member count and ring pattern come from the data file's Sales group.
        assertEquals("2/10", text(details, R.id.currently_queue_counter));
        assertEquals(details.getString(R.string.acd_group_detail_members_label, "3"), text(details, R.id.members_label));
        assertEquals(details.getString(R.string.acd_group_detail_ring_pattern_sequential), text(details, R.id.ring_pattern_value));
        // the group's number and its public number
        ArrayList<View> numbers = new ArrayList<>();
        // findViewsWithText matches views whose text contains 3001, ignoring case, so both numbers
        // that include it count.
        details.findViewById(R.id.phone_numbers_container).findViewsWithText(numbers, "3001", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, numbers.size());
        // Seven calendar rows, one per day.
        assertEquals(7, ((LinearLayout) details.findViewById(R.id.calendar_container)).getChildCount());

        // Support's hours in the data file: Monday to Friday, shorter on Friday
        LinearLayout hours = details(screen, "Support queue").findViewById(R.id.calendar_container);
        assertEquals(5, hours.getChildCount());
        assertEquals("Monday", text(hours.getChildAt(0), R.id.dayOfWeek));
        assertEquals("Friday", text(hours.getChildAt(4), R.id.dayOfWeek));
        // Friday is the fifth and last row.
        assertEquals("08:00 - 15:00", text(hours.getChildAt(4), R.id.hours));
    }
}
