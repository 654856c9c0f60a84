// Stand-in for Minecraft's Level (no registry serves Minecraft): a flat world of blocks and entities.
// Untouched ground is stone up to y=62 and grass at y=63; placed and broken blocks are kept in a map.
// Biomes: plains, with a desert at 1000 <= x < 2000, snowy plains at -2000 <= x < -1000, a jungle at
// 1000 <= z < 2000 and a taiga at -2000 <= z < -1000 (the other dimensions: nether wastes, the end). The nether has
// a bedrock roof at y=127.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private static final Map<String, Holder<Biome>> BIOMES = new HashMap<>();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<BlockPos> changed = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    /**
     * Fixed for every dimension; in Minecraft the nether and the end build from 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public DimensionType dimensionType() { return dimension == NETHER ? new DimensionType(true, 192) : new DimensionType(false, 384); }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) return placed;
        if (dimension == NETHER && pos.getY() == 127) return Blocks.BEDROCK.defaultBlockState();
        if (pos.getY() < getMinBuildHeight() || pos.getY() > 63) return Blocks.AIR.defaultBlockState();
        return (pos.getY() == 63 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    /**
     * flags are ignored, and no neighbour updates or block callbacks run, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.equals(getBlockState(pos))) return false;
        blocks.put(pos.immutable(), state);
        changed.add(pos.immutable());
        return true;
    }

    /** Where blocks changed since the last call (what clients are sent block updates for). */
    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> out = new ArrayList<>(changed);
        changed.clear();
        return out;
    }

    /**
     * Always air and moved is ignored; Minecraft's leaves the block's fluid, such as water in a
     * waterlogged block.
     */
    public boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: any non-air block counts, where Minecraft's types differ,
        // such as MOTION_BLOCKING skipping blocks that do not block motion.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        String name;
        if (dimension == NETHER) name = "nether_wastes";
        else if (dimension == END) name = "the_end";
        else if (pos.getX() >= 1000 && pos.getX() < 2000) name = "desert";
        else if (pos.getX() >= -2000 && pos.getX() < -1000) name = "snowy_plains";
        else if (pos.getZ() >= 1000 && pos.getZ() < 2000) name = "jungle";
        else if (pos.getZ() >= -2000 && pos.getZ() < -1000) name = "taiga";
        else name = "plains";
        return BIOMES.computeIfAbsent(name, n -> new Holder.Reference<>(
                ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(n)), new Biome()));
    }

    /** Chunks are always loaded here. */
    public void getChunk(int chunkX, int chunkZ) {
    }

    public abstract List<? extends Player> players();

    /**
     * Always accepts, even a second entity with the same UUID; Minecraft's refuses that and
     * returns false.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Entities (players included) whose box meets {@code box}, other than {@code except}. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, type::isInstance)) {
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    protected List<Entity> allEntities() {
        entities.removeIf(Entity::isRemoved);
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players());
        return all;
    }
}
