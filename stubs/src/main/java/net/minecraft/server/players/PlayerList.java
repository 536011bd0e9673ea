// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: who is on the server; joins and leaves post the login events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** What the game writes to a leaving player's file and reads back when they join again: their last state. */
    private final Map<UUID, ServerPlayer> savedPlayers = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void placeNewPlayer(ServerPlayer player) {
        ServerPlayer saved = savedPlayers.remove(player.getUUID());
        if (saved != null) {
            // Moved to where they left, then out of that level again: the join below adds them to it once.
            player.teleportTo(saved.serverLevel(), saved.getX(), saved.getY(), saved.getZ(), saved.getYRot(), saved.getXRot());
            player.serverLevel().removePlayerImmediately(player);
            player.getInventory().load(saved.getInventory().save(new net.minecraft.nbt.ListTag()));
            player.setGameMode(saved.gameMode.getGameModeForPlayer());
            // The server's operator list outlives a login too.
            player.setPermissionLevel(saved.permissionLevel());
            saved.copyAttachments(player, server.registryAccess(), true);
        }
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Sends a vanilla packet to every player in the dimension. */
    public void broadcastAll(Packet packet, ResourceKey<Level> dimension) {
        players.stream().filter(player -> player.level().dimension().equals(dimension)).forEach(player -> player.connection.send(packet));
    }

    /**
     * Brings a dead player back as a new player object, in the game's order: the respawn position (the overworld
     * spawn, which PlayerRespawnPositionEvent may change, asked about the old player), the new player with the old
     * one's game mode, permissions and the attachments copied on death (all of its state when keepAllPlayerData),
     * the Clone event, then the player placed and PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        ServerLevel overworld = server.overworld();
        DimensionTransition transition = new DimensionTransition(overworld, Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()),
                Vec3.ZERO, 0.0F, 0.0F, DimensionTransition.DO_NOTHING);
        transition = NeoForge.EVENT_BUS.post(new PlayerRespawnPositionEvent(player, transition)).getDimensionTransition();
        player.serverLevel().removePlayerImmediately(player);
        player.discard();
        ServerPlayer respawned = new ServerPlayer(server, transition.newLevel(), player.getScoreboardName());
        respawned.setPermissionLevel(player.permissionLevel());
        respawned.setGameMode(player.gameMode.getGameModeForPlayer());
        player.copyAttachments(respawned, server.registryAccess(), keepAllPlayerData);
        if (keepAllPlayerData) {
            respawned.getInventory().load(player.getInventory().save(new net.minecraft.nbt.ListTag()));
            respawned.setHealth(player.getHealth());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player));
        respawned.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        respawned.setDeltaMovement(transition.speed());
        int index = players.indexOf(player);
        if (index >= 0) {
            players.set(index, respawned);
        } else {
            players.add(respawned);
        }
        transition.newLevel().addFreshEntity(respawned);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        transition.postDimensionTransition().onTransition(respawned);
        return respawned;
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.disconnect();
        savedPlayers.put(player.getUUID(), player);
    }
}
