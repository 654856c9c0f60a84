/*
 * Draws cosmetic particles around online players, tracking up to one aura and one trail per player
 * in two separate UUID-keyed maps. Constructing the object starts a repeating scheduler job that
 * walks all online players and looks each one up in both maps. It then dispatches to renderAura or
 * renderTrail, which choose particle types and positions by enum constant and emit them through
 * spawn into the player's level. The public setters and removers only edit the maps, so changes
 * appear on the job's next pass. Orbiting auras derive their angle from the wall clock, so they
 * need no stored animation state.
 */
package de.tormetia.cosmetic;

import de.tormetia.TormeTia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3f;

public class ParticleEffect {

    private final TormeTia plugin;
    // Separate tracking for auras (around body) and trails
    private final Map<UUID, CosmeticParticle> activeAuras = new HashMap<>();
    /**
     * A player can have an entry in both maps at once, and each entry is drawn independently.
     */
    private final Map<UUID, CosmeticParticle> activeTrails = new HashMap<>();

    /**
     * Description and cost are not read in this class. Category decides which map setEffect routes
     * a constant into and which array auras() or trails() includes it in.
     */
    public enum CosmeticParticle {
        // Trails
        HEART_TRAIL("Heart Trail", "Floating hearts above your head", 200, Category.TRAIL),
        SMOKE_TRAIL("Smoke Trail", "Campfire smoke behind you", 100, Category.TRAIL),
        NOTE_TRAIL("Note Trail", "Musical notes around you", 150, Category.TRAIL),
        CLOUD_TRAIL("Cloud Trail", "Soft clouds at your feet", 120, Category.TRAIL),

        // Auras - permanent particles around the player's body
        FLAME_AURA("Flame Aura", "Orbiting fire particles", 500, Category.AURA),
        ENCHANT_AURA("Enchant Aura", "Magical enchantment sparkles", 300, Category.AURA),
        SPARKLE("Sparkle", "Orbiting end rod particles", 400, Category.AURA),
        SNOW_AURA("Snow Aura", "Snowflakes around you", 250, Category.AURA),
        ELECTRIC("Electric", "Electric sparks", 600, Category.AURA),
        TOTEM("Totem", "Totem of undying particles", 800, Category.AURA),
        SOUL_AURA("Soul Aura", "Orbiting soul fire flames", 700, Category.AURA),
        NATURE_AURA("Nature Aura", "Happy villager sparkles", 350, Category.AURA),
        DRAGON_AURA("Dragon Aura", "Mystical dragon breath", 1200, Category.AURA),
        HOLY_AURA("Holy Aura", "Radiant glow particles", 900, Category.AURA),
        SHADOW_AURA("Shadow Aura", "Dark witch magic", 750, Category.AURA),
        CHERRY_AURA("Cherry Aura", "Falling cherry blossom petals", 450, Category.AURA),
        RAINBOW_AURA("Rainbow Aura", "Colorful orbiting dust ring", 1500, Category.AURA);

        private final String displayName;
        private final String description;
        private final double cost;
        private final Category category;

        private enum Category { TRAIL, AURA }

        CosmeticParticle(String displayName, String description, double cost, Category category) {
            this.displayName = displayName;
            this.description = description;
            this.cost = cost;
            this.category = category;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        public double getCost() { return cost; }
        public boolean isAura() { return category == Category.AURA; }
        public boolean isTrail() { return category == Category.TRAIL; }

        public static CosmeticParticle[] auras() {
            // Builds a new array on each call by filtering values() in declaration order. That
            // gives the thirteen aura constants; trails() likewise yields the four trail
            // constants.
            return java.util.Arrays.stream(values()).filter(CosmeticParticle::isAura).toArray(CosmeticParticle[]::new);
        }

        public static CosmeticParticle[] trails() {
            return java.util.Arrays.stream(values()).filter(CosmeticParticle::isTrail).toArray(CosmeticParticle[]::new);
        }
    }

    public ParticleEffect(TormeTia plugin) {
        this.plugin = plugin;
        // Rendering starts as soon as the object is built, so each instance runs its own job over
        // its own maps.
        startRenderTask();
    }

    private void startRenderTask() {
        // The first run comes after a delay of 5 and then repeats every 5, in the scheduler's
        // units. Each run emits one frame of every active effect.
        plugin.getScheduler().runTimer(this::renderAll, 5L, 5L);
    }

