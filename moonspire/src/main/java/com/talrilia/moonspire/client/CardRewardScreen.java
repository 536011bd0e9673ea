/*
 * Shows the reward pages as a scrollable list. Clicking a page either claims it at once or, for a
 * card page, switches the same screen into a card-choice view. `openCardPage` selects the view:
 * `init` rebuilds the single bottom button for it, and `render`, `mouseClicked`, `mouseScrolled`
 * and `keyPressed` all branch on it. Each claim sends a `SelectRewardPayload` with the page index,
 * records the index in `claimed` and closes the screen once every page is recorded. `rowY`/`rowAt`
 * and `cardX`/`cardAt`/`cardScale` compute the same geometry for drawing and for hit testing, so
 * what is hovered is always what is drawn there.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.RelicDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The rewards of a battle or chest, one row per page. A relic, material, consumable or gold page is
 * taken with one click; a card page opens its cards, of which one is taken. Each page is taken once
 * (the server ignores a second claim), and Finish gives up the pages left. The server does not
 * resend the pages, so the screen keeps which pages were taken itself.
 */
public class CardRewardScreen extends NoBlurScreen {
    private static final int PANEL_W = 300;
    /**
     * Rows are stacked ROW_H + ROW_GAP = 26 pixels apart.
     */
    private static final int ROW_H = 22;
    private static final int ROW_GAP = 4;
    private static final int ICON = 16;
    /**
     * Height kept free at the bottom for the button, which spans height - 26 to height - 6.
     */
    private static final int BOTTOM_RESERVE = 32;
    private static final int CARD_GAP = 12;

    private final UUID rewardId;
    private final List<OpenRewardScreenPayload.RewardPage> pages;
    /**
     * Holds indices into pages. It is only added to, so a page once taken stays greyed for the
     * life of the screen.
     */
    private final Set<Integer> claimed = new HashSet<>();
    /** The card page whose cards are shown, or -1 for the page list. */
    private int openCardPage = -1;
    /**
     * Index of the first row drawn. `mouseScrolled` keeps it between 0 and pages.size() - 1.
     */
    private int scrollRows;

    public CardRewardScreen(UUID rewardId, List<OpenRewardScreenPayload.RewardPage> pages) {
        super(Component.translatable("screen.moonspire.reward"));
        this.rewardId = rewardId;
        // A null list becomes an empty one; the copy is immutable, so indices sent to the server
        // keep matching what was shown.
        this.pages = List.copyOf(pages == null ? List.of() : pages);
    }

    /**
     * The gold coin drawn beside gold amounts (the reward rows, the top bar, shop prices): a plain
     * coin of two fills, size pixels square.
     */
    public static void renderGoldIcon(GuiGraphics graphics, int x, int y, int size) {
        // A zero or negative size draws nothing, which also keeps the fills below from getting
        // inverted bounds.
        if (size <= 0) {
            return;
        }
        // The rim is an eighth of the size but at least 1 pixel; size 16 gives rim 2.
        int rim = Math.max(1, size / 8);
        // Two overlapping rectangles, one inset in x and one inset in y, make the dark outline
        // with clipped corners; for size 16 they span x 2..14 by the full height, and the full
        // width by y 2..14.
        graphics.fill(x + rim, y, x + size - rim, y + size, 0xFFB8860B);
        graphics.fill(x, y + rim, x + size, y + size - rim, 0xFFB8860B);
        // The light face repeats the same clipped shape inset by one more rim, so with size 16 it
        // covers x 4..12 and y 2..14, plus x 2..14 and y 4..12.
        graphics.fill(x + 2 * rim, y + rim, x + size - 2 * rim, y + size - rim, 0xFFFFD54A);
        graphics.fill(x + rim, y + 2 * rim, x + size - rim, y + size - 2 * rim, 0xFFFFD54A);
    }

