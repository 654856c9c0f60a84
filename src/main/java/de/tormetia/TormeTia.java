/*
 * Central core that owns one instance of every gameplay manager, builds them in dependency order
 * when the server starts, and saves and closes them when it stops. enable publishes the core as a
 * static singleton, binds the scheduler to the server and runs initManagers. initManagers loads
 * configuration, opens the database and then creates the remaining managers, most of which are
 * handed the config or database manager. It also schedules a per-second stack top-off for online
 * players and an optional periodic auto-save. disable reverses this: it clears UI, saves data held
 * by the managers, closes the database last and clears the singleton.
 */
package de.tormetia;

import de.tormetia.achievement.AchievementManager;
import de.tormetia.bounty.BountyManager;
import de.tormetia.character.CharacterManager;
import de.tormetia.character.GameCharacter;
import de.tormetia.city.CityManager;
import de.tormetia.combat.AbilityManager;
import de.tormetia.combat.AbilityProgressionManager;
import de.tormetia.config.ConfigManager;
import de.tormetia.config.ServerState;
import de.tormetia.config.XpMultiplierManager;
import de.tormetia.config.YamlConfig;
import de.tormetia.cosmetic.CosmeticManager;
import de.tormetia.cosmetic.HatManager;
import de.tormetia.cosmetic.ParticleEffect;
import de.tormetia.cosmetic.TitleManager;
import de.tormetia.database.DatabaseManager;
import de.tormetia.economy.AuctionHouse;
import de.tormetia.economy.EconomyManager;
import de.tormetia.economy.shop.ChestShopManager;
import de.tormetia.kit.KitManager;
import de.tormetia.leaderboard.LeaderboardManager;
import de.tormetia.locale.LocaleManager;
import de.tormetia.mail.MailManager;
import de.tormetia.moderation.MuteManager;
import de.tormetia.pet.PetManager;
import de.tormetia.platform.AutoDoorManager;
import de.tormetia.platform.ServerScheduler;
import de.tormetia.profession.ProfessionBossBar;
import de.tormetia.profession.ProfessionManager;
import de.tormetia.quest.QuestManager;
import de.tormetia.reward.DailyRewardManager;
import de.tormetia.scoreboard.ScoreboardManager;
import de.tormetia.season.SeasonManager;
import de.tormetia.skill.SkillBonusManager;
import de.tormetia.skill.SkillManager;
import de.tormetia.socket.SocketManager;
import de.tormetia.stats.PlayerStatsManager;
import de.tormetia.survival.DiseaseManager;
import de.tormetia.survival.SurvivalManager;
import de.tormetia.technology.TechnologyManager;
import de.tormetia.teleport.TeleportManager;
import de.tormetia.teleport.TpaManager;
import de.tormetia.teleport.WarpManager;
import de.tormetia.update.UpdaterManager;
import de.tormetia.util.ChatInputManager;
import de.tormetia.world.WorldManager;

