package com.talrilia.moonspire.developer;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The whole developer-editable data set, stored as one JSON document. Callers read and change the
 * public fields directly and save through DeveloperDataManager.
 *
 * <p>Built-in rooms always hold their default definitions in the stored form: toJson writes them
 * and fromJson reads them back as the defaults, so a room the developer changed must first be
 * forked to a custom id (DeveloperRoomSaveNormalizer). The "preserving" pair keeps such edits
 * while the save is being prepared. Every other built-in entry may be edited in place; missing
 * built-ins are added back.</p>
 */
public final class DeveloperData {
    private static final Gson GSON = DeveloperGson.create();

    public String lobbyRoomId = DeveloperRoomDefinition.DEFAULT_LOBBY_ROOM_ID;
    public String activeTowerId = DeveloperTowerDefinition.DEFAULT_ID;
    public List<DeveloperTowerDefinition> towers = new ArrayList<>();
    public List<DeveloperRoomDefinition> rooms = new ArrayList<>();
    public List<DeveloperMonsterPoolDefinition> monsterPools = new ArrayList<>();
    public List<DeveloperMonsterDefinition> monsters = new ArrayList<>();
    public List<DeveloperCharacterDefinition> characters = new ArrayList<>();
    public List<DeveloperCardDefinition> cards = new ArrayList<>();
    public List<DeveloperCardFace> cardFaces = new ArrayList<>();
    public List<DeveloperMaterialDefinition> materials = new ArrayList<>();

    /**
     * The built-in data alone.
     */
    public static DeveloperData empty() {
        DeveloperData data = new DeveloperData();
        data.ensureDefaults();
        return data;
    }

    /**
     * A copy with its own lists, so changing it leaves the source alone. With defaultize the copy
     * also gets the missing built-ins and its built-in rooms are reset to their defaults: the form
     * toJson stores.
     */
    public static DeveloperData copyOf(DeveloperData source, boolean defaultize) {
        DeveloperData copy = new DeveloperData();
        if (source != null) {
            copy.lobbyRoomId = source.lobbyRoomId;
            copy.activeTowerId = source.activeTowerId;
            copy.towers = copyList(source.towers);
            copy.rooms = copyList(source.rooms);
            copy.monsterPools = copyList(source.monsterPools);
            copy.monsters = copyList(source.monsters);
            copy.characters = copyList(source.characters);
            copy.cards = copyList(source.cards);
            copy.cardFaces = copyList(source.cardFaces);
            copy.materials = copyList(source.materials);
        }
        if (defaultize) {
            copy.ensureDefaults();
            copy.resetBuiltInRooms();
        }
        return copy;
    }

    /**
     * The authoritative load: missing built-ins are added and built-in rooms take their defaults.
     * Blank text gives the built-in data; malformed JSON throws JsonParseException.
     */
    public static DeveloperData fromJson(String json) {
        DeveloperData data = parse(json);
        data.ensureDefaults();
        data.resetBuiltInRooms();
        return data;
    }

    public String toJson() {
        return GSON.toJson(copyOf(this, true));
    }

    /**
     * Like fromJson, but built-in rooms keep what the JSON holds, so DeveloperRoomSaveNormalizer
     * can tell which of them were edited.
     */
    public static DeveloperData fromJsonPreservingBuiltInRoomEdits(String json) {
        DeveloperData data = parse(json);
        data.ensureDefaults();
        return data;
    }

    public String toJsonPreservingBuiltInRoomEdits() {
        return GSON.toJson(copyOf(this, false));
    }

