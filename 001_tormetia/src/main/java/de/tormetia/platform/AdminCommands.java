/*
 * Registers admin subcommands on a Brigadier root supplied by the caller, and implements each one
 * as a static handler that fetches the TormeTia singleton, acts through one of its managers and
 * reports through locale keys. Handlers return 0 when the singleton is absent or a precondition
 * fails, and 1 otherwise. Except for unban, every player-targeted action resolves names only among
 * online players. Migration has a preview step and a confirm step; the confirm step runs its
 * copy-and-migrate work through runAsync and reports back through runSync.
 */
package de.tormetia.platform;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import de.tormetia.TormeTia;
import de.tormetia.database.DatabaseMigrator;
import de.tormetia.economy.EconomyManager;
import de.tormetia.season.SeasonManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;

public final class AdminCommands {

    private AdminCommands() {}

    /**
     * Chains every subcommand onto root and returns that same builder so the caller can go on
     * using it; no permission requirement is added here.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> append(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Brigadier enforces the argument bounds before any handler runs: amount is a double of at
        // least 0, days is an int of at least 0, and name and reason are greedy, so they take the
        // rest of the input including spaces. A bare season runs the season info handler, a bare
        // cleanup uses 30 days, and a bare migratedb only previews.
        return root
                .then(Commands.literal("give")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(AdminCommands::give))))
                .then(Commands.literal("season")
                        .executes(ctx -> seasonInfo(ctx))
                        .then(Commands.literal("info").executes(AdminCommands::seasonInfo))
                        .then(Commands.literal("start")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(AdminCommands::seasonStart)))
                        .then(Commands.literal("end").executes(AdminCommands::seasonEnd)))
                .then(Commands.literal("cleanup")
                        .executes(ctx -> cleanup(ctx, 30))
                        .then(Commands.argument("days", IntegerArgumentType.integer(0))
                                .executes(ctx -> cleanup(ctx, IntegerArgumentType.getInteger(ctx, "days")))))
                .then(Commands.literal("ban")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> ban(ctx, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> ban(ctx, StringArgumentType.getString(ctx, "reason"))))))
                .then(Commands.literal("unban")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(AdminCommands::unban)))
                .then(Commands.literal("mute")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(AdminCommands::mute)))
                .then(Commands.literal("unmute")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(AdminCommands::unmute)))
                .then(Commands.literal("migratedb")
                        .executes(ctx -> migrateDb(ctx, false))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> migrateDb(ctx, true))));
    }

    /**
     * Deposits amount into the account of an online player. Zero is accepted because the lower
     * bound is inclusive. An offline or misspelled name gives the not-found message and result 0,
     * and nothing is deposited.
     */
    private static int give(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        EconomyManager eco = core.getEconomyManager();
        eco.depositAccount(target.getUUID(), amount);
        core.getLocaleManager().send(ctx.getSource(), "admin.give.success",
                "amount", eco.formatBalance(amount), "player", name);
        return 1;
    }

    /**
     * Having no active season is not treated as a failure, so both branches return 1.
     */
    private static int seasonInfo(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        SeasonManager.Season season = core.getSeasonManager().getActiveSeason();
        if (season != null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.season.active", "name", season.getName());
        } else {
            core.getLocaleManager().send(ctx.getSource(), "admin.season.none");
        }
        return 1;
    }

    /**
     * The boolean from startSeason picks the message, and false is reported as a season already
     * being active. The result is 1 either way, so the return value does not show whether a season
     * started.
     */
    private static int seasonStart(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        if (core.getSeasonManager().startSeason(name)) {
            core.getLocaleManager().send(ctx.getSource(), "season.started", "name", name);
        } else {
            core.getLocaleManager().send(ctx.getSource(), "season.already-active");
        }
        return 1;
    }

    /**
     * Same pattern as seasonStart: when endSeason returns false it is reported as no active
     * season, and the result stays 1.
     */
    private static int seasonEnd(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        if (core.getSeasonManager().endSeason()) {
            core.getLocaleManager().send(ctx.getSource(), "season.ended");
        } else {
            core.getLocaleManager().send(ctx.getSource(), "season.none-active");
        }
        return 1;
    }

