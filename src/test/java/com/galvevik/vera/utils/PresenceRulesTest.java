/*
 * Tests three helper sets against Robolectric's application context: the missed-calls label, how
 * presence strings map to states and labels, and the offsets and visibility of predefined presence
 * durations. Expected texts come from the app's string resources, so the assertions follow
 * resource edits instead of fixed wording. The tests share only the context and can run in any
 * order.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The presence and missed-calls rules of utils, with the texts read from the linked string resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresenceRulesTest {

    /**
     * Robolectric gives a working Context on the JVM, so getString resolves the app's real
     * resources without a device.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missedCallsLabelHasZeroOneAndManyForms() {
        assertEquals(context.getString(com.galvevik.vera.R.string.text_missed_calls_zero), Strings.getMissedCallsLabel(context, 0));
        // A negative count gets the zero form: the label for -3 must equal the label for 0.
        assertEquals(Strings.getMissedCallsLabel(context, 0), Strings.getMissedCallsLabel(context, -3));
        assertEquals(context.getString(com.galvevik.vera.R.string.text_missed_calls_one), Strings.getMissedCallsLabel(context, 1));
        // Only the presence of the number is checked for the many form, so its wording can change
        // freely.
        assertTrue(Strings.getMissedCallsLabel(context, 7).contains("7"));
    }

    @Test
    public void presenceStringsGroupByTheirSegments() {
        // An empty presence string falls to UNKNOWN instead of throwing.
        assertEquals(Strings.PresenceState.UNKNOWN, Strings.getPresenceState(""));
        assertEquals(Strings.PresenceState.AVAILABLE, Strings.getPresenceState(Strings.PRESENCE_AVAILABLE));
        assertEquals(Strings.PresenceState.AWAY, Strings.getPresenceState(Strings.PRESENCE_WORKING));
        assertEquals(Strings.PresenceState.AWAY, Strings.getPresenceState(Strings.PRESENCE_LUNCH));
        assertEquals(Strings.PresenceState.BUSY, Strings.getPresenceState(Strings.PRESENCE_HOLIDAYS));
        // The padded lunch value must still give the lunch label, so the lookup has to ignore
        // surrounding spaces.
        assertEquals(context.getString(com.galvevik.vera.R.string.text_presenceState_LUNCH),
                Strings.getPresenceStateLabel(context, " " + Strings.PRESENCE_LUNCH + " "));
        // An unrecognised value must give the unknown label.
        assertEquals(context.getString(com.galvevik.vera.R.string.text_presenceState_UNKNOWN),
                Strings.getPresenceStateLabel(context, "$somethingElse"));
    }

    @Test
    public void predefinedDurationsAreSecondsOrMarkersResolvedAgainstNow() {
        // 45 minutes in milliseconds: 45 * 60 * 1000 = 2,700,000.
        assertEquals(45 * 60 * 1000L, PresenceStatePredefinedDuration.getOffset(Strings.PRESENCE_LUNCH, 1));
        assertEquals(0, PresenceStatePredefinedDuration.getOffset(Strings.PRESENCE_AVAILABLE, 0));
        // FULL_HOUR_1: the time left until the full hour after the next half hour
        long untilFullHour = PresenceStatePredefinedDuration.getOffset(Strings.PRESENCE_WORKING, 2);
        // Only a range is asserted, because the offset depends on the clock time when the test
        // runs.
        assertTrue(untilFullHour > 0 && untilFullHour <= 2 * 3600 * 1000L);
        // NEXT_DAY_AT 8:00 of the next working day: within the next 80 hours (Friday to Monday)
        long untilNextWorkingDay = PresenceStatePredefinedDuration.getOffset(Strings.PRESENCE_SICK, 0);
        assertTrue(untilNextWorkingDay > 0 && untilNextWorkingDay <= 80 * 3600 * 1000L);
        assertEquals(View.GONE, PresenceStatePredefinedDuration.getVisibility(Strings.PRESENCE_TRAVELLING, 0));
        assertEquals(View.VISIBLE, PresenceStatePredefinedDuration.getVisibility(Strings.PRESENCE_AWAY, 3));
    }
}
