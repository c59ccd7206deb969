/*
 * Shows a four-field address dialog that validates input through AddressForm.save and uploads it
 * with saveToServer before it closes. Both public entry points pass into showEditor; they differ
 * only in the title, the button labels and whether a skip callback is given. When the user
 * confirms, save checks and stores the fields, throwing on bad input, which marks the failing
 * field instead. Otherwise the confirm button is disabled and the server reply either re-enables
 * it with an error toast or closes the dialog and runs onSaved. Every visible string passes
 * through localize.
 */
package eu.jaldeza.security.owner.emergency;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.function.Function;

/** Shared structured-address editor used by standalone and first-home onboarding. */
public final class AddressEditorDialog {
    /**
     * The class holds only static helpers and is never instantiated.
     */
    private AddressEditorDialog() {}

    /**
     * Captures exact, bounded address fields for the home.
     */
    public static void show(
        Activity activity,
        AddressForm addressForm,
        String propertyId,
        Function<String, String> localize,
        Runnable onSaved
    ) {
        // No skip callback is given, so the cancel button, the back key and an outside tap close
        // the dialog without a notice.
        showEditor(
            activity,
            addressForm,
            localize,
            "Home address",
            "Confirm address",
            "Cancel",
            onSaved,
            null
        );
    }

    /**
     * Onboarding variant: the address is either saved or deliberately skipped.
     */
    public static void showForOnboarding(
        Activity activity,
        AddressForm addressForm,
        Function<String, String> localize,
        Runnable onSaved,
        Runnable onSkipped
    ) {
        // onSkipped runs for the skip button and also for the back key or an outside tap.
        showEditor(
            activity,
            addressForm,
            localize,
            "Add an emergency address",
            "Save and continue",
            "Skip for now",
            onSaved,
            onSkipped
        );
    }

    /**
     * onSkipped may be null. onSaved is run without a null check after a successful upload, so it
     * must not be null.
     */
    private static void showEditor(
        Activity activity,
        AddressForm addressForm,
        Function<String, String> localize,
        String title,
        String confirm,
        String cancel,
        Runnable onSaved,
        Runnable onSkipped
    ) {
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 24);
        rows.setPadding(padding, 0, padding, 0);
        // Each field is prefilled from the form's current values, which start empty and hold what
        // was last saved or loaded.
        EditText street = input(activity, localize.apply("Street and house number"), addressForm.street());
        EditText apartment = input(activity, localize.apply("Apartment or unit (optional)"), addressForm.apartment());
        EditText postalCode = input(activity, localize.apply("Postal code (optional)"), addressForm.postalCode());
        EditText city = input(activity, localize.apply("City or municipality"), addressForm.city());
        rows.addView(street);
        rows.addView(apartment);
        rows.addView(postalCode);
        rows.addView(city);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(localize.apply(title))
            .setMessage(
                localize.apply("This address is attached to future emergency events for this Home.")
            )
            .setView(rows)
            .setNegativeButton(localize.apply(cancel), (dialogInterface, which) -> {
                if (onSkipped != null) {
                    onSkipped.run();
                }
            })
            .setPositiveButton(localize.apply(confirm), null)
            .setOnCancelListener(dialogInterface -> {
                // The back key or an outside tap skips as well, so onboarding goes on.
                if (onSkipped != null) {
                    onSkipped.run();
                }
            })
            .create();
        // The confirm listener is replaced only after the dialog is shown, because the dialog's
        // buttons exist only then. Setting the listener this way also stops the dialog's automatic
        // dismiss, so it stays open during validation and upload.
        dialog.setOnShowListener(shown ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    // save trims the fields, checks the limits, stores the values and stamps the
                    // confirmation time before the upload starts. A failed upload therefore still
                    // leaves the local form changed.
                    addressForm.save(
                        street.getText().toString(),
                        apartment.getText().toString(),
                        postalCode.getText().toString(),
                        city.getText().toString()
                    );
                } catch (IllegalArgumentException ignored) {
                    // The exception's message is dropped, and showValidationError works out again
                    // which field failed.
                    showValidationError(street, apartment, postalCode, city, localize);
                    return;
                }
                android.widget.Button confirmButton =
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Stays disabled while the request runs, so repeated taps cannot send duplicate
                // uploads.
                confirmButton.setEnabled(false);
                addressForm.saveToServer((saved, error) -> {
                    // An error, or a null result with no error, counts as failure. The server's
                    // error text is passed through localize like any other string.
                    if (error != null || saved == null) {
                        confirmButton.setEnabled(true);
                        Toast.makeText(
                                activity,
                                localize.apply(
                                    error == null
                                        ? "Address could not be saved"
                                        : error
                                ),
                                Toast.LENGTH_LONG
                        )
                            .show();
                        return;
                    }
                    // The dialog is dismissed before onSaved runs, so the caller's next screen is
                    // not covered by it.
                    dialog.dismiss();
                    Toast.makeText(activity, localize.apply("Home address saved"), Toast.LENGTH_SHORT)
                        .show();
                    onSaved.run();
                });
            })
        );
        dialog.show();
    }

    private static EditText input(Activity activity, String hint, String value) {
        EditText result = new EditText(activity);
        result.setSingleLine(true);
        result.setHint(hint);
        result.setText(value);
        return result;
    }

    private static void showValidationError(
        EditText street,
        EditText apartment,
        EditText postalCode,
        EditText city,
        Function<String, String> localize
    ) {
        // Checks the fields in the same order as save and flags only the first problem. For
        // example, a valid street with a 50-character apartment marks only the apartment field.
        String trimmedStreet = street.getText().toString().trim();
        String trimmedCity = city.getText().toString().trim();
        if (trimmedStreet.isBlank()) {
            street.setError(localize.apply("Enter street and house number"));
        } else {
            if (trimmedStreet.length() > 160) {
                street.setError(localize.apply("Maximum 160 characters"));
            } else if (apartment.getText().length() > 48) {
                apartment.setError(localize.apply("Maximum 48 characters"));
            } else if (postalCode.getText().length() > 24) {
                postalCode.setError(localize.apply("Maximum 24 characters"));
            } else if (trimmedCity.isBlank()) {
                city.setError(localize.apply("Enter city or municipality"));
            } else {
                // Reached when every earlier check passes, so the city is taken to be too long.
                city.setError(localize.apply("Maximum 96 characters"));
            }
        }
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
