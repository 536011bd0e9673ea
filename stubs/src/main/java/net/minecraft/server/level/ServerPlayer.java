// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: a joined player on the server side.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final List<Component> messages = new ArrayList<>();
    private boolean disconnected;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** The connection closed: the player leaves its level. */
    public void disconnect() {
        disconnected = true;
        serverLevel().removePlayerImmediately(this);
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this);
    }

    /** The permission level this player runs commands with. */
    public int permissionLevel() {
        return permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** The operator level the server gives this player; 0 for a plain player. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        if (target != level()) {
            serverLevel().removePlayerImmediately(this);
            setLevel(target);
            target.addPlayer(this);
        }
        moveTo(x, y, z, yaw, pitch);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** What the server has told this player, oldest first; the console prints it. */
    public List<Component> receivedMessages() {
        return messages;
    }
}
