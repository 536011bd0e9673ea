/*
 * Runs per-operator room editing sessions in a dedicated editor dimension, where each session owns
 * a pad slot and a set of tool points: two room corners, player and monster spawns with yaws, and
 * two trigger corners. Commands enter, reset, paste and save rooms, turning the blocks inside the
 * room corners into a DeveloperRoomDefinition stored through DeveloperDataManager, or laying a
 * stored definition back onto the pad. Live sessions sit in the in-memory SESSIONS map and are
 * mirrored into the player's TowerRoomEditorPlayerState attachment, so they can be rebuilt after a
 * relog or restart. Pad occupancy is kept per owner in an EditorPadData saved in the editor level,
 * which later cleanup and slot allocation read. After each change to a session, syncEditorSnapshot
 * must run so that the attachment, the pad record and the client payload all agree.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomSaveNormalizer;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperShopDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.network.SaveDeveloperDataPayload;
import com.talrilia.moonspire.network.TowerRoomEditorSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModEntityTypes;
import com.talrilia.moonspire.registry.ModItems;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRoomEditorManager {
    /**
     * Dimension key of the editor world; isEditorLevel compares against it, and every command
     * looks it up and fails or does nothing when the server has no such level.
     */
    public static final ResourceKey<Level> EDITOR_LEVEL = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("moonspire", "tower_room_editor"));
    /**
     * Pads sit on the X axis at index * 96, y 80, z 0, and slotIndex recovers the index with
     * floorDiv by the same spacing.
     */
    private static final int EDITOR_SPACING = 96;
    /**
     * The default pad box spans origin ±16 on X and Z and from the origin's Y up 16 blocks, so at
     * origin (0,80,0) it is (-16,80,-16) to (16,96,16).
     */
    private static final int EDITOR_PAD_RADIUS = 16;
    private static final int EDITOR_PAD_HEIGHT = 16;
    /**
     * Equals 47, so cleanup for slot k is clamped to X 96k-47 through 96k+47, e.g. slot 1 covers X
     * 49..143, and columns such as X 48 fall between two slots and belong to neither.
     */
    private static final int EDITOR_SLOT_HALF_WIDTH = (EDITOR_SPACING / 2) - 1;
    private static final String EDITOR_PADS_DATA = "moonspire_tower_room_editor_pads";
    /**
     * In-memory only and keyed by player UUID; sessionForTool, onLogin and beginEditorSession
     * refill it from the player attachment, so losing an entry does not lose the session.
     */
    private static final Map<UUID, EditorSession> SESSIONS = new HashMap<>();
    /**
     * Only the starting point of the free-slot search; it is not persisted and starts again at 0
     * after a restart, while EditorPadData holds the slots actually taken.
     */
    private static int nextEditorIndex = 0;

    private TowerRoomEditorManager() {
    }

    public static int giveTool(CommandSourceStack source, ServerPlayer player) {
        // The command reports success and returns 1 whatever the inventory add did.
        player.getInventory().add(new ItemStack(ModItems.TOWER_ROOM_TOOL.get()));
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.tool.success", player.getDisplayName()), true);
        return 1;
    }

    /**
     * With a blank id the sameRoom test below is false, so this form always wipes the pad back to
     * the fresh layout.
     */
    public static int enterEditor(CommandSourceStack source, ServerPlayer player) {
        return enterEditor(source, player, "");
    }

    public static int enterEditor(CommandSourceStack source, ServerPlayer player, String id) {
        // Returns null, after a failure message has already been sent, only when the editor
        // dimension is missing; otherwise the player has been teleported to their pad and the
        // session is registered.
        EditorContext context = beginEditorSession(source, player);
        if (context == null) {
            return 0;
        }
        String cleanId = cleanRoomId(id);
        // A blank id never counts as the same room, so plain entry always wipes the pad.
        // Re-entering with the id already being edited keeps unsaved work in place. A stored
        // room's id lays that room on the wiped pad, as the id marks it as the room loaded.
        boolean sameRoom = !cleanId.isBlank() && cleanId.equals(cleanRoomId(context.session().editingRoomId));
        if (!sameRoom) {
            prepareFreshEditorPad(context.editor(), player.getUUID(), context.session());
            if (!cleanId.isBlank()) {
                // If no stored room has this id the pad stays fresh, yet the id is still recorded
                // below, so a later save writes under it.
                DeveloperDataManager.room(cleanId).ifPresent(room -> pasteRoom(context.editor(), player.getUUID(), context.session(), room));
            }
        }
        if (!cleanId.isBlank()) {
            context.session().editingRoomId = cleanId;
        }
        // Persists the session to the attachment and pad record and pushes the full point set to
        // the client.
        syncEditorSnapshot(player, context.session());
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.editor.success"), true);
        return 1;
    }

    /**
     * Looks the room up with the raw id, without the cleanRoomId pass enterEditor applies. Pasting
     * is skipped when the session already edits this room, so repeating the command keeps unsaved
     * block changes; pasteRoom clears the pad area by itself, so no fresh-pad step is needed
     * first.
     */
    public static int editRoom(CommandSourceStack source, ServerPlayer player, String id) {
        Optional<DeveloperRoomDefinition> room = DeveloperDataManager.room(id);
        if (room.isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.missing", id));
            return 0;
        }

        EditorContext context = beginEditorSession(source, player);
        if (context == null) {
            return 0;
        }
        if (!room.get().id().equals(context.session().editingRoomId)) {
            pasteRoom(context.editor(), player.getUUID(), context.session(), room.get());
        }
        syncEditorSnapshot(player, context.session());
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.edit.success", id), true);
        return 1;
    }

    public static int resetEditor(CommandSourceStack source, ServerPlayer player) {
        // Requires operator level 2 through sessionForTool; a player without a session gets the
        // exit.none failure because there is nothing to reset.
        EditorSession session = sessionForTool(player);
        ServerLevel editor = player.server.getLevel(EDITOR_LEVEL);
        if (session == null || editor == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.exit.none"));
            return 0;
        }
        // A session with no room id goes back to the fresh layout; one with an id has the stored
        // version pasted again, discarding every unsaved edit on the pad.
        if (session.editingRoomId == null || session.editingRoomId.isBlank()) {
            prepareFreshEditorPad(editor, player.getUUID(), session);
            syncEditorSnapshot(player, session);
            source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.reset.fresh"), true);
            return 1;
        }

        Optional<DeveloperRoomDefinition> room = DeveloperDataManager.room(session.editingRoomId);
        // If the room was deleted since it was loaded, the command fails and leaves the pad and
        // session untouched.
        if (room.isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.missing", session.editingRoomId));
            return 0;
        }

        pasteRoom(editor, player.getUUID(), session, room.get());
        syncEditorSnapshot(player, session);
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.reset.success", session.editingRoomId), true);
        return 1;
    }

    public static int saveCurrentRoom(CommandSourceStack source, ServerPlayer player, String id, String roomTypeId, String monsterPoolId) {
        // Uses the id as the display name and passes no metadata override.
        return saveCurrentRoom(source, player, id, id, roomTypeId, monsterPoolId);
    }

    public static int saveCurrentRoom(CommandSourceStack source, ServerPlayer player, String id, String displayName, String roomTypeId, String monsterPoolId) {
        return saveCurrentRoom(source, player, id, displayName, roomTypeId, monsterPoolId, null);
    }

    /**
     * Checks run in a fixed order: session, dimension, room corners, the points the room type
     * needs, and a pool for BATTLE rooms. The blocks are then captured and the type-specific
     * contents checked (merchant, campfire, chest, portal). Only after all checks pass is the
     * definition written, and the session then adopts the saved id, so a second save overwrites
     * rather than forks again.
     */
    public static int saveCurrentRoom(CommandSourceStack source, ServerPlayer player, String id, String displayName, String roomTypeId, String monsterPoolId, DeveloperRoomDefinition roomMetadata) {
        EditorSession session = sessionForTool(player);
        if (session == null) {
            // Tells the client that no editor session is active before reporting the failure.
            PacketDistributor.sendToPlayer(player, TowerRoomEditorSnapshotPayload.inactive());
            source.sendFailure(Component.translatable("command.moonspire.tower.room.exit.none"));
            return 0;
        }
        ServerLevel editor = player.server.getLevel(EDITOR_LEVEL);
        if (editor == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.editor.missing_dimension"));
            return 0;
        }
        DeveloperRoomType roomType = DeveloperRoomType.byId(roomTypeId);
        if (session.roomA == null || session.roomB == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_room_selection"));
            return 0;
        }
        if (roomType.requiresTriggerBox() && (session.triggerA == null || session.triggerB == null)) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_trigger"));
            return 0;
        }
        if (roomType.requiresPlayerSpawn() && session.playerSpawn == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_player_spawn"));
            return 0;
        }
        if (roomType.requiresMonsterSpawn() && session.monsterSpawn == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_monster_spawn"));
            return 0;
        }
        // A null pool or a lone "-" means no pool; any other value is trimmed, so " pool_a "
        // becomes "pool_a", and BATTLE rooms are refused when the result is blank.
        String cleanPool = monsterPoolId == null || monsterPoolId.equals("-") ? "" : monsterPoolId.trim();
        if (roomType == DeveloperRoomType.BATTLE && cleanPool.isBlank()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_pool"));
            return 0;
        }
        DeveloperData data = DeveloperDataManager.load();
        // The room the session is editing takes precedence; the requested id only names the source
        // when the session has no room id.
        String sourceRoomId = sourceRoomId(session, id);
        DeveloperRoomDefinition sourceRoom = sourceRoomId.isBlank()
            ? null
            : DeveloperDataManager.room(sourceRoomId).orElse(null);
        // Editing a built-in room yields a new custom id, e.g. built-in "arena" saves as
        // "custom_arena", or "custom_arena_2" if that is taken, so built-in entries are never
        // overwritten.
        String saveId = roomIdForCurrentSession(data, session, id, roomType);
        // previousRoom supplies the drop lists, gold rewards and shop settings copied into the new
        // definition: the source room when the save forks to a different id, otherwise whatever is
        // already stored under the save id, or null for a new room.
        DeveloperRoomDefinition previousRoom = sourceRoom != null && !sourceRoom.id().equals(saveId)
            ? sourceRoom
            : DeveloperDataManager.room(saveId).orElse(null);
        // A supplied definition whose id matches the source room replaces the stored one as the
        // source of those copied settings.
        if (roomMetadata != null && sourceRoomId.equals(roomMetadata.id())) {
            previousRoom = roomMetadata;
        }
        DeveloperRoomDefinition room = captureRoom(saveId, displayName, roomType, cleanPool, session, editor, previousRoom);
        if (room.roomType() == DeveloperRoomType.SHOP && room.merchantSpawns().isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_merchant"));
            return 0;
        }
        if (room.roomType() == DeveloperRoomType.CAMPFIRE && !room.hasBlock(DeveloperRoomDefinition.TOWER_CAMPFIRE_BLOCK_ID)) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_campfire"));
            return 0;
        }
        if (room.roomType() == DeveloperRoomType.CHEST && !room.hasBlock(DeveloperRoomDefinition.TOWER_CHEST_BLOCK_ID)) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_chest"));
            return 0;
        }
        if (room.roomType() == DeveloperRoomType.LOBBY && !room.hasBlock(DeveloperRoomDefinition.TOWER_PORTAL_BLOCK_ID)) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.no_portal"));
            return 0;
        }
        // Only non-built-in entries with the same id are removed, so a built-in definition with a
        // matching id would remain beside the new one.
        data.rooms.removeIf(existing -> existing.id().equals(room.id()) && !existing.builtin());
        data.rooms.add(room);
        // Runs only when the saved id differs from the source id, as in a built-in forked to
        // custom_, passing both ids to replaceRoomReferences.
        if (!sourceRoomId.isBlank() && !sourceRoomId.equals(room.id())) {
            DeveloperRoomSaveNormalizer.replaceRoomReferences(data, sourceRoomId, room.id());
        }
        // A LOBBY save becomes the lobby room; a START save becomes the start room of the active
        // tower only, and every other tower keeps its own start room.
        if (room.roomType() == DeveloperRoomType.LOBBY) {
            data.lobbyRoomId = room.id();
        } else if (room.roomType() == DeveloperRoomType.START) {
            data.towers = new ArrayList<>(data.towers.stream()
                .map(tower -> tower.id().equals(data.activeTowerId)
                    ? new DeveloperTowerDefinition(tower.id(), tower.displayName(), tower.layerCount(), tower.maxHealth(), room.id(), tower.layers(), tower.builtin())
                    : tower)
                .toList());
        }
        // saveRooms returns 1 or 0; the session is updated only on 1, so a failed write leaves
        // editingRoomId pointing at the old source.
        int saved = saveRooms(source, data, "command.moonspire.tower.room.save.success", room.id(), room.roomType());
        if (saved > 0) {
            session.editingRoomId = room.id();
            // Replaces the live merchant with one respawned at the captured spot, matching what a
            // later paste would show.
            normalizeEditorMerchants(editor, session, room);
            syncEditorSnapshot(player, session);
        }
        return saved;
    }

    public static void cycleToolMode(ServerPlayer player) {
        EditorSession session = sessionForTool(player);
        if (session == null) {
            player.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_session"), true);
            return;
        }
        // Cycles ROOM, PLAYER_SPAWN, MONSTER_SPAWN, TRIGGER and back to ROOM.
        session.mode = session.mode.next();
        syncEditorSnapshot(player, session);
        player.displayClientMessage(Component.translatable("message.moonspire.room_tool.mode_hint", session.mode.translationName()), true);
    }

    public static void setToolPoint(ServerPlayer player, BlockPos pos) {
        // Defaults to the top face and the primary point.
        setToolPoint(player, pos, Direction.UP, false);
    }

    public static void setToolPoint(ServerPlayer player, BlockPos pos, boolean secondary) {
        setToolPoint(player, pos, Direction.UP, secondary);
    }

    /**
     * ROOM and TRIGGER store the clicked block itself, with secondary choosing the second corner;
     * spawn modes store the block next to the clicked face, e.g. the top of (10,80,5) stores
     * (10,81,5). The message shows the stored position.
     */
    public static void setToolPoint(ServerPlayer player, BlockPos pos, Direction face, boolean secondary) {
        EditorSession session = sessionForTool(player);
        if (session == null) {
            player.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_session"), true);
            return;
        }
        BlockPos storedPos = session.setPoint(pos, face, secondary);
        syncEditorSnapshot(player, session);
        player.displayClientMessage(Component.translatable(
                "message.moonspire.room_tool.point_hint",
                session.mode.translationName(),
                storedPos.getX(),
                storedPos.getY(),
                storedPos.getZ()
        ), true);
    }

    /**
     * Returns false only when a session exists but the mode is not a spawn mode, and nothing
     * changes then; with no session it reports that and returns true.
     */
    public static boolean setToolFacing(ServerPlayer player) {
        EditorSession session = sessionForTool(player);
        if (session == null) {
            player.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_session"), true);
            return true;
        }
        if (!session.mode.isSpawnMode()) {
            return false;
        }
        // The player's current yaw is normalized by DeveloperRoomDefinition before it is stored,
        // and the message shows it rounded to a whole degree.
        float yaw = normalizeSpawnYaw(player.getYRot());
        session.setFacing(yaw);
        syncEditorSnapshot(player, session);
        player.displayClientMessage(Component.translatable(
                "message.moonspire.room_tool.facing_hint",
                session.mode.translationName(),
                Math.round(yaw)
        ), true);
        return true;
    }

    public static void clearCurrentToolMode(ServerPlayer player) {
        EditorSession session = sessionForTool(player);
        if (session == null) {
            player.displayClientMessage(Component.translatable("message.moonspire.room_tool.no_session"), true);
            return;
        }
        // Clears both values of the active mode, so clearing ROOM makes the next save fail with
        // no_room_selection until both corners are set again.
        session.clearCurrent();
        syncEditorSnapshot(player, session);
        player.displayClientMessage(Component.translatable("message.moonspire.room_tool.clear_hint", session.mode.translationName()), true);
    }

    public static boolean isSpawnToolMode(ServerPlayer player) {
        // sessionForTool may rebuild the session from the attachment and register its pad as a
        // side effect.
        EditorSession session = sessionForTool(player);
        return session != null && session.mode.isSpawnMode();
    }

    public static boolean hasEditorSession(ServerPlayer player) {
        return sessionForTool(player) != null;
    }

    public static boolean isEditorLevel(Level level) {
        return level != null && level.dimension().equals(EDITOR_LEVEL);
    }

    /**
     * Only players with permission level 2 that have a saved session are restored; the session is
     * re-registered, the player is sent to the pad origin centred on the block one above it, and
     * developer data is pushed to the client.
     */
    public static void onLogin(ServerPlayer player) {
        if (player == null || !player.hasPermissions(2)) {
            return;
        }
        TowerRoomEditorPlayerState editorState = player.getData(ModAttachments.TOWER_ROOM_EDITOR.get());
        EditorSessionData saved = editorState.loadSession();
        if (saved == null) {
            return;
        }
        ServerLevel editor = player.server.getLevel(EDITOR_LEVEL);
        if (editor == null) {
            return;
        }
        EditorSession session = saved.toSession();
        SESSIONS.put(player.getUUID(), session);
        player.teleportTo(editor, session.origin.getX() + 0.5, session.origin.getY() + 1.0, session.origin.getZ() + 0.5, player.getYRot(), player.getXRot());
        syncEditorSnapshot(player, session);
        SaveDeveloperDataPayload.syncCurrentDeveloperData(player, true);
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Writes the session back to the attachment and pad record; the SESSIONS entry is kept.
        EditorSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            syncEditorState(player, session);
        }
    }

    /**
     * Moves the session from the old player's UUID key to the new player's. The old owner's pad
     * record is released before the new one is written, so when both UUIDs are equal the record is
     * still present afterwards.
     */
    public static void onClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) {
            return;
        }
        EditorSession session = SESSIONS.remove(oldPlayer.getUUID());
        if (session == null) {
            return;
        }
        SESSIONS.put(newPlayer.getUUID(), session);
        syncEditorState(newPlayer, session);
        ServerLevel editor = newPlayer.server.getLevel(EDITOR_LEVEL);
        if (editor != null) {
            EditorPadData padData = editorPads(editor);
            padData.release(oldPlayer.getUUID());
            rememberEditorPad(editor, newPlayer.getUUID(), session, editorOccupancyBounds(session, null));
        }
    }

    public static int exitEditor(CommandSourceStack source, ServerPlayer player) {
        // Exiting depends on a captured return point, not on a live session, so a player whose
        // session was dropped from memory can still leave.
        TowerRoomEditorPlayerState editorState = player.getData(ModAttachments.TOWER_ROOM_EDITOR.get());
        if (!editorState.returnCaptured()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.exit.none"));
            return 0;
        }
        EditorSession session = SESSIONS.remove(player.getUUID());
        EditorSessionData savedSession = editorState.loadSession();
        ServerLevel level = player.server.getLevel(editorState.returnDimension());
        // Falls back to the overworld when the saved return dimension no longer exists.
        if (level == null) {
            level = player.server.overworld();
        }
        Vec3 pos = editorState.returnPosition();
        TowerRunManager.clearEditorTransitionState(player);
        player.teleportTo(level, pos.x, pos.y, pos.z, editorState.returnYRot(), editorState.returnXRot());
        ServerLevel editor = player.server.getLevel(EDITOR_LEVEL);
        if (editor != null) {
            // Prefers the live session and otherwise rebuilds one from the attachment, so the pad
            // blocks and merchants are still cleared after a restart.
            EditorSession cleanupSession = session != null ? session : savedSession == null ? null : savedSession.toSession();
            if (cleanupSession != null) {
                clearEditorPad(editor, player.getUUID(), cleanupSession);
            }
            editorPads(editor).release(player.getUUID());
        }
        // The cleared state is written back so the next entry captures a fresh return point and
        // allocates a new pad.
        editorState.clear();
        player.setData(ModAttachments.TOWER_ROOM_EDITOR.get(), editorState);
        PacketDistributor.sendToPlayer(player, TowerRoomEditorSnapshotPayload.inactive());
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.exit.success"), true);
        return 1;
    }

    public static int reload(CommandSourceStack source) {
        DeveloperDataManager.reload();
        // After reloading developer data the prep lobby is reset so it matches the reloaded
        // definitions.
        TowerRunManager.resetPrepLobby(source.getServer(), true);
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.reload.success"), true);
        return 1;
    }

    public static int listRooms(CommandSourceStack source) {
        DeveloperData data = DeveloperDataManager.load();
        source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.list.header", data.rooms.size()), false);
        for (DeveloperRoomDefinition room : data.rooms) {
            source.sendSuccess(() -> Component.translatable("command.moonspire.tower.room.list.row", room.id(), room.displayName(), room.roomType().id(), room.builtin() ? "builtin" : "custom"), false);
        }
        // Returns the room count as the command result.
        return data.rooms.size();
    }

    public static int renameRoom(CommandSourceStack source, String id, String displayName) {
        DeveloperData data = DeveloperDataManager.load();
        boolean changed = false;
        // Only the first room with a matching id is renamed.
        for (int i = 0; i < data.rooms.size(); i++) {
            DeveloperRoomDefinition room = data.rooms.get(i);
            if (room.id().equals(id)) {
                data.rooms.set(i, room.withName(displayName));
                changed = true;
                break;
            }
        }
        if (!changed) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.missing", id));
            return 0;
        }
        // The save writes built-in rooms back to their defaults, so a renamed built-in is forked to
        // custom_<id>, as the editor's save does, and the fork is what is reported.
        String savedId = DeveloperRoomSaveNormalizer.normalizeBuiltInRoomEdits(data).getOrDefault(id, id);
        return saveRooms(source, data, "command.moonspire.tower.room.rename.success", savedId, roomType(data, savedId));
    }

    /**
     * Built-in rooms are refused. Every entry with the id is removed, and the removed type decides
     * the runtime refresh, so deleting a LOBBY room refreshes the lobby instead of aborting runs.
     */
    public static int deleteRoom(CommandSourceStack source, String id) {
        DeveloperData data = DeveloperDataManager.load();
        Optional<DeveloperRoomDefinition> room = data.rooms.stream().filter(definition -> definition.id().equals(id)).findFirst();
        if (room.isEmpty()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.missing", id));
            return 0;
        }
        if (room.get().builtin()) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.delete_builtin", id));
            return 0;
        }
        DeveloperRoomType removedType = room.get().roomType();
        data.rooms.removeIf(definition -> definition.id().equals(id));
        return saveRooms(source, data, "command.moonspire.tower.room.delete.success", id, removedType);
    }

    private static int saveRooms(CommandSourceStack source, DeveloperData data, String successKey, String id) {
        // Reads the room's type from the changed data, which is BATTLE when the id is no longer
        // present.
        return saveRooms(source, data, successKey, id, roomType(data, id));
    }

    /**
     * The success message is sent before the runtime refresh, and a refresh failure is only
     * logged, so the result stays 1 once the data has been written; only an IOException from the
     * write returns 0.
     */
    private static int saveRooms(CommandSourceStack source, DeveloperData data, String successKey, String id, DeveloperRoomType changedType) {
        try {
            DeveloperDataManager.save(data);
            source.sendSuccess(() -> Component.translatable(successKey, id), true);
            refreshRuntimeAfterRoomSave(source, id, changedType);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.save.failed", id));
            return 0;
        }
    }

    private static void refreshRuntimeAfterRoomSave(CommandSourceStack source, String id, DeveloperRoomType changedType) {
        try {
            // A lobby change rebuilds only the prep lobby; any other type aborts every running
            // tower.
            if (changedType == DeveloperRoomType.LOBBY) {
                TowerRunManager.refreshPrepLobbyForDeveloperDataChange(source.getServer());
            } else {
                TowerRunManager.abortAllForDeveloperDataChange(source.getServer());
            }
        } catch (RuntimeException e) {
            MoonSpire.LOGGER.warn("Saved tower room {}, but failed to refresh tower runtime state.", id, e);
        }
    }

    /**
     * Takes the first room with the id and falls back to BATTLE when the data, its room list or
     * the id is missing.
     */
    private static DeveloperRoomType roomType(DeveloperData data, String id) {
        if (data == null || data.rooms == null) {
            return DeveloperRoomType.BATTLE;
        }
        return data.rooms.stream()
            .filter(room -> room.id().equals(id))
            .findFirst()
            .map(DeveloperRoomDefinition::roomType)
            .orElse(DeveloperRoomType.BATTLE);
    }

    /**
     * Both ids pass through cleanRoomId, so the result is "" when neither yields any characters.
     */
    private static String sourceRoomId(EditorSession session, String requestedId) {
        if (session != null) {
            String savedId = cleanRoomId(session.editingRoomId);
            if (!savedId.isBlank()) {
                return savedId;
            }
        }
        return cleanRoomId(requestedId);
    }

    /**
     * A built-in room being edited gets a fresh unique custom id on each call; after a successful
     * save the session holds that custom id, so later saves reuse it.
     */
    private static String roomIdForCurrentSession(DeveloperData data, EditorSession session, String requestedId, DeveloperRoomType roomType) {
        if (session != null) {
            String savedId = cleanRoomId(session.editingRoomId);
            if (!savedId.isBlank()) {
                return isBuiltinRoomId(data, savedId) ? customRoomIdForBuiltin(data, savedId, roomType) : savedId;
            }
        }
        return resolveSaveRoomId(data, requestedId, roomType);
    }

    /**
     * A non-built-in id is used as is; a built-in id is forked; a blank id takes a base chosen by
     * room type and made unique, e.g. custom_room, then custom_room_2 if that exists.
     */
    private static String resolveSaveRoomId(DeveloperData data, String id, DeveloperRoomType roomType) {
        String cleaned = cleanRoomId(id);
        if (!cleaned.isBlank() && !isBuiltinRoomId(data, cleaned)) {
            return cleaned;
        }
        if (!cleaned.isBlank()) {
            return customRoomIdForBuiltin(data, cleaned, roomType);
        }
        String base = switch (roomType) {
            case LOBBY -> "custom_lobby_room";
            case START -> "custom_start_room";
            default -> "custom_room";
        };
        return uniqueRoomId(data, base);
    }

    private static boolean isBuiltinRoomId(DeveloperData data, String id) {
        // Cleans the id first, so " Arena " matches a built-in "arena".
        String cleaned = cleanRoomId(id);
        return data != null && data.rooms != null && data.rooms.stream()
            .anyMatch(room -> room != null && room.builtin() && room.id().equals(cleaned));
    }

    private static String customRoomIdForBuiltin(DeveloperData data, String builtinId, DeveloperRoomType roomType) {
        String cleaned = cleanRoomId(builtinId);
        String base = cleaned.isBlank()
            ? switch (roomType) {
                case LOBBY -> "custom_lobby_room";
                case START -> "custom_start_room";
                default -> "custom_room";
            }
            : "custom_" + cleaned.replaceAll("[^a-z0-9_]+", "_");
        return uniqueRoomId(data, base);
    }

    /**
     * Suffixes start at 2 and count up until an id is free, e.g. with custom_room and
     * custom_room_2 taken the result is custom_room_3; a base that cleans to blank becomes
     * custom_room.
     */
    private static String uniqueRoomId(DeveloperData data, String baseId) {
        String base = cleanRoomId(baseId);
        if (base.isBlank()) {
            base = "custom_room";
        }
        List<String> existingIds = (data == null || data.rooms == null ? List.<DeveloperRoomDefinition>of() : data.rooms).stream()
            .map(DeveloperRoomDefinition::id)
            .toList();
        String candidate = base;
        int index = 2;
        while (existingIds.contains(candidate)) {
            candidate = base + "_" + index++;
        }
        return candidate;
    }

    /**
     * Null becomes "", the id is trimmed and lowercased, characters outside a-z, 0-9, _ . / : -
     * become _, and / and : then become _ as well, so " Moon:Hall/A " becomes "moon_hall_a" and
     * "my room" becomes "my_room".
     */
    private static String cleanRoomId(String id) {
        return (id == null ? "" : id.trim().toLowerCase(Locale.ROOT))
            .replaceAll("[^a-z0-9_./:-]", "_")
            .replace('/', '_')
            .replace(':', '_');
    }

    private static void prepareFreshEditorPad(ServerLevel level, UUID owner, EditorSession session) {
        // Clearing comes before the selection reset so the old corners are still part of the
        // cleanup bounds.
        clearEditorBuildArea(level, owner, session, null);
        if (session != null) {
            session.resetFreshSelection();
        }
        // Lays the floor under the fresh selection, then records the pad so a later cleanup covers
        // it.
        rebuildFreshEditorFloor(level, session);
        rememberEditorPad(level, owner, session, editorOccupancyBounds(session, null));
    }

    private static void clearEditorBuildArea(ServerLevel level, UUID owner, EditorSession session, BlockBounds targetBounds) {
        // Blocks are cleared in one batch, then merchants in the same bounds; with null bounds
        // neither step does anything.
        BlockBounds bounds = editorCleanupBounds(level, owner, session, targetBounds);
        if (bounds != null) {
            try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
                TowerRunManager.clearGenerationArea(level, bounds.toAabb(), batch);
            }
        }
        clearEditorMerchants(level, bounds);
    }

    private static void clearEditorPad(ServerLevel level, UUID owner, EditorSession session) {
        clearEditorBuildArea(level, owner, session, null);
    }

    /**
     * Returns the union of the default pad box, the recorded pad bounds, the current selection and
     * an optional target box, clamped to the slot and stretched over the full build height. For
     * origin (96,80,0) the default box spans X 80..112, and any union reaching X 160 is cut back
     * to 143.
     */
    private static BlockBounds editorCleanupBounds(ServerLevel level, UUID owner, EditorSession session, BlockBounds targetBounds) {
        if (level == null || owner == null || session == null) {
            return null;
        }
        BlockBounds bounds = defaultEditorPadBounds(session.origin);
        EditorPadRecord record = editorPads(level).record(owner);
        if (record != null) {
            bounds = bounds.include(record.bounds());
        }
        bounds = bounds
            .include(selectionBounds(session))
            .include(targetBounds);
        return bounds
            .clampToEditorSlot(session.origin)
            .withVerticalRange(level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
    }

    /**
     * Same union as the cleanup bounds but without the recorded bounds and without the vertical
     * stretch; it is stored in the pad record so the next cleanup reaches everything built here.
     */
    private static BlockBounds editorOccupancyBounds(EditorSession session, BlockBounds targetBounds) {
        if (session == null) {
            return null;
        }
        return defaultEditorPadBounds(session.origin)
            .include(selectionBounds(session))
            .include(targetBounds)
            .clampToEditorSlot(session.origin);
    }

    private static BlockBounds selectionBounds(EditorSession session) {
        // Returns null unless both room corners are set.
        if (session == null || session.roomA == null || session.roomB == null) {
            return null;
        }
        return BlockBounds.between(session.roomA, session.roomB);
    }

    private static BlockBounds defaultEditorPadBounds(BlockPos origin) {
        return BlockBounds.between(origin.offset(-EDITOR_PAD_RADIUS, 0, -EDITOR_PAD_RADIUS),
            origin.offset(EDITOR_PAD_RADIUS, EDITOR_PAD_HEIGHT, EDITOR_PAD_RADIUS));
    }

    /**
     * Places smooth stone across the selection's clamped X/Z extent at its lowest Y. For the fresh
     * selection at origin (0,80,0) this is a 13 by 13 layer at y 80 from (-6,-6) to (6,6); nothing
     * is placed when that Y is outside the build height.
     */
    private static void rebuildFreshEditorFloor(ServerLevel level, EditorSession session) {
        if (level == null || session == null) {
            return;
        }
        BlockBounds bounds = selectionBounds(session);
        if (bounds == null) {
            return;
        }
        bounds = bounds.clampToEditorSlot(session.origin);
        int y = bounds.min().getY();
        if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
            return;
        }
        BlockState floor = Blocks.SMOOTH_STONE.defaultBlockState();
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                    TowerRunManager.setGeneratedBlock(level, new BlockPos(x, y, z), floor, batch);
                }
            }
        }
    }

    /**
     * The slot index comes from the origin, so a record's index and origin always agree.
     */
    private static void rememberEditorPad(ServerLevel level, UUID owner, EditorSession session, BlockBounds bounds) {
        if (level == null || owner == null || session == null || bounds == null) {
            return;
        }
        editorPads(level).update(owner, slotIndex(session.origin), session.origin, bounds);
    }

    /**
     * Used when a player has no session: the blocks in the recorded bounds from an earlier pad are
     * cleared and the record released before a new slot is allocated.
     */
    private static void clearStaleEditorPad(ServerLevel level, UUID owner) {
        if (level == null || owner == null) {
            return;
        }
        EditorPadData padData = editorPads(level);
        EditorPadRecord stale = padData.record(owner);
        if (stale == null) {
            return;
        }
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            TowerRunManager.clearGenerationArea(level, stale.bounds().toAabb(), batch);
        }
        padData.release(owner);
    }

    /**
     * The search starts at the counter and skips each index held by a pad record, e.g. with the
     * counter at 0 and slots 0 and 1 held it returns (192,80,0) and sets the counter to 3; slots
     * freed below the counter are found again only after it resets on restart.
     */
    private static BlockPos allocateEditorOrigin(EditorPadData padData) {
        int index = Math.max(0, nextEditorIndex);
        if (padData != null) {
            while (padData.indexOccupied(index)) {
                index++;
            }
        }
        nextEditorIndex = index + 1;
        return new BlockPos(index * EDITOR_SPACING, 80, 0);
    }

    private static int slotIndex(BlockPos origin) {
        // floorDiv keeps negative X in the right slot, e.g. X -10 gives -1 while X 192 gives 2; a
        // null origin counts as slot 0.
        return origin == null ? 0 : Math.floorDiv(origin.getX(), EDITOR_SPACING);
    }

    private static EditorPadData editorPads(ServerLevel level) {
        // Creates empty pad data on first use and loads the saved copy when one exists.
        return level.getDataStorage().computeIfAbsent(EditorPadData.FACTORY, EDITOR_PADS_DATA);
    }

    private static EditorSession sessionForTool(ServerPlayer player) {
        // Sessions are only handed out at operator permission level 2, so every tool action and
        // save is refused below it.
        if (player == null || !player.hasPermissions(2)) {
            return null;
        }
        EditorSession session = SESSIONS.get(player.getUUID());
        if (session != null) {
            return session;
        }
        TowerRoomEditorPlayerState state = player.getData(ModAttachments.TOWER_ROOM_EDITOR.get());
        EditorSessionData saved = state.loadSession();
        if (saved == null) {
            return null;
        }
        // A session restored from the attachment is registered and its pad recorded;
        // rememberEditorPad ignores a null level when the editor dimension is missing.
        session = saved.toSession();
        SESSIONS.put(player.getUUID(), session);
        rememberEditorPad(player.server.getLevel(EDITOR_LEVEL), player.getUUID(), session, editorOccupancyBounds(session, null));
        return session;
    }

    /**
     * The return point is captured only once, so entering again from inside the editor keeps the
     * original exit. An existing session keeps its origin; otherwise any stale pad this player
     * left is cleared and a new slot allocated. The session is registered, recorded and saved to
     * the attachment before the teleport.
     */
    private static EditorContext beginEditorSession(CommandSourceStack source, ServerPlayer player) {
        ServerLevel editor = player.server.getLevel(EDITOR_LEVEL);
        if (editor == null) {
            source.sendFailure(Component.translatable("command.moonspire.tower.room.editor.missing_dimension"));
            return null;
        }

        TowerRoomEditorPlayerState editorState = player.getData(ModAttachments.TOWER_ROOM_EDITOR.get());
        if (!editorState.returnCaptured()) {
            editorState.captureReturn(player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
        }

        EditorSession previous = SESSIONS.get(player.getUUID());
        if (previous == null) {
            EditorSessionData saved = editorState.loadSession();
            if (saved != null) {
                previous = saved.toSession();
            }
        }
        EditorPadData padData = editorPads(editor);
        if (previous == null) {
            clearStaleEditorPad(editor, player.getUUID());
        }
        BlockPos origin = previous == null ? allocateEditorOrigin(padData) : previous.origin;
        EditorSession session = previous == null ? EditorSession.fresh(origin) : previous;
        SESSIONS.put(player.getUUID(), session);
        rememberEditorPad(editor, player.getUUID(), session, editorOccupancyBounds(session, null));
        editorState.saveSession(session.snapshot());
        player.setData(ModAttachments.TOWER_ROOM_EDITOR.get(), editorState);

        player.teleportTo(editor, origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5, player.getYRot(), player.getXRot());
        return new EditorContext(editor, session);
    }

    /**
     * State is persisted before the payload is sent, so the client never shows points that have
     * not been stored.
     */
    private static void syncEditorSnapshot(ServerPlayer player, EditorSession session) {
        if (player == null || session == null) {
            return;
        }
        syncEditorState(player, session);
        PacketDistributor.sendToPlayer(player, new TowerRoomEditorSnapshotPayload(
            true,
            session.mode.id,
            session.editingRoomId,
            session.roomA,
            session.roomB,
            session.playerSpawn,
            session.monsterSpawn,
            session.triggerA,
            session.triggerB,
            session.playerSpawnYaw,
            session.monsterSpawnYaw
        ));
    }

    /**
     * Writes the snapshot into the attachment and updates the pad record from the current
     * selection.
     */
    private static void syncEditorState(ServerPlayer player, EditorSession session) {
        if (player == null || session == null) {
            return;
        }
        TowerRoomEditorPlayerState editorState = player.getData(ModAttachments.TOWER_ROOM_EDITOR.get());
        editorState.saveSession(session.snapshot());
        player.setData(ModAttachments.TOWER_ROOM_EDITOR.get(), editorState);
        rememberEditorPad(player.server.getLevel(EDITOR_LEVEL), player.getUUID(), session, editorOccupancyBounds(session, null));
    }

    /**
     * Scans every block between the room corners and stores non-air blocks relative to a room
     * origin at the selection's X/Z centre on its floor. Missing spawns, yaws and trigger corners
     * get the same defaults as a fresh session, and the drop, reward and shop settings come from
     * previousRoom or the defaults.
     */
    private static DeveloperRoomDefinition captureRoom(String id, String displayName, DeveloperRoomType roomType, String monsterPoolId, EditorSession session, ServerLevel level, DeveloperRoomDefinition previousRoom) {
        BlockPos min = min(session.roomA, session.roomB);
        BlockPos max = max(session.roomA, session.roomB);
        // Integer division truncates toward zero: X -6..6 gives 0, X 0..5 gives 2, and X -7..-2
        // gives -4.
        BlockPos origin = new BlockPos((min.getX() + max.getX()) / 2, min.getY(), (min.getZ() + max.getZ()) / 2);
        BlockPos triggerMin = roomType.requiresTriggerBox()
            ? session.triggerA == null || session.triggerB == null ? session.origin.offset(-3, 1, -1) : min(session.triggerA, session.triggerB)
            : null;
        BlockPos triggerMax = roomType.requiresTriggerBox()
            ? session.triggerA == null || session.triggerB == null ? session.origin.offset(3, 4, 3) : max(session.triggerA, session.triggerB)
            : null;
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    blocks.add(new DeveloperRoomDefinition.RoomBlock(
                        x - origin.getX(),
                        y - origin.getY(),
                        z - origin.getZ(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                        serializeProperties(state)
                    ));
                }
            }
        }
        // A missing player yaw becomes 180; a monster yaw of 0 is only filled in when a monster
        // spawn exists or the type requires one.
        Float playerYaw = session.playerSpawnYaw == null ? 180.0F : session.playerSpawnYaw;
        Float monsterYaw = null;
        if (session.monsterSpawn != null || roomType.requiresMonsterSpawn()) {
            monsterYaw = session.monsterSpawnYaw == null ? 0.0F : session.monsterSpawnYaw;
        }
        List<DeveloperRoomDefinition.Vec3i> merchantSpawns = captureMerchantSpawns(roomType, level, min, max, origin);
        return new DeveloperRoomDefinition(
            id,
            displayName == null || displayName.isBlank() ? id : displayName,
            roomType,
            new DeveloperRoomDefinition.Vec3i(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1),
            relative(session.playerSpawn == null ? session.origin.offset(0, 1, 4) : session.playerSpawn, origin),
            session.monsterSpawn == null ? (roomType.requiresMonsterSpawn() ? relative(session.origin.offset(0, 1, -4), origin) : null) : relative(session.monsterSpawn, origin),
            triggerMin == null ? null : relative(triggerMin, origin),
            triggerMax == null ? null : relative(triggerMax, origin),
            playerYaw,
            monsterYaw,
            monsterPoolId,
            Map.of(),
            blocks,
            false,
            previousRoom == null ? List.of() : previousRoom.chestRelicDrops(),
            previousRoom == null ? List.of() : previousRoom.chestMaterialDrops(),
            previousRoom == null ? List.of() : previousRoom.chestConsumableDrops(),
            previousRoom == null ? DeveloperRoomDefinition.DEFAULT_CHEST_GOLD_REWARD : previousRoom.chestGoldReward(),
            previousRoom == null ? List.of() : previousRoom.battleRelicDrops(),
            previousRoom == null ? List.of() : previousRoom.battleMaterialDrops(),
            previousRoom == null ? List.of() : previousRoom.battleConsumableDrops(),
            previousRoom == null ? DeveloperRoomDefinition.DEFAULT_BATTLE_GOLD_REWARD : previousRoom.battleGoldReward(),
            merchantSpawns,
            previousRoom == null ? DeveloperShopDefinition.defaults() : previousRoom.shop()
        ).compacted();
    }

    /**
     * Only SHOP rooms record merchants. Candidates inside the slightly inflated room box are
     * sorted by Y, X, Z and then UUID, so the same merchant is picked each time; only that first
     * one is kept, and it is locked where it stands.
     */
    private static List<DeveloperRoomDefinition.Vec3i> captureMerchantSpawns(DeveloperRoomType roomType, ServerLevel level, BlockPos min, BlockPos max, BlockPos origin) {
        if (roomType != DeveloperRoomType.SHOP || level == null || min == null || max == null || origin == null) {
            return List.of();
        }
        AABB area = AABB.encapsulatingFullBlocks(min, max).inflate(0.5, 1.0, 0.5);
        List<MerchantEntity> merchants = new ArrayList<>(level.getEntitiesOfClass(MerchantEntity.class, area, entity -> !entity.isRemoved()));
        merchants.sort(Comparator
            .comparingInt((MerchantEntity merchant) -> merchant.blockPosition().getY())
            .thenComparingInt(merchant -> merchant.blockPosition().getX())
            .thenComparingInt(merchant -> merchant.blockPosition().getZ())
            .thenComparing(merchant -> merchant.getUUID().toString()));
        if (merchants.isEmpty()) {
            return List.of();
        }
        MerchantEntity merchant = merchants.getFirst();
        // Locks the chosen merchant at its current position so it stays on the spot that was just
        // recorded.
        merchant.lockPosition(merchant.getX(), merchant.getY(), merchant.getZ());
        return List.of(relative(merchant.blockPosition(), origin));
    }

    private static Map<String, String> serializeProperties(BlockState state) {
        // LinkedHashMap keeps the properties in the order the block state lists them.
        Map<String, String> values = new LinkedHashMap<>();
        for (Property<?> property : state.getProperties()) {
            values.put(property.getName(), propertyValueName(state, property));
        }
        return values;
    }

    /**
     * The type parameter ties the value to its property so getName accepts it.
     */
    private static <T extends Comparable<T>> String propertyValueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static DeveloperRoomDefinition.Vec3i relative(BlockPos pos, BlockPos origin) {
        return new DeveloperRoomDefinition.Vec3i(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
    }

    private static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    private static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /**
     * Clearing and generation share one block batch, and the cleanup bounds include the incoming
     * room's box, so a larger room replaces the old pad fully. Merchants are spawned after the
     * batch closes, and every session point is rebuilt from the room's relative coordinates, with
     * the mode reset to ROOM.
     */
    private static void pasteRoom(ServerLevel level, UUID owner, EditorSession session, DeveloperRoomDefinition room) {
        BlockBounds targetBounds = roomEditorBounds(session.origin, room);
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            BlockBounds cleanupBounds = editorCleanupBounds(level, owner, session, targetBounds);
            if (cleanupBounds != null) {
                TowerRunManager.clearGenerationArea(level, cleanupBounds.toAabb(), batch);
                clearEditorMerchants(level, cleanupBounds);
            }
            TowerRoomTemplate.generateDeveloperRoom(level, session.origin, room, batch, true);
        }
        spawnEditorMerchants(level, session.origin, room);
        session.editingRoomId = room.id();
        session.mode = ToolMode.ROOM;
        BlockBounds bounds = roomBlockBounds(room);
        session.roomA = session.origin.offset(bounds.min());
        session.roomB = session.origin.offset(bounds.max());
        session.playerSpawn = session.origin.offset(room.playerSpawn().toBlockPos());
        session.monsterSpawn = room.monsterSpawn() == null ? null : session.origin.offset(room.monsterSpawn().toBlockPos());
        session.playerSpawnYaw = room.playerSpawnYaw();
        session.monsterSpawnYaw = room.monsterSpawn() == null ? null : room.monsterSpawnYaw();
        // Trigger corners are restored only when the room requires a trigger box and both stored
        // corners exist.
        session.triggerA = room.requiresTriggerBox() && room.triggerMin() != null ? session.origin.offset(room.triggerMin().toBlockPos()) : null;
        session.triggerB = room.requiresTriggerBox() && room.triggerMax() != null ? session.origin.offset(room.triggerMax().toBlockPos()) : null;
        // The record includes the pasted room's box so later cleanup reaches blocks placed outside
        // the old selection.
        rememberEditorPad(level, owner, session, editorOccupancyBounds(session, targetBounds));
    }

    /**
     * Works out the room box relative to its origin. The fallback centres the size on the origin:
     * size 12 gives X -6..5. If the blocks' X or Z extent equals the size, their own minimum wins,
     * so a room captured at X 0..11 (origin 5, blocks -5..6) pastes back as -5..6. Y always runs
     * from 0 to size Y - 1.
     */
    private static BlockBounds roomBlockBounds(DeveloperRoomDefinition room) {
        BlockPos fallbackMin = roomSizeMin(room);
        BlockPos fallbackMax = fallbackMin.offset(Math.max(1, Math.abs(room.size().x())) - 1, Math.max(1, Math.abs(room.size().y())) - 1, Math.max(1, Math.abs(room.size().z())) - 1);
        if (room.blocks().isEmpty()) {
            return new BlockBounds(fallbackMin, fallbackMax);
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (DeveloperRoomDefinition.RoomBlock block : room.blocks()) {
            minX = Math.min(minX, block.x());
            minY = Math.min(minY, block.y());
            minZ = Math.min(minZ, block.z());
            maxX = Math.max(maxX, block.x());
            maxY = Math.max(maxY, block.y());
            maxZ = Math.max(maxZ, block.z());
        }
        int sizeX = Math.max(1, Math.abs(room.size().x()));
        int sizeZ = Math.max(1, Math.abs(room.size().z()));
        int roomMinX = maxX - minX + 1 == sizeX ? minX : fallbackMin.getX();
        int roomMinZ = maxZ - minZ + 1 == sizeZ ? minZ : fallbackMin.getZ();
        // Y runs from 0 up to the fallback top, so blocks below the room floor are not part of
        // this box.
        return new BlockBounds(new BlockPos(roomMinX, 0, roomMinZ), new BlockPos(roomMinX + sizeX - 1, fallbackMax.getY(), roomMinZ + sizeZ - 1));
    }

    /**
     * Turns the relative box into world coordinates at the given origin; null origin or room gives
     * null.
     */
    private static BlockBounds roomEditorBounds(BlockPos origin, DeveloperRoomDefinition room) {
        if (origin == null || room == null) {
            return null;
        }
        BlockBounds bounds = roomBlockBounds(room);
        return new BlockBounds(origin.offset(bounds.min()), origin.offset(bounds.max()));
    }

    private static BlockPos roomSizeMin(DeveloperRoomDefinition room) {
        // Negative or zero sizes are treated as their absolute value, with a minimum of 1.
        int sizeX = Math.max(1, Math.abs(room.size().x()));
        int sizeZ = Math.max(1, Math.abs(room.size().z()));
        return new BlockPos(-Math.floorDiv(sizeX, 2), 0, -Math.floorDiv(sizeZ, 2));
    }

    /**
     * Only the first merchant spawn of a SHOP room is used. The merchant is centred on its block,
     * faces 180, is locked in place, flagged as an editor preview and made persistent.
     */
    private static void spawnEditorMerchants(ServerLevel level, BlockPos origin, DeveloperRoomDefinition room) {
        if (level == null || origin == null || room == null || room.roomType() != DeveloperRoomType.SHOP) {
            return;
        }
        if (room.merchantSpawns().isEmpty()) {
            return;
        }
        DeveloperRoomDefinition.Vec3i spawn = room.merchantSpawns().getFirst();
        MerchantEntity merchant = ModEntityTypes.MERCHANT.get().create(level);
        if (merchant == null) {
            return;
        }
        BlockPos pos = origin.offset(spawn.toBlockPos());
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        merchant.moveTo(x, y, z, 180.0F, 0.0F);
        merchant.lockPosition(x, y, z);
        merchant.setEditorPreview(true);
        merchant.setYHeadRot(180.0F);
        merchant.setYBodyRot(180.0F);
        merchant.setPersistenceRequired();
        level.addFreshEntity(merchant);
    }

    /**
     * Recomputes the room origin from the selection with the same formula captureRoom uses, so the
     * respawned merchant lands on the spot just captured, after clearing every merchant inside the
     * selection.
     */
    private static void normalizeEditorMerchants(ServerLevel level, EditorSession session, DeveloperRoomDefinition room) {
        if (level == null || session == null || room == null || room.roomType() != DeveloperRoomType.SHOP) {
            return;
        }
        BlockBounds bounds = selectionBounds(session);
        if (bounds == null) {
            return;
        }
        BlockPos origin = new BlockPos((bounds.min().getX() + bounds.max().getX()) / 2, bounds.min().getY(), (bounds.min().getZ() + bounds.max().getZ()) / 2);
        clearEditorMerchants(level, bounds);
        spawnEditorMerchants(level, origin, room);
    }

    private static void clearEditorMerchants(ServerLevel level, BlockBounds bounds) {
        if (level == null || bounds == null) {
            return;
        }
        // Discards every MerchantEntity in a box widened by 0.75 sideways and 1 vertically,
        // whether or not it is a preview.
        level.getEntities((Entity) null, bounds.toAabb().inflate(0.75, 1.0, 0.75), entity -> entity instanceof MerchantEntity)
            .forEach(Entity::discard);
    }

    /**
     * Persisted form of a session, stored in the player attachment and produced by
     * EditorSession.snapshot.
     */
    public record EditorSessionData(BlockPos origin, String modeId, String editingRoomId, BlockPos roomA, BlockPos roomB, BlockPos playerSpawn, BlockPos monsterSpawn, Float playerSpawnYaw, Float monsterSpawnYaw, BlockPos triggerA, BlockPos triggerB) {
        private EditorSession toSession() {
            // A null origin becomes the world origin; the constructor's fresh defaults are then
            // overwritten by the stored values, nulls included.
            EditorSession session = new EditorSession(origin == null ? BlockPos.ZERO : origin);
            session.mode = ToolMode.byId(modeId);
            session.editingRoomId = editingRoomId == null ? "" : editingRoomId;
            session.roomA = roomA;
            session.roomB = roomB;
            session.playerSpawn = playerSpawn;
            session.monsterSpawn = monsterSpawn;
            session.playerSpawnYaw = playerSpawnYaw;
            // A stored yaw is dropped when no monster spawn is stored.
            session.monsterSpawnYaw = monsterSpawn == null ? null : monsterSpawnYaw;
            session.triggerA = triggerA;
            session.triggerB = triggerB;
            return session;
        }
    }

    /**
     * Level-wide saved data mapping each owner to the slot and bounds their pad occupies;
     * allocation and stale cleanup read it.
     */
    private static final class EditorPadData extends SavedData {
        private static final SavedData.Factory<EditorPadData> FACTORY = new SavedData.Factory<>(EditorPadData::new, EditorPadData::load, null);
        /**
         * Keyed by owner, so each player holds at most one pad record.
         */
        private final Map<UUID, EditorPadRecord> records = new HashMap<>();

        /**
         * Records that fail to parse are skipped instead of failing the whole load.
         */
        private static EditorPadData load(CompoundTag tag, HolderLookup.Provider provider) {
            EditorPadData data = new EditorPadData();
            ListTag recordTags = tag.getList("records", Tag.TAG_COMPOUND);
            for (int i = 0; i < recordTags.size(); i++) {
                EditorPadRecord record = EditorPadRecord.load(recordTags.getCompound(i));
                if (record != null) {
                    data.records.put(record.owner(), record);
                }
            }
            return data;
        }

        private EditorPadRecord record(UUID owner) {
            return records.get(owner);
        }

        private boolean indexOccupied(int index) {
            // Linear scan over all records; a slot counts as taken while any owner's record uses
            // its index.
            return records.values().stream().anyMatch(record -> record.index() == index);
        }

        private void update(UUID owner, int index, BlockPos origin, BlockBounds bounds) {
            EditorPadRecord record = new EditorPadRecord(owner, index, origin, bounds);
            // Map.put returns the previous record, and record equality compares every field, so an
            // unchanged update does not mark the data dirty.
            if (!record.equals(records.put(owner, record))) {
                setDirty();
            }
        }

        private void release(UUID owner) {
            // Marks dirty only when a record was actually removed.
            if (records.remove(owner) != null) {
                setDirty();
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag recordTags = new ListTag();
            for (EditorPadRecord record : records.values()) {
                recordTags.add(record.save());
            }
            tag.put("records", recordTags);
            return tag;
        }
    }

    /**
     * One owner's pad: slot index, origin and the widest bounds recorded for it.
     */
    private record EditorPadRecord(UUID owner, int index, BlockPos origin, BlockBounds bounds) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("owner", owner.toString());
            tag.putInt("index", index);
            tag.put("origin", saveBlockPos(origin));
            tag.put("bounds", bounds.save());
            return tag;
        }

        private static EditorPadRecord load(CompoundTag tag) {
            try {
                // A missing owner string reads as "", which UUID.fromString rejects, so such
                // entries load as null and are dropped.
                UUID owner = UUID.fromString(tag.getString("owner"));
                int index = tag.getInt("index");
                BlockPos origin = loadBlockPos(tag.getCompound("origin"));
                BlockBounds bounds = BlockBounds.load(tag.getCompound("bounds"));
                return new EditorPadRecord(owner, index, origin, bounds);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        private static CompoundTag saveBlockPos(BlockPos pos) {
            // A null origin is written as the world origin.
            BlockPos safePos = pos == null ? BlockPos.ZERO : pos;
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", safePos.getX());
            tag.putInt("y", safePos.getY());
            tag.putInt("z", safePos.getZ());
            return tag;
        }

        private static BlockPos loadBlockPos(CompoundTag tag) {
            // Missing keys read as 0.
            return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        }
    }

    /**
     * Axis-aligned inclusive block box.
     */
    private record BlockBounds(BlockPos min, BlockPos max) {
        /**
         * Normalizes corners so min is at most max on each axis, e.g. (5,1,-2) and (0,3,4) give
         * min (0,1,-2) and max (5,3,4); a null min becomes the world origin and a null max
         * collapses the box to min.
         */
        private BlockBounds {
            BlockPos safeMin = min == null ? BlockPos.ZERO : min;
            BlockPos safeMax = max == null ? safeMin : max;
            min = new BlockPos(Math.min(safeMin.getX(), safeMax.getX()), Math.min(safeMin.getY(), safeMax.getY()), Math.min(safeMin.getZ(), safeMax.getZ()));
            max = new BlockPos(Math.max(safeMin.getX(), safeMax.getX()), Math.max(safeMin.getY(), safeMax.getY()), Math.max(safeMin.getZ(), safeMax.getZ()));
        }

        private static BlockBounds between(BlockPos a, BlockPos b) {
            // Null when either corner is unset, so the include calls skip it.
            if (a == null || b == null) {
                return null;
            }
            return new BlockBounds(a, b);
        }

        /**
         * Smallest box covering both; a null argument leaves the box unchanged, which lets
         * optional selections chain.
         */
        private BlockBounds include(BlockBounds other) {
            if (other == null) {
                return this;
            }
            return new BlockBounds(
                new BlockPos(Math.min(min.getX(), other.min.getX()), Math.min(min.getY(), other.min.getY()), Math.min(min.getZ(), other.min.getZ())),
                new BlockPos(Math.max(max.getX(), other.max.getX()), Math.max(max.getY(), other.max.getY()), Math.max(max.getZ(), other.max.getZ()))
            );
        }

        /**
         * Cuts X and Z to origin ±47 and leaves Y alone; with origin X 96 a box reaching X 20..200
         * becomes 49..143.
         */
        private BlockBounds clampToEditorSlot(BlockPos origin) {
            if (origin == null) {
                return this;
            }
            int minX = Math.max(min.getX(), origin.getX() - EDITOR_SLOT_HALF_WIDTH);
            int maxX = Math.min(max.getX(), origin.getX() + EDITOR_SLOT_HALF_WIDTH);
            int minZ = Math.max(min.getZ(), origin.getZ() - EDITOR_SLOT_HALF_WIDTH);
            int maxZ = Math.min(max.getZ(), origin.getZ() + EDITOR_SLOT_HALF_WIDTH);
            return new BlockBounds(new BlockPos(minX, min.getY(), minZ), new BlockPos(maxX, max.getY(), maxZ));
        }

        /**
         * Used to stretch cleanup over the full build height so nothing built above or below the
         * pad is left behind.
         */
        private BlockBounds withVerticalRange(int minY, int maxY) {
            return new BlockBounds(new BlockPos(min.getX(), minY, min.getZ()), new BlockPos(max.getX(), maxY, max.getZ()));
        }

        private AABB toAabb() {
            // encapsulatingFullBlocks covers both corner blocks completely, so the max corner is
            // included.
            return AABB.encapsulatingFullBlocks(min, max);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("minX", min.getX());
            tag.putInt("minY", min.getY());
            tag.putInt("minZ", min.getZ());
            tag.putInt("maxX", max.getX());
            tag.putInt("maxY", max.getY());
            tag.putInt("maxZ", max.getZ());
            return tag;
        }

        private static BlockBounds load(CompoundTag tag) {
            // Missing keys read as 0.
            return new BlockBounds(
                new BlockPos(tag.getInt("minX"), tag.getInt("minY"), tag.getInt("minZ")),
                new BlockPos(tag.getInt("maxX"), tag.getInt("maxY"), tag.getInt("maxZ"))
            );
        }
    }

    private record EditorContext(ServerLevel editor, EditorSession session) {
    }

    /**
     * Mutable per-player editing state; the origin is fixed for the session, and a null point
     * means that value has been cleared.
     */
    static final class EditorSession {
        private final BlockPos origin;
        private ToolMode mode = ToolMode.ROOM;
        private String editingRoomId = "";
        private BlockPos roomA;
        private BlockPos roomB;
        private BlockPos playerSpawn;
        private BlockPos monsterSpawn;
        private Float playerSpawnYaw;
        private Float monsterSpawnYaw;
        private BlockPos triggerA;
        private BlockPos triggerB;

        private EditorSession(BlockPos origin) {
            this.origin = origin;
            resetFreshSelection();
        }

        private static EditorSession fresh(BlockPos origin) {
            return new EditorSession(origin);
        }

        /**
         * For origin (0,80,0) this gives a 13 by 7 by 13 room from (-6,80,-6) to (6,86,6), a
         * player spawn at z+4 and a monster spawn at z-4 one block up facing 180 and 0, and a
         * trigger box from (-3,81,-1) to (3,84,3). The room id and mode are cleared too.
         */
        private void resetFreshSelection() {
            roomA = origin.offset(-6, 0, -6);
            roomB = origin.offset(6, 6, 6);
            playerSpawn = origin.offset(0, 1, 4);
            monsterSpawn = origin.offset(0, 1, -4);
            playerSpawnYaw = 180.0F;
            monsterSpawnYaw = 0.0F;
            triggerA = origin.offset(-3, 1, -1);
            triggerB = origin.offset(3, 4, 3);
            editingRoomId = "";
            mode = ToolMode.ROOM;
        }

        private void setPoint(BlockPos pos) {
            setPoint(pos, Direction.UP, false);
        }

        /**
         * Returns the position that was stored, which for spawn modes is the neighbour of the
         * clicked block.
         */
        private BlockPos setPoint(BlockPos pos, Direction face, boolean secondary) {
            BlockPos spawnPos = spawnPoint(pos, face);
            switch (mode) {
                case ROOM -> {
                    if (secondary) {
                        roomB = pos;
                    } else {
                        roomA = pos;
                    }
                    return pos;
                }
                case PLAYER_SPAWN -> {
                    playerSpawn = spawnPos;
                    return spawnPos;
                }
                case MONSTER_SPAWN -> {
                    monsterSpawn = spawnPos;
                    return spawnPos;
                }
                case TRIGGER -> {
                    if (secondary) {
                        triggerB = pos;
                    } else {
                        triggerA = pos;
                    }
                    return pos;
                }
                default -> {
                    return pos;
                }
            }
        }

        private static BlockPos spawnPoint(BlockPos pos, Direction face) {
            // A null face is treated as the top face.
            Direction direction = face == null ? Direction.UP : face;
            return pos.relative(direction);
        }

        private void setFacing(float yaw) {
            // Only spawn modes store a yaw; other modes ignore the call.
            switch (mode) {
                case PLAYER_SPAWN -> playerSpawnYaw = yaw;
                case MONSTER_SPAWN -> monsterSpawnYaw = yaw;
                default -> {
                }
            }
        }

        /**
         * Spawn modes clear their yaw together with the point.
         */
        private void clearCurrent() {
            switch (mode) {
                case ROOM -> {
                    roomA = null;
                    roomB = null;
                }
                case PLAYER_SPAWN -> {
                    playerSpawn = null;
                    playerSpawnYaw = null;
                }
                case MONSTER_SPAWN -> {
                    monsterSpawn = null;
                    monsterSpawnYaw = null;
                }
                case TRIGGER -> {
                    triggerA = null;
                    triggerB = null;
                }
            }
        }

        private EditorSessionData snapshot() {
            // Saves the mode by its string id, which ToolMode.byId reads back.
            return new EditorSessionData(origin, mode.id, editingRoomId, roomA, roomB, playerSpawn, monsterSpawn, playerSpawnYaw, monsterSpawnYaw, triggerA, triggerB);
        }
    }

    private static float normalizeSpawnYaw(float yaw) {
        return DeveloperRoomDefinition.normalizeSpawnYaw(yaw);
    }

    /**
     * The ids are persisted in session data and sent to the client, and the declaration order sets
     * the cycling order.
     */
    private enum ToolMode {
        ROOM("room"),
        PLAYER_SPAWN("player_spawn"),
        MONSTER_SPAWN("monster_spawn"),
        TRIGGER("trigger");

        private final String id;

        ToolMode(String id) {
            this.id = id;
        }

        private ToolMode next() {
            ToolMode[] values = values();
            // Wraps from the last value to the first, so TRIGGER goes back to ROOM.
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * Matching ignores case; a null, blank or unknown id falls back to ROOM.
         */
        private static ToolMode byId(String id) {
            if (id == null || id.isBlank()) {
                return ROOM;
            }
            for (ToolMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id)) {
                    return mode;
                }
            }
            return ROOM;
        }

        private Component translationName() {
            // Builds the translation key from the id, e.g.
            // message.moonspire.room_tool.mode.trigger.
            return Component.translatable("message.moonspire.room_tool.mode." + id);
        }

        private boolean isSpawnMode() {
            return this == PLAYER_SPAWN || this == MONSTER_SPAWN;
        }
    }
}
