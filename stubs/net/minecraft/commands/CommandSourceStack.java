// Stand-in for Minecraft's CommandSourceStack (no registry serves Minecraft): who runs a command (a player, or the
// console with permission level 4) and where its answers go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds just a server and an optional player; unlike Minecraft's, it has no position, level,
 * permission level or silent flag.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }
    public String getTextName() { return player != null ? player.getGameProfile().getName() : "Server"; }
    public boolean hasPermission(int level) { return player == null || player.hasPermissions(level); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }

    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
}