    @Override
    protected void init() {
        // `init` runs again on every switch between list and cards. Clearing first stops the Back
        // and Finish buttons from piling up on top of each other.
        clearWidgets();
        if (openCardPage >= 0) {
            addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 26, 100, 20,
                    Component.translatable("screen.moonspire.reward.back"), button -> showPages()));
        } else {
            addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 26, 100, 20,
                    Component.translatable("screen.moonspire.reward.finish"), button -> finish()));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the top bar is drawn after the widgets, and the fly-in animations last,
        // so they pass over everything else.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        if (openCardPage >= 0) {
            renderCardChoice(graphics, mouseX, mouseY);
        } else {
            renderPageList(graphics, mouseX, mouseY);
        }
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    private void renderPageList(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = (width - PANEL_W) / 2;
        int top = contentTop();
        // The panel reaches down to the reserved button strip whatever the number of rows.
        MoonSpireUiTextures.drawDarkPanel(graphics, panelX, top, PANEL_W, height - BOTTOM_RESERVE - top);
        graphics.drawCenteredString(font, title, width / 2, top + 6, 0xFFFFEAC2);
        int hovered = rowAt(mouseX, mouseY);
        // Drawing starts at the scrolled row and stops at the first row that would cross into the
        // button strip. `rowAt` uses the same test, so hidden rows cannot be hovered.
        for (int index = scrollRows; index < pages.size(); index++) {
            int y = rowY(index);
            if (y + ROW_H > height - BOTTOM_RESERVE) {
                break;
            }
            renderRow(graphics, index, panelX + 10, y, PANEL_W - 20, index == hovered);
        }
        // Taken pages show no tooltip; gold and card pages have none at all (the default branch).
        if (hovered >= 0 && !claimed.contains(hovered)) {
            renderRowTooltip(graphics, pages.get(hovered), mouseX, mouseY);
        }
    }

    private void renderRow(GuiGraphics graphics, int index, int x, int y, int rowWidth, boolean hovered) {
        OpenRewardScreenPayload.RewardPage page = pages.get(index);
        boolean taken = claimed.contains(index);
        MoonSpireUiTextures.drawForgeSlot(graphics, x, y, rowWidth, ROW_H);
        if (hovered && !taken) {
            graphics.fill(x + 2, y + 2, x + rowWidth - 2, y + ROW_H - 2, 0x553C8DFF);
        }
        // Centres the icon in the row: (22 - 16) / 2 = 3 pixels down.
        int iconY = y + (ROW_H - ICON) / 2;
        switch (page.kind()) {
            case RELIC -> RelicRenderHelper.renderIcon(graphics, relic(page), x + 4, iconY, ICON);
            case MATERIAL -> MaterialRenderHelper.renderIcon(graphics, font, page.materialId(), x + 4, iconY, ICON, 1);
            case CONSUMABLE -> ConsumableRenderHelper.renderIcon(graphics, font, page.consumableId(), x + 4, iconY, ICON, 1);
            case GOLD -> renderGoldIcon(graphics, x + 4, iconY, ICON);
            // A card page uses the 32x32 discard-pile texture drawn at 16x16.
            case CARD -> graphics.blit(MoonSpireUiTextures.DISCARD_PILE, x + 4, iconY, ICON, ICON, 0.0F, 0.0F, 32, 32, 32, 32);
        }
        graphics.drawString(font, label(page), x + ICON + 10, y + (ROW_H - font.lineHeight) / 2, taken ? 0xFF868686 : 0xFFFFFFFF, false);
        if (taken) {
            Component takenLabel = Component.translatable("screen.moonspire.reward.taken");
            graphics.drawString(font, takenLabel, x + rowWidth - 6 - font.width(takenLabel), y + (ROW_H - font.lineHeight) / 2, 0xFF9FD89F, false);
        }
    }

    private Component label(OpenRewardScreenPayload.RewardPage page) {
        return switch (page.kind()) {
            // The label carries the number of cards on offer, not any card's name.
            case CARD -> Component.translatable("screen.moonspire.reward.card", page.cards().size());
            case RELIC -> Component.translatable(relic(page).nameKey());
            case MATERIAL -> Component.translatable("screen.moonspire.reward.amount",
                    MaterialRenderHelper.displayNameComponent(page.materialId()), page.materialAmount());
            case CONSUMABLE -> Component.translatable("screen.moonspire.reward.amount",
                    ConsumableRenderHelper.displayNameComponent(page.consumableId()), page.consumableAmount());
            case GOLD -> Component.translatable("screen.moonspire.reward.gold", page.goldAmount());
        };
    }

    private void renderRowTooltip(GuiGraphics graphics, OpenRewardScreenPayload.RewardPage page, int mouseX, int mouseY) {
        // The content top is passed to the tooltip helpers as their minimum y.
        int minY = contentTop();
        switch (page.kind()) {
            case RELIC -> RelicRenderHelper.renderTooltip(graphics, font, relic(page), width, height, mouseX, mouseY, minY);
            case MATERIAL -> MaterialRenderHelper.renderTooltip(graphics, font, page.materialId(), page.materialAmount(), width, height, mouseX, mouseY, minY);
            case CONSUMABLE -> ConsumableRenderHelper.renderTooltip(graphics, font, page.consumableId(), page.consumableAmount(), width, height, mouseX, mouseY, minY);
            default -> {
            }
        }
    }

    private void renderCardChoice(GuiGraphics graphics, int mouseX, int mouseY) {
        // `openCardPage` is only set from a click on a `CARD` row, so it always indexes a card
        // page here.
        List<CardInstance> cards = pages.get(openCardPage).cards();
        graphics.drawCenteredString(font, Component.translatable("screen.moonspire.reward.choose_card"), width / 2, contentTop() + 4, 0xFFFFEAC2);
        int hovered = cardAt(mouseX, mouseY);
        float scale = cardScale(cards.size());
        // The frame context is opened once around all the cards and closed when the loop ends.
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            for (int index = 0; index < cards.size(); index++) {
                graphics.pose().pushPose();
                // Translating before scaling keeps each card's top-left corner at the unscaled
                // `cardX`/`cardY`, while its size shrinks by the scale.
                graphics.pose().translate(cardX(cards.size(), index), cardY(), 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                CardRenderHelper.renderCard(graphics, font, cards.get(index), 0, 0, index == hovered, true, "reward:" + rewardId);
                graphics.pose().popPose();
            }
        }
        if (hovered >= 0) {
            // The tips use the same rounded, scaled card size as `cardAt`, so they sit against the
            // card's hit box.
            CardRenderHelper.renderKeywordTipsBeside(graphics, font, cards.get(hovered), cardX(cards.size(), hovered), cardY(),
                    Math.round(CardRenderHelper.CARD_WIDTH * scale), Math.round(CardRenderHelper.CARD_HEIGHT * scale), width, height);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks go first to the top bar, then to the bottom button, and only then to the cards or
        // rows.
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen, ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (openCardPage >= 0) {
            // A right click over the cards returns to the list without taking anything.
            if (button == 1) {
                showPages();
                return true;
            }
            int index = cardAt(mouseX, mouseY);
            if (button == 0 && index >= 0) {
                takeCard(index);
            }
            // Any other click while the cards are shown is consumed, even one that misses every
            // card.
            return true;
        }
        int index = rowAt(mouseX, mouseY);
        // A page already taken sends nothing: the server would ignore it, and the row stays greyed.
        if (button == 0 && index >= 0 && !claimed.contains(index)) {
            OpenRewardScreenPayload.RewardPage page = pages.get(index);
            if (page.kind() == OpenRewardScreenPayload.RewardKind.CARD) {
                // A card page is not claimed here; it is claimed only when one of its cards is
                // taken. Leaving with Back keeps it open.
                openCardPage = index;
                // Rebuilds the button so it becomes Back.
                init();
            } else {
                takePage(index, page);
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (openCardPage < 0 && scrollY != 0.0D) {
            // The signum turns any scroll amount into one row, and scrolling up lowers the first
            // row. For example, scrollRows 2 with scrollY 1.5 gives 1. With no pages the upper
            // bound is -1, and the outer max returns 0.
            scrollRows = Math.max(0, Math.min(pages.size() - 1, scrollRows - (int) Math.signum(scrollY)));
            return true;
        }
        // While cards are shown, scrolling is left to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Top bar shortcuts win over every other key, Escape included.
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape leaves the cards for the page list; over the list it pauses, keeping the
            // rewards to come back to.
            if (openCardPage >= 0) {
                showPages();
            } else {
                ClientScreens.openReturnPauseScreen(this);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false leaves the game running behind the screen.
        return false;
    }

    /** The item flies from its row to the backpack when the backpack sync that carries it comes. */
    private void takePage(int index, OpenRewardScreenPayload.RewardPage page) {
        // The row x is the panel left + 10, and the icon is drawn 4 further in. Adding half the
        // icon gives the icon's centre, the same point `renderRow` draws around.
        float centerX = (width - PANEL_W) / 2.0F + 10 + 4 + ICON / 2.0F;
        float centerY = rowY(index) + ROW_H / 2.0F;
        float scale = ICON / 38.0F;
        SelectRewardPayload.Action action = switch (page.kind()) {
            case RELIC -> {
                TowerRewardFlyInAnimations.rememberRelicSource(page.relicId(), centerX, centerY, scale);
                yield SelectRewardPayload.Action.TAKE_RELIC;
            }
            case MATERIAL -> {
                TowerRewardFlyInAnimations.rememberMaterialSource(page.materialId(), centerX, centerY, scale);
                yield SelectRewardPayload.Action.TAKE_MATERIAL;
            }
            case CONSUMABLE -> {
                TowerRewardFlyInAnimations.rememberConsumableSource(page.consumableId(), centerX, centerY, scale);
                yield SelectRewardPayload.Action.TAKE_CONSUMABLE;
            }
            // Gold and card pages register no fly-in source here.
            case GOLD -> SelectRewardPayload.Action.TAKE_GOLD;
            case CARD -> SelectRewardPayload.Action.TAKE_CARD;
        };
        // A whole-page take sends no card id; the index alone names the page.
        PacketDistributor.sendToServer(new SelectRewardPayload(rewardId, index, null, action));
        // Marked at once, without waiting for the server, so the row greys out immediately.
        markClaimed(index);
    }

    private void takeCard(int index) {
        List<CardInstance> cards = pages.get(openCardPage).cards();
        CardInstance card = cards.get(index);
        float scale = cardScale(cards.size());
        // The card flies to the deck icon of the top bar, so there is no animation while the bar
        // is hidden.
        if (TowerTopInfoBar.shouldShow()) {
            TowerRewardFlyInAnimations.add(card, cardX(cards.size(), index) + CardRenderHelper.CARD_WIDTH * scale / 2.0F,
                    cardY() + CardRenderHelper.CARD_HEIGHT * scale / 2.0F, scale,
                    TowerTopInfoBar.deckIconCenterX(width), TowerTopInfoBar.deckIconCenterY());
        }
        PacketDistributor.sendToServer(new SelectRewardPayload(rewardId, openCardPage, card.id(), SelectRewardPayload.Action.TAKE_CARD));
        // The page index is saved before openCardPage is reset to -1. The list and its Finish
        // button are restored before marking, so if this was the last page, markClaimed closes the
        // screen from a consistent state.
        int page = openCardPage;
        openCardPage = -1;
        init();
        markClaimed(page);
    }

    /** The server ends the reward once every page is taken, so the screen closes with it. */
    private void markClaimed(int index) {
        claimed.add(index);
        // With no pages this is never reached, because nothing can be claimed; only Finish closes
        // such a screen.
        if (claimed.size() >= pages.size()) {
            Minecraft.getInstance().setScreen(null);
        }
    }

    private void finish() {
        // -1 names no page; the action alone tells the server to end the reward.
        PacketDistributor.sendToServer(new SelectRewardPayload(rewardId, -1, null, SelectRewardPayload.Action.FINISH_REWARD));
        Minecraft.getInstance().setScreen(null);
    }

    private void showPages() {
        openCardPage = -1;
        init();
    }

    private static RelicDefinition relic(OpenRewardScreenPayload.RewardPage page) {
        return MoonSpireRelics.definitionOrFallback(page.relicId());
    }

    private int contentTop() {
        // When the top bar is hidden, content starts 8 pixels from the top.
        return TowerTopInfoBar.shouldShow() ? TowerTopInfoBar.CONTENT_TOP : 8;
    }

    private int rowY(int index) {
        // The first row sits 22 pixels below the content top, under the title. Example: content
        // top 8, scrollRows 1, index 3 gives 8 + 22 + 2 * 26 = 82. Rows before scrollRows get y
        // values above the panel and are never drawn.
        return contentTop() + 22 + (index - scrollRows) * (ROW_H + ROW_GAP);
    }

    /** The page row under the mouse, or -1; rows scrolled away or below the panel do not count. */
    private int rowAt(double mouseX, double mouseY) {
        int x = (width - PANEL_W) / 2 + 10;
        // The hit area spans the row width PANEL_W - 20, starting at the same inset `renderRow`
        // uses.
        if (mouseX < x || mouseX >= x + PANEL_W - 20) {
            return -1;
        }
        for (int index = scrollRows; index < pages.size(); index++) {
            int y = rowY(index);
            if (y + ROW_H > height - BOTTOM_RESERVE) {
                break;
            }
            if (mouseY >= y && mouseY < y + ROW_H) {
                return index;
            }
        }
        return -1;
    }

    /** Full size when the cards fit between the title and the button, smaller otherwise. */
    private float cardScale(int count) {
        // The height left between the card top and the button strip, minus 4 pixels.
        int availableHeight = height - BOTTOM_RESERVE - cardY() - 4;
        // The width left after a 10-pixel margin on each side and one CARD_GAP between each pair
        // of cards.
        int availableWidth = width - 20 - Math.max(0, count - 1) * CARD_GAP;
        float byHeight = availableHeight / (float) CardRenderHelper.CARD_HEIGHT;
        // Math.max keeps an empty card list from dividing by zero.
        float byWidth = availableWidth / (float) (Math.max(1, count) * CardRenderHelper.CARD_WIDTH);
        // The tighter of the two fits wins, clamped to at most full size and at least a quarter.
        return Math.max(0.25F, Math.min(1.0F, Math.min(byHeight, byWidth)));
    }

    private int cardY() {
        // Cards start 18 pixels below the content top, under the choose-card title drawn at +4.
        return contentTop() + 18;
    }

    private int cardX(int count, int index) {
        float scale = cardScale(count);
        int cardWidth = Math.round(CardRenderHelper.CARD_WIDTH * scale);
        // The whole row of cards is centred. Example: rounded width 80, three cards, screen width
        // 400 gives total 264, so the first card is at 68 and the second at 68 + 92 = 160.
        int total = count * cardWidth + Math.max(0, count - 1) * CARD_GAP;
        return (width - total) / 2 + index * (cardWidth + CARD_GAP);
    }

    private int cardAt(double mouseX, double mouseY) {
        // Scale, width and position are recomputed exactly as `renderCardChoice` does, so the
        // clickable area is the drawn card.
        List<CardInstance> cards = pages.get(openCardPage).cards();
        float scale = cardScale(cards.size());
        int cardWidth = Math.round(CardRenderHelper.CARD_WIDTH * scale);
        int cardHeight = Math.round(CardRenderHelper.CARD_HEIGHT * scale);
        for (int index = 0; index < cards.size(); index++) {
            int x = cardX(cards.size(), index);
            if (mouseX >= x && mouseX < x + cardWidth && mouseY >= cardY() && mouseY < cardY() + cardHeight) {
                return index;
            }
        }
        return -1;
    }
}
