/*
 * Registers the platform's chat commands with Brigadier and handles the Forge player login, logout
 * and right-click-item events. Each command handler first fetches the TormeTia singleton and
 * returns 0 when it is absent. It then usually resolves the executing ServerPlayer, delegates to
 * one of the core's managers or GUI classes, and reports the outcome through the locale manager.
 * Login moves data loading into core.runAsync and hands all follow-up work back through
 * core.runSync. Logout captures and unloads character data on the calling thread, then releases
 * pets and stats asynchronously. The class holds no state of its own; everything shared lives in
 * the core's managers.
 */
package de.tormetia.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.tormetia.TormeTia;
import de.tormetia.character.CharacterManager;
import de.tormetia.character.GameCharacter;
import de.tormetia.gui.AchievementGUI;
import de.tormetia.gui.AdminGUI;
import de.tormetia.gui.CharacterGUI;
import de.tormetia.gui.CharacterSelectGUI;
import de.tormetia.gui.LeaderboardGUI;
import de.tormetia.gui.MainMenu;
import de.tormetia.gui.QuestGUI;
import de.tormetia.leaderboard.LeaderboardManager;
import de.tormetia.teleport.TeleportManager;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forge-Bus-Events der Plattform: Befehle, Join/Quit und Faehigkeiten per Rechtsklick.
 */
public final class ModEvents {

