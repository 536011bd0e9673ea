/*
 * Describes one editable tower room as an immutable record: its type, size, spawn points and yaws,
 * an optional trigger box, a monster pool, a block list with a palette, and four reward drop
 * lists. The compact constructor normalizes the inputs. It fills defaults that depend on the room
 * type, drops null blocks and drops, and snaps yaws to quarter turns. Because of this, withName,
 * compacted and withMissingRewardsFrom simply rebuild through it. Blocks hold either raw ids and
 * properties or, after compacted(), short keys into the palette. stateString and hasBlock resolve
 * both forms by checking the palette first and otherwise encoding the block's own id and
 * properties.
 */
package com.talrilia.moonspire.developer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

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
    List<DeveloperRewardDrop> battleRelicDrops,
    List<DeveloperRewardDrop> battleMaterialDrops
) {
    public static final String DEFAULT_LOBBY_ROOM_ID = "builtin_tower_lobby";
    public static final String DEFAULT_START_ROOM_ID = "builtin_tower_start";
    public static final String TOWER_PORTAL_BLOCK_ID = "moonspire:tower_portal";
    public static final String TOWER_CAMPFIRE_BLOCK_ID = "moonspire:tower_campfire";
    public static final String CARD_FORGE_BLOCK_ID = "moonspire:card_forge";
    public static final String TOWER_CHEST_BLOCK_ID = "moonspire:tower_chest";
    /**
     * Defaults are applied before snapping, so a null player yaw becomes 180 and a null monster
     * yaw becomes 0.
     */
    public static final float DEFAULT_PLAYER_SPAWN_YAW = 180.0F;
    public static final float DEFAULT_MONSTER_SPAWN_YAW = 0.0F;

    /**
     * Runs for every construction path, including the shorter constructor and the withName,
     * compacted and withMissingRewardsFrom copies, so these rules hold for any instance.
     */
    public DeveloperRoomDefinition {
        id = cleanId(id, "room");
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        // roomType is replaced before it is consulted below, so a null type behaves as BATTLE for
        // the spawn and trigger defaults.
        roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
        size = size == null ? new Vec3i(21, 9, 21) : size;
        playerSpawn = playerSpawn == null ? new Vec3i(0, 1, 7) : playerSpawn;
        // A monster spawn is only defaulted for types that need one; an explicit spawn given to
        // another type is kept as is.
        monsterSpawn = monsterSpawn == null && roomType.requiresMonsterSpawn() ? new Vec3i(0, 1, -5) : monsterSpawn;
        // Types that need no trigger box lose any supplied corners, so CHEST, CAMPFIRE and START
        // rooms carry null triggerMin and triggerMax.
        if (roomType.requiresTriggerBox()) {
            triggerMin = triggerMin == null ? new Vec3i(-3, 1, -1) : triggerMin;
            triggerMax = triggerMax == null ? new Vec3i(4, 4, 4) : triggerMax;
        } else {
            triggerMin = null;
            triggerMax = null;
        }
        // Map.copyOf yields an immutable map and rejects null keys or values, so the palette must
        // not hold nulls.
        Map<String, String> cleanPalette = Map.copyOf(palette == null ? Map.of() : new LinkedHashMap<>(palette));
        List<RoomBlock> cleanBlocks = List.copyOf(blocks == null ? List.of() : blocks.stream()
            .filter(block -> block != null)
            .toList());
        playerSpawnYaw = normalizeSpawnYaw(playerSpawnYaw == null ? DEFAULT_PLAYER_SPAWN_YAW : playerSpawnYaw);
        // The monster yaw is null only when there is no monster spawn and the type does not
        // require one; a CHEST room given monsterSpawn (2,1,0) and no yaw still gets 0.
        monsterSpawnYaw = monsterSpawn == null && !roomType.requiresMonsterSpawn()
            ? null
            : normalizeSpawnYaw(monsterSpawnYaw == null ? DEFAULT_MONSTER_SPAWN_YAW : monsterSpawnYaw);
        // A missing pool id becomes the empty string rather than null.
        monsterPoolId = monsterPoolId == null ? "" : monsterPoolId.trim();
        palette = cleanPalette;
        blocks = cleanBlocks;
        // Each list is rebuilt with the kind of its slot, so a drop placed in a relic list is
        // treated as RELIC whatever kind it carried.
        chestRelicDrops = cleanDrops(chestRelicDrops, DeveloperRewardDrop.Kind.RELIC);
        chestMaterialDrops = cleanDrops(chestMaterialDrops, DeveloperRewardDrop.Kind.MATERIAL);
        battleRelicDrops = cleanDrops(battleRelicDrops, DeveloperRewardDrop.Kind.RELIC);
        battleMaterialDrops = cleanDrops(battleMaterialDrops, DeveloperRewardDrop.Kind.MATERIAL);
    }

    /**
     * Builds a room with all four drop lists empty; the canonical constructor still applies all of
     * its normalization.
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
            List.of()
        );
    }

    public static DeveloperRoomDefinition defaultCampfireRoom() {
        return DeveloperDefaultData.defaultCampfireRoom();
    }

    /**
     * A blank or null name falls back to the id through the canonical constructor.
     */
    public DeveloperRoomDefinition withName(String nextName) {
        return new DeveloperRoomDefinition(id, nextName, roomType, size, playerSpawn, monsterSpawn, triggerMin, triggerMax, playerSpawnYaw, monsterSpawnYaw, monsterPoolId, palette, blocks, builtin, chestRelicDrops, chestMaterialDrops, battleRelicDrops, battleMaterialDrops);
    }

    /**
     * Calling this again on an already compacted room resolves the old keys through the current
     * palette and renumbers them from zero.
     */
    public DeveloperRoomDefinition compacted() {
        EncodedBlocks encoded = compactBlocks(blocks, palette);
        return new DeveloperRoomDefinition(id, displayName, roomType, size, playerSpawn, monsterSpawn, triggerMin, triggerMax, playerSpawnYaw, monsterSpawnYaw, monsterPoolId, encoded.palette(), encoded.blocks(), builtin, chestRelicDrops, chestMaterialDrops, battleRelicDrops, battleMaterialDrops);
    }

    /**
     * Fills each empty reward list from fallback independently and keeps the non-empty ones; a
     * null fallback returns this same instance.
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
            chestRelicDrops.isEmpty() ? fallback.chestRelicDrops() : chestRelicDrops,
            chestMaterialDrops.isEmpty() ? fallback.chestMaterialDrops() : chestMaterialDrops,
            battleRelicDrops.isEmpty() ? fallback.battleRelicDrops() : battleRelicDrops,
            battleMaterialDrops.isEmpty() ? fallback.battleMaterialDrops() : battleMaterialDrops
        );
    }

    public boolean requiresTriggerBox() {
        return roomType.requiresTriggerBox();
    }

    /**
     * Matches on the block id only, so a block stored as minecraft:chest[facing=north] matches
     * "minecraft:chest". It works for raw and compacted blocks alike because stateString resolves
     * palette keys.
     */
    public boolean hasBlock(String blockId) {
        return blocks.stream().anyMatch(block -> blockId.equals(stateBlockId(stateString(block))));
    }

    public String stateString(RoomBlock block) {
        return stateString(palette, block);
    }

    /**
     * A block id found in the palette with a non-blank state wins; otherwise the id is taken as a
     * real block id and encoded with the block's own properties. A null block resolves to air.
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

    /**
     * Lowercases and trims, turns anything outside letters, digits and _./:- into '_', then turns
     * '/' and ':' into '_' as well. For example " Tower/Start:1 " becomes "tower_start_1" and "My
     * Room!" becomes "my_room_". Only an empty result falls back.
     */
    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_./:-]", "_");
        cleaned = cleaned.replace('/', '_').replace(':', '_');
        return cleaned.isBlank() ? fallback : cleaned;
    }

    // Replaces each distinct block state with a short base-36 palette key.
    private static EncodedBlocks compactBlocks(List<RoomBlock> source, Map<String, String> sourcePalette) {
        Map<String, String> palette = new LinkedHashMap<>();
        Map<String, String> keysByState = new LinkedHashMap<>();
        List<RoomBlock> compactBlocks = new ArrayList<>();
        Map<String, String> paletteSource = sourcePalette == null ? Map.of() : sourcePalette;
        for (RoomBlock block : source == null ? List.<RoomBlock>of() : source) {
            if (block == null) {
                continue;
            }
            // The source palette is consulted first so that blocks which are already compacted
            // resolve to their real states before being rekeyed.
            String state = paletteSource.get(block.blockId());
            if (state == null || state.isBlank()) {
                state = encodeState(block.blockId(), block.propertiesOrEmpty());
            }
            String key = keysByState.get(state);
            if (key == null) {
                // Keys follow order of first appearance: stone, stone, oak_log[axis=y] yields
                // palette {0: minecraft:stone, 1: minecraft:oak_log[axis=y]} and block keys 0, 0,
                // 1; the 37th distinct state gets key "10".
                key = Integer.toString(keysByState.size(), 36);
                keysByState.put(state, key);
                palette.put(key, state);
            }
            // Properties are dropped because the full state now lives in the palette entry.
            compactBlocks.add(new RoomBlock(block.x(), block.y(), block.z(), key, null));
        }
        return new EncodedBlocks(palette, compactBlocks);
    }

    private static String encodeState(String blockId, Map<String, String> properties) {
        String cleanBlockId = blockId == null || blockId.isBlank() ? "minecraft:air" : blockId.trim();
        if (properties == null || properties.isEmpty()) {
            return cleanBlockId;
        }
        StringBuilder builder = new StringBuilder(cleanBlockId).append('[');
        boolean first = true;
        // Sorting by key makes equal states encode to the same string, which lets compactBlocks
        // share keys; {waterlogged=false, facing=north} on minecraft:chest gives
        // minecraft:chest[facing=north,waterlogged=false].
        for (Map.Entry<String, String> entry : new TreeMap<>(properties).entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // If every property was blank and skipped, the bare id is returned instead of "id[]".
        return first ? cleanBlockId : builder.append(']').toString();
    }

    private static String stateBlockId(String state) {
        if (state == null || state.isBlank()) {
            return "minecraft:air";
        }
        // Cuts at the first '[' so that properties are ignored.
        int bracket = state.indexOf('[');
        return bracket >= 0 ? state.substring(0, bracket) : state;
    }

    private static List<DeveloperRewardDrop> cleanDrops(List<DeveloperRewardDrop> drops, DeveloperRewardDrop.Kind kind) {
        if (drops == null) {
            return List.of();
        }
        // Null drops are skipped, and only rewrapped drops that pass effectiveProbability are
        // kept; the result is immutable.
        return List.copyOf(drops.stream()
            .filter(drop -> drop != null)
            .map(drop -> new DeveloperRewardDrop(kind, drop.id(), drop.chanceOrWeight()))
            .filter(DeveloperRewardDrop::effectiveProbability)
            .toList());
    }

    private record EncodedBlocks(Map<String, String> palette, List<RoomBlock> blocks) {
    }

    // Snaps the yaw to the nearest quarter turn within [0, 360).
    public static float normalizeSpawnYaw(float yaw) {
        // Math.round rounds halves upward: -100 gives -1.11, then -1, -90 and finally 270; 45
        // gives 0.5, then 1 and 90; -45 gives -0.5 and so 0.
        int snapped = Math.round(yaw / 90.0F) * 90;
        snapped %= 360;
        if (snapped < 0) {
            snapped += 360;
        }
        return snapped;
    }

    public record Vec3i(int x, int y, int z) {
        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }
    }

    /**
     * Gson writes the short names "b" and "p" and also accepts "blockId" and "properties" when
     * reading.
     */
    public record RoomBlock(
        int x,
        int y,
        int z,
        @SerializedName(value = "b", alternate = "blockId") String blockId,
        @SerializedName(value = "p", alternate = "properties") Map<String, String> properties
    ) {
        public RoomBlock {
            // A blank id becomes air; a compacted block's id is a palette key, which this only
            // trims.
            blockId = blockId == null || blockId.isBlank() ? "minecraft:air" : blockId.trim();
            // Empty properties are stored as null, so Gson, which skips null fields by default,
            // leaves "p" out of the JSON; propertiesOrEmpty gives callers a non-null view.
            properties = properties == null || properties.isEmpty() ? null : Map.copyOf(properties);
        }

        public BlockPos toBlockPos() {
            return new BlockPos(x, y, z);
        }

        public Map<String, String> propertiesOrEmpty() {
            return properties == null ? Map.of() : properties;
        }
    }
}
