/*
 * Supplies the built-in defaults for the developer editor and migrates saved data to them. Monster
 * pools, rooms and towers are read from bundled JSON resources, while materials, crafted cards and
 * monster definitions are built in code. Each of the six accessors caches its list in a static
 * field on first call and returns that same list afterwards. Rooms are post-processed before
 * caching: they are marked builtin, given code-defined drops and, for campfires, a card forge
 * block. The migrate methods rewrite legacy room and pool ids to current built-in ids, and the
 * merge helpers fill a stored monster definition with default effects and drops it lacks.
 */
package com.talrilia.moonspire.developer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class DeveloperDefaultData {
	/**
	 * Pool ids are matched against the ids loaded from monster_pools.json, so a pool only counts
	 * as default when that resource contains the same id.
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
	 * Room ids are looked up in the loaded rooms.json list; room(id) throws NoSuchElementException
	 * when one is absent, which makes the defaultXxxRoom accessors fail.
	 */
	public static final String TOWER_LOBBY_ROOM_ID = "builtin_tower_lobby";
	public static final String TOWER_START_ROOM_ID = "builtin_tower_start";
	public static final String TREASURE_VAULT_ROOM_ID = "builtin_treasure_vault";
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
	 * Each material id is also passed as its own source item id in defaultMaterials.
	 */
	public static final String MATERIAL_ARROW = "minecraft:arrow";
	public static final String MATERIAL_STICK = "minecraft:stick";
	public static final String MATERIAL_STRING = "minecraft:string";
	public static final String MATERIAL_IRON_INGOT = "minecraft:iron_ingot";
	public static final String MATERIAL_GLOWSTONE_DUST = "minecraft:glowstone_dust";

	/**
	 * Only fromJson is used here; pretty printing and HTML escaping affect serialization, not
	 * parsing.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Read through migrateRoomId after trimming, so ids not listed pass through unchanged.
	 * Map.ofEntries rejects duplicate keys, which would fail class initialization. The
	 * builtin_tower_chest entry also triggers wholesale replacement in migrateRoom.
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
			Map.entry("custom_room_12", NETHER_CAMPFIRE_ROOM_ID));
	/**
	 * Several legacy keys collapse onto one current id, e.g. default_easy and custom_monster_pool
	 * both become builtin_forest_day.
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
			Map.entry("custom_monster_pool_9", ANCIENT_CITY_POOL_ID));
	/**
	 * Tested by removedBuiltinRoomId; builtin_lobby_room and builtin_start_room also appear in
	 * LEGACY_ROOM_IDS, so those ids are both flagged as removed and migratable.
	 */
	private static final List<String> REMOVED_BUILTIN_ROOM_IDS = List.of(
			"builtin_stone_arena",
			"builtin_narrow_bridge",
			"builtin_cross_hall",
			"builtin_pillar_vault",
			"builtin_boss_sanctum",
			"builtin_campfire_circle",
			"builtin_lobby_room",
			"builtin_start_room");
	private static final List<String> REMOVED_BUILTIN_MONSTER_POOL_IDS = List.of(
			"default_easy",
			"default_mid",
			"default_hard",
			"default_boss");

	/**
	 * Lazy caches: null means not loaded yet. They are never reset, so a missing or unreadable
	 * resource leaves an empty list cached for the rest of the process.
	 */
	private static List<DeveloperMonsterPoolDefinition> monsterPools;
	private static List<DeveloperRoomDefinition> rooms;
	private static List<DeveloperTowerDefinition> towers;
	private static List<DeveloperMaterialDefinition> materials;
	private static List<DeveloperCardDefinition> craftedCards;
	private static List<DeveloperMonsterDefinition> monsterDefinitions;

	private DeveloperDefaultData() {
	}

	public static List<DeveloperMonsterPoolDefinition> monsterPools() {
		if (monsterPools == null) {
			monsterPools = List.copyOf(readArray("monster_pools.json", DeveloperMonsterPoolDefinition[].class));
		}
		return monsterPools;
	}

	/**
	 * Order matters: asDefaultRoom first sets builtin and default drops, then withCampfireForge
	 * copies those values through while adding the forge block.
	 */
	public static List<DeveloperRoomDefinition> rooms() {
		if (rooms == null) {
			rooms = readArray("rooms.json", DeveloperRoomDefinition[].class).stream()
					.map(DeveloperDefaultData::asDefaultRoom)
					.map(DeveloperDefaultData::withCampfireForge)
					.toList();
		}
		return rooms;
	}

	public static List<DeveloperTowerDefinition> towers() {
		if (towers == null) {
			towers = List.copyOf(readArray("towers.json", DeveloperTowerDefinition[].class));
		}
		return towers;
	}

	/**
	 * Display name and other text fields are empty; see material(...).
	 */
	public static List<DeveloperMaterialDefinition> defaultMaterials() {
		if (materials == null) {
			materials = List.of(
					material(MATERIAL_ARROW, "minecraft:arrow"),
					material(MATERIAL_STICK, "minecraft:stick"),
					material(MATERIAL_STRING, "minecraft:string"),
					material(MATERIAL_IRON_INGOT, "minecraft:iron_ingot"),
					material(MATERIAL_GLOWSTONE_DUST, "minecraft:glowstone_dust"));
		}
		return materials;
	}

	/**
	 * Each recipe names its own card id, resolved through
	 * MoonSpireCardRegistry.registeredDeveloperId. For example the crossbow costs 3 sticks, 2
	 * string and 1 iron ingot and has card cost 2.
	 */
	public static List<DeveloperCardDefinition> defaultCraftedCards() {
		if (craftedCards == null) {
			craftedCards = List.of(
					craftedCard("item_minecraft_bow", "item.minecraft.bow", "minecraft:bow", "minecraft:bow", 1, List.of(
							new DeveloperCardEffect(DeveloperCardEffect.Kind.REMOTE, 1),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.CONSUME_ARROW, 7, CardTarget.SINGLE_ENEMY)),
							recipe("item_minecraft_bow", cost(MATERIAL_STICK, 3), cost(MATERIAL_STRING, 3))),
					craftedCard("item_minecraft_crossbow", "item.minecraft.crossbow", "minecraft:crossbow", "minecraft:crossbow", 2, List.of(
							new DeveloperCardEffect(DeveloperCardEffect.Kind.REMOTE, 1),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.CONSUME_ARROW, 13, CardTarget.SINGLE_ENEMY),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.RETAIN_REDUCE_COST, 1),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.RETAIN, 1)),
							recipe("item_minecraft_crossbow", cost(MATERIAL_STICK, 3), cost(MATERIAL_STRING, 2), cost(MATERIAL_IRON_INGOT, 1))),
					craftedCard("item_minecraft_arrow", "item.minecraft.arrow", "minecraft:arrow", "minecraft:arrow", 1, List.of(
							new DeveloperCardEffect(DeveloperCardEffect.Kind.ARROW, 1),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 3, CardTarget.SINGLE_ENEMY),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.EXHAUST, 1)),
							recipe("item_minecraft_arrow", cost(MATERIAL_ARROW, 1))),
					craftedCard("item_minecraft_spectral_arrow", "item.minecraft.spectral_arrow", "minecraft:spectral_arrow", "minecraft:spectral_arrow", 1, List.of(
							new DeveloperCardEffect(DeveloperCardEffect.Kind.ARROW, 1),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.DAMAGE, 3, CardTarget.SINGLE_ENEMY),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.GLOWING, 1, CardTarget.SINGLE_ENEMY),
							new DeveloperCardEffect(DeveloperCardEffect.Kind.EXHAUST, 1)),
							recipe("item_minecraft_spectral_arrow", cost(MATERIAL_ARROW, 1), cost(MATERIAL_GLOWSTONE_DUST, 4))));
		}
		return craftedCards;
	}

	/**
	 * Only effects and drops are set; health, energy, speed, deck and rewards stay zero or empty,
	 * and withMissingMonsterDefaults never reads them from the fallback anyway.
	 */
	public static List<DeveloperMonsterDefinition> defaultMonsterDefinitions() {
		if (monsterDefinitions == null) {
			List<DeveloperMonsterDefinition> definitions = new ArrayList<>();
			// Skeleton-type mobs start with one ABUNDANT_ARROWS, drop the quiver relic at 0.25 and
			// an arrow material at 1.0.
			definitions.add(monster("minecraft:skeleton", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
			definitions.add(monster("minecraft:stray", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
			definitions.add(monster("minecraft:bogged", effects(abundantArrows()), relicDrops(quiverDrop()), materialDrops(materialDrop(MATERIAL_ARROW))));
			definitions.add(monster("minecraft:pillager", effects(abundantArrows()), relicDrops(quiverDrop()), List.of()));
			definitions.add(monster("minecraft:piglin", effects(abundantArrows()), relicDrops(quiverDrop()), List.of()));
			definitions.add(monster("minecraft:warden", effects(effect(BattleEffectType.DARKNESS, 5)), List.of(), List.of()));
			definitions.add(monster("minecraft:slime", effects(effect(BattleEffectType.SPLIT, 1)), List.of(), List.of()));
			definitions.add(monster("minecraft:magma_cube", effects(effect(BattleEffectType.SPLIT, 1)), List.of(), List.of()));
			definitions.add(monster("minecraft:spider", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_STRING))));
			definitions.add(monster("minecraft:cave_spider", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_STRING))));
			definitions.add(monster("minecraft:witch", List.of(), List.of(), materialDrops(materialDrop(MATERIAL_GLOWSTONE_DUST))));
			monsterDefinitions = List.copyOf(definitions);
		}
		return monsterDefinitions;
	}

	/**
	 * Keeps every scalar, deck and reward field of existing verbatim and merges only initial
	 * effects, relic drops and material drops. A null on either side returns the other argument
	 * unchanged.
	 */
	public static DeveloperMonsterDefinition withMissingMonsterDefaults(DeveloperMonsterDefinition existing, DeveloperMonsterDefinition fallback) {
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
				withMissingDrops(existing.materialDrops(), fallback.materialDrops()));
	}

	/**
	 * Effects are matched by type alone, so an existing DARKNESS 2 blocks the default DARKNESS 5
	 * and the result keeps 2. Existing entries keep their order and missing defaults are appended.
	 */
	private static List<DeveloperMonsterInitialEffect> withMissingInitialEffects(
			List<DeveloperMonsterInitialEffect> existing,
			List<DeveloperMonsterInitialEffect> fallback) {
		// With no defaults to add, existing is returned as-is; null becomes an empty list.
		if (fallback == null || fallback.isEmpty()) {
			return existing == null ? List.of() : existing;
		}
		List<DeveloperMonsterInitialEffect> merged = new ArrayList<>(existing == null ? List.of() : existing);
		for (DeveloperMonsterInitialEffect defaultEffect : fallback) {
			// Defaults that are ineffective or carry no resolvable type are never added.
			if (defaultEffect == null || !defaultEffect.isEffective()) {
				continue;
			}
			BattleEffectType defaultType = defaultEffect.effectType().orElse(null);
			if (defaultType == null) {
				continue;
			}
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
	 * Drops are matched by kind and id, ignoring probability: an existing quiver relic at 0.10
	 * stays at 0.10, and the default at 0.25 is not added.
	 */
	private static List<DeveloperRewardDrop> withMissingDrops(
			List<DeveloperRewardDrop> existing,
			List<DeveloperRewardDrop> fallback) {
		if (fallback == null || fallback.isEmpty()) {
			return existing == null ? List.of() : existing;
		}
		List<DeveloperRewardDrop> merged = new ArrayList<>(existing == null ? List.of() : existing);
		for (DeveloperRewardDrop defaultDrop : fallback) {
			// Defaults for which effectiveProbability() is false are skipped.
			if (defaultDrop == null || !defaultDrop.effectiveProbability()) {
				continue;
			}
			boolean present = merged.stream()
					.filter(drop -> drop != null)
					.anyMatch(drop -> drop.kind() == defaultDrop.kind()
							&& drop.id().equals(defaultDrop.id()));
			if (!present) {
				merged.add(defaultDrop);
			}
		}
		return List.copyOf(merged);
	}

	/**
	 * Throws NoSuchElementException when towers.json lacks default_tower or failed to load.
	 */
	public static DeveloperTowerDefinition defaultTower() {
		return towers().stream()
				.filter(tower -> "default_tower".equals(tower.id()))
				.findFirst()
				.orElseThrow();
	}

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
	 * Clamps both inputs to at least 1; the last layer, or any beyond it, gets the ancient city
	 * pool. Example: layer 3 of 10 gives mansion corridor, layer 8 of 10 falls to default and also
	 * gives mansion corridor, layer 5 of 5 gives ancient city. A layerCount of 0 becomes 1, so
	 * every layer returns ancient city.
	 */
	public static String defaultMonsterPoolIdForLayer(int layer, int layerCount) {
		int safeLayer = Math.max(1, layer);
		int safeLayerCount = Math.max(1, layerCount);
		if (safeLayer >= safeLayerCount) {
			return ANCIENT_CITY_POOL_ID;
		}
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
	 * Trimmed before lookup, so " custom_room_2 " becomes builtin_cave_battle; null becomes an
	 * empty string.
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
	 * Compared after trimming, so surrounding whitespace does not hide a removed id.
	 */
	public static boolean removedBuiltinRoomId(String id) {
		return REMOVED_BUILTIN_ROOM_IDS.contains(clean(id));
	}

	public static boolean removedBuiltinMonsterPoolId(String id) {
		return REMOVED_BUILTIN_MONSTER_POOL_IDS.contains(clean(id));
	}

	/**
	 * Compares ids only; loads and caches the default rooms on first call.
	 */
	public static boolean isDefaultRoom(DeveloperRoomDefinition room) {
		return room != null && rooms().stream().anyMatch(defaultRoom -> defaultRoom.id().equals(room.id()));
	}

	public static boolean isDefaultMonsterPool(DeveloperMonsterPoolDefinition pool) {
		return pool != null && monsterPools().stream().anyMatch(defaultPool -> defaultPool.id().equals(pool.id()));
	}

	/**
	 * Returns null for null input. Otherwise it migrates the room and pool ids and keeps the
	 * stored layout, spawns and drops, except for the legacy chest id.
	 */
	public static DeveloperRoomDefinition migrateRoom(DeveloperRoomDefinition room) {
		if (room == null) {
			return null;
		}
		// The raw id is kept because the display-name check below compares against it untrimmed; "
		// builtin_cave_battle" therefore counts as renamed and takes the default room's name.
		String originalId = room.id();
		String id = migrateRoomId(room.id());
		DeveloperRoomDefinition defaultRoom = rooms().stream()
				.filter(candidate -> candidate.id().equals(id))
				.findFirst()
				.orElse(null);
		// The legacy chest room is replaced wholesale by the built-in treasure vault, discarding
		// its stored blocks and drops.
		if ("builtin_tower_chest".equals(originalId) && defaultRoom != null) {
			return defaultRoom;
		}
		String monsterPoolId = migrateMonsterPoolId(room.monsterPoolId());
		// Once builtin is set it stays set; it is also turned on when the migrated id names a
		// default room.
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
				room.battleRelicDrops(),
				room.battleMaterialDrops());
	}

	/**
	 * Returns null for null input. A renamed pool whose new id is a default is swapped for that
	 * default, losing its stored groups; an unrenamed pool keeps its groups and only gains the
	 * builtin flag where it applies.
	 */
	public static DeveloperMonsterPoolDefinition migrateMonsterPool(DeveloperMonsterPoolDefinition pool) {
		if (pool == null) {
			return null;
		}
		String id = migrateMonsterPoolId(pool.id());
		boolean builtin = pool.builtin() || isDefaultMonsterPoolId(id);
		DeveloperMonsterPoolDefinition defaultPool = monsterPools().stream()
				.filter(candidate -> candidate.id().equals(id))
				.findFirst()
				.orElse(null);
		// Compares against the raw stored id, so an id that only differs by whitespace also counts
		// as renamed.
		if (defaultPool != null && !id.equals(pool.id())) {
			return defaultPool;
		}
		return new DeveloperMonsterPoolDefinition(id, pool.displayName(), pool.groups(), builtin);
	}

	/**
	 * Only the start room id and the room ids inside each layer rule are rewritten; every other
	 * tower field is copied through.
	 */
	public static DeveloperTowerDefinition migrateTower(DeveloperTowerDefinition tower) {
		if (tower == null) {
			return null;
		}
		List<DeveloperTowerLayerRule> layers = new ArrayList<>();
		// Null layers stay null in the new list because migrateLayer passes them through.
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
				tower.builtin());
	}

	/**
	 * Rebuilds both the layer-wide and the per-step type rule maps, each into a LinkedHashMap so
	 * they keep the source iteration order.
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
					stepTypeRules));
		}
		return new DeveloperTowerLayerRule(
				layer.layer(),
				layer.displayName(),
				layer.roomCount(),
				layer.nodeCount(),
				layer.minNodeCount(),
				layer.maxNodeCount(),
				typeRules,
				stepRules);
	}

	/**
	 * A null rule becomes a disabled rule so later code always receives a rule object here;
	 * otherwise only allowedRoomIds are migrated.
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
				rule.allowedRoomIds().stream().map(DeveloperDefaultData::migrateRoomId).toList(),
				rule.fixed());
	}

	/**
	 * Exact id match with no trimming or migration; throws NoSuchElementException when absent.
	 */
	private static DeveloperRoomDefinition room(String id) {
		return rooms().stream()
				.filter(room -> id.equals(room.id()))
				.findFirst()
				.orElseThrow();
	}

	/**
	 * Forces builtin to true and replaces all four drop lists with the code defaults below, so any
	 * drops written in rooms.json are discarded.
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
				defaultBattleRelicDrops(room),
				defaultBattleMaterialDrops(room));
	}

	/**
	 * Only campfire rooms that contain a tower campfire and no card forge are changed; all others
	 * are returned as given.
	 */
	private static DeveloperRoomDefinition withCampfireForge(DeveloperRoomDefinition room) {
		if (room == null || room.roomType() != DeveloperRoomType.CAMPFIRE || room.hasBlock("moonspire:card_forge")) {
			return room;
		}
		// Uses the first matching campfire block; block state properties are stripped before
		// comparing.
		DeveloperRoomDefinition.RoomBlock campfire = room.blocks().stream()
				.filter(block -> "moonspire:tower_campfire".equals(blockId(room.stateString(block))))
				.findFirst()
				.orElse(null);
		if (campfire == null) {
			return room;
		}
		// Works on a copy so the loaded room's palette is never changed.
		Map<String, String> palette = new LinkedHashMap<>(room.palette());
		// Reuses any existing palette key whose block id is the forge, even if it carries block
		// state properties.
		String forgeKey = palette.entrySet().stream()
				.filter(entry -> "moonspire:card_forge".equals(blockId(entry.getValue())))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElseGet(() -> {
					// Runs only when no forge key exists. It picks a free key: if card_forge is
					// taken by another block it tries card_forge_2, then card_forge_3, and so on.
					String key = "card_forge";
					int suffix = 2;
					while (palette.containsKey(key)) {
						key = "card_forge_" + suffix++;
					}
					palette.put(key, "moonspire:card_forge");
					return key;
				});
		// The forge sits two blocks along +x from the campfire, e.g. a campfire at (4,1,7) puts it
		// at (6,1,7).
		int forgeX = campfire.x() + 2;
		int forgeY = campfire.y();
		int forgeZ = campfire.z();
		// Any block already at the forge position is dropped first, so that position holds exactly
		// one block.
		List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>(room.blocks().stream()
				.filter(block -> block.x() != forgeX || block.y() != forgeY || block.z() != forgeZ)
				.toList());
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
				room.battleRelicDrops(),
				room.battleMaterialDrops());
	}

	/**
	 * Chest rooms get every relic from the chest unique pool at probability 1.0; other room types
	 * get none.
	 */
	private static List<DeveloperRewardDrop> defaultChestRelicDrops(DeveloperRoomDefinition room) {
		if (room == null || room.roomType() != DeveloperRoomType.CHEST) {
			return List.of();
		}
		return MoonSpireRelics.chestUniquePool().stream()
				.map(relic -> new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, relic, 1.0F))
				.toList();
	}

	/**
	 * No default chest materials for any room.
	 */
	private static List<DeveloperRewardDrop> defaultChestMaterialDrops(DeveloperRoomDefinition room) {
		return List.of();
	}

	/**
	 * No default battle relics for any room.
	 */
	private static List<DeveloperRewardDrop> defaultBattleRelicDrops(DeveloperRoomDefinition room) {
		return List.of();
	}

	/**
	 * Only battle rooms get material drops, chosen by id. Forest day and night drop sticks at
	 * 0.45. The cave splits 0.45 into string at 0.3375 and iron ingot at 0.1125. The nether
	 * corridor drops glowstone dust at 0.45, and other rooms drop nothing.
	 */
	private static List<DeveloperRewardDrop> defaultBattleMaterialDrops(DeveloperRoomDefinition room) {
		if (room == null || room.roomType() != DeveloperRoomType.BATTLE) {
			return List.of();
		}
		return switch (room.id()) {
			case FOREST_DAY_BATTLE_ROOM_ID, FOREST_NIGHT_BATTLE_ROOM_ID -> materialDrops(materialDrop(MATERIAL_STICK, 0.45F));
			case CAVE_BATTLE_ROOM_ID -> materialDrops(
					materialDrop(MATERIAL_STRING, 0.45F * 0.75F),
					materialDrop(MATERIAL_IRON_INGOT, 0.45F * 0.25F));
			case NETHER_CORRIDOR_BATTLE_ROOM_ID -> materialDrops(materialDrop(MATERIAL_GLOWSTONE_DUST, 0.45F));
			default -> List.of();
		};
	}

	/**
	 * Strips block state properties, e.g. "minecraft:campfire[lit=true]" becomes
	 * "minecraft:campfire"; null or blank counts as air.
	 */
	private static String blockId(String state) {
		if (state == null || state.isBlank()) {
			return "minecraft:air";
		}
		int bracket = state.indexOf('[');
		return bracket >= 0 ? state.substring(0, bracket) : state;
	}

	/**
	 * Exact id match against the loaded default rooms.
	 */
	private static boolean isDefaultRoomId(String id) {
		return rooms().stream().anyMatch(room -> room.id().equals(id));
	}

	private static boolean isDefaultMonsterPoolId(String id) {
		return monsterPools().stream().anyMatch(pool -> pool.id().equals(id));
	}

	/**
	 * True when the display name equals the translation-key form of the id: "minecraft:string"
	 * gives "item.minecraft.string", and "moonspire:foo" gives "moonspire.foo". A blank name is
	 * never treated as legacy.
	 */
	public static boolean legacyDefaultMaterialDisplayName(DeveloperMaterialDefinition material) {
		if (material == null || material.displayName().isBlank()) {
			return false;
		}
		String expected = material.id().replace("minecraft:", "item.minecraft.").replace(":", ".");
		return expected.equals(material.displayName());
	}

	/**
	 * The id and source item id are passed through, the remaining text arguments are empty, and
	 * the final flag is true.
	 */
	private static DeveloperMaterialDefinition material(String id, String sourceItemId) {
		return new DeveloperMaterialDefinition(id, "", "", sourceItemId, "", true);
	}

	/**
	 * Arguments not taken as parameters are fixed: zero numbers, empty strings, CRAFTED source,
	 * 1.0F and "default".
	 */
	private static DeveloperCardDefinition craftedCard(String id, String nameKey, String artItemId, String heldItemId, int cost,
			List<DeveloperCardEffect> effects, DeveloperCardRecipe recipe) {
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
				recipe);
	}

	/**
	 * List.of copies the varargs into an immutable list and throws on null entries.
	 */
	private static DeveloperCardRecipe recipe(String cardId, DeveloperCardRecipe.MaterialCost... materials) {
		return new DeveloperCardRecipe(MoonSpireCardRegistry.registeredDeveloperId(cardId), List.of(materials));
	}

	private static DeveloperCardRecipe.MaterialCost cost(String materialId, int amount) {
		return new DeveloperCardRecipe.MaterialCost(materialId, amount);
	}

	/**
	 * Zero health, energy and speed, empty deck and rewards, and both override flags false.
	 */
	private static DeveloperMonsterDefinition monster(String entityTypeId, List<DeveloperMonsterInitialEffect> initialEffects,
			List<DeveloperRewardDrop> relicDrops, List<DeveloperRewardDrop> materialDrops) {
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
				materialDrops);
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

	/**
	 * Relic drop with id quiver at chance 0.25.
	 */
	private static DeveloperRewardDrop quiverDrop() {
		return new DeveloperRewardDrop(DeveloperRewardDrop.Kind.RELIC, "quiver", 0.25F);
	}

	/**
	 * Without a chance the drop is certain (1.0).
	 */
	private static DeveloperRewardDrop materialDrop(String materialId) {
		return materialDrop(materialId, 1.0F);
	}

	private static DeveloperRewardDrop materialDrop(String materialId, float chance) {
		return new DeveloperRewardDrop(DeveloperRewardDrop.Kind.MATERIAL, materialId, chance);
	}

	/**
	 * Falls back to the given name when the id is not one of the default rooms.
	 */
	private static String defaultRoomDisplayName(String id, String fallback) {
		return rooms().stream()
				.filter(room -> room.id().equals(id))
				.map(DeveloperRoomDefinition::displayName)
				.findFirst()
				.orElse(fallback);
	}

	/**
	 * Reads a JSON array from the classpath under developer_defaults. A missing resource, an I/O
	 * or parse error, or a null array element (List.of throws on it) each log a warning and yield
	 * an empty list; a JSON null literal also yields an empty list. Callers cache the result, so a
	 * failure is not retried.
	 */
	private static <T> List<T> readArray(String fileName, Class<T[]> arrayType) {
		String path = "/data/moonspire/developer_defaults/" + fileName;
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
	 * Null becomes an empty string so the map and list lookups above never receive null.
	 */
	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
