/*
 * Draws the local player's battle from ClientBattleState's latest snapshot on every frame and
 * turns clicks and keys into payloads for the server. render first drops the local state that the
 * new snapshot has answered (hidden played cards, stale marks), then refreshes the button labels
 * and draws the combatant boxes, the energy and prepared row, and the hand. While a pile panel is
 * open, it replaces all of that, and init rebuilds the widgets down to one close button. Cards
 * played here are hidden by instance id in playedCards until a snapshot with a higher sequence
 * arrives or handleUseCardResult reports a refusal. Drawing and hit testing share the same layout
 * helpers, which depend only on the screen size and counts, so the place a card is drawn is the
 * place it is clicked.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.battle.BattleEffectType;
import com.talrilia.moonspire.battle.BattleEnemyIntentSnapshot;
import com.talrilia.moonspire.battle.BattleEntityCardsSnapshot;
import com.talrilia.moonspire.battle.BattlePileSource;
import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardTarget;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.BattlePileContentsPayload;
import com.talrilia.moonspire.network.CancelBattlePayload;
import com.talrilia.moonspire.network.EndTurnPayload;
import com.talrilia.moonspire.network.PrepareCardsPayload;
import com.talrilia.moonspire.network.RequestBattlePilePayload;
import com.talrilia.moonspire.network.SelectBattleTargetPayload;
import com.talrilia.moonspire.network.SelectHandCardsPayload;
import com.talrilia.moonspire.network.SetThinkingPayload;
import com.talrilia.moonspire.network.UseCardPayload;
import com.talrilia.moonspire.network.UseCardResultPayload;
import com.talrilia.moonspire.network.UsePreparedCardPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The battle, drawn from ClientBattleState's snapshot: a box per combatant (health, block, effects,
 * an enemy's intents, an ally's hand and whether it thinks or has ended its turn), the energy, the
 * piles, the prepared row and the hand.
 *
 * <p>A left click on an enemy makes it the target; on a hand card it plays the card (at the target
 * when the card hits one enemy); on a prepared card it plays that. A right click marks hand cards,
 * which the server takes for a card that needs some (an arrow for a bow) and which Prepare pays for
 * now. A played card is hidden until the snapshot after it comes, or comes back when the server
 * refuses it. A pile button shows that pile's cards over the battle.
 */
public class BattleScreen extends NoBlurScreen {
    /**
     * Hand cards are drawn at half the full card size; HAND_W and HAND_H are the rounded scaled
     * sizes that layout and hit tests use.
     */
    private static final float HAND_SCALE = 0.5F;
    private static final int HAND_W = Math.round(CardRenderHelper.CARD_WIDTH * HAND_SCALE);
    private static final int HAND_H = Math.round(CardRenderHelper.CARD_HEIGHT * HAND_SCALE);
    /**
     * Prepared cards are drawn smaller than hand cards; PREPARED_W and PREPARED_H are their
     * rounded on-screen sizes.
     */
    private static final float PREPARED_SCALE = 0.3F;
    private static final int PREPARED_W = Math.round(CardRenderHelper.CARD_WIDTH * PREPARED_SCALE);
    private static final int PREPARED_H = Math.round(CardRenderHelper.CARD_HEIGHT * PREPARED_SCALE);
    /**
     * Pixels a marked hand card is raised. The message line is also drawn this far plus 12 above
     * the hand, so a raised card does not cover it.
     */
    private static final int MARK_LIFT = 8;
    /**
     * Height of each combatant box; the middle row (energy, round, piles, prepared cards) starts 4
     * px below it.
     */
    private static final int BOX_H = 58;
    private static final int BOX_GAP = 6;
    private static final int BUTTON_H = 20;
    private static final int PILE_BUTTON_W = 60;
    private static final int PILE_BUTTON_H = 14;
    /**
     * Space kept free at the bottom of the pile panel for its close button, which init places at
     * height - 26.
     */
    private static final int PILE_BOTTOM_RESERVE = 30;
    private static final int ENEMY_COLOR = 0xFFFF9F9F;
    private static final int PLAYER_COLOR = 0xFF9FD8FF;

    /** Request ids only need to tell this client's requests apart, so one counter serves every battle screen. */
    private static long nextRequestId = 1L;

