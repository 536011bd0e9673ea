/*
 * Builds the tower's sealed rooms in the server world from two sources: a few fixed templates
 * chosen by lowercase key, and developer-authored room definitions that carry a list of relative
 * block states. Each path writes blocks through a TowerRunManager batch, optionally clearing the
 * room's bounding box first. Each returns a Placement with world-space spawn points, yaws, the
 * trigger box and the campfire and chest positions. Fixed templates lay a hollow shell and then
 * style-specific props on top of it. Developer rooms place their stored blocks, then add a
 * campfire, chest, forge or enchanting table when the room type needs one and none is there.
 * describeDeveloperRoom computes the same metadata without touching the world, and both developer
 * paths first swap a null or blockless room for a built-in default.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.block.TowerCampfireBlock;
import com.talrilia.moonspire.block.TowerChestBlock;
import com.talrilia.moonspire.developer.DeveloperDefaultData;
import com.talrilia.moonspire.developer.DeveloperMonsterPoolDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.registry.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the small sealed arena rooms that make up the tower.
 *
 * <p>Each generator places a predictable player spawn, monster spawn, and cleanup trigger.</p>
 */
public final class TowerRoomTemplate {

    /**
     * Template that resolve returns for a null, blank or unknown key, and also the first entry
     * registered in TEMPLATES. With halfX 11, halfZ 11 and height 8 its shell spans 23 by 23
     * blocks and 9 layers with walls at ±11, so the player offset at z 7 and the monster offset at
     * z -5 both sit inside the walls.
     */
    private static final TowerRoomTemplate DEFAULT = new TowerRoomTemplate(
            "stone_arena",
            11,
            11,
            8,
            Blocks.SMOOTH_STONE.defaultBlockState(),
            Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
            Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            new BlockPos(0, 1, 7),   // player at the lower side
            new BlockPos(0, 1, -5),  // monsters at the upper side
            new BlockPos(-3, 1, -1),
            new BlockPos(4, 4, 4),
            Style.STONE_ARENA);

    /**
     * Must stay below DEFAULT: static fields initialize in textual order, and createTemplates
     * reads DEFAULT.key, which would throw a NullPointerException if DEFAULT were still null.
     */
    private static final Map<String, TowerRoomTemplate> TEMPLATES = createTemplates();

    private final String key;
    /**
     * Distance from origin to each x wall, so the footprint is halfX * 2 + 1 blocks wide. Props
     * placed at ±halfX replace wall blocks, and props beyond it fall outside the shell.
     */
    private final int halfX;
    private final int halfZ;
    /**
     * Y offset of the ceiling layer; the shell covers height + 1 layers, with the floor at 0 and
     * the ceiling at height.
     */
    private final int height;
    private final BlockState floor;
    private final BlockState wall;
    private final BlockState ceiling;
    /**
     * Offsets relative to origin, turned into the bottom centre of their block for spawn
     * positions; the monster offset is not reported for CAMPFIRE_CIRCLE.
     */
    private final BlockPos playerSpawnOffset;
    private final BlockPos monsterSpawnOffset;
    /**
     * Corner blocks of the trigger box, both included. They are checked only as a pair: if either
     * is null, the box and the floor marker are both left out.
     */
    private final BlockPos triggerMinOffset;
    private final BlockPos triggerMaxOffset;
    /**
     * Selects which decorate method runs and, for CAMPFIRE_CIRCLE, changes the shape of the
     * Placement generate returns.
     */
    private final Style style;

    /**
     * Stores its arguments as given, with no checks; instances come only from DEFAULT and
     * createTemplates, so every template is fixed at class load.
     */
    private TowerRoomTemplate(
            String key,
            int halfX,
            int halfZ,
            int height,
            BlockState floor,
            BlockState wall,
            BlockState ceiling,
            BlockPos playerSpawnOffset,
            BlockPos monsterSpawnOffset,
            BlockPos triggerMinOffset,
            BlockPos triggerMaxOffset,
            Style style) {
        this.key = key;
        this.halfX = halfX;
        this.halfZ = halfZ;
        this.height = height;
        this.floor = floor;
        this.wall = wall;
        this.ceiling = ceiling;
        this.playerSpawnOffset = playerSpawnOffset;
        this.monsterSpawnOffset = monsterSpawnOffset;
        this.triggerMinOffset = triggerMinOffset;
        this.triggerMaxOffset = triggerMaxOffset;
        this.style = style;
    }

    /**
     * Resolves the selected room key, falling back to the default template. The templates are
     * built once during class initialization.
     */
    static TowerRoomTemplate resolve(String key) {
        if (key == null || key.isBlank()) {
            return DEFAULT;
        }
        // Lowercasing with Locale.ROOT lets "Cross_Hall" and "CROSS_HALL" both find "cross_hall"
        // without locale-specific case rules. Keys in TEMPLATES must therefore be lowercase to be
        // reachable, and an unmatched key yields DEFAULT rather than null.
        return TEMPLATES.getOrDefault(key.toLowerCase(Locale.ROOT), DEFAULT);
    }

    /**
     * These three delegate to DeveloperDefaultData, so the template class offers every built-in
     * room source in one place.
     */
    public static List<DeveloperRoomDefinition> builtinRooms() {
        return DeveloperDefaultData.rooms();
    }

    public static DeveloperRoomDefinition defaultLobbyRoom() {
        return DeveloperDefaultData.defaultLobbyRoom();
    }

    public static DeveloperRoomDefinition defaultStartRoom() {
        return DeveloperDefaultData.defaultStartRoom();
    }

    public static DeveloperRoomDefinition defaultChestRoom() {
        // Looks up the built-in treasure vault by id in the default room list. When it is absent,
        // a new fallback object is built on each call.
        return DeveloperDefaultData.rooms().stream()
                .filter(room -> "builtin_treasure_vault".equals(room.id()))
                .findFirst()
                .orElseGet(TowerRoomTemplate::fallbackChestRoom);
    }

