// Stand-in for Minecraft's ServerPlayer (no registry serves Minecraft): a connected player. Messages and menus go
// out as packets on its connection; death respawns it at the world spawn.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    public GameType gameMode() { return gameType; }

    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        getAbilities().instabuild = type == GameType.CREATIVE;
        return true;
    }

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    public boolean hasDisconnected() { return connection.isClosed(); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /**
     * Does nothing in this stub, unlike Minecraft, which sends the sound to this player's client.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** Closes the menu without telling the client (it closed it itself). */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Only changes the stored level and position here, while Minecraft also tells the client and
     * moves the player between the levels' entity lists.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this); }

    @Override
    protected void onDeath() {
        // Respawns at once here, unlike Minecraft, where the player stays dead until its client
        // asks to respawn.
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        getActiveEffects().clear();
        setAbsorptionAmount(0);
        setHealth(getMaxHealth());
        teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, overworld.getSharedSpawnAngle(), 0);
    }
}