    /** Cards played and not yet answered by a newer snapshot, with the snapshot sequence they were played at. */
    private final Map<UUID, Long> playedCards = new HashMap<>();
    /**
     * Instance ids of right-clicked hand cards in click order. The whole list goes to the server
     * on each toggle, and it is cleared when a card is played, the marks are prepared, or the turn
     * ends.
     */
    private final List<UUID> markedCards = new ArrayList<>();
    /**
     * -1 until an enemy is clicked. targetId uses it only while it names a living enemy, so a
     * killed choice falls back to the server's choice.
     */
    private int chosenTargetId = -1;
    /**
     * Seeded from the snapshot in the constructor, then flipped locally by toggleThinking, which
     * tells the server of each flip.
     */
    private boolean thinking;
    /** The round in which this screen ended the turn, so the hand stays still until the next one. */
    private int endedRound = -1;
    /**
     * Feedback shown above the hand. It is set by a refusal or a failed local check and cleared by
     * the next successful play or prepare.
     */
    private Component message;
    /**
     * Non-null while a pile's cards are shown; render, init and every mouse handler switch to the
     * panel while it is set.
     */
    private CardGridPanel pilePanel;

    /**
     * These three stay null while the pile panel is shown, but updateButtons runs only when the
     * panel is null, so it always finds them.
     */
    private MoonSpireTextureButton endTurnButton;
    private MoonSpireTextureButton prepareButton;
    private MoonSpireTextureButton thinkingButton;
    /**
     * One button per BattlePileSource, filled by init; updateButtons fetches four of them by
     * source every frame.
     */
    private final Map<BattlePileSource, MoonSpireTextureButton> pileButtons = new HashMap<>();

    public BattleScreen() {
        super(Component.translatable("screen.moonspire.battle"));
        // The thinking flag starts as the server last reported it, so the toggle's label is right
        // before the first click.
        BattleSnapshot.Combatant self = self(ClientBattleState.snapshot());
        thinking = self != null && self.thinking();
    }

