/*
 * Keeps player-placed bounties: an issuer pays money into a bounty on another player, and the sum
 * of all active bounties on a target is paid out when it is claimed. Active bounties are loaded
 * from the bounties table once in the constructor, then kept in an in-memory map by target UUID
 * that placing and claiming update alongside the database. A per-issuer cooldown stored in
 * bounty_cooldowns is checked before any money moves.
 */
package de.tormetia.bounty;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;
import de.tormetia.economy.EconomyManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BountyManager {
  private final TormeTia plugin;
  private final DatabaseManager db;
  /**
   * Maps each target UUID to that target's active bounties. A target with no bounties has no key,
   * because claiming removes the whole entry.
   */
  private final Map<UUID, List<Bounty>> activeBounties = new HashMap<>();
  private static final double MIN_BOUNTY = 100.0;
  /**
   * One hour: 60 * 60 * 1000 = 3,600,000 milliseconds.
   */
  private static final long COOLDOWN_MS = 60 * 60 * 1000L;

  public BountyManager(TormeTia plugin, DatabaseManager db) {
    this.plugin = plugin;
    this.db = db;
    loadBounties();
  }

  private void loadBounties() {
    try (Connection conn = db.getConnection();
        DatabaseManager.QueryResult query =
            db.executeQuery(conn, "SELECT * FROM bounties WHERE active = TRUE");
        ResultSet rs = query.get()) {
      while (rs.next()) {
        Bounty bounty =
            new Bounty(
                rs.getInt("id"),
                UUID.fromString(rs.getString("target_uuid")),
                UUID.fromString(rs.getString("issuer_uuid")),
                rs.getDouble("amount"));
        activeBounties.computeIfAbsent(bounty.targetUuid(), k -> new ArrayList<>()).add(bounty);
      }
    } catch (SQLException e) {
      plugin.getLogger().warning("Failed to load bounties: " + e.getMessage());
    }
  }

  /**
   * Checks run in this order: self-target, minimum amount, cooldown, then withdrawal. For example,
   * an issuer who placed a bounty 30 minutes ago has 1,800,000 ms elapsed, which is below
   * 3,600,000, so the bounty is refused before any money is taken.
   */
  public boolean placeBounty(UUID issuer, UUID target, double amount) {
    if (issuer.equals(target)) return false;
    if (amount < MIN_BOUNTY) return false;

    Long lastTime = getLastBountyTime(issuer);
    if (lastTime != null && System.currentTimeMillis() - lastTime < COOLDOWN_MS) {
      return false;
    }
    EconomyManager eco = plugin.getEconomyManager();
    if (!eco.withdrawAccount(issuer, amount)) return false;

    // If the row cannot be inserted, the withdrawn amount is deposited back to the issuer and the
    // placement fails.
    int id = insertBountySync(target, issuer, amount);
    if (id <= 0) {
      eco.depositAccount(issuer, amount);
      return false;
    }

    Bounty bounty = new Bounty(id, target, issuer, amount);
    activeBounties.computeIfAbsent(target, k -> new ArrayList<>()).add(bounty);
    // The cooldown is recorded only after a successful placement.
    saveCooldown(issuer);
    return true;
  }

  private int insertBountySync(UUID target, UUID issuer, double amount) {
    try (Connection conn = db.getConnection();
        PreparedStatement stmt =
            conn.prepareStatement(
                "INSERT INTO bounties (target_uuid, issuer_uuid, amount) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
      stmt.setString(1, target.toString());
      stmt.setString(2, issuer.toString());
      stmt.setDouble(3, amount);
      stmt.executeUpdate();
      try (ResultSet rs = stmt.getGeneratedKeys()) {
        if (rs.next()) {
          return rs.getInt(1);
        }
      }
    } catch (SQLException e) {
      plugin.getLogger().warning("Failed to insert bounty: " + e.getMessage());
    }
    // 0 signals failure to placeBounty, covering both an SQL error and a missing generated key.
    return 0;
  }

  private Long getLastBountyTime(UUID issuer) {
    return db.queryLong(
        "SELECT last_placed FROM bounty_cooldowns WHERE uuid = ?", issuer.toString());
  }

  private void saveCooldown(UUID issuer) {
    long now = System.currentTimeMillis();
    // The upsert syntax differs by dialect: MySQL uses ON DUPLICATE KEY UPDATE, while the other
    // branch uses ON CONFLICT on the uuid column.
    if (db.isMySql()) {
      db.executeUpdate(
          "INSERT INTO bounty_cooldowns (uuid, last_placed) VALUES (?, ?) "
              + "ON DUPLICATE KEY UPDATE last_placed = VALUES(last_placed)",
          issuer.toString(),
          now);
    } else {
      db.executeUpdate(
          "INSERT INTO bounty_cooldowns (uuid, last_placed) VALUES (?, ?) "
              + "ON CONFLICT(uuid) DO UPDATE SET last_placed = excluded.last_placed",
          issuer.toString(),
          now);
    }
  }

  public double getTotalBounty(UUID target) {
    List<Bounty> bounties = activeBounties.get(target);
    if (bounties == null) return 0;
    return bounties.stream().mapToDouble(Bounty::amount).sum();
  }

  public void claimBounty(UUID target, UUID killer) {
    // The target's list is removed first, so a second claim finds nothing and pays nothing. The
    // claimant receives the sum of all bounties on the target, e.g. 100 + 250 = 350.
    List<Bounty> bounties = activeBounties.remove(target);
    if (bounties == null || bounties.isEmpty()) return;

    double total = bounties.stream().mapToDouble(Bounty::amount).sum();
    plugin.getEconomyManager().depositAccount(killer, total);

    // Marks every active database row for the target inactive, matching the cached list just
    // removed.
    db.executeUpdate(
        "UPDATE bounties SET active = FALSE WHERE target_uuid = ? AND active = TRUE",
        target.toString());
  }

  public boolean hasBounty(UUID target) {
    return activeBounties.containsKey(target) && !activeBounties.get(target).isEmpty();
  }

  /**
   * Sums each target's bounties, sorts the totals highest first and returns up to limit entries as
   * a subList view of the sorted copy; limit must not be negative.
   */
  public List<Map.Entry<UUID, Double>> getTopBounties(int limit) {
    Map<UUID, Double> totals = new HashMap<>();
    for (Map.Entry<UUID, List<Bounty>> entry : activeBounties.entrySet()) {
      totals.put(entry.getKey(), entry.getValue().stream().mapToDouble(Bounty::amount).sum());
    }

    List<Map.Entry<UUID, Double>> sorted = new ArrayList<>(totals.entrySet());
    sorted.sort(Map.Entry.<UUID, Double>comparingByValue().reversed());
    return sorted.subList(0, Math.min(limit, sorted.size()));
  }

  public record Bounty(int id, UUID targetUuid, UUID issuerUuid, double amount) {}
}
