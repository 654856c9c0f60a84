// Stand-in for Minecraft's NBT Tag (no registry serves Minecraft): a typed value that NbtIo writes and reads.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();

    void write(DataOutput out) throws IOException;

    /**
     * Tags other than StringTag give the record's toString here, unlike Minecraft, which gives
     * their SNBT form.
     */
    default String getAsString() { return toString(); }

    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case TAG_INT -> IntTag.valueOf(in.readInt());
            case TAG_LONG -> LongTag.valueOf(in.readLong());
            case TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case TAG_STRING -> StringTag.valueOf(in.readUTF());
            case TAG_LIST -> ListTag.readBody(in);
            case TAG_COMPOUND -> CompoundTag.readBody(in);
            // Short, float and array tag ids land here and throw in this stub, whereas Minecraft
            // reads them.
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }
}
