/*
 * Supplies the built-in content for the developer tools and rewrites stored definitions so they
 * line up with it. Rooms, monster pools and towers are read from JSON resources through readArray.
 * Materials, crafted cards and monster defaults are built in code. Each list is built on its first
 * request, kept in a static field and returned on later calls. rooms() also reworks every loaded
 * room: asDefaultRoom marks it built-in and assigns reward drops by room type, then
 * withCampfireBlocks places a card forge and an enchanting table beside any campfire. The migrate
 * methods map alternative room and pool ids through fixed tables and compare the results against
 * rooms() and monsterPools(), so they trigger those loads on first use.
 */
package com.talrilia.moonspire.developer;

import com.google.gson.Gson;
import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.battle.BattleEffectType;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.CardTarget;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.relic.MoonSpireRelics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static-only holder. The room and pool id constants are matched against entries loaded from the
 * JSON resources, and room() and defaultTower() throw NoSuchElementException when a looked-up id
 * is absent.
 */
public final class DeveloperDefaultData {
    /**
     * Built-in monster pool ids. defaultMonsterPoolIdForLayer picks among these by layer number,
     * and LEGACY_MONSTER_POOL_IDS maps other ids onto them.
     */
    public static final String FOREST_DAY_POOL_ID = "builtin_forest_day";
    public static final String FOREST_NIGHT_POOL_ID = "builtin_forest_night";
    public static final String CAVE_POOL_ID = "builtin_cave";
    public static final String MANSION_CORRIDOR_POOL_ID = "builtin_mansion_corridor";
    public static final String DESERT_CORRIDOR_POOL_ID = "builtin_desert_corridor";
    public static final String SNOW_CORRIDOR_POOL_ID = "builtin_snow_corridor";
    public static final String NETHER_CORRIDOR_POOL_ID = "builtin_nether_corridor";
    public static final String END_CORRIDOR_POOL_ID = "builtin_end_corridor";
    public static final String ANCIENT_CITY_POOL_ID = "builtin_ancient_city";
    /**
     * Built-in room ids. The four defaultXxxRoom lookups resolve some of these through rooms(),
     * and defaultBattleMaterialDrops switches on several of the battle ids to assign drops.
     */
    public static final String TOWER_LOBBY_ROOM_ID = "builtin_tower_lobby";
    public static final String TOWER_START_ROOM_ID = "builtin_tower_start";
    public static final String TREASURE_VAULT_ROOM_ID = "builtin_treasure_vault";
    /**
     * Unlike the other room ids, this one gets a room generated in code by defaultShopRoom when
     * rooms.json has no entry with this id.
     */
    public static final String SHOP_ROOM_ID = "builtin_shop";
    public static final String FOREST_DAY_BATTLE_ROOM_ID = "builtin_forest_day_battle";
    public static final String FOREST_NIGHT_BATTLE_ROOM_ID = "builtin_forest_night_battle";
    public static final String CAVE_BATTLE_ROOM_ID = "builtin_cave_battle";
    public static final String MANSION_CORRIDOR_BATTLE_ROOM_ID = "builtin_mansion_corridor_battle";
    public static final String DESERT_CORRIDOR_BATTLE_ROOM_ID = "builtin_desert_corridor_battle";
    public static final String SNOW_CORRIDOR_BATTLE_ROOM_ID = "builtin_snow_corridor_battle";
    public static final String NETHER_CORRIDOR_BATTLE_ROOM_ID = "builtin_nether_corridor_battle";
    public static final String END_CORRIDOR_BATTLE_ROOM_ID = "builtin_end_corridor_battle";
    public static final String ANCIENT_CITY_BATTLE_ROOM_ID = "builtin_ancient_city_battle";
    public static final String FOREST_DAY_CAMPFIRE_ROOM_ID = "builtin_forest_day_campfire";
    public static final String FOREST_NIGHT_CAMPFIRE_ROOM_ID = "builtin_forest_night_campfire";
    public static final String CAVE_CAMPFIRE_ROOM_ID = "builtin_cave_campfire";
    public static final String NETHER_CAMPFIRE_ROOM_ID = "builtin_nether_campfire";

    /**
     * Material ids equal their source item ids here. Recipes and drops refer to materials by these
     * ids.
     */
    public static final String MATERIAL_ARROW = "minecraft:arrow";
    public static final String MATERIAL_STICK = "minecraft:stick";
    public static final String MATERIAL_STRING = "minecraft:string";
    public static final String MATERIAL_IRON_INGOT = "minecraft:iron_ingot";
    public static final String MATERIAL_GLOWSTONE_DUST = "minecraft:glowstone_dust";
    public static final String MATERIAL_LAPIS_LAZULI = "minecraft:lapis_lazuli";