    @Override
    protected void init() {
        // init runs again from handleBattlePileContents and closePile, so it clears the widgets
        // and the button fields before rebuilding.
        clearWidgets();
        pileButtons.clear();
        endTurnButton = null;
        prepareButton = null;
        thinkingButton = null;
        // With a pile open, the only widget is a centred close button. The early return leaves the
        // battle buttons null and the pile button map empty.
        if (pilePanel != null) {
            addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 26, 100, BUTTON_H,
                    Component.translatable("screen.moonspire.battle.close"), button -> closePile()));
            return;
        }
        int buttonY = height - BUTTON_H - 4;
        int buttonW = 90;
        // Four 90-wide buttons with three 6 px gaps are centred: 4*90 + 3*6 = 378, so on a
        // 428-wide screen they start at x = 25.
        int x = (width - 4 * buttonW - 3 * 6) / 2;
        endTurnButton = addRenderableWidget(new MoonSpireTextureButton(x, buttonY, buttonW, BUTTON_H,
                Component.translatable("screen.moonspire.battle.end_turn"), button -> endTurn()));
        prepareButton = addRenderableWidget(new MoonSpireTextureButton(x + (buttonW + 6), buttonY, buttonW, BUTTON_H,
                Component.empty(), button -> prepareMarked()));
        thinkingButton = addRenderableWidget(new MoonSpireTextureButton(x + 2 * (buttonW + 6), buttonY, buttonW, BUTTON_H,
                Component.empty(), button -> toggleThinking()));
        addRenderableWidget(new MoonSpireTextureButton(x + 3 * (buttonW + 6), buttonY, buttonW, BUTTON_H,
                Component.translatable("screen.moonspire.battle.leave"), button -> PacketDistributor.sendToServer(new CancelBattlePayload())));
        int pileX = 10;
        // Pile buttons sit 22 px below the middle row's top, under the energy line at top and the
        // round line at top + 10.
        int pileY = middleTop() + 22;
        for (BattlePileSource source : BattlePileSource.values()) {
            // Each button only asks the server for that pile; the answer arrives through
            // handleBattlePileContents, which opens the panel.
            pileButtons.put(source, addRenderableWidget(new MoonSpireTextureButton(pileX, pileY, PILE_BUTTON_W, PILE_BUTTON_H,
                    Component.empty(), button -> PacketDistributor.sendToServer(new RequestBattlePilePayload(source)))));
            pileX += PILE_BUTTON_W + 4;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        BattleSnapshot snapshot = ClientBattleState.snapshot();
        // The open pile panel takes the place of the battle drawing, so the boxes and hand are not
        // drawn behind it.
        if (pilePanel != null) {
            // The frame context is opened around the card drawing and closed by
            // try-with-resources, even when drawing throws.
            try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
                pilePanel.render(graphics, font, width, height, mouseX, mouseY, PILE_BOTTOM_RESERVE, card -> false,
                        (previewGraphics, previewFont, card, x, y, selected, contentKey) ->
                                CardRenderHelper.renderCard(previewGraphics, previewFont, card, x, y, selected, true, contentKey));
            }
        } else if (snapshot.active()) {
            // This runs before the buttons and the hand are drawn, so the prepare count and the
            // hidden cards already match this snapshot.
            forgetAnsweredCards(snapshot);
            updateButtons(snapshot);
            renderCombatants(graphics, snapshot, mouseX, mouseY);
            renderMiddle(graphics, snapshot, mouseX, mouseY);
            renderHand(graphics, snapshot, mouseX, mouseY);
        }
        // Widgets, the top bar and the reward animations are drawn after the battle content, so
        // they sit on top of it, even when the snapshot is inactive.
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    /**
     * A newer snapshot has the server's word on every card played before it, so those cards show
     * (or stay gone) as it says; marks on cards no longer in the hand go too.
     */
    private void forgetAnsweredCards(BattleSnapshot snapshot) {
        // A card played at sequence 7 stays hidden while the snapshot is 7 and is forgotten once
        // sequence 8 arrives.
        playedCards.values().removeIf(sequence -> sequence < snapshot.sequence());
        markedCards.removeIf(id -> snapshot.hand().stream().noneMatch(card -> card.id().equals(id)));
    }

    private void updateButtons(BattleSnapshot snapshot) {
        // Ending the turn and preparing both follow canAct; preparing also needs at least one
        // mark.
        boolean canAct = canAct(snapshot);
        endTurnButton.active = canAct;
        prepareButton.active = canAct && !markedCards.isEmpty();
        // The prepare label carries the number of marks, so it changes as soon as a card is
        // right-clicked.
        prepareButton.setMessage(Component.translatable("screen.moonspire.battle.prepare", markedCards.size()));
        thinkingButton.setMessage(Component.translatable(thinking ? "screen.moonspire.battle.thinking_on" : "screen.moonspire.battle.thinking_off"));
        // The battle deck label shows no count, while the other three piles show their sizes from
        // the snapshot.
        pileButtons.get(BattlePileSource.BATTLE_DECK).setMessage(Component.translatable("screen.moonspire.battle.pile.battle_deck"));
        pileButtons.get(BattlePileSource.DRAW).setMessage(Component.translatable("screen.moonspire.battle.pile.draw", snapshot.drawPileSize()));
        pileButtons.get(BattlePileSource.DISCARD).setMessage(Component.translatable("screen.moonspire.battle.pile.discard", snapshot.discardPileSize()));
        pileButtons.get(BattlePileSource.EXHAUST).setMessage(Component.translatable("screen.moonspire.battle.pile.exhaust", snapshot.exhaustPileSize()));
    }

    private void renderCombatants(GuiGraphics graphics, BattleSnapshot snapshot, int mouseX, int mouseY) {
        List<BattleSnapshot.Combatant> combatants = orderedCombatants(snapshot);
        // The target is worked out once per frame, so the highlighted box is the enemy a
        // single-enemy card would hit now.
        int targetId = targetId(snapshot);
        for (int index = 0; index < combatants.size(); index++) {
            BattleSnapshot.Combatant combatant = combatants.get(index);
            int x = boxX(combatants.size(), index);
            int y = contentTop();
            int boxWidth = boxWidth(combatants.size());
            MoonSpireUiTextures.drawDarkPanel(graphics, x, y, boxWidth, BOX_H);
            // A solid gold border marks the target and a faint one marks a hovered enemy; player
            // boxes never get a border.
            if (!combatant.player() && combatant.entityId() == targetId) {
                drawBorder(graphics, x, y, boxWidth, BOX_H, 0xFFFFD166);
            } else if (!combatant.player() && inside(mouseX, mouseY, x, y, boxWidth, BOX_H)) {
                drawBorder(graphics, x, y, boxWidth, BOX_H, 0x88FFD166);
            }
            // The line list is rebuilt each frame from the snapshot, so a box shows no state older
            // than the snapshot.
            List<Component> lines = boxLines(snapshot, combatants, combatant);
            int lineY = y + 4;
            for (int line = 0; line < lines.size(); line++) {
                // Lines keep their places, so an empty one (no block, no effects) is skipped, not closed up.
                String text = font.plainSubstrByWidth(lines.get(line).getString(), boxWidth - 8);
                if (!text.isEmpty()) {
                    // Only the name line is coloured by side (blue for players, red for enemies);
                    // the other lines use one light colour.
                    int color = line == 0 ? (combatant.player() ? PLAYER_COLOR : ENEMY_COLOR) : 0xFFE8E0D0;
                    graphics.drawString(font, text, x + 4, lineY, color, false);
                }
                // The y step is taken even for a skipped line, which keeps every line at its fixed
                // row.
                lineY += font.lineHeight + 1;
            }
        }
    }

    /** Name, health, block and effects, then an enemy's intents or a player's state and hand. */
    private List<Component> boxLines(BattleSnapshot snapshot, List<BattleSnapshot.Combatant> combatants, BattleSnapshot.Combatant combatant) {
        List<Component> lines = new ArrayList<>();
        lines.add(combatantName(combatants, combatant));
        // Health is rounded for display, so 7.6 of 20.0 shows as 8 of 20.
        lines.add(Component.translatable("screen.moonspire.battle.health", Math.round(combatant.health()), Math.round(combatant.maxHealth())));
        // The status line gathers block and effects into one component and stays empty when there
        // are none.
        MutableComponent status = Component.empty();
        if (combatant.block() > 0) {
            status.append(Component.translatable("screen.moonspire.battle.block", combatant.block()));
        }
        // Effects are listed in enum order, only those with positive stacks; a missing translation
        // falls back to the enum name.
        for (BattleEffectType type : BattleEffectType.values()) {
            int stacks = combatant.effects().getOrDefault(type, 0);
            if (stacks > 0) {
                String key = "screen.moonspire.battle.effect." + type.name().toLowerCase(Locale.ROOT);
                status.append(" ").append(Component.translatableWithFallback(key, type.name(), stacks));
            }
        }
        lines.add(status);
        // A defeated combatant stops after its status line, so it shows no intents, state or hand.
        if (combatant.health() <= 0.0F) {
            lines.add(Component.translatable("screen.moonspire.battle.defeated"));
            return lines;
        }
        if (!combatant.player()) {
            // Only the first intent entry with this enemy's id is used.
            BattleEnemyIntentSnapshot intents = snapshot.enemyIntents().stream()
                    .filter(intent -> intent.entityId() == combatant.entityId())
                    .findFirst()
                    .orElse(null);
            if (intents != null && !intents.cards().isEmpty()) {
                // Only the first queued card is named; the others are counted, so three queued
                // cards show the first and "+2".
                CardInstance next = intents.cards().getFirst();
                lines.add(intents.cards().size() > 1
                        ? Component.translatable("screen.moonspire.battle.intent_more", intentLabel(next), intents.cards().size() - 1)
                        : Component.translatable("screen.moonspire.battle.intent", intentLabel(next)));
                // When no combatant has the id returned for the next card, no target line is
                // added.
                int intentTarget = intents.targetEntityIdFor(next.id());
                combatants.stream().filter(other -> other.entityId() == intentTarget).findFirst()
                        .ifPresent(target -> lines.add(Component.translatable("screen.moonspire.battle.intent_target", combatantName(combatants, target))));
            }
            return lines;
        }
        // An ended turn outranks thinking, so a player who has ended shows only that.
        if (combatant.endedTurn()) {
            lines.add(Component.translatable("screen.moonspire.battle.ended_turn"));
        } else if (combatant.thinking()) {
            lines.add(Component.translatable("screen.moonspire.battle.thinking"));
        }
        // The hand count appears only when the snapshot carries a hand for this entity.
        snapshot.entityHands().stream()
                .filter(hand -> hand.entityId() == combatant.entityId())
                .findFirst()
                .map(BattleEntityCardsSnapshot::cards)
                .ifPresent(cards -> lines.add(Component.translatable("screen.moonspire.battle.hand_count", cards.size())));
        return lines;
    }

    /** A queued card with the damage or block it will deal. */
    private static Component intentLabel(CardInstance card) {
        CardRenderHelper.CardValues values = CardRenderHelper.CardValues.original(card);
        // Damage is checked first, so a card with both damage and block shows only its damage; a
        // card with neither shows just its name.
        if (values.damage() > 0) {
            return Component.translatable("screen.moonspire.battle.intent_damage", CardRenderHelper.name(card), values.damage());
        }
        if (values.block() > 0) {
            return Component.translatable("screen.moonspire.battle.intent_block", CardRenderHelper.name(card), values.block());
        }
        return CardRenderHelper.name(card);
    }

    private void renderMiddle(GuiGraphics graphics, BattleSnapshot snapshot, int mouseX, int mouseY) {
        int top = middleTop();
        // Energy is drawn with a shadow, in yellow, at the left of the middle row, with the round
        // one line below.
        graphics.drawString(font, Component.translatable("screen.moonspire.battle.energy", snapshot.energy(), snapshot.maxEnergy()),
                10, top, 0xFFFFE07A, true);
        graphics.drawString(font, Component.translatable("screen.moonspire.battle.round", snapshot.round()), 10, top + 10, 0xFFE8E0D0, false);
        // Played prepared cards are hidden just like hand cards, and the hover index is found with
        // the same layout used to draw them.
        List<CardInstance> prepared = visiblePrepared(snapshot);
        int hovered = preparedAt(prepared.size(), mouseX, mouseY);
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            for (int index = 0; index < prepared.size(); index++) {
                graphics.pose().pushPose();
                // Translating before scaling places the card's origin at the layout position while
                // the card draws at 0,0 in its own scaled space.
                graphics.pose().translate(preparedX(prepared.size(), index), top, 0.0F);
                graphics.pose().scale(PREPARED_SCALE, PREPARED_SCALE, 1.0F);
                CardRenderHelper.renderCard(graphics, font, prepared.get(index), 0, 0, index == hovered, true, contentKey(snapshot));
                graphics.pose().popPose();
            }
        }
        if (!prepared.isEmpty()) {
            Component label = Component.translatable("screen.moonspire.battle.prepared");
            // The label is right-aligned 4 px to the left of the first prepared card, and only
            // appears when the row is not empty.
            graphics.drawString(font, label, preparedX(prepared.size(), 0) - font.width(label) - 4, top, 0xFFE8E0D0, false);
        }
        if (message != null) {
            // The message is centred above the hand, high enough that a raised marked card does
            // not cover it.
            graphics.drawCenteredString(font, message, width / 2, handTop() - MARK_LIFT - 12, 0xFFFF8A7A);
        }
    }

    private void renderHand(GuiGraphics graphics, BattleSnapshot snapshot, int mouseX, int mouseY) {
        // The hand is kept as indices into the snapshot's hand rather than cards, so a click sends
        // the server's index even when earlier cards are hidden.
        List<Integer> hand = visibleHand(snapshot);
        int hovered = handAt(snapshot, hand, mouseX, mouseY);
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            for (int slot = 0; slot < hand.size(); slot++) {
                // The hovered card is drawn last, so it shows whole over its neighbours.
                if (slot != hovered) {
                    renderHandCard(graphics, snapshot, hand, slot, false);
                }
            }
            if (hovered >= 0) {
                renderHandCard(graphics, snapshot, hand, hovered, true);
            }
        }
        if (hovered >= 0) {
            // The hovered slot is mapped back through the index list to the snapshot card.
            CardInstance card = snapshot.hand().get(hand.get(hovered));
            // Keyword tips are drawn outside the frame context, after all cards, so nothing covers
            // them.
            CardRenderHelper.renderKeywordTipsBeside(graphics, font, card, handX(hand.size(), hovered), handCardY(card), HAND_W, HAND_H, width, height);
        }
    }

    private void renderHandCard(GuiGraphics graphics, BattleSnapshot snapshot, List<Integer> hand, int slot, boolean hovered) {
        CardInstance card = snapshot.hand().get(hand.get(slot));
        graphics.pose().pushPose();
        // The marked lift comes from handCardY, so drawing and hit testing raise the card by the
        // same amount.
        graphics.pose().translate(handX(hand.size(), slot), handCardY(card), 0.0F);
        graphics.pose().scale(HAND_SCALE, HAND_SCALE, 1.0F);
        // A marked card is drawn selected like the hovered one, so marks stay visible when the
        // mouse is elsewhere.
        CardRenderHelper.renderCard(graphics, font, card, 0, 0, hovered || markedCards.contains(card.id()), true, contentKey(snapshot));
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Top bar clicks are handled first, so they work both over the pile panel and during a
        // battle.
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen, ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        // Widget buttons come next; a click on one never reaches the cards behind it.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // While a pile is shown, a right click closes it and any other button goes to the panel;
        // the click is always consumed.
        if (pilePanel != null) {
            if (button == 1) {
                closePile();
            } else {
                pilePanel.mouseClicked(width, height, PILE_BOTTOM_RESERVE, mouseX, mouseY, button);
            }
            return true;
        }
        BattleSnapshot snapshot = ClientBattleState.snapshot();
        if (!snapshot.active()) {
            // Without an active battle the click is not consumed.
            return false;
        }
        List<Integer> hand = visibleHand(snapshot);
        // The hand is tested before the prepared row and the boxes, so a hand card drawn over
        // another element wins the click.
        int slot = handAt(snapshot, hand, mouseX, mouseY);
        if (slot >= 0) {
            int handIndex = hand.get(slot);
            if (button == 0) {
                playHandCard(snapshot, handIndex);
            } else if (button == 1) {
                // The right click marks the snapshot card at the mapped hand index, not at the
                // visible slot.
                toggleMark(snapshot.hand().get(handIndex).id());
            }
            return true;
        }
        List<CardInstance> prepared = visiblePrepared(snapshot);
        int preparedIndex = preparedAt(prepared.size(), mouseX, mouseY);
        // Prepared cards respond only to the left button.
        if (button == 0 && preparedIndex >= 0) {
            playPreparedCard(snapshot, prepared.get(preparedIndex));
            return true;
        }
        List<BattleSnapshot.Combatant> combatants = orderedCombatants(snapshot);
        for (int index = 0; index < combatants.size(); index++) {
            BattleSnapshot.Combatant combatant = combatants.get(index);
            // Only a left click on a living enemy's box sets the target. The server is told too,
            // so its selectedTargetId follows.
            if (button == 0 && !combatant.player() && combatant.health() > 0.0F
                    && inside(mouseX, mouseY, boxX(combatants.size(), index), contentTop(), boxWidth(combatants.size()), BOX_H)) {
                chosenTargetId = combatant.entityId();
                PacketDistributor.sendToServer(new SelectBattleTargetPayload(chosenTargetId));
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is sent after this player ended its turn, nor for a card the energy cannot pay (the
     * hand shows what each card costs now); the server refuses those anyway.
     */
    private void playHandCard(BattleSnapshot snapshot, int handIndex) {
        CardInstance card = snapshot.hand().get(handIndex);
        if (!canAct(snapshot)) {
            message = Component.translatable("screen.moonspire.battle.turn_over");
            return;
        }
        // The cost is checked against the snapshot's current energy; a card costing 2 with 1
        // energy is stopped here with a message.
        if (card.cost() > snapshot.energy()) {
            message = Component.translatable("screen.moonspire.battle.no_energy");
            return;
        }
        message = null;
        // Recording the snapshot sequence hides the card until a newer snapshot or a refusal.
        playedCards.put(card.id(), snapshot.sequence());
        // The server clears the marked cards with any card played, so they are cleared here too.
        markedCards.clear();
        // Each send takes a new request id. Both the hand index and the card's instance id are
        // sent, along with the target from cardTarget.
        PacketDistributor.sendToServer(new UseCardPayload(nextRequestId++, handIndex, cardTarget(snapshot, card), card.id()));
    }

    private void playPreparedCard(BattleSnapshot snapshot, CardInstance card) {
        if (!canAct(snapshot)) {
            message = Component.translatable("screen.moonspire.battle.turn_over");
            return;
        }
        message = null;
        // A prepared card is hidden the same way as a hand card. No energy check is made here,
        // because prepared cards were paid when they were prepared.
        playedCards.put(card.id(), snapshot.sequence());
        markedCards.clear();
        PacketDistributor.sendToServer(new UsePreparedCardPayload(nextRequestId++, card.id(), cardTarget(snapshot, card)));
    }

    private void toggleMark(UUID cardId) {
        // List.remove returns false when the id was not marked, and then the id is added, so one
        // method both marks and unmarks.
        if (!markedCards.remove(cardId)) {
            markedCards.add(cardId);
        }
        // The server gets the whole mark list after each toggle, not just the change.
        PacketDistributor.sendToServer(new SelectHandCardsPayload(List.copyOf(markedCards)));
    }

    /** The marked cards are prepared together, paid at once, so their costs must fit the energy together. */
    private void prepareMarked() {
        BattleSnapshot snapshot = ClientBattleState.snapshot();
        // Costs of hand cards whose id is marked are summed; marks naming cards no longer in the
        // hand add nothing.
        int cost = snapshot.hand().stream().filter(card -> markedCards.contains(card.id())).mapToInt(CardInstance::cost).sum();
        if (cost > snapshot.energy()) {
            message = Component.translatable("screen.moonspire.battle.no_energy");
            return;
        }
        message = null;
        // A copy is sent before the marks are cleared, so clearing cannot change what the payload
        // holds.
        PacketDistributor.sendToServer(new PrepareCardsPayload(List.copyOf(markedCards)));
        markedCards.clear();
    }

    private void endTurn() {
        // Recording the round before sending makes canAct false at once, until a snapshot with
        // another round arrives.
        endedRound = ClientBattleState.snapshot().round();
        markedCards.clear();
        PacketDistributor.sendToServer(new EndTurnPayload());
    }

    private void toggleThinking() {
        // The label follows on the next frame through updateButtons.
        thinking = !thinking;
        PacketDistributor.sendToServer(new SetThinkingPayload(thinking));
    }

    /** A refused card comes back to the hand, with a word why; a played one waits for the snapshot. */
    void handleUseCardResult(UseCardResultPayload payload) {
        // An accepted card stays hidden; forgetAnsweredCards shows or drops it when the next
        // snapshot comes.
        if (payload.accepted()) {
            return;
        }
        // Removing the id shows the card again at once, without waiting for a snapshot; a null id
        // leaves every hidden card hidden.
        if (payload.cardId() != null) {
            playedCards.remove(payload.cardId());
        }
        message = Component.translatable("screen.moonspire.battle.card_refused");
    }

    void handleBattlePileContents(BattlePileContentsPayload payload) {
        // The panel key joins the pile and the snapshot sequence, so the same pile opened after a
        // newer snapshot is laid out anew.
        pilePanel = new CardGridPanel(payload.cards(),
                Component.translatable("screen.moonspire.battle.pile_title." + payload.source().name().toLowerCase(Locale.ROOT)),
                "battle_pile:" + payload.source() + ":" + ClientBattleState.snapshot().sequence());
        // init rebuilds the widgets for panel mode, leaving only the close button.
        init();
    }

    private void closePile() {
        pilePanel = null;
        init();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An open panel gets a drag first; when it does not use the drag, the screen's own
        // handling runs.
        return pilePanel != null && pilePanel.mouseDragged(width, height, PILE_BOTTOM_RESERVE, mouseY)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases and scrolls follow the same order, panel first, then the screen's default
        // handling.
        return pilePanel != null && pilePanel.mouseReleased(button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return pilePanel != null && pilePanel.scroll(width, height, PILE_BOTTOM_RESERVE, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Top bar shortcuts are checked before escape, so they work both in the battle and over a
        // pile.
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes a shown pile; otherwise it pauses over the battle, which it returns to.
            if (pilePanel != null) {
                closePile();
            } else {
                ClientScreens.openReturnPauseScreen(this);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    /** Whether this player may still act this round: not after ending its turn, nor when defeated. */
    private boolean canAct(BattleSnapshot snapshot) {
        BattleSnapshot.Combatant self = self(snapshot);
        // All three conditions must hold; when the local combatant is missing, only the ended
        // round and the player's health decide.
        return endedRound != snapshot.round() && snapshot.playerHealth() > 0.0F && (self == null || !self.endedTurn());
    }

    /**
     * This player's combatant, found by the local player's entity id (the server's id for it), or
     * null when no combatant has that id.
     */
    private static BattleSnapshot.Combatant self(BattleSnapshot snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no local player there is no id to match, so self is null.
        if (minecraft.player == null) {
            return null;
        }
        int id = minecraft.player.getId();
        // The first combatant whose entity id equals the local player's id is taken.
        return snapshot.combatants().stream().filter(combatant -> combatant.entityId() == id).findFirst().orElse(null);
    }

    /** A card aimed at one enemy goes at the target; any other card names none (-1). */
    private int cardTarget(BattleSnapshot snapshot, CardInstance card) {
        // A card counts as single-target when any of its effects is SINGLE_ENEMY, even if its
        // other effects hit self or all enemies.
        boolean single = card.effects().stream().anyMatch(effect -> effect.target() == CardTarget.SINGLE_ENEMY);
        return single ? targetId(snapshot) : -1;
    }

    /** The enemy chosen here, else the server's choice, else the first living enemy; -1 when none lives. */
    private int targetId(BattleSnapshot snapshot) {
        // Each candidate is accepted only when it names a living enemy, so a killed or stale id
        // moves on to the next choice.
        for (int candidate : new int[] {chosenTargetId, snapshot.selectedTargetId()}) {
            if (snapshot.combatants().stream().anyMatch(c -> !c.player() && c.health() > 0.0F && c.entityId() == candidate)) {
                return candidate;
            }
        }
        // The last fallback follows the snapshot's order, which is also the order the enemy boxes
        // are drawn in.
        return snapshot.combatants().stream()
                .filter(combatant -> !combatant.player() && combatant.health() > 0.0F)
                .mapToInt(BattleSnapshot.Combatant::entityId)
                .findFirst()
                .orElse(-1);
    }

    /** Players first, then enemies, each in the snapshot's order. */
    private static List<BattleSnapshot.Combatant> orderedCombatants(BattleSnapshot snapshot) {
        List<BattleSnapshot.Combatant> ordered = new ArrayList<>();
        // Two passes keep the snapshot's relative order within each side.
        snapshot.combatants().stream().filter(BattleSnapshot.Combatant::player).forEach(ordered::add);
        snapshot.combatants().stream().filter(combatant -> !combatant.player()).forEach(ordered::add);
        return ordered;
    }

    /**
     * The entity's own name when the client has it, else "You", or "Ally"/"Enemy" numbered in box
     * order.
     */
    private Component combatantName(List<BattleSnapshot.Combatant> combatants, BattleSnapshot.Combatant combatant) {
        Minecraft minecraft = Minecraft.getInstance();
        // The local player is always shown as "You", before any entity lookup.
        if (minecraft.player != null && combatant.entityId() == minecraft.player.getId()) {
            return Component.translatable("screen.moonspire.battle.you");
        }
        // The combatant id is looked up in the client level; this finds nothing for entities the
        // client has not loaded.
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(combatant.entityId());
        if (entity != null) {
            return entity.getDisplayName();
        }
        // Only earlier boxes on the same side are counted: with two players and then enemies A, B
        // and C, C gets number 3.
        int number = 1;
        for (BattleSnapshot.Combatant other : combatants) {
            if (other == combatant) {
                break;
            }
            if (other.player() == combatant.player()) {
                number++;
            }
        }
        return Component.translatable(combatant.player() ? "screen.moonspire.battle.ally" : "screen.moonspire.battle.enemy", number);
    }

    /** Indices into the snapshot's hand of the cards not waiting on a play. */
    private List<Integer> visibleHand(BattleSnapshot snapshot) {
        List<Integer> shown = new ArrayList<>();
        for (int index = 0; index < snapshot.hand().size(); index++) {
            // Only cards waiting on a play are left out, matched by instance id.
            if (!playedCards.containsKey(snapshot.hand().get(index).id())) {
                shown.add(index);
            }
        }
        return shown;
    }

    private List<CardInstance> visiblePrepared(BattleSnapshot snapshot) {
        // The same played-card filter is applied to the prepared row.
        return snapshot.preparedCards().stream().filter(card -> !playedCards.containsKey(card.id())).toList();
    }

    /** The slot of the hand card under the mouse, the topmost (rightmost) of overlapping ones; -1 when none. */
    private int handAt(BattleSnapshot snapshot, List<Integer> hand, double mouseX, double mouseY) {
        // The search runs from the right because later slots are drawn over earlier ones, so the
        // card on top gets the click.
        for (int slot = hand.size() - 1; slot >= 0; slot--) {
            CardInstance card = snapshot.hand().get(hand.get(slot));
            // inside compares inclusively, so a size less 1 covers exactly HAND_W by HAND_H
            // pixels.
            if (inside(mouseX, mouseY, handX(hand.size(), slot), handCardY(card), HAND_W - 1, HAND_H - 1)) {
                return slot;
            }
        }
        return -1;
    }

    private int preparedAt(int count, double mouseX, double mouseY) {
        for (int index = 0; index < count; index++) {
            // The prepared cards do not overlap, so the first match is the only one.
            if (inside(mouseX, mouseY, preparedX(count, index), middleTop(), PREPARED_W - 1, PREPARED_H - 1)) {
                return index;
            }
        }
        return -1;
    }

    /** The hand is centred; with many cards they overlap so that all fit the width. */
    private int handX(int count, int slot) {
        // The step is the card width plus 4 px, shrunk when needed: on a 400-wide screen with
        // HAND_W of 50 and 10 cards, (400 - 20 - 50) / 9 = 36, so the cards overlap.
        int step = count <= 1 ? HAND_W : Math.min(HAND_W + 4, (width - 20 - HAND_W) / (count - 1));
        // The width spanned is every step but the last plus one whole card, and it is centred on
        // the screen.
        int total = step * Math.max(0, count - 1) + HAND_W;
        return (width - total) / 2 + slot * step;
    }

    /** Marked cards stand a little higher than the rest of the hand. */
    private int handCardY(CardInstance card) {
        // The lift only raises a card; it does not change its x, so marked and unmarked cards keep
        // their slots.
        return handTop() - (markedCards.contains(card.id()) ? MARK_LIFT : 0);
    }

    /** The prepared row ends at the right edge. */
    private int preparedX(int count, int index) {
        // With count cards, the last one ends exactly at width - 10: its x is width - 10 -
        // PREPARED_W.
        return width - 10 - count * (PREPARED_W + 4) + 4 + index * (PREPARED_W + 4);
    }

    private int handTop() {
        // The hand's bottom sits 4 px above the buttons, which start at height - BUTTON_H - 4.
        return height - BUTTON_H - 8 - HAND_H;
    }

    private int contentTop() {
        // The boxes move down when the tower top bar is shown, and everything in the middle row
        // moves down with them.
        return TowerTopInfoBar.shouldShow() ? TowerTopInfoBar.CONTENT_TOP : 8;
    }

    private int middleTop() {
        return contentTop() + BOX_H + 4;
    }

    private int boxWidth(int count) {
        // Boxes are at most 120 wide. With 5 combatants on a 400-wide screen, each gets (400 - 16
        // - 4*6) / 5 = 72; max(1, count) avoids dividing by zero.
        return Math.min(120, (width - 16 - Math.max(0, count - 1) * BOX_GAP) / Math.max(1, count));
    }

    private int boxX(int count, int index) {
        int boxWidth = boxWidth(count);
        // The row of boxes and gaps is centred, using the same width that boxWidth gives.
        int total = count * boxWidth + Math.max(0, count - 1) * BOX_GAP;
        return (width - total) / 2 + index * (boxWidth + BOX_GAP);
    }

    /**
     * Hand and prepared cards share this key, so both are laid out anew for each snapshot of each
     * battle.
     */
    private static String contentKey(BattleSnapshot snapshot) {
        // The hand's costs can change between snapshots, so each snapshot lays its cards out anew.
        return "battle:" + snapshot.battleId() + ":" + snapshot.sequence();
    }

    private static void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // The four one-pixel fills draw the top, bottom, left and right edges inside the given
        // rectangle.
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Both edges are inclusive, so a point on the right or bottom edge counts as inside.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
}
