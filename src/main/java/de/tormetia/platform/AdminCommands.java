/*
 * Registers administrative subcommands on a Brigadier tree and implements each one as a static
 * handler that reads its arguments from the command context. Every handler fetches the shared
 * TormeTia instance and returns 0 if it is absent, then looks up online players by name, delegates
 * to a manager (economy, season, mail, character, mute, database), and reports through localized
 * message keys. Handlers return 1 on success and 0 on a rejected request, which Brigadier passes
 * back as the command result. Database migration splits its work: an async task copies and
 * migrates, then a sync task reloads managers and reports.
 */
package de.tormetia.platform;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.database.DatabaseMigrator;
import de.tormetia.economy.EconomyManager;
import de.tormetia.gui.AdminGUI;
import de.tormetia.gui.InvseeGUI;
import de.tormetia.season.SeasonManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.level.GameType;

/**
 * Appends the administration subcommands to a command tree.
 */
public final class AdminCommands {

    /**
     * The constructor is private so the class is never instantiated; it is used only through the
     * static append method.
     */
    private AdminCommands() {
    }

    /**
     * Appends all administrative subcommands to the given root builder.
     *
     * @param root the command tree root
     * @return the builder for chaining
     */
    public static LiteralArgumentBuilder<CommandSourceStack> append(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Builds one branch per literal under the given root and returns the same root, so the
        // caller can keep chaining or register it. Argument types enforce ranges before any
        // handler runs: money amounts use doubleArg(0), so negatives are rejected; setlevel
        // accepts only 1 to 100; addxp requires at least 1; cleanup days must be 0 or more and
        // default to 30 when omitted. Bare "season" runs the same handler as "season info". The
        // greedyString arguments (season name, ban and kick reasons, broadcast message) take the
        // rest of the input, spaces included, so they must stay the last node of their branch.
        // Optional arguments pass null to one shared handler.
        return root
                .then(Commands.literal("give")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(AdminCommands::give))))
                .then(Commands.literal("season")
                        .executes(ctx -> seasonInfo(ctx))
                        .then(Commands.literal("info")
                                .executes(AdminCommands::seasonInfo))
                        .then(Commands.literal("start")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(AdminCommands::seasonStart)))
                        .then(Commands.literal("end")
                                .executes(AdminCommands::seasonEnd)))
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
                .then(Commands.literal("broadcast")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(AdminCommands::broadcast)))
                .then(Commands.literal("maintenance")
                        .then(Commands.literal("on")
                                .executes(ctx -> maintenance(ctx, true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> maintenance(ctx, false))))
                .then(Commands.literal("invsee")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(AdminCommands::invsee)))
                .then(Commands.literal("reset")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .executes(AdminCommands::reset))))
                .then(Commands.literal("setlevel")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 100))
                                        .executes(AdminCommands::setLevel))))
                .then(Commands.literal("addxp")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(AdminCommands::addXp))))
                .then(Commands.literal("setmoney")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(AdminCommands::setMoney))))
                .then(Commands.literal("takemoney")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(AdminCommands::takeMoney))))
                .then(Commands.literal("heal")
                        .executes(ctx -> heal(ctx, null))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> heal(ctx, StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> kick(ctx, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> kick(ctx, StringArgumentType.getString(ctx, "reason"))))))
                .then(Commands.literal("tp")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("target", StringArgumentType.word())
                                        .executes(AdminCommands::tp))))
                .then(Commands.literal("gm")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .executes(AdminCommands::gamemode))))
                .then(Commands.literal("migratedb")
                        .executes(ctx -> migrateDb(ctx, false))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> migrateDb(ctx, true))));
    }

    // ── Subcommands ───────────────────────────────────────────────
    private static int give(CommandContext<CommandSourceStack> ctx) {
        // Each handler repeats this guard; returning 0 without a message means nothing is sent to
        // the caller when the core has not been set.
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        // Only online players are matched by exact name, so money cannot be given to an offline
        // account through this path.
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        EconomyManager eco = core.getEconomyManager();
        // The amount is at least 0 because of the argument type, so a deposit of 0 is possible and
        // still reported as a success.
        eco.depositAccount(target.getUUID(), amount);
        core.getLocaleManager().send(ctx.getSource(), "admin.give.success",
                "amount", eco.formatBalance(amount), "player", name);
        return 1;
    }

    private static int seasonInfo(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // A null active season is the only case that selects the "none" message; the command
        // returns 1 either way.
        SeasonManager.Season season = core.getSeasonManager().getActiveSeason();
        if (season != null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.season.active", "name", season.getName());
        } else {
            core.getLocaleManager().send(ctx.getSource(), "admin.season.none");
        }
        return 1;
    }

    private static int seasonStart(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // startSeason reports false when a season is already running, and that case gets its own
        // message; both outcomes still return 1.
        if (core.getSeasonManager().startSeason(name)) {
            core.getLocaleManager().send(ctx.getSource(), "season.started", "name", name);
        } else {
            core.getLocaleManager().send(ctx.getSource(), "season.already-active");
        }
        return 1;
    }

    private static int seasonEnd(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // endSeason returning false means no season was active; this is reported but is not
        // treated as a command failure.
        if (core.getSeasonManager().endSeason()) {
            core.getLocaleManager().send(ctx.getSource(), "season.ended");
        } else {
            core.getLocaleManager().send(ctx.getSource(), "season.none-active");
        }
        return 1;
    }

    private static int cleanup(CommandContext<CommandSourceStack> ctx, int days) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // The day count goes straight to the mail manager; with the default branch this is 30, and
        // 0 is allowed by the argument type.
        core.getMailManager().cleanupOldMail(days);
        core.getLocaleManager().send(ctx.getSource(), "admin.cleanup.success", "days", String.valueOf(days));
        return 1;
    }

    private static int ban(CommandContext<CommandSourceStack> ctx, String reason) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        // Without a typed reason, the localized default text becomes the reason stored in the ban
        // entry and shown to the target.
        String banReason = reason != null ? reason : core.getLocaleManager().legacy("admin.ban.default-reason");
        // Online players are banned from their live profile and disconnected at once; the profile
        // cache lookup is used only when the player is offline.
        ServerPlayer online = core.getServer().getPlayerList().getPlayerByName(name);
        if (online != null) {
            // The entry's source is the sender's text name; the expiry argument is null, which
            // vanilla ban lists treat as a ban without end.
            core.getServer().getPlayerList().getBans().add(new UserBanListEntry(
                    online.getGameProfile(), null, ctx.getSource().getTextName(), null, banReason));
            // The ban is added before the disconnect, so the player is already listed when the
            // connection drops.
            online.connection.disconnect(core.getLocaleManager().get("admin.ban.notify-target", "reason", banReason));
            core.getLocaleManager().send(ctx.getSource(), "admin.ban.success", "player", name, "reason", banReason);
            return 1;
        }
        // Offline players can be banned only if the server's profile cache knows the name;
        // otherwise the command fails with the offline-specific message.
        Optional<GameProfile> profile = core.getServer().getProfileCache().get(name);
        if (profile.isEmpty()) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found-offline");
            return 0;
        }
        core.getServer().getPlayerList().getBans().add(new UserBanListEntry(
                profile.get(), null, ctx.getSource().getTextName(), null, banReason));
        core.getLocaleManager().send(ctx.getSource(), "admin.ban.success", "player", name, "reason", banReason);
        return 1;
    }

    private static int broadcast(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String message = StringArgumentType.getString(ctx, "message");
        // The message is formatted once through the locale template and the same component goes to
        // every player.
        Component formatted = core.getLocaleManager().get("admin.broadcast.format", "message", message);
        for (ServerPlayer online : core.getServer().getPlayerList().getPlayers()) {
            online.sendSystemMessage(formatted);
        }
        // Sending to the server as well writes the broadcast to the console.
        core.getServer().sendSystemMessage(formatted);
        core.getLocaleManager().send(ctx.getSource(), "admin.broadcast.sent");
        return 1;
    }

    private static int maintenance(CommandContext<CommandSourceStack> ctx, boolean on) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // The mode flag is set before players are notified or removed.
        core.getServerState().setMaintenanceMode(on);
        if (on) {
            Component broadcast = core.getLocaleManager().get("admin.maintenance.on-broadcast");
            for (ServerPlayer p : core.getServer().getPlayerList().getPlayers()) {
                p.sendSystemMessage(broadcast);
                // Players at gamemaster permission level or higher stay connected; everyone else
                // receives the broadcast and is then disconnected with the maintenance kick
                // message.
                if (!p.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                    p.connection.disconnect(core.getLocaleManager().get("admin.maintenance.kick"));
                }
            }
            core.getLocaleManager().send(ctx.getSource(), "admin.maintenance.on-success");
        } else {
            // Turning maintenance off only announces it; nobody is reconnected or otherwise
            // affected.
            Component broadcast = core.getLocaleManager().get("admin.maintenance.off-broadcast");
            for (ServerPlayer p : core.getServer().getPlayerList().getPlayers()) {
                p.sendSystemMessage(broadcast);
            }
            core.getLocaleManager().send(ctx.getSource(), "admin.maintenance.off-success");
        }
        return 1;
    }

    private static int invsee(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer admin;
        // The inventory view opens for the caller, so the source must be a player; the console
        // fails here with the players-only message.
        try {
            admin = ctx.getSource().getPlayerOrException();
        } catch (Exception e) {
            core.getLocaleManager().send(ctx.getSource(), "admin.players-only");
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        InvseeGUI.open(core, admin, target);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        // The type is lowercased before validation, so "XP" and "xp" are treated the same.
        String type = StringArgumentType.getString(ctx, "type").toLowerCase();
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        // Only level, xp and all are accepted, and the player lookup runs first, so an offline
        // player is reported before a bad type.
        if (!type.equals("level") && !type.equals("xp") && !type.equals("all")) {
            core.getLocaleManager().send(ctx.getSource(), "admin.reset.unknown-type");
            return 0;
        }
        // A false result from resetCharacter is reported as the target having no character.
        if (!AdminGUI.resetCharacter(core, target, type)) {
            core.getLocaleManager().send(ctx.getSource(), "admin.no-character");
            return 0;
        }
        // The success key is built from the validated type, for example "xp" gives
        // "admin.reset.xp", so each of the three types needs its own locale entry.
        core.getLocaleManager().send(ctx.getSource(), "admin.reset." + type, "player", name);
        core.getLocaleManager().send(target, "admin.reset.notify-target");
        return 1;
    }

    private static int setLevel(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        int level = IntegerArgumentType.getInteger(ctx, "level");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        GameCharacter character = core.getCharacterManager().getActiveCharacter(target.getUUID());
        if (character == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.no-character");
            return 0;
        }
        // Setting the level also clears experience to 0, so a player at level 4 with 120 xp set to
        // level 10 starts level 10 with 0 xp.
        character.setLevel(level);
        character.setExperience(0);
        // The change is saved right away and the target is told the new level.
        core.getCharacterManager().saveCharacter(character);
        core.getLocaleManager().send(ctx.getSource(), "admin.setlevel.success",
                "player", name, "level", String.valueOf(level));
        core.getLocaleManager().send(target, "admin.setlevel.notify-target", "level", String.valueOf(level));
        return 1;
    }

    private static int addXp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        // Experience is added to the active character only; a player without one fails with the
        // no-character message.
        GameCharacter character = core.getCharacterManager().getActiveCharacter(target.getUUID());
        if (character == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.no-character");
            return 0;
        }
        // The amount is at least 1 because of the argument type; any level change that follows is
        // left to addExperience.
        character.addExperience(amount);
        core.getCharacterManager().saveCharacter(character);
        core.getLocaleManager().send(ctx.getSource(), "admin.addxp.success",
                "amount", String.valueOf(amount), "player", name);
        core.getLocaleManager().send(target, "admin.addxp.notify-target", "amount", String.valueOf(amount));
        return 1;
    }

    private static int setMoney(CommandContext<CommandSourceStack> ctx) {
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
        // The balance is set by moving the difference rather than writing it directly. With a
        // balance of 50: a target of 80 deposits 30, a target of 20 withdraws 30, and 50 does
        // nothing.
        double balance = eco.getAccountBalance(target.getUUID());
        if (amount > balance) {
            eco.depositAccount(target.getUUID(), amount - balance);
        } else if (amount < balance) {
            eco.withdrawAccount(target.getUUID(), balance - amount);
        }
        // The message shows the requested amount, not a balance read again after the transfer.
        core.getLocaleManager().send(ctx.getSource(), "admin.setmoney.success",
                "player", name, "amount", eco.formatBalance(amount));
        return 1;
    }

    private static int takeMoney(CommandContext<CommandSourceStack> ctx) {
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
        // withdrawAccount returning false is reported with the current balance read again, so the
        // caller sees how much could have been taken.
        if (!eco.withdrawAccount(target.getUUID(), amount)) {
            core.getLocaleManager().send(ctx.getSource(), "admin.takemoney.insufficient",
                    "player", name, "balance", eco.formatBalance(eco.getAccountBalance(target.getUUID())));
            return 0;
        }
        core.getLocaleManager().send(ctx.getSource(), "admin.takemoney.success",
                "amount", eco.formatBalance(amount), "player", name);
        return 1;
    }

    private static int heal(CommandContext<CommandSourceStack> ctx, String playerName) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer target;
        // A named player must be online; without a name the sender heals themselves, and a source
        // that is not a player gets the heal usage message.
        if (playerName != null) {
            target = core.getServer().getPlayerList().getPlayerByName(playerName);
            if (target == null) {
                core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
                return 0;
            }
        } else {
            try {
                target = ctx.getSource().getPlayerOrException();
            } catch (Exception e) {
                core.getLocaleManager().send(ctx.getSource(), "admin.usage.heal");
                return 0;
            }
        }
        // Vanilla health is restored first; the character's health, mana and stamina are filled
        // and saved only when an active character exists.
        target.setHealth(target.getMaxHealth());
        GameCharacter character = core.getCharacterManager().getActiveCharacter(target.getUUID());
        if (character != null) {
            character.setHealth(character.getMaxHealth());
            character.setMana(character.getMaxMana());
            character.setStamina(character.getMaxStamina());
            core.getCharacterManager().saveCharacter(character);
        }
        // The name in the message comes from the resolved profile, so it reads the same when the
        // sender healed themselves.
        core.getLocaleManager().send(ctx.getSource(), "admin.heal.success",
                "player", target.getGameProfile().getName());
        return 1;
    }

    private static int kick(CommandContext<CommandSourceStack> ctx, String reason) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        // The fallback reason is a fixed English literal, not a locale key.
        String kickReason = reason != null ? reason : "Kicked by an administrator";
        target.connection.disconnect(Component.literal(kickReason));
        core.getLocaleManager().send(ctx.getSource(), "admin.kick.success", "player", name);
        return 1;
    }

    private static int tp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String fromName = StringArgumentType.getString(ctx, "player");
        String toName = StringArgumentType.getString(ctx, "target");
        ServerPlayer from = core.getServer().getPlayerList().getPlayerByName(fromName);
        ServerPlayer to = core.getServer().getPlayerList().getPlayerByName(toName);
        // Both players must be online; if either lookup fails, the same not-found message is sent
        // without saying which name failed.
        if (from == null || to == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        // The first player is moved to the second's level, position and facing, so travel across
        // dimensions is covered.
        from.teleportTo(to.serverLevel(), to.getX(), to.getY(), to.getZ(), to.getYRot(), to.getXRot());
        core.getLocaleManager().send(ctx.getSource(), "admin.teleport.success", "from", fromName, "to", toName);
        return 1;
    }

    private static int gamemode(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        // The mode is lowercased, so "SP", "Sp" and "sp" all select spectator; numbers 0 to 3 and
        // full or short names map to the four game types.
        String mode = StringArgumentType.getString(ctx, "mode").toLowerCase();
        ServerPlayer target = core.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.player-not-found");
            return 0;
        }
        GameType gm = switch (mode) {
            case "0", "survival", "s" -> GameType.SURVIVAL;
            case "1", "creative", "c" -> GameType.CREATIVE;
            case "2", "adventure", "a" -> GameType.ADVENTURE;
            case "3", "spectator", "sp" -> GameType.SPECTATOR;
            // Any other text gives null, which the next check turns into the invalid-mode message.
            default -> null;
        };
        if (gm == null) {
            core.getLocaleManager().send(ctx.getSource(), "admin.gamemode.invalid");
            return 0;
        }
        target.setGameMode(gm);
        core.getLocaleManager().send(ctx.getSource(), "admin.gamemode.success",
                "player", name, "mode", gm.getName());
        return 1;
    }

    private static int unban(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        // Unbanning works by cached profile and does not need the player online. The success
        // message is sent even when the name is not in the cache or was never banned.
        Optional<GameProfile> profile = core.getServer().getProfileCache().get(name);
        if (profile.isPresent()) {
            core.getServer().getPlayerList().getBans().remove(profile.get());
        }
        core.getLocaleManager().send(ctx.getSource(), "admin.unban.success", "player", name);
        return 1;
    }

    private static int mute(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        String name = StringArgumentType.getString(ctx, "player");
        // Muting and unmuting both need the player online, because the UUID comes from the live
        // player and the target is notified directly.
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

    private static int migrateDb(CommandContext<CommandSourceStack> ctx, boolean confirm) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        CommandSourceStack source = ctx.getSource();
        // Migration needs MySQL as the active database, because data moves from the local SQLite
        // file into it; otherwise instructions are shown and nothing is read.
        if (!core.getDatabaseManager().isMySql()) {
            core.getLocaleManager().send(source, "admin.migrate.requires-mysql");
            core.getLocaleManager().send(source, "admin.migrate.instructions");
            return 0;
        }

        // The source is always tormetia.db in the plugin data folder.
        File sqliteFile = new File(core.getDataFolder(), "tormetia.db");
        // Without "confirm" this is a dry run that only reads the file and reports what would
        // move.
        if (!confirm) {
            DatabaseMigrator.MigrationPreview preview = DatabaseMigrator.previewSqliteFile(sqliteFile);
            core.getLocaleManager().send(source, "admin.migrate.preview-header");
            core.getLocaleManager().send(source, "admin.migrate.preview-source", "path", sqliteFile.getAbsolutePath());
            // An unreadable file shows only its warnings and returns 0, so no row totals or
            // confirm prompt appear.
            if (!preview.readable()) {
                preview.warnings().forEach(w -> source.sendSystemMessage(Text.parse("⚠ " + w)));
                return 0;
            }
            // Tables with zero rows are left out of the listing, though the total still counts
            // every row the preview returned.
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

        // The real run refuses to start while anyone is online; players must be removed first.
        if (!core.getServer().getPlayerList().getPlayers().isEmpty()) {
            core.getLocaleManager().send(source, "admin.migrate.kick-players");
            return 0;
        }

        core.getLocaleManager().send(source, "admin.migrate.running");
        // Copying and migrating run off the server thread. The command returns 1 as soon as the
        // task is queued, before any data has moved.
        core.runAsync(() -> {
            // The backup name gets the current millisecond time as a suffix, so repeated runs do
            // not overwrite earlier backups.
            File backup = new File(core.getDataFolder(), "tormetia.db.backup-" + System.currentTimeMillis());
            if (sqliteFile.exists()) {
                try {
                    // A failed copy is only logged and migration still goes ahead; the missing
                    // backup shows up later as the backup-none message.
                    Files.copy(sqliteFile.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                } catch (IOException e) {
                    core.getLogger().warning("SQLite-Backup fehlgeschlagen: " + e.getMessage());
                }
            }

            // The migrator gets the config and logger and returns a result holding success,
            // message, per-table counts and warnings.
            DatabaseMigrator.MigrationResult result = DatabaseMigrator.migrateSqliteFileToMySql(
                    sqliteFile, core.getConfigManager(), core.getLogger());

            // Reloading managers and messaging the source happen back on the server thread through
            // runSync.
            core.runSync(() -> {
                // On success, cached wallets are cleared and the city, chest shop, technology and
                // season managers reload, so they read the migrated rows.
                if (result.success()) {
                    // What is held from before would be written over the migrated rows.
                    core.getEconomyManager().clearWallets();
                    core.getCityManager().reload();
                    core.getChestShopManager().reload();
                    core.getTechnologyManager().reload();
                    core.getSeasonManager().reload();
                    core.getLocaleManager().send(source, "admin.migrate.success", "message", result.message());
                    // Migrated counts use the preview-row format, and empty tables are skipped
                    // again.
                    result.rowCounts().forEach((table, count) -> {
                        if (count > 0) {
                            core.getLocaleManager().send(source, "admin.migrate.preview-row",
                                    "table", table, "count", String.valueOf(count));
                        }
                    });
                    // Whether a backup exists is checked only after migration, which covers both a
                    // missing source file and a failed copy.
                    if (!backup.exists()) {
                        core.getLocaleManager().send(source, "admin.migrate.backup-none");
                    } else {
                        core.getLocaleManager().send(source, "admin.migrate.backup-created", "name", backup.getName());
                    }
                    core.getLocaleManager().send(source, "admin.migrate.restart-hint");
                } else {
                    core.getLocaleManager().send(source, "admin.migrate.failed", "message", result.message());
                }
                // Warnings are shown after the outcome message, whether the migration succeeded or
                // failed.
                result.warnings().forEach(w -> source.sendSystemMessage(Text.parse("⚠ " + w)));
            });
        });
        return 1;
    }
}