    /**
     * Passes days straight through, which is 30 for the bare command and may be 0. The success
     * message follows unconditionally once the call returns.
     */
    private static int cleanup(CommandContext<CommandSourceStack> ctx, int days) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        core.getMailManager().cleanupOldMail(days);
        core.getLocaleManager().send(ctx.getSource(), "admin.cleanup.success", "days", String.valueOf(days));
        return 1;
    }

    /**
     * The profile comes from the live ServerPlayer, so only an online player can be banned. A null
     * reason means the command had no reason argument, and the localized default text is used
     * instead.
     */
    private static int ban(CommandContext<CommandSourceStack> ctx, String reason) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found-offline");
            return 0;
        }
        String banReason = reason != null ? reason : core.getLocaleManager().legacy("admin.ban.default-reason");
        // The entry takes the target's profile and the source's text name as issuer; null creation
        // and expiry dates make UserBanListEntry use the current time and a permanent ban.
        core.getServer().getPlayerList().getBans().add(
                new UserBanListEntry(
                        target.getGameProfile(), null, ctx.getSource().getTextName(), null, banReason));
        // The kick runs after the entry is added and shows the same reason stored in the ban.
        target.connection.disconnect(core.getLocaleManager().get("admin.ban.notify-target", "reason", banReason));
        core.getLocaleManager().send(ctx.getSource(), "admin.ban.success", "player", name, "reason", banReason);
        return 1;
    }

    /**
     * Unlike ban, this resolves the name through the server's profile cache, so it also reaches
     * offline players whose names the cache knows.
     */
    private static int unban(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        Optional<GameProfile> profile = core.getServer().getProfileCache().get(name);
        if (profile.isPresent()) {
            // Removal needs a cached profile, but the success message below is sent either way.
            core.getServer().getPlayerList().getBans().remove(profile.get());
        }
        core.getLocaleManager().send(ctx.getSource(), "admin.unban.success", "player", name);
        return 1;
    }

    /**
     * Mutes by UUID and notifies both the issuer and the target; the name must belong to an online
     * player.
     */
    private static int mute(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        core.getMuteManager().mute(target.getUUID());
        core.getLocaleManager().send(ctx.getSource(), "admin.mute.success", "player", name);
        core.getLocaleManager().send(target, "admin.mute.notify-target");
        return 1;
    }

    private static int unmute(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        core.getMuteManager().unmute(target.getUUID());
        core.getLocaleManager().send(ctx.getSource(), "admin.unmute.success", "player", name);
        core.getLocaleManager().send(target, "admin.unmute.notify-target");
        return 1;
    }

    /**
     * Both modes first require MySQL to be the active backend, since data moves from the local
     * SQLite file into it. Without confirm this only previews; with confirm it backs up the file
     * and migrates it.
     */
    private static int migrateDb(CommandContext<CommandSourceStack> ctx, boolean confirm) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        CommandSourceStack source = ctx.getSource();

        if (!core.getDatabaseManager().isMySql()) {
            core.getLocaleManager().send(source, "admin.migrate.requires-mysql");
            core.getLocaleManager().send(source, "admin.migrate.instructions");
            return 0;
        }

        // The source file is always tormetia.db in the data folder; no argument changes it.
        File sqliteFile = new File(core.getDataFolder(), "tormetia.db");

        if (!confirm) {
            var preview = DatabaseMigrator.previewSqliteFile(sqliteFile);
            core.getLocaleManager().send(source, "admin.migrate.preview-header");
            core.getLocaleManager().send(source, "admin.migrate.preview-source",
                    "path", sqliteFile.getAbsolutePath());
            // An unreadable file shows only its warnings and returns 0, without row counts or the
            // confirm prompt.
            if (!preview.readable()) {
                preview.warnings().forEach(w -> source.sendSystemMessage(Text.parse("⚠ " + w)));
                return 0;
            }
            // Tables with zero rows are left out of the listing, while the total is printed as the
            // preview reports it.
            preview.rowCounts().forEach((table, count) -> {
                if (count > 0) {
                    core.getLocaleManager().send(source, "admin.migrate.preview-row",
                            "table", table, "count", String.valueOf(count));
                }
            });
            core.getLocaleManager().send(source, "admin.migrate.preview-total",
                    "count", String.valueOf(preview.totalRows()));
            preview.warnings().forEach(w -> source.sendSystemMessage(Text.parse("⚠ " + w)));
            core.getLocaleManager().send(source, "admin.migrate.preview-warning");
            core.getLocaleManager().send(source, "admin.migrate.preview-confirm");
            return 1;
        }

        // A confirmed run is refused while anyone is online; this check happens before any async
        // work starts.
        if (!core.getServer().getPlayerList().getPlayers().isEmpty()) {
            core.getLocaleManager().send(source, "admin.migrate.kick-players");
            return 0;
        }
        core.getLocaleManager().send(source, "admin.migrate.running");
        // The command returns 1 right away, before the backup or migration finish, so all further
        // output reaches the source from the runSync block.
        core.runAsync(() -> {
            // The millisecond suffix gives each run its own backup file instead of overwriting an
            // older one.
            File backup = new File(core.getDataFolder(), "tormetia.db.backup-" + System.currentTimeMillis());
            if (sqliteFile.exists()) {
                try {
                    // A failed copy only logs a warning, and migration continues.
                    Files.copy(sqliteFile.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException e) {
                    core.getLogger().warning("SQLite-Backup fehlgeschlagen: " + e.getMessage());
                }
            }
            var result = DatabaseMigrator.migrateSqliteFileToMySql(
                    sqliteFile, core.getConfigManager(), core.getLogger());
            // Results are sent from runSync so they go out on the server thread.
            core.runSync(() -> {
                if (result.success()) {
                    core.getLocaleManager().send(source, "admin.migrate.success", "message", result.message());
                    result.rowCounts().forEach((table, count) -> {
                        if (count > 0) {
                            core.getLocaleManager().send(source, "admin.migrate.preview-row",
                                    "table", table, "count", String.valueOf(count));
                        }
                    });
                    // The check tests the file itself, so a missing source or a failed copy both
                    // lead to the no-backup message.
                    if (!backup.exists()) {
                        core.getLocaleManager().send(source, "admin.migrate.backup-none");
                    } else {
                        core.getLocaleManager().send(source, "admin.migrate.backup-created", "name", backup.getName());
                    }
                    core.getLocaleManager().send(source, "admin.migrate.restart-hint");
                } else {
                    core.getLocaleManager().send(source, "admin.migrate.failed", "message", result.message());
                }
                result.warnings().forEach(w -> source.sendSystemMessage(Text.parse("⚠ " + w)));
            });
        });
        return 1;
    }
}
