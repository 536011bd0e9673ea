/*
 * Holds one developer-authored tower room as an immutable record, along with its geometry, spawns,
 * reward tables, merchant spawns and shop settings. The canonical constructor normalizes every
 * component: it supplies defaults for nulls, drops null entries, snaps yaws to right angles and
 * clears parts the room type does not use. The shorter constructors and the with-style methods all
 * funnel into that constructor, so each instance obeys the same rules. Blocks are stored either
 * with full block ids and properties or as short keys into the palette map, and stateString
 * resolves either form to a block-state string. JSON conversion goes through one shared Gson
 * instance.
 */
package com.talrilia.moonspire.developer;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/**
 * Several nullable components (the spawns, trigger corners, yaws and drop lists) are replaced or
 * cleared in the compact constructor, so readers see the normalized values rather than the raw
 * input.
 */
public record DeveloperRoomDefinition(
    String id,
    String displayName,
    DeveloperRoomType roomType,
    Vec3i size,
    Vec3i playerSpawn,
    Vec3i monsterSpawn,
    Vec3i triggerMin,
    Vec3i triggerMax,
    Float playerSpawnYaw,
    Float monsterSpawnYaw,
    String monsterPoolId,
    Map<String, String> palette,
    List<RoomBlock> blocks,
    boolean builtin,
    List<DeveloperRewardDrop> chestRelicDrops,
    List<DeveloperRewardDrop> chestMaterialDrops,
    List<DeveloperRewardDrop> chestConsumableDrops,
    DeveloperIntRange chestGoldReward,
    List<DeveloperRewardDrop> battleRelicDrops,
    List<DeveloperRewardDrop> battleMaterialDrops,
    List<DeveloperRewardDrop> battleConsumableDrops,
    DeveloperIntRange battleGoldReward,
    List<Vec3i> merchantSpawns,
    DeveloperShopDefinition shop
) {
    /**
     * Shared serializer used by both toJson and fromJson.
     */
    private static final Gson GSON = DeveloperGson.create();
    public static final String DEFAULT_LOBBY_ROOM_ID = "builtin_tower_lobby";
    public static final String DEFAULT_START_ROOM_ID = "builtin_tower_start";
    public static final String TOWER_PORTAL_BLOCK_ID = "moonspire:tower_portal";
    public static final String TOWER_CAMPFIRE_BLOCK_ID = "moonspire:tower_campfire";
    public static final String CARD_FORGE_BLOCK_ID = "moonspire:card_forge";
    public static final String TOWER_ENCHANTING_TABLE_BLOCK_ID = "moonspire:tower_enchanting_table";
    public static final String TOWER_CHEST_BLOCK_ID = "moonspire:tower_chest";
    /**
     * These are defaults only; the constructor still passes them through normalizeSpawnYaw, which
     * leaves these right-angle values unchanged.
     */
    public static final float DEFAULT_PLAYER_SPAWN_YAW = 180F;
    public static final float DEFAULT_MONSTER_SPAWN_YAW = 0F;
    /**
     * Used when a gold range is null and by the shorter constructors, which take no gold
     * arguments.
     */
    public static final DeveloperIntRange DEFAULT_CHEST_GOLD_REWARD = DeveloperIntRange.of(50, 150);
    public static final DeveloperIntRange DEFAULT_BATTLE_GOLD_REWARD = DeveloperIntRange.of(0, 0);

    public DeveloperRoomDefinition {
        // Example: " Boss/Room:1 " is trimmed and lowercased, keeps all its characters, then has
        // '/' and ':' turned into '_', giving "boss_room_1". A null or blank id becomes "room".
        id = cleanId(id, "room");
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
        size = size == null ? new Vec3i(21, 9, 21) : size;
        playerSpawn = playerSpawn == null ? new Vec3i(0, 1, 7) : playerSpawn;
        // A missing monster spawn is filled in only for types that need one; for other types a
        // null stays null and a given value is kept.
        monsterSpawn = monsterSpawn == null && roomType.requiresMonsterSpawn() ? new Vec3i(0, 1, -5) : monsterSpawn;
        // For room types without a trigger box, both corners are forced to null even when
        // supplied, so stale corners never survive a type change.
        if (roomType.requiresTriggerBox()) {
            triggerMin = triggerMin == null ? new Vec3i(-3, 1, -1) : triggerMin;
            triggerMax = triggerMax == null ? new Vec3i(4, 4, 4) : triggerMax;
        } else {
            triggerMin = null;
            triggerMax = null;
        }
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException if any key or
        // value is null.
        Map<String, String> cleanPalette = Map.copyOf(palette == null ? Map.of() : new LinkedHashMap<>(palette));
        List<RoomBlock> cleanBlocks = List.copyOf(blocks == null ? List.of() : blocks.stream().filter(block -> block != null).toList());
        playerSpawnYaw = normalizeSpawnYaw(playerSpawnYaw == null ? DEFAULT_PLAYER_SPAWN_YAW : playerSpawnYaw);
        // The monster yaw is null only when there is no monster spawn and the type does not
        // require one. A spawn supplied for another type still gets a yaw, defaulting to 0.
        monsterSpawnYaw = monsterSpawn == null && !roomType.requiresMonsterSpawn()
            ? null
            : normalizeSpawnYaw(monsterSpawnYaw == null ? DEFAULT_MONSTER_SPAWN_YAW : monsterSpawnYaw);
        monsterPoolId = monsterPoolId == null ? "" : monsterPoolId.trim();
        palette = cleanPalette;
        blocks = cleanBlocks;
        // Chest relics keep their raw value as a weight, while every other drop list clamps its
        // value as a probability. Entries failing effectiveProbability are removed in both cases,
        // and each entry's kind is overwritten to match its list.
        chestRelicDrops = cleanWeightDrops(chestRelicDrops, DeveloperRewardDrop.Kind.RELIC);
        chestMaterialDrops = cleanProbabilityDrops(chestMaterialDrops, DeveloperRewardDrop.Kind.MATERIAL);
        chestConsumableDrops = cleanProbabilityDrops(chestConsumableDrops, DeveloperRewardDrop.Kind.CONSUMABLE);
        chestGoldReward = chestGoldReward == null ? DEFAULT_CHEST_GOLD_REWARD : chestGoldReward;
        battleRelicDrops = cleanProbabilityDrops(battleRelicDrops, DeveloperRewardDrop.Kind.RELIC);
        battleMaterialDrops = cleanProbabilityDrops(battleMaterialDrops, DeveloperRewardDrop.Kind.MATERIAL);
        battleConsumableDrops = cleanProbabilityDrops(battleConsumableDrops, DeveloperRewardDrop.Kind.CONSUMABLE);
        battleGoldReward = battleGoldReward == null ? DEFAULT_BATTLE_GOLD_REWARD : battleGoldReward;
        // Must run after roomType is defaulted, because merchant spawns depend on whether the type
        // is SHOP.
        merchantSpawns = cleanMerchantSpawns(roomType, merchantSpawns);
        shop = shop == null ? DeveloperShopDefinition.defaults() : shop;
    }

    /**
     * Convenience constructor without merchant spawns. They are derived from the raw roomType, so
     * a null type yields an empty list, which matches the BATTLE default applied later.
     */
    public DeveloperRoomDefinition(
        String id,
        String displayName,
        DeveloperRoomType roomType,
        Vec3i size,
        Vec3i playerSpawn,
        Vec3i monsterSpawn,
        Vec3i triggerMin,
        Vec3i triggerMax,
        Float playerSpawnYaw,
        Float monsterSpawnYaw,
        String monsterPoolId,
        Map<String, String> palette,
        List<RoomBlock> blocks,
        boolean builtin,
        List<DeveloperRewardDrop> chestRelicDrops,
        List<DeveloperRewardDrop> chestMaterialDrops,
        List<DeveloperRewardDrop> chestConsumableDrops,
        DeveloperIntRange chestGoldReward,
        List<DeveloperRewardDrop> battleRelicDrops,
        List<DeveloperRewardDrop> battleMaterialDrops,
        List<DeveloperRewardDrop> battleConsumableDrops,
        DeveloperIntRange battleGoldReward,
        DeveloperShopDefinition shop
    ) {
        this(
            id,
            displayName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            palette,
            blocks,
            builtin,
            chestRelicDrops,
            chestMaterialDrops,
            chestConsumableDrops,
            chestGoldReward,
            battleRelicDrops,
            battleMaterialDrops,
            battleConsumableDrops,
            battleGoldReward,
            defaultMerchantSpawns(roomType),
            shop
        );
    }

    /**
     * Older argument set without gold or shop values: gold ranges, merchant spawns and shop all
     * take their defaults.
     */
    public DeveloperRoomDefinition(
        String id,
        String displayName,
        DeveloperRoomType roomType,
        Vec3i size,
        Vec3i playerSpawn,
        Vec3i monsterSpawn,
        Vec3i triggerMin,
        Vec3i triggerMax,
        Float playerSpawnYaw,
        Float monsterSpawnYaw,
        String monsterPoolId,
        Map<String, String> palette,
        List<RoomBlock> blocks,
        boolean builtin,
        List<DeveloperRewardDrop> chestRelicDrops,
        List<DeveloperRewardDrop> chestMaterialDrops,
        List<DeveloperRewardDrop> chestConsumableDrops,
        List<DeveloperRewardDrop> battleRelicDrops,
        List<DeveloperRewardDrop> battleMaterialDrops,
        List<DeveloperRewardDrop> battleConsumableDrops
    ) {
        this(
            id,
            displayName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            palette,
            blocks,
            builtin,
            chestRelicDrops,
            chestMaterialDrops,
            chestConsumableDrops,
            DEFAULT_CHEST_GOLD_REWARD,
            battleRelicDrops,
            battleMaterialDrops,
            battleConsumableDrops,
            DEFAULT_BATTLE_GOLD_REWARD,
            defaultMerchantSpawns(roomType),
            DeveloperShopDefinition.defaults()
        );
    }

    /**
     * Layout-only constructor: every drop list is empty and every reward, merchant and shop value
     * is a default.
     */
    public DeveloperRoomDefinition(
        String id,
        String displayName,
        DeveloperRoomType roomType,
        Vec3i size,
        Vec3i playerSpawn,
        Vec3i monsterSpawn,
        Vec3i triggerMin,
        Vec3i triggerMax,
        Float playerSpawnYaw,
        Float monsterSpawnYaw,
        String monsterPoolId,
        Map<String, String> palette,
        List<RoomBlock> blocks,
        boolean builtin
    ) {
        this(
            id,
            displayName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            palette,
            blocks,
            builtin,
            List.of(),
            List.of(),
            List.of(),
            DEFAULT_CHEST_GOLD_REWARD,
            List.of(),
            List.of(),
            List.of(),
            DEFAULT_BATTLE_GOLD_REWARD,
            defaultMerchantSpawns(roomType),
            DeveloperShopDefinition.defaults()
        );
    }

    /**
     * Serializes the record's current components, so call compacted first for the short
     * palette-key form.
     */
    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Blank input and any runtime parse failure both yield empty rather than throwing, and a null
     * result from Gson also becomes empty.
     */
    public static Optional<DeveloperRoomDefinition> fromJson(String json) {
        if (json == null || json.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(GSON.fromJson(json, DeveloperRoomDefinition.class));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public static DeveloperRoomDefinition defaultCampfireRoom() {
        return DeveloperDefaultData.defaultCampfireRoom();
    }

    /**
     * The name passes through the constructor again, so a null or blank nextName falls back to the
     * id.
     */
    public DeveloperRoomDefinition withName(String nextName) {
        return new DeveloperRoomDefinition(
            id,
            nextName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            palette,
            blocks,
            builtin,
            chestRelicDrops,
            chestMaterialDrops,
            chestConsumableDrops,
            chestGoldReward,
            battleRelicDrops,
            battleMaterialDrops,
            battleConsumableDrops,
            battleGoldReward,
            merchantSpawns,
            shop
        );
    }

    /**
     * Example: blocks stone, stone, oak_stairs[facing=north] become palette
     * {"0":"minecraft:stone","1":"minecraft:oak_stairs[facing=north]"} with block keys 0, 0, 1.
     * Because keys resolve through the palette in stateString, hasBlock and stateString give the
     * same answers before and after compaction.
     */
    public DeveloperRoomDefinition compacted() {
        EncodedBlocks encoded = compactBlocks(blocks, palette);
        return new DeveloperRoomDefinition(
            id,
            displayName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            encoded.palette(),
            encoded.blocks(),
            builtin,
            chestRelicDrops,
            chestMaterialDrops,
            chestConsumableDrops,
            chestGoldReward,
            battleRelicDrops,
            battleMaterialDrops,
            battleConsumableDrops,
            battleGoldReward,
            merchantSpawns,
            shop
        );
    }

    /**
     * Fills in each drop list separately: only lists that are empty here are taken from the
     * fallback. Gold ranges, merchant spawns and the shop are never borrowed, and the borrowed
     * lists are cleaned again under this room's rules.
     */
    public DeveloperRoomDefinition withMissingRewardsFrom(DeveloperRoomDefinition fallback) {
        if (fallback == null) {
            return this;
        }
        return new DeveloperRoomDefinition(
            id,
            displayName,
            roomType,
            size,
            playerSpawn,
            monsterSpawn,
            triggerMin,
            triggerMax,
            playerSpawnYaw,
            monsterSpawnYaw,
            monsterPoolId,
            palette,
            blocks,
            builtin,
            chestRelicDrops.isEmpty() ? fallback.chestRelicDrops : chestRelicDrops,
            chestMaterialDrops.isEmpty() ? fallback.chestMaterialDrops : chestMaterialDrops,
            chestConsumableDrops.isEmpty() ? fallback.chestConsumableDrops : chestConsumableDrops,
            chestGoldReward,
            battleRelicDrops.isEmpty() ? fallback.battleRelicDrops : battleRelicDrops,
            battleMaterialDrops.isEmpty() ? fallback.battleMaterialDrops : battleMaterialDrops,
            battleConsumableDrops.isEmpty() ? fallback.battleConsumableDrops : battleConsumableDrops,
            battleGoldReward,
            merchantSpawns,
            shop
        );
    }

    public boolean requiresTriggerBox() {
        return roomType.requiresTriggerBox();
    }

    /**
     * Compares only the id part of each resolved state. For example,
     * "minecraft:chest[facing=north]" matches "minecraft:chest".
     */
    public boolean hasBlock(String blockId) {
        return blocks.stream().anyMatch(block -> blockId.equals(stateBlockId(stateString(block))));
    }

    public String stateString(RoomBlock block) {
        return stateString(palette, block);
    }

    /**
     * A block's id is first tried as a palette key, which covers compacted blocks. If the key is
     * absent or maps to a blank state, the id and properties are encoded directly. A null block
     * counts as air.
     */
    private static String stateString(Map<String, String> palette, RoomBlock block) {
        if (block == null) {
            return "minecraft:air";
        }
        String paletteState = palette.get(block.blockId());
        if (paletteState != null && !paletteState.isBlank()) {
            return paletteState;
        }
        return encodeState(block.blockId(), block.propertiesOrEmpty());
    }

    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_./:-]", "_");
        cleaned = cleaned.replace('/', '_').replace(':', '_');
        return cleaned.isBlank() ? fallback : cleaned;
    }

    // Replaces each distinct block state with a short base-36 palette key.
    private static EncodedBlocks compactBlocks(List<RoomBlock> source, Map<String, String> sourcePalette) {
        // Keys are handed out in first-seen order as base-36 counters: 0 through 9, then a through
        // z, then "10" for the 37th distinct state.
        Map<String, String> palette = new LinkedHashMap<>();
        Map<String, String> keysByState = new LinkedHashMap<>();
        List<RoomBlock> compactBlocks = new ArrayList<>();
        Map<String, String> paletteSource = sourcePalette == null ? Map.of() : sourcePalette;
        for (RoomBlock block : source == null ? List.<RoomBlock>of() : source) {
            if (block == null) {
                continue;
            }
            // Resolves the state the same way stateString does, so blocks that are already
            // compacted are re-keyed through their old palette rather than treated as literal ids.
            String state = paletteSource.get(block.blockId());
            if (state == null || state.isBlank()) {
                state = encodeState(block.blockId(), block.propertiesOrEmpty());
            }
            String key = keysByState.get(state);
            if (key == null) {
                key = Integer.toString(keysByState.size(), 36);
                keysByState.put(state, key);
                palette.put(key, state);
            }
            // Properties are dropped because the palette state already carries them.
            compactBlocks.add(new RoomBlock(block.x(), block.y(), block.z(), key, null));
        }
        return new EncodedBlocks(palette, compactBlocks);
    }

    /**
     * Properties are sorted by key, so equal property sets always produce the same string, which
     * compaction relies on to share one key. Example: {waterlogged=false, facing=east} on
     * oak_stairs gives "oak_stairs[facing=east,waterlogged=false]". Entries with blank keys or
     * values are skipped, and if none remain the bare id is returned.
     */
    private static String encodeState(String blockId, Map<String, String> properties) {
        String cleanBlockId = blockId == null || blockId.isBlank() ? "minecraft:air" : blockId.trim();
        if (properties == null || properties.isEmpty()) {
            return cleanBlockId;
        }
        StringBuilder builder = new StringBuilder(cleanBlockId).append('[');
        boolean first = true;
        for (Map.Entry<String, String> entry : new java.util.TreeMap<>(properties).entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return first ? cleanBlockId : builder.append(']').toString();
    }

    /**
     * Strips the bracketed property list. A null or blank state is read as air.
     */
    private static String stateBlockId(String state) {
        if (state == null || state.isBlank()) {
            return "minecraft:air";
        }
        int bracket = state.indexOf('[');
        return bracket >= 0 ? state.substring(0, bracket) : state;
    }

    /**
     * Weights are kept unclamped, so only the effectiveProbability filter limits them.
     */
    private static List<DeveloperRewardDrop> cleanWeightDrops(List<DeveloperRewardDrop> drops, DeveloperRewardDrop.Kind kind) {
        if (drops == null) {
            return List.of();
        }
        return List.copyOf(drops.stream()
            .filter(drop -> drop != null)
            .map(drop -> new DeveloperRewardDrop(kind, drop.id(), drop.chanceOrWeight()))
            .filter(DeveloperRewardDrop::effectiveProbability)
            .toList());
    }

    /**
     * Values are clamped before filtering, so out-of-range input is pulled into range rather than
     * rejected outright.
     */
    private static List<DeveloperRewardDrop> cleanProbabilityDrops(List<DeveloperRewardDrop> drops, DeveloperRewardDrop.Kind kind) {
        if (drops == null) {
            return List.of();
        }
        return List.copyOf(drops.stream()
            .filter(drop -> drop != null)
            .map(drop -> new DeveloperRewardDrop(kind, drop.id(), DeveloperRewardDrop.clampProbability(drop.chanceOrWeight())))
            .filter(DeveloperRewardDrop::effectiveProbability)
            .toList());
    }

    /**
     * Also used by the shorter constructors. It gives shop rooms a single merchant at the local
     * point (0, 1, 0).
     */
    public static List<Vec3i> defaultMerchantSpawns(DeveloperRoomType roomType) {
        return roomType == DeveloperRoomType.SHOP ? List.of(new Vec3i(0, 1, 0)) : List.of();
    }

    // Shop rooms keep only the first non-null merchant spawn.
    private static List<Vec3i> cleanMerchantSpawns(DeveloperRoomType roomType, List<Vec3i> spawns) {
        // Non-shop rooms always end up with no merchant spawns, whatever was supplied.
        if (roomType != DeveloperRoomType.SHOP) {
            return List.of();
        }
        // A null list means "use the default", but a non-null list holding only nulls gives an
        // empty list.
        if (spawns == null) {
            return defaultMerchantSpawns(roomType);
        }
        return spawns.stream()
            .filter(pos -> pos != null)
            .findFirst()
            .map(List::of)
            .orElseGet(List::of);
    }

    // Snaps the yaw to the nearest multiple of 90 in the range [0, 360).
    public static float normalizeSpawnYaw(float yaw) {
        // Examples: 134 gives 134/90 ≈ 1.49, which rounds to 1, so 90. -100 rounds to -1, giving
        // -90, then wraps to 270. 315 gives 3.5, which rounds to 4, so 360, and wraps to 0.
        int snapped = Math.round(yaw / 90F) * 90;
        snapped %= 360;
        if (snapped < 0) {
            snapped += 360;
        }
        return snapped;
    }

    /**
     * Integer coordinates used for sizes, spawns and trigger corners, convertible to a world
     * position.
     */
    public record Vec3i(int x, int y, int z) {
        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }
    }

    private record EncodedBlocks(Map<String, String> palette, List<RoomBlock> blocks) {
    }

    /**
     * One placed block. When compacted, blockId holds a palette key instead of a real id. The JSON
     * names "b" and "p" keep stored rooms short, and the alternates let longer field names still
     * be read.
     */
    public record RoomBlock(
        int x,
        int y,
        int z,
        @SerializedName(value = "b", alternate = "blockId") String blockId,
        @SerializedName(value = "p", alternate = "properties") Map<String, String> properties
    ) {
        public RoomBlock {
            // An empty properties map is stored as null, so propertiesOrEmpty is the accessor to
            // use when iterating.
            blockId = blockId == null || blockId.isBlank() ? "minecraft:air" : blockId.trim();
            properties = properties == null || properties.isEmpty() ? null : Map.copyOf(properties);
        }

        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }

        /**
         * Gives callers a non-null map whether or not properties were stored.
         */
        public Map<String, String> propertiesOrEmpty() {
            return properties == null ? Map.of() : properties;
        }
    }
}
