/*
 * Holds one home's address draft, with each field normalised and limited in length, plus a
 * confirmation time and an optional reconfirmation hook. save checks input and overwrites the
 * local fields. load copies a server record into them, and saveToServer uploads the current fields
 * and on success reloads them from the server's reply. needsReconfirm checks only the timestamp it
 * is given and reads none of the form's state.
 */
package eu.jaldeza.security.owner.emergency;

import android.content.Context;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * SOS address draft entered and confirmed by the owner.
 */
public final class AddressForm {
    /** Interval after which the address must be confirmed again (180 days). */
    public static final long RECONFIRM_INTERVAL_MS = 180L * 24L * 60L * 60L * 1_000L;

    private final Context context;
    private final ValveApiClient api;
    /**
     * Trimmed, with null stored as empty; a blank id makes saveToServer fail at once.
     */
    private final String propertyId;
    private String street = "";
    private String apartment = "";
    private String postalCode = "";
    private String city = "";
    /**
     * Stays 0 until save or load sets it.
     */
    private long confirmedAtMs;
    private Runnable reconfirmPrompt;

    public AddressForm(Context context, ValveApiClient api) {
        // With no property id, saveToServer always reports the service as unavailable.
        this(context, api, "");
    }

    public AddressForm(Context context, ValveApiClient api, String propertyId) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.propertyId = propertyId == null ? "" : propertyId.trim();
    }

    public void save(String nextStreet, String nextApartment, String nextPostalCode, String nextCity) {
        // Every field is cleaned before any is assigned, so a bad value in any one of them leaves
        // all stored fields unchanged.
        final String cleanStreet = clean(nextStreet, 160);
        final String cleanApartment = clean(nextApartment, 48);
        final String cleanPostalCode = clean(nextPostalCode, 24);
        final String cleanCity = clean(nextCity, 96);
        // The apartment and the postal code may be empty.
        if (cleanStreet.isBlank() || cleanCity.isBlank()) {
            throw new IllegalArgumentException("Street and city are required");
        }
        street = cleanStreet;
        apartment = cleanApartment;
        postalCode = cleanPostalCode;
        city = cleanCity;
        confirmedAtMs = System.currentTimeMillis();
    }

    /**
     * Returns whether the exact address needs a fresh confirmation. Missing, future or old
     * timestamps are treated as stale.
     */
    public boolean needsReconfirm(long lastConfirmedMs) {
        final long now = System.currentTimeMillis();
        // Allows a timestamp up to 5 minutes in the future, for clock drift. For example, a time
        // 179 days old gives false, 180 days gives true, and 10 minutes ahead gives true.
        return lastConfirmedMs <= 0L
            || lastConfirmedMs > now + 5L * 60L * 1_000L
            || now - lastConfirmedMs >= RECONFIRM_INTERVAL_MS;
    }

    /** Runs the reconfirm prompt, if one is set. */
    public void promptReconfirm() {
        if (reconfirmPrompt != null) {
            reconfirmPrompt.run();
        }
    }

    /** Comma-separated summary of the non-blank address fields. */
    public String storedAddress() {
        final List<String> parts = new ArrayList<>();
        // For example, "Main 1", "", "10115" and "Town" join to "Main 1, 10115, Town".
        for (String part : new String[] {street, apartment, postalCode, city}) {
            if (!part.isBlank()) {
                parts.add(part);
            }
        }
        return String.join(", ", parts);
    }

    public long confirmedAtMs() {
        return confirmedAtMs;
    }

    public String street() {
        return street;
    }

    public String apartment() {
        return apartment;
    }

    public String postalCode() {
        return postalCode;
    }

    public String city() {
        return city;
    }

    public void setReconfirmPrompt(Runnable nextReconfirmPrompt) {
        reconfirmPrompt = nextReconfirmPrompt;
    }

    public void load(ValveApiClient.PropertyAddress address) {
        // A null record is ignored and the current values are kept.
        if (address == null) {
            return;
        }
        // If a server value breaks a limit, clean throws partway through, after the fields before
        // it have already been replaced.
        street = clean(address.street(), 160);
        apartment = clean(address.apartment(), 48);
        postalCode = clean(address.postalCode(), 24);
        city = clean(address.city(), 96);
        confirmedAtMs = address.confirmedAtMs();
    }

    public void saveToServer(ValveApiClient.Callback<ValveApiClient.PropertyAddress> callback) {
        if (api == null || propertyId.isBlank()) {
            // In this case the callback runs at once, on the caller's thread.
            callback.done(null, "Property address service is unavailable");
            return;
        }
        // Sends the stored fields, not any pending input, so save must run first for new values to
        // be uploaded.
        api.putPropertyAddress(
            propertyId,
            street,
            apartment,
            postalCode,
            city,
            confirmedAtMs,
            (saved, error) -> {
                // On success the server's copy replaces the local fields and the confirmation
                // time.
                if (saved != null && error == null) {
                    load(saved);
                }
                callback.done(saved, error);
            });
    }

    private static String clean(String value, int limit) {
        // Collapses each run of whitespace, including tabs and newlines, into one space before the
        // length check, so "  Main \t 1 " becomes "Main 1".
        final String normalised = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (normalised.length() > limit || normalised.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Address field is too long or invalid");
        }
        return normalised;
    }
}
