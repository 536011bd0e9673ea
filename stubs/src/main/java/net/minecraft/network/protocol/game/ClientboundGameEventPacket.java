// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundGameEventPacket: a change of the game's
// state for the client, such as rain starting.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet {
    public static final Type START_RAINING = new Type();
    public static final Type STOP_RAINING = new Type();
    public static final Type RAIN_LEVEL_CHANGE = new Type();
    public static final Type THUNDER_LEVEL_CHANGE = new Type();

    /** Which change it is; vanilla packets go nowhere here, so no wire number is needed. */
    public static final class Type {
    }
}
