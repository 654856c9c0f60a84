// The console host: the server's part of the stand-in (no registry serves Minecraft or NeoForge). It builds the
// stand-in server, constructs TormeTiaMod as the NeoForge loader would, posts the server and player events, and
// reads one action a line from standard input, printing what the players are sent. The game directory is run/.
// It also starts the CurseForge stand-in, serving <game dir>/curseforge/, and on a first start points the mod's
// updater at it in config/tormetia/config.yml (the mod adds its other default keys itself).
package consolehost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import curseforge.CurseForgeStandIn;

import de.tormetia.TormeTia;
import de.tormetia.TormeTiaMod;
import de.tormetia.platform.ServerScheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.DisplaySlot;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ConsoleHost {
    private final MinecraftServer server;
    private final HttpServer curseForge;
    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<ServerPlayer, Component> titles = new LinkedHashMap<>();
    private final Map<ServerPlayer, String> shownMenus = new LinkedHashMap<>();
    private final Map<ServerPlayer, Map<String, ClientboundSetScorePacket>> sidebars = new LinkedHashMap<>();
    private final Map<ServerPlayer, String> shownSidebars = new LinkedHashMap<>();
    private ServerPlayer actor;
    private final java.util.concurrent.ThreadPoolExecutor asyncPool;

    /** Boots the server in {@code gameDir}; the CurseForge stand-in listens on {@code curseForgePort} (0: any). */
    public ConsoleHost(Path gameDir, int curseForgePort, PrintStream out) throws IOException {
        this.out = out;
        FMLPaths.loadAbsolutePaths(gameDir);
        Files.createDirectories(gameDir.resolve("curseforge"));
        curseForge = CurseForgeStandIn.start(curseForgePort, gameDir.resolve("curseforge"));
        Path config = gameDir.resolve("config/tormetia/config.yml");
        if (!Files.exists(config)) {
            String base = "http://127.0.0.1:" + curseForge.getAddress().getPort();
            Files.createDirectories(config.getParent());
            Files.writeString(config, "updater:\n  curseforge:\n    widget-url: " + base + "/minecraft/mc-mods/\n"
                    + "    download-url: " + base + "/api/v1/mods/%d/files/%d/download\n"
                    + "    cdn-url: " + base + "/files/%d/%d/%s\n");
        }
        server = new MinecraftServer();
        new TormeTiaMod(BusBuilder.builder().build());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (TormeTia.getInstance() == null) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            curseForge.stop(0);
            throw new IllegalStateException("TormeTia failed to start (the log above says why).");
        }
        asyncPool = asyncPool(TormeTia.getInstance().getScheduler());
        settle();
        flush();
    }

    public MinecraftServer server() { return server; }
    public HttpServer curseForge() { return curseForge; }

    public static void main(String[] args) throws Exception {
        ConsoleHost host;
        try {
            host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run"), 8765, System.out);
        } catch (IllegalStateException e) {
            System.out.println(e.getMessage());
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!host.run(line.trim())) return;
        }
        host.stop();
    }

    /** Runs one action and prints what it caused; false after {@code stop}. */
    public boolean run(String line) {
        String[] a = line.split(" ");
        try {
            if (a[0].equals("stop")) {
                stop();
                return false;
            }
            if (a[0].equals("tick")) {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            } else {
                act(a, line);
                tick();
            }
        } catch (RuntimeException e) {
            out.println("(error: " + e + ")");
        }
        flush();
        return true;
    }

    private void act(String[] a, String line) {
        if (a[0].equals("join")) {
            join(a[1], a.length > 2 && a[2].equals("op"));
            return;
        }
        if (a[0].equals("as")) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(a[1]);
            if (p == null) out.println("(" + a[1] + " is not online)");
            else actor = p;
            return;
        }
        ServerPlayer p = actor;
        if (p == null || p.hasDisconnected() || !server.getPlayerList().getPlayers().contains(p)) {
            // Nobody acts: a command is typed into the server console.
            if (line.startsWith("/")) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            else out.println("(nobody is acting: join or as NAME first)");
            return;
        }
        ServerLevel level = p.serverLevel();
        switch (a[0]) {
            case "leave" -> server.getPlayerList().remove(p);
            case "chat" -> {
                String text = line.substring(5);
                if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text, Component.literal(text))).isCanceled()) {
                    // The broadcast always carries the text as typed. A listener that changes the
                    // event's message without cancelling it has no effect here, whereas NeoForge's
                    // own chat handling broadcasts the message the event ends up with.
                    server.getPlayerList().broadcastSystemMessage(Component.literal("<" + p.getScoreboardName() + "> " + text), false);
                }
            }
            case "click" -> {
                if (p.containerMenu == p.inventoryMenu) out.println("(no menu open)");
                else p.containerMenu.clicked(Integer.parseInt(a[1]), a.length > 2 && a[2].equals("right") ? 1 : 0,
                        a.length > 2 && a[2].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
            }
            case "close" -> p.doCloseContainer();
            case "hold" -> p.getInventory().setItem(p.getInventory().selected, stack(a));
            case "offhand" -> p.getInventory().offhand.set(0, stack(a));
            case "tp" -> {
                ServerLevel target = a.length > 4 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[4]))) : level;
                if (target == null) out.println("(no dimension " + a[4] + ")");
                else p.teleportTo(target, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), p.getYRot(), p.getXRot());
            }
            case "place" -> place(p, level, a);
            case "break" -> {
                BlockPos pos = pos(a, 1);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) out.println("(nothing to break there)");
                else if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, pos, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()
                        && !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p)).isCanceled()) {
                    // The block is only removed: nothing drops, even for a player who is not in
                    // creative mode. In vanilla, breaking a block in survival drops its items.
                    level.removeBlock(pos, false);
                }
            }
            case "useblock" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos(a, 1)));
            case "hitblock" -> {
                for (PlayerInteractEvent.LeftClickBlock.Action action : List.of(PlayerInteractEvent.LeftClickBlock.Action.START, PlayerInteractEvent.LeftClickBlock.Action.ABORT))
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(p, pos(a, 1), action));
            }
            case "useitem" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
            case "eat" -> eat(p);
            case "fish" -> {
                // Each catch is exactly one cod, put straight into the inventory. The game instead
                // draws the catch from the fishing loot table and sends it to the player as item
                // entities.
                List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Items.COD)));
                if (!NeoForge.EVENT_BUS.post(new ItemFishedEvent(p, drops)).isCanceled()) drops.forEach(d -> p.getInventory().placeItemBackInInventory(d));
            }
            case "attack" -> {
                ServerPlayer target = server.getPlayerList().getPlayerByName(a[1]);
                if (target == null) out.println("(" + a[1] + " is not online)");
                else if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, target)).isCanceled()) {
                    target.hurt(p.damageSources().playerAttack(p), Float.parseFloat(a[2]));
                }
            }
            case "inv" -> {
                Inventory inv = p.getInventory();
                out.println("[inv " + p.getScoreboardName() + "] health " + p.getHealth() + "/" + p.getMaxHealth()
                        + " at " + level.dimension().location() + " " + p.blockPosition().getX() + " " + p.blockPosition().getY() + " " + p.blockPosition().getZ());
                for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) out.println("  slot " + i + ": " + describe(inv.getItem(i)));
            }
            default -> {
                if (line.startsWith("/")) server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
                else out.println("(unknown action: " + a[0] + ")");
            }
        }
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            out.println("(" + name + " is online already)");
            return;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        players.put(name, player);
        if (server.getPlayerList().placeNewPlayer(player)) actor = player;
    }

    /** Places a block as a player does; a held item of that block is used up. A crop may be given grown: wheat[age=7]. */
    private void place(ServerPlayer p, ServerLevel level, String[] a) {
        String[] id = a[1].split("\\[age=|]");
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id[0]));
        BlockPos pos = pos(a, 2);
        if (block == Blocks.AIR) {
            out.println("(unknown block " + a[1] + ")");
            return;
        }
        BlockState state = id.length > 1 && block instanceof CropBlock
                ? block.defaultBlockState().setValue(CropBlock.AGE, Integer.parseInt(id[1])) : block.defaultBlockState();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, level.getBlockState(pos.below()), p)).isCanceled()) return;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        ItemStack held = p.getMainHandItem();
        block.setPlacedBy(level, pos, state, p, held);
        if (held.is(block.asItem()) && !p.isCreative()) held.shrink(1);
    }

    /** Eating or drinking the held item to the end. */
    private void eat(ServerPlayer p) {
        ItemStack held = p.getMainHandItem();
        boolean drink = held.is(Items.POTION) || held.is(Items.MILK_BUCKET);
        if (held.getItem().getNutrition() <= 0 && !drink) {
            out.println("(" + BuiltInRegistries.ITEM.getKey(held.getItem()) + " is not food)");
            return;
        }
        ItemStack used = held.copy();
        // Only the item's nutrition reaches the food data. Vanilla eating also adds saturation and
        // applies the food's effects, and this host never runs a use duration: the finish event
        // gets 0 remaining ticks.
        p.getFoodData().eat(held.getItem().getNutrition());
        if (!p.isCreative()) held.shrink(1);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(p, used, 0, held));
    }

    /** An item stack; a tool or weapon may be given worn: iron_sword[damage=100]. */
    private ItemStack stack(String[] a) {
        String[] id = a[1].split("\\[damage=|]");
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id[0]));
        if (item == Items.AIR) throw new IllegalArgumentException("unknown item " + a[1]);
        ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
        if (id.length > 1) stack.setDamageValue(Integer.parseInt(id[1]));
        return stack;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private void tick() {
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        settle();
    }

    /**
     * Lets the mod's background work and what it hands back to the server thread finish, so that the same input
     * gives the same output: until the async workers are idle twice in a row and no task is queued.
     */
    private void settle() {
        for (int idle = 0; idle < 2;) {
            boolean ran = server.runAllTasks();
            idle = !ran && workersIdle() ? idle + 1 : 0;
            if (idle < 2) sleep();
        }
    }

    private boolean workersIdle() {
        return asyncPool.getQueue().isEmpty() && asyncPool.getActiveCount() == 0;
    }

    /** The scheduler's worker pool (a private field of the mod's scheduler: the host only watches it). */
    private static java.util.concurrent.ThreadPoolExecutor asyncPool(ServerScheduler scheduler) {
        try {
            java.lang.reflect.Field field = ServerScheduler.class.getDeclaredField("asyncPool");
            field.setAccessible(true);
            return (java.util.concurrent.ThreadPoolExecutor) field.get(scheduler);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Prints what the console and each player were sent, changed blocks, and each menu that opened or changed. */
    private void flush() {
        for (String line : server.takeConsoleOutput().split("\n")) if (!line.isEmpty()) out.println("[console] " + line);
        for (ServerLevel level : server.getAllLevels()) {
            List<BlockPos> changed = level.takeChangedBlocks();
            for (int i = 0; i < changed.size() && i < 8; i++) {
                BlockPos pos = changed.get(i);
                out.println("[block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "] " + level.getBlockState(pos));
            }
            if (changed.size() > 8) out.println("[block] … " + (changed.size() - 8) + " more in " + level.dimension().location());
        }
        for (ServerPlayer p : players.values()) {
            String name = p.getScoreboardName();
            for (Packet<?> packet : p.connection.takeSent()) {
                if (packet instanceof ClientboundSystemChatPacket chat) {
                    out.println((chat.overlay() ? "[actionbar " : "[to ") + name + "] " + chat.content().getString());
                } else if (packet instanceof ClientboundDisconnectPacket kick) {
                    out.println("[kick " + name + "] " + kick.reason().getString().replace("\n", " | "));
                } else if (packet instanceof ClientboundBossEventPacket bar) {
                    out.println("[bossbar " + name + "] " + (bar.name() == null ? "removed" : bar.name().getString()));
                } else if (packet instanceof ClientboundOpenScreenPacket open) {
                    titles.put(p, open.title());
                } else if (packet instanceof ClientboundSetDisplayObjectivePacket display && display.slot() == DisplaySlot.SIDEBAR) {
                    sidebars.put(p, new LinkedHashMap<>());
                } else if (packet instanceof ClientboundSetScorePacket score && sidebars.containsKey(p)) {
                    sidebars.get(p).put(score.owner(), score);
                } else if (packet instanceof ClientboundResetScorePacket reset && sidebars.containsKey(p)) {
                    sidebars.get(p).remove(reset.owner());
                } else if (packet instanceof ClientboundSetObjectivePacket obj && obj.method() == ClientboundSetObjectivePacket.METHOD_REMOVE) {
                    sidebars.remove(p);
                }
            }
            String sidebar = sidebars.containsKey(p) ? sidebars.get(p).values().stream().sorted((x, y) -> y.score() - x.score())
                    .map(x -> x.display().map(Component::getString).orElse(x.owner())).collect(java.util.stream.Collectors.joining(" | ")) : "";
            if (!sidebar.equals(shownSidebars.getOrDefault(p, ""))) {
                out.println("[sidebar " + name + "] " + (sidebar.isEmpty() ? "removed" : sidebar));
                shownSidebars.put(p, sidebar);
            }
            String menu = menu(p);
            if (!menu.equals(shownMenus.getOrDefault(p, ""))) {
                out.print(menu.isEmpty() ? "[menu " + name + "] closed\n" : menu);
                shownMenus.put(p, menu);
            }
        }
    }

    private String menu(ServerPlayer p) {
        if (p.containerMenu == p.inventoryMenu || p.hasDisconnected() || !server.getPlayerList().getPlayers().contains(p)) return "";
        StringBuilder sb = new StringBuilder("[menu " + p.getScoreboardName() + "] " + titles.get(p).getString() + "\n");
        for (Slot slot : p.containerMenu.slots) {
            if (slot.container != p.getInventory() && slot.hasItem()) sb.append("  slot ").append(slot.index).append(": ").append(describe(slot.getItem())).append('\n');
        }
        return sb.toString();
    }

    private static String describe(ItemStack stack) {
        StringBuilder sb = new StringBuilder(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())
                .append(" x").append(stack.getCount()).append(" \"").append(stack.getHoverName().getString()).append('"');
        for (Component line : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) sb.append(" | ").append(line.getString());
        if (stack.getDamageValue() > 0) sb.append(" (damage ").append(stack.getDamageValue()).append(')');
        return sb.toString();
    }

    /** Stops the server as it does at the end: the stopping event, then everyone leaves. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(p);
        flush();
        curseForge.stop(0);
    }
}
