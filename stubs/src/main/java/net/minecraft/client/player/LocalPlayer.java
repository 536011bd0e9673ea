// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's own player, sharing the server player's id.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<Component> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name, UUID id) {
        super(level, name);
        this.uuid = id;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shown.add(message);
    }

    public List<Component> shownMessages() {
        return shown;
    }

    /** Where the server put this player: its dimension and position, as the game's packets tell the client. */
    public void follow(ClientLevel newLevel, double x, double y, double z) {
        setLevel(newLevel);
        setPos(x, y, z);
    }
}
