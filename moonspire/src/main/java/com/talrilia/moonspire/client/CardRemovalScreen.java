/*
 * Shows the player's card collection as a scrollable grid and lets a left-click on a card send
 * that card's id to the server as the card to remove. The grid is refilled during render whenever
 * the client card store's version changes, so server-side updates appear without reopening the
 * screen. Top-bar clicks and shortcuts are checked before any card input. Right-click, Escape and
 * close all go back to the shop screen this was opened from, or to no screen if the return screen
 * is not a shop.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.ConfirmCardRemovalPayload;
import com.talrilia.moonspire.network.OpenCardRemovalScreenPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class CardRemovalScreen extends NoBlurScreen implements TowerCriticalChoiceScreen {
    /**
     * Passed to every panel call, so drawing, hit-testing, dragging and scrolling all share one
     * layout with no space held back below the grid.
     */
    private static final int BOTTOM_RESERVE = 0;

    private final OpenCardRemovalScreenPayload payload;
    private final Screen returnScreen;
    /**
     * Card store version the panel was last filled from; render compares it with the current
     * version to decide when to refill.
     */
    private long syncedCardVersion;
    private final CardGridPanel cardPanel;
    /**
     * Once set, later left-clicks on cards send nothing more from this screen instance, since
     * nothing in this class clears it.
     */
    private boolean removalRequested;

    CardRemovalScreen(OpenCardRemovalScreenPayload payload, Screen returnScreen) {
        super(Component.translatable("screen.moonspire.shop.remove_card_title"));
        this.payload = payload;
        this.returnScreen = returnScreen;
        // The content key carries the version, so a store at version 7 gives "shop_remove:7" and
        // each refill gets a distinct key.
        this.cardPanel = new CardGridPanel(ClientCardState.cards().collection(), this.title, "shop_remove:" + ClientCardState.version());
        this.syncedCardVersion = ClientCardState.version();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        MoonSpireUiTextures.drawOverlay(graphics, this.width, this.height);
        // Runs before the panel draws, so a version bump between frames shows the new cards in the
        // same frame.
        if (syncedCardVersion != ClientCardState.version()) {
            cardPanel.setCards(ClientCardState.cards().collection(), "shop_remove:" + ClientCardState.version());
            syncedCardVersion = ClientCardState.version();
        }
        // The frame context wraps only the panel render and is closed by try-with-resources even
        // if rendering throws.
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            cardPanel.render(
                    graphics,
                    this.font,
                    this.width,
                    this.height,
                    mouseX,
                    mouseY,
                    BOTTOM_RESERVE,
                    card -> false,
                    (previewGraphics, previewFont, card, x, y, selectedCard, contentKey) -> CardRenderHelper.renderCard(previewGraphics, previewFont, card, x, y, selectedCard, true, contentKey)
            );
        }
        // Drawn after the grid so the top bar and fly-in animations sit above the cards.
        TowerTopInfoBar.render(graphics, this.font, this.width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, this.font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click the top bar consumes never reaches the grid or the removal logic.
        if (TowerTopInfoBar.handleClick(
                mouseX,
                mouseY,
                button,
                ClientScreens::openBackpackScreen,
                ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap
        )) {
            return true;
        }
        if (button == 1) {
            returnToShop();
            return true;
        }
        // The panel's own handling wins first, so only left-clicks the panel does not consume can
        // pick a card.
        if (button == 0
                && cardPanel.mouseClicked(this.width, this.height, BOTTOM_RESERVE, mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && !removalRequested) {
            int index = cardPanel.cardIndexAt(this.width, this.height, BOTTOM_RESERVE, mouseX, mouseY);
            // A click on empty space gives a null card and falls through to the default screen
            // handling.
            CardInstance card = cardPanel.cardAt(index);
            if (card != null) {
                // The flag is set before the packet is sent, so a second click in the same tick
                // cannot send another request.
                removalRequested = true;
                PacketDistributor.sendToServer(new ConfirmCardRemovalPayload(card.id()));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return cardPanel.mouseDragged(this.width, this.height, BOTTOM_RESERVE, mouseY)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return cardPanel.mouseReleased(button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return cardPanel.scroll(this.width, this.height, BOTTOM_RESERVE, scrollY)
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            returnToShop();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Closing routes through returnToShop instead of the default close, so the shop screen is
     * restored.
     */
    @Override
    public void onClose() {
        returnToShop();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean moonspireCriticalChoiceActive() {
        // Reports a critical choice only while returning to a ShopScreen that itself reports one.
        return returnScreen instanceof ShopScreen shopScreen && shopScreen.moonspireCriticalChoiceActive();
    }

    Screen returnScreen() {
        return returnScreen;
    }

    private void returnToShop() {
        // Any return screen other than a ShopScreen is dropped, and passing null closes the GUI.
        Minecraft.getInstance().setScreen(returnScreen instanceof ShopScreen ? returnScreen : null);
    }
}