    /**
     * Shared parser for every resource read by readArray.
     */
    private static final Gson GSON = DeveloperGson.create();
    /**
     * Maps alternative room ids to built-in ones for migrateRoomId; ids not listed pass through
     * unchanged apart from trimming. Several keys can share a target, e.g. both builtin_lobby_room
     * and custom_lobby_room become TOWER_LOBBY_ROOM_ID. Map.ofEntries rejects duplicate keys when
     * the class initializes, so each source id may appear once.
     */
    private static final Map<String, String> LEGACY_ROOM_IDS = Map.ofEntries(
            Map.entry("builtin_lobby_room", TOWER_LOBBY_ROOM_ID),
            Map.entry("builtin_tower_chest", TREASURE_VAULT_ROOM_ID),
            Map.entry("custom_lobby_room", TOWER_LOBBY_ROOM_ID),
            Map.entry("builtin_start_room", TOWER_START_ROOM_ID),
            Map.entry("custom_start_room", TOWER_START_ROOM_ID),
            Map.entry("custom_start_room_2", FOREST_DAY_BATTLE_ROOM_ID),
            Map.entry("custom_room", FOREST_NIGHT_BATTLE_ROOM_ID),
            Map.entry("custom_room_2", CAVE_BATTLE_ROOM_ID),
            Map.entry("custom_room_3", MANSION_CORRIDOR_BATTLE_ROOM_ID),
            Map.entry("custom_room_4", DESERT_CORRIDOR_BATTLE_ROOM_ID),
            Map.entry("custom_room_5", SNOW_CORRIDOR_BATTLE_ROOM_ID),
            Map.entry("custom_room_6", NETHER_CORRIDOR_BATTLE_ROOM_ID),
            Map.entry("custom_room_7", END_CORRIDOR_BATTLE_ROOM_ID),
            Map.entry("custom_room_8", ANCIENT_CITY_BATTLE_ROOM_ID),
            Map.entry("custom_room_9", FOREST_DAY_CAMPFIRE_ROOM_ID),
            Map.entry("custom_room_10", FOREST_NIGHT_CAMPFIRE_ROOM_ID),
            Map.entry("custom_room_11", CAVE_CAMPFIRE_ROOM_ID),
            Map.entry("custom_room_12", NETHER_CAMPFIRE_ROOM_ID)
    );
    /**
     * Same role for pool ids in migrateMonsterPoolId. For example, default_boss and
     * custom_monster_pool_9 both resolve to ANCIENT_CITY_POOL_ID.
     */
    private static final Map<String, String> LEGACY_MONSTER_POOL_IDS = Map.ofEntries(
            Map.entry("default_easy", FOREST_DAY_POOL_ID),
            Map.entry("default_mid", CAVE_POOL_ID),
            Map.entry("default_hard", MANSION_CORRIDOR_POOL_ID),
            Map.entry("default_boss", ANCIENT_CITY_POOL_ID),
            Map.entry("custom_monster_pool", FOREST_DAY_POOL_ID),
            Map.entry("custom_monster_pool_2", FOREST_NIGHT_POOL_ID),
            Map.entry("custom_monster_pool_3", CAVE_POOL_ID),
            Map.entry("custom_monster_pool_4", MANSION_CORRIDOR_POOL_ID),
            Map.entry("custom_monster_pool_5", DESERT_CORRIDOR_POOL_ID),
            Map.entry("custom_monster_pool_6", SNOW_CORRIDOR_POOL_ID),
            Map.entry("custom_monster_pool_7", NETHER_CORRIDOR_POOL_ID),
            Map.entry("custom_monster_pool_8", END_CORRIDOR_POOL_ID),
            Map.entry("custom_monster_pool_9", ANCIENT_CITY_POOL_ID)
    );
    /**
     * Ids reported by removedBuiltinRoomId. builtin_lobby_room and builtin_start_room are also
     * keys of LEGACY_ROOM_IDS, so the same id can have a migration target and be flagged removed.
     */
    private static final List<String> REMOVED_BUILTIN_ROOM_IDS = List.of(
            "builtin_stone_arena",
            "builtin_narrow_bridge",
            "builtin_cross_hall",
            "builtin_pillar_vault",
            "builtin_boss_sanctum",
            "builtin_campfire_circle",
            "builtin_lobby_room",
            "builtin_start_room"
    );
    /**
     * Ids reported by removedBuiltinMonsterPoolId. All four are also keys of
     * LEGACY_MONSTER_POOL_IDS.
     */
    private static final List<String> REMOVED_BUILTIN_MONSTER_POOL_IDS = List.of(
            "default_easy",
            "default_mid",
            "default_hard",
            "default_boss"
    );
    /**
     * Caches filled on first request; null means not yet built. A missing or unreadable resource
     * yields an empty list, which is non-null and stays cached, so later calls do not retry the
     * read.
     */
    private static List<DeveloperMonsterPoolDefinition> monsterPools;
    private static List<DeveloperRoomDefinition> rooms;
    private static List<DeveloperTowerDefinition> towers;
    private static List<DeveloperMaterialDefinition> materials;
    private static List<DeveloperCardDefinition> craftedCards;
    private static List<DeveloperMonsterDefinition> monsterDefinitions;

    private DeveloperDefaultData() {
        // Keep the class non-instantiable.
    }

    public static List<DeveloperMonsterPoolDefinition> monsterPools() {
        if (monsterPools == null) {
            // List.copyOf makes the cached list unmodifiable, so callers cannot change the shared
            // defaults through the returned list.
            monsterPools = List.copyOf(readArray("monster_pools.json", DeveloperMonsterPoolDefinition[].class));
        }
        return monsterPools;
    }

    public static List<DeveloperRoomDefinition> rooms() {
        if (rooms == null) {
            // Each JSON room is first rebuilt by asDefaultRoom and then given campfire fixtures.
            // withCampfireBlocks copies the built-in flag, drop and gold fields through, so the
            // values asDefaultRoom assigned survive.
            List<DeveloperRoomDefinition> loadedRooms = new ArrayList<>(readArray("rooms.json", DeveloperRoomDefinition[].class).stream()
                    .map(DeveloperDefaultData::asDefaultRoom)
                    .map(DeveloperDefaultData::withCampfireBlocks)
                    .toList());
            // The generated shop is appended only when no loaded room has SHOP_ROOM_ID, so a shop
            // defined in JSON takes precedence. The generated one does not pass through
            // asDefaultRoom or withCampfireBlocks.
            if (loadedRooms.stream().noneMatch(room -> SHOP_ROOM_ID.equals(room.id()))) {
                loadedRooms.add(defaultShopRoom());
            }
            rooms = List.copyOf(loadedRooms);
        }
        return rooms;
    }

    public static List<DeveloperTowerDefinition> towers() {
        if (towers == null) {
            // Towers are cached exactly as read; migrateTower is not applied here.
            towers = List.copyOf(readArray("towers.json", DeveloperTowerDefinition[].class));
        }
        return towers;
    }

    public static List<DeveloperMaterialDefinition> defaultMaterials() {
        if (materials == null) {
            // Only lapis lazuli carries translation keys for its name and description. The other
            // five are built by material() with empty name and description strings.
            materials = List.of(
                    material(MATERIAL_ARROW, "minecraft:arrow"),
                    material(MATERIAL_STICK, "minecraft:stick"),
                    material(MATERIAL_STRING, "minecraft:string"),
                    material(MATERIAL_IRON_INGOT, "minecraft:iron_ingot"),
                    material(MATERIAL_GLOWSTONE_DUST, "minecraft:glowstone_dust"),
                    new DeveloperMaterialDefinition(
                            MATERIAL_LAPIS_LAZULI,
                            "material.moonspire.lapis_lazuli.name",
                            "material.moonspire.lapis_lazuli.description",
                            "minecraft:lapis_lazuli",
                            "",
                            true
                    )
            );
        }
        return materials;
    }