    /**
     * Cleans the data in place: null lists become empty mutable lists, null entries go, legacy ids
     * are migrated, an id seen twice keeps its first entry, and every missing built-in room, tower,
     * pool, monster, card, material and character is added. A built-in pool gains the default
     * groups it lacks and a built-in monster the default effects and drops it lacks; their own
     * settings stay.
     */
    public void ensureDefaults() {
        rooms = distinctById(mutable(rooms).stream()
                .filter(room -> !(room.builtin() && DeveloperDefaultData.removedBuiltinRoomId(room.id())))
                .map(DeveloperDefaultData::migrateRoom)
                .toList(), DeveloperRoomDefinition::id);
        addMissing(rooms, DeveloperDefaultData.rooms(), DeveloperRoomDefinition::id);

        monsterPools = distinctById(mutable(monsterPools).stream()
                .filter(pool -> !(pool.builtin() && DeveloperDefaultData.removedBuiltinMonsterPoolId(pool.id())))
                .map(DeveloperDefaultData::migrateMonsterPool)
                .map(pool -> pool.withMissingGroupsFrom(defaultById(DeveloperDefaultData.monsterPools(), pool.id(), DeveloperMonsterPoolDefinition::id)))
                .toList(), DeveloperMonsterPoolDefinition::id);
        addMissing(monsterPools, DeveloperDefaultData.monsterPools(), DeveloperMonsterPoolDefinition::id);

        towers = distinctById(mutable(towers).stream().map(DeveloperDefaultData::migrateTower).toList(), DeveloperTowerDefinition::id);
        addMissing(towers, DeveloperDefaultData.towers(), DeveloperTowerDefinition::id);
        lobbyRoomId = DeveloperDefaultData.migrateRoomId(lobbyRoomId);
        if (lobbyRoomId.isBlank()) {
            lobbyRoomId = DeveloperRoomDefinition.DEFAULT_LOBBY_ROOM_ID;
        }
        // An active id naming no tower falls back to the first tower.
        String activeId = activeTowerId == null ? "" : activeTowerId.trim();
        if (towers.stream().anyMatch(tower -> tower.id().equals(activeId))) {
            activeTowerId = activeId;
        } else {
            activeTowerId = towers.isEmpty() ? DeveloperTowerDefinition.DEFAULT_ID : towers.getFirst().id();
        }

        monsters = distinctById(mutable(monsters).stream()
                .filter(monster -> !monster.entityTypeId().isBlank())
                .map(monster -> DeveloperDefaultData.withMissingMonsterDefaults(monster,
                        defaultById(DeveloperDefaultData.defaultMonsterDefinitions(), monster.entityTypeId(), DeveloperMonsterDefinition::entityTypeId)))
                .toList(), DeveloperMonsterDefinition::entityTypeId);
        addMissing(monsters, DeveloperDefaultData.defaultMonsterDefinitions(), DeveloperMonsterDefinition::entityTypeId);

        cards = distinctById(mutable(cards).stream().filter(card -> !card.id().isBlank()).toList(), DeveloperCardDefinition::id);
        addMissing(cards, MoonSpireCardRegistry.builtinMonsterCards(), DeveloperCardDefinition::id);
        addMissing(cards, DeveloperDefaultData.defaultCraftedCards(), DeveloperCardDefinition::id);
        cardFaces = distinctById(mutable(cardFaces).stream().filter(face -> !face.id().isBlank()).toList(), DeveloperCardFace::id);

        // A built-in material still named by its old item key takes the default definition, whose
        // blank name lets the item name show.
        materials = distinctById(mutable(materials).stream()
                .filter(material -> !material.id().isBlank())
                .map(material -> DeveloperDefaultData.legacyDefaultMaterialDisplayName(material)
                        ? Objects.requireNonNullElse(defaultById(DeveloperDefaultData.defaultMaterials(), material.id(), DeveloperMaterialDefinition::id), material)
                        : material)
                .toList(), DeveloperMaterialDefinition::id);
        addMissing(materials, DeveloperDefaultData.defaultMaterials(), DeveloperMaterialDefinition::id);

        characters = distinctById(mutable(characters), DeveloperCharacterDefinition::id);
        if (characters.stream().noneMatch(character -> DeveloperCharacterDefinition.DEFAULT_ID.equals(character.id()))) {
            characters.add(DeveloperDefaultData.defaultCharacter(activeTower().maxHealth()));
        }
    }

    /**
     * The active tower, else the first one, else (towers.json unreadable) a tower of one default
     * layer with a vanilla player's 20 health.
     */
    DeveloperTowerDefinition activeTower() {
        return towers.stream()
                .filter(tower -> tower != null && tower.id().equals(activeTowerId))
                .findFirst()
                .or(() -> towers.stream().filter(Objects::nonNull).findFirst())
                .orElseGet(() -> new DeveloperTowerDefinition(DeveloperTowerDefinition.DEFAULT_ID, "", 1, 20.0F, List.of(), true));
    }

    private void resetBuiltInRooms() {
        rooms.replaceAll(room -> room.builtin()
                ? Objects.requireNonNullElse(defaultById(DeveloperDefaultData.rooms(), room.id(), DeveloperRoomDefinition::id), room)
                : room);
    }

    private static DeveloperData parse(String json) {
        if (json == null || json.isBlank()) {
            return new DeveloperData();
        }
        DeveloperData data = GSON.fromJson(json, DeveloperData.class);
        if (data == null) {
            throw new JsonParseException("Developer data JSON holds no object");
        }
        return data;
    }

    private static <T> List<T> copyList(List<T> source) {
        return new ArrayList<>(source == null ? List.of() : source);
    }

    private static <T> List<T> mutable(List<T> source) {
        return new ArrayList<>(source == null ? List.of() : source.stream().filter(Objects::nonNull).toList());
    }

    private static <T> List<T> distinctById(List<T> source, Function<T, String> id) {
        Map<String, T> byId = new LinkedHashMap<>();
        for (T value : source) {
            byId.putIfAbsent(id.apply(value), value);
        }
        return new ArrayList<>(byId.values());
    }

    private static <T> void addMissing(List<T> target, List<T> defaults, Function<T, String> id) {
        for (T value : defaults) {
            if (value != null && target.stream().noneMatch(existing -> id.apply(existing).equals(id.apply(value)))) {
                target.add(value);
            }
        }
    }

    private static <T> T defaultById(List<T> defaults, String id, Function<T, String> idOf) {
        return defaults.stream().filter(value -> value != null && idOf.apply(value).equals(id)).findFirst().orElse(null);
    }
}
