// Stand-in for Minecraft's MinecraftServer (no registry serves Minecraft): the three dimensions, the player list,
// operators, the scoreboard, the profile cache, the command dispatcher and the server thread's task queue.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Commands commands = new Commands();
    private final Set<UUID> ops = new HashSet<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final StringBuilder console = new StringBuilder();

    public MinecraftServer() {
        net.minecraft.core.registries.BuiltInRegistries.bootStrap();
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Commands getCommands() { return commands; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Operators have permission level 4, everyone else 0. */
    public int getProfilePermissions(GameProfile profile) { return ops.contains(profile.getId()) ? 4 : 0; }
    /**
     * Always grants level 4; Minecraft's op list keeps a level per operator.
     */
    public void op(GameProfile profile) { ops.add(profile.getId()); }

    /** Runs the task now on the server thread; from other threads it waits for the next {@link #runAllTasks}. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
            return;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs what other threads handed to the server thread; false when there was nothing. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = poll()) != null; ran = true) task.run();
        return ran;
    }

    private Runnable poll() {
        synchronized (tasks) {
            return tasks.poll();
        }
    }

    /** One server tick: disconnected players leave, effects count down. */
    public void tickServer() {
        // Levels are not ticked here, unlike Minecraft.
        for (var p : java.util.List.copyOf(playerList.getPlayers())) if (p.hasDisconnected()) playerList.remove(p);
        playerList.getPlayers().forEach(p -> p.tickEffects());
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null); }

    /** Console output, kept until the host takes it. */
    public synchronized void sendSystemMessage(Component message) { console.append(message.getString()).append('\n'); }

    public synchronized String takeConsoleOutput() {
        String out = console.toString();
        console.setLength(0);
        return out;
    }
}
