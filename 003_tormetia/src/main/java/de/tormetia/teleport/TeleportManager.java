/*
 * Keeps per-player home and "back" locations as strings from
 * InventorySerializer.serializeLocation, and gates and performs random teleports. Homes are loaded
 * once from the player_homes table in the constructor and written back asynchronously on each set.
 * Back locations and the rtp cooldown and usage history live only in memory and are lost on
 * restart. teleportHome, teleportBack and randomTeleport each store the current position as the
 * back location before moving the player. checkRtp only reads the limits, and randomTeleport
 * records a use only after it finds a spot, so a caller must call checkRtp before randomTeleport
 * for the limits to apply.
 */
package de.tormetia.teleport;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.util.InventorySerializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class TeleportManager {
    /**
     * The random target lies in a ring 250 to 5000 blocks from the player's current X/Z, and
     * randomTeleport gives up after 24 rejected candidates.
     */
    private static final int RTP_MIN_RADIUS = 250;
    private static final int RTP_MAX_RADIUS = 5000;
    private static final int RTP_ATTEMPTS = 24;
    /** Erneut mögliches /rtp nach diesem Intervall (5 Minuten). */
    private static final long RTP_COOLDOWN_MS = 5L * 60L * 1000L;
    /** Zeitfenster für das Zählen erfolgreicher /rtp-Nutzungen (2 Stunden). */
    private static final long RTP_WINDOW_MS = 2L * 60L * 60L * 1000L;
    /** Maximale /rtp-Nutzungen innerhalb des Zeitfensters. */
    private static final int RTP_MAX_PER_WINDOW = 5;

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * Keyed by player UUID and filled from player_homes, so hasHome and teleportHome never query
     * the database.
     */
    private final Map<UUID, String> homes = new HashMap<>();
    /**
     * Holds one entry per player, and every recordBack call overwrites it.
     */
    private final Map<UUID, String> backLocations = new HashMap<>();
    /** Zeitpunkt des letzten /rtp je Spieler (Cooldown-Prüfung). */
    private final Map<UUID, Long> rtpLastUse = new HashMap<>();
    /** Zeitstempel erfolgreicher /rtp je Spieler (Rate-Limit-Fenster). */
    private final Map<UUID, Deque<Long>> rtpUses = new HashMap<>();

    /** Grund, warum ein Spieler gerade /rtp nicht nutzen darf. */
    public enum RtpDenyReason { NONE, COOLDOWN, RATE_LIMIT }

    /** Ergebnis der /rtp-Prüfung: erlaubt (NONE) oder mit Sperrgrund und Restzeit in Sekunden. */
    public record RtpGate(RtpDenyReason reason, long retryAfterSeconds) {
        public boolean allowed() { return reason == RtpDenyReason.NONE; }
    }

    public TeleportManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
        loadAll();
    }

    /**
     * A failure only logs a warning, which leaves homes empty, or partly filled if it fails
     * partway through the rows.
     */
    private void loadAll() {
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult query = db.executeQuery(conn, "SELECT uuid, location FROM player_homes");
             ResultSet rs = query.get()) {
            while (rs.next()) homes.put(UUID.fromString(rs.getString("uuid")), rs.getString("location"));
        } catch (Exception e) { plugin.getLogger().warning("Failed to load homes: " + e.getMessage()); }
    }

    /**
     * The cache is updated at once, so hasHome and teleportHome see the new home before the
     * asynchronous write finishes. REPLACE is MySQL syntax and INSERT OR REPLACE is SQLite syntax,
     * and both overwrite the row with the same uuid.
     */
    public void setHome(ServerPlayer player) {
        String location = InventorySerializer.serializeLocation(player);
        homes.put(player.m_20148_(), location);
        String uuid = player.m_20148_().toString();
        db.executeAsync(() -> {
            if (db.isMySql()) db.executeUpdate("REPLACE INTO player_homes (uuid, location) VALUES (?, ?)", uuid, location);
            else db.executeUpdate("INSERT OR REPLACE INTO player_homes (uuid, location) VALUES (?, ?)", uuid, location);
        });
    }

    public boolean hasHome(UUID uuid) { return homes.containsKey(uuid); }

    public boolean teleportHome(ServerPlayer player) {
        String home = homes.get(player.m_20148_());
        if (home == null) return false;
        recordBack(player);
        InventorySerializer.applyLocation(player, home, plugin.getLogger());
        return true;
    }

    public void recordBack(ServerPlayer player) {
        backLocations.put(player.m_20148_(), InventorySerializer.serializeLocation(player));
    }

    public boolean teleportBack(ServerPlayer player) {
        String previous = backLocations.get(player.m_20148_());
        if (previous == null) return false;
        // The current position replaces the stored one before the move, so a second teleportBack
        // returns the player to where the first one started.
        backLocations.put(player.m_20148_(), InventorySerializer.serializeLocation(player));
        InventorySerializer.applyLocation(player, previous, plugin.getLogger());
        return true;
    }

    /** Prüft, ob der Spieler /rtp erneut nutzen darf (Cooldown und Gesamtlimit). */
    public RtpGate checkRtp(UUID uuid) {
        long now = System.currentTimeMillis();
        // 1) Cooldown zwischen zwei /rtp
        Long last = rtpLastUse.get(uuid);
        if (last != null) {
            // Whole seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2 s, and 1 ms
            // left gives 1 s. The cooldown is checked first, so it is reported when both limits
            // apply.
            long remaining = RTP_COOLDOWN_MS - (now - last);
            if (remaining > 0) {
                return new RtpGate(RtpDenyReason.COOLDOWN, (remaining + 999) / 1000);
            }
        }
        // 2) Gesamtlimit innerhalb des 2-Stunden-Fensters
        Deque<Long> uses = pruneRtpUses(uuid, now);
        // With 5 uses in the window and the oldest 90 minutes ago, retryAfter is 30 minutes, which
        // is reported as 1800 s.
        if (uses.size() >= RTP_MAX_PER_WINDOW) {
            long oldest = uses.peekFirst();
            long retryAfter = RTP_WINDOW_MS - (now - oldest);
            return new RtpGate(RtpDenyReason.RATE_LIMIT, Math.max(1, (retryAfter + 999) / 1000));
        }
        return new RtpGate(RtpDenyReason.NONE, 0);
    }

    /** Entfernt alte Zeitstempel (außerhalb des Fensters) und liefert den aktuellen Verlauf. */
    private Deque<Long> pruneRtpUses(UUID uuid, long now) {
        // The first call creates an empty deque, so even a check for a player who never used rtp
        // leaves an entry here.
        Deque<Long> uses = rtpUses.computeIfAbsent(uuid, id -> new ArrayDeque<>());
        Iterator<Long> it = uses.iterator();
        while (it.hasNext()) {
            // A timestamp exactly 2 hours old counts as outside the window (>=) and is removed.
            if (now - it.next() >= RTP_WINDOW_MS) it.remove();
            else break; // Zeitstempel sind aufsteigend sortiert – der Rest ist im Fenster
        }
        return uses;
    }

    /** Erfasst eine erfolgreiche /rtp-Nutzung für Cooldown und Rate-Limit. */
    private void recordRtpUse(UUID uuid) {
        long now = System.currentTimeMillis();
        rtpLastUse.put(uuid, now);
        // Pruning before appending keeps the deque limited to the uses of the last 2 hours.
        pruneRtpUses(uuid, now).addLast(now);
    }

    public boolean randomTeleport(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The cast truncates toward zero, so the centre can sit up to one block off the floor of
        // the position.
        int centerX = (int) player.m_20185_();
        int centerZ = (int) player.m_20189_();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < RTP_ATTEMPTS; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // Angle and distance are drawn uniformly, so per unit of area, targets are denser near
            // the inner 250-block edge. For example, centre (100, -50), angle 0 and dist 1000 give
            // x = 1100 and z = -50.
            double dist = RTP_MIN_RADIUS + rng.nextDouble() * (RTP_MAX_RADIUS - RTP_MIN_RADIUS);
            int x = centerX + (int) (Math.cos(angle) * dist);
            int z = centerZ + (int) (Math.sin(angle) * dist);
            // Chunk laden, damit Heightmap und Blöcke verfügbar sind
            level.m_6325_(x >> 4, z >> 4);
            // y is used as the feet height and y - 1 as the ground block.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Heights within one block of the bounds given by m_141937_ and m_151558_ are
            // rejected, and the loop tries another candidate.
            if (y <= level.m_141937_() + 1 || y >= level.m_151558_() - 1) continue;

            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState groundState = level.m_8055_(ground);
            BlockPos feet = new BlockPos(x, y, z);
            // Kein Spawn an Wasser oder Lava und nicht über Luft
            if (!groundState.m_60819_().m_76178_() || !level.m_8055_(feet).m_60819_().m_76178_()
                    || groundState.m_60795_()) continue;

            // Recording first lets teleportBack return to the spot the player left.
            recordBack(player);
            // Adding 0.5 centres the player in the block, and the player keeps their current yaw
            // and pitch.
            player.m_8999_(level, x + 0.5, y, z + 0.5, player.m_146908_(), player.m_146909_());
            recordRtpUse(player.m_20148_());  // Cooldown + Rate-Limit nur nach erfolgreichem /rtp
            return true;
        }
        // All 24 candidates were rejected, so no use is recorded and the cooldown does not start.
        return false;
    }
}
