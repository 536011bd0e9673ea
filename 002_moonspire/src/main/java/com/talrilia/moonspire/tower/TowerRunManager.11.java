package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleFormationPlacement;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.OpenTowerEnchantingPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.TowerBackpackData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private record Encounter(String key, int towerLayer, int stepInLayer, int absoluteStep, DeveloperRoomType roomType,
                             String roomTemplateKey, List<String> allowedRoomIds) {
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

    private record MonsterSelection(List<EntityType<? extends Mob>> types, String encounteredGroupKey) {
        private MonsterSelection {
            types = List.copyOf(types == null ? List.of() : types);
            encounteredGroupKey = encounteredGroupKey == null ? "" : encounteredGroupKey;
        }

        private static MonsterSelection empty() {
            return new MonsterSelection(List.of(), "");
        }
    }

    private record ResolvedMonsterGroup(String poolId, DeveloperMonsterPoolDefinition.MonsterGroup group,
                                        List<EntityType<? extends Mob>> types) {
        private ResolvedMonsterGroup {
            poolId = poolId == null ? "" : poolId;
            types = List.copyOf(types == null ? List.of() : types);
        }

        private int weight() {
            return group == null ? 0 : group.weight();
        }
    }

    private static boolean teleportPlayerToSafePosition(ServerLevel level, ServerPlayer player, Vec3 preferred, float yaw) {
        if (level == null || player == null || preferred == null || player.hasDisconnected()) {
            return false;
        }
        Optional<Vec3> safe = BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of());
        if (safe.isEmpty()) {
            return false;
        }
        Vec3 pos = safe.get();
        player.teleportTo(level, pos.x(), pos.y(), pos.z(), yaw, 0.0F);
        resetTowerPlayerHazards(player);
        return true;
    }

    private static Vec3 spawnPositionForPlayer(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (preferred == null) {
            return Vec3.ZERO;
        }
        if (level == null || player == null || player.hasDisconnected()) {
            return preferred;
        }
        return BattleFormationPlacement.safeSpawnPosition(level, player, preferred, List.of()).orElse(preferred);
    }

    private static Vec3 horizontalOffset(Vec3 anchor, float yaw, double offset) {
        double radians = Math.toRadians(yaw);
        return anchor.add(Math.cos(radians) * offset, 0.0D, Math.sin(radians) * offset);
    }

    private static void rescueTowerPlayer(ServerPlayer player, TowerRun run) {
        ServerLevel level = towerLevel(run);
        Vec3 target = towerRescuePosition(run);
        if (level == null || target == null || player == null) {
            return;
        }
        sanitizeTowerInventory(player);
        player.setGameMode(GameType.ADVENTURE);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
        Vec3 spawn = spawnPositionForPlayer(level, player, target);
        player.teleportTo(level, spawn.x(), spawn.y(), spawn.z(), towerRespawnYaw(run), 0.0F);
        resetTowerPlayerHazards(player);
        freezeVanillaVitals(player);
    }

    private static Vec3 towerRescuePosition(TowerRun run) {
        Vec3 respawn = towerRespawnPosition(run);
        if (respawn != null) {
            return respawn;
        }
        if (run.startSpawnPos != null) {
            return run.startSpawnPos;
        }
        BlockPos origin = lobbyOrigin(run);
        return new Vec3(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D);
    }

    private static boolean shouldRescueFallenTowerPlayer(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || !TowerRunManager.isTowerLevel(player.level())) {
            return false;
        }
        TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
        if ((!backup.active() || !run.id.equals(backup.runId())) && !run.memberIds.contains(player.getUUID())) {
            return false;
        }
        ServerLevel level = towerLevel(run);
        if (level == null) {
            return false;
        }
        Vec3 safePos = towerRescuePosition(run);
        if (safePos == null) {
            return false;
        }
        double rescueY = Math.max(level.getMinBuildHeight() + 8.0D, safePos.y() - 24.0D);
        return player.getY() < rescueY;
    }

    private static void resetTowerPlayerHazards(ServerPlayer player) {
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.clearFire();
        player.deathTime = 0;
        player.hurtTime = 0;
        player.hurtDuration = 0;
    }

    private static boolean gatherMembersForTowerBattle(TowerRun run, ServerLevel level, ServerPlayer triggerPlayer,
                                                       List<ServerPlayer> members) {
        if (run == null || level == null || triggerPlayer == null || members == null || triggerPlayer.hasDisconnected()) {
            return false;
        }
        return teleportPlayersToFormation(level, triggerPlayer.position(), triggerPlayer.getYRot(), members, 1.4D);
    }

    private static void startRoomBattle(TowerRun run, List<ServerPlayer> members, ServerPlayer triggerPlayer) {
        if (run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null ||
                run.selectedEncounter.roomType() != DeveloperRoomType.BATTLE) {
            return;
        }
        ServerLevel level = towerLevel(run);
        if (level == null || run.monsterSpawnPos == null) {
            endRun(run, false, true);
            return;
        }
        if (!gatherMembersForTowerBattle(run, level, triggerPlayer, members)) {
            endRun(run, false, true);
            return;
        }
        run.currentEnemies.clear();
        run.currentEncounteredGroupKey = "";
        List<Mob> monsters = spawnEncounterMonsters(run, level, members);
        if (monsters.isEmpty()) {
            endRun(run, false, true);
            return;
        }
        run.currentEnemies.addAll(monsters);
        Map<UUID, List<CardInstance>> cards = new LinkedHashMap<>();
        Map<UUID, Float> healths = new LinkedHashMap<>();
        Map<UUID, Float> maxHealths = new LinkedHashMap<>();
        for (ServerPlayer player : members) {
            cards.put(player.getUUID(), copyDeck(player.getData(ModAttachments.PLAYER_CARDS).deckCards()));
            float maxHealth = effectiveMaxTowerHealth(run, player);
            healths.put(player.getUUID(), Math.min(maxHealth, run.towerHealth.getOrDefault(player.getUUID(), maxHealth)));
            maxHealths.put(player.getUUID(), maxHealth);
        }
        run.phase = TowerPhase.BATTLE;
        BattleManager.startTowerBattle(run.id, members, new ArrayList<>(monsters), cards, healths, maxHealths);
        sync(run, false);
    }

    /**
     * Spawn room monsters from a weighted group of the room's monster pool.
     *
     * <p>Each room/group combination is consumed once per run, so a room that still has unused groups can
     * spawn a different weighted group later.</p>
     */
    private static List<Mob> spawnEncounterMonsters(TowerRun run, ServerLevel level, List<ServerPlayer> members) {
        MonsterSelection selection = selectMonsterTypes(run, level);
        List<EntityType<? extends Mob>> types = selection.types();
        if (types.isEmpty()) {
            return List.of();
        }
        List<Mob> candidates = new ArrayList<>();
        for (EntityType<? extends Mob> type : types) {
            if (type == null) {
                continue;
            }
            Mob monster = type.create(level);
            if (monster == null) {
                continue;
            }
            randomizeTowerSlimeFamilySize(run, monster);
            candidates.add(monster);
        }
        Map<Mob, Vec3> placements = BattleFormationPlacement.arrangeForSpawn(level, run.monsterSpawnPos, run.monsterSpawnYaw,
                candidates, 2.6D, List.of(), false);
        List<Mob> spawned = new ArrayList<>();
        for (Mob monster : candidates) {
            Vec3 pos = placements.get(monster);
            if (pos == null) {
                monster.discard();
                continue;
            }
            monster.moveTo(pos.x(), pos.y(), pos.z(), run.monsterSpawnYaw, 0.0F);
            monster.setYHeadRot(run.monsterSpawnYaw);
            monster.setYBodyRot(run.monsterSpawnYaw);
            monster.setPersistenceRequired();
            level.addFreshEntity(monster);
            if (!members.isEmpty()) {
                monster.setTarget(members.get(spawned.size() % members.size()));
            }
            spawned.add(monster);
        }
        if (!spawned.isEmpty() && !selection.encounteredGroupKey().isBlank()) {
            run.encounteredRoomGroups.add(selection.encounteredGroupKey());
            run.currentEncounteredGroupKey = selection.encounteredGroupKey();
        }
        return spawned;
    }

    /**
     * Tower slimes and magma cubes get a random size from 1 to 3.
     */
    private static void randomizeTowerSlimeFamilySize(TowerRun run, Mob monster) {
        if (run == null || !(monster instanceof Slime slime)) {
            return;
        }
        EntityType<?> type = monster.getType();
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            slime.setSize(run.random.nextInt(3) + 1, true);
        }
    }

    private static MonsterSelection selectMonsterTypes(TowerRun run, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, run.selectedRoom, level);
        if (groups.isEmpty()) {
            return MonsterSelection.empty();
        }
        String roomKey = roomKeyFor(run, run.selectedRoom);
        List<ResolvedMonsterGroup> unusedGroups = groups.stream()
                .filter(group -> !run.encounteredRoomGroups.contains(
                        encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id())))
                .toList();
        if (unusedGroups.isEmpty()) {
            return MonsterSelection.empty();
        }
        ResolvedMonsterGroup group = weightedGroup(unusedGroups, run.random);
        return new MonsterSelection(group.types(), encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id()));
    }

    private static boolean roomHasUnusedMonsterGroups(TowerRun run, DeveloperRoomDefinition room, ServerLevel level) {
        List<ResolvedMonsterGroup> groups = resolvedMonsterGroups(run, room, level);
        if (groups.isEmpty()) {
            return false;
        }
        String roomKey = roomKeyFor(run, room);
        return groups.stream().anyMatch(group -> !run.encounteredRoomGroups.contains(
                encounteredRoomGroupKey(roomKey, group.poolId(), group.group().id())));
    }

    private static List<ResolvedMonsterGroup> resolvedMonsterGroups(TowerRun run, DeveloperRoomDefinition room,
                                                                    ServerLevel level) {
        if (run == null || run.selectedEncounter == null) {
            return List.of();
        }
        String roomPoolId = room == null ? "" : room.monsterPoolId();
        List<DeveloperMonsterPoolDefinition> pools = new ArrayList<>();
        if (roomPoolId == null || roomPoolId.isBlank()) {
            poolForLayer(run.selectedEncounter.towerLayer(), run.towerDefinition.layerCount()).ifPresent(pools::add);
        } else {
            DeveloperDataManager.monsterPool(roomPoolId)
                    .filter(DeveloperMonsterPoolDefinition::hasUsableGroups)
                    .ifPresent(pools::add);
        }
        List<ResolvedMonsterGroup> groups = new ArrayList<>();
        for (DeveloperMonsterPoolDefinition pool : pools) {
            for (DeveloperMonsterPoolDefinition.MonsterGroup group : pool.groups()) {
                List<EntityType<? extends Mob>> types = resolvableMobTypes(group.entityTypeIds(), level);
                if (group.weight() > 0 && !types.isEmpty()) {
                    groups.add(new ResolvedMonsterGroup(pool.id(), group, types));
                }
            }
        }
        return groups;
    }

    private static Optional<DeveloperMonsterPoolDefinition> poolForLayer(int layer, int layerCount) {
        String id = DeveloperDefaultData.defaultMonsterPoolIdForLayer(layer, layerCount);
        return DeveloperDataManager.monsterPool(id);
    }

    private static ResolvedMonsterGroup weightedGroup(List<ResolvedMonsterGroup> groups, Random random) {
        int total = groups.stream().mapToInt(group -> Math.max(0, group.weight())).sum();
        if (total <= 0) {
            return groups.get(random.nextInt(groups.size()));
        }
        int roll = random.nextInt(total);
        int cursor = 0;
        for (ResolvedMonsterGroup group : groups) {
            cursor += Math.max(0, group.weight());
            if (roll < cursor) {
                return group;
            }
        }
        return groups.getLast();
    }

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
        if (room == null || room.id().isBlank()) {
            return selectedRoomKey(run);
        }
        return room.id();
    }

    private static String encounteredRoomGroupKey(String roomId, String monsterPoolId, String groupId) {
        return (roomId == null ? "" : roomId) + "\u0000" +
                (monsterPoolId == null ? "" : monsterPoolId) + "\u0000" +
                (groupId == null ? "" : groupId);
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
                    @SuppressWarnings("unchecked")
                    EntityType<? extends Mob> mobType = (EntityType<? extends Mob>) type;
                    types.add(mobType);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return types;
    }

    private static void tickCampfireRoom(TowerRun run, List<ServerPlayer> members) {
        if (run.campfirePositions.isEmpty()) {
            completeNonBattleRoom(run);
        }
    }

    private static boolean hasCraftableForgeRecipe(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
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

    private static boolean validTowerEnchantingTable(ServerPlayer player, BlockPos pos) {
        return player != null
                && pos != null
                && player.blockPosition().closerThan(pos, 8.0D)
                && player.level().getBlockState(pos).is(ModBlocks.TOWER_ENCHANTING_TABLE.get());
    }

    private static void sendTowerEnchantingScreen(ServerPlayer player, TowerRun run, BlockPos pos, boolean reroll) {
        if (player == null || run == null || pos == null) {
            return;
        }
        if (reroll) {
            rerollTowerEnchantments(player, run);
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        PacketDistributor.sendToPlayer(player, new OpenTowerEnchantingPayload(pos,
                towerEnchantOptions(player, run),
                backpack.materialCount("minecraft:lapis_lazuli")));
    }

    private static List<CardEnchantment> towerEnchantOptions(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return List.of();
        }
        return run.towerEnchantOptions.computeIfAbsent(player.getUUID(), id -> rollTowerEnchantments(player, run));
    }

    private static void rerollTowerEnchantments(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return;
        }
        run.towerEnchantOptions.put(player.getUUID(), rollTowerEnchantments(player, run));
    }

    private static List<CardEnchantment> rollTowerEnchantments(ServerPlayer player, TowerRun run) {
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS);
        List<CardInstance> cards = data == null ? List.of() : data.collection();
        List<CardEnchantment> candidates = new ArrayList<>();
        for (CardEnchantment enchantment : CardEnchantment.values()) {
            if (cards.stream().anyMatch(enchantment::canApply)) {
                candidates.add(enchantment);
            }
        }
        shuffle(candidates, run == null ? new Random() : run.random);
        return List.copyOf(candidates.subList(0, Math.min(3, candidates.size())));
    }

    private static boolean isActiveCampfireRoom(TowerRun run) {
        return run != null
                && run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null
                && run.selectedEncounter.roomType() == DeveloperRoomType.CAMPFIRE;
    }

    private static List<OpenRewardScreenPayload.RewardPage> roomPostBattleRewardPages(ServerPlayer player, TowerRun run) {
        if (player == null || run == null || run.selectedRoom == null ||
                run.selectedRoom.roomType() != DeveloperRoomType.BATTLE) {
            return List.of();
        }
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        TowerBackpackData generatedRelicBackpack = player.getData(ModAttachments.TOWER_BACKPACK).copy();
        BattleManager.addProbabilityRewards(player, pages, generatedRelicBackpack, selectedRoomKey(run),
                run.selectedRoom.battleRelicDrops(), run.selectedRoom.battleMaterialDrops(),
                run.selectedRoom.battleConsumableDrops(), BattleManager.hasLuckyPocket(player));

        if (!run.selectedRoom.battleGoldReward().empty()) {
            int amount = run.selectedRoom.battleGoldReward().random(run.random);
            if (amount > 0) {
                pages.add(OpenRewardScreenPayload.RewardPage.gold(selectedRoomKey(run), amount));
            }
        }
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
        AABB healArea = new AABB(pos.getX() - 3.0D, player.getBoundingBox().minY - 1.0D, pos.getZ() - 3.0D,
                pos.getX() + 1.0D + 3.0D, player.getBoundingBox().maxY + 1.0D, pos.getZ() + 1.0D + 3.0D);
        return healArea.intersects(player.getBoundingBox());
    }

}
