/*
 * Binds the mod's chat commands to static handlers and reacts to player login, logout and
 * right-click events by calling managers and GUIs on the shared TormeTia instance. Most handlers
 * follow one pattern: fetch the singleton, return 0 if it is null or the source is not a player,
 * otherwise dispatch and return 1, sending feedback through the locale manager by message key.
 * Login loads player data inside core.runAsync, then does per-player setup in a single
 * core.runSync hop and schedules GUI openings a few ticks later. Logout writes the active
 * character's state back, then releases per-character and per-player caches.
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
import de.tormetia.reward.DailyRewardManager;
import de.tormetia.teleport.TeleportManager;

import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Registers the gameplay commands and forwards core lifecycle events to the module managers.
 * All commands delegate to their module; this class contains no business logic.
 */
public final class ModEvents {

    /**
     * Builds every command tree on the dispatcher passed in by the event. Because this is an
     * instance method, an instance of this class has to be registered on the event bus for it to
     * run.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // This root and "pm" both point to openHub, so they act as aliases. Changing one
        // registration leaves the other alias as it was.
        dispatcher.register(Commands.literal("tormetia").executes(ModEvents::openHub));
        dispatcher.register(Commands.literal("pm").executes(ModEvents::openHub));

        // Teleports
        dispatcher.register(Commands.literal("sethome").executes(ModEvents::cmdSetHome));
        dispatcher.register(Commands.literal("home").executes(ModEvents::cmdHome));
        dispatcher.register(Commands.literal("back").executes(ModEvents::cmdBack));
        dispatcher.register(Commands.literal("rtp").executes(ModEvents::cmdRtp));
        // StringArgumentType.word() reads a single unquoted token, so warp names cannot contain
        // spaces. Input like "/warp my spawn" fails to parse before cmdWarp ever runs.
        dispatcher.register(Commands.literal("warp").then(Commands.argument("name", StringArgumentType.word()).executes(ModEvents::cmdWarp)));
        dispatcher.register(Commands.literal("warps").executes(ModEvents::cmdWarps));
        // The requires filter hides the command from, and rejects it for, any source below
        // gamemaster permission. Only the handler behind it is protected.
        dispatcher.register(Commands.literal("setwarp").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.argument("name", StringArgumentType.word()).executes(ModEvents::cmdSetWarp)));
        dispatcher.register(Commands.literal("delwarp").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.argument("name", StringArgumentType.word()).executes(ModEvents::cmdDelWarp)));
        // EntityArgument.player() accepts a player name or a selector. When the command runs, it
        // must resolve to exactly one online player.
        dispatcher.register(Commands.literal("tpa").then(Commands.argument("target", EntityArgument.player()).executes(ModEvents::cmdTpa)));
        dispatcher.register(Commands.literal("tpaccept").executes(ModEvents::cmdTpAccept));
        dispatcher.register(Commands.literal("tpdeny").executes(ModEvents::cmdTpDeny));

        // Kits
        dispatcher.register(Commands.literal("kit").executes(ModEvents::cmdKits).then(Commands.argument("name", StringArgumentType.word()).executes(ModEvents::cmdKit)));
        dispatcher.register(Commands.literal("kits").executes(ModEvents::cmdKits));

        // Daily rewards
        dispatcher.register(Commands.literal("daily").executes(ModEvents::cmdDaily));

        // Quests & achievements
        dispatcher.register(Commands.literal("quests").executes(ModEvents::cmdQuests));
        dispatcher.register(Commands.literal("achievements").executes(ModEvents::cmdAchievements));

        // Leaderboard
        dispatcher.register(Commands.literal("top")
                .executes(ModEvents::cmdTop)
                .then(Commands.literal("level").executes(ctx -> cmdTopCategory(ctx, LeaderboardManager.Category.LEVEL)))
                .then(Commands.literal("money").executes(ctx -> cmdTopCategory(ctx, LeaderboardManager.Category.MONEY)))
                .then(Commands.literal("kills").executes(ctx -> cmdTopCategory(ctx, LeaderboardManager.Category.KILLS)))
        );

        // The admin tree is kept as a builder so AdminCommands.append can attach more subcommands.
        // The requires filter on this root gates every child, so the subcommands carry no
        // permission checks of their own. Bare "/prommoadmin" runs adminInfo, the same as "info".
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("prommoadmin")
                .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ModEvents::adminInfo)
                .then(Commands.literal("version").executes(ModEvents::adminVersion))
                .then(Commands.literal("info").executes(ModEvents::adminInfo))
                .then(Commands.literal("reload").executes(ModEvents::adminReload))
                .then(Commands.literal("setspawn").executes(ModEvents::adminSetSpawn))
                .then(Commands.literal("createworld").then(Commands.argument("name", StringArgumentType.word()).then(Commands.argument("type", StringArgumentType.word()).then(Commands.argument("era", StringArgumentType.word()).executes(ModEvents::adminCreateWorld)))))
                .then(Commands.literal("world").then(Commands.literal("list").executes(ModEvents::adminWorldList))
                        .then(Commands.literal("tp").then(Commands.argument("dim", StringArgumentType.string()).executes(ModEvents::adminWorldTp))))
                .then(Commands.literal("gui").executes(ModEvents::adminGui));
        // Must run before dispatcher.register. Brigadier builds the command node from the builder
        // at registration time, so children added afterwards would not appear in the dispatcher.
        AdminCommands.append(admin);
        dispatcher.register(admin);
    }

    /** Top-level command — state-aware hub routing. */
    private static int openHub(CommandContext<CommandSourceStack> ctx) {
        // Picks the first menu that fits the player's state. With an active character it opens the
        // main menu. With stored characters but none active it opens character selection. With no
        // character and creation allowed it opens era selection. Otherwise it falls back to
        // character selection.
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            // getPlayerOrException throws for non-player sources such as the server console or
            // command blocks. The catch turns that into the "player-only" message and a result of
            // 0.
            player = ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        CharacterManager cm = core.getCharacterManager();
        if (cm.getActiveCharacter(player.getUUID()) != null) {
            MainMenu.open(core, player);
        } else if (cm.hasCharacter(player.getUUID())) {
            CharacterSelectGUI.open(core, player);
        } else if (cm.canCreateCharacter(player.getUUID())) {
            CharacterGUI.openEraSelect(core, player);
        } else {
            // Reached when the player has no stored character and canCreateCharacter refuses. The
            // selection GUI is shown instead of era selection.
            CharacterSelectGUI.open(core, player);
        }
        return 1;
    }