    public static List<DeveloperCardDefinition> defaultCraftedCards() {
        if (craftedCards == null) {
            // Arguments per card are id, name key, art item, held item, cost, effects and recipe.
            // For example, the crossbow has cost 2 and a recipe of 3 sticks, 2 string and 1 iron
            // ingot. Its effects are REMOTE 1, CONSUME_ARROW 13 at a single enemy,
            // RETAIN_REDUCE_COST 1 and RETAIN 1.
            craftedCards = List.of(
                    craftedCard("item_minecraft_bow", "item.minecraft.bow", "minecraft:bow", "minecraft:bow", 1, List.of(
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.REMOTE, 1),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.CONSUME_ARROW, 7, CardTarget.SINGLE_ENEMY)
                    ), recipe(
                            "item_minecraft_bow",
                            cost(MATERIAL_STICK, 3),
                            cost(MATERIAL_STRING, 3)
                    )),
                    craftedCard("item_minecraft_crossbow", "item.minecraft.crossbow", "minecraft:crossbow", "minecraft:crossbow", 2, List.of(
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.REMOTE, 1),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.CONSUME_ARROW, 13, CardTarget.SINGLE_ENEMY),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.RETAIN_REDUCE_COST, 1),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.RETAIN, 1)
                    ), recipe(
                            "item_minecraft_crossbow",
                            cost(MATERIAL_STICK, 3),
                            cost(MATERIAL_STRING, 2),
                            cost(MATERIAL_IRON_INGOT, 1)
                    )),
                    craftedCard("item_minecraft_arrow", "item.minecraft.arrow", "minecraft:arrow", "minecraft:arrow", 1, List.of(
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.ARROW, 1),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 3, CardTarget.SINGLE_ENEMY),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.EXHAUST, 1)
                    ), recipe(
                            "item_minecraft_arrow",
                            cost(MATERIAL_ARROW, 1)
                    )),
                    craftedCard("item_minecraft_spectral_arrow", "item.minecraft.spectral_arrow", "minecraft:spectral_arrow", "minecraft:spectral_arrow", 1, List.of(
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.ARROW, 1),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 3, CardTarget.SINGLE_ENEMY),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.GLOWING, 1, CardTarget.SINGLE_ENEMY),
                            new DeveloperCardEffect(DeveloperCardEffect.Kind.EXHAUST, 1)
                    ), recipe(
                            "item_minecraft_spectral_arrow",
                            cost(MATERIAL_ARROW, 1),
                            cost(MATERIAL_GLOWSTONE_DUST, 4)
                    ))
            );
        }
        return craftedCards;
    }

    public static List<DeveloperMonsterDefinition> defaultMonsterDefinitions() {
        if (monsterDefinitions == null) {
            // These entries carry only initial effects and drops. The monster helper sets the
            // stats to zero, leaves deck and reward lists empty with overrides off, and uses the
            // default gold. withMissingMonsterDefaults merges these entries into stored
            // definitions.
            List<DeveloperMonsterDefinition> definitions = new ArrayList<>();
            // Skeleton-type archers start with ABUNDANT_ARROWS 1, a 0.25 quiver relic drop and a
            // 1.0 arrow material drop. Pillager and piglin get the same effect and quiver but no
            // arrow material.
            definitions.add(monster("minecraft:skeleton", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
            definitions.add(monster("minecraft:stray", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
            definitions.add(monster("minecraft:bogged", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
            definitions.add(monster("minecraft:pillager", effects(abundantArrows()), relicDrops(quiverDrop()), List.of()));
            definitions.add(monster("minecraft:piglin", effects(abundantArrows()), relicDrops(quiverDrop()), List.of()));
            // The warden starts with DARKNESS 5. The slime and magma cube start with SPLIT 1. None
            // of the three has drops.
            definitions.add(monster("minecraft:warden", effects(effect(BattleEffectType.DARKNESS, 5)), List.of(), List.of()));
            definitions.add(monster("minecraft:slime", effects(effect(BattleEffectType.SPLIT, 1)), List.of(), List.of()));
            definitions.add(monster("minecraft:magma_cube", effects(effect(BattleEffectType.SPLIT, 1)), List.of(), List.of()));
            definitions.add(monster("minecraft:spider", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_STRING))));
            definitions.add(monster("minecraft:cave_spider", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_STRING))));
            definitions.add(monster("minecraft:witch", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_GLOWSTONE_DUST))));
            // Zombie-family entries use the five-argument form, so their only drop is a 0.5
            // rotten_flesh consumable.
            definitions.add(monster("minecraft:zombie", List.of(), List.of(), List.of(), rottenFleshDrops()));
            definitions.add(monster("minecraft:husk", List.of(), List.of(), List.of(), rottenFleshDrops()));
            definitions.add(monster("minecraft:drowned", List.of(), List.of(), List.of(), rottenFleshDrops()));
            definitions.add(monster("minecraft:zombie_villager", List.of(), List.of(), List.of(), rottenFleshDrops()));
            definitions.add(monster("minecraft:zombified_piglin", List.of(), List.of(), List.of(), rottenFleshDrops()));
            definitions.add(monster("minecraft:zoglin", List.of(), List.of(), List.of(), rottenFleshDrops()));
            monsterDefinitions = List.copyOf(definitions);
        }
        return monsterDefinitions;
    }

    /**
     * Fills gaps in a stored monster definition from the built-in one. Entity id, stats, deck,
     * reward cards, overrides and gold always come from existing; only initial effects and the
     * three drop lists are merged. For example, a stored skeleton with no drops gains the 0.25
     * quiver relic and the 1.0 arrow material, while its health and deck stay as stored.
     */
    public static DeveloperMonsterDefinition withMissingMonsterDefaults(DeveloperMonsterDefinition existing, DeveloperMonsterDefinition fallback) {
        // A null on either side returns the other argument as is, with no merging; if both are
        // null the result is null.
        if (existing == null) {
            return fallback;
        }
        if (fallback == null) {
            return existing;
        }
        return new DeveloperMonsterDefinition(
                existing.entityTypeId(),
                existing.maxHealth(),
                existing.energy(),
                existing.speed(),
                withMissingInitialEffects(existing.initialEffects(), fallback.initialEffects()),
                existing.deckCardIds(),
                existing.deckOverride(),
                existing.rewardCardIds(),
                existing.rewardOverride(),
                withMissingDrops(existing.relicDrops(), fallback.relicDrops()),
                withMissingDrops(existing.materialDrops(), fallback.materialDrops()),
                withMissingDrops(existing.consumableDrops(), fallback.consumableDrops()),
                existing.goldReward()
        );
    }

    /**
     * Appends fallback effects whose effect type is missing from existing, matching on type alone,
     * so amounts are not compared. Existing SPLIT 3 with fallback SPLIT 1 keeps only SPLIT 3. An
     * empty existing list with fallback DARKNESS 5 yields DARKNESS 5.
     */
    private static List<DeveloperMonsterInitialEffect> withMissingInitialEffects(
            List<DeveloperMonsterInitialEffect> existing,
            List<DeveloperMonsterInitialEffect> fallback
    ) {
        // With nothing to add, existing is returned uncopied; a null existing becomes an empty
        // list.
        if (fallback == null || fallback.isEmpty()) {
            return existing == null ? List.of() : existing;
        }
        // Starting from a copy of existing keeps every stored effect, including ones the fallback
        // lacks, and leaves the caller's list untouched.
        List<DeveloperMonsterInitialEffect> merged = new ArrayList<>(existing == null ? List.of() : existing);
        for (DeveloperMonsterInitialEffect defaultEffect : fallback) {
            // Null fallback entries, entries failing isEffective, and entries whose effectType is
            // empty are never added.
            if (defaultEffect == null || !defaultEffect.isEffective()) {
                continue;
            }
            BattleEffectType defaultType = defaultEffect.effectType().orElse(null);
            if (defaultType == null) {
                continue;
            }
            // Null entries in merged are skipped while checking for a match.
            boolean present = merged.stream()
                    .filter(effect -> effect != null)
                    .anyMatch(effect -> effect.effectType().filter(defaultType::equals).isPresent());
            if (!present) {
                merged.add(defaultEffect);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Tops up existing so that, for each fallback drop, merged holds at least as many matching
     * copies as fallback does. Matching is by kind, id and chance via countMatchingDrops. Example:
     * fallback has two lapis 0.5 drops and existing has one. The first pass sees expected 2 and
     * actual 1 and adds one; the second sees 2 and 2 and adds nothing.
     */
    private static List<DeveloperRewardDrop> withMissingDrops(
            List<DeveloperRewardDrop> existing,
            List<DeveloperRewardDrop> fallback
    ) {
        if (fallback == null || fallback.isEmpty()) {
            return existing == null ? List.of() : existing;
        }
        List<DeveloperRewardDrop> merged = new ArrayList<>(existing == null ? List.of() : existing);
        for (DeveloperRewardDrop defaultDrop : fallback) {
            // Null drops and drops whose effectiveProbability() is false are skipped.
            if (defaultDrop == null || !defaultDrop.effectiveProbability()) {
                continue;
            }
            int expectedCount = countMatchingDrops(fallback, defaultDrop);
            // Counting merged afresh on each pass lets copies added earlier in this loop count, so
            // no drop is added beyond the number of copies in fallback.
            int actualCount = countMatchingDrops(merged, defaultDrop);
            if (actualCount < expectedCount) {
                merged.add(defaultDrop);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Counts drops equal to target by kind, id and chance. Chances within 0.0001 count as equal,
     * so float rounding does not split them; e.g. 0.45F and 0.45001F match. A null list or null
     * target yields 0, and null entries are not counted.
     */
    private static int countMatchingDrops(List<DeveloperRewardDrop> drops, DeveloperRewardDrop target) {
        if (drops == null || target == null) {
            return 0;
        }
        int count = 0;
        for (DeveloperRewardDrop drop : drops) {
            if (drop == null) {
                continue;
            }
            if (drop.kind() == target.kind()
                    && drop.id().equals(target.id())
                    && Math.abs(drop.chanceOrWeight() - target.chanceOrWeight()) < 0.0001F) {
                count++;
            }
        }
        return count;
    }

    /**
     * Throws NoSuchElementException if towers.json has no default_tower entry, including when the
     * resource failed to load and the cache is empty.
     */
    public static DeveloperTowerDefinition defaultTower() {
        return towers().stream()
                .filter(tower -> "default_tower".equals(tower.id()))
                .findFirst()
                .orElseThrow();
    }

    public static DeveloperCharacterDefinition defaultCharacter(float maxHealth) {
        return DeveloperCharacterDefinition.defaultCharacter(maxHealth);
    }

    /**
     * Each of the four default room lookups goes through room(id) and throws if rooms() lacks that
     * id.
     */
    public static DeveloperRoomDefinition defaultLobbyRoom() {
        return room(TOWER_LOBBY_ROOM_ID);
    }

    public static DeveloperRoomDefinition defaultStartRoom() {
        return room(TOWER_START_ROOM_ID);
    }

    public static DeveloperRoomDefinition defaultBattleRoom() {
        return room(FOREST_DAY_BATTLE_ROOM_ID);
    }

    public static DeveloperRoomDefinition defaultCampfireRoom() {
        return room(FOREST_DAY_CAMPFIRE_ROOM_ID);
    }

    /**
     * Builds a new shop room on every call, with no caching. The room is 13 by 9 by 13, with
     * player spawn (0, 1, 4), player yaw 180, an empty monster pool id and an empty palette. The
     * block ids sit directly in each RoomBlock. The result passes through compacted() before being
     * returned.
     */
    public static DeveloperRoomDefinition defaultShopRoom() {
        List<DeveloperRoomDefinition.RoomBlock> blocks = shopRoomBlocks();
        return new DeveloperRoomDefinition(
                SHOP_ROOM_ID,
                "debug.moonspire.default_name.room.shop",
                DeveloperRoomType.SHOP,
                new DeveloperRoomDefinition.Vec3i(13, 9, 13),
                new DeveloperRoomDefinition.Vec3i(0, 1, 4),
                null,
                null,
                null,
                180.0F,
                null,
                "",
                Map.of(),
                blocks,
                true
        ).compacted();
    }

    /**
     * Maps a layer number to a built-in pool id. Values below 1 are raised to 1, and the final
     * layer or any later one gets the ancient city pool. For example, (3, 10) gives
     * MANSION_CORRIDOR, (0, 5) is treated as layer 1 and gives FOREST_DAY, (5, 5) gives
     * ANCIENT_CITY, and (9, 12) falls to the default MANSION_CORRIDOR. A layerCount of 0 or 1
     * makes every layer ANCIENT_CITY.
     */
    public static String defaultMonsterPoolIdForLayer(int layer, int layerCount) {
        int safeLayer = Math.max(1, layer);
        int safeLayerCount = Math.max(1, layerCount);
        if (safeLayer >= safeLayerCount) {
            return ANCIENT_CITY_POOL_ID;
        }
        // FOREST_NIGHT_POOL_ID is not among the results.
        return switch (safeLayer) {
            case 1 -> FOREST_DAY_POOL_ID;
            case 2 -> CAVE_POOL_ID;
            case 3 -> MANSION_CORRIDOR_POOL_ID;
            case 4 -> DESERT_CORRIDOR_POOL_ID;
            case 5 -> SNOW_CORRIDOR_POOL_ID;
            case 6 -> NETHER_CORRIDOR_POOL_ID;
            case 7 -> END_CORRIDOR_POOL_ID;
            default -> MANSION_CORRIDOR_POOL_ID;
        };
    }

    /**
     * Trims the id, turning null into an empty string, and swaps it when LEGACY_ROOM_IDS has an
     * entry. For example, " custom_room_2 " becomes builtin_cave_battle, and an unknown id comes
     * back trimmed.
     */
    public static String migrateRoomId(String id) {
        String cleaned = clean(id);
        return LEGACY_ROOM_IDS.getOrDefault(cleaned, cleaned);
    }

    public static String migrateMonsterPoolId(String id) {
        String cleaned = clean(id);
        return LEGACY_MONSTER_POOL_IDS.getOrDefault(cleaned, cleaned);
    }

    /**
     * Tests membership of the trimmed id; null is tested as the empty string, which neither list
     * contains.
     */
    public static boolean removedBuiltinRoomId(String id) {
        return REMOVED_BUILTIN_ROOM_IDS.contains(clean(id));
    }

    public static boolean removedBuiltinMonsterPoolId(String id) {
        return REMOVED_BUILTIN_MONSTER_POOL_IDS.contains(clean(id));
    }

    /**
     * Compares by id only, so an edited copy of a built-in room still counts as default. The call
     * loads rooms() if it is not yet cached.
     */
    public static boolean isDefaultRoom(DeveloperRoomDefinition room) {
        return room != null && rooms().stream().anyMatch(defaultRoom -> defaultRoom.id().equals(room.id()));
    }

    public static boolean isDefaultMonsterPool(DeveloperMonsterPoolDefinition pool) {
        return pool != null && monsterPools().stream().anyMatch(defaultPool -> defaultPool.id().equals(pool.id()));
    }

    /**
     * Rewrites a stored room onto current ids. The room id goes through migrateRoomId and the pool
     * id through migrateMonsterPoolId, and every other field is copied. When the id changes, the
     * display name comes from the built-in room with the new id, or stays as stored if there is
     * none; e.g. custom_room_2 takes builtin_cave_battle's name.
     */
    public static DeveloperRoomDefinition migrateRoom(DeveloperRoomDefinition room) {
        if (room == null) {
            return null;
        }
        String originalId = room.id();
        String id = migrateRoomId(room.id());
        DeveloperRoomDefinition defaultRoom = rooms().stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElse(null);
        // builtin_tower_chest is replaced wholesale by the built-in treasure vault, dropping its
        // stored blocks and drops. Other remapped ids keep their stored contents.
        if ("builtin_tower_chest".equals(originalId) && defaultRoom != null) {
            return defaultRoom;
        }
        String monsterPoolId = migrateMonsterPoolId(room.monsterPoolId());
        // A room counts as built-in if it was already flagged or its migrated id matches a room in
        // rooms().
        boolean builtin = room.builtin() || isDefaultRoomId(id);
        return new DeveloperRoomDefinition(
                id,
                id.equals(originalId) ? room.displayName() : defaultRoomDisplayName(id, room.displayName()),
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
                room.chestRelicDrops(),
                room.chestMaterialDrops(),
                room.chestConsumableDrops(),
                room.chestGoldReward(),
                room.battleRelicDrops(),
                room.battleMaterialDrops(),
                room.battleConsumableDrops(),
                room.battleGoldReward(),
                room.merchantSpawns()
                ,
                room.shop()
        );
    }

    public static DeveloperMonsterPoolDefinition migrateMonsterPool(DeveloperMonsterPoolDefinition pool) {
        if (pool == null) {
            return null;
        }
        // The id is trimmed and remapped through LEGACY_MONSTER_POOL_IDS.
        String id = migrateMonsterPoolId(pool.id());
        boolean builtin = pool.builtin() || isDefaultMonsterPoolId(id);
        DeveloperMonsterPoolDefinition defaultPool = monsterPools().stream()
                .filter(candidate -> candidate.id().equals(id))
                .findFirst()
                .orElse(null);
        // Compares against the raw stored id, so a change from trimming alone also counts. For
        // example, " builtin_cave " returns the built-in cave pool in place of the stored groups.
        if (defaultPool != null && !id.equals(pool.id())) {
            return defaultPool;
        }
        // Otherwise the stored name and groups are kept under the migrated id.
        return new DeveloperMonsterPoolDefinition(id, pool.displayName(), pool.groups(), builtin);
    }

    /**
     * Copies a tower, passing its start room id and every room id in its layer rules through
     * migrateRoomId; counts, health and flags are copied as is. A null layer comes back from
     * migrateLayer as null and is added unchanged.
     */
    public static DeveloperTowerDefinition migrateTower(DeveloperTowerDefinition tower) {
        if (tower == null) {
            return null;
        }
        List<DeveloperTowerLayerRule> layers = new ArrayList<>();
        for (DeveloperTowerLayerRule layer : tower.layers()) {
            layers.add(migrateLayer(layer));
        }
        return new DeveloperTowerDefinition(
                tower.id(),
                tower.displayName(),
                tower.layerCount(),
                tower.maxHealth(),
                migrateRoomId(tower.startRoomId()),
                layers,
                tower.builtin()
        );
    }

    /**
     * Copies a layer rule, running migrateRoomTypeRule over the layer-wide type rules and over
     * each step's type rules. LinkedHashMap keeps the original key order.
     */
    public static DeveloperTowerLayerRule migrateLayer(DeveloperTowerLayerRule layer) {
        if (layer == null) {
            return null;
        }
        Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> typeRules = new LinkedHashMap<>();
        for (Map.Entry<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> entry : layer.roomTypeRules().entrySet()) {
            typeRules.put(entry.getKey(), migrateRoomTypeRule(entry.getValue()));
        }
        List<DeveloperTowerLayerRule.StepRule> stepRules = new ArrayList<>();
        for (DeveloperTowerLayerRule.StepRule stepRule : layer.stepRules()) {
            Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> stepTypeRules = new LinkedHashMap<>();
            for (Map.Entry<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> entry : stepRule.typeRules().entrySet()) {
                stepTypeRules.put(entry.getKey(), migrateRoomTypeRule(entry.getValue()));
            }
            stepRules.add(new DeveloperTowerLayerRule.StepRule(
                    stepRule.stepIndex(),
                    stepRule.nodeCount(),
                    stepRule.minNodeCount(),
                    stepRule.maxNodeCount(),
                    stepTypeRules
            ));
        }
        return new DeveloperTowerLayerRule(
                layer.layer(),
                layer.displayName(),
                layer.roomCount(),
                layer.nodeCount(),
                layer.minNodeCount(),
                layer.maxNodeCount(),
                typeRules,
                stepRules
        );
    }

    /**
     * A null rule becomes RoomTypeRule.disabled(). Otherwise only allowedRoomIds change, each
     * passed through migrateRoomId, which also trims ids and turns null into an empty string.
     */
    private static DeveloperTowerLayerRule.RoomTypeRule migrateRoomTypeRule(DeveloperTowerLayerRule.RoomTypeRule rule) {
        if (rule == null) {
            return DeveloperTowerLayerRule.RoomTypeRule.disabled();
        }
        return new DeveloperTowerLayerRule.RoomTypeRule(
                rule.enabled(),
                rule.weight(),
                rule.minCount(),
                rule.maxCount(),
                rule.allowedRoomIds().stream()
                        .map(DeveloperDefaultData::migrateRoomId)
                        .toList(),
                rule.fixed()
        );
    }

    /**
     * Throws NoSuchElementException when rooms() has no room with this id.
     */
    private static DeveloperRoomDefinition room(String id) {
        return rooms().stream()
                .filter(room -> id.equals(room.id()))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Rebuilds a JSON room as built-in, with drops and gold set by type, replacing any drops
     * written in the JSON. CHEST rooms get the chest relic pool, two 0.5 lapis drops and
     * DEFAULT_CHEST_GOLD_REWARD; other rooms get a 0..0 chest gold range. Every room gets
     * DEFAULT_BATTLE_GOLD_REWARD and battle material drops chosen by id, while consumable and
     * battle relic drops come out empty.
     */
    private static DeveloperRoomDefinition asDefaultRoom(DeveloperRoomDefinition room) {
        if (room == null) {
            return room;
        }
        return new DeveloperRoomDefinition(
                room.id(),
                room.displayName(),
                room.roomType(),
                room.size(),
                room.playerSpawn(),
                room.monsterSpawn(),
                room.triggerMin(),
                room.triggerMax(),
                room.playerSpawnYaw(),
                room.monsterSpawnYaw(),
                room.monsterPoolId(),
                room.palette(),
                room.blocks(),
                true,
                defaultChestRelicDrops(room),
                defaultChestMaterialDrops(room),
                defaultChestConsumableDrops(room),
                room.roomType() == DeveloperRoomType.CHEST ? DeveloperRoomDefinition.DEFAULT_CHEST_GOLD_REWARD : DeveloperIntRange.of(0, 0),
                defaultBattleRelicDrops(room),
                defaultBattleMaterialDrops(room),
                defaultBattleConsumableDrops(room),
                DeveloperRoomDefinition.DEFAULT_BATTLE_GOLD_REWARD,
                room.merchantSpawns(),
                room.shop()
        );
    }

    /**
     * The forge goes in first, then the enchanting table. Each step checks only for its own block,
     * so a room that already has one still gets the other.
     */
    private static DeveloperRoomDefinition withCampfireBlocks(DeveloperRoomDefinition room) {
        return withCampfireEnchantingTable(withCampfireForge(room));
    }

    /**
     * Places the card forge two blocks along +x from the campfire. Rooms that are not campfires,
     * that already hold a forge, or that have no campfire block are returned unchanged.
     */
    private static DeveloperRoomDefinition withCampfireForge(DeveloperRoomDefinition room) {
        if (room == null
                || room.roomType() != DeveloperRoomType.CAMPFIRE
                || room.hasBlock(DeveloperRoomDefinition.CARD_FORGE_BLOCK_ID)) {
            return room;
        }
        // The campfire is found by the block id of its state string with properties ignored, and
        // only the first match is used.
        DeveloperRoomDefinition.RoomBlock campfire = room.blocks().stream()
                .filter(block -> DeveloperRoomDefinition.TOWER_CAMPFIRE_BLOCK_ID.equals(blockId(room.stateString(block))))
                .findFirst()
                .orElse(null);
        if (campfire == null) {
            return room;
        }
        Map<String, String> palette = new LinkedHashMap<>(room.palette());
        // Reuses any palette key already mapped to the forge block. Otherwise it tries card_forge,
        // then card_forge_2, card_forge_3 and so on until a free key is found. For example, if
        // card_forge already maps to another block, the forge gets card_forge_2.
        String forgeKey = palette.entrySet().stream()
                .filter(entry -> DeveloperRoomDefinition.CARD_FORGE_BLOCK_ID.equals(blockId(entry.getValue())))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseGet(() -> {
                    String key = "card_forge";
                    int suffix = 2;
                    while (palette.containsKey(key)) {
                        key = "card_forge_" + suffix++;
                    }
                    // The new key is written into the copied palette, so the returned room carries
                    // the mapping its forge block refers to.
                    palette.put(key, DeveloperRoomDefinition.CARD_FORGE_BLOCK_ID);
                    return key;
                });
        // For example, a campfire at (0, 1, 0) puts the forge at (2, 1, 0).
        int forgeX = campfire.x() + 2;
        int forgeY = campfire.y();
        int forgeZ = campfire.z();
        // Any block at the forge position is removed first, so that position ends up holding only
        // the forge.
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>(room.blocks().stream()
                .filter(block -> block.x() != forgeX || block.y() != forgeY || block.z() != forgeZ)
                .toList());
        // The forge block refers to the palette key, not a raw block id, and passes null as its
        // last argument.
        blocks.add(new DeveloperRoomDefinition.RoomBlock(forgeX, forgeY, forgeZ, forgeKey, null));
        return new DeveloperRoomDefinition(
                room.id(),
                room.displayName(),
                room.roomType(),
                room.size(),
                room.playerSpawn(),
                room.monsterSpawn(),
                room.triggerMin(),
                room.triggerMax(),
                room.playerSpawnYaw(),
                room.monsterSpawnYaw(),
                room.monsterPoolId(),
                palette,
                blocks,
                room.builtin(),
                room.chestRelicDrops(),
                room.chestMaterialDrops(),
                room.chestConsumableDrops(),
                room.chestGoldReward(),
                room.battleRelicDrops(),
                room.battleMaterialDrops(),
                room.battleConsumableDrops(),
                room.battleGoldReward(),
                room.merchantSpawns(),
                room.shop()
        );
    }

    /**
     * Same steps as withCampfireForge for the enchanting table, placed two blocks along -x from
     * the campfire; a campfire at (0, 1, 0) gives (-2, 1, 0). The key search tries
     * tower_enchanting_table, then tower_enchanting_table_2 and upward.
     */
    private static DeveloperRoomDefinition withCampfireEnchantingTable(DeveloperRoomDefinition room) {
        if (room == null
                || room.roomType() != DeveloperRoomType.CAMPFIRE
                || room.hasBlock(DeveloperRoomDefinition.TOWER_ENCHANTING_TABLE_BLOCK_ID)) {
            return room;
        }
        DeveloperRoomDefinition.RoomBlock campfire = room.blocks().stream()
                .filter(block -> DeveloperRoomDefinition.TOWER_CAMPFIRE_BLOCK_ID.equals(blockId(room.stateString(block))))
                .findFirst()
                .orElse(null);
        if (campfire == null) {
            return room;
        }
        Map<String, String> palette = new LinkedHashMap<>(room.palette());
        String tableKey = palette.entrySet().stream()
                .filter(entry -> DeveloperRoomDefinition.TOWER_ENCHANTING_TABLE_BLOCK_ID.equals(blockId(entry.getValue())))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseGet(() -> {
                    String key = "tower_enchanting_table";
                    int suffix = 2;
                    while (palette.containsKey(key)) {
                        key = "tower_enchanting_table_" + suffix++;
                    }
                    palette.put(key, DeveloperRoomDefinition.TOWER_ENCHANTING_TABLE_BLOCK_ID);
                    return key;
                });
        int tableX = campfire.x() - 2;
        int tableY = campfire.y();
        int tableZ = campfire.z();
        // As with the forge, any block at the target position is dropped before the table is
        // added.
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>(room.blocks().stream()
                .filter(block -> block.x() != tableX || block.y() != tableY || block.z() != tableZ)
                .toList());
        blocks.add(new DeveloperRoomDefinition.RoomBlock(tableX, tableY, tableZ, tableKey, null));
        return new DeveloperRoomDefinition(
                room.id(),
                room.displayName(),
                room.roomType(),
                room.size(),
                room.playerSpawn(),
                room.monsterSpawn(),
                room.triggerMin(),
                room.triggerMax(),
                room.playerSpawnYaw(),
                room.monsterSpawnYaw(),
                room.monsterPoolId(),
                palette,
                blocks,
                room.builtin(),
                room.chestRelicDrops(),
                room.chestMaterialDrops(),
                room.chestConsumableDrops(),
                room.chestGoldReward(),
                room.battleRelicDrops(),
                room.battleMaterialDrops(),
                room.battleConsumableDrops(),
                room.battleGoldReward(),
                room.merchantSpawns(),
                room.shop()
        );
    }

    /**
     * Builds the shop shell centred on x = 0, z = 0. It has a 13 by 13 floor at y = 0 with a
     * deepslate-brick border, polished deepslate walls from y = 1 to 4, and sea lanterns at y = 5
     * over (±4, ±4). Corner columns are written by two wall calls per layer, but addRoomBlock
     * drops the earlier write. The list ends with 169 floor, 192 wall and 4 light blocks, 365 in
     * all.
     */
    private static List<DeveloperRoomDefinition.RoomBlock> shopRoomBlocks() {
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>();
        var floor = Blocks.SMOOTH_STONE.defaultBlockState();
        var rail = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        var wall = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        var light = Blocks.SEA_LANTERN.defaultBlockState();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                // Border cells have |x| or |z| equal to 6; e.g. (6, 0, 2) is rail and (5, 0, 5) is
                // floor.
                addRoomBlock(blocks, x, 0, z, Math.abs(x) == 6 || Math.abs(z) == 6 ? rail : floor);
            }
        }
        for (int y = 1; y <= 4; y++) {
            for (int i = -6; i <= 6; i++) {
                addRoomBlock(blocks, i, y, -6, wall);
                addRoomBlock(blocks, i, y, 6, wall);
                addRoomBlock(blocks, -6, y, i, wall);
                addRoomBlock(blocks, 6, y, i, wall);
            }
        }
        addRoomBlock(blocks, -4, 5, -4, light);
        addRoomBlock(blocks, 4, 5, -4, light);
        addRoomBlock(blocks, -4, 5, 4, light);
        addRoomBlock(blocks, 4, 5, 4, light);
        return blocks;
    }

    /**
     * Removes any block at the same position, so the last write wins, then stores the block's
     * registry key (e.g. minecraft:smooth_stone) with empty properties. Null states are ignored.
     */
    private static void addRoomBlock(List<DeveloperRoomDefinition.RoomBlock> blocks, int x, int y, int z, BlockState state) {
        if (state == null) {
            return;
        }
        blocks.removeIf(block -> block.x() == x && block.y() == y && block.z() == z);
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        blocks.add(new DeveloperRoomDefinition.RoomBlock(x, y, z, blockId, Map.of()));
    }

    /**
     * One RELIC drop per relic in MoonSpireRelics.chestUniquePool(), each at chance 1.0. Non-chest
     * rooms get none.
     */
    private static List<DeveloperRewardDrop> defaultChestRelicDrops(DeveloperRoomDefinition room) {
        if (room == null || room.roomType() != DeveloperRoomType.CHEST) {
            return List.of();
        }
        return MoonSpireRelics.chestUniquePool().stream()
                .map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
                .toList();
    }

    private static List<DeveloperRewardDrop> defaultChestMaterialDrops(DeveloperRoomDefinition room) {
        if (room == null || room.roomType() != DeveloperRoomType.CHEST) {
            return List.of();
        }
        // Two separate lapis entries at 0.5 each, kept as two list entries instead of one combined
        // drop.
        return materialDrops(
                materialDrop(MATERIAL_LAPIS_LAZULI, 0.5F),
                materialDrop(MATERIAL_LAPIS_LAZULI, 0.5F)
        );
    }

    private static List<DeveloperRewardDrop> defaultChestConsumableDrops(DeveloperRoomDefinition room) {
        return List.of();
    }

    private static List<DeveloperRewardDrop> defaultBattleRelicDrops(DeveloperRoomDefinition room) {
        return List.of();
    }

    /**
     * Battle material drops by room id. Forest day and night give sticks at 0.45, and the nether
     * corridor gives glowstone dust at 0.45. The cave gives string at 0.3375 and iron ingot at
     * 0.1125, which sum to 0.45, plus lapis at 0.25. Every other battle room gets none.
     */
    private static List<DeveloperRewardDrop> defaultBattleMaterialDrops(DeveloperRoomDefinition room) {
        if (room == null || room.roomType() != DeveloperRoomType.BATTLE) {
            return List.of();
        }
        return switch (room.id()) {
            case FOREST_DAY_BATTLE_ROOM_ID, FOREST_NIGHT_BATTLE_ROOM_ID -> materialDrops(
                    materialDrop(MATERIAL_STICK, 0.45F)
            );
            case CAVE_BATTLE_ROOM_ID -> materialDrops(
                    materialDrop(MATERIAL_STRING, 0.3375F),
                    materialDrop(MATERIAL_IRON_INGOT, 0.1125F),
                    materialDrop(MATERIAL_LAPIS_LAZULI, 0.25F)
            );
            case NETHER_CORRIDOR_BATTLE_ROOM_ID -> materialDrops(
                    materialDrop(MATERIAL_GLOWSTONE_DUST, 0.45F)
            );
            default -> List.of();
        };
    }

    private static List<DeveloperRewardDrop> defaultBattleConsumableDrops(DeveloperRoomDefinition room) {
        return List.of();
    }

    /**
     * Strips the property part of a block state string, e.g. minecraft:campfire[lit=true] becomes
     * minecraft:campfire. Null or blank input reads as minecraft:air.
     */
    private static String blockId(String state) {
        if (state == null || state.isBlank()) {
            return "minecraft:air";
        }
        int bracket = state.indexOf('[');
        return bracket >= 0 ? state.substring(0, bracket) : state;
    }

    /**
     * Id checks against the cached rooms() and monsterPools(), which load their JSON on first use.
     */
    private static boolean isDefaultRoomId(String id) {
        return rooms().stream().anyMatch(room -> room.id().equals(id));
    }

    private static boolean isDefaultMonsterPoolId(String id) {
        return monsterPools().stream().anyMatch(pool -> pool.id().equals(id));
    }

    /**
     * True when a material's display name equals the key derived from its id. The derivation turns
     * minecraft: into item.minecraft., then any remaining colon into a dot. For example, id
     * minecraft:arrow with name item.minecraft.arrow returns true. A null material or blank name
     * returns false.
     */
    public static boolean legacyDefaultMaterialDisplayName(DeveloperMaterialDefinition material) {
        if (material == null || material.displayName().isBlank()) {
            return false;
        }
        String expected = material.id().replace("minecraft:", "item.minecraft.").replace(":", ".");
        return expected.equals(material.displayName());
    }

    private static DeveloperMaterialDefinition material(String id, String sourceItemId) {
        return new DeveloperMaterialDefinition(id, "", "", sourceItemId, "", true);
    }

    /**
     * Builds a CRAFTED card from the given id, name key, art and held items, cost, effects and
     * recipe. The other numeric fields are zero apart from a 1.0F, and the string after that is
     * "default".
     */
    private static DeveloperCardDefinition craftedCard(String id, String nameKey, String artItemId, String heldItemId, int cost, List<DeveloperCardEffect> effects, DeveloperCardRecipe recipe) {
        return new DeveloperCardDefinition(
                id,
                "",
                nameKey,
                "",
                cost,
                0,
                0,
                0,
                effects,
                CardSourceType.CRAFTED,
                "",
                artItemId,
                heldItemId,
                0,
                0,
                1.0F,
                "default",
                recipe
        );
    }

    /**
     * Only the recipe's card id passes through MoonSpireCardRegistry.registeredDeveloperId; the
     * card itself keeps the raw id.
     */
    private static DeveloperCardRecipe recipe(String cardId, DeveloperCardRecipe.MaterialCost... materials) {
        return new DeveloperCardRecipe(MoonSpireCardRegistry.registeredDeveloperId(cardId), List.of(materials));
    }

    private static DeveloperCardRecipe.MaterialCost cost(String materialId, int amount) {
        return new DeveloperCardRecipe.MaterialCost(materialId, amount);
    }

    /**
     * The four-argument form gives the monster no consumable drops.
     */
    private static DeveloperMonsterDefinition monster(
            String entityTypeId,
            List<DeveloperMonsterInitialEffect> initialEffects,
            List<DeveloperRewardDrop> relicDrops,
            List<DeveloperRewardDrop> materialDrops
    ) {
        return monster(entityTypeId, initialEffects, relicDrops, materialDrops, List.of());
    }

    private static DeveloperMonsterDefinition monster(
            String entityTypeId,
            List<DeveloperMonsterInitialEffect> initialEffects,
            List<DeveloperRewardDrop> relicDrops,
            List<DeveloperRewardDrop> materialDrops,
            List<DeveloperRewardDrop> consumableDrops
    ) {
        // Stats are zero, deck and reward lists empty with both override flags false, and gold is
        // DEFAULT_GOLD_REWARD.
        return new DeveloperMonsterDefinition(
                entityTypeId,
                0.0F,
                0,
                0,
                initialEffects,
                List.of(),
                false,
                List.of(),
                false,
                relicDrops,
                materialDrops,
                consumableDrops,
                DeveloperMonsterDefinition.DEFAULT_GOLD_REWARD
        );
    }

    private static List<DeveloperMonsterInitialEffect> effects(DeveloperMonsterInitialEffect... effects) {
        return List.of(effects);
    }

    private static DeveloperMonsterInitialEffect abundantArrows() {
        return effect(BattleEffectType.ABUNDANT_ARROWS, 1);
    }

    private static DeveloperMonsterInitialEffect effect(BattleEffectType type, int amount) {
        return DeveloperMonsterInitialEffect.of(type, amount);
    }

    private static List<DeveloperRewardDrop> relicDrops(DeveloperRewardDrop... drops) {
        return List.of(drops);
    }

    private static List<DeveloperRewardDrop> materialDrops(DeveloperRewardDrop... drops) {
        return List.of(drops);
    }

    private static List<DeveloperRewardDrop> consumableDrops(DeveloperRewardDrop... drops) {
        return List.of(drops);
    }

    private static List<DeveloperRewardDrop> rottenFleshDrops() {
        return consumableDrops(consumableDrop("rotten_flesh", 0.5F));
    }

    /**
     * Quiver relic at chance 0.25, shared by all five ranged monsters.
     */
    private static DeveloperRewardDrop quiverDrop() {
        return new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 0.25F);
    }

    /**
     * The one-argument form makes a drop with chance 1.0.
     */
    private static DeveloperRewardDrop materialDrop(String materialId) {
        return materialDrop(materialId, 1.0F);
    }

    private static DeveloperRewardDrop materialDrop(String materialId, float chance) {
        return new DeveloperRewardDrop(DeveloperRewardDrop.Kind.MATERIAL, materialId, chance);
    }

    private static DeveloperRewardDrop consumableDrop(String consumableId, float chance) {
        return new DeveloperRewardDrop(DeveloperRewardDrop.Kind.CONSUMABLE, consumableId, chance);
    }

    /**
     * Display name of the built-in room with this id, or the fallback when no such room exists.
     */
    private static String defaultRoomDisplayName(String id, String fallback) {
        return rooms().stream()
                .filter(room -> room.id().equals(id))
                .map(DeveloperRoomDefinition::displayName)
                .findFirst()
                .orElse(fallback);
    }

    /**
     * Reads a JSON array from the classpath under /data/moonspire/developer_defaults/. A missing
     * resource, or any IOException or RuntimeException while reading, logs a warning and yields an
     * empty list instead of failing. A JSON null document also gives an empty list. A null element
     * in the array makes List.of throw, which lands in the same catch and yields an empty list.
     */
    private static <T> List<T> readArray(String fileName, Class<T[]> arrayType) {
        String path = "/data/moonspire/developer_defaults/" + fileName;
        // try-with-resources closes the stream; the inner try closes the reader as well.
        try (InputStream stream = DeveloperDefaultData.class.getResourceAsStream(path)) {
            if (stream == null) {
                MoonSpire.LOGGER.warn("Missing Moon Spire developer defaults resource: {}", path);
                return List.of();
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                T[] values = GSON.fromJson(reader, arrayType);
                return values == null ? List.of() : List.of(values);
            }
        } catch (IOException | RuntimeException e) {
            MoonSpire.LOGGER.warn("Failed to read Moon Spire developer defaults resource: {}", path, e);
            return List.of();
        }
    }

    /**
     * Null becomes the empty string and surrounding whitespace is removed, so ids compare
     * consistently against the lookup tables.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
