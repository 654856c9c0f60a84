/*
 * Draws a chosen cosmetic particle effect around each player who has one, once per run of a
 * repeating task that the constructor schedules, so rendering starts as soon as an instance
 * exists. Choices live in a concurrent map from player UUID to effect, changed through setEffect
 * and removeEffect and read by the render loop. Each pass looks up the online player, picks a
 * pattern for the effect, and builds it from spawn calls, which send one burst to every player in
 * the wearer's level, and ring calls, which place bursts on a rotating circle.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ParticleEffect {

    private final TormeTia plugin;
    /**
     * Holds one effect per player UUID. A ConcurrentHashMap lets setEffect and removeEffect change
     * entries while renderAll is iterating, because its iteration does not throw on concurrent
     * changes. Entries for offline players are kept and skipped, so an effect shows again when
     * that player is back online.
     */
    private final Map<UUID, CosmeticParticle> activeEffects = new ConcurrentHashMap<>();

    public enum CosmeticParticle {
        FLAME_AURA("Flame Aura", "Orbiting fire particles", 500),
        ENCHANT_AURA("Enchant Aura", "Magical enchantment sparkles", 300),
        HEART_TRAIL("Heart Trail", "Floating hearts above your head", 200),
        SMOKE_TRAIL("Smoke Trail", "Campfire smoke behind you", 100),
        SPARKLE("Sparkle", "Orbiting end rod particles", 400),
        SNOW_AURA("Snow Aura", "Snowflakes around you", 250),
        ELECTRIC("Electric", "Electric sparks", 600),
        TOTEM("Totem", "Totem of undying particles", 800);

        private final String displayName;
        private final String description;
        private final double cost;

        CosmeticParticle(String displayName, String description, double cost) {
            this.displayName = displayName;
            this.description = description;
            this.cost = cost;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        public double getCost() { return cost; }
    }

    /**
     * Scheduling here means each new instance adds its own repeating render task.
     */
    public ParticleEffect(TormeTia plugin) {
        this.plugin = plugin;
        startRenderTask();
    }

    private void startRenderTask() {
        // Asks the plugin scheduler to call renderAll with a delay of 1 and a period of 1.
        plugin.getScheduler().runTimer(this::renderAll, 1L, 1L);
    }

    /**
     * Returns early while the plugin has no server. Each player's render is wrapped in its own try
     * block, so an exception for one player is logged and the rest of the pass still runs.
     */
    private void renderAll() {
        MinecraftServer server = plugin.getServer();
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, CosmeticParticle> entry : activeEffects.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.hasDisconnected()) {
                continue;
            }
            try {
                renderEffect(player, entry.getValue());
            } catch (Exception e) {
                plugin.getLogger().warning("Cosmetic particle render failed for " + entry.getKey() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Sends the particles to each player in the wearer's level, the wearer included, with the
     * long-distance flag set. The dx, dy and dz values spread the burst around the point, and
     * speed sets how fast the particles move.
     */
    private void spawn(ServerPlayer player, ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        ServerLevel level = player.serverLevel();
        for (ServerPlayer viewer : level.players()) {
            level.sendParticles(viewer, particle, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    private void ring(ServerPlayer player, ParticleOptions particle, double x, double y, double z, double radius, int points, int count) {
        // Derives the rotation from wall-clock time: millis modulo 20000, divided by 250. The ring
        // turns 4 radians per second and wraps every 20 seconds. For example, 5000 gives an angle
        // of 20.
        double angle = (System.currentTimeMillis() % 20000) / 250.0;
        for (int i = 0; i < points; i++) {
            // Spaces the points evenly around the circle. With 8 points they sit 2π/8 ≈ 0.785
            // radians apart, each offset by the shared time angle.
            double a = angle + i * ((Math.PI * 2) / points);
            spawn(player, particle, x + Math.cos(a) * radius, y, z + Math.sin(a) * radius, count, 0.02, 0.02, 0.02, 0.01);
        }
    }

    private void renderEffect(ServerPlayer player, CosmeticParticle effect) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        switch (effect) {
            case FLAME_AURA:
                ring(player, ParticleTypes.FLAME, x, y + 0.4, z, 1.0, 8, 2);
                ring(player, ParticleTypes.SMOKE, x, y + 1.0, z, 0.85, 6, 1);
                ring(player, ParticleTypes.FLAME, x, y + 1.6, z, 0.7, 6, 2);
                break;
            case ENCHANT_AURA:
                spawn(player, ParticleTypes.ENCHANT, x, y + 1.2, z, 28, 0.55, 0.7, 0.55, 1.0);
                ring(player, ParticleTypes.CRIT, x, y + 1.0, z, 0.9, 6, 1);
                break;
            case HEART_TRAIL:
                spawn(player, ParticleTypes.HEART, x, y + 2.3, z, 3, 0.35, 0.15, 0.35, 0.0);
                ring(player, ParticleTypes.HEART, x, y + 2.0, z, 0.5, 4, 1);
                break;
            case SMOKE_TRAIL:
                spawn(player, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.15, z, 5, 0.25, 0.08, 0.25, 0.03);
                spawn(player, ParticleTypes.LARGE_SMOKE, x, y + 0.2, z, 2, 0.15, 0.05, 0.15, 0.01);
                break;
            case SPARKLE:
                ring(player, ParticleTypes.END_ROD, x, y + 1.0, z, 0.85, 8, 1);
                spawn(player, ParticleTypes.FIREWORK, x, y + 1.4, z, 4, 0.4, 0.4, 0.4, 0.05);
                break;
            case SNOW_AURA:
                spawn(player, ParticleTypes.SNOWFLAKE, x, y + 2.2, z, 14, 0.7, 0.45, 0.7, 0.02);
                ring(player, ParticleTypes.SNOWFLAKE, x, y + 1.2, z, 1.0, 6, 1);
                break;
            case ELECTRIC:
                spawn(player, ParticleTypes.ELECTRIC_SPARK, x, y + 1.1, z, 16, 0.55, 0.7, 0.55, 0.08);
                ring(player, ParticleTypes.CRIT, x, y + 1.0, z, 1.0, 8, 1);
                spawn(player, ParticleTypes.FIREWORK, x, y + 1.5, z, 3, 0.3, 0.3, 0.3, 0.04);
                break;
            case TOTEM:
                spawn(player, ParticleTypes.TOTEM_OF_UNDYING, x, y + 0.8, z, 10, 0.45, 0.55, 0.45, 0.12);
                ring(player, ParticleTypes.HAPPY_VILLAGER, x, y + 1.2, z, 0.9, 6, 1);
                break;
        }
    }

    /**
     * A null effect removes the entry rather than storing it, since ConcurrentHashMap rejects null
     * values. Clearing through setEffect and through removeEffect has the same result.
     */
    public void setEffect(UUID uuid, CosmeticParticle effect) {
        if (effect == null) {
            activeEffects.remove(uuid);
        } else {
            activeEffects.put(uuid, effect);
        }
    }

    public void removeEffect(UUID uuid) {
        activeEffects.remove(uuid);
    }

    public CosmeticParticle getEffect(UUID uuid) {
        return activeEffects.get(uuid);
    }
}
