/*
 * Describes a named monster pool made of weighted groups of entity type ids, with the builtin
 * pools supplied by DeveloperDefaultData. Constructors clean ids to a fixed character set, default
 * display names to the id, drop null groups and blank entity ids, and store the lists as
 * unmodifiable copies. withMissingGroupsFrom lets a saved builtin pool pick up default groups it
 * lacks while keeping its own edits.
 */
package com.talrilia.moonspire.developer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record DeveloperMonsterPoolDefinition(String id, String displayName, List<MonsterGroup> groups, boolean builtin) {
    /**
     * This has the same value as FOREST_DAY_ID, so the default pool is the forest day pool.
     */
    public static final String DEFAULT_ID = "builtin_forest_day";
    public static final String FOREST_DAY_ID = "builtin_forest_day";
    public static final String FOREST_NIGHT_ID = "builtin_forest_night";
    public static final String CAVE_ID = "builtin_cave";
    public static final String MANSION_CORRIDOR_ID = "builtin_mansion_corridor";
    public static final String DESERT_CORRIDOR_ID = "builtin_desert_corridor";
    public static final String SNOW_CORRIDOR_ID = "builtin_snow_corridor";
    public static final String NETHER_CORRIDOR_ID = "builtin_nether_corridor";
    public static final String END_CORRIDOR_ID = "builtin_end_corridor";
    public static final String ANCIENT_CITY_ID = "builtin_ancient_city";

    public DeveloperMonsterPoolDefinition {
        id = cleanId(id, "monster_pool");
        displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
        List<MonsterGroup> cleaned = new ArrayList<>();
        for (MonsterGroup group : groups == null ? List.<MonsterGroup>of() : groups) {
            if (group != null) {
                cleaned.add(group);
            }
        }
        groups = List.copyOf(cleaned);
    }

    /**
     * Pools made through this constructor are never marked builtin.
     */
    public DeveloperMonsterPoolDefinition(String id, String displayName, List<MonsterGroup> groups) {
        this(id, displayName, groups, false);
    }

    public DeveloperMonsterPoolDefinition withName(String nextName) {
        return new DeveloperMonsterPoolDefinition(this.id, nextName, this.groups, this.builtin);
    }

    /**
     * True when at least one group has a positive weight and one or more entity ids, so a pool
     * made only of zero-weight groups is not usable.
     */
    public boolean hasUsableGroups() {
        return this.groups.stream().anyMatch(group -> !group.entityTypeIds().isEmpty() && group.weight() > 0);
    }

    public DeveloperMonsterPoolDefinition withMissingGroupsFrom(DeveloperMonsterPoolDefinition defaults) {
        // Only merges into a builtin pool with the same id; user pools and mismatched defaults
        // come back unchanged.
        if (defaults == null || !this.builtin || !this.id.equals(defaults.id())) {
            return this;
        }
        List<MonsterGroup> nextGroups = new ArrayList<>(this.groups);
        for (MonsterGroup defaultGroup : defaults.groups()) {
            // Groups are matched by id only, so an existing group keeps its own weight and
            // entities even if the default differs; for example, groups [zombies] with defaults
            // [zombies, spiders] become [zombies, spiders].
            boolean exists = nextGroups.stream().anyMatch(group -> group.id().equals(defaultGroup.id()));
            if (!exists) {
                nextGroups.add(defaultGroup);
            }
        }
        // Returns the same instance when no default group was missing.
        return nextGroups.size() == this.groups.size() ? this : new DeveloperMonsterPoolDefinition(
                this.id,
                this.displayName,
                nextGroups,
                this.builtin
        );
    }

    public static List<DeveloperMonsterPoolDefinition> defaultPools() {
        return DeveloperDefaultData.monsterPools();
    }

    /**
     * For example, " Forest:Night/Deep " becomes forest_night_deep, and a null or all-space value
     * gives the fallback.
     */
    private static String cleanId(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replaceAll("[^a-z0-9_./:-]", "_");
        cleaned = cleaned.replace('/', '_').replace(':', '_');
        return cleaned.isBlank() ? fallback : cleaned;
    }

    public record MonsterGroup(String id, String displayName, int weight, List<String> entityTypeIds) {
        public MonsterGroup {
            id = cleanId(id, "group");
            displayName = displayName == null || displayName.isBlank() ? id : displayName.trim();
            // Negative weights become 0, which hasUsableGroups treats as unusable.
            weight = Math.max(0, weight);
            List<String> cleaned = new ArrayList<>();
            for (String entityTypeId : entityTypeIds == null ? List.<String>of() : entityTypeIds) {
                if (entityTypeId != null && !entityTypeId.isBlank()) {
                    cleaned.add(entityTypeId.trim());
                }
            }
            entityTypeIds = List.copyOf(cleaned);
        }

        public MonsterGroup withName(String nextName) {
            return new MonsterGroup(this.id, nextName, this.weight, this.entityTypeIds);
        }
    }
}
