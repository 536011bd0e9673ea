/*
 * Sends one room editor command from a developer's client to the server and runs it there. handle
 * checks that the sender is a server player with permission level 2, then queues the work for the
 * main thread. There, the action is mapped to a TowerRoomEditorManager call that uses the player's
 * own command source. A positive result triggers a developer data sync back to the player, with
 * the action's refreshesScreen flag passed along. Runtime failures are logged and, for saves, also
 * reported to the player.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DeveloperRoomActionPayload(
        DeveloperRoomActionPayload.Action action,
        String roomId,
        String displayName,
        String roomTypeId,
        String monsterPoolId
) implements CustomPacketPayload {
    public static final Type<DeveloperRoomActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "developer_room_action")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DeveloperRoomActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            DeveloperRoomActionPayload::read
    );

    /**
     * Defaults fill every missing field so write never gets null. No action means RELOAD, no room
     * type means battle, and the other strings become empty.
     */
    public DeveloperRoomActionPayload {
        action = action == null ? Action.RELOAD : action;
        roomId = roomId == null ? "" : roomId;
        displayName = displayName == null ? "" : displayName;
        roomTypeId = roomTypeId == null ? "battle" : roomTypeId;
        monsterPoolId = monsterPoolId == null ? "" : monsterPoolId;
    }

    /**
     * Shorthand for actions that need no display name; it sends an empty one.
     */
    public DeveloperRoomActionPayload(Action action, String roomId, String roomTypeId, String monsterPoolId) {
        this(action, roomId, "", roomTypeId, monsterPoolId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeveloperRoomActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }

        // enqueueWork moves the editor call to the main thread, off the network thread that
        // decoded the packet.
        context.enqueueWork(() -> {
            CommandSourceStack source = player.createCommandSourceStack();
            try {
                // The switch covers every Action constant, so it yields a result for any decoded
                // action. Actions that do not use the room id, type or pool simply ignore them.
                int result = switch (payload.action) {
                    case ENTER_EDITOR -> TowerRoomEditorManager.enterEditor(source, player, payload.roomId);
                    case EDIT_ROOM -> TowerRoomEditorManager.editRoom(source, player, payload.roomId);
                    // A blank monster pool is passed on as "-" rather than as an empty string.
                    case SAVE_CURRENT -> TowerRoomEditorManager.saveCurrentRoom(
                            source,
                            player,
                            payload.roomId,
                            payload.displayName,
                            payload.roomTypeId,
                            payload.monsterPoolId.isBlank() ? "-" : payload.monsterPoolId
                    );
                    case RESET_EDITOR -> TowerRoomEditorManager.resetEditor(source, player);
                    case EXIT_EDITOR -> TowerRoomEditorManager.exitEditor(source, player);
                    case DELETE_ROOM -> TowerRoomEditorManager.deleteRoom(source, payload.roomId);
                    case RELOAD -> TowerRoomEditorManager.reload(source);
                };
                // Only a positive result from the editor call counts as success and leads to a
                // resync; zero or negative results send nothing back.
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
                // Only a failed save is reported to the player as a command failure; other actions
                // fail with just the log entry.
                if (payload.action == Action.SAVE_CURRENT) {
                    source.sendFailure(Component.translatable("command.moonspire.tower.room.save.failed", payload.roomId));
                }
            }
        });
    }

    /**
     * Write and read must use the same order and the same length limits (128, 128, 32, 128), or
     * the fields would shift when decoded.
     */
    private static void write(RegistryFriendlyByteBuf buf, DeveloperRoomActionPayload payload) {
        buf.writeEnum(payload.action);
        buf.writeUtf(payload.roomId, 128);
        buf.writeUtf(payload.displayName, 128);
        buf.writeUtf(payload.roomTypeId, 32);
        buf.writeUtf(payload.monsterPoolId, 128);
    }

    private static DeveloperRoomActionPayload read(RegistryFriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        String roomId = buf.readUtf(128);
        String displayName = buf.readUtf(128);
        String roomTypeId = buf.readUtf(32);
        String monsterPoolId = buf.readUtf(128);
        return new DeveloperRoomActionPayload(action, roomId, displayName, roomTypeId, monsterPoolId);
    }

    /**
     * Each constant records whether a successful run should refresh the developer screen when data
     * is synced. Room edits, saves, deletes and reloads do; entering, resetting and exiting the
     * editor do not.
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
            return refreshesScreen;
        }
    }
}
