// Stand-in for Minecraft's AABB (no registry serves Minecraft): an axis-aligned box.
package net.minecraft.world.phys;

/**
 * Bounds are read through record accessors such as minX() here; Minecraft's AABB exposes them as
 * public final fields.
 */
public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public AABB(Vec3 a, Vec3 b) {
        this(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }

    public AABB inflate(double d) { return inflate(d, d, d); }

    /** Where the line from one point to another first enters the box, if it does. */
    public java.util.Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ}, start = {from.x, from.y, from.z}, dir = {to.x - from.x, to.y - from.y, to.z - from.z};
        double enter = 0, leave = 1;
        for (int i = 0; i < 3; i++) {
            if (dir[i] == 0) {
                if (start[i] < lo[i] || start[i] > hi[i]) return java.util.Optional.empty();
                continue;
            }
            double t1 = (lo[i] - start[i]) / dir[i], t2 = (hi[i] - start[i]) / dir[i];
            enter = Math.max(enter, Math.min(t1, t2));
            leave = Math.min(leave, Math.max(t1, t2));
        }
        return enter > 0 && enter <= leave ? java.util.Optional.of(from.add(to.subtract(from).scale(enter))) : java.util.Optional.empty();
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
}
