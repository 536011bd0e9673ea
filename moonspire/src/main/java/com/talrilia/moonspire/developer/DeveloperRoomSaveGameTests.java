/*
 * Game tests that check edits to built-in rooms survive the save pipeline. Each test takes a
 * built-in room (battle, chest or shop) from fresh data, edits it under its own id and swaps it
 * in. It then checks that building a defaultized copy leaves the live data untouched. Next it
 * round-trips the data through the JSON that keeps built-in edits and lets the normalizer fork the
 * edited room into a custom one. Finally it runs save cleanup and a plain JSON round trip,
 * checking the fork's values at each step.
 */
package com.talrilia.moonspire.developer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Disables the class-name prefix, so each test uses the template it names as given.
 */
@PrefixGameTestTemplate(false)
public final class DeveloperRoomSaveGameTests {
    /**
     * Holds only static test methods and helpers; never instantiated.
     */
    private DeveloperRoomSaveGameTests() {
    }

    /**
     * All work runs synchronously inside this call, so the test either calls succeed or fails an
     * assertion in its first tick; the 20-tick timeout only matters if neither happens.
     */
    @GameTest(templateNamespace = "moonspire", template = "empty", timeoutTicks = 20)
    public static void editedBuiltInBattleRoomForksToCustom(GameTestHelper helper) {
        DeveloperData data = DeveloperData.empty();
        // Relies on DeveloperData.empty() containing the default built-in rooms; otherwise room()
        // throws before any assertion runs.
        DeveloperRoomDefinition builtin = room(data, "builtin_forest_day_battle");
        DeveloperRewardDrop drop = new DeveloperRewardDrop(DeveloperRewardDrop.Kind.MATERIAL, "minecraft:iron_ingot", 0.75F);
        // Only the monster pool, the battle material drops and the battle gold range (3..7)
        // change; the id and builtin flag are kept, so the room still poses as the built-in entry.
        DeveloperRoomDefinition edited = copyRoom(
                builtin,
                builtin.id(),
                builtin.builtin(),
                "custom_test_pool",
                builtin.chestRelicDrops(),
                builtin.chestMaterialDrops(),
                builtin.chestConsumableDrops(),
                builtin.chestGoldReward(),
                builtin.battleRelicDrops(),
                List.of(drop),
                builtin.battleConsumableDrops(),
                DeveloperIntRange.of(3, 7),
                builtin.shop()
        );
        // After the swap the edited room sits at the end of the list under the built-in id.
        replaceRoom(data, edited);

        // The returned copy is discarded; the call runs only so the next checks can prove that
        // building the defaultized snapshot does not write back into this data.
        DeveloperData.copyOf(data, true);
        DeveloperRoomDefinition uiRoom = room(data, builtin.id());
        helper.assertTrue(uiRoom.battleMaterialDrops().equals(List.of(drop)), "Defaultized save snapshot should not mutate UI battle drops");
        helper.assertTrue("custom_test_pool".equals(uiRoom.monsterPoolId()), "Defaultized save snapshot should not mutate UI monster pool");

        // Round-trips through the edit-preserving JSON so the loaded built-in room still differs
        // from its default, which is what the normalizer looks for.
        data = DeveloperData.fromJsonPreservingBuiltInRoomEdits(data.toJsonPreservingBuiltInRoomEdits());
        // The returned map goes from each forked built-in id to its new custom id.
        Map<String, String> replacements = DeveloperRoomSaveNormalizer.normalizeBuiltInRoomEdits(data);
        String customId = replacements.get(builtin.id());

        // The prefix is checked rather than the full id because the normalizer appends _2, _3 and
        // so on when the base id is already taken.
        helper.assertTrue(customId != null && customId.startsWith("custom_battle_room"), "Edited built-in battle room should fork to a custom room");
        DeveloperRoomDefinition custom = room(data, customId);
        helper.assertTrue(!custom.builtin(), "Forked room should not be built in");
        helper.assertTrue(custom.battleMaterialDrops().equals(List.of(drop)), "Forked battle material drops should be preserved");
        helper.assertTrue("custom_test_pool".equals(custom.monsterPoolId()), "Forked monster pool should be preserved");
        // The default built-in room is re-added under its original id once the edited copy has
        // been renamed.
        helper.assertTrue(room(data, builtin.id()).builtin(), "Original built-in room should be restored");
        // Passes if any tower's start room or any layer or step rule lists the new id.
        helper.assertTrue(towerReferencesRoom(data, customId), "Tower allowed room ids should be rewritten to the custom room");

        DeveloperDataManager.sanitizeDataForSaveTest(data);
        helper.assertTrue(room(data, customId) != null, "Save cleanup should preserve the custom fork");

        // Plain toJson/fromJson, unlike the edit-preserving pair above, so this checks the fork is
        // an ordinary room that the normal format keeps.
        data = DeveloperData.fromJson(data.toJson());
        helper.assertTrue(room(data, customId) != null, "Authoritative save JSON should still include the custom fork");
        helper.succeed();
    }

