/*
 * Builds short Bluetooth device labels in English or Estonian. typeLabel maps type keywords to
 * words, and device joins a name or address with that label. detail adds the signal strength, and
 * its Context overload gets the language from ValveLanguage.estonian.
 */
package eu.jaldeza.security.owner;

import android.content.Context;

public final class BluetoothText {
    private BluetoothText() {}

    public static String typeLabel(String type, boolean estonian) {
        if (type == null) {
            type = "";
        }
        return switch (type) {
            case "phone" -> estonian ? "telefon" : "phone";
            case "watch" -> estonian ? "kell" : "watch";
            case "headphones" -> estonian ? "kõrvaklapid" : "headphones";
            case "speaker" -> estonian ? "kõlar" : "speaker";
            case "car" -> estonian ? "auto" : "car";
            case "computer" -> estonian ? "arvuti" : "computer";
            case "tv" -> estonian ? "teler" : "TV";
            case "wearable" -> estonian ? "kantav seade" : "wearable";
            case "tracker" -> estonian ? "jälgija" : "tracker";
            default -> estonian ? "tundmatu seade" : "unknown device";
        };
    }

    public static String device(String name, String address, String type, boolean estonian) {
        // A null, blank or "unknown" type counts as not known. A named device then shows only its
        // name, while an address always gets a label, "unknown device" when the type is not known.
        boolean known = type != null && !type.isBlank() && !"unknown".equals(type);
        if (name != null && !name.isBlank()) {
            return known ? name.trim() + " (" + typeLabel(type, estonian) + ")" : name.trim();
        }
        if (address != null && !address.isBlank()) {
            return address.trim() + " (" + typeLabel(type, estonian) + ")";
        }
        return "";
    }

    public static String detail(String name, String address, String type, String rssi, boolean estonian) {
        String device = device(name, address, type, estonian);
        // The signal value arrives as text, so "-70" becomes "-70 dBm".
        String received = rssi == null || rssi.isBlank() ? "" : rssi.trim() + " dBm";
        if (device.isEmpty()) return received;
        // For example, name "Kell", type "watch" and signal "-70" in English give "Kell (watch) ·
        // -70 dBm".
        return received.isEmpty() ? device : device + " · " + received;
    }

    public static String detail(Context context, String name, String address, String type, String rssi) {
        return detail(name, address, type, rssi, ValveLanguage.estonian(context));
    }
}
