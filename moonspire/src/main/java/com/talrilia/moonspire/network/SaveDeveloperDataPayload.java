/*
 * Receives a developer-data save from a client with permission level 2, checks it on the server
 * thread, waits for any separately uploaded assets, stores it, and streams the stored data back to
 * clients in chunks. The payload carries a save id, the edited JSON and the number of assets the
 * client is uploading on its own. Uploaded assets and saves still waiting for them live in two
 * static maps keyed by player and save id, so assets may arrive before or after the save itself.
 * Tower-route and monster-group checks run only when the edit changes data that tower runs read.
 * An accepted save may abort runs or refresh the prep lobby, then resyncs every online player,
 * while a rejected one resends the stored data with a failure status key.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperAsset;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomSaveNormalizer;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveDeveloperDataPayload(UUID saveId, String json, int assetCount) implements CustomPacketPayload {
    /**
     * Upper bound on the UTF-8 JSON size in both directions: 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int MAX_JSON_BYTES = 8 * 1024 * 1024;
    /**
     * Number of 50 ms polls a waiting save gets before it is rejected for missing assets, so at
     * least about 15 seconds of waiting.
     */
    private static final int MAX_PENDING_SAVE_TICKS = 300;
    /**
     * Thirty seconds in nanoseconds: a waiting request expires this long after creation, and an
     * asset bucket this long after its last upload.
     */
    private static final long MAX_PENDING_SAVE_NANOS = 30_000_000_000L;
    /**
     * These keys go to the client as the save status of a rejection, one per failure cause.
     */
    private static final String SAVE_FAILED_KEY = "debug.moonspire.save_failed";
    private static final String SAVE_FAILED_ROUTE_KEY = "debug.moonspire.save_failed_route";
    private static final String SAVE_FAILED_CAPACITY_KEY = "debug.moonspire.save_failed_capacity";
    private static final String SAVE_FAILED_ASSETS_TIMEOUT_KEY = "debug.moonspire.save_failed_assets_timeout";
    private static final String SAVE_FAILED_IO_KEY = "debug.moonspire.save_failed_io";
    public static final CustomPacketPayload.Type<SaveDeveloperDataPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("moonspire", "save_developer_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveDeveloperDataPayload> STREAM_CODEC =
            StreamCodec.of(SaveDeveloperDataPayload::write, SaveDeveloperDataPayload::read);
    /**
     * Both maps are plain HashMaps; handle and tick reach them on the server thread through
     * enqueueWork and server.execute.
     */
    private static final Map<SaveKey, PendingSaveAssets> PENDING_ASSETS = new HashMap<>();
    private static final Map<SaveKey, PendingSaveRequest> PENDING_REQUESTS = new HashMap<>();

    /**
     * Normalises decoded or hand-built values: a missing save id becomes a random one, missing
     * JSON becomes empty, and the asset count is clamped to 0..256, so 300 becomes 256 and -1
     * becomes 0.
     */
    public SaveDeveloperDataPayload {
        saveId = saveId == null ? UUID.randomUUID() : saveId;
        json = json == null ? "" : json;
        assetCount = Math.max(0, Math.min(256, assetCount));
    }

    public SaveDeveloperDataPayload(String json) {
        this(UUID.randomUUID(), json, 0);
    }

    /**
     * Only the size of the asset list is kept; the assets themselves travel in separate upload
     * payloads under the same save id.
     */
    public SaveDeveloperDataPayload(UUID saveId, String json, List<DeveloperAsset> assets) {
        this(saveId, json, assets == null ? 0 : assets.size());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Drops the payload unless the sender is a server player with permission level 2, then defers
     * the work to the server thread, where the shared maps are touched.
     */
    public static void handle(SaveDeveloperDataPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !player.hasPermissions(2)) {
            return;
        }
        context.enqueueWork(() -> processDeveloperSave(player, payload.saveId, payload.json, payload.assetCount));
    }

    /**
     * Entry point for both a freshly received save and a retry from a waiting request, so the
     * permission check is repeated here.
     */
    static void processDeveloperSave(ServerPlayer player, UUID saveId, String json, int assetCount) {
        if (player == null || saveId == null || !player.hasPermissions(2)) {
            return;
        }
        // Purging first keeps expired requests and asset buckets from being matched by this save.
        purgeExpiredPendingSaves();
        try {
            // The baseline is parsed from the JSON of the stored data, and every change check
            // below compares it with the incoming data.
            DeveloperData previous = DeveloperData.fromJson(DeveloperDataManager.load().toJson());
            DeveloperData data = DeveloperData.fromJsonPreservingBuiltInRoomEdits(json);
            // Rewrites edits of built-in rooms in place and returns old-to-new room ids, which go
            // back only to the saver with the acceptance sync.
            Map<String, String> roomReplacementIds = DeveloperRoomSaveNormalizer.normalizeBuiltInRoomEdits(data);
            boolean runAffectingDataChanged = runAffectingDataChanged(previous, data);
            boolean lobbyDataChanged = lobbyDataChanged(previous, data);
            // Route and capacity checks run only when run-affecting data changed, so a lobby-only
            // or cosmetic edit is saved even if the stored towers would fail them.
            if (runAffectingDataChanged) {
                // The first tower with an invalid layer rejects the whole save; the message
                // carries the layer, the translated room type and the allowed count range.
                Optional<DeveloperTowerRoutePlanner.ValidationError> routeError = firstInvalidTower(data);
                if (routeError.isPresent()) {
                    DeveloperTowerRoutePlanner.ValidationError error = routeError.get();
                    player.displayClientMessage(Component.translatable(
                            error.translationKey(),
                            error.layer(),
                            Component.translatable("debug.moonspire.room_type." + error.roomType().id()),
                            error.minCount(),
                            error.maxCount()), false);
                    syncSaveRejectedDeveloperData(player, saveId, SAVE_FAILED_ROUTE_KEY);
                    clearPending(player, saveId);
                    return;
                }
                // Capacity is checked against the tower dimension; any error names the layer,
                // step, required groups, room and available groups.
                ServerLevel towerLevel = player.server.getLevel(TowerRunManager.TOWER_LEVEL);
                Optional<DeveloperDataManager.MonsterGroupCapacityError> capacityError = DeveloperDataManager.firstMonsterGroupCapacityError(data, towerLevel);
                if (capacityError.isPresent()) {
                    DeveloperDataManager.MonsterGroupCapacityError error = capacityError.get();
                    player.displayClientMessage(Component.translatable(
                            "debug.moonspire.tower_monster_group_capacity_invalid",
                            error.layer(),
                            error.step(),
                            error.requiredGroups(),
                            error.roomId(),
                            error.availableGroups()), false);
                    syncSaveRejectedDeveloperData(player, saveId, SAVE_FAILED_CAPACITY_KEY);
                    clearPending(player, saveId);
                    return;
                }
            }
            // Assets are taken only after validation passes, so an invalid save is rejected at
            // once instead of waiting for uploads.
            List<DeveloperAsset> assets = takeUploadedAssets(player, saveId, assetCount);
            // Null means not all expected assets have arrived; the save is parked and this method
            // runs again with the same JSON once they do.
            if (assets == null) {
                waitForUploadedAssets(player, saveId, json, assetCount);
                return;
            }
            completeDeveloperSave(player, saveId, data, assets, runAffectingDataChanged, lobbyDataChanged, roomReplacementIds);
        } catch (IOException exception) {
            player.displayClientMessage(
                    Component.translatable("debug.moonspire.developer_save_failed_detail", failureMessage(exception)),
                    false);
            syncSaveRejectedDeveloperData(player, saveId, SAVE_FAILED_IO_KEY);
            clearPending(player, saveId);
        }
    }

    /**
     * Stores the data with its assets, then applies server-side effects and syncs clients; pending
     * state for this save is cleared however it ends.
     */
    private static void completeDeveloperSave(
            ServerPlayer player,
            UUID saveId,
            DeveloperData data,
            List<DeveloperAsset> assets,
            boolean runAffectingDataChanged,
            boolean lobbyDataChanged,
            Map<String, String> roomReplacementIds)
            throws IOException {
        try {
            DeveloperDataManager.save(data, assets);
            // A run-affecting change aborts every tower run first; the lobby is refreshed on top
            // when the lobby room changed as well, and a lobby-only change just refreshes it.
            if (runAffectingDataChanged) {
                TowerRunManager.abortAllForDeveloperDataChange(player.server);
                if (lobbyDataChanged) {
                    TowerRunManager.refreshPrepLobbyForDeveloperDataChange(player.server);
                }
            } else if (lobbyDataChanged) {
                TowerRunManager.refreshPrepLobbyForDeveloperDataChange(player.server);
            }
            // Runs after the save so card cleanup sees the new data, and before the sync so
            // clients receive cleaned cards.
            cleanupOnlinePlayerCards(player.server);
            syncDeveloperData(player.server, player, saveId, data, roomReplacementIds);
        } finally {
            clearPending(player, saveId);
        }
    }

    /**
     * Invalid or incomplete uploads are ignored. A valid asset joins its player's and save's
     * bucket, and if a save is already waiting it is tried at once rather than on the next 50 ms
     * poll.
     */
    static void acceptUploadedAsset(ServerPlayer player, UUID saveId, DeveloperAsset asset) {
        if (player == null || saveId == null || asset == null || !asset.valid()) {
            return;
        }
        purgeExpiredPendingSaves();
        PENDING_ASSETS.computeIfAbsent(new SaveKey(player.getUUID(), saveId), ignored -> new PendingSaveAssets())
                .put(asset);
        PendingSaveRequest request = PENDING_REQUESTS.get(new SaveKey(player.getUUID(), saveId));
        if (request != null) {
            request.tryComplete(player);
        }
    }

    public static void syncCurrentDeveloperData(ServerPlayer player, boolean openScreen) {
        syncCurrentDeveloperData(player, openScreen, Map.of());
    }

    /**
     * Cached fingerprints map asset keys to what the client already holds, letting unchanged
     * assets be skipped; an empty map sends all of them.
     */
    public static void syncCurrentDeveloperData(ServerPlayer player, boolean openScreen, Map<String, String> cachedAssetFingerprints) {
        DeveloperData data = DeveloperDataManager.load();
        sendDeveloperData(player, data, openScreen, cachedAssetFingerprints);
    }

    private static void syncSaveRejectedDeveloperData(ServerPlayer player, UUID saveId) {
        syncSaveRejectedDeveloperData(player, saveId, SAVE_FAILED_KEY);
    }

    /**
     * Rejection resends the stored data, not the rejected edit, flagged as a save acknowledgement
     * that was not accepted, with no room replacements and without opening the screen.
     */
    private static void syncSaveRejectedDeveloperData(ServerPlayer player, UUID saveId, String saveStatusKey) {
        DeveloperData data = DeveloperDataManager.load();
        sendDeveloperData(player, data, false, Map.of(), saveId, Map.of(), true, false, saveStatusKey);
    }

    /**
     * Resends card data to each player the manager's cleanup returns.
     */
    private static void cleanupOnlinePlayerCards(MinecraftServer server) {
        for (ServerPlayer player : DeveloperDataManager.cleanupOnlinePlayerCards(server)) {
            BattleManager.syncCardData(player);
        }
    }

    /**
     * Every online player gets the new data; only the saver, matched by UUID, gets the save id,
     * room replacements and an accepted acknowledgement.
     */
    private static void syncDeveloperData(MinecraftServer server, ServerPlayer saver, UUID sourceSaveId, DeveloperData data, Map<String, String> roomReplacementIds) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(saver.getUUID())) {
                sendDeveloperData(player, data, false, Map.of(), sourceSaveId, roomReplacementIds, true, true, "");
            } else {
                sendDeveloperData(player, data, false);
            }
        }
    }

    /**
     * Wire order is the save UUID, then a VarInt length and the JSON's UTF-8 bytes, then the asset
     * count as a VarInt; read mirrors it exactly.
     */
    private static void write(RegistryFriendlyByteBuf buf, SaveDeveloperDataPayload payload) {
        buf.writeUUID(payload.saveId);
        writeJson(buf, payload.json);
        buf.writeVarInt(payload.assetCount);
    }

    private static SaveDeveloperDataPayload read(RegistryFriendlyByteBuf buf) {
        UUID saveId = buf.readUUID();
        String json = readJson(buf);
        // The count is clamped again on decode, so a hostile or corrupt VarInt cannot exceed 256
        // or go negative.
        int assetCount = Math.max(0, Math.min(256, buf.readVarInt()));
        return new SaveDeveloperDataPayload(saveId, json, assetCount);
    }

    private static void writeJson(RegistryFriendlyByteBuf buf, String json) {
        byte[] bytes = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        // Oversized JSON fails on encode with IllegalArgumentException rather than producing a
        // packet the reader would reject.
        if (bytes.length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Developer data save JSON is too large: " + bytes.length);
        }
        buf.writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readJson(RegistryFriendlyByteBuf buf) {
        int length = buf.readVarInt();
        // The length is checked before the array is allocated, so a negative or huge VarInt never
        // sizes the buffer.
        if (length < 0 || length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Developer data save JSON has invalid size: " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A save counts as run-affecting when the active tower, run-type rooms, monster pools, towers
     * or the run-relevant fields of characters differ; the lobby room id is not part of this.
     */
    private static boolean runAffectingDataChanged(DeveloperData previous, DeveloperData next) {
        return !Objects.equals(previous.activeTowerId, next.activeTowerId)
                || runAffectingRoomsChanged(previous, next)
                || !Objects.equals(previous.monsterPools, next.monsterPools)
                || !Objects.equals(previous.towers, next.towers)
                || !Objects.equals(runAffectingCharacters(previous), runAffectingCharacters(next));
    }

    /**
     * Characters are reduced to RunAffectingCharacter so changes to fields left out of that record
     * do not count, while list order still matters in the comparison.
     */
    private static List<RunAffectingCharacter> runAffectingCharacters(DeveloperData source) {
        if (source == null || source.characters == null) {
            return List.of();
        }
        return source.characters.stream()
                .map(character -> new RunAffectingCharacter(
                        character.id(),
                        character.displayName(),
                        character.nameKey(),
                        character.description(),
                        character.maxHealth(),
                        character.starterCardIds(),
                        character.starterRelicIds(),
                        character.exclusiveCardIds(),
                        character.exclusiveRewardChance(),
                        character.builtin()))
                .toList();
    }

    /**
     * Both lobby ids pass through the room-id migration before comparing, so an old and a migrated
     * id for the same room count as equal; the lobby room definitions are then compared too.
     */
    private static boolean lobbyDataChanged(DeveloperData previous, DeveloperData next) {
        String previousLobbyId = previous == null ? "" : DeveloperDefaultData.migrateRoomId(previous.lobbyRoomId);
        String nextLobbyId = next == null ? "" : DeveloperDefaultData.migrateRoomId(next.lobbyRoomId);
        if (!Objects.equals(previousLobbyId, nextLobbyId)) {
            return true;
        }
        // A missing data object maps to an empty id, for which roomById returns null, so null
        // against null counts as unchanged.
        return !Objects.equals(roomById(previous, previousLobbyId), roomById(next, nextLobbyId));
    }

    /**
     * Each run type is compared as an id-keyed map, so reordering the rooms list alone does not
     * count as a change.
     */
    private static boolean runAffectingRoomsChanged(DeveloperData previous, DeveloperData next) {
        return typedRoomsChanged(previous, next, DeveloperRoomType.BATTLE)
                || typedRoomsChanged(previous, next, DeveloperRoomType.CHEST)
                || typedRoomsChanged(previous, next, DeveloperRoomType.SHOP)
                || typedRoomsChanged(previous, next, DeveloperRoomType.CAMPFIRE)
                || typedRoomsChanged(previous, next, DeveloperRoomType.START)
                || roomsChangedBetweenRunAndNonRunTypes(previous, next);
    }

    private static boolean typedRoomsChanged(DeveloperData previous, DeveloperData next, DeveloperRoomType type) {
        return !Objects.equals(roomsByType(previous, type), roomsByType(next, type));
    }

    /**
     * Looks at the union of room ids from both sides; an id present on one side only has a null
     * type on the other.
     */
    private static boolean roomsChangedBetweenRunAndNonRunTypes(DeveloperData previous, DeveloperData next) {
        Map<String, DeveloperRoomType> previousTypes = roomTypes(previous);
        Map<String, DeveloperRoomType> nextTypes = roomTypes(next);
        Set<String> ids = new HashSet<>(previousTypes.keySet());
        ids.addAll(nextTypes.keySet());
        for (String id : ids) {
            DeveloperRoomType previousType = previousTypes.get(id);
            DeveloperRoomType nextType = nextTypes.get(id);
            // For example, room r1 typed BATTLE before and removed after gives BATTLE versus null,
            // and BATTLE is a run type, so this returns true; null versus a non-run type returns
            // false.
            if (previousType != nextType && (runAffectingRoomType(previousType) || runAffectingRoomType(nextType))) {
                return true;
            }
        }
        return false;
    }

    private static boolean runAffectingRoomType(DeveloperRoomType type) {
        return type == DeveloperRoomType.BATTLE
                || type == DeveloperRoomType.CHEST
                || type == DeveloperRoomType.SHOP
                || type == DeveloperRoomType.CAMPFIRE
                || type == DeveloperRoomType.START;
    }

    /**
     * Null rooms are skipped, and when two rooms share an id the later one in the list wins.
     */
    private static Map<String, DeveloperRoomDefinition> roomsByType(DeveloperData data, DeveloperRoomType type) {
        Map<String, DeveloperRoomDefinition> rooms = new HashMap<>();
        if (data == null || data.rooms == null) {
            return rooms;
        }
        for (DeveloperRoomDefinition room : data.rooms) {
            if (room != null && room.roomType() == type) {
                rooms.put(room.id(), room);
            }
        }
        return rooms;
    }

    /**
     * Returns the first room whose id matches, or null for a blank id or missing data.
     */
    private static DeveloperRoomDefinition roomById(DeveloperData data, String id) {
        if (data == null || data.rooms == null || id == null || id.isBlank()) {
            return null;
        }
        for (DeveloperRoomDefinition room : data.rooms) {
            if (room != null && id.equals(room.id())) {
                return room;
            }
        }
        return null;
    }

    /**
     * Maps each room id to its type; as with roomsByType, a later duplicate id overwrites an
     * earlier one.
     */
    private static Map<String, DeveloperRoomType> roomTypes(DeveloperData data) {
        Map<String, DeveloperRoomType> types = new HashMap<>();
        if (data == null || data.rooms == null) {
            return types;
        }
        for (DeveloperRoomDefinition room : data.rooms) {
            if (room != null) {
                types.put(room.id(), room.roomType());
            }
        }
        return types;
    }

    /**
     * Towers are checked in list order and the first error found is returned, so only one problem
     * is reported per rejected save.
     */
    private static Optional<DeveloperTowerRoutePlanner.ValidationError> firstInvalidTower(DeveloperData data) {
        if (data == null || data.towers == null) {
            return Optional.empty();
        }
        for (DeveloperTowerDefinition tower : data.towers) {
            Optional<DeveloperTowerRoutePlanner.ValidationError> error = DeveloperTowerRoutePlanner.firstInvalidLayer(tower);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the asset list once exactly the expected number of distinct asset keys has arrived,
     * or null to signal waiting; more distinct keys than expected also yields null.
     */
    private static List<DeveloperAsset> takeUploadedAssets(ServerPlayer player, UUID saveId, int expectedCount) throws IOException {
        // A save with no assets discards any stray uploads for this save id and proceeds with an
        // empty list.
        if (expectedCount <= 0) {
            DeveloperAssetUploadPayload.clear(player.getUUID(), saveId);
            PENDING_ASSETS.remove(new SaveKey(player.getUUID(), saveId));
            return List.of();
        }
        PendingSaveAssets pending = PENDING_ASSETS.get(new SaveKey(player.getUUID(), saveId));
        if (pending != null && pending.complete(expectedCount)) {
            return pending.assets(expectedCount);
        }
        return null;
    }

    /**
     * A null save id drops every pending request and asset bucket of the player but leaves the
     * upload payload state alone; a concrete id clears both maps and that save's upload state.
     */
    static void clearPending(ServerPlayer player, UUID saveId) {
        if (player == null) {
            return;
        }
        if (saveId == null) {
            PENDING_ASSETS.keySet().removeIf(key -> key.playerId.equals(player.getUUID()));
            PENDING_REQUESTS.keySet().removeIf(key -> key.playerId.equals(player.getUUID()));
            return;
        }
        PENDING_ASSETS.remove(new SaveKey(player.getUUID(), saveId));
        PENDING_REQUESTS.remove(new SaveKey(player.getUUID(), saveId));
        DeveloperAssetUploadPayload.clear(player.getUUID(), saveId);
    }

    /**
     * computeIfAbsent keeps the first request for a key, so a repeated save payload with the same
     * id keeps the original JSON and count and does not start a second poll loop.
     */
    private static void waitForUploadedAssets(ServerPlayer player, UUID saveId, String json, int assetCount) {
        SaveKey key = new SaveKey(player.getUUID(), saveId);
        PendingSaveRequest request = PENDING_REQUESTS.computeIfAbsent(key, ignored -> new PendingSaveRequest(saveId, json, assetCount));
        request.schedule(player);
    }

    /**
     * nanoTime differences are used, which stay correct even if the counter wraps.
     */
    private static void purgeExpiredPendingSaves() {
        long now = System.nanoTime();
        // A request expires 30 s after creation regardless of uploads, while an asset bucket is
        // kept as long as uploads keep arriving.
        PENDING_REQUESTS.entrySet().removeIf(entry -> now - entry.getValue().createdNanos > MAX_PENDING_SAVE_NANOS);
        PENDING_ASSETS.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedNanos > MAX_PENDING_SAVE_NANOS);
    }

    private static void sendDeveloperData(ServerPlayer player, DeveloperData data, boolean openScreen) {
        sendDeveloperData(player, data, openScreen, Map.of());
    }

    private static void sendDeveloperData(ServerPlayer player, DeveloperData data, boolean openScreen, Map<String, String> cachedAssetFingerprints) {
        sendDeveloperData(player, data, openScreen, cachedAssetFingerprints, new UUID(0L, 0L), Map.of(), false, false, "");
    }

    private static void sendDeveloperData(ServerPlayer player, DeveloperData data, boolean openScreen, Map<String, String> cachedAssetFingerprints, UUID sourceSaveId, Map<String, String> roomReplacementIds) {
        sendDeveloperData(player, data, openScreen, cachedAssetFingerprints, sourceSaveId, roomReplacementIds, false, false, "");
    }

    /**
     * Sends every asset the client lacks and then the JSON, all under one fresh sync id so the
     * client can group them; a zero UUID as save id means the sync answers no save.
     */
    private static void sendDeveloperData(ServerPlayer player, DeveloperData data, boolean openScreen, Map<String, String> cachedAssetFingerprints, UUID sourceSaveId, Map<String, String> roomReplacementIds, boolean saveAck, boolean saveAccepted, String saveStatusKey) {
        UUID syncId = UUID.randomUUID();
        UUID saveId = sourceSaveId == null ? new UUID(0L, 0L) : sourceSaveId;
        Map<String, String> replacements = roomReplacementIds == null ? Map.of() : roomReplacementIds;
        // Assets go out before the JSON chunks, so they are already on their way when the last
        // chunk arrives.
        List<DeveloperAsset> assets = DeveloperDataManager.currentAssets(data);
        for (DeveloperAsset asset : assets) {
            if (shouldSendAsset(asset, cachedAssetFingerprints)) {
                sendAsset(player, syncId, asset);
            }
        }
        byte[] bytes = data.toJson().getBytes(StandardCharsets.UTF_8);
        // The JSON is split into 8 KiB chunks; at least one chunk is always sent
        int totalChunks = Math.max(1, (bytes.length + 8192 - 1) / 8192);
        // For example, 20,000 bytes give (20000 + 8191) / 8192 = 3 chunks, indices 0 to 2; empty
        // JSON gives 0, raised to 1. Each chunk repeats the full header, including the receiver's
        // current permission status.
        for (int i = 0; i < totalChunks; i++) {
            PacketDistributor.sendToPlayer(player, new DeveloperCenterSyncChunkPayload(
                    syncId,
                    player.hasPermissions(2),
                    openScreen,
                    saveId,
                    replacements,
                    saveAck,
                    saveAccepted,
                    saveStatusKey == null ? "" : saveStatusKey,
                    bytes.length,
                    i,
                    totalChunks,
                    DeveloperAssetChunks.chunk(bytes, i)));
        }
    }

    /**
     * Without a fingerprint cache every asset is sent; with one, an asset is skipped only when the
     * client's fingerprint for its key equals the server's.
     */
    private static boolean shouldSendAsset(DeveloperAsset asset, Map<String, String> cachedAssetFingerprints) {
        if (asset == null || !asset.valid() || cachedAssetFingerprints == null || cachedAssetFingerprints.isEmpty()) {
            return true;
        }
        String knownFingerprint = cachedAssetFingerprints.get(asset.key());
        return knownFingerprint == null || !knownFingerprint.equals(DeveloperDataManager.assetFingerprint(asset));
    }

    /**
     * All chunks of one asset share the sync id, kind, file name and total length so the client
     * can rebuild it.
     */
    private static void sendAsset(ServerPlayer player, UUID syncId, DeveloperAsset asset) {
        byte[] bytes = asset.bytes();
        int totalChunks = DeveloperAssetChunks.totalChunks(bytes);
        for (int i = 0; i < totalChunks; i++) {
            PacketDistributor.sendToPlayer(player, new DeveloperAssetSyncPayload(
                    syncId,
                    asset.kind(),
                    asset.fileName(),
                    bytes.length,
                    i,
                    totalChunks,
                    DeveloperAssetChunks.chunk(bytes, i)));
        }
    }

    /**
     * Keys pending state by both player and save id, so two players using the same save id never
     * share uploads.
     */
    private record SaveKey(UUID playerId, UUID saveId) {
    }

    /**
     * Collects uploaded assets of one save by asset key; re-uploading a key replaces the entry
     * without raising the count.
     */
    private static final class PendingSaveAssets {
        private final Map<String, DeveloperAsset> assets = new HashMap<>();
        private long lastTouchedNanos = System.nanoTime();

        private void put(DeveloperAsset asset) {
            lastTouchedNanos = System.nanoTime();
            // Each upload refreshes the expiry clock used by purgeExpiredPendingSaves.
            assets.put(asset.key(), asset);
        }

        /**
         * Returns a new list in HashMap order, so asset order is not preserved; an incomplete
         * bucket throws, which processDeveloperSave reports as an IO failure.
         */
        private List<DeveloperAsset> assets(int expectedCount) throws IOException {
            if (!complete(expectedCount)) {
                throw new IOException("Incomplete developer asset upload");
            }
            return new ArrayList<>(assets.values());
        }

        /**
         * Exact equality: both too few and too many keys count as incomplete.
         */
        private boolean complete(int expectedCount) {
            return assets.size() == expectedCount;
        }
    }

    /**
     * A save parked until its assets arrive. It keeps the raw JSON so the whole save, validation
     * included, is redone on completion against whatever is stored by then.
     */
    private static final class PendingSaveRequest {
        private final UUID saveId;
        private final String json;
        private final int assetCount;
        private final long createdNanos = System.nanoTime();
        private int waitedTicks;
        /**
         * Guards against arming a second delayed poll while one is outstanding.
         */
        private boolean scheduled;
        /**
         * Set before the save is processed, so a call from acceptUploadedAsset and one from tick
         * cannot both run it.
         */
        private boolean completing;

        private PendingSaveRequest(UUID saveId, String json, int assetCount) {
            this.saveId = saveId;
            this.json = json == null ? "" : json;
            this.assetCount = Math.max(0, assetCount);
        }

        /**
         * The 50 ms delay runs on the shared async executor, then hands tick back to the server
         * thread so the static maps are only touched there.
         */
        private void schedule(ServerPlayer player) {
            if (scheduled || player == null || player.server == null) {
                return;
            }
            scheduled = true;
            CompletableFuture.delayedExecutor(50L, TimeUnit.MILLISECONDS)
                    .execute(() -> player.server.execute(() -> tick(player)));
        }

        /**
         * One poll: try to finish, otherwise count the attempt and re-arm until
         * MAX_PENDING_SAVE_TICKS is reached.
         */
        private void tick(ServerPlayer player) {
            // Cleared first so schedule at the end can arm the next poll.
            scheduled = false;
            // Stops the loop quietly if this request was cleared, completed, purged after 30 s or
            // replaced.
            if (player == null || PENDING_REQUESTS.get(new SaveKey(player.getUUID(), saveId)) != this) {
                return;
            }
            if (tryComplete(player)) {
                return;
            }
            waitedTicks++;
            // On timeout the pending state is cleared before the rejection is sent, so late
            // uploads find no waiting request.
            if (waitedTicks >= MAX_PENDING_SAVE_TICKS) {
                player.displayClientMessage(Component.translatable("debug.moonspire.developer_save_assets_timeout"), false);
                clearPending(player, saveId);
                syncSaveRejectedDeveloperData(player, saveId, SAVE_FAILED_ASSETS_TIMEOUT_KEY);
                return;
            }
            schedule(player);
        }

        /**
         * Returns true once the save has been handed to processDeveloperSave; that call clears
         * this request either way, which ends the poll loop.
         */
        private boolean tryComplete(ServerPlayer player) {
            if (completing || player == null || player.server == null) {
                return false;
            }
            SaveKey key = new SaveKey(player.getUUID(), saveId);
            PendingSaveAssets pending = PENDING_ASSETS.get(key);
            if (pending == null || !pending.complete(assetCount)) {
                return false;
            }
            completing = true;
            processDeveloperSave(player, saveId, json, assetCount);
            return true;
        }
    }

    /**
     * Uses the exception message, falling back to the class's simple name when it is blank or
     * null, and to "unknown" when there is no exception.
     */
    private static String failureMessage(Exception exception) {
        if (exception == null) {
            return "unknown";
        }
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Record equality over exactly these fields decides whether characters changed in a way that
     * affects runs.
     */
    private record RunAffectingCharacter(
            String id,
            String displayName,
            String nameKey,
            String description,
            float maxHealth,
            List<String> starterCardIds,
            List<String> starterRelicIds,
            List<String> exclusiveCardIds,
            float exclusiveRewardChance,
            boolean builtin) {
    }
}
