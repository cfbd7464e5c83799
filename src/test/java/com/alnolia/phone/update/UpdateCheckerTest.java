/*
 * Checks that UpdateChecker.isNewer compares dotted versions number by number, so 1.10 beats 1.9.3
 * and 1.0 is not newer than 1.0.0.
 */
package com.alnolia.phone.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateCheckerTest {

    @Test
    public void comparesVersionsPartByPart() {
        assertTrue(UpdateChecker.isNewer("1.10", "1.9.3"));
        assertTrue(UpdateChecker.isNewer("2.0.0", "1.99.99"));
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0.1"));
    }
}
