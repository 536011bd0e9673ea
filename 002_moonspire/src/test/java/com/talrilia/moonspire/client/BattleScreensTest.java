package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.card.CardEffectKind;
import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperMonsterDefinition;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.network.OpenCardForgeScreenPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.TowerBackpackData;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInLauncher;

/**
 * The battle, reward, card forge and deck screens, clicked as a player would in the training
 * ground, against the server they join.
 */
class BattleScreensTest {
    @TempDir
    Path world;

    private StandInLauncher launcher;
    private ServerPlayer player;

    /** The player joins and stands in the training ground, where battles are fought and the deck is set. */
    private void joinTrainingGround(String name) throws Exception {
        launcher = TestWorld.start(world);
        ServerLevel ground = launcher.server().getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL);
        player = launcher.join(name);
        player.teleportTo(ground, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        launcher.tick(1);
    }

    /** A zombie next to the player is challenged from the client; the battle screen opens. */
    private void challengeZombie() {
        Zombie zombie = EntityType.ZOMBIE.create(player.serverLevel());
        zombie.setPos(2.5D, 64.0D, 0.5D);
        player.serverLevel().addFreshEntity(zombie);
        PacketDistributor.sendToServer(new ChallengeTargetPayload(zombie.getId()));
        launcher.tick(2);
        assertInstanceOf(BattleScreen.class, Minecraft.getInstance().screen);
    }

    /** The starter cards, as a character's selection gives them. */
    private void giveStarterCards() {
        PlayerCardData cards = new PlayerCardData();
        DeveloperDataManager.cardsByIds(DeveloperDataManager.defaultCharacterDefinition().starterCardIds()).forEach(cards::addCard);
        player.setData(ModAttachments.PLAYER_CARDS, cards);
        BattleManager.syncCardData(player);
        launcher.tick(1);
    }

    private PlayerCardData cards() {
        return player.getData(ModAttachments.PLAYER_CARDS);
    }

    /** The faces of the cards drawn at least minWidth wide, row by row, left to right. */
    private static List<GuiGraphics.Drawn> cardFaces(int minWidth) {
        return frame().drawn().stream()
                .filter(drawn -> drawn.kind().equals("blit") && drawn.text().contains("card_face") && drawn.width() >= minWidth)
                .sorted(Comparator.comparingInt(GuiGraphics.Drawn::y).thenComparingInt(GuiGraphics.Drawn::x))
                .toList();
    }

    private static Optional<GuiGraphics.Drawn> text(String start) {
        return frame().drawn().stream().filter(drawn -> drawn.kind().equals("text") && drawn.text().startsWith(start)).findFirst();
    }

    private static void click(GuiGraphics.Drawn drawn) {
        Minecraft.getInstance().screen.mouseClicked(drawn.x() + 3, drawn.y() + 3, 0);
    }

    /** A hand card of the battle screen, by its index in the snapshot's hand. */
    private static void clickHandCard(int handIndex) {
        click(cardFaces(60).get(handIndex));
    }

    private static float enemyHealth() {
        return ClientBattleState.snapshot().combatants().stream().filter(combatant -> !combatant.player()).findFirst().orElseThrow().health();
    }

    /** The hand index of the first card that matches. */
    private static int handIndex(Predicate<CardInstance> wanted) {
        List<CardInstance> hand = ClientBattleState.snapshot().hand();
        return hand.indexOf(hand.stream().filter(wanted).findFirst().orElseThrow());
    }

    private static boolean attack(CardInstance card) {
        return card.effects().stream().anyMatch(effect -> effect.kind() == CardEffectKind.DAMAGE);
    }

    @Test
    void aCardPlayedFromTheHandHitsTheEnemy() throws Exception {
        joinTrainingGround("ScreensT8Play");
        challengeZombie();
        BattleSnapshot before = ClientBattleState.snapshot();
        float health = enemyHealth();
        int index = handIndex(BattleScreensTest::attack);
        CardInstance card = before.hand().get(index);

        clickHandCard(index);
        launcher.tick(2);
        BattleSnapshot after = ClientBattleState.snapshot();
        assertEquals(before.energy() - card.cost(), after.energy());
        assertTrue(enemyHealth() < health);
        assertFalse(after.hand().stream().anyMatch(each -> each.id().equals(card.id())));
        assertEquals(before.discardPileSize() + 1, after.discardPileSize());
    }

    /**
     * Ending the turn lets the monster act and starts the next round. The screen sends no card played
     * after the turn was ended, nor one the energy cannot pay. A sent card would be answered: played in
     * the next round, or refused with its own word.
     */
    @Test
    void theBattleScreenSendsNoCardAfterTheTurnEndedOrWithoutEnergy() throws Exception {
        joinTrainingGround("ScreensT8NoCard");
        challengeZombie();
        int round = ClientBattleState.snapshot().round();
        click(text("End Turn").orElseThrow());
        clickHandCard(handIndex(card -> card.cost() > 0));
        assertTrue(text("You have ended your turn").isPresent());
        launcher.tick(2);
        BattleSnapshot nextRound = ClientBattleState.snapshot();
        assertEquals(round + 1, nextRound.round());
        assertEquals(nextRound.maxEnergy(), nextRound.energy());

        while (ClientBattleState.snapshot().hand().stream().anyMatch(card -> card.cost() <= ClientBattleState.snapshot().energy())) {
            clickHandCard(handIndex(card -> card.cost() <= ClientBattleState.snapshot().energy()));
            launcher.tick(2);
        }
        BattleSnapshot spent = ClientBattleState.snapshot();
        clickHandCard(handIndex(card -> card.cost() > spent.energy()));
        launcher.tick(2);
        assertTrue(text("Not enough energy").isPresent());
        assertEquals(spent.hand(), ClientBattleState.snapshot().hand());
    }

