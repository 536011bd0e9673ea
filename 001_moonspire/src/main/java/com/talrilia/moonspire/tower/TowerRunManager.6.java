package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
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

    private record Encounter(
            String key,
            int towerLayer,
            int stepInLayer,
            int absoluteStep,
            DeveloperRoomType roomType,
            String roomTemplateKey,
            List<String> allowedRoomIds
    ) {
        private Encounter {
            key = key == null ? "" : key;
            towerLayer = Math.max(1, towerLayer);
            stepInLayer = Math.max(1, stepInLayer);
            absoluteStep = Math.max(1, absoluteStep);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            roomTemplateKey = roomTemplateKey == null || roomTemplateKey.isBlank() ? "stone_arena" : roomTemplateKey;
            allowedRoomIds = List.copyOf(allowedRoomIds == null ? List.of() : allowedRoomIds);
        }
    }

    private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {}

    private static String selectedRoomKey(TowerRun run) {
        if (run == null) {
            return "";
        }
        if (run.selectedRoom != null && !run.selectedRoom.id().isBlank()) {
            return run.selectedRoom.id();
        }
        Encounter encounter = run.selectedEncounter;
        return encounter == null ? "" : "template:" + encounter.roomTemplateKey();
    }

    private static String roomKeyFor(TowerRun run, DeveloperRoomDefinition room) {
        return room != null && !room.id().isBlank() ? room.id() : selectedRoomKey(run);
    }

    private static String encounteredRoomGroupKey(String roomId, String monsterPoolId, String groupId) {
        return (roomId == null ? "" : roomId)
                + "\u0000"
                + (monsterPoolId == null ? "" : monsterPoolId)
                + "\u0000"
                + (groupId == null ? "" : groupId);
    }

    private static List<EntityType<? extends Mob>> resolvableMobTypes(List<String> ids, ServerLevel level) {
        List<EntityType<? extends Mob>> types = new ArrayList<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            try {
                ResourceLocation key = ResourceLocation.parse(id);
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                    continue;
                }
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
                if (type.create(level) instanceof Mob) {
                    types.add((EntityType<? extends Mob>) type);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return types;
    }

    private static void tickCampfireRoom(TowerRun run, List<ServerPlayer> members) {
        if (run.campfirePositions.isEmpty()) {
            completeNonBattleRoom(run);
            return;
        }
        maybeCompleteCampfireRoom(run, members);
    }

    private static void maybeCompleteCampfireRoom(TowerRun run, List<ServerPlayer> members) {
        if (run == null || members == null || members.isEmpty()) {
            return;
        }
        if (members.stream().allMatch(player -> campfireChoiceCompleted(run, player.getUUID()))) {
            extinguishCampfires(run);
            completeNonBattleRoom(run);
        }
    }

    private static boolean campfireChoiceCompleted(TowerRun run, UUID playerId) {
        return run.campfireHealedPlayers.contains(playerId) || run.campfireForgeCompletedPlayers.contains(playerId);
    }

    private static boolean hasCraftableForgeRecipe(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK.get());
        for (CardForgeRecipe recipe : CardForgeRecipes.recipes()) {
            if (MoonSpireCardRegistry.cardInstance(recipe.outputCardId()).isEmpty()) {
                continue;
            }
            boolean craftable = true;
            for (CardForgeRecipe.MaterialCost material : recipe.materials()) {
                if (!backpack.hasMaterial(material.materialId(), material.amount())) {
                    craftable = false;
                    break;
                }
            }
            if (craftable) {
                return true;
            }
        }
        return false;
    }

    private static boolean isActiveCampfireRoom(TowerRun run) {
        return run != null
                && run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE;
    }

    private static List<OpenRewardScreenPayload.RewardPage> roomPostBattleRewardPages(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.selectedRoom == null || run.selectedRoom.roomType() != DeveloperRoomType.BATTLE) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        TowerBackpackData generatedRelicBackpack = player.getData(ModAttachments.TOWER_BACKPACK.get()).copy();
        BattleManager.addProbabilityRewards(
                player,
                pages,
                generatedRelicBackpack,
                selectedRoomKey(run),
                run.selectedRoom.battleRelicDrops(),
                run.selectedRoom.battleMaterialDrops()
        );
        return pages;
    }

    private static boolean playerInCampfireHealRange(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.TOWER_CAMPFIRE.get())) {
            return false;
        }
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) {
            return false;
        }
        AABB healArea = new AABB(
                pos.getX() - 3.0,
                player.getBoundingBox().minY - 1.0,
                pos.getZ() - 3.0,
                pos.getX() + 1.0 + 3.0,
                player.getBoundingBox().maxY + 1.0,
                pos.getZ() + 1.0 + 3.0
        );
        return healArea.intersects(player.getBoundingBox());
    }

    private static void extinguishCampfires(TowerRun run) {
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return;
        }
        for (BlockPos pos : run.campfirePositions) {
            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.TOWER_CAMPFIRE.get()) && state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, false), 2);
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    private static void completeNonBattleRoom(TowerRun run) {
        advanceAfterRoom(run);
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        clearCurrentRoomState(run);
        run.phase = TowerPhase.MAP;
        sync(run, true);
    }

    private static void afterRewards(TowerRun run) {
        if (run.completedRooms >= run.totalRooms) {
            endRun(run, true, true);
            return;
        }
        run.phase = TowerPhase.MAP;
        clearCurrentRoomState(run);
        sync(run, true);
    }

    private static void advanceAfterRoom(TowerRun run) {
        if (!run.currentNodeId.isBlank() && !run.completedNodeIds.contains(run.currentNodeId)) {
            run.completedNodeIds.add(run.currentNodeId);
        }
        run.completedRooms++;
        run.completedInLayer++;
        if (run.completedInLayer >= run.currentLayerRoute().roomCount() && run.currentLayer < run.route.layerCount()) {
            run.currentLayer++;
            run.completedInLayer = 0;
            run.currentNodeId = "";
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
        run.spawnYaw = 180.0F;
        run.monsterSpawnYaw = 0.0F;
        run.campfirePositions.clear();
        run.campfireHealedPlayers.clear();
        run.campfireForgePlayers.clear();
        run.campfireForgeCraftedPlayers.clear();
        run.campfireForgeCompletedPlayers.clear();
        run.chestPositions.clear();
        run.claimedChestPositions.clear();
        run.claimedChestPlayers.clear();
    }

    private static List<OpenRewardScreenPayload.RewardPage> chestRewardPages(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.selectedRoom == null || run.selectedRoom.roomType() != DeveloperRoomType.CHEST) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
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
                run.selectedRoom.chestMaterialDrops()
        );
        return pages;
    }

    private static String weightedChestRelic(ServerPlayer player, TowerRun run) {
        List<DeveloperRewardDrop> candidates = new ArrayList<>(run.selectedRoom.chestRelicDrops());
        if (candidates.isEmpty()) {
            candidates = MoonSpireRelics.chestUniquePool().stream()
                    .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
                    .toList();
        }
        TowerBackpackData backpack = player == null ? new TowerBackpackData() : player.getData(ModAttachments.TOWER_BACKPACK.get());
        List<DeveloperRewardDrop> effective = new ArrayList<>();
        for (DeveloperRewardDrop drop : candidates) {
            if (drop == null || !drop.effectiveWeight()) {
                continue;
            }
            String relicId = MoonSpireRelics.replacementFor(backpack, drop.id());
            if (!relicId.isBlank()) {
                effective.add(new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relicId, drop.chanceOrWeight()));
            }
        }
        if (effective.isEmpty()) {
            return "accumulated_power";
        }
        float total = 0.0F;
        for (DeveloperRewardDrop drop : effective) {
            total += drop.chanceOrWeight();
        }
        float roll = player == null ? 0.0F : player.getRandom().nextFloat() * total;
        for (DeveloperRewardDrop drop : effective) {
            roll -= drop.chanceOrWeight();
            if (roll <= 0.0F) {
                return drop.id();
            }
        }
        return effective.getLast().id();
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers) {
        endRun(run, victory, restorePlayers, null);
    }

    private static void endRun(TowerRun run, boolean victory, boolean restorePlayers, Component overrideMessage) {
        BattleManager.abortTowerBattlesForRuns(Set.of(run.id));
        RUNS.remove(run.id);
        for (UUID playerId : run.memberIds) {
            PLAYER_RUNS.remove(playerId);
        }
        REWARDS.entrySet().removeIf(entry -> run.id.equals(entry.getValue().runId()));
        for (LivingEntity enemy : run.currentEnemies) {
            if (enemy != null && !enemy.isRemoved()) {
                enemy.discard();
            }
        }
        for (ServerPlayer player : onlineMembersIncludingBackups(run)) {
            PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
            clearTowerBackpack(player);
            if (!restorePlayers) {
                continue;
            }
            TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
            boolean returnedToLobby = false;
            if (run.startedFromLobby && backup.active()) {
                LobbyPlacement lobby = ensurePrepLobby(player.server);
                if (lobby != null) {
                    LOBBY_PLAYERS.add(player.getUUID());
                    restoreLobbyShell(player, lobby, true, onlineMembers(run).indexOf(player), Math.max(1, onlineMembers(run).size()));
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
            Component message = overrideMessage == null
                    ? Component.translatable(returnedToLobby
                            ? victory ? "message.moonspire.tower.complete_lobby" : "message.moonspire.tower.failed_lobby"
                            : victory ? "message.moonspire.tower.complete" : "message.moonspire.tower.failed")
                    : overrideMessage;
            player.displayClientMessage(message, false);
        }
    }

    private static void enterTowerPlayer(ServerPlayer player, TowerRun run) {
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP.get());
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
        run.towerHealth.put(player.getUUID(), run.startingTowerHealth);
        PlayerCardData towerCards = new PlayerCardData();
        for (CardInstance card : starterDeck()) {
            towerCards.addCard(card);
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), towerCards);
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
        clearTowerBackpack(player);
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
            backup.restore(player, false, false);
            player.setData(ModAttachments.TOWER_BACKUP.get(), backup);
        }
        player.closeContainer();
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        freezeVanillaVitals(player);
        if (teleportToRoom) {
            teleportMemberToCurrentRoom(run, player, onlineMembers(run).indexOf(player), Math.max(1, onlineMembers(run).size()));
        } else if (run.phase == TowerPhase.ROOM_READY || run.phase == TowerPhase.BATTLE || run.phase == TowerPhase.REWARD) {
            teleportMemberToCurrentRoom(run, player, 0, 1);
        } else {
            teleportMemberToLobby(run, player, 0, 1);
        }
    }

    private static Vec3 towerRespawnPosition(TowerRun run) {
        if (run == null) {
            return null;
        }
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        if ((run.phase == TowerPhase.ROOM_READY || run.phase == TowerPhase.BATTLE || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnPos;
        }
        return null;
    }

    private static float towerRespawnYaw(TowerRun run) {
        if (run == null) {
            return 180.0F;
        }
        if (run.phase == TowerPhase.MAP && run.startSpawnPos != null) {
            return run.startSpawnYaw;
        }
        if ((run.phase == TowerPhase.ROOM_READY || run.phase == TowerPhase.BATTLE || run.phase == TowerPhase.REWARD)
                && run.spawnPos != null) {
            return run.spawnYaw;
        }
        return 180.0F;
    }

    private static void sanitizeTowerInventory(ServerPlayer player) {
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().clearContent();
        player.getInventory().setChanged();
    }

    private static void clearPlayerCards(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.setData(ModAttachments.PLAYER_CARDS.get(), new PlayerCardData());
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
    }

    private static void clearPlayerCardsIfNeeded(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS.get());
        if (cards.collection().isEmpty() && cards.deck().isEmpty()) {
            return;
        }
        clearPlayerCards(player);
    }

    private static boolean isLobbyBackup(TowerPlayerBackup backup) {
        return backup != null && backup.active() && TowerRunSnapshot.INACTIVE_RUN_ID.equals(backup.runId());
    }

    private static void freezeVanillaVitals(ServerPlayer player) {
        player.setHealth(java.lang.Math.max(1.0F, player.getHealth()));
        FoodData food = player.getFoodData();
        food.setFoodLevel(20);
        food.setSaturation(20.0F);
        food.setExhaustion(0.0F);
    }

    private static TowerRun activeRun(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        UUID runId = PLAYER_RUNS.get(player.getUUID());
        return runId == null ? null : RUNS.get(runId);
    }
}