    /**
     * Minimal chest room: a 13 by 13 floor from defaultHallBlocks plus one closed, south-facing
     * tower chest at (0, 1, 0). The declared size 13, 9, 13 matches that floor. The player spawns
     * at (0, 1, 4), four blocks south of the chest, with yaw 180, which in Minecraft faces north
     * toward it. The null monster spawn and trigger corners leave it with no combat and no trigger
     * box.
     */
    private static DeveloperRoomDefinition fallbackChestRoom() {
        List<DeveloperRoomDefinition.RoomBlock> blocks = defaultHallBlocks();
        addRoomBlock(blocks, 0, 1, 0, defaultTowerChestState());
        return new DeveloperRoomDefinition(
                "builtin_treasure_vault",
                "debug.moonspire.default_name.room.treasure_vault",
                DeveloperRoomType.CHEST,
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
                true).compacted();
    }

    private DeveloperRoomDefinition toRoomDefinition() {
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>();
        collectShellBlocks(blocks);
        collectDecorationBlocks(blocks);
        DeveloperRoomType type = style == Style.CAMPFIRE_CIRCLE
                ? DeveloperRoomType.CAMPFIRE
                : DeveloperRoomType.BATTLE;
        return new DeveloperRoomDefinition(
                "builtin_" + key,
                defaultDisplayNameKey(key),
                type,
                new DeveloperRoomDefinition.Vec3i(halfX * 2 + 1, height + 1, halfZ * 2 + 1),
                new DeveloperRoomDefinition.Vec3i(playerSpawnOffset.getX(), playerSpawnOffset.getY(), playerSpawnOffset.getZ()),
                type == DeveloperRoomType.BATTLE
                        ? new DeveloperRoomDefinition.Vec3i(monsterSpawnOffset.getX(), monsterSpawnOffset.getY(), monsterSpawnOffset.getZ())
                        : null,
                type.requiresTriggerBox() ? new DeveloperRoomDefinition.Vec3i(triggerMinOffset.getX(), triggerMinOffset.getY(), triggerMinOffset.getZ()) : null,
                type.requiresTriggerBox() ? new DeveloperRoomDefinition.Vec3i(triggerMaxOffset.getX(), triggerMaxOffset.getY(), triggerMaxOffset.getZ()) : null,
                180.0F,
                type == DeveloperRoomType.BATTLE ? 0.0F : null,
                type == DeveloperRoomType.BATTLE ? defaultMonsterPoolId(key) : "",
                Map.of(),
                blocks,
                true).compacted();
    }

    private static String defaultMonsterPoolId(String key) {
        return switch (key) {
            case "cross_hall" -> DeveloperMonsterPoolDefinition.CAVE_ID;
            case "pillar_vault" -> DeveloperMonsterPoolDefinition.MANSION_CORRIDOR_ID;
            case "boss_sanctum" -> DeveloperMonsterPoolDefinition.ANCIENT_CITY_ID;
            default -> DeveloperMonsterPoolDefinition.FOREST_DAY_ID;
        };
    }

