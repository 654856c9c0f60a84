/*
 * Builds GUI icons by collecting a name, lore lines and an optional head profile on a one-item
 * stack. Each text goes through the legacy § parser with italics switched off. build returns a
 * copy with the lore attached, so the builder's own stack is left without lore and can be built
 * again.
 */
package de.tormetia.platform.gui;

import com.mojang.authlib.GameProfile;

import de.tormetia.platform.Text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Builds the display items of the GUIs: a name and lore lines from legacy
 * {@code §} text, not italic.
 */
public final class ItemBuilder {

    private final ItemStack stack;
    private final List<Component> lore = new ArrayList<>();

    public ItemBuilder(Item item) {
        this.stack = new ItemStack(item);
    }

    public ItemBuilder name(String name) {
        stack.set(DataComponents.CUSTOM_NAME, line(name));
        return this;
    }

    public ItemBuilder loreLine(String line) {
        lore.add(line(line));
        return this;
    }

    /** The skin of a player head. */
    public ItemBuilder head(GameProfile profile) {
        stack.set(DataComponents.PROFILE, new ResolvableProfile(profile));
        return this;
    }

    public ItemStack build() {
        ItemStack item = stack.copy();
        // Lore is set only when at least one line was added; otherwise the copy gets no lore
        // component.
        if (!lore.isEmpty()) item.set(DataComponents.LORE, new ItemLore(lore));
        return item;
    }

    private static Component line(String text) {
        // Item names and lore render italic by default. Clearing italic on the root component
        // applies it to the whole parsed line.
        return Text.parse(text).withStyle(st -> st.withItalic(false));
    }
}
