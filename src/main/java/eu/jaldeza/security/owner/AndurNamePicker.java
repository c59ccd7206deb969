/*
 * Chooses sensor names from a fixed list of fourteen defaults. displayName keeps the user's name
 * unless it is blank or looks like a hardware or brand name, in which case it picks a default from
 * the id. pick returns a random default that is not already taken, and falls back to numbered
 * names once every default is used.
 */
package eu.jaldeza.security.owner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public final class AndurNamePicker {
    private static final List<String> DEFAULTS = List.of("Esik", "Aed", "Garaaž", "Hoov", "Kuur", "Tagauks", "Elutuba", "Köök", "Koridor", "Rõdu", "Kelder", "Pööning", "Värav", "Sissesõit");
    private static final Set<String> LEGACY_HARDWARE_NAMES = Set.of("andur sensor", "valve sensor", "android", "huawei", "huawi", "lg", "xiaomi", "samsung");

    private AndurNamePicker() {}

    public static String displayName(String id, String name, String brand) {
        String current = name == null ? "" : name.strip();
        String manufacturer = brand == null ? "" : brand.strip().toLowerCase(Locale.ROOT);
        String key = current.toLowerCase(Locale.ROOT);
        boolean legacyDeviceName = LEGACY_HARDWARE_NAMES.contains(key) || key.matches("(mi|redmi|galaxy|pixel) [0-9].*");
        // For example, "Pixel 7" matches the pattern, and "pixel" with brand "Google Pixel"
        // matches the brand's last word. "Galaxy S21" matches neither, because the pattern needs a
        // digit after the space.
        if (current.isEmpty() || legacyDeviceName || key.equals(manufacturer) || manufacturer.endsWith(" " + key))
            return DEFAULTS.get(Math.floorMod(id == null ? 0 : id.hashCode(), DEFAULTS.size()));
        return current;
    }

    static String pick(Collection<String> taken, Random random) {
        Set<String> used = new HashSet<>();
        // Taken names are trimmed and lower-cased, so comparisons ignore case. Null entries are
        // skipped.
        for (String name : taken) if (name != null) used.add(name.trim().toLowerCase(Locale.ROOT));
        List<String> free = new ArrayList<>();
        for (String name : DEFAULTS) if (!used.contains(name.toLowerCase(Locale.ROOT))) free.add(name);
        if (!free.isEmpty()) return free.get(random.nextInt(free.size()));
        // If "Andur 1" and "andur 2" are taken, for example, the result is "Andur 3".
        int number = 1; while (used.contains("andur " + number)) number++;
        return "Andur " + number;
    }
}
