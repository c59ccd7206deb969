/*
 * Builds the ordered list of permission items for the owner's setup screen, filtered by SDK level.
 * Each item pairs a kind with Estonian and English titles, reasons and settings instructions. The
 * activity reads this list to draw its rows, to check what is granted, and to choose between a
 * runtime prompt and the full-screen settings page.
 */
package eu.jaldeza.security.owner;

import android.Manifest;

import java.util.ArrayList;
import java.util.List;

/** Permission model used by the owner permission-setup screen. */
public final class OwnerPermissionPlan {

    /**
     * RUNTIME items are granted through the system permission prompt; FULL_SCREEN items carry no
     * permission strings and need a settings page instead.
     */
    public enum Kind { RUNTIME, FULL_SCREEN }

    public record Item(
            String key,
            Kind kind,
            String titleEt,
            String titleEn,
            String reasonEt,
            String reasonEn,
            String[] permissions,
            String instructionEt,
            String instructionEn
    ) {}

    private OwnerPermissionPlan() { }

    /**
     * Returns a new list on each call, in the order notifications, full-screen, microphone,
     * camera, leaving out the first below SDK 33 and the second below SDK 34; e.g. sdk 33 yields
     * three items and sdk 34 yields four.
     */
    public static List<Item> items(int sdk) {
        List<Item> permissions = new ArrayList<>();
        if (sdk >= 33) {
            permissions.add(new Item(
                "notifications",
                Kind.RUNTIME,
                "M\u00e4rguanded",
                "Notifications",
                "H\u00e4ired j\u00f5uavad sinuni ka siis, kui Valve on suletud",
                "Alarms reach you even when Valve is closed",
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                "M\u00e4rguanded \u2192 Luba",
                "Notifications \u2192 Allow"));
        }
        if (sdk >= 34) {
            permissions.add(new Item(
                "full_screen",
                Kind.FULL_SCREEN,
                "T\u00e4isekraanil h\u00e4ired",
                "Full-screen alarms",
                "H\u00e4ire avaneb kogu ekraanil ka lukustatud telefonis",
                "Alarms open full screen, even on the lock screen",
                new String[0],
                "L\u00fclita sisse: \u201eLuba t\u00e4isekraanil m\u00e4rguanded\u201c",
                "Switch on: \u201cAllow full-screen notifications\u201d"));
        }
        permissions.add(new Item(
            "microphone",
            Kind.RUNTIME,
            "Mikrofon",
            "Microphone",
            "Otsevaates saad Anduri juures r\u00e4\u00e4kida",
            "Talk through Andur in live view",
            new String[] { Manifest.permission.RECORD_AUDIO },
            "Load \u2192 Mikrofon \u2192 Luba",
            "Permissions \u2192 Microphone \u2192 Allow"));
        permissions.add(new Item(
            "camera",
            Kind.RUNTIME,
            "Taskulamp",
            "Flashlight",
            "Taskulamp vilgub h\u00e4ire ajal",
            "The flashlight blinks during an alarm",
            new String[] { Manifest.permission.CAMERA },
            "Load \u2192 Kaamera \u2192 Luba",
            "Permissions \u2192 Camera \u2192 Allow"));
        return permissions;
    }

    /**
     * Collects the permission strings of RUNTIME items only, so sdk 33 gives POST_NOTIFICATIONS,
     * RECORD_AUDIO and CAMERA, while sdk 32 gives just the last two.
     */
    public static String[] runtimePermissions(int sdk) {
        List<String> result = new ArrayList<>();
        for (Item item : items(sdk)) {
            if (item.kind() == Kind.RUNTIME) {
                for (String permission : item.permissions()) {
                    result.add(permission);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Settings action that the activity launches with a package URI for this app.
     */
    public static final String ACTION_FULL_SCREEN = "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT";
}
