/*
 * Checks two rules in the item classes: how driver highlights split into a year and a detail, and
 * how drivers sort by surname. Both build items through setters only, with no backend.
 */
package com.ixronex.racing.wec.items;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarAndDriverRulesTest {

    private static DriverItem.Highlight[] highlights(String... strings) {
        DriverItem driver = new DriverItem();
        driver.setHighlights(strings);
        return driver.getFormattedHighlights();
    }

    @Test
    public void highlightsSplitIntoYearAndDetailDroppingShortOnes() {
        // "2012 Le Mans class win" splits into year "2012" and the rest; "GT" is dropped as too
        // short, and "2014" alone is kept with an empty detail.
        DriverItem.Highlight[] highlights = highlights("2012 Le Mans class win", "GT", "2014");

        assertEquals(2, highlights.length);
        assertEquals("2012", highlights[0].year);
        assertEquals("Le Mans class win", highlights[0].detail);
        assertEquals("2014", highlights[1].year);
        assertEquals("", highlights[1].detail);
        // A null array still gives one highlight.
        assertEquals(1, highlights((String[]) null).length);
    }

    private static DriverSummary driver(String name) {
        DriverSummary driver = new DriverSummary();
        driver.setName(name);
        return driver;
    }

    @Test
    public void driversSortBySurname() {
        List<DriverSummary> drivers = new ArrayList<>(Arrays.asList(
                driver("Darren Turner"), driver("Pedro Lamy"), driver("Bruno"), driver("Paul Dalla Lana")));

        Collections.sort(drivers);

        List<String> names = new ArrayList<>();
        for (DriverSummary d : drivers) {
            names.add(d.getName());
        }
        // The sort key is the text after the first name, or the whole name when there is no space:
        // "Bruno" comes first, then "Dalla Lana", "Lamy" and "Turner".
        assertEquals(Arrays.asList("Bruno", "Paul Dalla Lana", "Pedro Lamy", "Darren Turner"), names);
    }
}