import java.io.File;
import java.util.Collection;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class TormeTia {
    /**
     * Set by enable and cleared by disable or by a failed enable, so getInstance only returns a
     * core between a successful enable and the following disable.
     */
    private static TormeTia instance;

    private final MinecraftServer server;
    /**
     * java.util.logging logger named TormeTia, separate from the slf4j LOGGER of the mod entry
     * class.
     */
    private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("TormeTia");
    private final File dataFolder;
    /**
     * Supplied by the mod entry class and shared across server runs; this core binds it and adds
     * timers to it but never shuts it down.
     */
    private final ServerScheduler scheduler;

    /**
     * Each manager field stays null until initManagers assigns it in sequence; a failure midway
     * leaves the later ones null, which is why disable guards its calls.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private LocaleManager localeManager;
    private EconomyManager economyManager;
    private XpMultiplierManager xpMultiplierManager;
    private CharacterManager characterManager;
    private SkillManager skillManager;
    private ProfessionManager professionManager;
    private AbilityProgressionManager abilityProgressionManager;
    private AbilityManager abilityManager;
    private SurvivalManager survivalManager;
    private DiseaseManager diseaseManager;
    private PetManager petManager;
    private ScoreboardManager scoreboardManager;
    private BountyManager bountyManager;
    private MailManager mailManager;
    private CosmeticManager cosmeticManager;
    private ParticleEffect particleEffect;
    private HatManager hatManager;
    private TitleManager titleManager;
    private SocketManager socketManager;
    private AuctionHouse auctionHouse;
    private ChestShopManager chestShopManager;
    private ChatInputManager chatInputManager;
    private CityManager cityManager;
    private TechnologyManager technologyManager;
    private SeasonManager seasonManager;
    private MuteManager muteManager;
    private ServerState serverState;
    private SkillBonusManager skillBonusManager;
    private ProfessionBossBar professionBossBar;
    private AutoDoorManager autoDoorManager;
    private WorldManager worldManager;
    private TeleportManager teleportManager;
    private WarpManager warpManager;
    private TpaManager tpaManager;
    private KitManager kitManager;
    private DailyRewardManager dailyRewardManager;
    private PlayerStatsManager playerStatsManager;
    private AchievementManager achievementManager;
    private QuestManager questManager;
    private LeaderboardManager leaderboardManager;
    private UpdaterManager updaterManager;

    public TormeTia(MinecraftServer server, ServerScheduler scheduler) {
        this.server = server;
        this.scheduler = scheduler;
        // The data folder is the tormetia directory under the loader's config directory, created
        // up front so saveResource and the managers can write into it.
        this.dataFolder = FMLPaths.CONFIGDIR.get().resolve("tormetia").toFile();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    /**
     * Returns null before enable, after disable and after a failed enable.
     */
    public static TormeTia getInstance() {
        return instance;
    }

    public void enable() {
        // Published before the managers are built, so getInstance already returns this core while
        // initManagers runs.
        instance = this;
        // Bound before initManagers adds its timers to the scheduler.
        scheduler.bind(server);
        logger.info("====================================");
        logger.info("  TormeTia - MMORPG Experience");
        logger.info("  Version: " + getVersion());
        logger.info("====================================");
        try {
            // The catch keeps a failed start from propagating into server startup; the error is
            // logged and the core is left without a published singleton.
            initManagers();
            logger.info("TormeTia has been enabled successfully!");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Failed to enable TormeTia!", e);
            // Release the database if it was opened during the partial init.
            try { if (databaseManager != null) databaseManager.close(); }
            catch (Exception ce) { logger.log(java.util.logging.Level.WARNING, "Failed to close database after enable failure", ce); }
            instance = null;   // don't leave a half-initialized global behind
        }
    }

    public void disable() {
        // UI elements are removed first, while players are still connected; the data saves follow.
        if (scoreboardManager != null) scoreboardManager.removeAll();
        if (professionBossBar != null) professionBossBar.removeAll();
        if (characterManager != null) characterManager.saveAll();
        // A non-null petManager implies that characterManager, skillManager, professionManager and
        // abilityProgressionManager are non-null too, because initManagers assigns them earlier,
        // so they are used here without their own checks.
        if (petManager != null) {
            // The logout handler comes after this and finds no instance: save what it would.
            for (ServerPlayer player : getOnlinePlayers()) {
                GameCharacter character = characterManager.getActiveCharacter(player.getUUID());
                // Skill, profession and ability data is saved only for a player's active
                // character; a player with no active character gets only the pet save.
                if (character != null) {
                    skillManager.saveSkillsSync(character.getId());
                    professionManager.saveProfessionsSync(character.getId());
                    abilityProgressionManager.saveAbilitiesSync(character.getId());
                }
                petManager.savePets(player.getUUID());
            }
        }
        if (economyManager != null) economyManager.saveAll();
        if (cityManager != null) cityManager.saveAll();
        if (chestShopManager != null) chestShopManager.saveAll();
        if (technologyManager != null) technologyManager.saveAll();
        if (seasonManager != null) seasonManager.saveAll();
        if (playerStatsManager != null) playerStatsManager.saveAll();
        if (updaterManager != null) updaterManager.onDisable();
        // The database is closed only after every save above, so the managers that were built with
        // it can still write.
        if (databaseManager != null) databaseManager.close();
        logger.info("TormeTia has been disabled.");
        instance = null;
    }

    /**
     * Order matters: configuration is loaded first and the database initialized next, because most
     * later constructors take configManager or databaseManager as arguments.
     */
    private void initManagers() {
        configManager = new ConfigManager(this);
        configManager.loadAll();
        updaterManager = new UpdaterManager(this, UpdaterManager.Loader.NEOFORGE);
        // Started before the database is opened, so it is already running if database
        // initialization then fails; disable still calls onDisable on it because the field is
        // already set.
        updaterManager.start();

        databaseManager = new DatabaseManager(this, configManager);
        // If initialize throws, enable's catch closes the database and every manager after this
        // point stays null.
        databaseManager.initialize();

        localeManager = new LocaleManager(this, configManager);
        localeManager.load();

        economyManager = new EconomyManager(this, configManager, databaseManager);

        xpMultiplierManager = new XpMultiplierManager();
        xpMultiplierManager.loadFromConfig(configManager);

        characterManager = new CharacterManager(this, databaseManager, configManager);

        skillManager = new SkillManager(this, configManager, databaseManager);
        professionManager = new ProfessionManager(this, configManager, databaseManager);
        abilityProgressionManager = new AbilityProgressionManager(this, databaseManager);
        abilityManager = new AbilityManager(this);
        survivalManager = new SurvivalManager(this, configManager);
        diseaseManager = new DiseaseManager(this);
        petManager = new PetManager(this, databaseManager);
        scoreboardManager = new ScoreboardManager(this);
        bountyManager = new BountyManager(this, databaseManager);
        mailManager = new MailManager(this, databaseManager);
        cosmeticManager = new CosmeticManager(this, databaseManager);
        particleEffect = new ParticleEffect(this);
        hatManager = new HatManager(this);
        titleManager = new TitleManager(this);
        socketManager = new SocketManager(this, configManager);
        chatInputManager = new ChatInputManager();
        auctionHouse = new AuctionHouse(this, databaseManager);
        chestShopManager = new ChestShopManager(this, databaseManager);
        cityManager = new CityManager(this, configManager, databaseManager);
        technologyManager = new TechnologyManager(this, configManager, databaseManager);
        seasonManager = new SeasonManager(this, configManager, databaseManager);
        muteManager = new MuteManager(this, databaseManager);
        serverState = new ServerState(databaseManager);
        worldManager = new WorldManager(this, configManager);
        teleportManager = new TeleportManager(this, databaseManager);
        warpManager = new WarpManager(this, databaseManager);
        tpaManager = new TpaManager(this);
        kitManager = new KitManager(this, configManager, databaseManager);
        dailyRewardManager = new DailyRewardManager(this, configManager, databaseManager);
        playerStatsManager = new PlayerStatsManager(this, databaseManager);
        achievementManager = new AchievementManager(this, databaseManager);
        questManager = new QuestManager(this, databaseManager);
        leaderboardManager = new LeaderboardManager(this, databaseManager);
        skillBonusManager = new SkillBonusManager(this);
        professionBossBar = new ProfessionBossBar(this);
        autoDoorManager = new AutoDoorManager(this);

        // Top off every online player's stacks once a second.
        scheduler.runTimer(() -> {
            for (net.minecraft.server.level.ServerPlayer p : getOnlinePlayers()) {
                de.tormetia.platform.StackRefillListener.topOff(p);
            }
        }, 20L, 20L);

        // Scheduled last, so auto-save exists only when every manager above was built without an
        // exception.
        startAutoSave();
    }

    /** Saves characters and the economy every N minutes, as configured; 0 or less disables it. */
    private void startAutoSave() {
        int minutes = configManager.getAutoSaveIntervalMinutes();
        if (minutes <= 0) return;
        // The 60L forces long arithmetic; for example, 5 minutes gives 5 * 60 * 20 = 6000 ticks,
        // used for both the first delay and the period.
        long ticks = minutes * 60L * 20L;
        scheduler.runTimer(() -> {
            // Characters save on the server thread, the economy off it.
            if (characterManager != null) characterManager.saveAll();
            runAsync(() -> { if (economyManager != null) economyManager.saveAll(); });
        }, ticks, ticks);
        logger.info("Auto-save enabled every " + minutes + " minute(s)");
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerScheduler getScheduler() {
        return scheduler;
    }

    /** Players currently online, taken from the server's player list. */
    public Collection<ServerPlayer> getOnlinePlayers() {
        // The server's player list is read on each call, so the result reflects whoever is
        // connected at that moment.
        return server.getPlayerList().getPlayers();
    }

    /** Run {@code task} off the server thread. */
    public void runAsync(Runnable task) {
        // Both run helpers only forward to the shared scheduler, which decides the thread a task
        // lands on.
        scheduler.runAsync(task);
    }

    /** Run {@code task} on the server thread. */
    public void runSync(Runnable task) {
        scheduler.runSync(task);
    }

    public String getVersion() {
        // Fixed version string, logged in the enable banner.
        return "1.1.0";
    }

    /**
     * Copies a bundled default resource (from {@code /tormetia_defaults/} on the
     * classpath) into the data folder.
     *
     * @param name    relative path inside the default bundle
     * @param replace overwrite an existing file
     */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        // An existing file is kept unless replace is true.
        if (target.exists() && !replace) return;
        File parent = target.getParentFile();
        // Parent directories are created so nested names can be written; for sub/file.yml, the
        // source is /tormetia_defaults/sub/file.yml and the target is dataFolder/sub/file.yml.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (java.io.InputStream in = TormeTia.class.getResourceAsStream("/tormetia_defaults/" + name)) {
            if (in == null) {
                logger.warning("Default resource not found: " + name);
                return;
            }
            // REPLACE_EXISTING is needed for the replace == true case, because Files.copy
            // otherwise fails when the target already exists.
            java.nio.file.Files.copy(in, target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            // I/O errors are logged and swallowed, so the caller gets no signal that the copy
            // failed.
            logger.warning("Could not save resource " + name + ": " + e.getMessage());
        }
    }

    /**
     * The getters return the fields as they stand; each one is null until initManagers reaches its
     * assignment, and disable does not clear them.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public XpMultiplierManager getXpMultiplierManager() {
        return xpMultiplierManager;
    }

    public CharacterManager getCharacterManager() {
        return characterManager;
    }

    public SkillManager getSkillManager() {
        return skillManager;
    }

    public ProfessionManager getProfessionManager() {
        return professionManager;
    }

    public AbilityProgressionManager getAbilityProgressionManager() {
        return abilityProgressionManager;
    }

    public AbilityManager getAbilityManager() {
        return abilityManager;
    }

    public PetManager getPetManager() {
        return petManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public BountyManager getBountyManager() {
        return bountyManager;
    }

    public MailManager getMailManager() {
        return mailManager;
    }

    public CosmeticManager getCosmeticManager() {
        return cosmeticManager;
    }

    public ParticleEffect getParticleEffect() {
        return particleEffect;
    }

    public HatManager getHatManager() {
        return hatManager;
    }

    public TitleManager getTitleManager() {
        return titleManager;
    }

    public SocketManager getSocketManager() {
        return socketManager;
    }

    public ChestShopManager getChestShopManager() {
        return chestShopManager;
    }

    public AuctionHouse getAuctionHouse() {
        return auctionHouse;
    }

    public ChatInputManager getChatInputManager() {
        return chatInputManager;
    }

    public CityManager getCityManager() {
        return cityManager;
    }

    public TechnologyManager getTechnologyManager() {
        return technologyManager;
    }

    public SeasonManager getSeasonManager() {
        return seasonManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public TeleportManager getTeleportManager() {
        return teleportManager;
    }

    public WarpManager getWarpManager() {
        return warpManager;
    }

    public TpaManager getTpaManager() {
        return tpaManager;
    }

    public KitManager getKitManager() {
        return kitManager;
    }

    public DailyRewardManager getDailyRewardManager() {
        return dailyRewardManager;
    }

    public PlayerStatsManager getPlayerStatsManager() {
        return playerStatsManager;
    }

    public AchievementManager getAchievementManager() {
        return achievementManager;
    }

    public QuestManager getQuestManager() {
        return questManager;
    }

    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    public SkillBonusManager getSkillBonusManager() {
        return skillBonusManager;
    }

    public ProfessionBossBar getProfessionBossBar() {
        return professionBossBar;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public SurvivalManager getSurvivalManager() {
        return survivalManager;
    }

    public DiseaseManager getDiseaseManager() {
        return diseaseManager;
    }

    /** The main configuration. */
    public YamlConfig getConfig() {
        // Valid only once initManagers has built configManager and called loadAll on it.
        return configManager.getMain();
    }
}
