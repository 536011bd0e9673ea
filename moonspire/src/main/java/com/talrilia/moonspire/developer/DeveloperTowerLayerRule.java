/*
 * Describes how one tower layer is generated: how many steps (rooms) it has, a random range for
 * how many nodes each step offers, and per-type rules for weight, counts, allowed room ids and a
 * fixed flag, with optional per-step overrides. Every construction path runs the compact
 * constructors, which clamp numbers, turn the single nodeCount into a min/max range, add chest and
 * shop rules and ensure some type is enabled. Callers get a step with stepRule, which falls back
 * to layer-wide values when no override exists, then draw a node count with randomNodeCount and
 * read per-type rules with ruleFor.
 */
package com.talrilia.moonspire.developer;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public record DeveloperTowerLayerRule(
        int layer,
        String displayName,
        int roomCount,
        int nodeCount,
        int minNodeCount,
        int maxNodeCount,
        Map<DeveloperRoomType, RoomTypeRule> roomTypeRules,
        List<StepRule> stepRules
) {
    /**
     * Fallback node range for a layer when none of min, max or nodeCount is positive.
     */
    public static final int DEFAULT_MIN_NODE_COUNT = 2;
    public static final int DEFAULT_MAX_NODE_COUNT = 5;

    /**
     * Normalizes every field. Layer and roomCount are raised to at least 1, and a null or blank
     * name becomes the default key while other names are trimmed.
     */
    public DeveloperTowerLayerRule {
        layer = Math.max(1, layer);
        displayName = displayName == null || displayName.isBlank() ? defaultName(layer) : displayName.trim();
        roomCount = Math.max(1, roomCount);
        // The raw nodeCount and minNodeCount are saved before minNodeCount is reassigned.
        // cleanMaxNodeCount must know whether either was originally positive, and the cleaned
        // minimum is always at least 1.
        int legacyNodeCount = nodeCount;
        int rawMinNodeCount = minNodeCount;
        // Examples of (nodeCount, min, max): (3, 0, 0) gives 3..3, (0, 0, 0) gives the defaults
        // 2..5, and (0, 4, 2) gives 4..4 because max is raised to min.
        minNodeCount = cleanMinNodeCount(legacyNodeCount, minNodeCount, DEFAULT_MIN_NODE_COUNT);
        maxNodeCount = cleanMaxNodeCount(legacyNodeCount, rawMinNodeCount, maxNodeCount, minNodeCount, DEFAULT_MAX_NODE_COUNT);
        // After construction nodeCount always equals minNodeCount, so the range lives in
        // minNodeCount and maxNodeCount.
        nodeCount = minNodeCount;
        // Type rules are cleaned before step rules so cleanStepRules receives the cleaned map.
        // Step rules are limited to indices 1..roomCount, so a smaller roomCount discards the
        // later steps.
        roomTypeRules = cleanRoomTypeRules(roomTypeRules);
        stepRules = cleanStepRules(stepRules, roomCount, roomTypeRules);
    }

    /**
     * One nodeCount becomes both min and max, giving a fixed count per step. A nodeCount of zero
     * or less falls through to the 2..5 defaults.
     */
    public DeveloperTowerLayerRule(int layer, String displayName, int roomCount, int nodeCount, Map<DeveloperRoomType, RoomTypeRule> roomTypeRules, List<StepRule> stepRules) {
        this(layer, displayName, roomCount, nodeCount, nodeCount, nodeCount, roomTypeRules, stepRules);
    }

    /**
     * Builds the stock 12-step layer with 2..5 nodes per step, layer-wide battle, chest, shop and
     * campfire rules, and an explicit override for each of the 12 steps.
     */
    public static DeveloperTowerLayerRule defaultLayer(int layer) {
        RoomTypeRule battleRule = new RoomTypeRule(true, 1, 6, 0, List.of(), false);
        RoomTypeRule chestRule = new RoomTypeRule(true, 1, 1, 2, List.of(), false);
        RoomTypeRule shopRule = new RoomTypeRule(true, 1, 1, 2, List.of(), false);
        RoomTypeRule campfireRule = new RoomTypeRule(true, 1, 2, 3, List.of(), false);
        RoomTypeRule fixedBattleRule = new RoomTypeRule(true, 1, 6, 6, List.of(), true);
        RoomTypeRule stepBattleRule = new RoomTypeRule(true, 1, 6, 6, List.of(), false);
        RoomTypeRule stepChestRule = new RoomTypeRule(true, 1, 1, 2, List.of(), false);
        RoomTypeRule stepShopRule = new RoomTypeRule(true, 1, 1, 2, List.of(), false);
        RoomTypeRule fixedCampfireRule = new RoomTypeRule(true, 1, 2, 2, List.of(), true);
        RoomTypeRule stepCampfireRule = new RoomTypeRule(true, 1, 2, 2, List.of(), false);
        // Room id pools used by the step overrides below. Each is attached with
        // withAllowedRoomIds, so only the step's rule carries the ids.
        List<String> forestDayBattle = List.of("builtin_forest_day_battle");
        List<String> earlyBattles = List.of("builtin_forest_night_battle", "builtin_cave_battle", "builtin_desert_corridor_battle");
        List<String> laterBattles = List.of(
                "builtin_forest_night_battle",
                "builtin_cave_battle",
                "builtin_mansion_corridor_battle",
                "builtin_desert_corridor_battle",
                "builtin_snow_corridor_battle",
                "builtin_nether_corridor_battle",
                "builtin_end_corridor_battle"
        );
        List<String> ancientCityBattle = List.of("builtin_ancient_city_battle");
        List<String> forestDayCampfire = List.of("builtin_forest_day_campfire");
        List<String> shops = List.of("builtin_shop");
        List<String> campfires = List.of(
                "builtin_forest_day_campfire",
                "builtin_forest_night_campfire",
                "builtin_cave_campfire",
                "builtin_nether_campfire"
        );
        // Steps 1 and 2 force a fixed forest-day battle, steps 3 and 4 use the early battle pool,
        // and steps 5 to 11 use the later pool. Step 4 onward uses the full campfire pool, and
        // step 11 fixes a campfire. Step 12 has exactly one node with a fixed ancient-city battle.
        // Each step has at most one fixed rule, so normalization keeps every fixed flag.
        return new DeveloperTowerLayerRule(
                layer,
                defaultName(layer),
                12,
                2,
                2,
                5,
                Map.of(
                        DeveloperRoomType.BATTLE, battleRule,
                        DeveloperRoomType.CHEST, chestRule,
                        DeveloperRoomType.SHOP, shopRule,
                        DeveloperRoomType.CAMPFIRE, campfireRule
                ),
                List.of(
                        new StepRule(1, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, fixedBattleRule.withAllowedRoomIds(forestDayBattle),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(forestDayCampfire)
                        )),
                        new StepRule(2, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, fixedBattleRule.withAllowedRoomIds(forestDayBattle),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(forestDayCampfire)
                        )),
                        new StepRule(3, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(earlyBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(forestDayCampfire)
                        )),
                        new StepRule(4, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(earlyBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(5, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(6, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(7, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(8, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(9, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(10, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(11, 2, 2, 5, Map.of(
                                DeveloperRoomType.BATTLE, stepBattleRule.withAllowedRoomIds(laterBattles),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, fixedCampfireRule.withAllowedRoomIds(campfires)
                        )),
                        new StepRule(12, 1, 1, 1, Map.of(
                                DeveloperRoomType.BATTLE, fixedBattleRule.withAllowedRoomIds(ancientCityBattle),
                                DeveloperRoomType.CHEST, stepChestRule,
                                DeveloperRoomType.SHOP, stepShopRule.withAllowedRoomIds(shops),
                                DeveloperRoomType.CAMPFIRE, stepCampfireRule.withAllowedRoomIds(campfires)
                        ))
                )
        );
    }

    /**
     * Goes back through the constructor, so a null or blank name resets to the default key.
     */
    public DeveloperTowerLayerRule withName(String nextName) {
        return new DeveloperTowerLayerRule(layer, nextName, roomCount, nodeCount, minNodeCount, maxNodeCount, roomTypeRules, stepRules);
    }

    /**
     * Reuses the counts and type rules under the new layer number with the default name, and
     * rebuilds each step through its constructor. Passing nodeCount along with minNodeCount has no
     * effect because the cleaned minNodeCount is always positive and takes priority.
     */
    public DeveloperTowerLayerRule copyForLayer(int nextLayer) {
        return new DeveloperTowerLayerRule(nextLayer, defaultName(nextLayer), roomCount, nodeCount, minNodeCount, maxNodeCount, roomTypeRules, stepRules.stream()
                .map(rule -> new StepRule(rule.stepIndex(), rule.nodeCount(), rule.minNodeCount(), rule.maxNodeCount(), rule.typeRules()))
                .collect(Collectors.toList()));
    }

    /**
     * A null type is treated as BATTLE, and a type without an entry yields a disabled rule instead
     * of null, so enabled() can always be called on the result.
     */
    public RoomTypeRule ruleFor(DeveloperRoomType type) {
        return roomTypeRules.getOrDefault(type == null ? DeveloperRoomType.BATTLE : type, RoomTypeRule.disabled());
    }

    /**
     * Indices below 1 mean step 1. When no override matches, a step is built from the layer's node
     * range and type rules, so this never returns null; with no rule for step 7, stepRule(7)
     * returns step 7 spanning minNodeCount..maxNodeCount.
     */
    public StepRule stepRule(int stepIndex) {
        int step = Math.max(1, stepIndex);
        for (StepRule rule : stepRules) {
            if (rule.stepIndex() == step) {
                return rule;
            }
        }
        return StepRule.inherited(step, minNodeCount, maxNodeCount, roomTypeRules);
    }

    /**
     * Uses the same clamping as stepRule, so hasStepRule(0) asks about step 1. It tells a real
     * override apart from the fallback that stepRule would build.
     */
    public boolean hasStepRule(int stepIndex) {
        int step = Math.max(1, stepIndex);
        return stepRules.stream().anyMatch(rule -> rule.stepIndex() == step);
    }

    /**
     * Reads only the layer-wide rule, not any step override.
     */
    public boolean enabled(DeveloperRoomType type) {
        return ruleFor(type).enabled();
    }

    /**
     * Every layer number maps to the same key string.
     */
    private static String defaultName(int layer) {
        return "debug.moonspire.default_name.layer";
    }

    /**
     * Chooses, in priority order, a positive explicit min, then a positive nodeCount, then the
     * fallback, each raised to at least 1.
     */
    private static int cleanMinNodeCount(int legacyNodeCount, int minNodeCount, int fallbackMinNodeCount) {
        if (minNodeCount > 0) {
            return Math.max(1, minNodeCount);
        }
        if (legacyNodeCount > 0) {
            return Math.max(1, legacyNodeCount);
        }
        return Math.max(1, fallbackMinNodeCount);
    }

    /**
     * A positive explicit max wins. Otherwise, if a min or nodeCount was supplied, max equals min
     * and the count is fixed; failing both, the fallback applies. For example, max 0 with
     * nodeCount 3 gives 3, and all zeros with fallback 5 gives 5.
     */
    private static int cleanMaxNodeCount(int legacyNodeCount, int rawMinNodeCount, int maxNodeCount, int minNodeCount, int fallbackMaxNodeCount) {
        int cleanedMax;
        if (maxNodeCount > 0) {
            cleanedMax = maxNodeCount;
        } else if (rawMinNodeCount > 0 || legacyNodeCount > 0) {
            cleanedMax = minNodeCount;
        } else {
            cleanedMax = Math.max(minNodeCount, fallbackMaxNodeCount);
        }
        // Keeps max at or above min, so min 4 with max 2 yields 4.
        return Math.max(minNodeCount, cleanedMax);
    }

    public int randomNodeCount(Random random) {
        return randomNodeCount(minNodeCount, maxNodeCount, random);
    }

    /**
     * Draws uniformly from min..max inclusive: min 2 and max 5 call nextInt(4), giving 0..3 and so
     * 2..5. Equal bounds return min without using the Random. A null Random is replaced by a fresh
     * unseeded one, so those draws are not repeatable.
     */
    private static int randomNodeCount(int minNodeCount, int maxNodeCount, Random random) {
        int min = Math.max(1, minNodeCount);
        int max = Math.max(min, maxNodeCount);
        if (max <= min) {
            return min;
        }
        Random source = random == null ? new Random() : random;
        return min + source.nextInt(max - min + 1);
    }

    /**
     * Returns an unmodifiable map that holds only route-type rules.
     */
    private static Map<DeveloperRoomType, RoomTypeRule> cleanRoomTypeRules(Map<DeveloperRoomType, RoomTypeRule> source) {
        Map<DeveloperRoomType, RoomTypeRule> cleaned = new EnumMap<>(DeveloperRoomType.class);
        if (source != null) {
            for (Map.Entry<DeveloperRoomType, RoomTypeRule> entry : source.entrySet()) {
                // A null key counts as BATTLE and can replace an explicit BATTLE entry if the
                // source iterates it later. Null values become disabled rules.
                DeveloperRoomType type = entry.getKey() == null ? DeveloperRoomType.BATTLE : entry.getKey();
                // Types whose routeType() is false are dropped.
                if (!type.routeType()) {
                    continue;
                }
                cleaned.put(type, entry.getValue() == null ? RoomTypeRule.disabled() : entry.getValue());
            }
        }
        // Chest and shop always get an entry. An absent one is added enabled with weight 1 and
        // counts 1..2, while an explicit one is kept even when disabled.
        cleaned.putIfAbsent(DeveloperRoomType.CHEST, new RoomTypeRule(true, 1, 1, 2, List.of(), false));
        cleaned.putIfAbsent(DeveloperRoomType.SHOP, new RoomTypeRule(true, 1, 1, 2, List.of(), false));
        // Nothing can be enabled only when chest and shop were supplied disabled. In that case
        // BATTLE is forced on with weight 1, so there is always a type to place.
        if (cleaned.values().stream().noneMatch(RoomTypeRule::enabled)) {
            cleaned.put(DeveloperRoomType.BATTLE, new RoomTypeRule(true, 1, 1, 0, List.of(), false));
        }
        // Map.copyOf does not promise to keep the EnumMap's enum iteration order.
        return Map.copyOf(cleaned);
    }

    /**
     * Drops null rules and rules whose index is outside 1..roomCount. When two rules share an
     * index, the later one replaces the earlier but takes the earlier one's position, since a
     * LinkedHashMap keeps insertion order when a key is put again.
     */
    private static List<StepRule> cleanStepRules(List<StepRule> source, int roomCount, Map<DeveloperRoomType, RoomTypeRule> defaultRules) {
        Map<Integer, StepRule> cleaned = new LinkedHashMap<>();
        for (StepRule rule : source == null ? List.<StepRule>of() : source) {
            if (rule == null || rule.stepIndex() < 1 || rule.stepIndex() > roomCount) {
                continue;
            }
            // Each kept rule is rebuilt through the StepRule constructor, so its normalization
            // runs again.
            cleaned.put(rule.stepIndex(), new StepRule(rule.stepIndex(), rule.nodeCount(), rule.minNodeCount(), rule.maxNodeCount(), rule.typeRules()));
        }
        return List.copyOf(cleaned.values());
    }

    /**
     * Cleans allowed room ids: drops null and blank entries, trims the rest and removes duplicates
     * in first-seen order. Unlike the shop's material ids, case and characters are left unchanged.
     */
    private static List<String> cleanStringList(List<String> values) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String value : values == null ? List.<String>of() : values) {
            if (value != null && !value.isBlank()) {
                cleaned.add(value.trim());
            }
        }
        return List.copyOf(cleaned);
    }

    /**
     * Weight controls enablement: a weight of 0 or less never yields an enabled rule, and only an
     * enabled rule can be fixed. For example, (true, 0, ...) gives enabled false, weight 0 and
     * fixed false.
     */
    public record RoomTypeRule(boolean enabled, int weight, int minCount, int maxCount, List<String> allowedRoomIds, boolean fixed) {
        public RoomTypeRule {
            enabled = enabled && weight > 0;
            weight = Math.max(0, weight);
            minCount = Math.max(0, minCount);
            maxCount = Math.max(0, maxCount);
            allowedRoomIds = cleanStringList(allowedRoomIds);
            fixed = fixed && enabled;
        }

        /**
         * The rule that lookups return for a type with no entry.
         */
        public static RoomTypeRule disabled() {
            return new RoomTypeRule(false, 0, 0, 0, List.of(), false);
        }

        /**
         * Goes through the constructor, so asking a disabled rule to be fixed still yields false.
         */
        public RoomTypeRule withFixed(boolean nextFixed) {
            return new RoomTypeRule(enabled, weight, minCount, maxCount, allowedRoomIds, nextFixed);
        }

        /**
         * The constructor trims and deduplicates the new ids.
         */
        public RoomTypeRule withAllowedRoomIds(List<String> nextAllowedRoomIds) {
            return new RoomTypeRule(enabled, weight, minCount, maxCount, nextAllowedRoomIds, fixed);
        }
    }

    /**
     * A per-step override of the node range and type rules. An unset range falls back to 1..1, not
     * the layer's 2..5.
     */
    public record StepRule(int stepIndex, int nodeCount, int minNodeCount, int maxNodeCount, Map<DeveloperRoomType, RoomTypeRule> typeRules) {
        public StepRule {
            stepIndex = Math.max(1, stepIndex);
            int legacyNodeCount = nodeCount;
            int rawMinNodeCount = minNodeCount;
            // The min falls back to 1 and the max to the cleaned min, so StepRule(3, 0, 0, 0,
            // rules) gives 1..1. Raw values are saved first for the same reason as in the layer
            // constructor.
            minNodeCount = cleanMinNodeCount(legacyNodeCount, minNodeCount, 1);
            maxNodeCount = cleanMaxNodeCount(legacyNodeCount, rawMinNodeCount, maxNodeCount, minNodeCount, minNodeCount);
            nodeCount = minNodeCount;
            // Gets the same cleaning as the layer's rules, including the default chest and shop
            // entries.
            typeRules = cleanRoomTypeRules(typeRules);
            if (typeRules.values().stream().noneMatch(RoomTypeRule::fixed)) {
                typeRules = Map.copyOf(typeRules);
            } else {
                // Only the first fixed type stays fixed
                Map<DeveloperRoomType, RoomTypeRule> normalized = new EnumMap<>(DeveloperRoomType.class);
                // Every fixed rule after the first is rebuilt with withFixed(false). After
                // construction at most one type is fixed, which fixedType relies on.
                boolean fixedSeen = false;
                for (Map.Entry<DeveloperRoomType, RoomTypeRule> entry : typeRules.entrySet()) {
                    RoomTypeRule rule = entry.getValue();
                    if (rule.fixed() && !fixedSeen) {
                        normalized.put(entry.getKey(), rule);
                        fixedSeen = true;
                    } else {
                        normalized.put(entry.getKey(), rule.withFixed(false));
                    }
                }
                typeRules = Map.copyOf(normalized);
            }
        }

        /**
         * One nodeCount serves as both min and max.
         */
        public StepRule(int stepIndex, int nodeCount, Map<DeveloperRoomType, RoomTypeRule> typeRules) {
            this(stepIndex, nodeCount, nodeCount, nodeCount, typeRules);
        }

        /**
         * stepRule uses this for steps without an override. The layer min is passed as both
         * nodeCount and min so the layer range carries over, and the layer rules are cleaned
         * again, which also leaves at most one fixed rule.
         */
        public static StepRule inherited(int stepIndex, int minNodeCount, int maxNodeCount, Map<DeveloperRoomType, RoomTypeRule> defaultRules) {
            return new StepRule(stepIndex, minNodeCount, minNodeCount, maxNodeCount, defaultRules);
        }

        /**
         * The same uniform inclusive draw as the layer's, over this step's range.
         */
        public int randomNodeCount(Random random) {
            return DeveloperTowerLayerRule.randomNodeCount(minNodeCount, maxNodeCount, random);
        }

        /**
         * Same null-to-BATTLE and missing-to-disabled handling as the layer's ruleFor, applied to
         * this step's rules.
         */
        public RoomTypeRule ruleFor(DeveloperRoomType type) {
            return typeRules.getOrDefault(type == null ? DeveloperRoomType.BATTLE : type, RoomTypeRule.disabled());
        }

        /**
         * Returns the single fixed type, or null when the step has none.
         */
        public DeveloperRoomType fixedType() {
            return typeRules.entrySet().stream()
                    .filter(entry -> entry.getValue().fixed())
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
        }
    }
}
