/*
 * Registers the player hub command, its short alias and the operator-only admin command tree, and
 * handles player login, logout and right-click-item events. Every handler first fetches the shared
 * TormeTia instance and does nothing when it is null. Command handlers return 1 on success and 0
 * when nothing was done, and send their messages through the locale manager. Login loads
 * per-player data on a worker thread, then applies it and opens a character GUI back on the server
 * thread. Logout saves the active character's state and releases the per-player and per-character
 * data the managers hold.
 */
package de.tormetia.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.tormetia.TormeTia;
import de.tormetia.character.GameCharacter;
import de.tormetia.gui.AdminGUI;
import de.tormetia.gui.CharacterGUI;
import de.tormetia.gui.CharacterSelectGUI;
import de.tormetia.gui.MainMenu;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Reacts to NeoForge events: commands, player join/quit, interactions.
 */
public final class ModEvents {

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Both literals run the same handler, so the short alias opens the same hub menu.
        dispatcher.register(Commands.literal("tormetia").executes(ModEvents::openHub));
        dispatcher.register(Commands.literal("pm").executes(ModEvents::openHub));

        // The permission check sits on the root literal, so it gates every subcommand, including
        // any that AdminCommands.append adds; with no argument the tree prints the info text.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("prommoadmin")
                .requires(src -> src.hasPermission(2))
                .executes(ModEvents::adminInfo)
                .then(Commands.literal("version").executes(ModEvents::adminVersion))
                .then(Commands.literal("info").executes(ModEvents::adminInfo))
                .then(Commands.literal("reload").executes(ModEvents::adminReload))
                .then(Commands.literal("setspawn").executes(ModEvents::adminSetSpawn))
                .then(Commands.literal("createworld")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .then(Commands.argument("era", StringArgumentType.word())
                                                .executes(ModEvents::adminCreateWorld)))))
                .then(Commands.literal("world")
                        .then(Commands.literal("list").executes(ModEvents::adminWorldList))
                        .then(Commands.literal("tp")
                                .then(Commands.argument("dim", StringArgumentType.string()).executes(ModEvents::adminWorldTp))))
                .then(Commands.literal("gui").executes(ModEvents::adminGui));
        // Extra subcommands must be appended before register, because register builds the command
        // node from the builder at that moment and later additions to the builder would not reach
        // the dispatcher.
        AdminCommands.append(admin);
        dispatcher.register(admin);
    }

    /**
     * Opens the main menu for the calling player; from the console or a command block
     * getPlayerOrException throws, and the player-only message goes back to that source instead.
     */
    private static int openHub(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        ServerPlayer player;
        try {
            player = ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            core.getLocaleManager().send(ctx.getSource(), "player-only");
            return 0;
        }
        MainMenu.open(core, player);
        return 1;
    }

    private static int adminVersion(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        // Falls back to "?" when the core is not available, so the version command still answers.
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §7Version §f"
                + (core != null ? core.getVersion() : "?") + " §7(NeoForge)"));
        return 1;
    }

    private static int adminInfo(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §7Admin commands: §f/prommoadmin version|info|reload"));
        return 1;
    }

    /**
     * Same player-only guard as openHub, then opens the admin main GUI.
     */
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

    private static int adminReload(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Configuration is reloaded before locales, and the confirmation is sent as a fixed string
        // rather than a locale key.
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
        // Stores the caller's level, block position and yaw; pitch is not passed.
        core.getWorldManager().setSpawn(player.serverLevel(), player.blockPosition(), player.getYRot());
        core.getLocaleManager().send(player, "admin.spawn.set");
        return 1;
    }

    private static int adminCreateWorld(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        // Creates nothing: the name, type and era arguments are parsed by the command tree but
        // never read here, and the source gets the failure key plus a fixed explanation, yet the
        // command still returns 1.
        core.getLocaleManager().send(ctx.getSource(), "admin.world.create-failed");
        ctx.getSource().sendSystemMessage(Text.parse("§6[TormeTia] §eLaufzeit-Weltenerstellung wird in NeoForge nicht unterstützt. Dimensionen müssen per Datapack definiert werden."));
        return 1;
    }

    private static int adminWorldList(CommandContext<CommandSourceStack> ctx) {
        TormeTia core = TormeTia.getInstance();
        if (core == null) return 0;
        core.getLocaleManager().send(ctx.getSource(), "admin.world.list-header");
        // One entry per loaded level, keyed by its full dimension id such as minecraft:overworld;
        // that same id is the lookup key for world type and era, whose name() is shown.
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
        // The dim argument accepts a bare word or a quoted string; because Brigadier does not
        // allow a colon in unquoted words, namespaced ids must be quoted, e.g.
        // "minecraft:the_nether".
        String dim = StringArgumentType.getString(ctx, "dim");
        ServerLevel level = core.getWorldManager().getLevel(dim);
        if (level == null) {
            core.getLocaleManager().send(player, "admin.world.not-found", "name", dim);
            return 0;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        // Adding 0.5 to X and Z puts the player in the centre of the spawn block column rather
        // than on its corner; current yaw and pitch are kept.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        core.getLocaleManager().send(player, "admin.world.tp-success", "name", level.dimension().location().toString());
        return 1;
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        TormeTia core = TormeTia.getInstance();
        // The pattern match skips any non-server player instance and binds the server player for
        // the rest of the handler.
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();
        // Loads run off the server thread, then the results are applied on the server thread.
        core.runAsync(() -> {
            core.getEconomyManager().loadAccountWallet(uuid);
            core.getPetManager().loadPets(uuid);
            core.getCosmeticManager().loadCosmetics(uuid);
            // The character count is read on the worker and captured by the sync lambda, so the
            // decision below uses the value as it was at load time.
            int characterCount = core.getCharacterManager().getCharacterCount(uuid);

            core.runSync(() -> {
                core.getSurvivalManager().initPlayer(player);
                core.getCosmeticManager().applyCosmeticsToPlayer(player);
                // New players with no character get a welcome and the era selection GUI ten ticks
                // later, but only if character creation is allowed; otherwise no GUI opens.
                // Players with characters get their active one applied when it loads, and the
                // select GUI opens either way.
                if (characterCount == 0) {
                    if (core.getCharacterManager().canCreateCharacter(uuid)) {
                        core.getLocaleManager().send(player, "character.welcome");
                        core.getScheduler().runLater(() -> CharacterGUI.openEraSelect(core, player), 10L);
                    }
                } else {
                    GameCharacter loaded = core.getCharacterManager().loadActiveCharacter(uuid);
                    if (loaded != null) {
                        core.getCharacterManager().loadAndApplyToPlayer(player, loaded);
                    }
                    core.getLocaleManager().send(player, "character.select-prompt");
                    core.getScheduler().runLater(() -> CharacterSelectGUI.open(core, player), 10L);
                }
                // Titles and mute state are applied on every login, whichever branch ran above.
                core.getTitleManager().onJoin(player);
                core.getMuteManager().applyMuteState(player);
            });
        });
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();
        // The active character is fetched before anything is unloaded; its state is captured
        // before unloadCharacter, and its id comes from this reference so skill, profession and
        // ability data can still be released afterwards.
        GameCharacter character = core.getCharacterManager().getActiveCharacter(uuid);
        if (character != null) {
            core.getCharacterManager().capturePlayerState(player, character);
            core.getCharacterManager().unloadCharacter(uuid);
            core.getSkillManager().unloadSkills(character.getId());
            core.getProfessionManager().unloadProfessions(character.getId());
            core.getAbilityProgressionManager().unloadAbilities(character.getId());
        }
        // These cleanups run whether or not a character was active, keyed by UUID except skill
        // bonuses, which take the player object.
        core.getSurvivalManager().removePlayer(uuid);
        core.getScoreboardManager().removePlayer(uuid);
        core.getProfessionBossBar().removePlayer(uuid);
        core.getSkillBonusManager().removeBonuses(player);
        core.getParticleEffect().removeEffect(uuid);
        core.getCosmeticManager().unloadCosmetics(uuid);
        core.getHatManager().removeHat(uuid);
        // Pet unloading is the one logout step sent to a worker thread; the lambda captures only
        // the UUID.
        core.runAsync(() -> core.getPetManager().unloadPets(uuid));
        CharacterGUI.cleanupSetup(uuid);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        TormeTia core = TormeTia.getInstance();
        if (core == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A used ability cancels the event so the held item's own right-click action does not also
        // fire.
        if (core.getAbilityManager().tryUseAbility(player)) {
            event.setCanceled(true);
        }
    }
}
