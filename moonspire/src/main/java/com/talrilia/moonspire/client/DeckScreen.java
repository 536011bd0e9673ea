package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.SetDeckPayload;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The player's deck, or the rest of the collection, as a card grid. Where the deck may be changed a
 * click moves a card between the two and sends the new deck; elsewhere the cards are only shown.
 * Opened over another screen (a battle, a shop), it returns there, as the backpack does.
 */
public class DeckScreen extends NoBlurScreen {
    private static final int BOTTOM_RESERVE = 44;

    private final Screen returnScreen;
    private boolean showCollection;
    private CardGridPanel panel;
    /** The deck as this screen last set it; replaced by every card sync. */
    private List<UUID> deck;
    private long syncedCardVersion = -1;

    public DeckScreen(Screen returnScreen) {
        super(Component.translatable("screen.moonspire.deck"));
        this.returnScreen = returnScreen;
    }

    @Override
    protected void init() {
        clearWidgets();
        int y = height - 26;
        MoonSpireTextureButton deckButton = addRenderableWidget(new MoonSpireTextureButton(width / 2 - 154, y, 100, 20,
                Component.translatable("screen.moonspire.deck.show_deck"), button -> show(false)));
        MoonSpireTextureButton collectionButton = addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, y, 100, 20,
                Component.translatable("screen.moonspire.deck.show_collection"), button -> show(true)));
        // The button of the grid already shown is greyed.
        deckButton.active = showCollection;
        collectionButton.active = !showCollection;
        addRenderableWidget(new MoonSpireTextureButton(width / 2 + 54, y, 100, 20, Component.translatable("screen.moonspire.deck.close"),
                button -> onClose()));
        panel = null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        MoonSpireUiTextures.drawOverlay(graphics, width, height);
        // A card sync (this screen's own change coming back, or any other) replaces the local deck.
        if (panel == null || syncedCardVersion != ClientCardState.version()) {
            if (syncedCardVersion != ClientCardState.version()) {
                deck = new ArrayList<>(ClientCardState.cards().deck());
                syncedCardVersion = ClientCardState.version();
            }
            rebuildPanel();
        }
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            panel.render(graphics, font, width, height, mouseX, mouseY, BOTTOM_RESERVE, card -> false,
                    (previewGraphics, previewFont, card, x, y, selected, contentKey) ->
                            CardRenderHelper.renderCard(previewGraphics, previewFont, card, x, y, selected, true, contentKey));
        }
        Component hint = !editable() ? Component.translatable("screen.moonspire.deck.locked")
                : showCollection ? Component.translatable("screen.moonspire.deck.hint_add")
                : Component.translatable("screen.moonspire.deck.hint_remove");
        graphics.drawCenteredString(font, hint, width / 2, height - 40, 0xFFBFB6A8);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen, ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (panel == null) {
            return false;
        }
        if (button == 0 && panel.mouseClicked(width, height, BOTTOM_RESERVE, mouseX, mouseY, button)) {
            return true;
        }
        CardInstance card = panel.cardAt(panel.cardIndexAt(width, height, BOTTOM_RESERVE, mouseX, mouseY));
        if (button == 0 && card != null) {
            moveCard(card.id());
            return true;
        }
        return false;
    }

    /**
     * Moves the card out of the deck, or into it at the end. Nothing is sent where the deck is fixed,
     * nor when it would leave the deck empty (the server keeps a deck of at least one card).
     */
    private void moveCard(UUID cardId) {
        if (!editable()) {
            return;
        }
        List<UUID> next = new ArrayList<>(deck);
        if (showCollection) {
            next.add(cardId);
        } else if (next.size() > 1) {
            next.remove(cardId);
        } else {
            return;
        }
        deck = next;
        PacketDistributor.sendToServer(new SetDeckPayload(List.copyOf(next)));
        rebuildPanel();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return panel != null && panel.mouseDragged(width, height, BOTTOM_RESERVE, mouseY)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return panel != null && panel.mouseReleased(button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return panel != null && panel.scroll(width, height, BOTTOM_RESERVE, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || ClientEvents.OPEN_DECK.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // As the backpack does: back to the battle while one runs, else to the screen underneath
        // while the run's top bar shows.
        if (ClientBattleState.active()) {
            Minecraft.getInstance().setScreen(new BattleScreen());
        } else if (returnScreen != null && TowerTopInfoBar.shouldShow()) {
            Minecraft.getInstance().setScreen(returnScreen);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    Screen returnScreen() {
        return returnScreen;
    }

    /**
     * The server changes a deck in the training ground only, outside a battle and a tower run (a
     * run's deck is every card the run gave); the screen offers the change under the same terms.
     */
    private boolean editable() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && TowerDimensionRules.allowsDeckScreen(minecraft.level, false)
                && !ClientTowerState.active()
                && !ClientBattleState.active();
    }

    private void show(boolean collection) {
        showCollection = collection;
        init();
    }

    private void rebuildPanel() {
        PlayerCardData cards = ClientCardState.cards();
        List<CardInstance> shown = new ArrayList<>();
        if (showCollection) {
            Set<UUID> inDeck = new HashSet<>(deck);
            cards.collection().stream().filter(card -> !inDeck.contains(card.id())).forEach(shown::add);
        } else {
            deck.forEach(id -> cards.findCard(id).ifPresent(shown::add));
        }
        Object contentKey = "deck:" + ClientCardState.version();
        if (panel == null) {
            // A new panel per grid (init drops it), since a panel's title is fixed.
            panel = new CardGridPanel(shown, Component.translatable(showCollection
                    ? "screen.moonspire.deck.collection_title" : "screen.moonspire.deck.deck_title"), contentKey);
        } else {
            panel.setCards(shown, contentKey);
        }
    }
}
