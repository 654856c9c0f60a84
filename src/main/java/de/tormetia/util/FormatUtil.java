package de.tormetia.util;

import java.util.Locale;

/**
 * {@link String#format} with a fixed locale, so numbers always use '.' as decimal
 * separator (InventorySerializer parses them back with Double.parseDouble).
 */
public final class FormatUtil {

    private FormatUtil() {
    }

    public static String format(String pattern, Object... args) {
        // Locale.ROOT instead of the JVM default locale, which may format decimals with ','.
        return String.format(Locale.ROOT, pattern, args);
    }
}
