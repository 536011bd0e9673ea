package com.talrilia.moonspire.battle;

import java.util.List;

/**
 * What one defeated monster can give: its entity type id (which keys its drops and gold in the
 * developer data) and the card ids its card reward page is drawn from.
 */
public record MonsterRewardPool(String entityTypeId, List<String> rewardCardIds) {
    public MonsterRewardPool {
        entityTypeId = entityTypeId == null ? "" : entityTypeId;
        rewardCardIds = List.copyOf(rewardCardIds == null ? List.of() : rewardCardIds);
    }
}
