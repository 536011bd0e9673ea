package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.developer.DeveloperAsset;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperTowerDefinition;
import com.talrilia.moonspire.developer.DeveloperTowerLayerRule;
import com.talrilia.moonspire.developer.DeveloperTowerRoutePlanner;
import com.talrilia.moonspire.network.DeveloperAssetSyncPayload;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.registry.ModAttachments;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TowerRunManager {
    /**
     * Static state shared by all calls. PLAYER_RUNS maps a player UUID to a run id, and no locking
     * is done here.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    private static final Map<UUID, PendingCharacterSelection> CHARACTER_SELECTIONS = new HashMap<>();
    private static final Deque<GenerationCleanupTask> REQUIRED_CLEANUPS = new ArrayDeque<>();
    private static final Deque<GenerationCleanupTask> BACKGROUND_CLEANUPS = new ArrayDeque<>();
    private static final Deque<RoomGenerationTask> ROOM_GENERATIONS = new ArrayDeque<>();

    /**
     * missingLevel reports no tower level, with zero entities scanned or removed.
     */
    private record TowerDropCleanupStats(boolean towerLevelPresent, int scannedEntities, int removedEntities) {
        private static TowerDropCleanupStats missingLevel() {
            return new TowerDropCleanupStats(false, 0, 0);
        }
    }

    private record PortalContactTickStats(int contactsBefore, int contactsAfter) {
    }

    private record LobbyTickStats(int initialLobbyPlayers, int finalLobbyPlayers, int snapshotSends) {
    }

    private record RunTickStats(int members, TowerPhase phase) {
    }

    private record CleanupTickStats(int activeTasks, int completedTasks, int workUnits, int changedBlocks,
                                    int removedEntities, int skippedChunks) {
        private static CleanupTickStats empty() {
            return new CleanupTickStats(0, 0, 0, 0, 0, 0);
        }

        /**
         * A null other is treated as all zeros.
         */
        private CleanupTickStats plus(CleanupTickStats other) {
            if (other == null) {
                return this;
            }
            return new CleanupTickStats(
                    this.activeTasks + other.activeTasks,
                    this.completedTasks + other.completedTasks,
                    this.workUnits + other.workUnits,
                    this.changedBlocks + other.changedBlocks,
                    this.removedEntities + other.removedEntities,
                    this.skippedChunks + other.skippedChunks);
        }
    }

    private record RoomGenerationTickStats(int activeTasks, int completedTasks, int workUnits, int changedBlocks) {
        private static RoomGenerationTickStats empty() {
            return new RoomGenerationTickStats(0, 0, 0, 0);
        }
    }

    private record PendingCharacterSelection(UUID id, LobbyPlacement lobby, List<UUID> memberIds,
                                             Map<UUID, String> playerNames,
                                             Map<UUID, String> selectedByPlayer,
                                             Set<UUID> confirmedPlayers) {
        /**
         * memberIds becomes immutable, while the name, choice and confirmation collections stay
         * mutable copies because selectTowerCharacter writes into them. Null collections become
         * empty, and a null id gets a random one.
         */
        private PendingCharacterSelection {
            id = id == null ? UUID.randomUUID() : id;
            memberIds = List.copyOf(memberIds == null ? List.of() : memberIds);
            playerNames = new LinkedHashMap<>(playerNames == null ? Map.of() : playerNames);
            selectedByPlayer = new LinkedHashMap<>(selectedByPlayer == null ? Map.of() : selectedByPlayer);
            confirmedPlayers = new HashSet<>(confirmedPlayers == null ? Set.of() : confirmedPlayers);
        }
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    private static void cancelAllCharacterSelections(MinecraftServer server, Component message) {
        if (server == null) {
            return;
        }
        // Iterates over a copy so that cancelling a selection can change CHARACTER_SELECTIONS
        // without breaking this loop.
        for (PendingCharacterSelection selection : List.copyOf(CHARACTER_SELECTIONS.values())) {
            cancelCharacterSelection(selection, message);
        }
    }

    private static OpenCharacterSelectionPayload openCharacterSelectionPayload(
            PendingCharacterSelection selection,
            List<DeveloperCharacterDefinition> characters) {
        List<OpenCharacterSelectionPayload.PlayerEntry> players = new ArrayList<>();
        for (UUID memberId : selection.memberIds) {
            players.add(new OpenCharacterSelectionPayload.PlayerEntry(
                    memberId,
                    selection.playerNames.getOrDefault(memberId, memberId.toString())));
        }
        return new OpenCharacterSelectionPayload(
                selection.id,
                players,
                characterEntries(characters),
                selection.selectedByPlayer,
                selection.confirmedPlayers);
    }

    private static List<OpenCharacterSelectionPayload.CharacterEntry> characterEntries(
            List<DeveloperCharacterDefinition> characters) {
        List<OpenCharacterSelectionPayload.CharacterEntry> entries = new ArrayList<>();
        for (DeveloperCharacterDefinition character : characters == null ? List.<DeveloperCharacterDefinition>of() : characters) {
            // Null entries and entries with a blank id are left out of the payload.
            if (character == null || character.id().isBlank()) {
                continue;
            }
            entries.add(new OpenCharacterSelectionPayload.CharacterEntry(
                    character.id(),
                    character.displayName(),
                    character.effectiveNameKey(),
                    character.description(),
                    character.maxHealth(),
                    character.initialGold(),
                    DeveloperDataManager.cardsByIds(character.starterCardIds()),
                    character.starterRelicIds(),
                    DeveloperDataManager.uniqueCardsByIds(character.exclusiveCardIds(), 64),
                    character.exclusiveRewardChance(),
                    character.iconPath(),
                    character.portraitPath()));
        }
        return entries;
    }

    private static void sendCharacterSelectionAssets(ServerPlayer player, List<DeveloperCharacterDefinition> characters) {
        if (player == null || characters == null || characters.isEmpty()) {
            return;
        }
        // One sync id covers every asset sent by this call.
        UUID syncId = UUID.randomUUID();
        // Files are deduplicated by cleaned name, so an icon shared with a portrait or with
        // another character is sent only once per call.
        Set<String> sent = new HashSet<>();
        for (DeveloperCharacterDefinition character : characters) {
            sendCharacterSelectionAsset(player, syncId, sent, character == null ? "" : character.iconPath());
            sendCharacterSelectionAsset(player, syncId, sent, character == null ? "" : character.portraitPath());
        }
    }

    private static void sendCharacterSelectionAsset(ServerPlayer player, UUID syncId, Set<String> sent, String path) {
        String fileName = DeveloperAsset.cleanFileName(path);
        // Blank names and names already sent in this batch are skipped.
        if (fileName.isBlank() || !sent.add(fileName)) {
            return;
        }
        try {
            Path source = DeveloperPaths.characterImagesDirectory().resolve(fileName);
            // A missing file is skipped without notice, and a read failure below skips only this
            // asset; the other characters are still sent.
            if (!Files.isRegularFile(source)) {
                return;
            }
            byte[] bytes = Files.readAllBytes(source);
            DeveloperAsset asset = new DeveloperAsset(DeveloperAsset.Kind.CHARACTER_IMAGE, fileName, bytes);
            // Only assets that pass validation are sent to the client.
            if (asset.valid()) {
                DeveloperAssetSyncPayload.sendToPlayer(player, syncId, asset);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns only members who are still connected. The result is empty when there is no selection
     * or no running server.
     */
    private static List<ServerPlayer> onlineSelectionMembers(PendingCharacterSelection selection) {
        if (selection == null) {
            return List.of();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID memberId : selection.memberIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(memberId);
            if (player != null && !player.hasDisconnected()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Every player gets the same default definition. The map keeps player order, and a null list
     * gives an empty map.
     */
    private static Map<UUID, DeveloperCharacterDefinition> defaultCharactersForPlayers(List<ServerPlayer> players) {
        DeveloperCharacterDefinition character = DeveloperDataManager.defaultCharacterDefinition();
        Map<UUID, DeveloperCharacterDefinition> characters = new LinkedHashMap<>();
        for (ServerPlayer player : players == null ? List.<ServerPlayer>of() : players) {
            if (player != null) {
                characters.put(player.getUUID(), character);
            }
        }
        return characters;
    }

    /**
     * Bad arguments and players who are not members of the session are ignored without any reply.
     */
    public static void selectTowerCharacter(ServerPlayer player, UUID sessionId, String characterId) {
        if (player == null || sessionId == null || characterId == null || characterId.isBlank()) {
            return;
        }
        PendingCharacterSelection selection = CHARACTER_SELECTIONS.get(sessionId);
        if (selection == null || !selection.memberIds().contains(player.getUUID())) {
            return;
        }
        LobbyPlacement lobby = ensurePrepLobby(player.server);
        // Any member leaving the lobby or its trigger box cancels the selection for every member,
        // not just for this player.
        if (lobby == null || !isInTowerLobby(player) || !playerInLobbyTrigger(player, lobby)) {
            cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
            return;
        }
        // An unknown character id is not recorded; the selection is only resynced so the client
        // shows the unchanged state.
        DeveloperCharacterDefinition character = DeveloperDataManager.characterDefinition(characterId).orElse(null);
        if (character == null) {
            syncCharacterSelection(selection);
            return;
        }
        selection.selectedByPlayer.put(player.getUUID(), character.id());
        selection.confirmedPlayers.add(player.getUUID());
        // The run starts only once every member has confirmed. If any member is offline at that
        // point, the whole selection is cancelled rather than starting with fewer players.
        if (selection.confirmedPlayers.containsAll(selection.memberIds)) {
            List<ServerPlayer> players = onlineSelectionMembers(selection);
            if (players.size() != selection.memberIds.size()) {
                cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
                return;
            }
            Map<UUID, DeveloperCharacterDefinition> selectedCharacters = new LinkedHashMap<>();
            for (ServerPlayer member : players) {
                // A stored id that no longer resolves falls back to the default character instead
                // of failing the start.
                DeveloperCharacterDefinition selected = DeveloperDataManager.characterDefinition(selection.selectedByPlayer.get(member.getUUID()))
                        .orElseGet(DeveloperDataManager::defaultCharacterDefinition);
                selectedCharacters.put(member.getUUID(), selected);
            }
            // The selection is closed before the run starts, so the session id can no longer be
            // answered once players are moved.
            closeCharacterSelection(selection);
            startLobbyRun(player.server, players, selection.lobby, selectedCharacters);
        } else {
            syncCharacterSelection(selection);
        }
    }

    /**
     * Only a member of the session can cancel it. Unknown session ids are ignored.
     */
    public static void cancelTowerCharacterSelection(ServerPlayer player, UUID sessionId) {
        if (player == null || sessionId == null) {
            return;
        }
        PendingCharacterSelection selection = CHARACTER_SELECTIONS.get(sessionId);
        if (selection != null && selection.memberIds().contains(player.getUUID())) {
            cancelCharacterSelection(selection, Component.translatable("message.moonspire.character_selection.cancelled"));
        }
    }

    /**
     * Validation exceptions are logged and turned into a layer 1 battle error, so the caller can
     * still report something. A null definition yields no error.
     */
    private static Optional<DeveloperTowerRoutePlanner.ValidationError> safeFirstInvalidLayer(DeveloperTowerDefinition towerDefinition) {
        try {
            return DeveloperTowerRoutePlanner.firstInvalidLayer(towerDefinition);
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to validate tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), exception);
            if (towerDefinition == null) {
                return Optional.empty();
            }
            // Report the first layer's battle rule when validation itself failed.
            DeveloperTowerLayerRule rule = towerDefinition.layerRule(1);
            DeveloperRoomType type = DeveloperRoomType.BATTLE;
            DeveloperTowerLayerRule.RoomTypeRule typeRule = rule.ruleFor(type);
            return Optional.of(new DeveloperTowerRoutePlanner.ValidationError(
                    1,
                    type,
                    typeRule.minCount(),
                    typeRule.maxCount()));
        }
    }

    private static void sendInvalidRouteFailure(CommandSourceStack source, DeveloperTowerDefinition towerDefinition) {
        Optional<DeveloperTowerRoutePlanner.ValidationError> routeError = safeFirstInvalidLayer(towerDefinition);
        if (routeError.isPresent()) {
            DeveloperTowerRoutePlanner.ValidationError error = routeError.get();
            source.sendFailure(Component.translatable(
                    "command.moonspire.tower.start.invalid_route",
                    error.layer(),
                    Component.translatable("debug.moonspire.room_type." + error.roomType().id()),
                    error.minCount(),
                    error.maxCount()));
            return;
        }
        // Used when validation finds no invalid layer: it reports layer 1, battle, with min and
        // max 0.
        source.sendFailure(Component.translatable(
                "command.moonspire.tower.start.invalid_route",
                1,
                Component.translatable("debug.moonspire.room_type.battle"),
                0,
                0));
    }

    private static void sendInvalidMonsterGroupsFailure(CommandSourceStack source,
                                                        DeveloperDataManager.MonsterGroupCapacityError error) {
        source.sendFailure(invalidMonsterGroupsMessage(
                "command.moonspire.tower.start.invalid_monster_groups",
                error));
    }

    private static Component invalidMonsterGroupsMessage(String key,
                                                         DeveloperDataManager.MonsterGroupCapacityError error) {
        return Component.translatable(
                key,
                error.layer(),
                error.step(),
                error.requiredGroups(),
                error.roomId(),
                error.availableGroups());
    }

    /**
     * Route creation exceptions are logged and returned as empty, so the caller can fail without
     * throwing.
     */
    private static Optional<TowerRoute> safeCreateRoute(DeveloperTowerDefinition towerDefinition, long seed) {
        try {
            return Optional.of(TowerRoute.create(towerDefinition, seed));
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to create tower route for tower {}.",
                    towerDefinition == null ? "<null>" : towerDefinition.id(), exception);
            return Optional.empty();
        }
    }

    private static void leaveLobbyStateForRunStart(ServerPlayer player) {
        if (player == null) {
            return;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        // remove() is the left operand so it always runs and takes the player out of the lobby set
        // even when the backup check alone would decide; reversing the operands would leave the
        // UUID behind whenever the backup already marks a lobby.
        if (LOBBY_PLAYERS.remove(player.getUUID()) || isLobbyBackup(backup)) {
            sendLobbySnapshot(player, false, false);
        }
    }

    public static void tick(MinecraftServer server) {
        if (!MoonSpirePerfDiagnostics.enabled()) {
            cleanupTowerDrops(server);
            tickGenerationCleanupQueue(server);
            tickRoomGenerationQueue();
            tickTowerPortalContacts(server);
            tickLobbyPlayers(server);
            // Runs are ticked from a copy, so a run that ends or changes RUNS during its own tick
            // does not disturb the loop.
            for (TowerRun run : List.copyOf(RUNS.values())) {
                tickRun(run);
            }
            return;
        }
        long sectionStart = MoonSpirePerfDiagnostics.now();
        TowerDropCleanupStats cleanupStats = cleanupTowerDrops(server);
        long afterCleanup = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.cleanupDrops", afterCleanup - sectionStart,
                8_000_000L, "towerLevelPresent=" + cleanupStats.towerLevelPresent()
                        + " scannedEntities=" + cleanupStats.scannedEntities()
                        + " removedEntities=" + cleanupStats.removedEntities());
        // Each section is timed from the end of the previous one, so no time between sections goes
        // unmeasured.
        sectionStart = afterCleanup;
        CleanupTickStats generationCleanupStats = tickGenerationCleanupQueue(server);
        long afterGenerationCleanup = MoonSpirePerfDiagnostics.now();
        // Queue sizes are read after the cleanup tick, so they show what is left rather than what
        // was processed.
        MoonSpirePerfDiagnostics.mark("server.tower.generationCleanup", afterGenerationCleanup - sectionStart,
                8_000_000L, "requiredQueue=" + REQUIRED_CLEANUPS.size()
                        + " backgroundQueue=" + BACKGROUND_CLEANUPS.size()
                        + " activeTasks=" + generationCleanupStats.activeTasks()
                        + " completedTasks=" + generationCleanupStats.completedTasks()
                        + " workUnits=" + generationCleanupStats.workUnits()
                        + " changedBlocks=" + generationCleanupStats.changedBlocks()
                        + " removedEntities=" + generationCleanupStats.removedEntities()
                        + " skippedChunks=" + generationCleanupStats.skippedChunks());
        sectionStart = afterGenerationCleanup;
        RoomGenerationTickStats roomGenerationStats = tickRoomGenerationQueue();
        long afterRoomGeneration = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.roomGeneration", afterRoomGeneration - sectionStart,
                8_000_000L, "queue=" + ROOM_GENERATIONS.size()
                        + " activeTasks=" + roomGenerationStats.activeTasks()
                        + " completedTasks=" + roomGenerationStats.completedTasks()
                        + " workUnits=" + roomGenerationStats.workUnits()
                        + " changedBlocks=" + roomGenerationStats.changedBlocks());
        sectionStart = afterRoomGeneration;
        PortalContactTickStats portalStats = tickTowerPortalContacts(server);
        long afterPortalContacts = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.portalContacts", afterPortalContacts - sectionStart,
                8_000_000L, "contactsBefore=" + portalStats.contactsBefore()
                        + " contactsAfter=" + portalStats.contactsAfter());
        sectionStart = afterPortalContacts;
        LobbyTickStats lobbyStats = tickLobbyPlayers(server);
        long afterLobbyPlayers = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.lobbyPlayers", afterLobbyPlayers - sectionStart,
                8_000_000L, "initialLobbyPlayers=" + lobbyStats.initialLobbyPlayers()
                        + " finalLobbyPlayers=" + lobbyStats.finalLobbyPlayers()
                        + " snapshotSends=" + lobbyStats.snapshotSends());
        // Same copy rule as the plain path; the section order here must match the plain path above
        // so timings describe the same work.
        List<TowerRun> runs = List.copyOf(RUNS.values());
        int totalMembers = 0;
        sectionStart = afterLobbyPlayers;
        for (TowerRun run : runs) {
            long runStart = MoonSpirePerfDiagnostics.now();
            RunTickStats runStats = tickRun(run);
            long afterRun = MoonSpirePerfDiagnostics.now();
            totalMembers += runStats.members();
            MoonSpirePerfDiagnostics.mark("server.tower.runTick", afterRun - runStart,
                    8_000_000L, "runId=" + run.id
                            + " members=" + runStats.members()
                            + " phase=" + runStats.phase());
        }
        long afterRuns = MoonSpirePerfDiagnostics.now();
        MoonSpirePerfDiagnostics.mark("server.tower.runs", afterRuns - sectionStart,
                8_000_000L, "activeRuns=" + runs.size() + " totalMembers=" + totalMembers);
    }

    public static boolean isInTower(ServerPlayer player) {
        return player != null && PLAYER_RUNS.containsKey(player.getUUID());
    }

    public static boolean isInTowerLobby(ServerPlayer player) {
        return isLobbyPlayer(player);
    }

    /**
     * A player counts as in the lobby when listed in LOBBY_PLAYERS, or when the backup marks a
     * lobby and the player is currently in a tower level.
     */
    private static boolean isLobbyPlayer(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (LOBBY_PLAYERS.contains(player.getUUID())) {
            return true;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        return isLobbyBackup(backup) && isTowerLevel(player.level());
    }

    private static List<ServerPlayer> lobbyPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        // Disconnected players are dropped before the lobby check.
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player != null && !player.hasDisconnected())
                .filter(TowerRunManager::isLobbyPlayer)
                .toList();
    }

    /**
     * Only server players can be in the tower; every other living entity returns false.
     */
    public static boolean isInTower(LivingEntity entity) {
        return entity instanceof ServerPlayer player && isInTower(player);
    }

    /**
     * A player is protected while in a run or in the lobby.
     */
    public static boolean protectTowerPlayer(ServerPlayer player) {
        return isInTower(player) || isInTowerLobby(player);
    }

    public static boolean protectTowerLevel(Level level) {
        return isTowerLevel(level);
    }

    /**
     * The flag key here must match the one read in isAllowedTowerDrop.
     */
    public static void allowTowerDrop(ItemEntity item) {
        if (item != null) {
            item.getPersistentData().putBoolean("moonspire.allowedTowerDrop", true);
        }
    }

    /**
     * Only server levels that are tower levels remove drops. Client levels never do.
     */
    public static boolean shouldRemoveTowerDrop(Entity entity, Level level) {
        return level instanceof ServerLevel && isTowerLevel(level) && isBlockedTowerDropEntity(entity);
    }

    public static boolean isAllowedTowerDrop(Entity entity) {
        return entity instanceof ItemEntity item && item.getPersistentData().getBoolean("moonspire.allowedTowerDrop");
    }

    public static boolean blockTowerInteraction(ServerPlayer player) {
        return isInTower(player);
    }

    /**
     * There are three cases. A lobby backup captured in the editor level leaves the lobby and is
     * restored. A non-lobby backup only leaves the lobby. A lobby backup captured elsewhere keeps
     * lobby state.
     */
    public static void clearEditorTransitionState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Portal contact is cleared in every case for a non-null player.
        clearTowerPortalContact(player);
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (isLobbyBackup(backup) && backup.capturedIn(TowerRoomEditorManager.EDITOR_LEVEL)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
            // The backup is stored again and card data synced only when restore reports success.
            if (backup.restore(player, false)) {
                player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                BattleManager.syncCardData(player);
            }
        } else if (!isLobbyBackup(backup)) {
            LOBBY_PLAYERS.remove(player.getUUID());
            sendLobbySnapshot(player, false, false);
        }
    }

}
