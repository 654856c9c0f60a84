package de.tormetia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import consolehost.ConsoleHost;

import de.tormetia.character.GameCharacter;

import net.minecraft.server.level.ServerPlayer;

/** Test helper: the mod booted through TormeTiaMod on the stand-in server, driven by console-host actions. */
public final class Server {
    /**
     * Collects all console output of the host.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final ConsoleHost host;

    public Server(Path gameDir) {
        try {
            host = new ConsoleHost(gameDir, 0, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Drops the boot output, so the first run returns only its own output.
        buffer.reset();
    }

    /** Runs the actions and returns what they printed. */
    public String run(String... actions) {
        // Each run returns only what its own actions printed.
        buffer.reset();
        // Actions run one after another in the given order.
        for (String action : actions) host.run(action);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Joins {@code name} (an operator with {@code op}) and creates a character through the creation menus,
     * clicking the given slots of the era (11 medieval, 15 modern), race, class and profession menus.
     */
    public String newCharacter(String name, boolean op, int era, int race, int characterClass, int profession) {
        return run("join " + name + (op ? " op" : ""), "tick 20", "click " + era, "tick 3", "click " + race, "tick 3",
                "click " + characterClass, "tick 3", "click " + profession, "tick 12");
    }

    /**
     * The mod's current instance, so it reflects the server booted last.
     */
    public TormeTia core() { return TormeTia.getInstance(); }

    /** An online player by name (null when offline). */
    public ServerPlayer player(String name) { return host.server().getPlayerList().getPlayerByName(name); }

    /** The active character of an online player. */
    public GameCharacter character(String name) { return core().getCharacterManager().getActiveCharacter(player(name).getUUID()); }
}
