package de.tormetia.platform;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Legacy {@code §} text to chat components. Locale templates, GUI names and
 * lore are written with {@code §} colour and format codes.
 */
public final class Text {

    private Text() {
    }

    /** Parses legacy {@code §} text; a colour code resets the formats before it, as in vanilla. */
    public static MutableComponent parse(String legacy) {
        // Null input gives an empty component.
        MutableComponent root = Component.empty();
        if (legacy == null) return root;
        Style style = Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            // A '§' at the end, or one followed by an unknown code character, is kept as plain
            // text.
            ChatFormatting format = c == '§' && i + 1 < legacy.length() ? ChatFormatting.getByCode(legacy.charAt(i + 1)) : null;
            if (format == null) {
                run.append(c);
                continue;
            }
            // The pending text is flushed in the old style before the style changes.
            if (run.length() > 0) {
                root.append(Component.literal(run.toString()).setStyle(style));
                run.setLength(0);
            }
            // Format codes stack onto the current style, while a colour or reset starts from
            // empty. So "§a§lX" is bold green but "§l§aX" is only green.
            style = format.isFormat() ? style.applyFormat(format) : Style.EMPTY.applyFormat(format);
            // Skips the code character just consumed.
            i++;
        }
        if (run.length() > 0) root.append(Component.literal(run.toString()).setStyle(style));
        return root;
    }

    /** The message as a string; its {@code §} codes stay, since it is used again as a name or title. */
    public static String plain(String legacy) {
        return legacy == null ? "" : legacy;
    }
}
