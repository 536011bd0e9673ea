package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.registry.ModAttachments;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Reads and writes the developer data file and its assets (DeveloperPaths), and answers the tower
 * run's lookups from the data last loaded or saved. Server and client of one game share the cache.
 */
public final class DeveloperDataManager {
    /**
     * Replaced whole on reload and save, never changed in place, so a reader on another thread sees
     * either the old or the new data.
     */
    private static volatile DeveloperData cached;

    private DeveloperDataManager() {
    }

    /**
     * A copy of the current data that the caller may change and then pass to save.
     */
    public static DeveloperData load() {
        return DeveloperData.copyOf(cachedOrLoad(), false);
    }

    /**
     * The shared current data, read from disk on first use. Callers must not change it.
     */
    public static DeveloperData cachedOrLoad() {
        DeveloperData data = cached;
        if (data == null) {
            data = readFromDisk();
            cached = data;
        }
        return data;
    }

    /**
     * Reads the file again, taking up edits made to it outside the game.
     */
    public static void reload() {
        cached = readFromDisk();
    }

    /**
     * Cleans the data in place as a save does, writes it, and makes what was written the current
     * data. The data is stored in its plain form, so built-in rooms go back to their defaults.
     */
    public static void save(DeveloperData data) throws IOException {
        sanitizeDataForSaveTest(data);
        String json = data.toJson();
        Path file = DeveloperPaths.dataFile();
        Files.createDirectories(file.getParent());
        // Written beside the file and moved over it, so a failed write leaves the old file whole.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        cached = DeveloperData.fromJson(json);
    }

    /**
     * Writes the uploaded assets into their folders first, replacing files of the same name, so the
     * saved data never names an image that is not there. Invalid assets are skipped.
     */
    public static void save(DeveloperData data, List<DeveloperAsset> assets) throws IOException {
        for (DeveloperAsset asset : assets == null ? List.<DeveloperAsset>of() : assets) {
            if (asset == null || !asset.valid()) {
                continue;
            }
            Path target = asset.targetPath();
            Files.createDirectories(target.getParent());
            Files.write(target, asset.bytes());
        }
        save(data);
    }

    /**
     * The cleanup save applies before writing: missing built-ins added, legacy ids migrated,
     * duplicates and blank entries dropped. Edited or forked rooms keep their settings.
     */
    public static void sanitizeDataForSaveTest(DeveloperData data) {
        if (data != null) {
            data.ensureDefaults();
        }
    }

    /**
     * The image files the data names that exist on disk: card art, card faces, material icons and
     * character images, each file once, at most DeveloperAsset.MAX_ASSETS.
     */
    public static List<DeveloperAsset> currentAssets(DeveloperData data) {
        if (data == null) {
            return List.of();
        }
        Map<String, DeveloperAsset> assets = new LinkedHashMap<>();
        for (DeveloperCardDefinition card : data.cards) {
            addAsset(assets, DeveloperAsset.Kind.CARD_ART, card.artPath());
        }
        for (DeveloperCardFace face : data.cardFaces) {
            addAsset(assets, DeveloperAsset.Kind.CARD_FACE, face.imagePath());
        }
        for (DeveloperMaterialDefinition material : data.materials) {
            addAsset(assets, DeveloperAsset.Kind.MATERIAL_ICON, material.iconPath());
        }
        for (DeveloperCharacterDefinition character : data.characters) {
            addAsset(assets, DeveloperAsset.Kind.CHARACTER_IMAGE, character.iconPath());
            addAsset(assets, DeveloperAsset.Kind.CHARACTER_IMAGE, character.portraitPath());
        }
        return List.copyOf(assets.values());
    }

