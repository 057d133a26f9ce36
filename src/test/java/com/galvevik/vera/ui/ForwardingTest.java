/*
 * Drives the call forwarding and caller id screens in Robolectric, from a logged-off start,
 * through the login helpers shared with LoginScreensTest. rulesOfAlice opens the rule list from
 * the home tile. row and detail then read one rule's laid-out row by its name text, and wizard
 * builds the creation activity from the intent that the previous screen started. The tests chain
 * these to check the list, to create a rule, and to switch, edit and delete a rule. They also
 * check the wizard's error popup and a caller id change that the still-open home screen picks up.
 * After each click the main looper is idled, so that work the app posted has run before the next
 * assertion.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;
import com.galvevik.vera.ui.activities.ForwardingRuleCreationActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The forwarding rules (list, wizard, switch, edit, delete) and the caller id. */
public class ForwardingTest extends AppTest {

    @Before
    public void loggedOff() {
        // The tests count the data file's three rules, with 3, 4 and 2 expected below, so the
        // server is made fresh before every test rather than once for the class.
        TestServer.fresh();
        logOff();
    }

    /** The list of rules as the home screen's forwarding tile opens it, once it shows the rules. */
    private static ForwardingRulesActivity rulesOfAlice() {
        MainActivity home = homeOfAlice();
        press(home, R.id.callForwardingFragment);
        Intent intent = nextStarted(home);
        assertOpens(ForwardingRulesActivity.class, intent);
        ForwardingRulesActivity rules = Robolectric.buildActivity(ForwardingRulesActivity.class, intent).setup().get();
        // A positive item count can come before the rows are laid out, so the wait also requires
        // one named row among the attached children, which is where row() looks.
        waitFor("rules", () -> list(rules).getAdapter().getItemCount() > 0 && row(rules, "Busy to voicemail") != null);
        return rules;
    }

    private static RecyclerView list(Activity rules) {
        // Returns null if the activity has no view with that id, and the callers then fail with a
        // NullPointerException.
        return rules.findViewById(R.id.forwarding_rules_list);
    }