    /** The zombie's blow plays its stomp, and its wave is drawn in the world until the stomp ends. */
    @Test
    void aStompWaveIsDrawnWhileTheMonsterStomps() throws Exception {
        joinTrainingGround("ScreensT8Wave");
        challengeZombie();
        click(text("End Turn").orElseThrow());
        launcher.tick(2);
        frame();
        assertFalse(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());
        launcher.tick(20);
        frame();
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());
    }

    /**
     * A zombie of one health that always drops rotten flesh, as an operator may set it, gives a
     * reward of at least two pages after one hit: its card page and the flesh (the built-in
     * half-chance flesh may add a third).
     */
    @Test
    void aRewardIsTakenPageByPageAndATakenPageSendsNothing() throws Exception {
        TestWorld.changeDeveloperData(data -> data.monsters.replaceAll(monster -> !monster.entityTypeId().equals("minecraft:zombie") ? monster
                : new DeveloperMonsterDefinition(monster.entityTypeId(), 1.0F, monster.energy(), monster.speed(), monster.initialEffects(),
                        monster.deckCardIds(), monster.deckOverride(), monster.rewardCardIds(), monster.rewardOverride(), monster.relicDrops(),
                        monster.materialDrops(), List.of(new DeveloperRewardDrop(DeveloperRewardDrop.Kind.CONSUMABLE, "rotten_flesh", 1.0F)),
                        monster.goldReward())));
        try {
            joinTrainingGround("ScreensT8Reward");
            challengeZombie();
            clickHandCard(handIndex(BattleScreensTest::attack));
            launcher.tick(2);
            assertInstanceOf(CardRewardScreen.class, Minecraft.getInstance().screen);
            int collection = cards().collection().size();

            click(text("Choose a card").orElseThrow());
            click(cardFaces(60).getFirst());
            launcher.tick(2);
            assertEquals(collection + 1, cards().collection().size());
            assertTrue(text("Taken").isPresent());
            // The taken card page does not open again, so no second card can be asked for.
            click(text("Choose a card").orElseThrow());
            assertFalse(text("Choose one card").isPresent());

            click(text("Rotten Flesh").orElseThrow());
            launcher.tick(2);
            assertEquals(1, player.getData(ModAttachments.TOWER_BACKPACK).consumableCount("rotten_flesh"));
        } finally {
            TestWorld.removeDeveloperData();
        }
    }

    /** A forge beside the player, opened as a campfire's is, and the first recipe's card in it. */
    @Test
    void aCardIsForgedFromTheMaterialsItCostsAndNotWithoutThem() throws Exception {
        joinTrainingGround("ScreensT8Forge");
        BlockPos forge = new BlockPos(1, 64, 1);
        player.serverLevel().setBlockAndUpdate(forge, ModBlocks.CARD_FORGE.get().defaultBlockState());
        CardForgeRecipe recipe = CardForgeRecipes.recipes().getFirst();
        PacketDistributor.sendToPlayer(player, new OpenCardForgeScreenPayload(forge, false));
        launcher.tick(1);
        assertInstanceOf(CardForgeScreen.class, Minecraft.getInstance().screen);

        // Without the materials the click sends nothing, so the server does not refuse it either.
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(List.of(), player.receivedMessages());
        assertEquals(List.of(), cards().collection());

        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        recipe.materials().forEach(cost -> backpack.addMaterial(cost.materialId(), cost.amount()));
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        BattleManager.syncBackpackData(player);
        launcher.tick(1);
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(List.of(recipe.outputCardId()), cards().collection().stream().map(CardInstance::cardId).toList());
        assertTrue(player.getData(ModAttachments.TOWER_BACKPACK).materialCounts().values().stream().allMatch(count -> count == 0));
        assertTrue(text("Forged").isPresent());
    }

    @Test
    void aCardLeavesTheDeckAndComesBackFromTheCollection() throws Exception {
        joinTrainingGround("ScreensT8Deck");
        giveStarterCards();
        List<UUID> deck = cards().deck();
        new Console(launcher, player).run("key key.moonspire.open_deck");
        assertInstanceOf(DeckScreen.class, Minecraft.getInstance().screen);

        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(deck.subList(1, deck.size()), cards().deck());
        click(text("Collection").orElseThrow());
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        List<UUID> expected = new ArrayList<>(deck.subList(1, deck.size()));
        expected.add(deck.getFirst());
        assertEquals(expected, cards().deck());
    }

    /**
     * Outside the training ground the deck is only shown, and the last card of a deck stays: the
     * screen sends nothing then, so no card sync comes back.
     */
    @Test
    void theDeckScreenChangesNothingOutsideTheTrainingGroundNorEmptiesTheDeck() throws Exception {
        joinTrainingGround("ScreensT8DeckLocked");
        giveStarterCards();
        List<UUID> deck = cards().deck();
        player.teleportTo(launcher.server().overworld(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        launcher.tick(1);
        long version = ClientCardState.version();
        ClientScreens.openDeckScreen();
        assertTrue(text("The deck can be changed only").isPresent());
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(version, ClientCardState.version());
        assertEquals(deck, cards().deck());

        PlayerCardData one = cards().copy();
        one.setDeck(List.of(deck.getFirst()));
        player.setData(ModAttachments.PLAYER_CARDS, one);
        player.teleportTo(player.server.getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        BattleManager.syncCardData(player);
        launcher.tick(1);
        version = ClientCardState.version();
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(version, ClientCardState.version());
        assertEquals(List.of(deck.getFirst()), cards().deck());
    }
}
