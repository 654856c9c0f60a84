// Stand-in for Minecraft's DataComponents (no registry serves Minecraft): the item components TormeTia reads and writes.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import com.mojang.authlib.GameProfile;

/**
 * Each type maps to one NBT form through two functions, whereas Minecraft encodes components with
 * codecs.
 */
public final class DataComponents {
    static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponents::saveText, DataComponents::loadText);
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        ListTag list = new ListTag();
        for (Component line : lore.lines()) list.add(saveText(line));
        return list;
    }, t -> {
        List<Component> lines = new ArrayList<>();
        ListTag list = (ListTag) t;
        for (int i = 0; i < list.size(); i++) lines.add(loadText(list.get(i)));
        return new ItemLore(lines);
    });
    /**
     * The tooltip flag is not saved and reads back as true; Minecraft's can keep it false.
     */
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color",
            d -> IntTag.valueOf(d.rgb()), t -> new DyedItemColor(((IntTag) t).getAsInt(), true));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            IntTag::valueOf, t -> ((IntTag) t).getAsInt());
    /**
     * Both id and name are required and skin properties are dropped; Minecraft's profile may lack
     * either.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", p -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", p.gameProfile().getId().toString());
        tag.putString("name", p.gameProfile().getName());
        return tag;
    }, t -> new ResolvableProfile(new GameProfile(UUID.fromString(((CompoundTag) t).getString("id")), ((CompoundTag) t).getString("name"))));
    /**
     * Only the potion id is kept, not Minecraft's custom colour and effects.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            p -> StringTag.valueOf(p.potion().map(h -> h.unwrapKey().get().location().toString()).orElse("")),
            t -> new PotionContents(Potions.byId(t.getAsString())));

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, java.util.function.Function<T, Tag> write,
                                                     java.util.function.Function<Tag, T> read) {
        DataComponentType<T> type = new DataComponentType<>(name, write, read);
        BY_NAME.put(name, type);
        return type;
    }

    /** A text component with its style and children, as NBT. */
    private static Tag saveText(Component c) {
        CompoundTag tag = new CompoundTag();
        tag.putString("text", c.getContents());
        Style st = c.getStyle();
        if (st.getColor() != null) tag.putInt("color", st.getColor().getValue());
        if (st.isBold()) tag.putBoolean("bold", true);
        if (st.isItalic()) tag.putBoolean("italic", true);
        // An explicit non-italic style is marked upright, a key Minecraft's text format does not
        // use.
        if (!st.isItalic() && st.equals(st.withItalic(false))) tag.putBoolean("upright", true);
        if (st.isUnderlined()) tag.putBoolean("underlined", true);
        if (st.isStrikethrough()) tag.putBoolean("strikethrough", true);
        if (st.isObfuscated()) tag.putBoolean("obfuscated", true);
        ListTag extra = new ListTag();
        for (Component child : c.getSiblings()) extra.add(saveText(child));
        if (!extra.isEmpty()) tag.put("extra", extra);
        return tag;
    }

    private static Component loadText(Tag t) {
        CompoundTag tag = (CompoundTag) t;
        Style st = Style.EMPTY;
        if (tag.contains("color")) st = st.withColor(tag.getInt("color"));
        if (tag.getBoolean("bold")) st = st.withBold(true);
        if (tag.getBoolean("italic")) st = st.withItalic(true);
        if (tag.getBoolean("upright")) st = st.withItalic(false);
        if (tag.getBoolean("underlined")) st = st.withUnderlined(true);
        if (tag.getBoolean("strikethrough")) st = st.withStrikethrough(true);
        if (tag.getBoolean("obfuscated")) st = st.withObfuscated(true);
        MutableComponent c = Component.literal(tag.getString("text")).setStyle(st);
        ListTag extra = tag.getList("extra", Tag.TAG_COMPOUND);
        for (int i = 0; i < extra.size(); i++) c.append(loadText(extra.get(i)));
        return c;
    }

    /** The component type stored under this name, or null. */
    public static DataComponentType<?> byName(String name) { return BY_NAME.get(name); }
}
