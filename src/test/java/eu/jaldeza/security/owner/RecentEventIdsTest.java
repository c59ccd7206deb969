/*
 * Checks RecentEventIds, which lets each well-formed event id be claimed once and remembers a
 * bounded number of them.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import org.junit.Test;

public class RecentEventIdsTest {
    @Test public void claimsOnlyWellFormedNewIds() {
        RecentEventIds ids = new RecentEventIds(null);
        // Letters, digits, dot, dash, underscore and colon pass; a space fails, and 128 characters
        // is the longest accepted id.
        assertTrue(ids.claim("evt-1.a_b:C"));
        assertFalse(ids.claim("evt-1.a_b:C"));
        assertFalse(ids.claim(null));
        assertFalse(ids.claim("a b"));
        assertFalse(ids.claim("x".repeat(129)));
        assertTrue(ids.claim("x".repeat(128)));
        assertEquals("", new RecentEventIds("").serialize());
    }

    @Test public void keepsTheNewest256AcrossSerialization() {
        RecentEventIds ids = new RecentEventIds("");
        // Claims 257 ids, e0 to e256, one past the limit of 256, so e0 is dropped first; claiming
        // e0 again then pushes out e1.
        for (int i = 0; i <= 256; i++) ids.claim("e" + i);
        RecentEventIds restored = new RecentEventIds(ids.serialize());
        assertFalse(restored.claim("e1"));
        assertFalse(restored.claim("e256"));
        assertTrue("oldest dropped", restored.claim("e0"));
        assertTrue("e1 now dropped", restored.claim("e1"));
    }
}
