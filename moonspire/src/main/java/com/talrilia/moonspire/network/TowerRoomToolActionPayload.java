/*
 * Client request that applies one tower room editor tool action at a target block and face: set a
 * point, set facing or clear the current mode. The handler drops senders that are not server
 * players with permission level 2 or higher. It then dispatches to the matching
 * TowerRoomEditorManager method on the game thread. The overloaded constructors fill in defaults
 * so callers pass only what an action needs.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.tower.TowerRoomEditorManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TowerRoomToolActionPayload(Action action, BlockPos targetPos, Direction targetFace, boolean secondary) implements CustomPacketPayload {
    public static final Type<TowerRoomToolActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower_room_tool_action")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerRoomToolActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    /**
     * Nulls are replaced with SET_FACING, BlockPos.ZERO and Direction.UP, so write never passes
     * null to writeEnum or writeBlockPos.
     */
    public TowerRoomToolActionPayload {
        action = action == null ? Action.SET_FACING : action;
        targetPos = targetPos == null ? BlockPos.ZERO : targetPos;
        targetFace = targetFace == null ? Direction.UP : targetFace;
    }

    public TowerRoomToolActionPayload(Action action, BlockPos targetPos, boolean secondary) {
        this(action, targetPos, Direction.UP, secondary);
    }

    public TowerRoomToolActionPayload(Action action, BlockPos targetPos) {
        this(action, targetPos, Direction.UP, false);
    }

    public TowerRoomToolActionPayload(Action action) {
        this(action, BlockPos.ZERO, Direction.UP, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TowerRoomToolActionPayload payload, IPayloadContext context) {
        // The permission check runs before enqueueWork, so a request from a sender below level 2
        // never reaches the editor manager.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> {
            switch (payload.action) {
                // Only SET_POINT uses the position, face and secondary flag; the other two actions
                // ignore them.
                case SET_POINT -> TowerRoomEditorManager.setToolPoint(player, payload.targetPos(), payload.targetFace(), payload.secondary());
                case SET_FACING -> TowerRoomEditorManager.setToolFacing(player);
                case CLEAR_CURRENT -> TowerRoomEditorManager.clearCurrentToolMode(player);
            }
        });
    }

    private static void write(RegistryFriendlyByteBuf buf, TowerRoomToolActionPayload payload) {
        buf.writeEnum(payload.action);
        buf.writeBlockPos(payload.targetPos);
        // writeEnum sends ordinals, so reordering Action changes what each number means to both
        // sides.
        buf.writeEnum(payload.targetFace);
        buf.writeBoolean(payload.secondary);
    }

    private static TowerRoomToolActionPayload read(RegistryFriendlyByteBuf buf) {
        return new TowerRoomToolActionPayload(
                buf.readEnum(Action.class),
                buf.readBlockPos(),
                buf.readEnum(Direction.class),
                buf.readBoolean()
        );
    }

    public enum Action {
        SET_POINT,
        SET_FACING,
        CLEAR_CURRENT
    }
}
