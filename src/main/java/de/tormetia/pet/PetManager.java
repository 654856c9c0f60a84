/*
 * Caches each owner's pets, and their one active pet, in memory, backed by the pets table.
 * loadPets fills both maps from the database, and createPet inserts a row and adds the new pet to
 * the cache. activatePet and feedPet change only the cached state apart from the active flag.
 * savePets writes cached level, experience, hunger and the active flag back, and unloadPets saves
 * before dropping the cache. Pets without a positive id have no known row and are never written.
 */
package de.tormetia.pet;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseManager;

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

public class PetManager {

    private final TormeTia plugin;
    private final DatabaseManager db;
    /**
     * Maps each owner UUID to all of their loaded pets; activePets holds at most one pet per
     * owner.
     */
    private final Map<UUID, List<Pet>> playerPets = new HashMap<>();
    private final Map<UUID, Pet> activePets = new HashMap<>();

    public PetManager(TormeTia plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void loadPets(UUID uuid) {
        List<Pet> pets = new ArrayList<>();
        try (Connection conn = db.getConnection();
             DatabaseManager.QueryResult q = db.executeQuery(conn,
                 "SELECT * FROM pets WHERE owner_uuid = ?",
                 uuid.toString());
             ResultSet rs = q.get()) {
            while (rs.next()) {
                Pet pet = new Pet(uuid, rs.getString("pet_name"), PetType.valueOf(rs.getString("pet_type")));
                pet.setId(rs.getInt("id"));
                pet.setLevel(rs.getInt("level"));
                pet.setExperience(rs.getLong("experience"));
                pet.setHunger(rs.getDouble("hunger"));
                if (rs.getBoolean("active")) {
                    pet.setActive(true);
                    // If more than one row is active, the last one read becomes the cached active
                    // pet, though each keeps its active flag.
                    activePets.put(uuid, pet);
                }
                pets.add(pet);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load pets: " + e.getMessage());
        }
        // Stored even after a failed query, so the owner then has an empty or partial list.
        playerPets.put(uuid, pets);
    }

    public Pet createPet(UUID ownerUuid, String name, PetType type) {
        try (Connection conn = db.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO pets (owner_uuid, pet_name, pet_type) VALUES (?, ?, ?)",
                 Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, ownerUuid.toString());
            stmt.setString(2, name);
            stmt.setString(3, type.name());
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    Pet pet = new Pet(ownerUuid, name, type);
                    pet.setId(rs.getInt(1));
                    // The new pet is not active. Null is returned when no key comes back or the
                    // insert fails.
                    playerPets.computeIfAbsent(ownerUuid, k -> new ArrayList<>()).add(pet);
                    return pet;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create pet: " + e.getMessage());
        }
        return null;
    }

    public void activatePet(UUID ownerUuid, Pet pet) {
        Pet current = activePets.get(ownerUuid);
        // The old pet is switched off first. Activating the current pet again writes FALSE then
        // TRUE, which leaves it active.
        if (current != null && current.getId() > 0) {
            current.setActive(false);
            db.executeUpdate("UPDATE pets SET active = FALSE WHERE id = ?", current.getId());
        }
        pet.setActive(true);
        activePets.put(ownerUuid, pet);
        if (pet.getId() > 0) {
            db.executeUpdate("UPDATE pets SET active = TRUE WHERE id = ?", pet.getId());
        }
    }

    public void feedPet(UUID ownerUuid, double amount) {
        Pet pet = activePets.get(ownerUuid);
        if (pet != null) {
            pet.feed(amount);
            pet.addExperience(5L);
        }
    }

    public Pet getActivePet(UUID uuid) {
        Pet pet = activePets.get(uuid);
        // Also checks the flag, so a cached pet whose flag has been cleared yields null.
        return pet != null && pet.isActive() ? pet : null;
    }

    public List<Pet> getPlayerPets(UUID uuid) {
        // The empty default is a fresh list not kept in the map, so adding to it registers
        // nothing.
        return playerPets.getOrDefault(uuid, new ArrayList<>());
    }

    public void savePets(UUID uuid) {
        List<Pet> pets = playerPets.get(uuid);
        if (pets == null) return;
        for (Pet pet : pets) {
            if (pet.getId() <= 0) continue;
            db.executeUpdate(
                "UPDATE pets SET level = ?, experience = ?, hunger = ?, active = ? WHERE id = ?",
                pet.getLevel(), pet.getExperience(), pet.getHunger(), pet.isActive(), pet.getId()
            );
        }
    }

    public void unloadPets(UUID uuid) {
        // Saving must come first, because the removals drop the only cached copy of unsaved
        // changes.
        savePets(uuid);
        playerPets.remove(uuid);
        activePets.remove(uuid);
    }
}
