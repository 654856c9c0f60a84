/*
 * Draws a looping particle cosmetic around each player who has one assigned. The constructor
 * starts a repeating scheduler task, with 5L as both the delay and the period, that walks the map
 * from UUID to effect. For each entry it skips players the server lookup doesn't return and spawns
 * that effect's particles at the player's position. setEffect and removeEffect only change the
 * map, and the next render pass picks up the change.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;

public class ParticleEffect {

    private final TormeTia plugin;
    /**
     * One effect per player; setting a new effect replaces the old one.
     */
    private final Map<UUID, CosmeticParticle> activeEffects = new HashMap<>();

    public ParticleEffect(TormeTia plugin) {
        this.plugin = plugin;
        startRenderTask();
    }

    private void startRenderTask() {
        plugin.getScheduler().runTimer(this::renderAll, 5L, 5L);
    }

    private void renderAll() {
        for (var entry : activeEffects.entrySet()) {
            ServerPlayer player = plugin.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            renderEffect(player, entry.getValue());
        }
    }

    /**
     * One helper call per particle burst, so each case passes its position, count, per-axis
     * offsets and speed together.
     */
    private void spawn(ServerPlayer player, ParticleOptions particle, double x, double y, double z,
                       int count, double dx, double dy, double dz, double speed) {
        player.m_284548_().m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }

    private void renderEffect(ServerPlayer player, CosmeticParticle effect) {
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();

        switch (effect) {
            case FLAME_AURA -> {
                // The angle follows wall-clock time, so one full circle takes about 2π·200 ≈ 1257
                // ms no matter how often rendering runs. The radius is 0.8 and the height is 1.0
                // above the player's feet.
                double angle = System.currentTimeMillis() / 200.0;
                double px = x + Math.cos(angle) * 0.8;
                double pz = z + Math.sin(angle) * 0.8;
                spawn(player, ParticleTypes.f_123744_, px, y + 1.0, pz, 1, 0, 0, 0, 0);
            }
            case ENCHANT_AURA -> {
                spawn(player, ParticleTypes.f_123809_, x, y + 1.5, z, 3, 0.3, 0.5, 0.3, 0.5);
            }
            case HEART_TRAIL -> {
                spawn(player, ParticleTypes.f_123750_, x, y + 2.2, z, 1, 0.2, 0.1, 0.2, 0);
            }
            case SMOKE_TRAIL -> {
                spawn(player, ParticleTypes.f_123777_, x, y + 0.1, z, 1, 0.1, 0, 0.1, 0.01);
            }
            case SPARKLE -> {
                // Two points half a turn apart (offset π) circle at radius 0.6, taking about
                // 2π·150 ≈ 942 ms per turn. Their heights bob by sin(a)·0.3, and since sin(a+π) =
                // −sin(a), one point is always as far below 1.0 as the other is above it.
                double angle = System.currentTimeMillis() / 150.0;
                for (int i = 0; i < 2; i++) {
                    double a = angle + i * Math.PI;
                    double px = x + Math.cos(a) * 0.6;
                    double pz = z + Math.sin(a) * 0.6;
                    spawn(player, ParticleTypes.f_123810_, px, y + 1.0 + Math.sin(a) * 0.3, pz, 1, 0, 0, 0, 0);
                }
            }
            case SNOW_AURA -> {
                spawn(player, ParticleTypes.f_175821_, x, y + 2.0, z, 2, 0.5, 0.3, 0.5, 0.01);
            }
            case ELECTRIC -> {
                spawn(player, ParticleTypes.f_175830_, x, y + 1.0, z, 2, 0.3, 0.5, 0.3, 0.02);
            }
            case TOTEM -> {
                spawn(player, ParticleTypes.f_123767_, x, y + 0.5, z, 1, 0.2, 0.3, 0.2, 0.05);
            }
        }
    }

    public void setEffect(UUID uuid, CosmeticParticle effect) {
        activeEffects.put(uuid, effect);
    }

    public void removeEffect(UUID uuid) {
        activeEffects.remove(uuid);
    }

    public CosmeticParticle getEffect(UUID uuid) {
        return activeEffects.get(uuid);
    }

    /**
     * The constant names are the ids CosmeticManager stores for auras and resolves with valueOf.
     * Each constant also carries a display name, a description and a cost.
     */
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
}
