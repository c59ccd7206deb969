/*
 * Tests the BluetoothText labels. The trimmed name, or else the address, is followed by a type
 * label in parentheses. An unknown type adds nothing to a named device, but a bare address gets
 * "unknown device". detail appends a trimmed signal in dBm after a middle dot.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BluetoothTextTest {
    @Test public void deviceLabelsKnownTypesAndAlwaysLabelsAnAddress() {
        assertEquals("Watch (watch)", BluetoothText.device(" Watch ", "AA", "watch", false));
        // With the last flag true, the tv type is labelled teler.
        assertEquals("Kell (teler)", BluetoothText.device("Kell", null, "tv", true));
        assertEquals("Watch", BluetoothText.device("Watch", "AA", "unknown", false));
        assertEquals("AA (unknown device)", BluetoothText.device(" ", "AA ", null, false));
        // Without a usable name or address the label is empty, even when a type is given.
        assertEquals("", BluetoothText.device(null, " ", "phone", false));
    }

    @Test public void detailAppendsTheSignalWhenGiven() {
        assertEquals("Car (car) · -60 dBm", BluetoothText.detail("Car", "", "car", " -60 ", false));
        assertEquals("Car (car)", BluetoothText.detail("Car", "", "car", " ", false));
        assertEquals("-60 dBm", BluetoothText.detail(null, null, null, "-60", false));
    }
}
