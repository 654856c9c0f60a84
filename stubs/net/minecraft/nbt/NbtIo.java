// Stand-in for Minecraft's NbtIo (no registry serves Minecraft): a compound tag as gzip-compressed binary NBT.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
            data.writeByte(Tag.TAG_COMPOUND);
            data.writeUTF("");
            tag.write(data);
        }
    }

    /**
     * The accounter is ignored in this stub, so no size limit applies, whereas Minecraft's
     * accounter caps how much a read may take.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
            data.readUTF();
            return CompoundTag.readBody(data);
        }
    }
}
