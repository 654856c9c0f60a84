/*
 * Builds and holds every gameplay manager for one server run, and exposes them through a static
 * instance and getters. The constructor only resolves and creates the config/tormetia profile
 * folder. enable() then publishes the instance, binds the scheduler and creates the managers in
 * dependency order: config, then database and locale, then the managers that take them. It also
 * starts a once-per-second stack top-off timer and an optional auto-save timer. disable() clears
 * scoreboards and boss bars, saves the persistent managers, closes the database last and
 * unpublishes the instance, so calls go constructor, enable, disable.
 */
package de.tormetia;

import de.tormetia.bounty.BountyManager;
import de.tormetia.character.CharacterManager;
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
import de.tormetia.locale.LocaleManager;
import de.tormetia.mail.MailManager;
import de.tormetia.moderation.MuteManager;
import de.tormetia.pet.PetManager;
import de.tormetia.platform.AutoDoorManager;
import de.tormetia.platform.ServerScheduler;
import de.tormetia.platform.StackRefillListener;
import de.tormetia.profession.ProfessionBossBar;
import de.tormetia.profession.ProfessionManager;
import de.tormetia.scoreboard.ScoreboardManager;
import de.tormetia.season.SeasonManager;
import de.tormetia.skill.SkillBonusManager;
import de.tormetia.skill.SkillManager;
import de.tormetia.socket.SocketManager;
import de.tormetia.survival.DiseaseManager;
import de.tormetia.survival.SurvivalManager;
import de.tormetia.technology.TechnologyManager;
import de.tormetia.util.ChatInputManager;
import de.tormetia.world.WorldManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * TormeTia core facade: owns lifecycle and all managers.
 *
 * Platform concerns are injected:
 * - profile_dir -> {@link FMLPaths#CONFIGDIR}
 * - scheduler   -> {@link ServerScheduler} bound to the live {@link MinecraftServer}
 * - bundled resources -> classpath {@code /tormetia_defaults/}
 */
public final class TormeTia {

    /**
     * Static handle read through getInstance(). It is null before the first enable() and again
     * after disable().
     */
    private static TormeTia instance;

    /**
     * Used to bind the scheduler and to read the online player list on each call to
     * getOnlinePlayers().
     */
    private final MinecraftServer server;

    /**
     * A java.util.logging logger, distinct from the SLF4J logger the mod entrypoint uses.
     */
    private final Logger logger = Logger.getLogger("TormeTia");
    /**
     * Root for files written by saveResource. The constructor sets it to the tormetia folder
     * inside the loader's config directory.
     */
    private final File dataFolder;
    /**
     * Injected by the caller and bound to the server in enable(). Both timers started here and
     * runAsync/runSync go through it.
     */
    private final ServerScheduler scheduler;

    // --- Core ---
    private ConfigManager configManager;
    /**
     * Created right after config. It is closed last in disable(), after every save has run.
     */
    private DatabaseManager databaseManager;
    private LocaleManager localeManager;
    private EconomyManager economyManager;
    /**
     * Filled from config only, so it does not receive the database manager.
     */
    private XpMultiplierManager xpMultiplierManager;

    // --- Character & Skill system ---
    private CharacterManager characterManager;
    private SkillManager skillManager;
    private ProfessionManager professionManager;
    private AbilityProgressionManager abilityProgressionManager;
    private AbilityManager abilityManager;

    // --- Survival mechanics ---
    private SurvivalManager survivalManager;
    private DiseaseManager diseaseManager;

    // --- Social ---
    private PetManager petManager;
    private ScoreboardManager scoreboardManager;
    private BountyManager bountyManager;
    private MailManager mailManager;

    // --- Cosmetics ---
    private CosmeticManager cosmeticManager;
    private ParticleEffect particleEffect;
    private HatManager hatManager;
    private TitleManager titleManager;

    // --- Combat ---
    private SocketManager socketManager;

    // --- Economy expansion ---
    private AuctionHouse auctionHouse;
    private ChestShopManager chestShopManager;

    // --- Utility ---
    private ChatInputManager chatInputManager;

    // --- New systems ---
    private CityManager cityManager;
    private TechnologyManager technologyManager;
    private SeasonManager seasonManager;
    private MuteManager muteManager;
    private ServerState serverState;

    // --- Platform runtime ---
    private SkillBonusManager skillBonusManager;
    private ProfessionBossBar professionBossBar;
    private AutoDoorManager autoDoorManager;

    // --- World management ---
    private WorldManager worldManager;

    /**
     * No managers are created here, so every manager getter returns null until enable() runs.
     * mkdirs also creates any missing parent folders.
     */
    public TormeTia(MinecraftServer server, ServerScheduler scheduler) {
        this.server = server;
        this.scheduler = scheduler;
        // config/tormetia/ — the mod profile directory
        this.dataFolder = FMLPaths.CONFIGDIR.get().resolve("tormetia").toFile();
        if (!this.dataFolder.exists()) {
            this.dataFolder.mkdirs();
        }
    }

    /**
     * Returns null outside the window between enable() and disable().
     */
    public static TormeTia getInstance() {
        return instance;
    }

    /**
     * The instance is published before the scheduler bind and before initManagers. Any
     * getInstance() call made while managers are being built therefore already sees this object.
     */
    public void enable() {
        instance = this;
        // Bind the scheduler to the live server so tasks drain on this lifecycle.
        scheduler.bind(server);
        logger.info("====================================");
        logger.info("  TormeTia - MMORPG Experience");
        logger.info("  Version: " + getVersion());
        logger.info("====================================");
        // If initManagers throws, the error is logged and the server keeps running. Managers built
        // before the failure stay set and later ones stay null, while instance remains published.
        try {
            initManagers();
            logger.info("TormeTia has been enabled successfully!");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to enable TormeTia!", e);
        }
    }

    /**
     * Every manager is null-checked because enable() may never have run or may have stopped
     * partway through initManagers. Only the listed managers are saved here.
     */
    public void disable() {
        if (scoreboardManager != null) scoreboardManager.removeAll();
        if (professionBossBar != null) professionBossBar.removeAll();
        if (characterManager != null) characterManager.saveAll();
        if (economyManager != null) economyManager.saveAll();
        if (cityManager != null) cityManager.saveAll();
        if (chestShopManager != null) chestShopManager.saveAll();
        if (technologyManager != null) technologyManager.saveAll();
        if (seasonManager != null) seasonManager.saveAll();
        // The database is closed after all saveAll calls, so those saves still have an open
        // database.
        if (databaseManager != null) databaseManager.close();
        logger.info("TormeTia has been disabled.");
        // After this, getInstance() returns null again.
        instance = null;
    }

    /**
     * The order follows the constructor arguments. Config comes first because most managers take
     * configManager, and the database is initialized before any manager that receives
     * databaseManager.
     */
    private void initManagers() {
        // Initialize config first
        configManager = new ConfigManager(this);
        // Configuration is loaded before anything reads it, including the auto-save interval used
        // at the end of this method.
        configManager.loadAll();

        // Initialize database
        databaseManager = new DatabaseManager(this, configManager);
        // initialize() runs before the database-backed managers below are constructed.
        databaseManager.initialize();

        // Initialize locale manager
        localeManager = new LocaleManager(this, configManager);
        localeManager.load();

        // Initialize economy (depends on database)
        economyManager = new EconomyManager(this, configManager, databaseManager);

        // Initialize XP multipliers (config-driven, no DB)
        xpMultiplierManager = new XpMultiplierManager();
        // Multipliers are read once here; nothing in this class reloads them.
        xpMultiplierManager.loadFromConfig(configManager);

        // Initialize core character & skill system (depends on database)
        characterManager = new CharacterManager(this, databaseManager, configManager);
        skillManager = new SkillManager(this, configManager, databaseManager);
        professionManager = new ProfessionManager(this, configManager, databaseManager);
        abilityProgressionManager = new AbilityProgressionManager(this, databaseManager);
        // Unlike its neighbours, the ability manager gets only the core and no config or database.
        abilityManager = new AbilityManager(this);

        // Initialize survival mechanics
        survivalManager = new SurvivalManager(this, configManager);
        diseaseManager = new DiseaseManager(this);

        // Initialize social systems (depend on database)
        petManager = new PetManager(this, databaseManager);
        // The scoreboard manager is among the first things disable() clears, before any data is
        // saved.
        scoreboardManager = new ScoreboardManager(this);
        bountyManager = new BountyManager(this, databaseManager);
        mailManager = new MailManager(this, databaseManager);

        // Initialize cosmetic systems
        cosmeticManager = new CosmeticManager(this, databaseManager);
        particleEffect = new ParticleEffect(this);
        hatManager = new HatManager(this);
        titleManager = new TitleManager(this);

        // Initialize combat systems
        socketManager = new SocketManager(this, configManager);

        // Initialize chat input manager
        chatInputManager = new ChatInputManager();

        // Initialize auction house (depends on database)
        auctionHouse = new AuctionHouse(this, databaseManager);
        // Initialize chest shop (depends on database)
        chestShopManager = new ChestShopManager(this, databaseManager);

        // Initialize new systems (database-backed)
        cityManager = new CityManager(this, configManager, databaseManager);
        technologyManager = new TechnologyManager(this, configManager, databaseManager);
        seasonManager = new SeasonManager(this, configManager, databaseManager);

        // Initialize moderation + persistent server state
        muteManager = new MuteManager(this, databaseManager);
        // Server state receives only the database manager, not the core.
        serverState = new ServerState(databaseManager);

        // World management
        worldManager = new WorldManager(this, configManager);

        // --- Platform-side runtime ---
        skillBonusManager = new SkillBonusManager(this);
        // The profession boss bar is cleared in disable() together with the scoreboards.
        professionBossBar = new ProfessionBossBar(this);
        autoDoorManager = new AutoDoorManager(this);

        // Top off stacks for every online player once per second.
        scheduler.runTimer(() -> {
            for (ServerPlayer p : getOnlinePlayers()) {
                StackRefillListener.topOff(p);
            }
        }, 20L, 20L);

        // Automatic data persistence
        startAutoSave();
    }

    /**
     * Periodically saves characters and the economy at the configured interval.
     * The economy save runs on an async task.
     */
    private void startAutoSave() {
        // The configured interval is in minutes.
        int minutes = configManager.getAutoSaveIntervalMinutes();
        // Zero or a negative value turns auto-save off: no timer is created and nothing is logged.
        if (minutes <= 0) return;
        // The 60L literal forces long arithmetic. For example, 5 minutes gives 5 * 60 * 20 = 6000
        // ticks.
        long ticks = minutes * 60L * 20L;
        // The delay equals the period, so the first auto-save happens one full interval after
        // enable(), not immediately.
        scheduler.runTimer(() -> {
            // The null checks run on every timer fire, so a partially initialized core does not
            // throw here.
            if (characterManager != null) characterManager.saveAll();
            // Only the economy save is handed to runAsync; the character save above runs directly
            // in the timer task.
            runAsync(() -> { if (economyManager != null) economyManager.saveAll(); });
        }, ticks, ticks);
        logger.info("Auto-save enabled every " + minutes + " minute(s)");
    }

    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    /** The live server. */
    public MinecraftServer getServer() { return server; }
    public ServerScheduler getScheduler() { return scheduler; }
    /** Connected players. */
    public Collection<ServerPlayer> getOnlinePlayers() { return server.getPlayerList().getPlayers(); }
    /**
     * Delegates to the injected scheduler.
     */
    public void runAsync(Runnable r) { scheduler.runAsync(r); }
    public void runSync(Runnable r) { scheduler.runSync(r); }
    /**
     * Fixed string, printed in the enable() banner.
     */
    public String getVersion() { return "1.0.0"; }

    /**
     * Copies a bundled default resource from the classpath ({@code /tormetia_defaults/})
     * into the profile directory.
     */
    public void saveResource(String resourcePath, boolean replace) {
        // The same relative path names both source and target. For example, sub/a.yml is read from
        // /tormetia_defaults/sub/a.yml and written to sub/a.yml inside the data folder.
        File out = new File(dataFolder, resourcePath);
        // An existing file is left untouched unless replace is true.
        if (out.exists() && !replace) return;
        File parent = out.getParentFile();
        // Parent folders are created before the classpath lookup, so they exist even when the
        // resource is missing.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = TormeTia.class.getResourceAsStream("/tormetia_defaults/" + resourcePath)) {
            // A null stream means the resource is not on the classpath. A warning is logged and
            // nothing is written.
            if (in == null) {
                logger.warning("Default resource not found: " + resourcePath);
                return;
            }
            // REPLACE_EXISTING is needed because, when replace is true, the target already exists
            // and a plain copy would fail.
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // I/O errors are logged as a warning and not rethrown, so callers cannot tell success
            // from failure.
            logger.warning("Could not save resource " + resourcePath + ": " + e.getMessage());
        }
    }

    public ConfigManager getConfigManager() { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public LocaleManager getLocaleManager() { return localeManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public XpMultiplierManager getXpMultiplierManager() { return xpMultiplierManager; }

    public CharacterManager getCharacterManager() { return characterManager; }
    public SkillManager getSkillManager() { return skillManager; }
    public ProfessionManager getProfessionManager() { return professionManager; }
    public AbilityProgressionManager getAbilityProgressionManager() { return abilityProgressionManager; }
    public AbilityManager getAbilityManager() { return abilityManager; }

    public PetManager getPetManager() { return petManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public BountyManager getBountyManager() { return bountyManager; }
    public MailManager getMailManager() { return mailManager; }

    public CosmeticManager getCosmeticManager() { return cosmeticManager; }
    public ParticleEffect getParticleEffect() { return particleEffect; }
    public HatManager getHatManager() { return hatManager; }
    public TitleManager getTitleManager() { return titleManager; }

    public SocketManager getSocketManager() { return socketManager; }

    public ChestShopManager getChestShopManager() { return chestShopManager; }
    public AuctionHouse getAuctionHouse() { return auctionHouse; }
    public ChatInputManager getChatInputManager() { return chatInputManager; }
    public CityManager getCityManager() { return cityManager; }
    public TechnologyManager getTechnologyManager() { return technologyManager; }
    public SeasonManager getSeasonManager() { return seasonManager; }
    public MuteManager getMuteManager() { return muteManager; }
    public WorldManager getWorldManager() { return worldManager; }
    public SkillBonusManager getSkillBonusManager() { return skillBonusManager; }
    public ProfessionBossBar getProfessionBossBar() { return professionBossBar; }
    public ServerState getServerState() { return serverState; }
    public SurvivalManager getSurvivalManager() { return survivalManager; }
    public DiseaseManager getDiseaseManager() { return diseaseManager; }

    /**
     * Dereferences configManager, so calling this before enable() throws a NullPointerException.
     */
    public YamlConfig getConfig() { return configManager.getMain(); }
}
