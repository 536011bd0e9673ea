package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.MonsterRewardPool;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperIntRange;
import com.talrilia.moonspire.developer.DeveloperMonsterDefinition;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
    /**
     * Runs are keyed by run id. PLAYER_RUNS maps each member's id to a run id, and REWARDS entries
     * carry a runId so they can be purged with their run.
     */
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
    private static final Map<UUID, UUID> PLAYER_RUNS = new HashMap<>();
    private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
    private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
    }

    private static void extinguishCampfires(TowerRun run) {
        ServerLevel level = towerLevel(run);
        // Without a tower level there is nothing to extinguish.
        if (level == null) {
            return;
        }
        for (BlockPos pos : run.campfirePositions) {
            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.TOWER_CAMPFIRE.get())
                    && state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT)) {
                // Only lit tower campfires are changed. Flag 2 sends the new state to clients
                // without a neighbour block update.
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), 2);
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    private static void completeNonBattleRoom(TowerRun run) {
        rememberCompletedRoomCleanupArea(run);
        advanceAfterRoom(run);
        // This check runs after advanceAfterRoom, so finishing the last room ends the run instead
        // of returning to the map. Room state is not cleared here because endRun clears it.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        clearCurrentRoomState(run);
        run.phase = TowerPhase.MAP;
        sync(run, true);
    }

    private static void afterRewards(TowerRun run) {
        rememberCompletedRoomCleanupArea(run);
        // Unlike completeNonBattleRoom, this does not call advanceAfterRoom, so completedRooms is
        // checked as it currently stands.
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        run.phase = TowerPhase.MAP;
        clearCurrentRoomState(run);
        sync(run, true);
    }

    private static void advanceAfterRoom(TowerRun run) {
        // A blank node id is never recorded, and a node already marked complete is not added
        // twice.
        if (!run.currentNodeId.isBlank() && !run.completedNodeIds.contains(run.currentNodeId)) {
            run.completedNodeIds.add(run.currentNodeId);
        }
        run.completedRooms++;
        run.completedInLayer++;
        // A layer advances only once all its rooms are done and it is not the last layer. On the
        // last layer currentLayer stays put while the room counters keep growing.
        if (run.completedInLayer >= run.currentLayerRoute().roomCount() && run.currentLayer < run.route.layerCount()) {
            run.currentLayer++;
            run.completedInLayer = 0;
            run.currentNodeId = "";
            // Node ids and votes belong to a single layer, so they are reset together with the
            // layer change.
            run.completedNodeIds.clear();
            run.votes.clear();
        }
    }

    private static void clearCurrentRoomState(TowerRun run) {
        run.selectedEncounter = null;
        run.selectedRoom = null;
        run.currentEncounteredGroupKey = "";
        run.roomOrigin = null;
        run.triggerBox = null;
        run.spawnPos = null;
        run.monsterSpawnPos = null;
        run.merchantSpawnPositions.clear();
        // Yaws go back to their defaults: 180 for players, 0 for monsters.
        run.spawnYaw = 180.0F;
        run.monsterSpawnYaw = 0.0F;
        run.pendingArea = null;
        run.pendingRoomGeneration = null;
        run.campfirePositions.clear();
        run.campfireHealedPlayers.clear();
        run.campfireForgePlayers.clear();
        run.campfireForgeCraftedPlayers.clear();
        run.campfireForgeCompletedPlayers.clear();
        run.towerEnchantOptions.clear();
        run.chestPositions.clear();
        run.claimedChestPositions.clear();
        run.claimedChestPlayers.clear();
        discardMerchants(run);
        run.shopStates.clear();
        run.shopLeftPlayers.clear();
    }

    private static List<OpenRewardScreenPayload.RewardPage> chestRewardPages(ServerPlayer player, TowerRun run) {
        // Only chest rooms produce chest pages. Any other case yields an empty list.
        if (player == null || run == null || run.selectedRoom == null || run.selectedRoom.roomType() != DeveloperRoomType.CHEST) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        // The chosen relic is added to this backpack before addProbabilityRewards receives it, so
        // later drops see that relic as already owned.
        TowerBackpackData generatedRelicBackpack = player.getData(ModAttachments.TOWER_BACKPACK.get()).copy();
        String relic = weightedChestRelic(player, run);
        if (!relic.isBlank()) {
            OpenRewardScreenPayload.RewardPage page = BattleManager.relicRewardPage(player, selectedRoomKey(run), relic);
            generatedRelicBackpack.addRelic(page.relicId(), 1);
            pages.add(page);
        }
        BattleManager.addProbabilityRewards(
            player,
            pages,
            generatedRelicBackpack,
            selectedRoomKey(run),
            List.of(),
            run.selectedRoom.chestMaterialDrops(),
            run.selectedRoom.chestConsumableDrops(),
            false);
        OpenRewardScreenPayload.RewardPage exclusivePage = exclusiveChestRewardPage(player, run);
        if (exclusivePage != null) {
            pages.add(exclusivePage);
        }
        // A gold page is added only for a non-empty range that rolls a positive amount.
        if (!run.selectedRoom.chestGoldReward().empty()) {
            int amount = run.selectedRoom.chestGoldReward().random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(selectedRoomKey(run), amount));
            }
        }
        return pages;
    }

    private static List<OpenRewardScreenPayload.RewardPage> monsterGoldRewardPages(
        ServerPlayer player,
        TowerRun run,
        List<MonsterRewardPool> rewardPools) {
        if (player == null || run == null || rewardPools == null || rewardPools.isEmpty()) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        for (MonsterRewardPool pool : rewardPools) {
            if (pool == null) {
                continue;
            }
            // Monsters without a definition fall back to DEFAULT_GOLD_REWARD. Pages are keyed by
            // the pool's entity type id.
            DeveloperIntRange range = DeveloperDataManager.monsterDefinition(pool.entityTypeId())
                .map(DeveloperMonsterDefinition::goldReward)
                .orElse(DeveloperMonsterDefinition.DEFAULT_GOLD_REWARD);
            if (range.empty()) {
                continue;
            }
            int amount = range.random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(pool.entityTypeId(), amount));
            }
        }
        return pages;
    }

    private static void applyExclusiveBattleReward(ServerPlayer player, TowerRun run, List<OpenRewardScreenPayload.RewardPage> pages) {
        if (player == null || run == null || pages == null || pages.isEmpty()) {
            return;
        }
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        // nextFloat is in [0, 1), so a chance of 0 never adds an exclusive card and a chance of 1
        // always tries.
        if (character.exclusiveCardIds().isEmpty() || player.getRandom().nextFloat() >= character.exclusiveRewardChance()) {
            return;
        }
        List<Integer> cardPageIndexes = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            OpenRewardScreenPayload.RewardPage page = pages.get(i);
            if (page.kind() == OpenRewardScreenPayload.RewardKind.CARD && !page.cards().isEmpty()) {
                cardPageIndexes.add(i);
            }
        }
        if (cardPageIndexes.isEmpty()) {
            return;
        }
        List<CardInstance> exclusiveCards = shuffledExclusiveCards(player, character, 1);
        if (exclusiveCards.isEmpty()) {
            return;
        }
        int pageIndex = cardPageIndexes.get(player.getRandom().nextInt(cardPageIndexes.size()));
        OpenRewardScreenPayload.RewardPage page = pages.get(pageIndex);
        List<CardInstance> nextCards = new ArrayList<>(page.cards());
        // If the chosen exclusive card is already on the page, the page is left unchanged rather
        // than holding a duplicate.
        if (nextCards.stream().anyMatch(card -> exclusiveCards.getFirst().cardId().equals(card.cardId()))) {
            return;
        }
        // A random card on a random non-empty card page is replaced. Every other field of the page
        // is kept.
        int replaceIndex = player.getRandom().nextInt(nextCards.size());
        nextCards.set(replaceIndex, exclusiveCards.getFirst());
        pages.set(pageIndex, new OpenRewardScreenPayload.RewardPage(
            page.entityTypeId(),
            OpenRewardScreenPayload.RewardKind.CARD,
            nextCards,
            page.relicId(),
            page.materialId(),
            page.materialAmount(),
            page.consumableId(),
            page.consumableAmount()));
    }

    private static OpenRewardScreenPayload.RewardPage exclusiveChestRewardPage(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return null;
        }
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        // At most three distinct exclusive cards are offered, in shuffled order.
        List<CardInstance> cards = shuffledExclusiveCards(player, character, 3);
        if (cards.isEmpty()) {
            return null;
        }
        return new OpenRewardScreenPayload.RewardPage(
            "character:" + character.id(),
            OpenRewardScreenPayload.RewardKind.CARD,
            cards,
            "",
            "",
            0,
            "",
            0);
    }

    private static List<CardInstance> shuffledExclusiveCards(ServerPlayer player, DeveloperCharacterDefinition character, int limit) {
        if (character == null || character.exclusiveCardIds().isEmpty()) {
            return List.of();
        }
        List<String> ids = new ArrayList<>(character.exclusiveCardIds());
        if (player == null) {
            Collections.shuffle(ids);
        } else {
            // This is a Fisher-Yates shuffle driven by the player's random. Without a player,
            // Collections.shuffle uses its default source.
            for (int i = ids.size() - 1; i > 0; i--) {
                Collections.swap(ids, i, player.getRandom().nextInt(i + 1));
            }
        }
        return DeveloperDataManager.uniqueCardsByIds(ids, limit);
    }

    private static String weightedChestRelic(ServerPlayer player, TowerRun run) {
        List<DeveloperRewardDrop> candidates = new ArrayList<>(run.selectedRoom.chestRelicDrops());
        if (candidates.isEmpty()) {
            // When the room defines no relic drops, every relic in the unique chest pool gets an
            // equal weight of 1.
            candidates = MoonSpireRelics.chestUniquePool().stream()
                .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
                .toList();
        }
        TowerBackpackData backpack = player == null ? new TowerBackpackData() : player.getData(ModAttachments.TOWER_BACKPACK.get());
        // Without a player, the backpack is empty and the roll is 0, so the first eligible
        // candidate is chosen.
        return weightedChestRelic(candidates, backpack, player == null ? 0.0F : player.getRandom().nextFloat());
    }

    // Skips unique relics already in the backpack; falls back to "accumulated_power" when nothing is left.
    private static String weightedChestRelic(List<DeveloperRewardDrop> candidates, TowerBackpackData backpack, float rollUnit) {
        List<DeveloperRewardDrop> effective = new ArrayList<>();
        for (DeveloperRewardDrop drop : candidates) {
            if (drop == null || !drop.effectiveWeight()) {
                continue;
            }
            String relicId = MoonSpireRelics.cleanId(drop.id());
            // Because && binds tighter than ||, blank ids are always skipped. A unique relic is
            // skipped only when the backpack already holds at least one.
            if (relicId.isBlank() || MoonSpireRelics.unique(relicId) && backpack != null && backpack.count(relicId) > 0) {
                continue;
            }
            effective.add(new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relicId, drop.chanceOrWeight()));
        }
        if (effective.isEmpty()) {
            return "accumulated_power";
        }
        float total = 0.0F;
        for (DeveloperRewardDrop drop : effective) {
            total += drop.chanceOrWeight();
        }
        // The roll is clamped just below 1.0 so it stays under total. With weights 3 and 1 (total
        // 4), rollUnit 0.5 gives roll 2.0; subtracting 3 makes it -1, so the first drop wins. A
        // rollUnit of 0.0 always returns the first effective drop.
        float roll = Mth.clamp(rollUnit, 0.0F, 0.99999994F) * total;
        for (DeveloperRewardDrop drop : effective) {
            roll -= drop.chanceOrWeight();
            if (roll <= 0.0F) {
                return drop.id();
            }
        }
        // This is reached only if float rounding leaves roll slightly above zero after the last
        // subtraction.
        return effective.getLast().id();
    }

    /**
     * Each case passes a fixed rollUnit. At 0.0 the first remaining candidate wins, so life_fruit
     * is picked despite quiver's weight of 1000 only if the owned quiver was skipped.
     */
    static void verifyChestRelicSelectionForGameTest() {
        TowerBackpackData backpack = new TowerBackpackData();
        backpack.addRelic("quiver", 1);
        List<DeveloperRewardDrop> mixedPool = List.of(
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 1000.0F),
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "life_fruit", 1.0F));
        requireGameTest("life_fruit".equals(weightedChestRelic(mixedPool, backpack, 0.0F)),
            "Chest relic selection must skip owned unique relics while unowned relics remain.");

        TowerBackpackData exhaustedBackpack = new TowerBackpackData();
        exhaustedBackpack.addRelic("quiver", 1);
        exhaustedBackpack.addRelic("life_fruit", 1);
        List<DeveloperRewardDrop> exhaustedPool = List.of(
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 1.0F),
            new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "life_fruit", 1.0F));
        requireGameTest("accumulated_power".equals(weightedChestRelic(exhaustedPool, exhaustedBackpack, 0.5F)),
            "Chest relic selection must fall back to Accumulated Power when all pool relics are already owned.");

        TowerBackpackData defaultBackpack = new TowerBackpackData();
        for (String relicId : MoonSpireRelics.chestUniquePool()) {
            if (!"running_shoes".equals(relicId)) {
                defaultBackpack.addRelic(relicId, 1);
            }
        }
        List<DeveloperRewardDrop> defaultPool = MoonSpireRelics.chestUniquePool().stream()
            .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
            .toList();
        requireGameTest("running_shoes".equals(weightedChestRelic(defaultPool, defaultBackpack, 0.0F)),
            "Default chest relic pool must skip owned unique relics before falling back.");
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers) {
        endRun(run, victory, restorePlayers, null);
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers, Component overrideMessage) {
        // Tower battles for this run are aborted first, before any run bookkeeping is removed.
        BattleManager.abortTowerBattlesForRuns(Set.of(run.id));
        // Online members and the level are captured before the run is removed from RUNS and
        // PLAYER_RUNS, so the list reflects membership at the moment the run ended.
        List<ServerPlayer> onlineBeforeEnd = onlineMembersIncludingBackups(run);
        ServerLevel level = towerLevel(run);
        RUNS.remove(run.id);
        cancelQueuedRoomGenerations(run.id);
        for (UUID playerId : run.memberIds) {
            PLAYER_RUNS.remove(playerId);
        }
        // Pending rewards that belong to this run are dropped so they cannot be claimed after it
        // ends.
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId()));
        for (LivingEntity enemy : run.currentEnemies) {
            if (enemy != null && !enemy.isRemoved()) {
                enemy.discard();
            }
        }
        discardMerchants(run);
        for (ServerPlayer player : onlineBeforeEnd) {
            // Every online member gets the inactive snapshot and an empty backpack, even when
            // restorePlayers is false.
            PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            clearTowerBackpack(player);
            if (restorePlayers) {
                TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
                boolean returnedToLobby = false;
                // A player returns to the lobby only if the run started there and a backup is
                // still active. If the lobby cannot be built, the backup is restored instead.
                if (run.startedFromLobby && backup.active()) {
                    LobbyPlacement lobby = ensurePrepLobby(player.server);
                    if (lobby != null) {
                        LOBBY_PLAYERS.add(player.getUUID());
                        // The player's index and the member count pick a lobby slot. Math.max
                        // keeps the count at least 1.
                        restoreLobbyShell(player, lobby, true, onlineBeforeEnd.indexOf(player), Math.max(1, onlineBeforeEnd.size()));
                        sendLobbySnapshot(player, true, false);
                        returnedToLobby = true;
                    } else {
                        LOBBY_PLAYERS.remove(player.getUUID());
                        sendLobbySnapshot(player, false, false);
                        backup.restore(player, true);
                        player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                        BattleManager.syncCardData(player);
                    }
                } else {
                    backup.restore(player, true);
                    player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
                    BattleManager.syncCardData(player);
                }
                // An override message takes precedence. Otherwise the key depends on both the
                // lobby return and the victory flag.
                Component message = overrideMessage == null
                    ? Component.translatable(returnedToLobby
                    ? victory ? "message.moonspire.tower.complete_lobby" : "message.moonspire.tower.failed_lobby"
                    : victory ? "message.moonspire.tower.complete" : "message.moonspire.tower.failed")
                    : overrideMessage;
                player.displayClientMessage(message, false);
            }
        }
        // Generated areas and room state are cleared only after all players have been moved out.
        clearRunGenerationArea(run, level);
        clearCurrentRoomState(run);
        run.currentEnemies.clear();
        run.completedRoomCleanupAreas.clear();
    }

    private static void enterTowerPlayer(ServerPlayer player, TowerRun run) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        // A backup is captured only when none is active. An existing backup is kept and only
        // relinked to this run, so the player's earlier state is not overwritten.
        if (!backup.active()) {
            backup.capture(player, run.id);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        } else {
            backup.setRunId(run.id);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        freezeVanillaVitals(player);
        UUID playerId = player.getUUID();
        DeveloperCharacterDefinition character = run.character(playerId);
        float baseHealth = baseMaxTowerHealth(run, playerId);
        run.towerHealth.put(playerId, baseHealth);
        // Negative initial gold from the character definition is raised to 0.
        run.gold.put(playerId, Math.max(0, character.initialGold()));
        // The tower deck replaces the player's card data with a fresh set built from the starter
        // deck.
        PlayerCardData towerCards = new PlayerCardData();
        for (CardInstance card : starterDeck(character)) {
            towerCards.addCard(card);
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), towerCards);
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
        clearTowerBackpack(player);
        TowerBackpackData backpack = new TowerBackpackData();
        for (String relicId : character.starterRelicIds()) {
            // Starter relic ids without a relic definition are skipped.
            if (MoonSpireRelics.definition(relicId).isPresent()) {
                backpack.addRelicOrReplacement(relicId);
            }
        }
        player.setData(ModAttachments.TOWER_BACKPACK.get(), backpack);
        player.syncData(ModAttachments.TOWER_BACKPACK.get());
        BattleManager.syncBackpackData(player);
    }

    private static void clearTowerBackpack(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.setData(ModAttachments.TOWER_BACKPACK.get(), new TowerBackpackData());
        player.syncData(ModAttachments.TOWER_BACKPACK.get());
        BattleManager.syncBackpackData(player);
    }

    private static void restoreTowerShell(ServerPlayer player, TowerRun run, boolean teleportToRoom) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
        if (backup.active()) {
            // The backup is applied partially, and the tower shell is then reimposed: closed
            // container, sanitized inventory, adventure mode and frozen vitals.
            backup.restore(player, false, false);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        freezeVanillaVitals(player);
        if (teleportToRoom) {
            // When teleporting into the room, the player's position among online members spreads
            // placements. In room phases without that flag, slot 0 of 1 is used; on the map the
            // player goes to the lobby.
            teleportMemberToCurrentRoom(run, player, onlineMembers(run).indexOf(player), Math.max(1, onlineMembers(run).size()));
        } else if (run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD) {
            teleportMemberToCurrentRoom(run, player, 0, 1);
        } else {
            teleportMemberToLobby(run, player, 0, 1);
        }
    }

    private static Vec3 towerRespawnPosition(TowerRun run) {
        if (run == null) {
            return null;
        }
        // On the map the run start spawn is used; during room phases, the room spawn. Otherwise
        // null is returned.
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        if ((run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnPos;
        }
        return null;
    }

    /**
     * This mirrors towerRespawnPosition, falling back to a yaw of 180.
     */
    private static float towerRespawnYaw(TowerRun run) {
        if (run == null) {
            return 180.0F;
        }
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnYaw;
        }
        if ((run.phase == TowerPhase.ROOM_READY
                || run.phase == TowerPhase.BATTLE
                || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnYaw;
        }
        return 180.0F;
    }
}
