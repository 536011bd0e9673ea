package com.talrilia.moonspire.client;

import static com.talrilia.moonspire.TestWorld.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrilia.moonspire.TestWorld;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.network.ChallengeTargetPayload;
import com.talrilia.moonspire.registry.ModAttachments;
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
 * The battle and deck screens, clicked as a player would in the training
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

    /** The hand index of the first card that matches. */
    private static int handIndex(Predicate<CardInstance> wanted) {
        List<CardInstance> hand = ClientBattleState.snapshot().hand();
        return hand.indexOf(hand.stream().filter(wanted).findFirst().orElseThrow());
    }

    /**
     * Ending the turn lets the monster act and starts the next round. The screen sends no card played
     * after the turn was ended, nor one the energy cannot pay. A sent card would be answered: played in
     * the next round, or refused with its own word.
     */
    @Test
    void theBattleScreenSendsNoCardAfterTheTurnEndedOrWithoutEnergy() throws Exception {
        joinTrainingGround("ScreensNoCard");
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
        joinTrainingGround("ScreensWave");
        challengeZombie();
        click(text("End Turn").orElseThrow());
        launcher.tick(2);
        frame();
        assertFalse(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());
        launcher.tick(20);
        frame();
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn().isEmpty());
    }

    @Test
    void aCardLeavesTheDeckAndComesBackFromTheCollection() throws Exception {
        joinTrainingGround("ScreensDeck");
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
     * Outside the training ground and a run the deck screen does not open, and the last card of a
     * deck stays: the screen sends nothing then, so no card sync comes back.
     */
    @Test
    void theDeckScreenOpensNotInTheOverworldNorEmptiesTheDeck() throws Exception {
        joinTrainingGround("ScreensDeckLocked");
        giveStarterCards();
        List<UUID> deck = cards().deck();
        Console console = new Console(launcher, player);
        player.teleportTo(launcher.server().overworld(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        launcher.tick(1);
        console.run("key key.moonspire.open_deck");
        assertNull(Minecraft.getInstance().screen);

        PlayerCardData one = cards().copy();
        one.setDeck(List.of(deck.getFirst()));
        player.setData(ModAttachments.PLAYER_CARDS, one);
        player.teleportTo(player.server.getLevel(TowerDimensionRules.TRAINING_GROUND_LEVEL), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        BattleManager.syncCardData(player);
        launcher.tick(1);
        console.run("key key.moonspire.open_deck");
        long version = ClientCardState.version();
        click(cardFaces(60).getFirst());
        launcher.tick(2);
        assertEquals(version, ClientCardState.version());
        assertEquals(List.of(deck.getFirst()), cards().deck());
    }
}