    @GameTest(templateNamespace = "moonspire", template = "empty", timeoutTicks = 20)
    public static void editedBuiltInChestRoomPreservesEmptyRewards(GameTestHelper helper) {
        DeveloperData data = DeveloperData.empty();
        DeveloperRoomDefinition builtin = room(data, "builtin_treasure_vault");
        // All three chest reward lists are emptied and chest gold is set to 0..0, while the battle
        // values stay as built in; the point is that empty rewards must not be refilled with
        // defaults.
        DeveloperRoomDefinition edited = copyRoom(
                builtin,
                builtin.id(),
                builtin.builtin(),
                builtin.monsterPoolId(),
                List.of(),
                List.of(),
                List.of(),
                DeveloperIntRange.of(0, 0),
                builtin.battleRelicDrops(),
                builtin.battleMaterialDrops(),
                builtin.battleConsumableDrops(),
                builtin.battleGoldReward(),
                builtin.shop()
        );
        replaceRoom(data, edited);

        DeveloperData.copyOf(data, true);
        DeveloperRoomDefinition uiRoom = room(data, builtin.id());
        helper.assertTrue(uiRoom.chestRelicDrops().isEmpty(), "Defaultized save snapshot should not restore UI chest relic rewards");
        helper.assertTrue(uiRoom.chestMaterialDrops().isEmpty(), "Defaultized save snapshot should not restore UI chest material rewards");
        helper.assertTrue(DeveloperIntRange.of(0, 0).equals(uiRoom.chestGoldReward()), "Defaultized save snapshot should not mutate UI chest gold");

        data = DeveloperData.fromJsonPreservingBuiltInRoomEdits(data.toJsonPreservingBuiltInRoomEdits());
        Map<String, String> replacements = DeveloperRoomSaveNormalizer.normalizeBuiltInRoomEdits(data);
        String customId = replacements.get(builtin.id());

        // A CHEST room forks under the custom_chest_room base id.
        helper.assertTrue(customId != null && customId.startsWith("custom_chest_room"), "Edited built-in chest room should fork to a custom room");
        DeveloperRoomDefinition custom = room(data, customId);
        helper.assertTrue(custom.chestRelicDrops().isEmpty(), "Empty chest relic rewards should stay empty");
        helper.assertTrue(custom.chestMaterialDrops().isEmpty(), "Empty chest material rewards should stay empty");
        helper.assertTrue(DeveloperIntRange.of(0, 0).equals(custom.chestGoldReward()), "Edited chest gold range should be preserved");

        DeveloperDataManager.sanitizeDataForSaveTest(data);
        // Only the relic list is checked after cleanup and after the final round trip.
        helper.assertTrue(room(data, customId).chestRelicDrops().isEmpty(), "Save cleanup should not restore default chest rewards onto the custom fork");

        data = DeveloperData.fromJson(data.toJson());
        helper.assertTrue(room(data, customId).chestRelicDrops().isEmpty(), "Authoritative save JSON should preserve empty chest rewards on the custom fork");
        helper.succeed();
    }

    @GameTest(templateNamespace = "moonspire", template = "empty", timeoutTicks = 20)
    public static void editedBuiltInShopRoomPreservesShopConfig(GameTestHelper helper) {
        DeveloperData data = DeveloperData.empty();
        DeveloperRoomDefinition builtin = room(data, "builtin_shop");
        // Turns on all four shop overrides, with one card id and one material id. The four price
        // ranges are 1..2, 3..4, 5..6 and 7..8, and the last is read back below as materialPrice.
        DeveloperShopDefinition shop = new DeveloperShopDefinition(
                true,
                List.of(firstMonsterCardId(data)),
                true,
                List.of(),
                true,
                List.of(),
                true,
                List.of("minecraft:lapis_lazuli"),
                DeveloperIntRange.of(1, 2),
                DeveloperIntRange.of(3, 4),
                DeveloperIntRange.of(5, 6),
                DeveloperIntRange.of(7, 8)
        );
        // Only the shop definition changes; every reward field is copied from the built-in room.
        DeveloperRoomDefinition edited = copyRoom(
                builtin,
                builtin.id(),
                builtin.builtin(),
                builtin.monsterPoolId(),
                builtin.chestRelicDrops(),
                builtin.chestMaterialDrops(),
                builtin.chestConsumableDrops(),
                builtin.chestGoldReward(),
                builtin.battleRelicDrops(),
                builtin.battleMaterialDrops(),
                builtin.battleConsumableDrops(),
                builtin.battleGoldReward(),
                shop
        );
        replaceRoom(data, edited);

        DeveloperData.copyOf(data, true);
        DeveloperRoomDefinition uiRoom = room(data, builtin.id());
        helper.assertTrue(uiRoom.shop().overrideMaterials(), "Defaultized save snapshot should not mutate UI shop material override");
        helper.assertTrue(DeveloperIntRange.of(7, 8).equals(uiRoom.shop().materialPrice()), "Defaultized save snapshot should not mutate UI shop prices");

        data = DeveloperData.fromJsonPreservingBuiltInRoomEdits(data.toJsonPreservingBuiltInRoomEdits());
        Map<String, String> replacements = DeveloperRoomSaveNormalizer.normalizeBuiltInRoomEdits(data);
        String customId = replacements.get(builtin.id());

        // A SHOP room forks under the custom_shop_room base id.
        helper.assertTrue(customId != null && customId.startsWith("custom_shop_room"), "Edited built-in shop room should fork to a custom room");
        DeveloperRoomDefinition custom = room(data, customId);
        helper.assertTrue(custom.shop().overrideCards(), "Forked shop card override should be preserved");
        helper.assertTrue(custom.shop().overrideMaterials(), "Forked shop material override should be preserved");
        helper.assertTrue(DeveloperIntRange.of(7, 8).equals(custom.shop().materialPrice()), "Forked shop price should be preserved");

        DeveloperDataManager.sanitizeDataForSaveTest(data);
        helper.assertTrue(room(data, customId).shop().overrideMaterials(), "Save cleanup should preserve shop config on the custom fork");

        data = DeveloperData.fromJson(data.toJson());
        helper.assertTrue(room(data, customId).shop().overrideMaterials(), "Authoritative save JSON should preserve shop config on the custom fork");
        helper.succeed();
    }

