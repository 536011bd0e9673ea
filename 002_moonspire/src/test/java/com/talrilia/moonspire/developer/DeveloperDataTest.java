package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.CardTarget;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeveloperDataTest {
    /** Each run starts and ends without a developer folder, so the built-in data is what loads. */
    @BeforeAll
    @AfterAll
    static void removeDeveloperFolder() throws IOException {
        TestWorld.removeDeveloperData();
    }

    @Test
    void savedDataAndAssetsLoadBackUnchanged() throws IOException {
        DeveloperData data = DeveloperDataManager.load();
        data.rooms.add(new DeveloperRoomDefinition("custom_arena", "Arena", DeveloperRoomType.BATTLE,
                null, null, null, null, null, null, null, "builtin_forest_day",
                Map.of("0", "minecraft:stone"), List.of(new DeveloperRoomDefinition.RoomBlock(0, 0, 0, "0", null)), false));
        data.cards.add(new DeveloperCardDefinition("custom_fire_bolt", "Fire Bolt", "", "", 2, 0, 0, 1,
                List.of(new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 9, CardTarget.ALL_ENEMIES)),
                CardSourceType.CUSTOM, "fire_bolt.png", "", "", 3, -2, 1.5F, "default",
                new DeveloperCardRecipe("custom_fire_bolt", List.of(new DeveloperCardRecipe.MaterialCost("minecraft:stick", 2)))));
        data.activeTowerId = "default_tower";
        DeveloperAsset art = new DeveloperAsset(DeveloperAsset.Kind.CARD_ART, "fire_bolt.png", new byte[]{1, 2, 3});

        DeveloperDataManager.save(data, List.of(art));
        DeveloperDataManager.reload();

        DeveloperData loaded = DeveloperDataManager.load();
        assertEquals(data.toJson(), loaded.toJson());
        List<DeveloperAsset> assets = DeveloperDataManager.currentAssets(loaded);
        assertEquals(List.of(art.key()), assets.stream().map(DeveloperAsset::key).toList());
        assertEquals(DeveloperDataManager.assetFingerprint(art), DeveloperDataManager.assetFingerprint(assets.getFirst()));
    }

    @Test
    void defaultsLoadAndTheDefaultTowerIsPlanned() {
        DeveloperData data = DeveloperData.empty();
        assertTrue(data.rooms.stream().map(DeveloperRoomDefinition::id).toList().containsAll(List.of(
                "builtin_tower_lobby", "builtin_tower_start", "builtin_forest_day_battle",
                "builtin_forest_day_campfire", "builtin_treasure_vault", "builtin_shop")));
        DeveloperTowerDefinition tower = DeveloperDataManager.activeTowerDefinition();
        assertEquals("default_tower", tower.id());
        assertEquals(Optional.empty(), DeveloperTowerRoutePlanner.firstInvalidLayer(tower));
        assertEquals(Optional.empty(), DeveloperDataManager.firstMonsterGroupCapacityError(data, null));

        DeveloperTowerRoutePlanner.RoutePlan plan = DeveloperTowerRoutePlanner.planLayer(tower.layerRule(1), new Random(7)).orElseThrow();
        assertEquals(5, plan.roomCount());
        for (DeveloperTowerRoutePlanner.PlannedNode node : plan.nodes()) {
            // Every node the route can lead to has a room of its type to be built from.
            assertFalse(DeveloperDataManager.candidateRooms(tower, node.roomType(), 1, List.of()).isEmpty(), node.toString());
        }
        assertEquals(List.of(DeveloperRoomType.CAMPFIRE), plan.nodes().stream()
                .filter(node -> node.step() == 4).map(DeveloperTowerRoutePlanner.PlannedNode::roomType).toList());
    }

    @Test
    void towerChecksReportAnUnplannableLayerAndTooFewMonsterGroups() {
        // Three battles cannot fit in a layer of two rooms.
        DeveloperTowerLayerRule tooManyBattles = new DeveloperTowerLayerRule(1, "", 2, 1, Map.of(
                DeveloperRoomType.BATTLE, new DeveloperTowerLayerRule.RoomTypeRule(true, 1, 3, 0, List.of(), false)), List.of());
        DeveloperTowerDefinition tower = new DeveloperTowerDefinition("short_tower", "", 1, 80.0F, List.of(tooManyBattles), false);
        DeveloperTowerRoutePlanner.ValidationError routeError = DeveloperTowerRoutePlanner.firstInvalidLayer(tower).orElseThrow();
        assertEquals(new DeveloperTowerRoutePlanner.ValidationError(1, DeveloperRoomType.BATTLE, 3, 0), routeError);

        // The default tower's first two steps can both be battles in the forest room, whose pool
        // now has a single group.
        DeveloperData data = DeveloperData.empty();
        DeveloperMonsterPoolDefinition forest = DeveloperDataManager.monsterPool("builtin_forest_day").orElseThrow();
        data.monsterPools = List.of(new DeveloperMonsterPoolDefinition(forest.id(), forest.displayName(), forest.groups().subList(0, 1)));
        assertEquals(Optional.of(new DeveloperDataManager.MonsterGroupCapacityError(1, 2, 2, "builtin_forest_day_battle", 1)),
                DeveloperDataManager.firstMonsterGroupCapacityError(data, null));
    }
}
