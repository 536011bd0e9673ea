// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's own player, sharing the server player's id.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name, UUID id) {
        super(level, name);
        this.uuid = id;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // The stand-in draws no chat or action bar; the server player's messages are what the console prints.
    }

    /**
     * Where the server put this player: its dimension and position, as the game's packets tell the client; and the
     * held item and sneaking the console set on the server's player, which on the game come from the client's input.
     */
    public void follow(ClientLevel newLevel, Player source) {
        setLevel(newLevel);
        setPos(source.getX(), source.getY(), source.getZ());
        setItemInHand(InteractionHand.MAIN_HAND, source.getMainHandItem());
        setShiftKeyDown(source.isShiftKeyDown());
    }
}