    /**
     * The SHA-256 of the asset's bytes in hex; a client that reports the same fingerprint for an
     * asset key is not sent that asset again.
     */
    public static String assetFingerprint(DeveloperAsset asset) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(asset.bytes()));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is missing from this Java runtime", exception);
        }
    }

    /**
     * Brings the cards of every online player in line with the current data: a card whose
     * definition is gone is removed, one whose definition changed is minted again under the same
     * instance id with its enchantments. Returns the players whose cards changed, for the caller to
     * resend.
     */
    public static List<ServerPlayer> cleanupOnlinePlayerCards(MinecraftServer server) {
        List<ServerPlayer> changed = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS).copy();
            boolean playerChanged = false;
            for (CardInstance card : cards.collection()) {
                Optional<DeveloperCardDefinition> definition = MoonSpireCardRegistry.card(card.cardId());
                if (definition.isEmpty()) {
                    playerChanged |= cards.removeCard(card.id());
                    continue;
                }
                CardInstance current = CardInstance.of(card.id(), definition.get(), card.enchantments());
                if (!current.equals(card)) {
                    playerChanged |= cards.replaceCard(current);
                }
            }
            if (playerChanged) {
                player.setData(ModAttachments.PLAYER_CARDS, cards);
                changed.add(player);
            }
        }
        return changed;
    }

    /**
     * Legacy ids find the room they were renamed to.
     */
    public static Optional<DeveloperRoomDefinition> room(String id) {
        String roomId = DeveloperDefaultData.migrateRoomId(id);
        return cachedOrLoad().rooms.stream().filter(room -> room.id().equals(roomId)).findFirst();
    }

    public static String lobbyRoomId() {
        return cachedOrLoad().lobbyRoomId;
    }

    /**
     * The rooms of the type a route node may become. The node's own allowed ids restrict them;
     * without any, the tower layer's rule for the type does; without that either, every room of
     * the type is a candidate.
     */
    public static List<DeveloperRoomDefinition> candidateRooms(DeveloperTowerDefinition tower, DeveloperRoomType type,
                                                               int layer, List<String> allowedRoomIds) {
        DeveloperTowerDefinition source = tower == null ? activeTowerDefinition() : tower;
        List<String> allowed = allowedRoomIds == null || allowedRoomIds.isEmpty()
                ? source.layerRule(layer).ruleFor(type).allowedRoomIds()
                : allowedRoomIds;
        return cachedOrLoad().rooms.stream()
                .filter(room -> room.roomType() == type)
                .filter(room -> allowed.isEmpty() || allowed.contains(room.id()))
                .toList();
    }

    public static Optional<DeveloperMonsterPoolDefinition> monsterPool(String id) {
        String poolId = DeveloperDefaultData.migrateMonsterPoolId(id);
        return cachedOrLoad().monsterPools.stream().filter(pool -> pool.id().equals(poolId)).findFirst();
    }

    public static Optional<DeveloperMonsterDefinition> monsterDefinition(String entityTypeId) {
        String id = entityTypeId == null ? "" : entityTypeId.trim().toLowerCase(Locale.ROOT);
        return cachedOrLoad().monsters.stream().filter(monster -> monster.entityTypeId().equals(id)).findFirst();
    }

    public static DeveloperTowerDefinition activeTowerDefinition() {
        return cachedOrLoad().activeTower();
    }

    public static Optional<MonsterGroupCapacityError> activeTowerMonsterGroupCapacityError(ServerLevel level) {
        DeveloperData data = cachedOrLoad();
        return monsterGroupCapacityError(data, data.activeTower(), level);
    }

    /**
     * Checks every tower of the data in order and reports the first step that can run out of
     * monster groups.
     */
    public static Optional<MonsterGroupCapacityError> firstMonsterGroupCapacityError(DeveloperData data, ServerLevel level) {
        if (data == null || data.towers == null) {
            return Optional.empty();
        }
        for (DeveloperTowerDefinition tower : data.towers) {
            Optional<MonsterGroupCapacityError> error = monsterGroupCapacityError(data, tower, level);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    public static List<DeveloperCharacterDefinition> characterDefinitions() {
        return List.copyOf(cachedOrLoad().characters);
    }

    public static Optional<DeveloperCharacterDefinition> characterDefinition(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        String characterId = id.trim().toLowerCase(Locale.ROOT);
        return cachedOrLoad().characters.stream().filter(character -> character.id().equals(characterId)).findFirst();
    }

    /**
     * The data's adventurer, or the built-in one with the active tower's health when the data has
     * none.
     */
    public static DeveloperCharacterDefinition defaultCharacterDefinition() {
        return characterDefinition(DeveloperCharacterDefinition.DEFAULT_ID)
                .orElseGet(() -> DeveloperDefaultData.defaultCharacter(activeTowerDefinition().maxHealth()));
    }

    /**
     * A fresh card instance for each id, repeats included, so five strike ids give five strikes.
     * Ids that name no card are dropped.
     */
    public static List<CardInstance> cardsByIds(List<String> ids) {
        List<CardInstance> cards = new ArrayList<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            MoonSpireCardRegistry.cardInstance(id).ifPresent(cards::add);
        }
        return cards;
    }

    /**
     * Like cardsByIds, but each card once and at most limit cards.
     */
    public static List<CardInstance> uniqueCardsByIds(List<String> ids, int limit) {
        Set<String> unique = new LinkedHashSet<>();
        for (String id : ids == null ? List.<String>of() : ids) {
            String registered = MoonSpireCardRegistry.registeredDeveloperId(id);
            if (!registered.isBlank()) {
                unique.add(registered);
            }
        }
        List<CardInstance> cards = new ArrayList<>();
        for (String id : unique) {
            if (cards.size() >= limit) {
                break;
            }
            MoonSpireCardRegistry.cardInstance(id).ifPresent(cards::add);
        }
        return cards;
    }

    /**
     * A missing or broken file gives the built-in data; nothing is written back, so the broken
     * file stays for the developer to repair.
     */
    private static DeveloperData readFromDisk() {
        Path file = DeveloperPaths.dataFile();
        if (!Files.isRegularFile(file)) {
            return DeveloperData.empty();
        }
        try {
            return DeveloperData.fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to read Moon Spire developer data {}; using the built-in data.", file, exception);
            return DeveloperData.empty();
        }
    }

    private static void addAsset(Map<String, DeveloperAsset> assets, DeveloperAsset.Kind kind, String path) {
        String fileName = DeveloperAsset.cleanFileName(path);
        String key = DeveloperAsset.key(kind, fileName);
        if (fileName.isBlank() || assets.containsKey(key) || assets.size() >= DeveloperAsset.MAX_ASSETS) {
            return;
        }
        try {
            DeveloperAsset asset = new DeveloperAsset(kind, fileName, new byte[0]);
            Path source = asset.targetPath();
            if (Files.isRegularFile(source)) {
                DeveloperAsset loaded = new DeveloperAsset(kind, fileName, Files.readAllBytes(source));
                if (loaded.valid()) {
                    assets.put(key, loaded);
                }
            }
        } catch (IOException exception) {
            MoonSpire.LOGGER.warn("Failed to read Moon Spire developer asset {}.", key, exception);
        }
    }

    /**
     * A run never meets the same monster group of a room twice, so every step where a battle can
     * happen needs a group its candidate rooms have not used yet. Walking the tower's steps in
     * order, a step's demand is the number of battle steps so far (itself included) whose rooms
     * all lie among its own candidates, and its supply the usable groups of those candidates. A
     * step with no candidate room falls back to the default battle room and is not checked.
     */
    private static Optional<MonsterGroupCapacityError> monsterGroupCapacityError(DeveloperData data, DeveloperTowerDefinition tower,
                                                                                 ServerLevel level) {
        if (tower == null) {
            return Optional.empty();
        }
        List<Set<String>> battleSteps = new ArrayList<>();
        for (int layer = 1; layer <= tower.layerCount(); layer++) {
            DeveloperTowerLayerRule layerRule = tower.layerRule(layer);
            for (int step = 1; step <= layerRule.roomCount(); step++) {
                DeveloperTowerLayerRule.StepRule stepRule = layerRule.stepRule(step);
                DeveloperRoomType fixed = stepRule.fixedType();
                boolean battlePossible = fixed == null
                        ? stepRule.ruleFor(DeveloperRoomType.BATTLE).enabled()
                        : fixed == DeveloperRoomType.BATTLE;
                if (!battlePossible) {
                    continue;
                }
                List<String> allowed = stepRule.ruleFor(DeveloperRoomType.BATTLE).allowedRoomIds();
                if (allowed.isEmpty()) {
                    allowed = layerRule.ruleFor(DeveloperRoomType.BATTLE).allowedRoomIds();
                }
                // Each candidate counts as room id plus pool id, because a room without a pool of
                // its own draws from the layer's default pool.
                Map<String, Integer> candidates = new LinkedHashMap<>();
                List<String> roomIds = new ArrayList<>();
                for (DeveloperRoomDefinition room : data.rooms) {
                    if (room == null || room.roomType() != DeveloperRoomType.BATTLE
                            || !allowed.isEmpty() && !allowed.contains(room.id())) {
                        continue;
                    }
                    String poolId = room.monsterPoolId().isBlank()
                            ? DeveloperDefaultData.defaultMonsterPoolIdForLayer(layer, tower.layerCount())
                            : DeveloperDefaultData.migrateMonsterPoolId(room.monsterPoolId());
                    candidates.put(room.id() + "\u0000" + poolId, usableGroupCount(data, poolId, level));
                    roomIds.add(room.id());
                }
                if (candidates.isEmpty()) {
                    continue;
                }
                battleSteps.add(candidates.keySet());
                int required = (int) battleSteps.stream().filter(candidates.keySet()::containsAll).count();
                int available = candidates.values().stream().mapToInt(Integer::intValue).sum();
                if (required > available) {
                    return Optional.of(new MonsterGroupCapacityError(layer, step, required, String.join(", ", roomIds), available));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Groups a battle can draw: a positive weight and at least one entity id that makes a mob.
     * Without a level the ids are only looked up in the registry.
     */
    private static int usableGroupCount(DeveloperData data, String poolId, ServerLevel level) {
        DeveloperMonsterPoolDefinition pool = data.monsterPools.stream()
                .filter(candidate -> candidate != null && candidate.id().equals(poolId))
                .findFirst()
                .orElse(null);
        if (pool == null) {
            return 0;
        }
        return (int) pool.groups().stream()
                .filter(group -> group.weight() > 0 && group.entityTypeIds().stream().anyMatch(id -> makesMob(id, level)))
                .count();
    }

    private static boolean makesMob(String entityTypeId, ServerLevel level) {
        try {
            ResourceLocation key = ResourceLocation.parse(entityTypeId);
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                return false;
            }
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
            return level == null || type.create(level) instanceof Mob;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A battle step of the tower at layer and step needs requiredGroups distinct monster groups,
     * but its candidate rooms (roomId, comma-separated when several) only have availableGroups.
     */
    public record MonsterGroupCapacityError(int layer, int step, int requiredGroups, String roomId, int availableGroups) {
        public MonsterGroupCapacityError {
            roomId = roomId == null ? "" : roomId;
        }
    }
}
