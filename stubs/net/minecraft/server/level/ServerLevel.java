// Stand-in for Minecraft's ServerLevel (no registry serves Minecraft): a dimension of the stand-in server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private BlockPos spawn = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.serverLevel() == this) out.add(p);
        return out;
    }

    public BlockPos getSharedSpawnPos() { return spawn; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawn = pos;
        this.spawnAngle = angle;
    }

    public float getSharedSpawnAngle() { return spawnAngle; }

    /** Particles are seen by clients only: the stand-in has none, so it reports how many it would send. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Minecraft returns how many players in range got the particles, not count.
        return players().isEmpty() ? 0 : count;
    }

    /** Sounds are heard by clients only: nothing to do here. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
