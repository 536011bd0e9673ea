package com.talrilia.moonspire.card;

import com.talrilia.moonspire.developer.DeveloperCardDefinition;
import com.talrilia.moonspire.developer.DeveloperCardEffect;
import com.talrilia.moonspire.developer.DeveloperDataManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Every card that can be minted: the built-in starter cards, built here, then the developer data's
 * cards, which hold the built-in monster cards and the forge's crafted cards unless the developer
 * changed them, and the developer's own cards.
 */
public final class MoonSpireCardRegistry {
    /**
     * The starter cards live only here, so the developer data cannot remove the default deck.
     */
    private static final List<DeveloperCardDefinition> STARTER_CARDS = List.of(
            starterCard("builtin_moonspire_strike", "card.moonspire.strike.name", 1, 6, 0, List.of(), "minecraft:iron_sword"),
            starterCard("builtin_moonspire_defend", "card.moonspire.defend.name", 1, 0, 5, List.of(), "minecraft:shield"),
            starterCard("builtin_moonspire_bash", "card.moonspire.bash.name", 2, 8, 0, List.of(), "minecraft:iron_axe")
    );
    /**
     * One card per monster of the default pools, named like the mob. DeveloperData adds the
     * missing ones to its cards, so the developer can edit them.
     */
    private static final List<DeveloperCardDefinition> MONSTER_CARDS = List.of(
            monsterCard("minecraft:zombie", 1, 7, 0),
            monsterCard("minecraft:skeleton", 1, 5, 0),
            monsterCard("minecraft:stray", 1, 5, 0),
            monsterCard("minecraft:bogged", 1, 5, 0),
            monsterCard("minecraft:pillager", 1, 6, 0),
            monsterCard("minecraft:piglin", 1, 6, 0),
            monsterCard("minecraft:warden", 1, 15, 0),
            monsterCard("minecraft:slime", 0, 3, 0),
            monsterCard("minecraft:magma_cube", 0, 4, 0),
            monsterCard("minecraft:cave_spider", 0, 3, 0),
            monsterCard("minecraft:witch", 1, 4, 4),
            monsterCard("minecraft:husk", 1, 7, 0),
            monsterCard("minecraft:drowned", 1, 6, 0),
            monsterCard("minecraft:zombie_villager", 1, 7, 0),
            monsterCard("minecraft:zombified_piglin", 1, 8, 0),
            monsterCard("minecraft:hoglin", 1, 9, 0),
            monsterCard("minecraft:zoglin", 1, 9, 0),
            monsterCard("minecraft:ravager", 1, 12, 0),
            monsterCard("minecraft:enderman", 1, 10, 0),
            monsterCard("minecraft:endermite", 0, 2, 0),
            monsterCard("minecraft:shulker", 1, 4, 5),
            monsterCard("minecraft:spider", 0, 4, 0)
    );

    private MoonSpireCardRegistry() {
    }

    /**
     * The id a card is registered under: trimmed, lower case, with anything outside a-z, 0-9 and
     * "_.-" turned into '_', so "Moonspire:Strike" gives "moonspire_strike". Blank input gives "",
     * which callers drop. It does not check that the card exists (card(id) does), because the
     * developer data's own records clean their card ids with it while that data is still loading.
     */
    public static String registeredDeveloperId(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        return id.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_./:-]", "_")
                .replace('/', '_')
                .replace(':', '_');
    }

    public static Optional<DeveloperCardDefinition> card(String id) {
        String registered = registeredDeveloperId(id);
        return allCards().stream().filter(card -> card.id().equals(registered)).findFirst();
    }

    /**
     * A fresh instance with a new instance id each call.
     */
    public static Optional<CardInstance> cardInstance(String id) {
        return card(id).map(CardInstance::of);
    }

    /**
     * Starter cards first, then the developer data's cards in their order; a developer card whose
     * id is taken by an earlier card is left out.
     */
    public static List<DeveloperCardDefinition> allCards() {
        List<DeveloperCardDefinition> cards = new ArrayList<>(STARTER_CARDS);
        Set<String> ids = new LinkedHashSet<>();
        STARTER_CARDS.forEach(card -> ids.add(card.id()));
        for (DeveloperCardDefinition card : DeveloperDataManager.cachedOrLoad().cards) {
            if (ids.add(card.id())) {
                cards.add(card);
            }
        }
        return List.copyOf(cards);
    }

    public static List<DeveloperCardDefinition> builtinMonsterCards() {
        return MONSTER_CARDS;
    }

    private static DeveloperCardDefinition starterCard(String id, String nameKey, int cost, int damage, int block,
                                                       List<DeveloperCardEffect> effects, String itemId) {
        return new DeveloperCardDefinition(id, "", nameKey, "", cost, damage, block, 0, effects, CardSourceType.MOD,
                "", itemId, itemId, 0, 0, 1.0F, DeveloperCardDefinition.DEFAULT_FACE_ID, null);
    }

    /**
     * "minecraft:zombie" gives the card monster_minecraft_zombie, named by the mob's own
     * translation key and drawn with its spawn egg.
     */
    private static DeveloperCardDefinition monsterCard(String entityTypeId, int cost, int damage, int block) {
        String path = entityTypeId.substring(entityTypeId.indexOf(':') + 1);
        String namespace = entityTypeId.substring(0, entityTypeId.indexOf(':'));
        return new DeveloperCardDefinition("monster_" + entityTypeId, "", "entity." + namespace + "." + path, "",
                cost, damage, block, 0, List.of(), CardSourceType.MONSTER, "", namespace + ":" + path + "_spawn_egg",
                "", 0, 0, 1.0F, DeveloperCardDefinition.DEFAULT_FACE_ID, null);
    }
}
