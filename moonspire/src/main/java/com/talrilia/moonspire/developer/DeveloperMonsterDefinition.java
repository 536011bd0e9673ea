package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.card.MoonSpireCardRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Battle settings for one entity type. Zero health, energy or speed leave the battle's own value
 * for that mob. deckCardIds replace the monster's cards only with deckOverride set, and
 * rewardCardIds its card reward page only with rewardOverride set.
 */
public record DeveloperMonsterDefinition(String entityTypeId, float maxHealth, int energy, int speed,
                                         List<DeveloperMonsterInitialEffect> initialEffects,
                                         List<String> deckCardIds, boolean deckOverride,
                                         List<String> rewardCardIds, boolean rewardOverride,
                                         List<DeveloperRewardDrop> relicDrops,
                                         List<DeveloperRewardDrop> materialDrops,
                                         List<DeveloperRewardDrop> consumableDrops,
                                         DeveloperIntRange goldReward) {
    public static final DeveloperIntRange DEFAULT_GOLD_REWARD = DeveloperIntRange.of(10, 20);

    public DeveloperMonsterDefinition {
        entityTypeId = entityTypeId == null ? "" : entityTypeId.trim().toLowerCase(Locale.ROOT);
        // NaN fails the comparison and becomes 0 as well.
        maxHealth = maxHealth > 0.0F ? maxHealth : 0.0F;
        energy = Math.max(0, energy);
        speed = Math.max(0, speed);
        initialEffects = List.copyOf(initialEffects == null ? List.of() : initialEffects.stream().filter(Objects::nonNull).toList());
        // A deck keeps repeated cards; a reward page offers each card once.
        deckCardIds = cleanCardIds(deckCardIds, true);
        rewardCardIds = cleanCardIds(rewardCardIds, false);
        relicDrops = cleanDrops(relicDrops, DeveloperRewardDrop.Kind.RELIC);
        materialDrops = cleanDrops(materialDrops, DeveloperRewardDrop.Kind.MATERIAL);
        consumableDrops = cleanDrops(consumableDrops, DeveloperRewardDrop.Kind.CONSUMABLE);
        goldReward = goldReward == null ? DEFAULT_GOLD_REWARD : goldReward;
    }

    private static List<String> cleanCardIds(List<String> ids, boolean keepDuplicates) {
        List<String> cleaned = (ids == null ? List.<String>of() : ids).stream()
                .map(MoonSpireCardRegistry::registeredDeveloperId)
                .filter(id -> !id.isBlank())
                .toList();
        return keepDuplicates ? List.copyOf(cleaned) : List.copyOf(new LinkedHashSet<>(cleaned));
    }

    /**
     * Each drop is forced to the list's kind and its chance clamped to 0..1; drops that cannot
     * drop are removed.
     */
    private static List<DeveloperRewardDrop> cleanDrops(List<DeveloperRewardDrop> drops, DeveloperRewardDrop.Kind kind) {
        return List.copyOf((drops == null ? List.<DeveloperRewardDrop>of() : drops).stream()
                .filter(Objects::nonNull)
                .map(drop -> new DeveloperRewardDrop(kind, drop.id(), DeveloperRewardDrop.clampProbability(drop.chanceOrWeight())))
                .filter(DeveloperRewardDrop::effectiveProbability)
                .toList());
    }
}