    /**
     * Returns the first room with the id and throws NoSuchElementException when none matches, so a
     * missing room fails the test by exception.
     */
    private static DeveloperRoomDefinition room(DeveloperData data, String id) {
        return data.rooms.stream().filter(room -> id.equals(room.id())).findFirst().orElseThrow();
    }

    private static void replaceRoom(DeveloperData data, DeveloperRoomDefinition next) {
        // Copies into a fresh ArrayList before removing, so this works even when the current list
        // is unmodifiable.
        data.rooms = new ArrayList<>(data.rooms);
        // Drops every entry with the same id, then appends the new room, so it ends up last in the
        // list.
        data.rooms.removeIf(room -> next.id().equals(room.id()));
        data.rooms.add(next);
    }

    /**
     * True when any tower starts in the room or any of its layers references it.
     */
    private static boolean towerReferencesRoom(DeveloperData data, String roomId) {
        return data.towers.stream().anyMatch(tower -> roomId.equals(tower.startRoomId())
                || tower.layers().stream().anyMatch(layer -> layerReferencesRoom(layer, roomId)));
    }

    private static boolean layerReferencesRoom(DeveloperTowerLayerRule layer, String roomId) {
        // Checks the layer's per-type rules first, then each step's per-type rules, matching on
        // allowedRoomIds.
        return layer.roomTypeRules().values().stream().anyMatch(rule -> rule.allowedRoomIds().contains(roomId))
                || layer.stepRules().stream().anyMatch(step -> step.typeRules().values().stream()
                .anyMatch(rule -> rule.allowedRoomIds().contains(roomId)));
    }

    /**
     * Takes the id of the first card in data.cards, whatever kind it is, and falls back to an
     * empty string when there are no cards.
     */
    private static String firstMonsterCardId(DeveloperData data) {
        return data.cards.stream()
                .map(DeveloperCardDefinition::id)
                .findFirst()
                .orElse("");
    }

    /**
     * Rebuilds a room with the passed-in id, flag, pool, rewards and shop, copying every other
     * field from the source room; the arguments follow the DeveloperRoomDefinition constructor
     * order.
     */
    private static DeveloperRoomDefinition copyRoom(
            DeveloperRoomDefinition room,
            String id,
            boolean builtin,
            String monsterPoolId,
            java.util.List<DeveloperRewardDrop> chestRelicDrops,
            java.util.List<DeveloperRewardDrop> chestMaterialDrops,
            java.util.List<DeveloperRewardDrop> chestConsumableDrops,
            DeveloperIntRange chestGoldReward,
            java.util.List<DeveloperRewardDrop> battleRelicDrops,
            java.util.List<DeveloperRewardDrop> battleMaterialDrops,
            java.util.List<DeveloperRewardDrop> battleConsumableDrops,
            DeveloperIntRange battleGoldReward,
            DeveloperShopDefinition shop
    ) {
        return new DeveloperRoomDefinition(
                id,
                room.displayName(),
                room.roomType(),
                room.size(),
                room.playerSpawn(),
                room.monsterSpawn(),
                room.triggerMin(),
                room.triggerMax(),
                room.playerSpawnYaw(),
                room.monsterSpawnYaw(),
                monsterPoolId,
                room.palette(),
                room.blocks(),
                builtin,
                chestRelicDrops,
                chestMaterialDrops,
                chestConsumableDrops,
                chestGoldReward,
                battleRelicDrops,
                battleMaterialDrops,
                battleConsumableDrops,
                battleGoldReward,
                room.merchantSpawns(),
                shop
        );
    }
}