    private void renderAll() {
        // Only online players are visited. Map entries for offline UUIDs remain and resume drawing
        // when the player is back in the list.
        for (ServerPlayer player : plugin.getServer().getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            CosmeticParticle aura = activeAuras.get(uuid);
            if (aura != null) {
                renderAura(player, aura);
            }
            CosmeticParticle trail = activeTrails.get(uuid);
            if (trail != null) {
                renderTrail(player, trail);
            }
        }
    }

    /** Send particles to all players in the same level */
    private void spawn(ServerPlayer player, ParticleOptions particle, double x, double y, double z,
                       int count, double dx, double dy, double dz, double speed) {
        // Count, spread (dx, dy, dz) and speed are passed straight through. Every caller here uses
        // a count of at least 1, so the spread acts as a random offset box around the point.
        player.serverLevel().sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** Render auras — permanent particles around the player's body */
    private void renderAura(ServerPlayer player, CosmeticParticle effect) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // Orbit angles come from real elapsed milliseconds, so orbit speed does not depend on how
        // often the job runs.
        long time = System.currentTimeMillis();

        // Trail constants match no case here, so a trail stored in the aura map draws nothing.
        switch (effect) {
            case FLAME_AURA -> {
                // Orbiting flames around the player
                double angle = time / 200.0;
                double offsetX = Math.cos(angle) * 0.8;
                double offsetZ = Math.sin(angle) * 0.8;
                spawn(player, ParticleTypes.FLAME, x + offsetX, y + 1.0, z + offsetZ, 1, 0, 0, 0, 0);
            }
            case ENCHANT_AURA -> {
                // Enchantment table glyphs around the body
                spawn(player, ParticleTypes.ENCHANT, x, y + 1.5, z, 3, 0.3, 0.5, 0.3, 0.5);
            }
            case SPARKLE -> {
                // Orbiting end rod particles
                double angle = time / 150.0;
                for (int i = 0; i < 2; i++) {
                    // Adding i·π puts the two rods on opposite sides of a 0.6-radius circle. The
                    // sin term on y makes them bob ±0.3 as they circle.
                    double a = angle + i * Math.PI;
                    spawn(player, ParticleTypes.END_ROD,
                            x + Math.cos(a) * 0.6, y + 1.0 + Math.sin(a) * 0.3, z + Math.sin(a) * 0.6,
                            1, 0, 0, 0, 0);
                }
            }
            case SNOW_AURA -> {
                // Falling snowflakes above player
                spawn(player, ParticleTypes.SNOWFLAKE, x, y + 2.0, z, 2, 0.5, 0.3, 0.5, 0.01);
            }
            case ELECTRIC -> {
                // Electric sparks around the body
                spawn(player, ParticleTypes.ELECTRIC_SPARK, x, y + 1.0, z, 2, 0.3, 0.5, 0.3, 0.02);
            }
            case TOTEM -> {
                // Totem particles around body
                spawn(player, ParticleTypes.TOTEM_OF_UNDYING, x, y + 0.5, z, 1, 0.2, 0.3, 0.2, 0.05);
            }
            case SOUL_AURA -> {
                // Soul fire orbiting
                double angle = time / 180.0;
                for (int i = 0; i < 3; i++) {
                    // Three flames sit 120° apart at heights y+0.8, y+1.1 and y+1.4, forming a
                    // rising spiral of radius 0.7.
                    double a = angle + i * (2 * Math.PI / 3);
                    spawn(player, ParticleTypes.SOUL_FIRE_FLAME,
                            x + Math.cos(a) * 0.7, y + 0.8 + i * 0.3, z + Math.sin(a) * 0.7,
                            1, 0, 0, 0, 0);
                }
            }
            case NATURE_AURA -> {
                // Happy villager particles
                spawn(player, ParticleTypes.HAPPY_VILLAGER, x, y + 1.2, z, 2, 0.4, 0.4, 0.4, 0);
            }
            case DRAGON_AURA -> {
                // Dragon breath around body
                spawn(player, ParticleTypes.DRAGON_BREATH, x, y + 1.0, z, 3, 0.35, 0.2, 0.35, 0.01);
            }
            case HOLY_AURA -> {
                // Glow particles
                spawn(player, ParticleTypes.GLOW, x, y + 1.0, z, 4, 0.4, 0.6, 0.4, 0.02);
            }
            case SHADOW_AURA -> {
                // Witch particles (dark)
                spawn(player, ParticleTypes.WITCH, x, y + 0.8, z, 3, 0.3, 0.5, 0.3, 0.01);
            }
            case CHERRY_AURA -> {
                // Cherry leaves falling
                spawn(player, ParticleTypes.CHERRY_LEAVES, x, y + 1.5, z, 2, 0.5, 0.4, 0.5, 0.02);
            }
            case RAINBOW_AURA -> {
                // Colorful dust particles orbiting
                double angle = time / 120.0;
                // Colors are RGB components from 0 to 1, running from red (1,0,0) to (0.5,0,1).
                // The array is rebuilt on every render.
                Vector3f[] colors = {
                    new Vector3f(1, 0, 0),
                    new Vector3f(1, 0.5f, 0),
                    new Vector3f(1, 1, 0),
                    new Vector3f(0, 1, 0),
                    new Vector3f(0, 1, 1),
                    new Vector3f(0.5f, 0, 1)
                };
                for (int i = 0; i < colors.length; i++) {
                    // Six colors give a spacing of 2π/6, which is 60°. With time divided by 120,
                    // the ring makes a full turn in about 754 ms.
                    double a = angle + i * (2 * Math.PI / colors.length);
                    spawn(player, new DustParticleOptions(colors[i], 1.0f),
                            x + Math.cos(a) * 0.75, y + 1.0, z + Math.sin(a) * 0.75,
                            1, 0, 0, 0, 0);
                }
            }
        }
    }

