/*
 * Server-to-client snapshot of a tower room editor: whether it is active, the mode and room being
 * edited, six optional block positions and two optional spawn yaws. The handler replaces
 * ClientTowerRoomEditorState's snapshot with it on the game thread. write and read walk the fields
 * in one fixed order. Every position and yaw is preceded by a presence flag, so an absent value
 * costs one byte. inactive() builds the empty snapshot.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.client.ClientTowerRoomEditorState;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TowerRoomEditorSnapshotPayload(
        boolean active,
        String modeId,
        String editingRoomId,
        BlockPos roomA,
        BlockPos roomB,
        BlockPos playerSpawn,
        BlockPos monsterSpawn,
        BlockPos triggerA,
        BlockPos triggerB,
        Float playerSpawnYaw,
        Float monsterSpawnYaw
) implements CustomPacketPayload {
    public static final Type<TowerRoomEditorSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "tower_room_editor_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerRoomEditorSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            buf -> read(buf)
    );

    /**
     * Null ids become empty strings, so writeUtf is never handed null. Non-null yaws pass through
     * DeveloperRoomDefinition.normalizeSpawnYaw here, which means decoded payloads go through it
     * again on the client.
     */
    public TowerRoomEditorSnapshotPayload {
        modeId = modeId == null ? "" : modeId;
        editingRoomId = editingRoomId == null ? "" : editingRoomId;
        playerSpawnYaw = playerSpawnYaw == null ? null : DeveloperRoomDefinition.normalizeSpawnYaw(playerSpawnYaw);
        monsterSpawnYaw = monsterSpawnYaw == null ? null : DeveloperRoomDefinition.normalizeSpawnYaw(monsterSpawnYaw);
    }

    /**
     * Every optional field is null, so write emits the active flag, two empty strings and eight
     * false presence flags.
     */
    public static TowerRoomEditorSnapshotPayload inactive() {
        return new TowerRoomEditorSnapshotPayload(
                false,
                "",
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TowerRoomEditorSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientTowerRoomEditorState.setSnapshot(payload));
    }

    private static void write(RegistryFriendlyByteBuf buf, TowerRoomEditorSnapshotPayload payload) {
        buf.writeBoolean(payload.active);
        // Mode ids are capped at 32 characters and room ids at 128, and read uses the same limits.
        // A longer string fails to encode rather than being cut short.
        buf.writeUtf(payload.modeId, 32);
        buf.writeUtf(payload.editingRoomId, 128);
        // Positions go roomA, roomB, player spawn, monster spawn, triggerA, triggerB, and read
        // must consume them in exactly this sequence.
        writeNullableBlockPos(buf, payload.roomA);
        writeNullableBlockPos(buf, payload.roomB);
        writeNullableBlockPos(buf, payload.playerSpawn);
        writeNullableBlockPos(buf, payload.monsterSpawn);
        writeNullableBlockPos(buf, payload.triggerA);
        writeNullableBlockPos(buf, payload.triggerB);
        writeNullableFloat(buf, payload.playerSpawnYaw);
        writeNullableFloat(buf, payload.monsterSpawnYaw);
    }

    private static TowerRoomEditorSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        String modeId = buf.readUtf(32);
        String editingRoomId = buf.readUtf(128);
        BlockPos roomA = readNullableBlockPos(buf);
        BlockPos roomB = readNullableBlockPos(buf);
        BlockPos playerSpawn = readNullableBlockPos(buf);
        BlockPos monsterSpawn = readNullableBlockPos(buf);
        BlockPos triggerA = readNullableBlockPos(buf);
        BlockPos triggerB = readNullableBlockPos(buf);
        Float playerSpawnYaw = readNullableFloat(buf);
        Float monsterSpawnYaw = readNullableFloat(buf);
        return new TowerRoomEditorSnapshotPayload(active, modeId, editingRoomId, roomA, roomB, playerSpawn, monsterSpawn, triggerA, triggerB, playerSpawnYaw, monsterSpawnYaw);
    }

    /**
     * For example, a null pos writes a single false byte, while a set pos writes true followed by
     * the packed long from writeBlockPos.
     */
    private static void writeNullableBlockPos(RegistryFriendlyByteBuf buf, BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.writeBlockPos(pos);
        }
    }

    private static BlockPos readNullableBlockPos(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readBlockPos() : null;
    }

    /**
     * Yaws use the same flag-then-value layout: true plus a four-byte float, or just false.
     */
    private static void writeNullableFloat(RegistryFriendlyByteBuf buf, Float value) {
        buf.writeBoolean(value != null);
        if (value != null) {
            buf.writeFloat(value);
        }
    }

    private static Float readNullableFloat(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readFloat() : null;
    }
}
