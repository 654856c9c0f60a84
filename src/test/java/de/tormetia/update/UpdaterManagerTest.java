package de.tormetia.update;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tormetia.Server;
import de.tormetia.config.YamlConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterManagerTest {

    /** Held here: the log manager keeps loggers only weakly. */
    private static final Logger LOGGER = Logger.getLogger("TormeTia");
    private final List<String> log = new ArrayList<>();

    @Test
    void mergesConfigsThenFindsDownloadsAndReportsUpdates(@TempDir Path dir) throws Exception {
        // Added before the Server is built, so messages from its start-up check are caught too.
        LOGGER.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Path served = dir.resolve("curseforge");
        Files.createDirectories(served);
        Files.write(served.resolve("TormeTia-1.2.0.jar"), new byte[2048]);
        Files.write(served.resolve("TormeTia-1.3.0-1.20.1.jar"), new byte[2048]);

        Server server = new Server(dir);
        Path data = dir.resolve("config/tormetia");
        // The host's config.yml held only the updater addresses: the defaults were merged in.
        assertTrue(YamlConfig.loadConfiguration(data.resolve("config.yml").toFile()).contains("database.type"));
        // 1.2.0 is the newest NeoForge 1.21.1 file (1.3.0 is a Forge 1.20.1 one).
        assertTrue(Files.size(data.resolve("updates/TormeTia-1.2.0.jar")) == 2048);
        assertTrue(Files.readString(data.resolve("updates/pending.txt")).contains("version=1.2.0"));
        assertTrue(log.contains("[Updater] updater.available") && log.contains("[Updater] updater.downloaded"), log.toString());

        Files.delete(served.resolve("TormeTia-1.2.0.jar"));
        Files.delete(served.resolve("TormeTia-1.3.0-1.20.1.jar"));
        check(server, "Updater: TormeTia is up to date (1.1.0).");

        // stop(0) closes the listener at once, so the next check's request cannot connect.
        server.host.curseForge().stop(0);
        check(server, "Updater: could not reach CurseForge widget API.");
        server.run("stop");
    }

    private void check(Server server, String expected) {
        // Clearing first makes the assertion see only this run's messages, not the start-up ones
        // that also named the updater.
        log.clear();
        new UpdaterManager(server.core(), UpdaterManager.Loader.NEOFORGE).start();
        server.run("tick");
        assertTrue(log.contains(expected), log.toString());
    }
}
