/*
 * Carries one room editor command from the client to the server and runs it there. The client
 * builds the record, STREAM_CODEC encodes it through write, and the server decodes it through
 * read, whose compact constructor replaces nulls with defaults. handle drops senders without
 * permission level 2, then queues work that maps the Action to one TowerRoomEditorManager call.
 * When that call returns a positive result, handle resyncs developer data to the sender. Optional
 * room metadata travels as a length-prefixed UTF-8 JSON string, capped at 256 KiB on both encode
 * and decode.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;

import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperRoomActionPayload(
        Action action,
        String roomId,
        String displayName,
        String roomTypeId,
        String monsterPoolId,
        String roomMetadataJson
) implements CustomPacketPayload {
    /**
     * The cap is 256 * 1024 = 262144 bytes. It is checked against the encoded UTF-8 byte count,
     * not the character count, so non-ASCII text reaches the cap with fewer characters.
     */
    private static final int MAX_ROOM_METADATA_JSON_BYTES = 256 * 1024;
    public static final Type<DeveloperRoomActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "developer_room_action"));
    /**
     * write and read must handle the fields in the same order, or every field after the first
     * mismatch decodes wrongly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperRoomActionPayload> STREAM_CODEC =
            StreamCodec.of(DeveloperRoomActionPayload::write, DeveloperRoomActionPayload::read);

    /**
     * Each constructor flag is handed to syncCurrentDeveloperData after a successful action.
     * ENTER_EDITOR, RESET_EDITOR and EXIT_EDITOR pass false, and the other four pass true.
     */
    public enum Action {
        ENTER_EDITOR(false),
        EDIT_ROOM(true),
        SAVE_CURRENT(true),
        RESET_EDITOR(false),
        EXIT_EDITOR(false),
        DELETE_ROOM(true),
        RELOAD(true);

        private final boolean refreshesScreen;

        Action(boolean refreshesScreen) {
            this.refreshesScreen = refreshesScreen;
        }

        private boolean refreshesScreen() {
            return this.refreshesScreen;
        }
    }

    /**
     * Nulls are normalised here so that write never sees a null string and handle never switches
     * on a null action. A null action becomes RELOAD, a null room type becomes "battle", and every
     * other null string becomes empty.
     */
    public DeveloperRoomActionPayload {
        action = action == null ? Action.RELOAD : action;
        roomId = roomId == null ? "" : roomId;
        displayName = displayName == null ? "" : displayName;
        roomTypeId = roomTypeId == null ? "battle" : roomTypeId;
        monsterPoolId = monsterPoolId == null ? "" : monsterPoolId;
        roomMetadataJson = roomMetadataJson == null ? "" : roomMetadataJson;
    }

    /**
     * Metadata is left empty, which roomMetadata turns into null for SAVE_CURRENT.
     */
    public DeveloperRoomActionPayload(Action action, String roomId, String displayName, String roomTypeId, String monsterPoolId) {
        this(action, roomId, displayName, roomTypeId, monsterPoolId, "");
    }

    public DeveloperRoomActionPayload(Action action, String roomId, String roomTypeId, String monsterPoolId) {
        this(action, roomId, "", roomTypeId, monsterPoolId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperRoomActionPayload payload, IPayloadContext context) {
        // A sender that is not a ServerPlayer, or that lacks permission level 2, is dropped before
        // any work is queued, with no reply and no log entry.
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }

        context.enqueueWork(() -> {
            // The source is built from the player, so feedback from the manager calls reaches this
            // player.
            CommandSourceStack source = player.createCommandSourceStack();
            try {
                // Each branch returns an int status, and only values above zero count as success
                // below. RESET_EDITOR and EXIT_EDITOR ignore the room id, and RELOAD ignores it
                // too.
                int result = switch (payload.action) {
                    case ENTER_EDITOR -> TowerRoomEditorManager.enterEditor(source, player, payload.roomId);
                    case EDIT_ROOM -> TowerRoomEditorManager.editRoom(source, player, payload.roomId);
                    // A blank monster pool id is passed as "-". Metadata JSON that fromJson yields
                    // nothing for arrives as null, the same as empty JSON.
                    case SAVE_CURRENT -> TowerRoomEditorManager.saveCurrentRoom(
                            source,
                            player,
                            payload.roomId,
                            payload.displayName,
                            payload.roomTypeId,
                            payload.monsterPoolId.isBlank() ? "-" : payload.monsterPoolId,
                            roomMetadata(payload.roomMetadataJson)
                    );
                    case RESET_EDITOR -> TowerRoomEditorManager.resetEditor(source, player);
                    case EXIT_EDITOR -> TowerRoomEditorManager.exitEditor(source, player);
                    case DELETE_ROOM -> TowerRoomEditorManager.deleteRoom(source, payload.roomId);
                    case RELOAD -> TowerRoomEditorManager.reload(source);
                };
                // A zero or negative result skips the resync, so the client keeps the developer
                // data it already has.
                if (result > 0) {
                    SaveDeveloperDataPayload.syncCurrentDeveloperData(player, payload.action.refreshesScreen());
                }
            } catch (RuntimeException exception) {
                MoonSpire.LOGGER.warn(
                        "Failed to process developer room action {} for player {} and room {}.",
                        payload.action,
                        player.getUUID(),
                        payload.roomId,
                        exception
                );
                // Only a failed save sends the player a translated failure message; other failed
                // actions leave just the log entry.
                if (payload.action == Action.SAVE_CURRENT) {
                    source.sendFailure(Component.translatable("command.moonspire.tower.room.save.failed", payload.roomId));
                }
            }
        });
    }

    /**
     * Returns null both for blank input and for unparseable input, so the editor cannot tell those
     * two cases apart.
     */
    private static DeveloperRoomDefinition roomMetadata(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        return DeveloperRoomDefinition.fromJson(json).orElse(null);
    }

    /**
     * writeUtf throws on a string longer than its cap (128, 128, 32, 128) instead of truncating
     * it.
     */
    private static void write(RegistryFriendlyByteBuf buffer, DeveloperRoomActionPayload payload) {
        buffer.writeEnum(payload.action);
        buffer.writeUtf(payload.roomId, 128);
        buffer.writeUtf(payload.displayName, 128);
        buffer.writeUtf(payload.roomTypeId, 32);
        buffer.writeUtf(payload.monsterPoolId, 128);
        writeRoomMetadataJson(buffer, payload.roomMetadataJson);
    }

    /**
     * readUtf rejects any field longer than the cap used in write, so a bad packet fails to decode
     * before handle runs.
     */
    private static DeveloperRoomActionPayload read(RegistryFriendlyByteBuf buffer) {
        Action action = buffer.readEnum(Action.class);
        String roomId = buffer.readUtf(128);
        String displayName = buffer.readUtf(128);
        String roomTypeId = buffer.readUtf(32);
        String monsterPoolId = buffer.readUtf(128);
        String roomMetadataJson = readRoomMetadataJson(buffer);
        return new DeveloperRoomActionPayload(action, roomId, displayName, roomTypeId, monsterPoolId, roomMetadataJson);
    }

    /**
     * Example: "{}" is written as VarInt 2, followed by its two bytes.
     */
    private static void writeRoomMetadataJson(RegistryFriendlyByteBuf buffer, String json) {
        byte[] bytes = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        // The size check throws before anything is written, so an oversized payload fails on the
        // sender.
        if (bytes.length > MAX_ROOM_METADATA_JSON_BYTES) {
            throw new IllegalArgumentException("Developer room metadata JSON is too large: " + bytes.length);
        }
        buffer.writeVarInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    private static String readRoomMetadataJson(RegistryFriendlyByteBuf buffer) {
        int length = buffer.readVarInt();
        // The length comes from the peer, so it is bounded before the array is allocated. A
        // negative or oversized value stops decoding instead of allocating.
        if (length < 0 || length > MAX_ROOM_METADATA_JSON_BYTES) {
            throw new IllegalArgumentException("Developer room metadata JSON has invalid size: " + length);
        }
        byte[] bytes = new byte[length];
        // readBytes fills the whole array, so a buffer with fewer bytes left than the declared
        // length fails here.
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