    /**
     * Runs when the command tree is built; each dispatcher.register call adds one root node, and
     * Brigadier builds that node from the builder at the moment of the call.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /tormetia and /pm are two separate roots wired to the same openHub handler, so both
        // behave identically.
        dispatcher.register(Commands.m_82127_("tormetia").executes(ModEvents::openHub));
        dispatcher.register(Commands.m_82127_("pm").executes(ModEvents::openHub));

        // --- Gameplay-Befehle ---
        dispatcher.register(Commands.m_82127_("sethome").executes(ModEvents::cmdSetHome));
        dispatcher.register(Commands.m_82127_("home").executes(ModEvents::cmdHome));
        dispatcher.register(Commands.m_82127_("back").executes(ModEvents::cmdBack));
        dispatcher.register(Commands.m_82127_("rtp").executes(ModEvents::cmdRtp));
        // The /warp root has no executes of its own, so it only runs with a name argument;
        // StringArgumentType.word() stops at the first space.
        dispatcher.register(Commands.m_82127_("warp")
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ModEvents::cmdWarp)));
        dispatcher.register(Commands.m_82127_("warps").executes(ModEvents::cmdWarps));
        // setwarp and delwarp carry the same requires predicate as the admin tree, so sources for
        // which s.m_6761_(2) is false cannot use them.
        dispatcher.register(Commands.m_82127_("setwarp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ModEvents::cmdSetWarp)));
        dispatcher.register(Commands.m_82127_("delwarp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ModEvents::cmdDelWarp)));
        // The target argument is resolved later in cmdTpa, which also handles the case where it
        // cannot be resolved.
        dispatcher.register(Commands.m_82127_("tpa")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_()).executes(ModEvents::cmdTpa)));
        dispatcher.register(Commands.m_82127_("tpaccept").executes(ModEvents::cmdTpAccept));
        dispatcher.register(Commands.m_82127_("tpdeny").executes(ModEvents::cmdTpDeny));
        // /kit on its own runs cmdKits and lists the kits exactly like /kits, while /kit followed
        // by a name claims that kit.
        dispatcher.register(Commands.m_82127_("kit").executes(ModEvents::cmdKits)
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(ModEvents::cmdKit)));
        dispatcher.register(Commands.m_82127_("kits").executes(ModEvents::cmdKits));
        dispatcher.register(Commands.m_82127_("daily").executes(ModEvents::cmdDaily));
        dispatcher.register(Commands.m_82127_("quests").executes(ModEvents::cmdQuests));
        dispatcher.register(Commands.m_82127_("achievements").executes(ModEvents::cmdAchievements));
        // /top without a category falls back to LEVEL through cmdTop; the three literal children
        // map directly to leaderboard categories.
        dispatcher.register(Commands.m_82127_("top").executes(ModEvents::cmdTop)
                .then(Commands.m_82127_("level").executes(c -> cmdTopCategory(c, LeaderboardManager.Category.LEVEL)))
                .then(Commands.m_82127_("money").executes(c -> cmdTopCategory(c, LeaderboardManager.Category.MONEY)))
                .then(Commands.m_82127_("kills").executes(c -> cmdTopCategory(c, LeaderboardManager.Category.KILLS))));

        // The admin root is kept as a builder instead of being registered at once, so more
        // children can be attached; the requires predicate on the root guards every subcommand
        // beneath it.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.m_82127_("prommoadmin")
                .requires(s -> s.m_6761_(2))
                .executes(ModEvents::adminInfo)
                .then(Commands.m_82127_("version").executes(ModEvents::adminVersion))
                .then(Commands.m_82127_("info").executes(ModEvents::adminInfo))
                .then(Commands.m_82127_("reload").executes(ModEvents::adminReload))
                .then(Commands.m_82127_("setspawn").executes(ModEvents::adminSetSpawn))
                .then(Commands.m_82127_("createworld")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                        .then(Commands.m_82129_("era", StringArgumentType.word())
                                                .executes(ModEvents::adminCreateWorld)))))
                .then(Commands.m_82127_("world")
                        .then(Commands.m_82127_("list").executes(ModEvents::adminWorldList))
                        .then(Commands.m_82127_("tp")
                                .then(Commands.m_82129_("dim", StringArgumentType.string())
                                        .executes(ModEvents::adminWorldTp))))
                .then(Commands.m_82127_("gui").executes(ModEvents::adminGui));
        // Zusaetzliche Admin-Befehle aus allen Systemen anhaengen, dann gemeinsam registrieren.
        AdminCommands.append(admin);
        // Registration has to follow AdminCommands.append, because register builds the tree from
        // the builder at this call and children added afterwards would not appear.
        dispatcher.register(admin);
    }

    /**
     * Picks the first screen: the main menu when a character is active, the selection screen when
     * characters exist, era selection when a new character may be created, and the selection
     * screen in every other case.
     */
    private static int openHub(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        // Brigadier takes the int as the command result; 0 here means the singleton was not
        // available.
        if (core == null) return 0;
        ServerPlayer player;
        try {
            // m_81375_ throws CommandSyntaxException when the source is not a player, and that
            // exception is turned into the player-only message.
            player = ctx.getSource().m_81375_();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        CharacterManager cm = core.getCharacterManager();
        if (cm.getActiveCharacter(player.m_20148_()) != null) {
            MainMenu.open(core, player);
        } else if (cm.hasCharacter(player.m_20148_())) {
            CharacterSelectGUI.open(core, player);
        } else if (cm.canCreateCharacter(player.m_20148_())) {
            CharacterGUI.openEraSelect(core, player);
        } else {
            // Reached when the player has no character and may not create one; the selection
            // screen is opened anyway.
            CharacterSelectGUI.open(core, player);
        }
        return 1;
    }

    private static int adminVersion(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        // Prints '?' in place of a version when the core is missing, so the command still answers
        // and returns 1.
        ctx.getSource().m_243053_(Text.parse("§6[TormeTia] §7Version §f"
                + (core != null ? core.getVersion() : "?") + " §7(NeoForge)"));
        return 1;
    }

    private static int adminInfo(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        // Without a core there is no locale manager, so a fixed hint string is sent instead of the
        // admin.help list.
        if (core == null) {
            ctx.getSource().m_243053_(Text.parse(
                    "§6[TormeTia] §7Admin commands: §f/prommoadmin gui"));
            return 1;
        }
        core.getLocaleManager().sendList(ctx.getSource(), "admin.help");
        return 1;
    }

    private static int adminGui(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().m_81375_();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        AdminGUI.openMain(core, player);
        return 1;
    }

    private static int adminReload(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Config files are reloaded before the locale texts; the confirmation below is a fixed
        // string, not a locale key.
        core.getConfigManager().loadAll();
        core.getLocaleManager().load();
        ctx.getSource().m_243053_(Text.parse("§6[TormeTia] §aConfiguration reloaded."));
        return 1;
    }

    private static int adminSetSpawn(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().m_81375_();
        } catch (CommandSyntaxException e) {
            // Non-player sources get a dedicated locale key here instead of the shared player-only
            // message.
            core.getLocaleManager().send(ctx.getSource(), "admin.spawn.players-only");
            return 0;
        }
        // The spawn is stored from the admin's current level, block position and m_146908_ value.
        core.getWorldManager().setSpawn(player.m_284548_(), player.m_20183_(), player.m_146908_());
        core.getLocaleManager().send(player, "admin.spawn.set");
        return 1;
    }