    /** Render trails — particles at fixed offsets around the player */
    private void renderTrail(ServerPlayer player, CosmeticParticle effect) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        // Aura constants match no case here, so an aura stored in the trail map draws nothing.
        switch (effect) {
            case HEART_TRAIL -> {
                // Spawns above the head, while the smoke and cloud trails spawn near the feet.
                spawn(player, ParticleTypes.HEART, x, y + 2.2, z, 1, 0.2, 0.1, 0.2, 0);
            }
            case SMOKE_TRAIL -> {
                spawn(player, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.1, z, 1, 0.1, 0, 0.1, 0.01);
            }
            case NOTE_TRAIL -> {
                spawn(player, ParticleTypes.NOTE, x, y + 1.8, z, 1, 0.3, 0.1, 0.3, 1.0);
            }
            case CLOUD_TRAIL -> {
                spawn(player, ParticleTypes.CLOUD, x, y + 0.2, z, 1, 0.15, 0.05, 0.15, 0.01);
            }
        }
    }

    // ---- Public API ----

    /** Set the aura effect (renders around player's body) */
    public void setAura(UUID uuid, CosmeticParticle effect) {
        // Any constant is accepted without a category check, and this replaces any aura already
        // set.
        activeAuras.put(uuid, effect);
    }

    /** Set the trail effect */
    public void setTrail(UUID uuid, CosmeticParticle effect) {
        activeTrails.put(uuid, effect);
    }

    /** Remove the aura */
    public void removeAura(UUID uuid) {
        activeAuras.remove(uuid);
    }

    /** Remove the trail */
    public void removeTrail(UUID uuid) {
        activeTrails.remove(uuid);
    }

    /** Remove all particle effects */
    public void removeEffect(UUID uuid) {
        // Clears both slots, whereas removeAura and removeTrail each clear only one.
        activeAuras.remove(uuid);
        activeTrails.remove(uuid);
    }

    /** Get active aura if any */
    public CosmeticParticle getAura(UUID uuid) {
        return activeAuras.get(uuid);
    }

    /** Get active trail if any */
    public CosmeticParticle getTrail(UUID uuid) {
        return activeTrails.get(uuid);
    }

    // ---- Legacy compatibility ----

    @Deprecated
    public CosmeticParticle getEffect(UUID uuid) {
        // Reads only the aura map, so a player who has just a trail gets null.
        return activeAuras.get(uuid);
    }

    @Deprecated
    public void setEffect(UUID uuid, CosmeticParticle effect) {
        // Routes the effect by category so legacy callers land in the matching map. A null effect
        // throws NullPointerException here.
        if (effect.isAura()) setAura(uuid, effect);
        else setTrail(uuid, effect);
    }
}
