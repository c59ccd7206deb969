/*
 * Tests AndurNamePicker. A display name that is blank, or that looks like a device or maker name,
 * is replaced by a default chosen from the sensor id. pick returns an unused default room name
 * first, and then the lowest unused numbered Andur name.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class AndurNamePickerTest {
    private static final List<String> DEFAULTS = List.of("Esik", "Aed", "Garaaž", "Hoov", "Kuur", "Tagauks",
            "Elutuba", "Köök", "Koridor", "Rõdu", "Kelder", "Pööning", "Värav", "Sissesõit");

    @Test public void hardwareAndBlankNamesGetAStableDefault() {
        // "s1".hashCode() % 14 == 2
        assertEquals("Garaaž", AndurNamePicker.displayName("s1", " ", null));
        // A null id falls back to the first default.
        assertEquals("Esik", AndurNamePicker.displayName(null, null, ""));
        assertEquals("Garaaž", AndurNamePicker.displayName("s1", "Samsung", ""));
        assertEquals("Garaaž", AndurNamePicker.displayName("s1", "Pixel 7a", ""));
        assertEquals("Garaaž", AndurNamePicker.displayName("s1", "Nokia", " NOKIA "));
        assertEquals("Garaaž", AndurNamePicker.displayName("s1", "Nokia", "hmd nokia"));
        // A real name is trimmed and kept even when a maker name is passed alongside it.
        assertEquals("Porch", AndurNamePicker.displayName("s1", " Porch ", "nokia"));
    }

    @Test public void pickPrefersFreeDefaultsThenTheFirstFreeNumber() {
        // Every default except Esik is taken, and a null entry in the taken list must be
        // tolerated.
        List<String> taken = new ArrayList<>(DEFAULTS.subList(1, 14));
        taken.add(null);
        assertEquals("Esik", AndurNamePicker.pick(taken, new Random(7)));
        // Taken names are compared ignoring case and surrounding spaces. Once Esik is taken, with
        // Andur 1 and Andur 3 in use, the free number 2 is chosen whatever the seeded Random
        // gives.
        taken.add(" esik ");
        taken.add(" ANDUR 1");
        taken.add("Andur 3");
        assertEquals("Andur 2", AndurNamePicker.pick(taken, new Random(7)));
    }
}