    // Laufzeit-Welten werden nicht angelegt — Dimensionen werden per Datapack definiert.
    private static int adminCreateWorld(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Sends the locale failure key followed by a fixed explanation, and returns 1 without
        // creating anything.
        core.getLocaleManager().send(ctx.getSource(), "admin.world.create-failed");
        ctx.getSource().m_243053_(Text.parse(
                "§6[TormeTia] §eLaufzeit-Weltenerstellung wird in NeoForge nicht unterstützt. "
                        + "Dimensionen müssen per Datapack definiert werden."));
        return 1;
    }

    private static int adminWorldList(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        core.getLocaleManager().send(ctx.getSource(), "admin.world.list-header");
        // One entry is sent per loaded level; type and era are looked up by the same string name
        // that is printed.
        for (ServerLevel level : core.getWorldManager().getLoadedLevels()) {
            String name = level.m_46472_().m_135782_().toString();
            core.getLocaleManager().send(ctx.getSource(), "admin.world.list-entry",
                    "name", name,
                    "type", core.getWorldManager().getWorldType(name).name(),
                    "era", core.getWorldManager().getWorldEra(name).name(),
                    "players", String.valueOf(level.m_6907_().size()));
        }
        return 1;
    }

    private static int adminWorldTp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().m_81375_();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        // dim is parsed with StringArgumentType.string(), which also accepts quoted input, so a
        // name with characters outside Brigadier's unquoted set must be written in quotes.
        String dim = StringArgumentType.getString(ctx, "dim");
        // A null from getLevel means the name is unknown; the command then ends with result 0.
        ServerLevel level = core.getWorldManager().getLevel(dim);
        if (level == null) {
            core.getLocaleManager().send(player, "admin.world.not-found", "name", dim);
            return 0;
        }
        BlockPos spawn = level.m_220360_();
        // Adds 0.5 to x and z so the player lands in the centre of the spawn block; y is used
        // unchanged, and the player's own m_146908_ and m_146909_ values are passed through.
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        core.getLocaleManager().send(player, "admin.world.tp-success",
                "name", level.m_46472_().m_135782_().toString());
        return 1;
    }

    // --- Gameplay-Befehle ---

    /** Ermittelt den ausfuehrenden Spieler oder meldet "nur fuer Spieler". */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx, TormeTia core) {
        // Returns null instead of throwing, and the player-only message has already been sent by
        // then, so callers only need to return 0 on null.
        try {
            return ctx.getSource().m_81375_();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return null;
        }
    }

    private static int cmdSetHome(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // The confirmation is sent without checking any result from setHome.
        core.getTeleportManager().setHome(player);
        core.getLocaleManager().send(player, "home.set");
        return 1;
    }

    private static int cmdHome(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // teleportHome reports whether a home was used; both outcomes return 1, so only a missing
        // core or a non-player source yields 0.
        if (core.getTeleportManager().teleportHome(player)) {
            core.getLocaleManager().send(player, "home.teleported");
        } else {
            core.getLocaleManager().send(player, "home.none");
        }
        return 1;
    }

    private static int cmdBack(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // Same pattern as /home: a false result from teleportBack selects the back.none message
        // but still returns 1.
        if (core.getTeleportManager().teleportBack(player)) {
            core.getLocaleManager().send(player, "back.teleported");
        } else {
            core.getLocaleManager().send(player, "back.none");
        }
        return 1;
    }

    private static int cmdRtp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;

        // The gate is checked before the searching message, so a denied player sees only the
        // cooldown or limit text and the command returns 0.
        var gate = core.getTeleportManager().checkRtp(player.m_20148_());
        if (!gate.allowed()) {
            // Any reason other than COOLDOWN is reported with the limit key; for example, a
            // retryAfterSeconds of 125 is shown as '2m 5s'.
            String key = gate.reason() == TeleportManager.RtpDenyReason.COOLDOWN
                    ? "rtp.cooldown" : "rtp.limit";
            core.getLocaleManager().send(player, key, "time", formatDuration(gate.retryAfterSeconds()));
            return 0;
        }

        core.getLocaleManager().send(player, "rtp.searching");
        // randomTeleport runs after the searching message has been sent, so the player sees that
        // text first even when the search fails.
        if (core.getTeleportManager().randomTeleport(player)) {
            core.getLocaleManager().send(player, "rtp.teleported");
        } else {
            core.getLocaleManager().send(player, "rtp.failed");
        }
        return 1;
    }

    private static int cmdWarp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // The name goes to the warp manager exactly as typed, and the same text appears in both
        // the success and the unknown message.
        String name = StringArgumentType.getString(ctx, "name");
        if (core.getWarpManager().warp(player, name)) {
            core.getLocaleManager().send(player, "warp.teleported", "name", name);
        } else {
            core.getLocaleManager().send(player, "warp.unknown", "name", name);
        }
        return 1;
    }

    private static int cmdWarps(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Works for any source, including non-players, because the list is sent to the command
        // source and no player is required.
        var names = core.getWarpManager().getWarpNames();
        if (names.isEmpty()) {
            core.getLocaleManager().send(ctx.getSource(), "warp.none");
        } else {
            core.getLocaleManager().send(ctx.getSource(), "warp.list", "warps", String.join(", ", names));
        }
        return 1;
    }

    private static int cmdSetWarp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // The confirmation is sent without checking any result from setWarp.
        core.getWarpManager().setWarp(name, player);
        core.getLocaleManager().send(player, "warp.set", "name", name);
        return 1;
    }

    private static int cmdDelWarp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Needs no player; a false return from deleteWarp selects the unknown message, but the
        // result stays 1.
        String name = StringArgumentType.getString(ctx, "name");
        if (core.getWarpManager().deleteWarp(name)) {
            core.getLocaleManager().send(ctx.getSource(), "warp.deleted", "name", name);
        } else {
            core.getLocaleManager().send(ctx.getSource(), "warp.unknown", "name", name);
        }
        return 1;
    }

    private static int cmdTpa(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;

        ServerPlayer target;
        try {
            // m_91474_ throws CommandSyntaxException when the target cannot be resolved, which is
            // reported as tpa.not-found with result 0.
            target = EntityArgument.m_91474_(ctx, "target");
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(player, "tpa.not-found");
            return 0;
        }
        // Comparing UUIDs rejects a request to oneself before anything is stored in the
        // TpaManager.
        if (target.m_20148_().equals(player.m_20148_())) {
            core.getLocaleManager().send(player, "tpa.self");
            return 0;
        }

        // The request is stored before either notice is sent; each side sees the other player's
        // name taken from m_36316_().getName().
        core.getTpaManager().request(player, target);
        core.getLocaleManager().send(player, "tpa.sent", "player", target.m_36316_().getName());
        core.getLocaleManager().send(target, "tpa.received", "player", player.m_36316_().getName());
        return 1;
    }

    private static int cmdTpAccept(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // A false result from accept or deny means the TpaManager found no pending request for
        // this player, which is shown as tpa.no-request.
        if (core.getTpaManager().accept(player)) {
            core.getLocaleManager().send(player, "tpa.accepted");
        } else {
            core.getLocaleManager().send(player, "tpa.no-request");
        }
        return 1;
    }

    private static int cmdTpDeny(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        if (core.getTpaManager().deny(player)) {
            core.getLocaleManager().send(player, "tpa.denied");
        } else {
            core.getLocaleManager().send(player, "tpa.no-request");
        }
        return 1;
    }

    private static int cmdKits(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Like /warps, this sends the list to the source, so it also works without a player.
        var names = core.getKitManager().getKitNames();
        if (names.isEmpty()) {
            core.getLocaleManager().send(ctx.getSource(), "kit.none");
        } else {
            core.getLocaleManager().send(ctx.getSource(), "kit.list", "kits", String.join(", ", names));
        }
        return 1;
    }

    private static int cmdKit(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;

        String name = StringArgumentType.getString(ctx, "name");
        // Switches on the claim outcome; the granted, already-claimed and cooldown messages show
        // the name in lower case, while the unknown message echoes the input as typed.
        switch (core.getKitManager().claim(player, name)) {
            case GRANTED -> core.getLocaleManager().send(player, "kit.granted",
                    "name", name.toLowerCase());
            case UNKNOWN_KIT -> core.getLocaleManager().send(player, "kit.unknown", "name", name);
            case ALREADY_CLAIMED -> core.getLocaleManager().send(player, "kit.already",
                    "name", name.toLowerCase());
            case ON_COOLDOWN -> {
                // The remaining time comes from a second call that looks the kit up again with
                // getKit(name), after claim has already reported the cooldown.
                long secs = core.getKitManager().cooldownRemaining(player,
                        core.getKitManager().getKit(name));
                core.getLocaleManager().send(player, "kit.cooldown",
                        "name", name.toLowerCase(), "time", formatDuration(secs));
            }
            // Any other outcome sends nothing and still returns 1.
            default -> {
            }
        }
        return 1;
    }

    private static int cmdDaily(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;

        // A single claim call decides everything: a granted result carries amount and streak, any
        // other result carries the seconds until the next claim.
        var result = core.getDailyRewardManager().claim(player);
        if (result.granted()) {
            // The amount is formatted by the economy manager, so currency display follows its
            // rules.
            core.getLocaleManager().send(player, "daily.claimed",
                    "amount", core.getEconomyManager().formatBalance(result.amount()),
                    "streak", String.valueOf(result.streak()));
        } else {
            core.getLocaleManager().send(player, "daily.cooldown",
                    "time", formatDuration(result.secondsUntilNext()));
        }
        return 1;
    }

    /** Formatiert Sekunden menschenlesbar (1h 5m, 23m 10s, 42s). */
    private static String formatDuration(long seconds) {
        // Zero and negative inputs return '0s' early, so the result is never an empty string.
        if (seconds <= 0) return "0s";
        // Splits the total into hours, leftover minutes and leftover seconds; for example, 3725
        // gives h=1, m=2, s=5.
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        // Seconds are shown only below one hour, so 3725 becomes '1h 2m' while 90 becomes '1m
        // 30s'.
        if (s > 0 && h == 0) sb.append(s).append("s");
        // trim removes the trailing space left by 'h ' or 'm '; for example, 3600 builds '1h ' and
        // returns '1h'.
        return sb.toString().trim();
    }

    private static int cmdQuests(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        QuestGUI.open(core, player);
        return 1;
    }

    private static int cmdAchievements(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        AchievementGUI.open(core, player);
        return 1;
    }

    private static int cmdTop(CommandContext<CommandSourceStack> ctx) {
        // Plain /top is the same as /top level.
        return cmdTopCategory(ctx, LeaderboardManager.Category.LEVEL);
    }

    private static int cmdTopCategory(CommandContext<CommandSourceStack> ctx,
                                      LeaderboardManager.Category category) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // All /top variants end here and differ only in the category handed to the GUI.
        LeaderboardGUI.open(core, player, category);
        return 1;
    }

    /**
     * Spielerbeitritt: laedt Account-Wallet und Pets asynchron, kickt Nicht-Admins bei
     * Wartungsmodus und erinnert neue Spieler, die noch keinen Charakter erstellt haben.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        TormeTia core = TormeTia.getInstance();
        // The pattern match both filters the event and binds the player; any entity that is not a
        // ServerPlayer returns at once.
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        // The maintenance check runs before anything is loaded, so a kicked player leaves nothing
        // to unload; players for whom m_20310_(2) is true are let in.
        if (core.getServerState().isMaintenanceMode() && !player.m_20310_(2)) {
            // The maintenance.kick text is passed to player.f_8906_.m_9942_, and the early return
            // means no loading is scheduled.
            player.f_8906_.m_9942_(core.getLocaleManager().get("maintenance.kick"));
            return;
        }

        // The UUID is taken here so the loaders and the character count inside the async task work
        // by UUID.
        UUID uuid = player.m_20148_();
        // These loads run off the server thread in this order; characterCount is read there as
        // well and reaches the sync callback as an effectively final local.
        core.runAsync(() -> {
            core.getEconomyManager().loadAccountWallet(uuid);
            core.getPetManager().loadPets(uuid);
            core.getCosmeticManager().loadCosmetics(uuid);
            core.getPlayerStatsManager().load(uuid);
            core.getAchievementManager().load(uuid);
            int characterCount = core.getCharacterManager().getCharacterCount(uuid);
            // Alle Manager-Mutationen zurueck im Server-Thread.
            core.runSync(() -> {
                // All of the setup below is skipped when player.f_8906_.m_6198_() returns false by
                // the time loading has finished.
                if (!player.f_8906_.m_6198_()) return;
                core.getSurvivalManager().initPlayer(player);
                core.getQuestManager().ensureAssigned(player);
                // checkAll sees loaded achievement data, because runSync is queued only after the
                // async load step has completed.
                core.getAchievementManager().checkAll(player);
                // With no characters, the era screen opens only if creation is allowed, and
                // nothing is shown otherwise; with one or more characters the selection screen
                // opens. Both screens are delayed by 10 through runLater.
                if (characterCount == 0) {
                    if (core.getCharacterManager().canCreateCharacter(uuid)) {
                        core.getLocaleManager().send(player, "character.welcome");
                        core.getScheduler().runLater(
                                () -> CharacterGUI.openEraSelect(core, player), 10L);
                    }
                } else {
                    core.getLocaleManager().send(player, "character.select-prompt");
                    core.getScheduler().runLater(
                            () -> CharacterSelectGUI.open(core, player), 10L);
                }
                core.getTitleManager().onJoin(player);
                core.getMuteManager().applyMuteState(player);
                // The daily reminder waits 40, longer than the character screens, and checks
                // availability when it fires rather than at login.
                core.getScheduler().runLater(() -> {
                    if (core.getDailyRewardManager().isAvailable(player)) {
                        core.getLocaleManager().send(player, "daily.available");
                    }
                }, 40L);
            });
        });
    }

    /** Uebernimmt den Zustand des aktiven Charakters und entlaedt alle Spielerdaten. */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TormeTia core = TormeTia.getInstance();
        // Same filter as on login: only ServerPlayer entities are handled, and nothing happens
        // without a core.
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.m_20148_();
        // Skill, profession and ability data are keyed by character id, so they can only be
        // released while the active character is still known.
        GameCharacter character = core.getCharacterManager().getActiveCharacter(uuid);
        if (character != null) {
            // State is captured before unloadCharacter; reversing the order would drop the
            // player's current state instead of storing it on the character.
            core.getCharacterManager().capturePlayerState(player, character);
            core.getCharacterManager().unloadCharacter(uuid);
            core.getSkillManager().unloadSkills(character.getId());
            core.getProfessionManager().unloadProfessions(character.getId());
            core.getAbilityProgressionManager().unloadAbilities(character.getId());
        }
        // These per-player removals run whether or not a character was active.
        core.getSurvivalManager().removePlayer(uuid);
        core.getScoreboardManager().removePlayer(uuid);
        core.getProfessionBossBar().removePlayer(uuid);
        core.getSkillBonusManager().removeBonuses(player);
        core.getParticleEffect().removeEffect(uuid);
        core.getCosmeticManager().unloadCosmetics(uuid);
        core.getQuestManager().unload(uuid);
        core.getAchievementManager().unload(uuid);
        // Pets and stats are unloaded off the server thread, after all the synchronous removals
        // above have been issued.
        core.runAsync(() -> {
            core.getPetManager().unloadPets(uuid);
            core.getPlayerStatsManager().unload(uuid);
        });
        // The character setup data for this UUID is cleared last, after all manager cleanup.
        CharacterGUI.cleanupSetup(uuid);
    }

    /**
     * Faengt Rechtsklick-in-die-Luft ab, um Faehigkeiten auszufuehren.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        TormeTia core = TormeTia.getInstance();
        // Only ServerPlayer entities are handled, so client-side events end here.
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Nur wenn in Reichweite kein Block anvisiert wird
        HitResult hit = player.m_19907_(5.0D, 0.0F, false);
        // m_19907_ is called with 5.0, 0.0F and false; any hit type other than MISS ends the
        // handler and leaves the event unchanged.
        if (hit.m_6662_() != HitResult.Type.MISS) return;

        // The event is cancelled only when an ability actually fired; otherwise the item's normal
        // right-click use goes ahead.
        if (core.getAbilityManager().tryUseAbility(player)) {
            event.setCanceled(true);
        }
    }
}
