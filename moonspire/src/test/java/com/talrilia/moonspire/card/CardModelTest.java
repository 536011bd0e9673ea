/*
 * Checks how card ids become card instances and how those instances behave. A character's starter
 * ids resolve through DeveloperDataManager.cardsByIds into CardInstance objects, and a test
 * confirms the enchantments that each instance's effects allow. A character definition normalises
 * its starter id list, while resolving those ids drops any that name no card. An enchanted card is
 * then sent through PlayerCardData's NBT round trip and through CardInstance.STREAM_CODEC, and
 * both must return it unchanged.
 */
package com.talrilia.moonspire.card;

import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CardModelTest {
    @Test
    void starterDeckResolvesToCardInstancesTheEnchantingTableCanTell() {
        List<CardInstance> deck = DeveloperDataManager.cardsByIds(DeveloperDataManager.defaultCharacterDefinition().starterCardIds());

        assertEquals(Map.of("builtin_moonspire_strike", 5L, "builtin_moonspire_defend", 4L, "builtin_moonspire_bash", 1L),
                deck.stream().collect(Collectors.groupingBy(CardInstance::cardId, Collectors.counting())));
        // Every copy of the same card still needs its own instance id, so ten cards must give ten
        // distinct ids.
        assertEquals(10, deck.stream().map(CardInstance::id).distinct().count());
        CardInstance strike = deck.getFirst();
        // The assertions rely on the resolved order: the five strikes come first, so index 5 is
        // the first defend.
        CardInstance defend = deck.get(5);
        assertEquals(List.of(new CardInstance.Effect(CardEffectKind.DAMAGE, 6, CardTarget.SINGLE_ENEMY)), strike.effects());
        assertTrue(CardEnchantment.SHARPNESS.canApply(strike));
        // Sharpness is only allowed on a card that deals damage, so the block card is refused.
        assertFalse(CardEnchantment.SHARPNESS.canApply(defend));
        assertTrue(CardEnchantment.PROTECTION.canApply(defend));
    }

    @Test
    void blankAndUnknownCardIdsAreDropped() {
        DeveloperCharacterDefinition character = new DeveloperCharacterDefinition("hero", "Hero", "", "", 50.0F,
                List.of(" ", "Builtin_Moonspire_Strike", "no_such_card"), List.of(), List.of(), 0.0F, "", "", false);

        // The definition drops the blank id and lowercases the mixed-case one, but keeps the
        // unknown id.
        assertEquals(List.of("builtin_moonspire_strike", "no_such_card"), character.starterCardIds());
        // The unknown id is dropped only at this point, because the registry has no card for it.
        assertEquals(List.of("builtin_moonspire_strike"),
                DeveloperDataManager.cardsByIds(character.starterCardIds()).stream().map(CardInstance::cardId).toList());
    }

    @Test
    void enchantedCardKeepsItsStateThroughSaveAndNetwork() {
        // Two additions of level 1 stack to level 2, which the final assertion reads back.
        CardInstance strike = MoonSpireCardRegistry.cardInstance("builtin_moonspire_strike").orElseThrow()
                .withAddedEnchantment(CardEnchantment.SHARPNESS, 1)
                .withAddedEnchantment(CardEnchantment.SHARPNESS, 1);
        PlayerCardData cards = new PlayerCardData();
        cards.addCard(strike);
        cards.addCard(MoonSpireCardRegistry.cardInstance("item_minecraft_bow").orElseThrow());

        PlayerCardData loaded = new PlayerCardData();
        // The save is read back into a fresh PlayerCardData, so nothing can carry over from the
        // original object.
        loaded.deserializeNBT(RegistryAccess.BUILT_IN, cards.serializeNBT(RegistryAccess.BUILT_IN));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        CardInstance.STREAM_CODEC.encode(buf, strike);

        assertEquals(cards.deckCards(), loaded.deckCards());
        // The decode reads from the same buffer the encode wrote, so it gets back exactly those
        // bytes.
        assertEquals(strike, CardInstance.STREAM_CODEC.decode(buf));
        assertEquals(2, loaded.findCard(strike.id()).orElseThrow().enchantmentLevel(CardEnchantment.SHARPNESS));
    }
}
