/*
 * Unit tests of ForwardingRuleConverter's static label helpers: computeDisplayLabel writes a
 * rule's displayLabel, and the other helpers return labels for a destination string or a condition
 * code with a number. The rules are built bare by a helper that sets only destination, type,
 * filter and caller, so each case shows which of those fields picks the label.
 */
package com.galvevik.vera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRule;

import org.junit.Test;

/** The labels the forwarding list shows, as ForwardingRules.fetch computes them. */
public class ForwardingRuleConverterTest extends AppTest {

    /**
     * label stays unset unless a case sets it, as the named rule below does.
     */
    private static ForwardingRule rule(String destination, String forwardType, String filter, String caller) {
        ForwardingRule rule = new ForwardingRule();
        rule.destination = destination;
        rule.forwardType = forwardType;
        rule.filter = filter;
        rule.specificCaller = caller;
        return rule;
    }

    @Test
    public void unnamedRejectionsReadAsBlacklistOthersGetTheirNameOrNoName() {
        // A rejection with filter X and no caller: the blacklist label, filled with the text for
        // X.
        ForwardingRule anonymous = rule(ForwardingRuleConverter.FORWARDING_DEST_REJECTION, "AL", "X", null);
        ForwardingRuleConverter.computeDisplayLabel(anonymous);
        assertEquals(app().getString(R.string.text_forwardingLabel_BlackList, app().getString(R.string.forwarding_which_X_text)),
                anonymous.displayLabel);

        // With filter A, the caller's number fills the blacklist label.
        ForwardingRule oneCaller = rule(ForwardingRuleConverter.FORWARDING_DEST_REJECTION, "AL", "A", "+4790000001");
        ForwardingRuleConverter.computeDisplayLabel(oneCaller);
        assertEquals(app().getString(R.string.text_forwardingLabel_BlackList, "+4790000001"), oneCaller.displayLabel);

        // A filter the converter does not recognise falls back to "No name".
        ForwardingRule unknownFilter = rule(ForwardingRuleConverter.FORWARDING_DEST_REJECTION, "AL", "?", null);
        ForwardingRuleConverter.computeDisplayLabel(unknownFilter);
        assertEquals("No name", unknownFilter.displayLabel);

        // A destination that is not a rejection, with a label set, shows that label.
        ForwardingRule named = rule("+4790000002", "NA", null, null);
        named.label = "Lunch";
        ForwardingRuleConverter.computeDisplayLabel(named);
        assertEquals("Lunch", named.displayLabel);
    }

    @Test
    public void destinationsAndConditionsHaveTheirLabels() {
        // The user-home constant and a tilde-prefixed string both count as services, a phone
        // number does not, and the destination label drops the tilde.
        assertTrue(ForwardingRuleConverter.isDestinationAsService(ForwardingRuleConverter.FORWARDING_DEST_USER_HOME));
        assertTrue(ForwardingRuleConverter.isDestinationAsService("~MyService"));
        assertFalse(ForwardingRuleConverter.isDestinationAsService("+4790000002"));
        assertEquals("MyService", ForwardingRuleConverter.getForwardingDestinationLabel(app(), "~MyService"));
        // NA with 1500 fills the text with 1; NA with 1000 fills it with 0.
        assertEquals(app().getString(R.string.forwarding_when_NA_text, 1), ForwardingRuleConverter.getForwardingWhenLabel(app(), "NA", 1500));
        assertEquals(app().getString(R.string.forwarding_when_NA_text, 0), ForwardingRuleConverter.getForwardingWhenLabel(app(), "NA", 1000));
    }
}