    /** The row of the rule named so, or null. */
    private static View row(Activity rules, String name) {
        // Only the children the RecyclerView has laid out are scanned, not all adapter items, so a
        // row that is off screen also gives null. The match is exact and case-sensitive.
        RecyclerView list = list(rules);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String detail(Activity rules, String name) {
        // The row must already be found: a missing name makes row() return null, and this line
        // then throws.
        return ((TextView) row(rules, name).findViewById(R.id.detail)).getText().toString();
    }

    private static ForwardingRuleCreationActivity wizard(Activity from) {
        // The wizard is built from the very intent the previous screen started, so it gets the
        // same extras; the edit test relies on this to open on an existing rule.
        Intent intent = nextStarted(from);
        assertOpens(ForwardingRuleCreationActivity.class, intent);
        return Robolectric.buildActivity(ForwardingRuleCreationActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the tasks the click posted to the main thread, such as step changes and
        // dialogs, before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rule's last step: the name, saved and confirmed. */
    private static void saveAs(ForwardingRuleCreationActivity wizard, String name) {
        type(wizard, R.id.edit_text_forwarding_name, name);
        // Save first shows the in-wizard confirmation panel, and the second click on its save
        // button confirms. Finishing is the sign that the wizard is done.
        click(wizard, R.id.forwarding_save);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.dialog_create_rule).getVisibility());
        click(wizard, R.id.dialog_create_rule_save);
        assertTrue(wizard.isFinishing());
    }

    private static String popupText() {
        // This returns the newest alert dialog's message once it is showing. A dialog that is not
        // showing keeps the wait going.
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theListShowsTheRulesOfTheDataFile() {
        ForwardingRulesActivity rules = rulesOfAlice();
        // This is the data file's rule count; the other tests start from the same three rules.
        assertEquals(3, list(rules).getAdapter().getItemCount());
        assertTrue(detail(rules, "Busy to voicemail").startsWith("Active"));
        assertTrue(detail(rules, "Holidays to Carol").startsWith("Inactive"));
        assertTrue(detail(rules, "No answer to mobile").startsWith("Active"));
    }

    @Test
    public void aRuleForAllCallsToANumberIsCreatedAndShowsActive() {
        ForwardingRulesActivity rules = rulesOfAlice();
        click(rules, R.id.button_add_forwarding_rule);
        ForwardingRuleCreationActivity wizard = wizard(rules);
        click(wizard, R.id.always);
        // which calls: all (the default)
        assertTrue(((android.widget.RadioButton) wizard.findViewById(R.id.call_all)).isChecked());
        // The steps follow in order: rule type, which calls, destination, optional settings and
        // name. Each step_next click moves one step.
        click(wizard, R.id.forwarding_step_next);
        click(wizard, R.id.other_contact);
        type(wizard, R.id.edit_text_where_other_contact, "+4791112233");
        click(wizard, R.id.forwarding_step_next);
        // optional settings: none
        click(wizard, R.id.forwarding_step_next);
        saveAs(wizard, "All to my mobile");

        waitFor("new rule", () -> row(rules, "All to my mobile") != null);
        // The three rules from the data file plus the one just created make four.
        assertEquals(4, list(rules).getAdapter().getItemCount());
        assertTrue(detail(rules, "All to my mobile").startsWith("Active"));
    }

    @Test
    public void aRuleIsDisabledEditedAndDeleted() {
        ForwardingRulesActivity rules = rulesOfAlice();

        // disable
        row(rules, "No answer to mobile").performClick();
        // The row itself is clicked before its switch container. Editing and deleting below use
        // the same two clicks on the details and delete containers.
        row(rules, "No answer to mobile").findViewById(R.id.forwarding_switch_container).performClick();
        assertTrue(detail(rules, "No answer to mobile").startsWith("Inactive"));
        // A second list built from the same intent loads its rules anew, so Inactive there shows
        // that the change outlived the first screen and is not only the locally drawn state.
        ForwardingRulesActivity again = Robolectric.buildActivity(ForwardingRulesActivity.class, rules.getIntent()).setup().get();
        waitFor("rules from the server", () -> row(again, "No answer to mobile") != null);
        assertTrue(detail(again, "No answer to mobile").startsWith("Inactive"));

        // edit: the wizard opens on the rule's type; its steps keep the rule's settings
        row(again, "No answer to mobile").performClick();
        row(again, "No answer to mobile").findViewById(R.id.forwarding_details_container).performClick();
        ForwardingRuleCreationActivity wizard = wizard(again);
        // One main_next click leaves the type step, then four step_next clicks (steps 1 to 4)
        // reach the name step. That is where the kept name is checked.
        click(wizard, R.id.forwarding_main_next);
        for (int step = 1; step < 5; step++) {
            click(wizard, R.id.forwarding_step_next);
        }
        assertEquals("No answer to mobile", ((TextView) wizard.findViewById(R.id.edit_text_forwarding_name)).getText().toString());
        saveAs(wizard, "No answer to my mobile");
        waitFor("renamed", () -> row(again, "No answer to my mobile") != null);
        // Saving under a new name replaces the rule's row rather than adding one, so the old name
        // is gone.
        assertNull(row(again, "No answer to mobile"));

        // delete, after the confirmation
        row(again, "No answer to my mobile").performClick();
        row(again, "No answer to my mobile").findViewById(R.id.forwarding_delete_container).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the rule \"No answer to my mobile\"?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click posts its work, and idling runs it before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // The three rules from the data file, minus the one deleted, leave two. The renamed rule
        // was one of the three, not an added one.
        waitFor("deleted", () -> list(again).getAdapter().getItemCount() == 2);
        assertNull(row(again, "No answer to my mobile"));
    }

    @Test
    public void aRuleToAnOtherNumberWithoutTheNumberGetsTheAppsAnswer() {
        ForwardingRulesActivity rules = rulesOfAlice();
        click(rules, R.id.button_add_forwarding_rule);
        ForwardingRuleCreationActivity wizard = wizard(rules);
        click(wizard, R.id.always);
        click(wizard, R.id.forwarding_step_next);
        click(wizard, R.id.other_contact);
        click(wizard, R.id.forwarding_step_next);
        // The number field is left empty here, which gives the app's invalid-number message in a
        // popup.
        assertEquals(wizard.getString(R.string.forwarding_rule_error_invalid_phone_number), popupText());
        // the wizard stays on the destination step
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.forwarding_rule_creation_destination).getVisibility());
    }

    @Test
    public void theCallerIdIsChangedAndTheHomeTileShowsIt() {
        MainActivity home = homeOfAlice();
        // The tile must first show the initial caller id, so the later change to +4721001001 can
        // be told apart from the initial load.
        waitFor("caller id", () -> "+4721001000".equals(((TextView) home.findViewById(R.id.caller_id_number)).getText().toString()));
        press(home, R.id.callerIdFragment);
        Intent intent = nextStarted(home);
        assertOpens(CallerIdManagementActivity.class, intent);
        CallerIdManagementActivity management = Robolectric.buildActivity(CallerIdManagementActivity.class, intent).setup().get();

        ArrayList<View> found = new ArrayList<>();
        waitFor("caller ids", () -> {
            // The lambda runs again on each poll, so earlier matches are cleared.
            // findViewsWithText matches views whose text contains the string, ignoring case.
            found.clear();
            management.getWindow().getDecorView().findViewsWithText(found, "+4721001001 Direct line", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        click(management, R.id.caller_id_management_save);
        assertTrue(management.isFinishing());

        // The home activity made before the management screen is still alive, and its tile must
        // take the new number without being rebuilt.
        waitFor("home tile", () -> "+4721001001".equals(((TextView) home.findViewById(R.id.caller_id_number)).getText().toString()));
        assertEquals("Direct line", ((TextView) home.findViewById(R.id.caller_id_label)).getText().toString());
    }
}
