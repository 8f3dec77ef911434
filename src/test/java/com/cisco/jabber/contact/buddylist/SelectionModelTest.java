/*
 * Checks that a SelectionModel of strings flips an item's selection on each toggle and reports
 * every flip, in order, to its selection listener.
 */
package com.cisco.jabber.contact.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionModelTest {

    @Test
    public void toggleSelectsOnceThenDeselectsAndTellsTheListener() {
        SelectionModel<String> model = new SelectionModel<>();
        List<String> events = new ArrayList<>();
        model.setSelectionListener((item, selected) -> events.add(item + "=" + selected));

        model.toggleSelection("alice");
        model.toggleSelection("bob");
        // Toggling alice a second time deselects her, so only bob stays selected and the count is
        // 1. The listener receives three events, and the last one is alice=false.
        model.toggleSelection("alice");

        assertFalse(model.isSelected("alice"));
        assertTrue(model.isSelected("bob"));
        assertEquals(1, model.getSelectionCount());
        assertEquals(List.of("alice=true", "bob=true", "alice=false"), events);
    }
}
