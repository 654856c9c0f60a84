/*
 * Turns a text string into a chat Component via Text.parse, and gives an empty component for null
 * or empty input.
 */
package de.tormetia.util;

import de.tormetia.platform.Text;

import net.minecraft.network.chat.Component;

public final class AdventureComponents {
    private AdventureComponents() {
    }

    public static Component legacy(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        return Text.parse(text);
    }
}
