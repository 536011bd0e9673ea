// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundGameEventPacket: a change of the game's
// state for the client, such as rain starting.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type START_RAINING = new Type(1);
    public static final Type STOP_RAINING = new Type(2);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7);
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8);

    /** The event's number on the wire, as the game numbers it. */
    public record Type(int id) {
    }
}
