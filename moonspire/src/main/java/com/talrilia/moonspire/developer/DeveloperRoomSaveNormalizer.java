/*
 * Before saving, renames each built-in room that differs from its default into a new non-built-in
 * custom room. It points the lobby id and every tower reference at the new id, then re-adds the
 * default version under any built-in id now missing. Towers, layers, steps and rules are rebuilt
 * as new instances rather than changed in place, and data.rooms, data.towers and data.lobbyRoomId
 * are reassigned on the passed-in object. The public entry point returns the old-to-new id map, so
 * callers can follow the renames.
 */
package com.talrilia.moonspire.developer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DeveloperRoomSaveNormalizer {
    private DeveloperRoomSaveNormalizer() {
    }

    /**
     * Returns an empty map and changes nothing when data or its room list is null.
     */
    public static Map<String, String> normalizeBuiltInRoomEdits(DeveloperData data) {
        if (data == null || data.rooms == null) {
            return Map.of();
        }
        Map<String, String> replacementIds = new HashMap<>();
        List<DeveloperRoomDefinition> normalizedRooms = new ArrayList<>(data.rooms.size() + DeveloperDefaultData.rooms().size());
        // Ids are collected before any renaming, including the built-in ids themselves, so a new
        // id never collides with any room already in data.
        Set<String> existingIds = existingRoomIds(data.rooms);
        for (DeveloperRoomDefinition room : data.rooms) {
            // Null rooms are dropped from the rebuilt list.
            if (room == null) {
                continue;
            }
            // Custom rooms and built-in rooms equal to their default pass through unchanged.
            if (!room.builtin() || !isEditedBuiltInRoom(room)) {
                normalizedRooms.add(room);
                continue;
            }
            // computeIfAbsent gives every duplicate of the same built-in id one shared
            // replacement. For example, the first edited battle room becomes custom_battle_room,
            // or custom_battle_room_2 if that id exists.
            String replacementId = replacementIds.computeIfAbsent(room.id(), ignored -> uniqueRoomId(room.roomType(), existingIds));
            normalizedRooms.add(copyRoomWithId(room, replacementId));
            // && binds tighter than ||, so the lobby moves either when this is the built-in lobby
            // itself, or when a LOBBY-type room is forked while the lobby id still names the
            // built-in lobby.
            if ("builtin_tower_lobby".equals(room.id())
                    || room.roomType() == DeveloperRoomType.LOBBY && "builtin_tower_lobby".equals(data.lobbyRoomId)) {
                data.lobbyRoomId = replacementId;
            }
            // Runs once per forked room, reassigning data.towers each time.
            replaceTowerRoomReferences(data, room.id(), replacementId);
        }
        data.rooms = normalizedRooms;
        // Restores the pristine default under each built-in id that was renamed away, so built-ins
        // stay available alongside their forks.
        appendMissingBuiltinRooms(data.rooms);
        return Map.copyOf(replacementIds);
    }

    /**
     * Only the id changes and builtin is forced to false; every other field, including lists and
     * the shop, is passed on as the same reference.
     */
    public static DeveloperRoomDefinition copyRoomWithId(DeveloperRoomDefinition room, String id) {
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
                room.monsterPoolId(),
                room.palette(),
                room.blocks(),
                false,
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

    public static void replaceRoomReferences(DeveloperData data, String oldId, String newId) {
        // A no-op for null data, null or blank ids, or an id mapped to itself.
        if (data == null || oldId == null || newId == null || oldId.isBlank() || newId.isBlank() || oldId.equals(newId)) {
            return;
        }
        if (oldId.equals(data.lobbyRoomId)) {
            data.lobbyRoomId = newId;
        }
        replaceTowerRoomReferences(data, oldId, newId);
    }

    /**
     * A room counts as edited only when a default room has its id and differs by equals; ids with
     * no default never count.
     */
    private static boolean isEditedBuiltInRoom(DeveloperRoomDefinition room) {
        DeveloperRoomDefinition builtin = DeveloperDefaultData.rooms().stream()
                .filter(candidate -> candidate.id().equals(room.id()))
                .findFirst()
                .orElse(null);
        return builtin != null && !Objects.equals(room, builtin);
    }

    private static Set<String> existingRoomIds(List<DeveloperRoomDefinition> rooms) {
        Set<String> existingIds = new HashSet<>();
        for (DeveloperRoomDefinition room : rooms == null ? List.<DeveloperRoomDefinition>of() : rooms) {
            if (room != null) {
                existingIds.add(room.id());
            }
        }
        return existingIds;
    }

    /**
     * BATTLE and any type without its own case share the battle base id. Tries the base first,
     * then base_2, base_3 and so on, and records the winner in existingIds so the next call skips
     * it.
     */
    private static String uniqueRoomId(DeveloperRoomType type, Set<String> existingIds) {
        String base = switch (type) {
            case LOBBY -> "custom_lobby_room";
            case START -> "custom_start_room";
            case SHOP -> "custom_shop_room";
            case CHEST -> "custom_chest_room";
            case CAMPFIRE -> "custom_campfire_room";
            default -> "custom_battle_room";
        };
        String candidate = base;
        int index = 2;
        while (existingIds.contains(candidate)) {
            candidate = base + "_" + index++;
        }
        existingIds.add(candidate);
        return candidate;
    }

    /**
     * Appends defaults in their own order, and only those whose id is absent; adding each to ids
     * also stops a duplicate default id from going in twice.
     */
    private static void appendMissingBuiltinRooms(List<DeveloperRoomDefinition> rooms) {
        if (rooms == null) {
            return;
        }
        Set<String> ids = new HashSet<>();
        for (DeveloperRoomDefinition room : rooms) {
            if (room != null && room.id() != null) {
                ids.add(room.id());
            }
        }
        for (DeveloperRoomDefinition builtinRoom : DeveloperDefaultData.rooms()) {
            if (builtinRoom != null && !ids.contains(builtinRoom.id())) {
                rooms.add(builtinRoom);
                ids.add(builtinRoom.id());
            }
        }
    }

    private static void replaceTowerRoomReferences(DeveloperData data, String oldId, String newId) {
        if (data == null || data.towers == null || oldId == null || newId == null) {
            return;
        }
        // Every tower is rebuilt, even one that holds no reference, and toList gives an
        // unmodifiable list.
        data.towers = data.towers.stream()
                .map(tower -> replaceTowerRoomReferences(tower, oldId, newId))
                .toList();
    }

    private static DeveloperTowerDefinition replaceTowerRoomReferences(DeveloperTowerDefinition tower, String oldId, String newId) {
        // Null towers, layers and steps stay null in the rebuilt lists.
        if (tower == null) {
            return null;
        }
        String startRoomId = oldId.equals(tower.startRoomId()) ? newId : tower.startRoomId();
        List<DeveloperTowerLayerRule> layers = tower.layers().stream()
                .map(layer -> replaceLayerRoomReferences(layer, oldId, newId))
                .toList();
        return new DeveloperTowerDefinition(
                tower.id(),
                tower.displayName(),
                tower.layerCount(),
                tower.maxHealth(),
                startRoomId,
                layers,
                tower.builtin()
        );
    }

    private static DeveloperTowerLayerRule replaceLayerRoomReferences(DeveloperTowerLayerRule layer, String oldId, String newId) {
        if (layer == null) {
            return null;
        }
        // The rule maps are rebuilt as HashMaps, so the original map's iteration order is not
        // kept.
        Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> roomTypeRules = new HashMap<>();
        for (Map.Entry<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> entry : layer.roomTypeRules().entrySet()) {
            roomTypeRules.put(entry.getKey(), replaceRoomTypeRuleReference(entry.getValue(), oldId, newId));
        }
        List<DeveloperTowerLayerRule.StepRule> stepRules = layer.stepRules().stream()
                .map(step -> replaceStepRoomReferences(step, oldId, newId))
                .toList();
        return new DeveloperTowerLayerRule(
                layer.layer(),
                layer.displayName(),
                layer.roomCount(),
                layer.nodeCount(),
                layer.minNodeCount(),
                layer.maxNodeCount(),
                roomTypeRules,
                stepRules
        );
    }

    private static DeveloperTowerLayerRule.StepRule replaceStepRoomReferences(DeveloperTowerLayerRule.StepRule step, String oldId, String newId) {
        if (step == null) {
            return null;
        }
        Map<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> typeRules = new HashMap<>();
        for (Map.Entry<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> entry : step.typeRules().entrySet()) {
            typeRules.put(entry.getKey(), replaceRoomTypeRuleReference(entry.getValue(), oldId, newId));
        }
        return new DeveloperTowerLayerRule.StepRule(
                step.stepIndex(),
                step.nodeCount(),
                step.minNodeCount(),
                step.maxNodeCount(),
                typeRules
        );
    }

    private static DeveloperTowerLayerRule.RoomTypeRule replaceRoomTypeRuleReference(DeveloperTowerLayerRule.RoomTypeRule rule, String oldId, String newId) {
        // Null rules and rules with no allowed ids are returned as they are.
        if (rule == null || rule.allowedRoomIds().isEmpty()) {
            return rule;
        }
        // distinct drops the duplicate created when the list already held the new id: [a, b, n]
        // with a renamed to n becomes [n, b].
        List<String> nextIds = rule.allowedRoomIds().stream()
                .map(id -> oldId.equals(id) ? newId : id)
                .distinct()
                .toList();
        return rule.withAllowedRoomIds(nextIds);
    }
}
