/*
 * Tests developer data storage and the checks that keep a tower playable. It saves data with an
 * asset and reads both back unchanged. It checks that the shipped defaults are complete and can be
 * planned. It also checks that the route planner and the monster-group capacity check report their
 * first error. Every test expects no developer folder at start, so load and cachedOrLoad return
 * the built-in data.
 */
package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.CardTarget;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The folder is removed only before and after all tests, so the save made by
 * savedDataAndAssetsLoadBackUnchanged stays in place for any test in this class that runs after
 * it.
 */
class DeveloperDataTest {
    /** Each run starts and ends without a developer folder, so the built-in data is what loads. */
    @BeforeAll
    @AfterAll
    static void removeDeveloperFolder() throws IOException {
        TestWorld.removeDeveloperData();
    }

    @Test
    void savedDataAndAssetsLoadBackUnchanged() throws IOException {
        // Starts from the built-in data, to which a custom room and a custom card are added.
        DeveloperData data = DeveloperDataManager.load();
        data.rooms.add(new DeveloperRoomDefinition("custom_arena", "Arena", DeveloperRoomType.BATTLE,
                null, null, null, null, null, null, null, "builtin_forest_day",
                Map.of("0", "minecraft:stone"), List.of(new DeveloperRoomDefinition.RoomBlock(0, 0, 0, "0", null)), false));
        data.cards.add(new DeveloperCardDefinition("custom_fire_bolt", "Fire Bolt", "", "", 2, 0, 0, 1,
                List.of(new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 9, CardTarget.ALL_ENEMIES)),
                CardSourceType.CUSTOM, "fire_bolt.png", "", "", 3, -2, 1.5F, "default",
                new DeveloperCardRecipe("custom_fire_bolt", List.of(new DeveloperCardRecipe.MaterialCost("minecraft:stick", 2)))));
        data.activeTowerId = "default_tower";
        // The card's art asset: its name matches the card's art field, and its three bytes are
        // only content to compare.
        DeveloperAsset art = new DeveloperAsset(DeveloperAsset.Kind.CARD_ART, "fire_bolt.png", new byte[]{1, 2, 3});

        // Writes the data and its asset, then reloads so the next load reads what was written.
        DeveloperDataManager.save(data, List.of(art));
        DeveloperDataManager.reload();

        DeveloperData loaded = DeveloperDataManager.load();
        // Comparing the JSON covers every field of the data in one assertion.
        assertEquals(data.toJson(), loaded.toJson());
        List<DeveloperAsset> assets = DeveloperDataManager.currentAssets(loaded);
        // The only asset read back is the one saved, and equal fingerprints show its content came
        // back unchanged.
        assertEquals(List.of(art.key()), assets.stream().map(DeveloperAsset::key).toList());
        assertEquals(DeveloperDataManager.assetFingerprint(art), DeveloperDataManager.assetFingerprint(assets.getFirst()));
    }

    @Test
    void defaultsLoadAndTheDefaultTowerIsPlanned() throws IOException, IllegalAccessException {
        // The tests' own towers.json, the one-layer tower the other tests run, comes first on the
        // class path, so the shipped one is read from the build's classes (tests run in target/).
        DeveloperData data = DeveloperData.fromJson("{\"towers\": "
                + Files.readString(Path.of("classes/data/moonspire/developer_defaults/towers.json")) + "}");
        // The active tower of the shipped towers must be default_tower.
        DeveloperTowerDefinition tower = data.activeTower();
        assertEquals("default_tower", tower.id());
        List<String> roomIds = data.rooms.stream().map(DeveloperRoomDefinition::id).toList();
        List<String> poolIds = data.monsterPools.stream().map(DeveloperMonsterPoolDefinition::id).toList();
        // Each public constant of DeveloperDefaultData ending in _ROOM_ID must name a default
        // room, and each ending in _POOL_ID a default pool; get(null) reads them as static fields.
        for (Field field : DeveloperDefaultData.class.getFields()) {
            if (field.getName().endsWith("_ROOM_ID")) {
                assertTrue(roomIds.contains(field.get(null)), field.getName());
            } else if (field.getName().endsWith("_POOL_ID")) {
                assertTrue(poolIds.contains(field.get(null)), field.getName());
            }
        }
        // The shipped tower gives no layer rule, so each of its layers is defaultLayer's.
        DeveloperTowerLayerRule layer = tower.layerRule(1);
        // Every room id allowed for any room type at any step of the layer must exist in the
        // defaults.
        for (int step = 1; step <= layer.roomCount(); step++) {
            for (DeveloperRoomType type : DeveloperRoomType.values()) {
                assertTrue(roomIds.containsAll(layer.stepRule(step).ruleFor(type).allowedRoomIds()), "step " + step + " " + type);
            }
        }
        // Every monster a pool names has its card, so its intents show a name.
        data.monsterPools.forEach(pool -> pool.groups().forEach(group -> group.entityTypeIds().forEach(id ->
                assertTrue(MoonSpireCardRegistry.card("monster_" + id).isPresent(), id))));

        // The shipped tower has no layer the planner rejects and no pool too small for its
        // battles.
        assertEquals(Optional.empty(), DeveloperTowerRoutePlanner.firstInvalidLayer(tower));
        assertEquals(Optional.empty(), DeveloperDataManager.firstMonsterGroupCapacityError(data, null));
        // Planned with a fixed seed of 7, so the result is the same on every run; the planned
        // layer must have 12 rooms.
        assertEquals(12, DeveloperTowerRoutePlanner.planLayer(layer, new Random(7)).orElseThrow().roomCount());
    }

    @Test
    void towerChecksReportAnUnplannableLayerAndTooFewMonsterGroups() {
        // Three battles cannot fit in a layer of two rooms.
        DeveloperTowerLayerRule tooManyBattles = new DeveloperTowerLayerRule(1, "", 2, 1, Map.of(
                DeveloperRoomType.BATTLE, new DeveloperTowerLayerRule.RoomTypeRule(true, 1, 3, 0, List.of(), false)), List.of());
        DeveloperTowerDefinition tower = new DeveloperTowerDefinition("short_tower", "", 1, 80.0F, List.of(tooManyBattles), false);
        DeveloperTowerRoutePlanner.ValidationError routeError = DeveloperTowerRoutePlanner.firstInvalidLayer(tower).orElseThrow();
        // The planner reports layer 1 and the room type BATTLE, with the 3 the rule asked for.
        assertEquals(new DeveloperTowerRoutePlanner.ValidationError(1, DeveloperRoomType.BATTLE, 3, 0), routeError);

        // The default tower's first two steps can both be battles in the forest room, whose pool
        // now has a single group.
        DeveloperData data = DeveloperData.empty();
        DeveloperMonsterPoolDefinition forest = DeveloperDataManager.monsterPool("builtin_forest_day").orElseThrow();
        // subList(0, 1) keeps only the pool's first group.
        data.monsterPools = List.of(new DeveloperMonsterPoolDefinition(forest.id(), forest.displayName(), forest.groups().subList(0, 1)));
        // The error names the forest battle room, and the 1 at its end matches the single group
        // that was kept.
        assertEquals(Optional.of(new DeveloperDataManager.MonsterGroupCapacityError(1, 2, 2, "builtin_forest_day_battle", 1)),
                DeveloperDataManager.firstMonsterGroupCapacityError(data, null));
    }
}