    /**
     * Clears the room envelope and builds the floor, walls, ceiling, and thematic props inside a
     * single block batch.
     */
    Placement generate(ServerLevel level, BlockPos origin) {
        // The try-with-resources closes the batch whether generation returns or throws; callers
        // that already hold a batch use the overload below.
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            return generate(level, origin, batch, false);
        }
    }

    /**
     * skipClear lets a caller that has already cleared this box skip a second clear. The shell is
     * built first and decoration second, so props overwrite the shell's floor and air. All
     * returned positions are world-space, shifted by origin.
     */
    Placement generate(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch, boolean skipClear) {
        if (!skipClear) {
            // The cleared box is exactly the shell's box: for DEFAULT at origin (0, 64, 0) it runs
            // from (-11, 64, -11) through (11, 72, 11), end blocks included.
            TowerRunManager.clearGenerationArea(level, AABB.encapsulatingFullBlocks(
                    origin.offset(-halfX, 0, -halfZ),
                    origin.offset(halfX, height, halfZ)), batch);
        }
        buildShell(level, origin, batch);
        decorate(level, origin, batch);
        // encapsulatingFullBlocks covers both corner blocks fully. DEFAULT's offsets (-3, 1, -1)
        // and (4, 4, 4) therefore give a box 8 blocks wide in x, 4 tall and 6 deep in z, starting
        // one block above the floor.
        AABB triggerBox = triggerMinOffset == null || triggerMaxOffset == null
                ? null
                : AABB.encapsulatingFullBlocks(origin.offset(triggerMinOffset), origin.offset(triggerMaxOffset));
        // Fixed templates report yaws 180 and 0, no merchants and no chests. CAMPFIRE_CIRCLE
        // replaces the monster spawn with null and reports its campfire at origin + (0, 1, 0), the
        // block decorateCampfireCircle places it on.
        return new Placement(
                Vec3.atBottomCenterOf(origin.offset(playerSpawnOffset)),
                style == Style.CAMPFIRE_CIRCLE ? null : Vec3.atBottomCenterOf(origin.offset(monsterSpawnOffset)),
                List.of(),
                180.0F,
                0.0F,
                triggerBox,
                style == Style.CAMPFIRE_CIRCLE ? List.of(origin.offset(0, 1, 0)) : List.of(),
                List.of());
    }

    /** Builds one developer-authored room template. */
    static Placement generateDeveloperRoom(ServerLevel level, BlockPos origin, DeveloperRoomDefinition room) {
        // Opens its own batch like generate does; resolving and clearing happen inside the
        // overload.
        try (TowerRunManager.BlockBatchUpdate batch = TowerRunManager.beginBlockBatch(level)) {
            return generateDeveloperRoom(level, origin, room, batch, false);
        }
    }

    static Placement generateDeveloperRoom(ServerLevel level, BlockPos origin, DeveloperRoomDefinition room,
                                          TowerRunManager.BlockBatchUpdate batch, boolean skipClear) {
        // Replaces a null or blockless room with a default first, so the metadata and the placed
        // blocks describe the same room.
        room = resolvedDeveloperRoom(room);
        // Metadata is computed before any block is written. Its spawns, yaws and trigger box go
        // unchanged into the final Placement, while the campfire and chest lists are rebuilt from
        // what is actually placed.
        Placement metadata = describeDeveloperRoom(origin, room);
        // Covers a default room that is itself null or has no blocks: nothing is cleared or
        // placed, and only the metadata is returned.
        if (room == null || room.blocks().isEmpty()) {
            return metadata;
        }

        DeveloperRoomDefinition.Vec3i size = room.size();
        // The cleanup box comes from the declared size, with at least 4 for each half and for the
        // height. Size (13, 9, 13) gives halfX 6, halfZ 6 and height 9, a box of 13 by 10 by 13
        // blocks. A size of 5 still clears ±4, and Math.abs accepts negative sizes.
        int halfX = Math.max(4, Math.abs(size.x()) / 2);
        int halfZ = Math.max(4, Math.abs(size.z()) / 2);
        int height = Math.max(4, Math.abs(size.y()));
        // Both fallbacks sit one block above the origin, on the centre of the floor layer,
        // matching the fallback positions describeDeveloperRoom reports.
        BlockPos fallbackCampfirePos = new BlockPos(0, 1, 0);
        BlockPos fallbackChestPos = new BlockPos(0, 1, 0);
        AABB cleanupArea = AABB.encapsulatingFullBlocks(
                origin.offset(-halfX, 0, -halfZ),
                origin.offset(halfX, height, halfZ));

        if (!skipClear) {
            TowerRunManager.clearGenerationArea(level, cleanupArea, batch);
        }
        List<BlockPos> campfires = new ArrayList<>();
        List<BlockPos> chests = new ArrayList<>();
        List<BlockPos> cardForges = new ArrayList<>();
        List<BlockPos> enchantingTables = new ArrayList<>();
        // Every stored block is written, including entries that parse to air, so an unreadable
        // entry leaves its cell empty. Positions are recorded only for the room type that uses
        // them: a tower chest in a campfire room is placed but not reported.
        for (DeveloperRoomDefinition.RoomBlock block : room.blocks()) {
            BlockState state = stateFromRoomBlock(room, block);
            BlockPos pos = origin.offset(block.toBlockPos());
            TowerRunManager.setGeneratedBlock(level, pos, state, batch);
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.TOWER_CAMPFIRE.get())) campfires.add(pos);
            if (room.roomType() == DeveloperRoomType.CHEST && state.is(ModBlocks.TOWER_CHEST.get())) chests.add(pos);
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.CARD_FORGE.get())) cardForges.add(pos);
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.TOWER_ENCHANTING_TABLE.get())) enchantingTables.add(pos);
        }
        // A campfire room with no tower campfire gets a lit one at origin + (0, 1, 0). It is
        // written after the stored blocks, so it replaces whatever was there.
        if (room.roomType() == DeveloperRoomType.CAMPFIRE && campfires.isEmpty()) {
            BlockPos pos = origin.offset(fallbackCampfirePos);
            TowerRunManager.setGeneratedBlock(level, pos, ModBlocks.TOWER_CAMPFIRE.get().defaultBlockState().setValue(TowerCampfireBlock.LIT, true), batch);
            campfires.add(pos);
        }
        // Only built-in default campfire rooms get a missing forge or enchanting table. They go
        // two blocks east (x + 2) and west (x - 2) of the first campfire found, mirroring the
        // campfire circle layout.
        if (room.roomType() == DeveloperRoomType.CAMPFIRE && DeveloperDefaultData.isDefaultRoom(room) && cardForges.isEmpty() && !campfires.isEmpty()) {
            TowerRunManager.setGeneratedBlock(level, campfires.getFirst().offset(2, 0, 0), ModBlocks.CARD_FORGE.get().defaultBlockState(), batch);
        }
        if (room.roomType() == DeveloperRoomType.CAMPFIRE && DeveloperDefaultData.isDefaultRoom(room) && enchantingTables.isEmpty() && !campfires.isEmpty()) {
            TowerRunManager.setGeneratedBlock(level, campfires.getFirst().offset(-2, 0, 0), ModBlocks.TOWER_ENCHANTING_TABLE.get().defaultBlockState(), batch);
        }
        // A chest room with no tower chest gets a closed, south-facing chest at origin + (0, 1,
        // 0).
        if (room.roomType() == DeveloperRoomType.CHEST && chests.isEmpty()) {
            BlockPos pos = origin.offset(fallbackChestPos);
            TowerRunManager.setGeneratedBlock(level, pos, defaultTowerChestState(), batch);
            chests.add(pos);
        }

        // List.copyOf freezes the collected positions so later changes to the local lists cannot
        // reach the Placement.
        return new Placement(
                metadata.playerSpawn(),
                metadata.monsterSpawn(),
                metadata.merchantSpawns(),
                metadata.playerSpawnYaw(),
                metadata.monsterSpawnYaw(),
                metadata.triggerBox(),
                List.copyOf(campfires),
                List.copyOf(chests));
    }

    /** Resolves room metadata without placing blocks. */
    static Placement describeDeveloperRoom(BlockPos origin, DeveloperRoomDefinition room) {
        // Resolves again so this method also works when called on its own; a room that already has
        // blocks comes back unchanged.
        room = resolvedDeveloperRoom(room);
        if (room == null) {
            // Reached only if the substituted default is null: the player spawns at the origin's
            // bottom centre and nothing else is set.
            return new Placement(Vec3.atBottomCenterOf(origin), null, List.of(), 180.0F, 0.0F, null, List.of(), List.of());
        }

        // A trigger box needs a room type that requires one and both corners present; if either
        // corner is missing, triggerBox stays null.
        BlockPos triggerMin = room.requiresTriggerBox() && room.triggerMin() != null ? room.triggerMin().toBlockPos() : null;
        BlockPos triggerMax = room.requiresTriggerBox() && room.triggerMax() != null ? room.triggerMax().toBlockPos() : null;
        AABB triggerBox = triggerMin == null || triggerMax == null
                ? null
                : AABB.encapsulatingFullBlocks(origin.offset(triggerMin), origin.offset(triggerMax));
        // Parses each stored state the way generation does, without placing anything, so the
        // positions match what generateDeveloperRoom reports. Only campfires and chests are
        // tracked, because forges and tables are not part of Placement.
        List<BlockPos> campfires = new ArrayList<>();
        List<BlockPos> chests = new ArrayList<>();
        for (DeveloperRoomDefinition.RoomBlock block : room.blocks()) {
            BlockState state = stateFromRoomBlock(room, block);
            BlockPos pos = origin.offset(block.toBlockPos());
            if (room.roomType() == DeveloperRoomType.CAMPFIRE && state.is(ModBlocks.TOWER_CAMPFIRE.get())) campfires.add(pos);
            if (room.roomType() == DeveloperRoomType.CHEST && state.is(ModBlocks.TOWER_CHEST.get())) chests.add(pos);
        }
        // Same fallback positions as generation, origin + (0, 1, 0).
        if (room.roomType() == DeveloperRoomType.CAMPFIRE && campfires.isEmpty()) {
            campfires.add(origin.offset(0, 1, 0));
        }
        if (room.roomType() == DeveloperRoomType.CHEST && chests.isEmpty()) {
            chests.add(origin.offset(0, 1, 0));
        }

        // Merchant spawns are reported only for shop rooms; other types get an empty list even if
        // spawns are stored.
        List<Vec3> merchantSpawns = room.roomType() == DeveloperRoomType.SHOP
                ? room.merchantSpawns().stream()
                        .map(spawn -> Vec3.atBottomCenterOf(origin.offset(spawn.toBlockPos())))
                        .toList()
                : List.of();
        // playerSpawn is read with no null check, so every resolved room must supply one. A
        // missing monster yaw becomes 0.
        return new Placement(
                Vec3.atBottomCenterOf(origin.offset(room.playerSpawn().toBlockPos())),
                room.monsterSpawn() == null ? null : Vec3.atBottomCenterOf(origin.offset(room.monsterSpawn().toBlockPos())),
                merchantSpawns,
                room.playerSpawnYaw(),
                room.monsterSpawnYaw() == null ? 0.0F : room.monsterSpawnYaw(),
                triggerBox,
                List.copyOf(campfires),
                List.copyOf(chests));
    }

    /** Substitutes the built-in default room for a missing room or one without blocks. */
    static DeveloperRoomDefinition resolvedDeveloperRoom(DeveloperRoomDefinition room) {
        // A missing room becomes the default battle room.
        if (room == null) {
            return DeveloperDefaultData.defaultBattleRoom();
        }
        // Any room with at least one block is kept as is, whatever its type.
        if (!room.blocks().isEmpty()) {
            return room;
        }
        // Blockless rooms are swapped for the default of their own type, so a blockless lobby is
        // still generated as a lobby.
        if (room.roomType() == DeveloperRoomType.LOBBY) {
            return defaultLobbyRoom();
        }
        if (room.roomType() == DeveloperRoomType.START) {
            return defaultStartRoom();
        }
        if (room.roomType() == DeveloperRoomType.CHEST) {
            return defaultChestRoom();
        }
        if (room.roomType() == DeveloperRoomType.SHOP) {
            return DeveloperDefaultData.defaultShopRoom();
        }
        if (room.roomType() == DeveloperRoomType.CAMPFIRE) {
            return DeveloperDefaultData.defaultCampfireRoom();
        }
        // BATTLE and any other remaining type fall back to the battle default.
        return DeveloperDefaultData.defaultBattleRoom();
    }

    private static BlockPos centerBlockPos(BlockPos min, BlockPos max) {
        return BlockPos.containing((min.getX() + max.getX()) / 2.0, (min.getY() + max.getY()) / 2.0, (min.getZ() + max.getZ()) / 2.0);
    }

    /**
     * Builds the key-to-template table once at class load. Map.copyOf makes the table unmodifiable
     * and rejects null keys or values. The copy's iteration order is unspecified, which does not
     * matter because the table is only read by key.
     */
    private static Map<String, TowerRoomTemplate> createTemplates() {
        Map<String, TowerRoomTemplate> templates = new LinkedHashMap<>();
        put(templates, DEFAULT);
        put(templates, new TowerRoomTemplate("narrow_bridge", 12, 14, 8,
                Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                new BlockPos(0, 1, 9), new BlockPos(0, 1, -7), new BlockPos(-3, 1, 0), new BlockPos(4, 4, 5), Style.NARROW_BRIDGE));
        put(templates, new TowerRoomTemplate("cross_hall", 12, 12, 8,
                Blocks.STONE_BRICKS.defaultBlockState(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.POLISHED_DIORITE.defaultBlockState(),
                new BlockPos(0, 1, 8), new BlockPos(0, 1, -6), new BlockPos(-4, 1, -1), new BlockPos(5, 4, 4), Style.CROSS_HALL));
        put(templates, new TowerRoomTemplate("pillar_vault", 13, 13, 9,
                Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.DEEPSLATE_TILES.defaultBlockState(),
                new BlockPos(0, 1, 9), new BlockPos(0, 1, -6), new BlockPos(-4, 1, -1), new BlockPos(5, 4, 5), Style.PILLAR_VAULT));
        put(templates, new TowerRoomTemplate("boss_sanctum", 15, 16, 10,
                Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(),
                new BlockPos(0, 1, 11), new BlockPos(0, 1, -8), new BlockPos(-5, 1, 0), new BlockPos(6, 5, 6), Style.BOSS_SANCTUM));
        // Null trigger offsets give this room no floor marker and no trigger box. Its monster
        // offset is not reported, because generate returns null for this style.
        put(templates, new TowerRoomTemplate("campfire_circle", 8, 8, 7,
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.STONE_BRICKS.defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                new BlockPos(0, 1, 5), new BlockPos(0, 1, 0), null, null, Style.CAMPFIRE_CIRCLE));
        return Map.copyOf(templates);
    }

    /**
     * Registers each template under its own key; a later template with the same key replaces the
     * earlier one.
     */
    private static void put(Map<String, TowerRoomTemplate> templates, TowerRoomTemplate template) {
        templates.put(template.key, template);
    }

    /**
     * Writes every position in the box, not just the surface. Interior cells get air, so the shell
     * empties the room even when skipClear is true.
     */
    private void buildShell(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        BlockPos min = origin.offset(-halfX, 0, -halfZ);
        BlockPos max = origin.offset(halfX, height, halfZ);
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    // Floor is checked first, then ceiling, then wall. The edges where floor or
                    // ceiling meet a wall take the floor or ceiling state, so walls span only
                    // heights 1 to height - 1.
                    boolean floorLayer = y == min.getY();
                    boolean ceilingLayer = y == max.getY();
                    boolean wallLayer = x == min.getX() || x == max.getX() || z == min.getZ() || z == max.getZ();
                    BlockState state = Blocks.AIR.defaultBlockState();
                    if (floorLayer) {
                        state = floor;
                    } else if (ceilingLayer) {
                        state = ceiling;
                    } else if (wallLayer) {
                        state = wall;
                    }
                    TowerRunManager.setGeneratedBlock(level, new BlockPos(x, y, z), state, batch);
                }
            }
        }
    }

    /**
     * The marker is painted first and the style props second, and later writes win. A prop on the
     * floor therefore replaces a marker lantern at the same spot: STONE_ARENA's centre fill, for
     * example, covers any marker with x and z between -2 and 2.
     */
    private void decorate(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        paintTriggerMarker(level, origin, batch);
        // Every Style constant has a case here, so there is no default branch.
        switch (style) {
            case STONE_ARENA -> decorateStoneArena(level, origin, batch);
            case NARROW_BRIDGE -> decorateNarrowBridge(level, origin, batch);
            case CROSS_HALL -> decorateCrossHall(level, origin, batch);
            case PILLAR_VAULT -> decoratePillarVault(level, origin, batch);
            case BOSS_SANCTUM -> decorateBossSanctum(level, origin, batch);
            case CAMPFIRE_CIRCLE -> decorateCampfireCircle(level, origin, batch);
        }
    }

    private void collectShellBlocks(List<DeveloperRoomDefinition.RoomBlock> blocks) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int y = 0; y <= height; y++) {
                for (int z = -halfZ; z <= halfZ; z++) {
                    boolean floorLayer = y == 0;
                    boolean ceilingLayer = y == height;
                    boolean wallLayer = x == -halfX || x == halfX || z == -halfZ || z == halfZ;
                    BlockState state = Blocks.AIR.defaultBlockState();
                    if (floorLayer) {
                        state = floor;
                    } else if (ceilingLayer) {
                        state = ceiling;
                    } else if (wallLayer) {
                        state = wall;
                    }
                    if (!state.isAir()) {
                        addRoomBlock(blocks, x, y, z, state);
                    }
                }
            }
        }
    }

    private void collectDecorationBlocks(List<DeveloperRoomDefinition.RoomBlock> blocks) {
        collectTriggerMarker(blocks);
        switch (style) {
            case STONE_ARENA -> {
                for (int x : ListConstants.CORNER_OFFSETS) {
                    for (int z : new int[]{-6, 6}) {
                        addPillar(blocks, x, z, 1, 4, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                    }
                }
                addFill(blocks, -2, 0, -2, 2, 0, 2, Blocks.POLISHED_ANDESITE.defaultBlockState());
                addRoomBlock(blocks, 0, 0, 0, Blocks.SEA_LANTERN.defaultBlockState());
            }
            case NARROW_BRIDGE -> {
                BlockState darkFloor = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                for (int x = -halfX + 1; x <= halfX - 1; x++) {
                    for (int z = -halfZ + 1; z <= halfZ - 1; z++) {
                        if (Math.abs(x) > 4 && z > -9 && z < 9) addRoomBlock(blocks, x, 0, z, darkFloor);
                    }
                }
                for (int z = -8; z <= 8; z++) {
                    addRoomBlock(blocks, -5, 1, z, Blocks.IRON_BARS.defaultBlockState());
                    addRoomBlock(blocks, 5, 1, z, Blocks.IRON_BARS.defaultBlockState());
                }
                addFill(blocks, -2, 0, -1, 2, 0, 1, Blocks.CHISELED_DEEPSLATE.defaultBlockState());
            }
            case CROSS_HALL -> {
                BlockState path = Blocks.POLISHED_DIORITE.defaultBlockState();
                for (int i = -halfX + 2; i <= halfX - 2; i++) {
                    addRoomBlock(blocks, i, 0, 0, path);
                    addRoomBlock(blocks, 0, 0, i, path);
                }
                for (int x : new int[]{-8, 8}) {
                    for (int z : new int[]{-8, 8}) addPillar(blocks, x, z, 1, 3, Blocks.MOSSY_STONE_BRICKS.defaultBlockState());
                }
            }
            case PILLAR_VAULT -> {
                for (int x : new int[]{-7, 7}) {
                    for (int z : new int[]{-7, 0, 7}) {
                        addPillar(blocks, x, z, 1, 5, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                        addRoomBlock(blocks, x, 6, z, Blocks.SEA_LANTERN.defaultBlockState());
                    }
                }
                addFill(blocks, -3, 0, -3, 3, 0, 3, Blocks.DEEPSLATE_TILES.defaultBlockState());
            }
            case BOSS_SANCTUM -> {
                for (int x : new int[]{-10, 10}) {
                    for (int z : new int[]{-10, 10}) {
                        addPillar(blocks, x, z, 1, 7, Blocks.OBSIDIAN.defaultBlockState());
                        addRoomBlock(blocks, x, 8, z, Blocks.SEA_LANTERN.defaultBlockState());
                    }
                }
                addFill(blocks, -4, 0, -4, 4, 0, 4, Blocks.CHISELED_DEEPSLATE.defaultBlockState());
                addRoomBlock(blocks, 0, 0, 0, Blocks.REDSTONE_BLOCK.defaultBlockState());
            }
            case CAMPFIRE_CIRCLE -> {
                addFill(blocks, -4, 0, -4, 4, 0, 4, Blocks.SMOOTH_STONE.defaultBlockState());
                for (int x : new int[]{-6, 6}) {
                    for (int z : new int[]{-6, 6}) addPillar(blocks, x, z, 1, 3, Blocks.STONE_BRICKS.defaultBlockState());
                }
                addRoomBlock(blocks, 0, 1, 0, ModBlocks.TOWER_CAMPFIRE.get().defaultBlockState().setValue(TowerCampfireBlock.LIT, true));
                addRoomBlock(blocks, -2, 1, 0, ModBlocks.TOWER_ENCHANTING_TABLE.get().defaultBlockState());
                addRoomBlock(blocks, 2, 1, 0, ModBlocks.CARD_FORGE.get().defaultBlockState());
            }
        }
    }

    private void collectTriggerMarker(List<DeveloperRoomDefinition.RoomBlock> blocks) {
        if (triggerMinOffset == null || triggerMaxOffset == null) {
            return;
        }
        for (int x = triggerMinOffset.getX(); x <= triggerMaxOffset.getX() - 1; x++) {
            for (int z = triggerMinOffset.getZ(); z <= triggerMaxOffset.getZ() - 1; z++) {
                if ((x + z) % 3 == 0) {
                    addRoomBlock(blocks, x, 0, z, Blocks.SEA_LANTERN.defaultBlockState());
                }
            }
        }
    }

    private static void addPillar(List<DeveloperRoomDefinition.RoomBlock> blocks, int x, int z, int minY, int maxY, BlockState state) {
        for (int y = minY; y <= maxY; y++) {
            addRoomBlock(blocks, x, y, z, state);
        }
    }

    private static void addFill(List<DeveloperRoomDefinition.RoomBlock> blocks, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    addRoomBlock(blocks, x, y, z, state);
                }
            }
        }
    }

    /**
     * Builds one 13 by 13 floor layer at y 0, with x and z from -6 to 6. The 48 rim cells, where
     * |x| or |z| is 6, are deepslate bricks; the 121 inner cells are smooth stone.
     */
    private static List<DeveloperRoomDefinition.RoomBlock> defaultHallBlocks() {
        List<DeveloperRoomDefinition.RoomBlock> blocks = new ArrayList<>();
        BlockState floor = Blocks.SMOOTH_STONE.defaultBlockState();
        BlockState rail = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                addRoomBlock(blocks, x, 0, z, Math.abs(x) == 6 || Math.abs(z) == 6 ? rail : floor);
            }
        }
        return blocks;
    }

    /**
     * Records a block as its registry id plus a property map; null and air states are skipped, so
     * the list holds only non-air blocks.
     */
    private static void addRoomBlock(List<DeveloperRoomDefinition.RoomBlock> blocks, int x, int y, int z, BlockState state) {
        if (state == null || state.isAir()) {
            return;
        }
        // Removing any entry at the same coordinates first keeps one entry per cell and lets the
        // last write win, as world writes do; each add scans the whole list.
        blocks.removeIf(block -> block.x() == x && block.y() == y && block.z() == z);
        blocks.add(new DeveloperRoomDefinition.RoomBlock(x, y, z, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), serializeProperties(state)));
    }

    /**
     * Stores each property's name and value name, in the order the state lists its properties.
     */
    private static Map<String, String> serializeProperties(BlockState state) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Property<?> property : state.getProperties()) {
            values.put(property.getName(), propertyValueName(state, property));
        }
        return values;
    }

    /**
     * Binds the property's value type T so getName accepts the value read from the state; with a
     * wildcard Property<?> the two would not type-check together.
     */
    private static <T extends Comparable<T>> String propertyValueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static String defaultDisplayNameKey(String key) {
        return "debug.moonspire.default_name.room." + key;
    }

    /**
     * Places four polished blackstone brick pillars at x ±8 and z ±6, each 4 blocks tall (y 1 to
     * 4), then a 5 by 5 polished andesite patch in the floor centre, then a sea lantern at the
     * very centre. The lantern must come after the fill, or the fill would replace it.
     */
    private void decorateStoneArena(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        for (int x : ListConstants.CORNER_OFFSETS) {
            for (int z : new int[]{-6, 6}) {
                pillar(level, origin, x, z, 1, 4, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), batch);
            }
        }
        fill(level, origin, -2, 0, -2, 2, 0, 2, Blocks.POLISHED_ANDESITE.defaultBlockState(), batch);
        set(level, origin, 0, 0, 0, Blocks.SEA_LANTERN.defaultBlockState(), batch);
    }

    /**
     * halfX 12 and halfZ 14 give an interior of x -11 to 11 and z -13 to 13. The test |x| > 4 and
     * -9 < z < 9 darkens two floor strips, x 5 to 11 on each side for z -8 to 8, leaving a central
     * path 9 blocks wide. Iron bar rails along x ±5 at y 1 mark the path edges, and a 5 by 3
     * chiseled deepslate plate sits in the middle.
     */
    private void decorateNarrowBridge(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        BlockState darkFloor = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        for (int x = -halfX + 1; x <= halfX - 1; x++) {
            for (int z = -halfZ + 1; z <= halfZ - 1; z++) {
                if (Math.abs(x) > 4 && z > -9 && z < 9) {
                    set(level, origin, x, 0, z, darkFloor, batch);
                }
            }
        }
        for (int z = -8; z <= 8; z++) {
            set(level, origin, -5, 1, z, Blocks.IRON_BARS.defaultBlockState(), batch);
            set(level, origin, 5, 1, z, Blocks.IRON_BARS.defaultBlockState(), batch);
        }
        fill(level, origin, -2, 0, -1, 2, 0, 1, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), batch);
    }

    /**
     * The path runs from -halfX + 2 to halfX - 2 on both axes, here -10 to 10. The z arm also uses
     * halfX, which fits only while cross_hall's halfX and halfZ are both 12. Four mossy stone
     * brick pillars stand at (±8, ±8), y 1 to 3.
     */
    private void decorateCrossHall(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        BlockState path = Blocks.POLISHED_DIORITE.defaultBlockState();
        for (int i = -halfX + 2; i <= halfX - 2; i++) {
            set(level, origin, i, 0, 0, path, batch);
            set(level, origin, 0, 0, i, path, batch);
        }
        for (int x : new int[]{-8, 8}) {
            for (int z : new int[]{-8, 8}) {
                pillar(level, origin, x, z, 1, 3, Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), batch);
            }
        }
    }

    /**
     * Six deepslate pillars at x ±7 and z -7, 0 and 7 rise from y 1 to 5, each topped by a sea
     * lantern at y 6, below pillar_vault's ceiling at y 9. A 7 by 7 deepslate tile patch covers
     * the floor centre.
     */
    private void decoratePillarVault(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        for (int x : new int[]{-7, 7}) {
            for (int z : new int[]{-7, 0, 7}) {
                pillar(level, origin, x, z, 1, 5, Blocks.POLISHED_DEEPSLATE.defaultBlockState(), batch);
                set(level, origin, x, 6, z, Blocks.SEA_LANTERN.defaultBlockState(), batch);
            }
        }
        fill(level, origin, -3, 0, -3, 3, 0, 3, Blocks.DEEPSLATE_TILES.defaultBlockState(), batch);
    }

    /**
     * Four obsidian pillars at (±10, ±10) reach y 7, with lanterns at y 8, two blocks below
     * boss_sanctum's ceiling at 10. A 9 by 9 chiseled deepslate patch has a redstone block at its
     * centre, placed after the fill so it stays.
     */
    private void decorateBossSanctum(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        for (int x : new int[]{-10, 10}) {
            for (int z : new int[]{-10, 10}) {
                pillar(level, origin, x, z, 1, 7, Blocks.OBSIDIAN.defaultBlockState(), batch);
                set(level, origin, x, 8, z, Blocks.SEA_LANTERN.defaultBlockState(), batch);
            }
        }
        fill(level, origin, -4, 0, -4, 4, 0, 4, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), batch);
        set(level, origin, 0, 0, 0, Blocks.REDSTONE_BLOCK.defaultBlockState(), batch);
    }

    /**
     * The lit tower campfire sits at (0, 1, 0), the position Placement reports for this style. The
     * enchanting table is two blocks west and the card forge two blocks east. The pillars at (±6,
     * ±6) stand two blocks inside the walls at ±8.
     */
    private void decorateCampfireCircle(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        fill(level, origin, -4, 0, -4, 4, 0, 4, Blocks.SMOOTH_STONE.defaultBlockState(), batch);
        for (int x : new int[]{-6, 6}) {
            for (int z : new int[]{-6, 6}) pillar(level, origin, x, z, 1, 3, Blocks.STONE_BRICKS.defaultBlockState(), batch);
        }
        set(level, origin, 0, 1, 0, ModBlocks.TOWER_CAMPFIRE.get().defaultBlockState().setValue(TowerCampfireBlock.LIT, true), batch);
        set(level, origin, -2, 1, 0, ModBlocks.TOWER_ENCHANTING_TABLE.get().defaultBlockState(), batch);
        set(level, origin, 2, 1, 0, ModBlocks.CARD_FORGE.get().defaultBlockState(), batch);
    }

    /**
     * Sets lanterns in the floor (y 0) across the trigger's x and z span, stopping one short of
     * each max offset, wherever x + z is divisible by 3. Java's % keeps the sign, but -3 % 3 is
     * still 0, so negative sums such as x -2, z -1 also match. For DEFAULT, x runs from -3 to 3
     * and z from -1 to 3.
     */
    private void paintTriggerMarker(ServerLevel level, BlockPos origin, TowerRunManager.BlockBatchUpdate batch) {
        if (triggerMinOffset == null || triggerMaxOffset == null) {
            return;
        }
        for (int x = triggerMinOffset.getX(); x <= triggerMaxOffset.getX() - 1; x++) {
            for (int z = triggerMinOffset.getZ(); z <= triggerMaxOffset.getZ() - 1; z++) {
                if ((x + z) % 3 == 0) {
                    set(level, origin, x, 0, z, Blocks.SEA_LANTERN.defaultBlockState(), batch);
                }
            }
        }
    }

    /**
     * Stacks one state from minY to maxY, both included, in a single column relative to origin.
     */
    private static void pillar(ServerLevel level, BlockPos origin, int x, int z, int minY, int maxY, BlockState state, TowerRunManager.BlockBatchUpdate batch) {
        for (int y = minY; y <= maxY; y++) {
            set(level, origin, x, y, z, state, batch);
        }
    }

    /**
     * Fills the box with both bounds included; x and z from -2 to 2 on a single y gives 25 blocks.
     */
    private static void fill(ServerLevel level, BlockPos origin, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state, TowerRunManager.BlockBatchUpdate batch) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    set(level, origin, x, y, z, state, batch);
                }
            }
        }
    }

    /**
     * Converts relative offsets to world positions; every template write passes through here into
     * the batch.
     */
    private static void set(ServerLevel level, BlockPos origin, int x, int y, int z, BlockState state, TowerRunManager.BlockBatchUpdate batch) {
        TowerRunManager.setGeneratedBlock(level, origin.offset(x, y, z), state, batch);
    }

    /**
     * Turns a stored room block into a BlockState and does not throw on bad data. A null room, an
     * unknown block id, or an id that ResourceLocation.parse rejects all yield air. Property names
     * or values the block does not accept are skipped, and the remaining properties still apply.
     */
    static BlockState stateFromRoomBlock(DeveloperRoomDefinition room, DeveloperRoomDefinition.RoomBlock roomBlock) {
        try {
            ParsedState parsedState = parseStateString(room == null ? "" : room.stateString(roomBlock));
            ResourceLocation id = ResourceLocation.parse(parsedState.blockId());
            // Checking containsKey first makes an unknown id become air.
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : Blocks.AIR;
            BlockState state = block.defaultBlockState();
            for (Map.Entry<String, String> entry : parsedState.properties().entrySet()) {
                state = setProperty(state, entry.getKey(), entry.getValue());
            }
            return state;
        } catch (RuntimeException ignored) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * Splits an id with an optional bracketed key=value list. For example,
     * "minecraft:oak_stairs[facing=east,half=top]" gives id minecraft:oak_stairs with facing
     * mapped to east and half to top. "minecraft:stone", or a string whose bracket does not close
     * at the end, is returned whole as the id. A blank string becomes minecraft:air.
     */
    private static ParsedState parseStateString(String stateString) {
        if (stateString == null || stateString.isBlank()) {
            return new ParsedState("minecraft:air", Map.of());
        }
        String trimmed = stateString.trim();
        int bracket = trimmed.indexOf('[');
        if (bracket < 0 || !trimmed.endsWith("]")) {
            return new ParsedState(trimmed, Map.of());
        }
        String blockId = trimmed.substring(0, bracket);
        String propertyText = trimmed.substring(bracket + 1, trimmed.length() - 1);
        Map<String, String> properties = new LinkedHashMap<>();
        if (!propertyText.isBlank()) {
            // Parts are split on commas with no trimming. A part counts only if it has text on
            // both sides of its first '=', so "facing=" and "=east" are dropped, and a repeated
            // key keeps its last value.
            for (String part : propertyText.split(",")) {
                int separator = part.indexOf('=');
                if (separator > 0 && separator < part.length() - 1) {
                    properties.put(part.substring(0, separator), part.substring(separator + 1));
                }
            }
        }
        return new ParsedState(blockId, properties);
    }

    /**
     * A property name the block does not define leaves the state unchanged.
     */
    private static BlockState setProperty(BlockState state, String name, String value) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        return property == null ? state : setProperty(state, property, value);
    }

    /**
     * getValue parses the text; a value it cannot parse leaves the state unchanged instead of
     * throwing.
     */
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(propertyValue -> state.setValue(property, propertyValue)).orElse(state);
    }

    /**
     * A closed chest facing south, used by both fallback chest paths.
     */
    static BlockState defaultTowerChestState() {
        return ModBlocks.TOWER_CHEST.get().defaultBlockState()
                .setValue(TowerChestBlock.OPEN, false)
                .setValue(TowerChestBlock.FACING, Direction.SOUTH);
    }

    /**
     * Result of parseStateString; the block id is not yet checked against the registry.
     */
    private record ParsedState(String blockId, Map<String, String> properties) {
    }

    /** Spawn points, trigger box, and campfire and chest positions of a placed room. */
    record Placement(Vec3 playerSpawn, Vec3 monsterSpawn, List<Vec3> merchantSpawns, float playerSpawnYaw, float monsterSpawnYaw,
                     AABB triggerBox, List<BlockPos> campfirePositions, List<BlockPos> chestPositions) {
        /**
         * Null lists become empty, and all three are copied into unmodifiable lists, so callers
         * cannot change a Placement later. List.copyOf throws on null elements. monsterSpawn and
         * triggerBox may stay null.
         */
        Placement {
            merchantSpawns = List.copyOf(merchantSpawns == null ? List.of() : merchantSpawns);
            campfirePositions = List.copyOf(campfirePositions == null ? List.of() : campfirePositions);
            chestPositions = List.copyOf(chestPositions == null ? List.of() : chestPositions);
        }
    }

    /** Decoration themes of the built-in templates. */
    private enum Style {
        /**
         * In generate, only CAMPFIRE_CIRCLE changes the Placement: it has no monster spawn and one
         * campfire position.
         */
        STONE_ARENA,
        NARROW_BRIDGE,
        CROSS_HALL,
        PILLAR_VAULT,
        BOSS_SANCTUM,
        CAMPFIRE_CIRCLE
    }

    private static final class ListConstants {
        /**
         * Pillar x offsets shared by decorateStoneArena, paired there with z ±6.
         */
        private static final int[] CORNER_OFFSETS = new int[]{-8, 8};
    }
}