    /**
     * Runs even when the core is null, printing "?" in place of the version, and always returns 1.
     */
    private static int adminVersion(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §7Version §f" + (core != null ? core.getVersion() : "?") + " §7(NeoForge)"));
        return 1;
    }

    /**
     * The locale manager lives on the core, so without a core a fixed hint is sent. Otherwise the
     * multi-line "admin.help" list goes to the source.
     */
    private static int adminInfo(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) {
            ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §7Admin commands: §f/prommoadmin gui"));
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
            player = ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        AdminGUI.openMain(core, player);
        return 1;
    }

    /**
     * Reloads configuration first, then locale messages. The confirmation is a fixed string, not a
     * locale key.
     */
    private static int adminReload(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        core.getConfigManager().loadAll();
        core.getLocaleManager().load();
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §aConfiguration reloaded."));
        return 1;
    }

    private static int adminSetSpawn(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "admin.spawn.players-only");
            return 0;
        }
        // The spawn is stored as the admin's current level, block position (whole-block
        // coordinates) and yaw. Pitch is not passed.
        core.getWorldManager().setSpawn(player.serverLevel(), player.blockPosition(), player.getYRot());
        core.getLocaleManager().send(player, "admin.spawn.set");
        return 1;
    }

    private static int adminCreateWorld(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Runtime world creation is not supported on NeoForge; dimensions must be defined via datapack.
        // Inform the admin of this limitation.
        core.getLocaleManager().send(ctx.getSource(), "admin.world.create-failed");
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §eLaufzeit-Weltenerstellung wird in NeoForge nicht unterstützt. Dimensionen müssen per Datapack definiert werden."));
        return 1;
    }

    private static int adminWorldList(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        core.getLocaleManager().send(ctx.getSource(), "admin.world.list-header");
        // Sends one entry per loaded level. The dimension id string, e.g. "minecraft:overworld",
        // is the key for the world manager's type and era lookups. "players" is the number of
        // players currently in that level.
        for (ServerLevel level : core.getWorldManager().getLoadedLevels()) {
            String name = level.dimension().location().toString();
            core.getLocaleManager().send(ctx.getSource(), "admin.world.list-entry",
                    "name", name,
                    "type", core.getWorldManager().getWorldType(name).name(),
                    "era", core.getWorldManager().getWorldEra(name).name(),
                    "players", String.valueOf(level.players().size()));
        }
        return 1;
    }

    private static int adminWorldTp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        // StringArgumentType.string() accepts quoted text. Dimension ids contain a colon, which
        // Brigadier does not allow in unquoted strings, so they must be typed in quotes, e.g.
        // "minecraft:the_nether".
        String dim = StringArgumentType.getString(ctx, "dim");
        // A null level means the id did not resolve. The admin gets "admin.world.not-found" with
        // the typed id, and the result is 0.
        ServerLevel level = core.getWorldManager().getLevel(dim);
        if (level == null) {
            core.getLocaleManager().send(player, "admin.world.not-found", "name", dim);
            return 0;
        }
        // Teleports to the target level's shared spawn, centred on the block by adding 0.5. Spawn
        // (100, 64, -20) becomes (100.5, 64, -19.5). The player's yaw and pitch are kept.
        BlockPos spawn = level.getSharedSpawnPos();
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
        core.getLocaleManager().send(player, "admin.world.tp-success", "name", level.dimension().location().toString());
        return 1;
    }

    /**
     * Shared guard for the later handlers. It returns the player, or sends "player-only" and
     * returns null. Every caller must check for null and return 0 before using the result.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx, TormeTia core) {
        try {
            return ctx.getSource().getPlayerOrException();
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
        // Only the player is passed, so the teleport manager takes the home location from the
        // player's current state.
        core.getTeleportManager().setHome(player);
        core.getLocaleManager().send(player, "home.set");
        return 1;
    }

    private static int cmdHome(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // The boolean from teleportHome only selects the message. The command returns 1 either
        // way, so "no home set" still counts as a successful execution.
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
        // Same shape as /home. teleportBack returns false when there is no previous location to
        // return to, and the player then gets "back.none".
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
        // checkRtp is consulted before any search. A COOLDOWN reason maps to "rtp.cooldown" and
        // any other reason to "rtp.limit". Both messages show retryAfterSeconds formatted, e.g. 90
        // becomes "1m 30s". A denial returns 0, while a failed search still returns 1.
        TeleportManager.RtpGate gate = core.getTeleportManager().checkRtp(player.getUUID());
        if (!gate.allowed()) {
            String key = gate.reason() == TeleportManager.RtpDenyReason.COOLDOWN
                    ? "rtp.cooldown" : "rtp.limit";
            core.getLocaleManager().send(player, key, "time", formatDuration(gate.retryAfterSeconds()));
            return 0;
        }
        // "searching" is sent before randomTeleport is called. The success or failure message
        // follows once that call returns its result.
        core.getLocaleManager().send(player, "rtp.searching");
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
        String name = StringArgumentType.getString(ctx, "name");
        // The name is passed exactly as typed. Any false from warp, not just a missing name,
        // produces "warp.unknown".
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
        // Also works from the console, since no player is required. Names are joined with ", ",
        // and an empty set sends "warp.none" instead of an empty list.
        Set<String> names = core.getWarpManager().getWarpNames();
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
        // The warp is created from the admin's current position, read from the player object
        // passed to the manager.
        core.getWarpManager().setWarp(name, player);
        core.getLocaleManager().send(player, "warp.set", "name", name);
        return 1;
    }

    private static int cmdDelWarp(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Unlike setwarp, deleting needs no player, so the console can remove warps. A false from
        // deleteWarp reports the name as unknown.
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
            // getPlayer throws when the argument matches no online player or more than one. That
            // case becomes "tpa.not-found" and returns 0.
            target = EntityArgument.getPlayer(ctx, "target");
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(player, "tpa.not-found");
            return 0;
        }
        // Compares UUIDs so a player cannot send a request to themselves, including via a selector
        // that resolves to the sender.
        if (target.getUUID().equals(player.getUUID())) {
            core.getLocaleManager().send(player, "tpa.self");
            return 0;
        }
        // The request is stored in the TPA manager before either side is notified. /tpaccept and
        // /tpdeny later resolve it using the target player who runs them.
        core.getTpaManager().request(player, target);
        core.getLocaleManager().send(player, "tpa.sent", "player", target.getGameProfile().getName());
        core.getLocaleManager().send(target, "tpa.received", "player", player.getGameProfile().getName());
        return 1;
    }

    private static int cmdTpAccept(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        // accept returns false when this player has no pending request. That also covers a request
        // that has expired or was already handled, if the manager drops those.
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
        // Mirrors cmdTpAccept. Denying with nothing pending gives the same "tpa.no-request"
        // message.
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
        // Lists kits for any source, console included. Names are joined with ", ", and an empty
        // set sends "kit.none".
        Set<String> names = core.getKitManager().getKitNames();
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
        // Maps each claim result to a message. Granted, already-claimed and cooldown messages show
        // the name in lower case, while the unknown-kit message echoes the name as typed. Any
        // other result value falls into the silent default branch and still returns 1.
        switch (core.getKitManager().claim(player, name)) {
            case GRANTED -> core.getLocaleManager().send(player, "kit.granted", "name", name.toLowerCase());
            case UNKNOWN_KIT -> core.getLocaleManager().send(player, "kit.unknown", "name", name);
            case ALREADY_CLAIMED -> core.getLocaleManager().send(player, "kit.already", "name", name.toLowerCase());
            case ON_COOLDOWN -> {
                // The remaining cooldown is not part of the claim result, so it is computed afresh
                // by looking up the kit by name again.
                long secs = core.getKitManager().cooldownRemaining(player,
                        core.getKitManager().getKit(name));
                core.getLocaleManager().send(player, "kit.cooldown",
                        "name", name.toLowerCase(), "time", formatDuration(secs));
            }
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
        // On success, the amount is formatted through the economy manager and the streak is shown
        // as a plain number. Otherwise secondsUntilNext is formatted, e.g. 5400 becomes "1h 30m".
        DailyRewardManager.ClaimResult result = core.getDailyRewardManager().claim(player);
        if (result.granted()) {
            core.getLocaleManager().send(player, "daily.claimed",
                    "amount", core.getEconomyManager().formatBalance(result.amount()),
                    "streak", String.valueOf(result.streak()));
        } else {
            core.getLocaleManager().send(player, "daily.cooldown",
                    "time", formatDuration(result.secondsUntilNext()));
        }
        return 1;
    }

    /**
     * Splits seconds into hours, minutes and remaining seconds, dropping zero parts and trimming
     * the trailing space. For example, 3725 gives "1h 2m" (seconds are hidden once h > 0), 3600
     * gives "1h", 60 gives "1m" and 45 gives "45s". Zero or negative input returns "0s" because
     * the builder would otherwise be empty.
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        // Seconds are only shown for durations under an hour.
        if (s > 0 && h == 0) sb.append(s).append("s");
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

    /**
     * Bare "/top" defaults to the LEVEL board. The "level", "money" and "kills" sub-literals call
     * cmdTopCategory directly with their own category.
     */
    private static int cmdTop(CommandContext<CommandSourceStack> ctx) {
        return cmdTopCategory(ctx, LeaderboardManager.Category.LEVEL);
    }

    private static int cmdTopCategory(CommandContext<CommandSourceStack> ctx, LeaderboardManager.Category category) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player = requirePlayer(ctx, core);
        if (player == null) return 0;
        LeaderboardGUI.open(core, player, category);
        return 1;
    }

    /**
     * Runs the maintenance check first, so a kicked player triggers none of the data loading
     * below.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Maintenance mode check on player join
        if (core.getServerState().isMaintenanceMode() && !player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            // Disconnects with the localized "maintenance.kick" text. The return stops any loading
            // for this player.
            player.connection.disconnect(core.getLocaleManager().get("maintenance.kick"));
            return;
        }

        // The UUID is taken out here so the async task works from a plain value for its loads.
        UUID uuid = player.getUUID();

        // Loads happen off the tick thread; everything that mutates
        // player/world state then runs back on the main thread in a single hop.
        core.runAsync(() -> {
            core.getEconomyManager().loadAccountWallet(uuid);
            core.getPetManager().loadPets(uuid);
            core.getCosmeticManager().loadCosmetics(uuid);
            core.getPlayerStatsManager().load(uuid);
            core.getAchievementManager().load(uuid);

            // The character count is read on the async side and captured by the sync lambda. The
            // sync block can then decide which GUI to open without another lookup on the tick
            // thread.
            int characterCount = core.getCharacterManager().getCharacterCount(uuid);

            core.runSync(() -> {
                // The player may have disconnected while the loads were running.
                if (!player.connection.isAcceptingMessages()) return;

                // These calls run only after every async load above has finished, because the
                // runSync task is queued from inside the async task.
                core.getSurvivalManager().initPlayer(player);
                core.getQuestManager().ensureAssigned(player);
                core.getAchievementManager().checkAll(player);

                // With no characters, the welcome message and era selection appear only if
                // creation is allowed, and otherwise nothing opens. With one or more characters,
                // selection opens instead. Both GUIs are delayed 10 ticks, half the 40-tick
                // (2-second) delay used below.
                if (characterCount == 0) {
                    if (core.getCharacterManager().canCreateCharacter(uuid)) {
                        core.getLocaleManager().send(player, "character.welcome");
                        core.getScheduler().runLater(() -> CharacterGUI.openEraSelect(core, player), 10L);
                    }
                } else {
                    core.getLocaleManager().send(player, "character.select-prompt");
                    core.getScheduler().runLater(() -> CharacterSelectGUI.open(core, player), 10L);
                }

                core.getTitleManager().onJoin(player);
                core.getMuteManager().applyMuteState(player);

                // Daily reward hint
                core.getScheduler().runLater(() -> {
                    // Availability is checked when the delayed task fires, 40 ticks after this
                    // point, not at the moment of login.
                    if (core.getDailyRewardManager().isAvailable(player)) {
                        core.getLocaleManager().send(player, "daily.available");
                    }
                }, 40L); // 2 seconds after join
            });
        });
    }

    /**
     * Cleans up in a fixed order. The active character is fetched and its state captured from the
     * player before unloadCharacter runs, so current progress is written into it first. Skill,
     * profession and ability data are keyed by the character id, so they are unloaded only when a
     * character was active.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getUUID();

        // Capture the active character's state, then unload its data.
        GameCharacter character = core.getCharacterManager().getActiveCharacter(uuid);
        if (character != null) {
            core.getCharacterManager().capturePlayerState(player, character);
            core.getCharacterManager().unloadCharacter(uuid);
            core.getSkillManager().unloadSkills(character.getId());
            core.getProfessionManager().unloadProfessions(character.getId());
            core.getAbilityProgressionManager().unloadAbilities(character.getId());
        }
        // These removals are keyed by the account UUID and run whether or not a character was
        // active.
        core.getSurvivalManager().removePlayer(uuid);
        core.getScoreboardManager().removePlayer(uuid);
        core.getProfessionBossBar().removePlayer(uuid);
        // Bonus removal takes the player object rather than the UUID, so it must run here while
        // the player is still available.
        core.getSkillBonusManager().removeBonuses(player);
        core.getParticleEffect().removeEffect(uuid);
        core.getCosmeticManager().unloadCosmetics(uuid);
        core.getHatManager().removeHat(uuid);
        core.getQuestManager().unload(uuid);
        core.getAchievementManager().unload(uuid);
        // Unload pets and stats off the tick thread.
        core.runAsync(() -> {
            core.getPetManager().unloadPets(uuid);
            core.getPlayerStatsManager().unload(uuid);
        });
        // Discard any in-progress character setup session for this player.
        CharacterGUI.cleanupSetup(uuid);
    }

    /**
     * Treats a right-click with an item as an ability trigger only when no block is targeted.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Only trigger when right-clicking into the air — block right-clicks (chests, doors,
        // crafting stations) must keep working.
        HitResult hit = player.pick(player.blockInteractionRange(), 0.0F, false);
        if (hit.getType() != HitResult.Type.MISS) return;

        // The event is cancelled only when an ability actually fired. Otherwise the held item's
        // normal right-click use goes ahead.
        if (core.getAbilityManager().tryUseAbility(player)) {
            event.setCanceled(true);
        }
    }

}
