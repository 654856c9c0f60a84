// Stand-in for Minecraft's ListTag (no registry serves Minecraft): an ordered list of tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    /**
     * Any tag is accepted here, even one whose type differs from the first element, whereas
     * Minecraft's ListTag refuses a mixed type.
     */
    public boolean add(Tag tag) { return items.add(tag); }
    public Tag get(int i) { return items.get(i); }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public CompoundTag getCompound(int i) { return items.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? 0 : items.get(0).getId());
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    static ListTag readBody(DataInput in) throws IOException {
        byte type = in.readByte();
        int n = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < n; i++) list.add(Tag.read(type, in));
        return list;
    }
}
